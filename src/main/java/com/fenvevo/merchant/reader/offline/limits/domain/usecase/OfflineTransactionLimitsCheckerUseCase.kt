package com.fenvevo.merchant.reader.offline.limits.domain.usecase

/**
 * Checks a transaction against the offline limits.
 */
public class OfflineTransactionLimitsCheckerUseCase
