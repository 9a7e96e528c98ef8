// Stand-in for the vendor's USB WORM (fiscal stick) library: a stick's life-cycle state.
package com.secureflashcard.wormapi;

public enum WormInitializationState {
    WORM_INIT_UNINITIALIZED,
    WORM_INIT_INITIALIZED,
    WORM_INIT_DECOMMISSIONED
}
