/*
 * Builds HandleOfflineTransactionsUploadSuccess objects for Dagger from five providers: reader
 * preferences, offline storage, offline preferences, the limitations-update use case and the
 * session repository. The constructor or create stores the providers, get resolves all of them
 * together, and newInstance is the single place that calls the target constructor. The
 * limitations-update use case has its own factory in this package, which takes three providers of
 * its own.
 */
package com.fenvevo.merchant.reader.offline.usecase;

import com.fenvevo.merchant.reader.managers.ReaderPreferencesManager;
import com.fenvevo.merchant.reader.offline.OfflinePreferencesManager;
import com.fenvevo.merchant.reader.offline.session.domain.contracts.OfflineSessionRepository;
import com.fenvevo.merchant.reader.offline.storage.OfflineStorageManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class HandleOfflineTransactionsUploadSuccess_Factory implements Factory<HandleOfflineTransactionsUploadSuccess> {
  private final Provider<ReaderPreferencesManager> readerPreferencesManagerProvider;

  private final Provider<OfflineStorageManager> offlineStorageManagerProvider;

  private final Provider<OfflinePreferencesManager> offlinePreferencesManagerProvider;

  /**
   * Supplies a use case rather than a plain manager; the binding behind this provider decides
   * whether each get returns a shared or a new instance.
   */
  private final Provider<UpdateOfflineLimitationsIfEnabledUseCase> updateOfflineLimitationsIfEnabledUseCaseProvider;

  /**
   * The limitations use case's own factory also takes an OfflineSessionRepository provider, so the
   * built object receives a repository directly and another one inside that dependency.
   */
  private final Provider<OfflineSessionRepository> offlineSessionRepositoryProvider;

  public HandleOfflineTransactionsUploadSuccess_Factory(
      Provider<ReaderPreferencesManager> readerPreferencesManagerProvider,
      Provider<OfflineStorageManager> offlineStorageManagerProvider,
      Provider<OfflinePreferencesManager> offlinePreferencesManagerProvider,
      Provider<UpdateOfflineLimitationsIfEnabledUseCase> updateOfflineLimitationsIfEnabledUseCaseProvider,
      Provider<OfflineSessionRepository> offlineSessionRepositoryProvider) {
    this.readerPreferencesManagerProvider = readerPreferencesManagerProvider;
    this.offlineStorageManagerProvider = offlineStorageManagerProvider;
    this.offlinePreferencesManagerProvider = offlinePreferencesManagerProvider;
    this.updateOfflineLimitationsIfEnabledUseCaseProvider = updateOfflineLimitationsIfEnabledUseCaseProvider;
    this.offlineSessionRepositoryProvider = offlineSessionRepositoryProvider;
  }

  @Override
  public HandleOfflineTransactionsUploadSuccess get() {
    // Resolves all five providers left to right in field order and builds a new object on every
    // call; if any provider throws, the later providers are not asked and no object is built.
    return newInstance(readerPreferencesManagerProvider.get(), offlineStorageManagerProvider.get(), offlinePreferencesManagerProvider.get(), updateOfflineLimitationsIfEnabledUseCaseProvider.get(), offlineSessionRepositoryProvider.get());
  }

  public static HandleOfflineTransactionsUploadSuccess_Factory create(
      Provider<ReaderPreferencesManager> readerPreferencesManagerProvider,
      Provider<OfflineStorageManager> offlineStorageManagerProvider,
      Provider<OfflinePreferencesManager> offlinePreferencesManagerProvider,
      Provider<UpdateOfflineLimitationsIfEnabledUseCase> updateOfflineLimitationsIfEnabledUseCaseProvider,
      Provider<OfflineSessionRepository> offlineSessionRepositoryProvider) {
    // Gives the same result as the public constructor, as a static entry point that takes the five
    // providers in field order.
    return new HandleOfflineTransactionsUploadSuccess_Factory(readerPreferencesManagerProvider, offlineStorageManagerProvider, offlinePreferencesManagerProvider, updateOfflineLimitationsIfEnabledUseCaseProvider, offlineSessionRepositoryProvider);
  }

  public static HandleOfflineTransactionsUploadSuccess newInstance(ReaderPreferencesManager readerPreferencesManager,
      OfflineStorageManager offlineStorageManager, OfflinePreferencesManager offlinePreferencesManager,
      UpdateOfflineLimitationsIfEnabledUseCase updateOfflineLimitationsIfEnabledUseCase,
      OfflineSessionRepository offlineSessionRepository) {
    // The argument order must match HandleOfflineTransactionsUploadSuccess's constructor, so any
    // change to that constructor also needs this method, get, create and the fields updated to
    // match.
    return new HandleOfflineTransactionsUploadSuccess(readerPreferencesManager, offlineStorageManager, offlinePreferencesManager, updateOfflineLimitationsIfEnabledUseCase, offlineSessionRepository);
  }
}
