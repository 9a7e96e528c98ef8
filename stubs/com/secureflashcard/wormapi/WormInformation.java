// Stand-in for the vendor's USB WORM (fiscal stick) library: a snapshot of the stick's status, taken by read().
package com.secureflashcard.wormapi;

public abstract class WormInformation implements AutoCloseable {
    protected byte[] tseSerialNumber = new byte[0];
    protected String tseDescription = "";
    protected boolean developmentFirmware;
    protected long maxSignatures, createdSignatures, maxRegisteredClients, registeredClients;
    protected long maxStartedTransactions, startedTransactions, certificateExpirationDate;
    protected long softwareVersion, hardwareVersion;
    protected boolean validTime, passedSelfTest;
    protected String formFactor = "";
    protected WormInitializationState initializationState = WormInitializationState.WORM_INIT_UNINITIALIZED;

    /** Reads the stick's current status into this object. */
    public abstract void read() throws WormException;

    public byte[] tseSerialNumber() { return tseSerialNumber.clone(); }
    public String tseDescription() { return tseDescription; }
    public boolean isDevelopmentFirmware() { return developmentFirmware; }
    public long maxSignatures() { return maxSignatures; }
    public long createdSignatures() { return createdSignatures; }
    public long remainingSignatures() { return maxSignatures - createdSignatures; }
    public long maxRegisteredClients() { return maxRegisteredClients; }
    public long registeredClients() { return registeredClients; }
    public long maxStartedTransactions() { return maxStartedTransactions; }
    public long startedTransactions() { return startedTransactions; }
    public long certificateExpirationDate() { return certificateExpirationDate; }
    public long softwareVersion() { return softwareVersion; }
    public long hardwareVersion() { return hardwareVersion; }
    public boolean hasValidTime() { return validTime; }
    public boolean hasPassedSelfTest() { return passedSelfTest; }
    public String formFactor() { return formFactor; }
    public WormInitializationState initializationState() { return initializationState; }

    @Override
    public void close() {}
}
