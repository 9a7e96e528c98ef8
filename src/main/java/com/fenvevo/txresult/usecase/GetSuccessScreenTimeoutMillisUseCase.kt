package com.fenvevo.txresult.usecase

import com.fenvevo.analyticskit.RemoteConfig
import com.fenvevo.base.common.config.ConfigProvider
import javax.inject.Inject

/**
 * Gives how long the success screen stays, from the local and the remote configuration.
 */
public class GetSuccessScreenTimeoutMillisUseCase @Inject constructor(
    public val configProvider: ConfigProvider,
    public val remoteConfig: RemoteConfig,
)
