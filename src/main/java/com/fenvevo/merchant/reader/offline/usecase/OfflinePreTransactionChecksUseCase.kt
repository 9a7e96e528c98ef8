package com.fenvevo.merchant.reader.offline.usecase

import com.fenvevo.base.CoroutinesDispatcherProvider
import com.fenvevo.checkout.core.OrderModel
import com.fenvevo.merchant.reader.offline.limits.domain.usecase.OfflineTransactionLimitsCheckerUseCase
import javax.inject.Inject

/**
 * The checks before an offline transaction: merchant, limits, terminal, database and crypto header.
 */
public class OfflinePreTransactionChecksUseCase @Inject constructor(
    public val orderModel: OrderModel,
    public val validateSameMerchantUseCase: ValidateSameMerchantUseCase,
    public val offlineTransactionLimitsCheckerUseCase: OfflineTransactionLimitsCheckerUseCase,
    public val validateSameTerminalUseCase: ValidateSameTerminalUseCase,
    public val verifyOfflineDatabaseInitializedUseCase: VerifyOfflineDatabaseInitializedUseCase,
    public val isCryptoHeaderAvailableUseCase: IsCryptoHeaderAvailableUseCase,
    public val dispatcherProvider: CoroutinesDispatcherProvider,
)
