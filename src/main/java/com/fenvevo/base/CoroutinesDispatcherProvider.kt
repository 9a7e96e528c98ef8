package com.fenvevo.base

/**
 * Gives the coroutine dispatchers use cases run on.
 */
public class CoroutinesDispatcherProvider
