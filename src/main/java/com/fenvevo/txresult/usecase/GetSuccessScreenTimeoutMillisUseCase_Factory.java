/*
 * Builds GetSuccessScreenTimeoutMillisUseCase objects for Dagger. The factory holds a provider for
 * ConfigProvider and one for RemoteConfig; get() pulls one value from each and passes both to
 * newInstance, which calls the use case constructor.
 */
package com.fenvevo.txresult.usecase;

import com.fenvevo.analyticskit.RemoteConfig;
import com.fenvevo.base.common.config.ConfigProvider;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class GetSuccessScreenTimeoutMillisUseCase_Factory implements Factory<GetSuccessScreenTimeoutMillisUseCase> {
  private final Provider<ConfigProvider> configProvider;

  private final Provider<RemoteConfig> remoteConfigProvider;

  public GetSuccessScreenTimeoutMillisUseCase_Factory(Provider<ConfigProvider> configProvider,
      Provider<RemoteConfig> remoteConfigProvider) {
    this.configProvider = configProvider;
    this.remoteConfigProvider = remoteConfigProvider;
  }

  @Override
  public GetSuccessScreenTimeoutMillisUseCase get() {
    // Both providers are queried on every call, so each get() returns a new use case; whether its
    // dependencies are shared depends on those providers.
    return newInstance(configProvider.get(), remoteConfigProvider.get());
  }

  public static GetSuccessScreenTimeoutMillisUseCase_Factory create(
      Provider<ConfigProvider> configProvider, Provider<RemoteConfig> remoteConfigProvider) {
    return new GetSuccessScreenTimeoutMillisUseCase_Factory(configProvider, remoteConfigProvider);
  }

  /**
   * Takes ready dependencies instead of providers, so callers holding the values can build the use
   * case without a factory.
   */
  public static GetSuccessScreenTimeoutMillisUseCase newInstance(ConfigProvider configProvider,
      RemoteConfig remoteConfig) {
    return new GetSuccessScreenTimeoutMillisUseCase(configProvider, remoteConfig);
  }
}
