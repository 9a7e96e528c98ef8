/*
 * Builds VerifyOfflineDatabaseInitializedUseCase objects for Dagger from one
 * OfflinePreferencesManager provider; get resolves it and newInstance constructs the use case. The
 * pre-transaction checks factory in this package takes a provider of this use case as one of its
 * seven inputs.
 */
package com.fenvevo.merchant.reader.offline.usecase;

import com.fenvevo.merchant.reader.offline.OfflinePreferencesManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class VerifyOfflineDatabaseInitializedUseCase_Factory implements Factory<VerifyOfflineDatabaseInitializedUseCase> {
  private final Provider<OfflinePreferencesManager> offlinePreferencesManagerProvider;

  public VerifyOfflineDatabaseInitializedUseCase_Factory(
      Provider<OfflinePreferencesManager> offlinePreferencesManagerProvider) {
    this.offlinePreferencesManagerProvider = offlinePreferencesManagerProvider;
  }

  @Override
  public VerifyOfflineDatabaseInitializedUseCase get() {
    // Returns a new use case on every call, holding whatever preferences manager the provider
    // returns at that moment.
    return newInstance(offlinePreferencesManagerProvider.get());
  }

  public static VerifyOfflineDatabaseInitializedUseCase_Factory create(
      Provider<OfflinePreferencesManager> offlinePreferencesManagerProvider) {
    return new VerifyOfflineDatabaseInitializedUseCase_Factory(offlinePreferencesManagerProvider);
  }

  public static VerifyOfflineDatabaseInitializedUseCase newInstance(
      OfflinePreferencesManager offlinePreferencesManager) {
    return new VerifyOfflineDatabaseInitializedUseCase(offlinePreferencesManager);
  }
}
