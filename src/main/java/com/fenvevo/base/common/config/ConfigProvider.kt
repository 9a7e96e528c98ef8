package com.fenvevo.base.common.config

/**
 * The app's local configuration, handed to use cases that read settings.
 */
public class ConfigProvider
