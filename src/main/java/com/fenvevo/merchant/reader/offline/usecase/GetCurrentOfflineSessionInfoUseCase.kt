package com.fenvevo.merchant.reader.offline.usecase

import com.fenvevo.merchant.reader.offline.session.domain.contracts.OfflineSessionRepository
import com.fenvevo.merchant.reader.offline.storage.OfflineStorageManager
import javax.inject.Inject

/**
 * Gives the current offline session and what its storage holds.
 */
public class GetCurrentOfflineSessionInfoUseCase @Inject constructor(
    public val storageManager: OfflineStorageManager,
    public val offlineSessionRepository: OfflineSessionRepository,
)
