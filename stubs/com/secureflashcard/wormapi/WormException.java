// Stand-in for the vendor's USB WORM (fiscal stick) library: the error a stick call throws.
package com.secureflashcard.wormapi;

public class WormException extends Exception {
    private final WormError error;

    public WormException(WormError error, String message) {
        super(error.name() + ": " + message);
        this.error = error;
    }

    public WormError error() {
        return error;
    }
}
