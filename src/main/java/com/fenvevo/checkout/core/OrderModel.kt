package com.fenvevo.checkout.core

/**
 * The order being checked out.
 */
public class OrderModel
