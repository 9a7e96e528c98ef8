package com.fenvevo.analyticskit

/**
 * Remotely set configuration values.
 */
public class RemoteConfig
