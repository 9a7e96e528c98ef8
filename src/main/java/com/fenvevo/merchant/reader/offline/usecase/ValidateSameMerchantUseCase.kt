package com.fenvevo.merchant.reader.offline.usecase

/**
 * Checks that an offline transaction belongs to the session's merchant.
 */
public class ValidateSameMerchantUseCase
