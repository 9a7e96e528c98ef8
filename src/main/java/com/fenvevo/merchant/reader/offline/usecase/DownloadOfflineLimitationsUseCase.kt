package com.fenvevo.merchant.reader.offline.usecase

/**
 * Downloads the offline limits.
 */
public class DownloadOfflineLimitationsUseCase
