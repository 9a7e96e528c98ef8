package com.fenvevo.merchant.reader.offline.storage

/**
 * Storage of offline transactions.
 */
public class OfflineStorageManager
