/*
 * Builds OfflinePreTransactionChecksUseCase objects for Dagger from seven providers: the order
 * model, five check use cases (same merchant, transaction limits, same terminal, database
 * initialized, crypto header) and a coroutine dispatcher holder. The database and crypto-header
 * use cases have their own factories in this package, which need offline preferences and reader
 * preferences respectively. The constructor and create store the providers, get resolves them, and
 * newInstance is the only place the target constructor is called.
 */
package com.fenvevo.merchant.reader.offline.usecase;

import com.fenvevo.base.CoroutinesDispatcherProvider;
import com.fenvevo.checkout.core.OrderModel;
import com.fenvevo.merchant.reader.offline.limits.domain.usecase.OfflineTransactionLimitsCheckerUseCase;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class OfflinePreTransactionChecksUseCase_Factory implements Factory<OfflinePreTransactionChecksUseCase> {
  /**
   * Resolved only when an object is built, so the use case receives whatever OrderModel the
   * binding supplies at that moment rather than looking one up later.
   */
  private final Provider<OrderModel> orderModelProvider;

  private final Provider<ValidateSameMerchantUseCase> validateSameMerchantUseCaseProvider;

  private final Provider<OfflineTransactionLimitsCheckerUseCase> offlineTransactionLimitsCheckerUseCaseProvider;

  private final Provider<ValidateSameTerminalUseCase> validateSameTerminalUseCaseProvider;

  private final Provider<VerifyOfflineDatabaseInitializedUseCase> verifyOfflineDatabaseInitializedUseCaseProvider;

  private final Provider<IsCryptoHeaderAvailableUseCase> isCryptoHeaderAvailableUseCaseProvider;

  /**
   * This is a Provider of CoroutinesDispatcherProvider, so its get returns the dispatcher holder
   * and not a dispatcher itself.
   */
  private final Provider<CoroutinesDispatcherProvider> dispatcherProvider;

  public OfflinePreTransactionChecksUseCase_Factory(Provider<OrderModel> orderModelProvider,
      Provider<ValidateSameMerchantUseCase> validateSameMerchantUseCaseProvider,
      Provider<OfflineTransactionLimitsCheckerUseCase> offlineTransactionLimitsCheckerUseCaseProvider,
      Provider<ValidateSameTerminalUseCase> validateSameTerminalUseCaseProvider,
      Provider<VerifyOfflineDatabaseInitializedUseCase> verifyOfflineDatabaseInitializedUseCaseProvider,
      Provider<IsCryptoHeaderAvailableUseCase> isCryptoHeaderAvailableUseCaseProvider,
      Provider<CoroutinesDispatcherProvider> dispatcherProvider) {
    this.orderModelProvider = orderModelProvider;
    this.validateSameMerchantUseCaseProvider = validateSameMerchantUseCaseProvider;
    this.offlineTransactionLimitsCheckerUseCaseProvider = offlineTransactionLimitsCheckerUseCaseProvider;
    this.validateSameTerminalUseCaseProvider = validateSameTerminalUseCaseProvider;
    this.verifyOfflineDatabaseInitializedUseCaseProvider = verifyOfflineDatabaseInitializedUseCaseProvider;
    this.isCryptoHeaderAvailableUseCaseProvider = isCryptoHeaderAvailableUseCaseProvider;
    this.dispatcherProvider = dispatcherProvider;
  }

  @Override
  public OfflinePreTransactionChecksUseCase get() {
    // Arguments are evaluated left to right, so the order model resolves first and the dispatcher
    // holder last; if one provider throws, the later ones are never asked and no use case is
    // built.
    return newInstance(orderModelProvider.get(), validateSameMerchantUseCaseProvider.get(), offlineTransactionLimitsCheckerUseCaseProvider.get(), validateSameTerminalUseCaseProvider.get(), verifyOfflineDatabaseInitializedUseCaseProvider.get(), isCryptoHeaderAvailableUseCaseProvider.get(), dispatcherProvider.get());
  }

  public static OfflinePreTransactionChecksUseCase_Factory create(Provider<OrderModel> orderModelProvider,
      Provider<ValidateSameMerchantUseCase> validateSameMerchantUseCaseProvider,
      Provider<OfflineTransactionLimitsCheckerUseCase> offlineTransactionLimitsCheckerUseCaseProvider,
      Provider<ValidateSameTerminalUseCase> validateSameTerminalUseCaseProvider,
      Provider<VerifyOfflineDatabaseInitializedUseCase> verifyOfflineDatabaseInitializedUseCaseProvider,
      Provider<IsCryptoHeaderAvailableUseCase> isCryptoHeaderAvailableUseCaseProvider,
      Provider<CoroutinesDispatcherProvider> dispatcherProvider) {
    // Gives the same result as the public constructor, as a static entry point that takes the
    // seven providers in field order.
    return new OfflinePreTransactionChecksUseCase_Factory(orderModelProvider, validateSameMerchantUseCaseProvider, offlineTransactionLimitsCheckerUseCaseProvider, validateSameTerminalUseCaseProvider, verifyOfflineDatabaseInitializedUseCaseProvider, isCryptoHeaderAvailableUseCaseProvider, dispatcherProvider);
  }

  public static OfflinePreTransactionChecksUseCase newInstance(OrderModel orderModel,
      ValidateSameMerchantUseCase validateSameMerchantUseCase,
      OfflineTransactionLimitsCheckerUseCase offlineTransactionLimitsCheckerUseCase,
      ValidateSameTerminalUseCase validateSameTerminalUseCase,
      VerifyOfflineDatabaseInitializedUseCase verifyOfflineDatabaseInitializedUseCase,
      IsCryptoHeaderAvailableUseCase isCryptoHeaderAvailableUseCase,
      CoroutinesDispatcherProvider dispatcherProvider) {
    // All seven parameter types differ, so passing arguments in the wrong order does not compile.
    // Adding a dependency to the use case constructor means adding a field, a constructor and
    // create parameter, a get call and a parameter here.
    return new OfflinePreTransactionChecksUseCase(orderModel, validateSameMerchantUseCase, offlineTransactionLimitsCheckerUseCase, validateSameTerminalUseCase, verifyOfflineDatabaseInitializedUseCase, isCryptoHeaderAvailableUseCase, dispatcherProvider);
  }
}
