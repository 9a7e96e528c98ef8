package com.fenvevo.merchant.reader.offline.usecase

import com.fenvevo.merchant.reader.managers.ReaderPreferencesManager
import com.fenvevo.merchant.reader.offline.OfflinePreferencesManager
import com.fenvevo.merchant.reader.offline.session.domain.contracts.OfflineSessionRepository
import com.fenvevo.merchant.reader.offline.storage.OfflineStorageManager
import javax.inject.Inject

/**
 * What follows a successful upload of offline transactions: storage, preferences, session and limits.
 */
public class HandleOfflineTransactionsUploadSuccess @Inject constructor(
    public val readerPreferencesManager: ReaderPreferencesManager,
    public val offlineStorageManager: OfflineStorageManager,
    public val offlinePreferencesManager: OfflinePreferencesManager,
    public val updateOfflineLimitationsIfEnabledUseCase: UpdateOfflineLimitationsIfEnabledUseCase,
    public val offlineSessionRepository: OfflineSessionRepository,
)
