package io.renbeza.client.domain

/**
 * Kind of a transaction batch.
 */
public enum class BatchType { SETTLEMENT, RECONCILIATION }
