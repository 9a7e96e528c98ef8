package com.fenvevo.merchant.reader.offline.session.domain.contracts

/**
 * Store of the current offline session.
 */
public interface OfflineSessionRepository
