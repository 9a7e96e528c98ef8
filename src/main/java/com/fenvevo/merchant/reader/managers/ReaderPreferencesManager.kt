package com.fenvevo.merchant.reader.managers

/**
 * Stored preferences of the card reader.
 */
public class ReaderPreferencesManager
