package com.fenvevo.merchant.reader.offline

/**
 * Stored preferences of offline mode.
 */
public class OfflinePreferencesManager
