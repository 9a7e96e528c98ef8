/*
 * Builds IsCryptoHeaderAvailableUseCase objects for Dagger from a single ReaderPreferencesManager
 * provider. get resolves that provider and passes the result to newInstance, which is the only
 * caller of the constructor.
 */
package com.fenvevo.merchant.reader.offline.usecase;

import com.fenvevo.merchant.reader.managers.ReaderPreferencesManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class IsCryptoHeaderAvailableUseCase_Factory implements Factory<IsCryptoHeaderAvailableUseCase> {
  private final Provider<ReaderPreferencesManager> readerPreferencesProvider;

  public IsCryptoHeaderAvailableUseCase_Factory(
      Provider<ReaderPreferencesManager> readerPreferencesProvider) {
    this.readerPreferencesProvider = readerPreferencesProvider;
  }

  @Override
  public IsCryptoHeaderAvailableUseCase get() {
    // Resolves the preferences manager again on every call and wraps it in a new use case, because
    // this factory keeps no instance.
    return newInstance(readerPreferencesProvider.get());
  }

  public static IsCryptoHeaderAvailableUseCase_Factory create(
      Provider<ReaderPreferencesManager> readerPreferencesProvider) {
    return new IsCryptoHeaderAvailableUseCase_Factory(readerPreferencesProvider);
  }

  public static IsCryptoHeaderAvailableUseCase newInstance(
      ReaderPreferencesManager readerPreferences) {
    return new IsCryptoHeaderAvailableUseCase(readerPreferences);
  }
}
