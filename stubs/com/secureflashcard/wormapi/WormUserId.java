// Stand-in for the vendor's USB WORM (fiscal stick) library: the users that log in with a PIN.
package com.secureflashcard.wormapi;

public enum WormUserId {
    WORM_USER_UNAUTHENTICATED,
    WORM_USER_ADMIN,
    WORM_USER_TIME_ADMIN
}
