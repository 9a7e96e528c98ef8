package com.fenvevo.merchant.reader.offline.usecase

import com.fenvevo.merchant.reader.offline.OfflinePreferencesManager
import javax.inject.Inject

/**
 * Whether the offline database has been set up, as the offline preferences record.
 */
public class VerifyOfflineDatabaseInitializedUseCase @Inject constructor(
    public val offlinePreferencesManager: OfflinePreferencesManager,
)
