// Stand-in for the vendor's USB WORM (fiscal stick) library: an open connection to one stick.
package com.secureflashcard.wormapi;

public interface WormStore extends AutoCloseable {
    WormInformation info() throws WormException;
    void tse_initialize() throws WormException;
    void tse_factoryReset() throws WormException;
    void tse_runSelfTest(String clientId) throws WormException;
    void tse_registerClient(String clientId) throws WormException;
    void tse_deregisterClient(String clientId) throws WormException;
    String[] tse_listRegisteredClients() throws WormException;
    void tse_updateTime(long unixSeconds) throws WormException;
    void user_login(WormUserId user, byte[] pin) throws WormException;
    void user_logout(WormUserId user) throws WormException;
    void user_change_puk(byte[] puk, byte[] newPuk) throws WormException;
    WormTransactionResponse transaction_start(String clientId, byte[] processData, String processType)
        throws WormException;
    WormTransactionResponse transaction_update(String clientId, long transactionNumber, byte[] processData,
                                               String processType) throws WormException;
    WormTransactionResponse transaction_finish(String clientId, long transactionNumber, byte[] processData,
                                               String processType) throws WormException;
    WormTransactionResponse transaction_lastResponse(String clientId) throws WormException;
    WormTransactionResponse transaction_lastResponse() throws WormException;
    byte[] getLogMessageCertificate() throws WormException;

    @Override
    void close();
}
