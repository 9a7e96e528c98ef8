package com.fenvevo.merchant.reader.offline.usecase

import com.fenvevo.merchant.reader.managers.ReaderPreferencesManager
import javax.inject.Inject

/**
 * Whether the reader's preferences hold a crypto header for offline transactions.
 */
public class IsCryptoHeaderAvailableUseCase @Inject constructor(
    public val readerPreferences: ReaderPreferencesManager,
)
