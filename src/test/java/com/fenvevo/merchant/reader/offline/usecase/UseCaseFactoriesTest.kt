/*
 * Checks each generated use-case factory against one shared set of dependency instances. get()
 * must ask its providers in constructor order, once per call, and hand those exact values to a new
 * use case, while newInstance must build the same from plain values. The p helper records every
 * value it hands out, and check clears that record before comparing it and the built objects'
 * properties with the expected list. Nested use cases such as verify, crypto and update are built
 * directly and wrapped with p, so each factory's record holds only its own direct dependencies.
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
import com.fenvevo.txresult.usecase.GetSuccessScreenTimeoutMillisUseCase
import com.fenvevo.txresult.usecase.GetSuccessScreenTimeoutMillisUseCase_Factory
import dagger.internal.Factory
import javax.inject.Provider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Test

class UseCaseFactoriesTest {
    /**
     * Holds values in the order providers hand them out, across both get() calls of one check.
     */
    private val asked = mutableListOf<Any>()
    /**
     * Returns the same instance on every call, so the property comparisons can match the deps list
     * by equality.
     */
    private fun <T : Any> p(value: T) = Provider { asked += value; value }

    // get() asks each provider once, left to right, and builds a new use case from exactly those values each call;
    // newInstance builds one from the same values without providers.
    private fun <T> check(factory: Factory<T>, deps: List<Any>, fields: (T) -> List<Any>, newInstance: () -> T) {
        asked.clear()
        val first = factory.get()
        val second = factory.get()
        // Two calls that each ask every provider once, in order, give the list twice. A factory
        // that cached a value or skipped a provider would fail here.
        assertEquals(deps + deps, asked)
        // Distinct objects show that get() builds a new use case each time.
        assertNotSame(first, second)
        // The fields lambda must list properties in constructor order, matching deps.
        assertEquals(deps, fields(first))
        assertEquals(deps, fields(second))
        assertEquals(deps, fields(newInstance()))
    }

    @Test
    fun eachFactoryBuildsItsUseCaseFromTheGivenDependencies() {
        // Creates one instance per dependency, shared by all checks, so the same repo, storage and
        // preference objects are expected from several factories.
        val config = ConfigProvider(); val remote = RemoteConfig(); val repo = object : OfflineSessionRepository {}
        val storage = OfflineStorageManager(); val readerPrefs = ReaderPreferencesManager()
        val offlinePrefs = OfflinePreferencesManager(); val readerConfig = ReaderConfigurationModel()
        val limits = OfflineTransactionLimitsCheckerUseCase(); val order = OrderModel()
        val dispatchers = CoroutinesDispatcherProvider(); val merchant = ValidateSameMerchantUseCase()
        val terminal = ValidateSameTerminalUseCase(); val download = DownloadOfflineLimitationsUseCase()
        // These are built by constructor rather than by factory, so wrapping them with p below
        // keeps their own dependencies out of the record.
        val verify = VerifyOfflineDatabaseInitializedUseCase(offlinePrefs); val crypto = IsCryptoHeaderAvailableUseCase(readerPrefs)
        val update = UpdateOfflineLimitationsIfEnabledUseCase(download, readerConfig, repo)

        check(GetSuccessScreenTimeoutMillisUseCase_Factory.create(p(config), p(remote)), listOf(config, remote),
            { listOf(it.configProvider, it.remoteConfig) }) { GetSuccessScreenTimeoutMillisUseCase_Factory.newInstance(config, remote) }
        check(GetCurrentOfflineSessionInfoUseCase_Factory.create(p(storage), p(repo)), listOf(storage, repo),
            { listOf(it.storageManager, it.offlineSessionRepository) }) { GetCurrentOfflineSessionInfoUseCase_Factory.newInstance(storage, repo) }
        // This factory has five dependencies, so two get() calls record ten values: readerPrefs,
        // storage, offlinePrefs, update and repo, then the same five again.
        check(HandleOfflineTransactionsUploadSuccess_Factory.create(p(readerPrefs), p(storage), p(offlinePrefs), p(update), p(repo)),
            listOf(readerPrefs, storage, offlinePrefs, update, repo),
            { listOf(it.readerPreferencesManager, it.offlineStorageManager, it.offlinePreferencesManager, it.updateOfflineLimitationsIfEnabledUseCase, it.offlineSessionRepository) }) {
            HandleOfflineTransactionsUploadSuccess_Factory.newInstance(readerPrefs, storage, offlinePrefs, update, repo)
        }
        check(IsCryptoHeaderAvailableUseCase_Factory.create(p(readerPrefs)), listOf(readerPrefs), { listOf(it.readerPreferences) }) {
            IsCryptoHeaderAvailableUseCase_Factory.newInstance(readerPrefs)
        }
        // This factory has seven direct dependencies. verify and crypto each enter as a single
        // value, even though each holds a preference manager.
        check(OfflinePreTransactionChecksUseCase_Factory.create(p(order), p(merchant), p(limits), p(terminal), p(verify), p(crypto), p(dispatchers)),
            listOf(order, merchant, limits, terminal, verify, crypto, dispatchers),
            { listOf(it.orderModel, it.validateSameMerchantUseCase, it.offlineTransactionLimitsCheckerUseCase, it.validateSameTerminalUseCase, it.verifyOfflineDatabaseInitializedUseCase, it.isCryptoHeaderAvailableUseCase, it.dispatcherProvider) }) {
            OfflinePreTransactionChecksUseCase_Factory.newInstance(order, merchant, limits, terminal, verify, crypto, dispatchers)
        }
        check(UpdateOfflineLimitationsIfEnabledUseCase_Factory.create(p(download), p(readerConfig), p(repo)), listOf(download, readerConfig, repo),
            { listOf(it.downloadOfflineLimitationsUseCase, it.readerConfigurationModel, it.offlineSessionRepository) }) {
            UpdateOfflineLimitationsIfEnabledUseCase_Factory.newInstance(download, readerConfig, repo)
        }
        check(VerifyOfflineDatabaseInitializedUseCase_Factory.create(p(offlinePrefs)), listOf(offlinePrefs), { listOf(it.offlinePreferencesManager) }) {
            VerifyOfflineDatabaseInitializedUseCase_Factory.newInstance(offlinePrefs)
        }
    }
}
