/*
 * Builds seven use cases from their generated factories and prints, for each one, the factory
 * name, the built class and the names of the providers asked during that single get(). Each
 * provider here makes a fresh object on every call and logs its name, and show clears the log
 * first. A factory passed as a provider to another factory is itself asked, so its own providers
 * appear nested in the outer list. Nothing is asserted; the run fails only if a factory throws or
 * returns null.
 */
package com.fenvevo.merchant.reader.offline.usecase

import com.fenvevo.analyticskit.RemoteConfig
import com.fenvevo.base.CoroutinesDispatcherProvider
import com.fenvevo.base.common.config.ConfigProvider
import com.fenvevo.checkout.core.OrderModel
import com.fenvevo.merchant.reader.managers.ReaderPreferencesManager
import com.fenvevo.merchant.reader.models.ReaderConfigurationModel
import com.fenvevo.merchant.reader.offline.OfflinePreferencesManager
import com.fenvevo.merchant.reader.offline.limits.domain.usecase.OfflineTransactionLimitsCheckerUseCase
import com.fenvevo.merchant.reader.offline.session.domain.contracts.OfflineSessionRepository
import com.fenvevo.merchant.reader.offline.storage.OfflineStorageManager
import com.fenvevo.txresult.usecase.GetSuccessScreenTimeoutMillisUseCase_Factory
import dagger.internal.Factory
import javax.inject.Provider
import org.junit.Test

/** Builds each use case through its Dagger factory and prints the providers it asked (README: use-case factories). */
class UseCaseFactoriesExample {
    private val asked = mutableListOf<String>()
    /**
     * Logs the name at get() time rather than at creation, so the log shows what each build
     * actually asked for.
     */
    private fun <T : Any> provider(name: String, make: () -> T) = Provider { asked += name; make() }

    /**
     * Clears the log before the single get(), so each printed list covers only this factory's
     * build; the !! throws if the factory returns null.
     */
    private fun show(factory: Factory<*>) {
        asked.clear()
        val useCase = factory.get()
        println("${factory.javaClass.simpleName}: built ${useCase!!.javaClass.simpleName}, asked $asked")
    }

    @Test
    fun buildUseCases() {
        val readerPrefs = provider("ReaderPreferencesManager") { ReaderPreferencesManager() }
        val storage = provider("OfflineStorageManager") { OfflineStorageManager() }
        val offlinePrefs = provider("OfflinePreferencesManager") { OfflinePreferencesManager() }
        // The empty object body compiles only because the interface has nothing left to implement
        // here.
        val repo = provider<OfflineSessionRepository>("OfflineSessionRepository") { object : OfflineSessionRepository {} }
        // This factory is reused: it is passed into the upload-success factory and also shown by
        // itself at the end.
        val update = UpdateOfflineLimitationsIfEnabledUseCase_Factory.create(
            provider("DownloadOfflineLimitationsUseCase") { DownloadOfflineLimitationsUseCase() },
            provider("ReaderConfigurationModel") { ReaderConfigurationModel() }, repo)
        show(GetSuccessScreenTimeoutMillisUseCase_Factory.create(provider("ConfigProvider") { ConfigProvider() }, provider("RemoteConfig") { RemoteConfig() }))
        show(GetCurrentOfflineSessionInfoUseCase_Factory.create(storage, repo))
        // Providers are asked left to right, and the update factory asks its own three in turn.
        // The printed list therefore reads ReaderPreferencesManager, OfflineStorageManager,
        // OfflinePreferencesManager, DownloadOfflineLimitationsUseCase, ReaderConfigurationModel,
        // OfflineSessionRepository, OfflineSessionRepository.
        show(HandleOfflineTransactionsUploadSuccess_Factory.create(readerPrefs, storage, offlinePrefs, update, repo))
        show(IsCryptoHeaderAvailableUseCase_Factory.create(readerPrefs))
        // The verify and crypto factories are passed as providers, so OfflinePreferencesManager
        // and ReaderPreferencesManager appear in their places in the printed list.
        show(OfflinePreTransactionChecksUseCase_Factory.create(provider("OrderModel") { OrderModel() },
            provider("ValidateSameMerchantUseCase") { ValidateSameMerchantUseCase() },
            provider("OfflineTransactionLimitsCheckerUseCase") { OfflineTransactionLimitsCheckerUseCase() },
            provider("ValidateSameTerminalUseCase") { ValidateSameTerminalUseCase() },
            VerifyOfflineDatabaseInitializedUseCase_Factory.create(offlinePrefs),
            IsCryptoHeaderAvailableUseCase_Factory.create(readerPrefs),
            provider("CoroutinesDispatcherProvider") { CoroutinesDispatcherProvider() }))
        show(update)
        show(VerifyOfflineDatabaseInitializedUseCase_Factory.create(offlinePrefs))
    }
}
