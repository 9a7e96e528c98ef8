package com.fenvevo.merchant.reader.offline.usecase

import com.fenvevo.merchant.reader.models.ReaderConfigurationModel
import com.fenvevo.merchant.reader.offline.session.domain.contracts.OfflineSessionRepository
import javax.inject.Inject

/**
 * Downloads new offline limits when the reader configuration enables offline mode.
 */
public class UpdateOfflineLimitationsIfEnabledUseCase @Inject constructor(
    public val downloadOfflineLimitationsUseCase: DownloadOfflineLimitationsUseCase,
    public val readerConfigurationModel: ReaderConfigurationModel,
    public val offlineSessionRepository: OfflineSessionRepository,
)
