/*
 * Builds UpdateOfflineLimitationsIfEnabledUseCase objects for Dagger from providers of the
 * limitations download use case, the reader configuration model and the offline session
 * repository. get resolves the three providers and passes them to newInstance, the only caller of
 * the target constructor. The HandleOfflineTransactionsUploadSuccess factory in this package takes
 * a provider of this use case, so an object built here can become a dependency of that one.
 */
package com.fenvevo.merchant.reader.offline.usecase;

import com.fenvevo.merchant.reader.models.ReaderConfigurationModel;
import com.fenvevo.merchant.reader.offline.session.domain.contracts.OfflineSessionRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class UpdateOfflineLimitationsIfEnabledUseCase_Factory implements Factory<UpdateOfflineLimitationsIfEnabledUseCase> {
  /**
   * Supplies the download use case object itself and not any downloaded data; running that
   * download is left to the built use case.
   */
  private final Provider<DownloadOfflineLimitationsUseCase> downloadOfflineLimitationsUseCaseProvider;

  private final Provider<ReaderConfigurationModel> readerConfigurationModelProvider;

  private final Provider<OfflineSessionRepository> offlineSessionRepositoryProvider;

  public UpdateOfflineLimitationsIfEnabledUseCase_Factory(
      Provider<DownloadOfflineLimitationsUseCase> downloadOfflineLimitationsUseCaseProvider,
      Provider<ReaderConfigurationModel> readerConfigurationModelProvider,
      Provider<OfflineSessionRepository> offlineSessionRepositoryProvider) {
    this.downloadOfflineLimitationsUseCaseProvider = downloadOfflineLimitationsUseCaseProvider;
    this.readerConfigurationModelProvider = readerConfigurationModelProvider;
    this.offlineSessionRepositoryProvider = offlineSessionRepositoryProvider;
  }

  @Override
  public UpdateOfflineLimitationsIfEnabledUseCase get() {
    // Resolves the download use case, then the configuration, then the repository, and wraps them
    // in a new instance on every call; a provider that throws stops construction before the
    // constructor runs.
    return newInstance(downloadOfflineLimitationsUseCaseProvider.get(), readerConfigurationModelProvider.get(), offlineSessionRepositoryProvider.get());
  }

  public static UpdateOfflineLimitationsIfEnabledUseCase_Factory create(
      Provider<DownloadOfflineLimitationsUseCase> downloadOfflineLimitationsUseCaseProvider,
      Provider<ReaderConfigurationModel> readerConfigurationModelProvider,
      Provider<OfflineSessionRepository> offlineSessionRepositoryProvider) {
    return new UpdateOfflineLimitationsIfEnabledUseCase_Factory(downloadOfflineLimitationsUseCaseProvider, readerConfigurationModelProvider, offlineSessionRepositoryProvider);
  }

  public static UpdateOfflineLimitationsIfEnabledUseCase newInstance(
      DownloadOfflineLimitationsUseCase downloadOfflineLimitationsUseCase,
      ReaderConfigurationModel readerConfigurationModel,
      OfflineSessionRepository offlineSessionRepository) {
    return new UpdateOfflineLimitationsIfEnabledUseCase(downloadOfflineLimitationsUseCase, readerConfigurationModel, offlineSessionRepository);
  }
}
