// Stand-in for the vendor's USB WORM (fiscal stick) library: the signed answer to a transaction step.
package com.secureflashcard.wormapi;

public class WormTransactionResponse implements AutoCloseable {
    private final long logTime;
    private final byte[] serialNumber;
    private final long signatureCounter;
    private final byte[] signature;
    private final long transactionNumber;

    public WormTransactionResponse(long logTime, byte[] serialNumber, long signatureCounter, byte[] signature,
                                   long transactionNumber) {
        this.logTime = logTime;
        this.serialNumber = serialNumber;
        this.signatureCounter = signatureCounter;
        this.signature = signature;
        this.transactionNumber = transactionNumber;
    }

    public long logTime() { return logTime; }
    public byte[] serialNumber() { return serialNumber.clone(); }
    public long signatureCounter() { return signatureCounter; }
    public byte[] signature() { return signature.clone(); }
    public long transactionNumber() { return transactionNumber; }

    @Override
    public void close() {}
}
