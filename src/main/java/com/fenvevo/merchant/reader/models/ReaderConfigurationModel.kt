package com.fenvevo.merchant.reader.models

/**
 * The card reader's configuration.
 */
public class ReaderConfigurationModel
