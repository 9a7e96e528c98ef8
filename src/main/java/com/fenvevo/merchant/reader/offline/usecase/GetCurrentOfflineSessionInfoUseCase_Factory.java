/*
 * Builds GetCurrentOfflineSessionInfoUseCase objects for Dagger from two providers, one for the
 * offline storage manager and one for the offline session repository. The constructor or the
 * static create stores the providers, get resolves both and hands them to newInstance, and
 * newInstance is the only place that calls the use case constructor.
 */
package com.fenvevo.merchant.reader.offline.usecase;

import com.fenvevo.merchant.reader.offline.session.domain.contracts.OfflineSessionRepository;
import com.fenvevo.merchant.reader.offline.storage.OfflineStorageManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class GetCurrentOfflineSessionInfoUseCase_Factory implements Factory<GetCurrentOfflineSessionInfoUseCase> {
  /**
   * Kept unresolved until this factory's get runs, so the storage manager is looked up once for
   * each object built rather than when the factory is created.
   */
  private final Provider<OfflineStorageManager> storageManagerProvider;

  private final Provider<OfflineSessionRepository> offlineSessionRepositoryProvider;

  public GetCurrentOfflineSessionInfoUseCase_Factory(
      Provider<OfflineStorageManager> storageManagerProvider,
      Provider<OfflineSessionRepository> offlineSessionRepositoryProvider) {
    this.storageManagerProvider = storageManagerProvider;
    this.offlineSessionRepositoryProvider = offlineSessionRepositoryProvider;
  }

  @Override
  public GetCurrentOfflineSessionInfoUseCase get() {
    // Java evaluates arguments left to right, so the storage manager is resolved before the
    // repository, and each call returns a new use case because this factory keeps no instance.
    return newInstance(storageManagerProvider.get(), offlineSessionRepositoryProvider.get());
  }

  public static GetCurrentOfflineSessionInfoUseCase_Factory create(
      Provider<OfflineStorageManager> storageManagerProvider,
      Provider<OfflineSessionRepository> offlineSessionRepositoryProvider) {
    return new GetCurrentOfflineSessionInfoUseCase_Factory(storageManagerProvider, offlineSessionRepositoryProvider);
  }

  public static GetCurrentOfflineSessionInfoUseCase newInstance(OfflineStorageManager storageManager,
      OfflineSessionRepository offlineSessionRepository) {
    return new GetCurrentOfflineSessionInfoUseCase(storageManager, offlineSessionRepository);
  }
}
