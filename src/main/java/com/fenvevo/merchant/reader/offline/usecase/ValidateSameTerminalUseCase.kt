package com.fenvevo.merchant.reader.offline.usecase

/**
 * Checks that an offline transaction is made on the session's terminal.
 */
public class ValidateSameTerminalUseCase
