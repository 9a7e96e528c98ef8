// Stand-in for the vendor's USB WORM (fiscal stick) library: plays the stick behind a USB device.
// Each device name has one stick (its state outlives the WormStoreUsb objects opened on it) with its own
// EC key, a self-signed X.509 certificate of that key, and a serial number that is the SHA-256 of the key.
package com.secureflashcard.wormapi.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import com.secureflashcard.wormapi.WormError;
import com.secureflashcard.wormapi.WormException;
import com.secureflashcard.wormapi.WormInformation;
import com.secureflashcard.wormapi.WormInitializationState;
import com.secureflashcard.wormapi.WormStore;
import com.secureflashcard.wormapi.WormTransactionResponse;
import com.secureflashcard.wormapi.WormUserId;
import com.secureflashcard.wormapi.usb.internal.TSEConstants;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class WormStoreUsb implements WormStore {
    private static final long MAX_SIGNATURES = 5_000_000L;
    private static final long MAX_CLIENTS = 100L;
    private static final long MAX_STARTED_TRANSACTIONS = 512L;
    /**
     * Each device name gets one simulated stick, kept in memory in this static map for the life of
     * the process, so every store opened on that name shares its state; the vendor library talks
     * to the physical stick over USB instead.
     */
    private static final Map<String, Stick> STICKS = new HashMap<>();

    private final Stick stick;
    private boolean closed;

    private WormStoreUsb(Stick stick) {
        this.stick = stick;
    }

    public static WormStoreUsb create(UsbDevice device, UsbManager usbManager) throws WormException {
        if (!TSEConstants.isTSEDevice(device)) {
            throw new WormException(WormError.WORM_ERROR_NOT_A_TSE, device.getDeviceName() + " is no TSE");
        }
        if (!usbManager.hasPermission(device)) {
            throw new WormException(WormError.WORM_ERROR_NO_PERMISSION, "no USB permission for " + device.getDeviceName());
        }
        synchronized (STICKS) {
            Stick stick = STICKS.get(device.getDeviceName());
            if (stick == null) {
                stick = new Stick();
                STICKS.put(device.getDeviceName(), stick);
            }
            return new WormStoreUsb(stick);
        }
    }

    private Stick open() throws WormException {
        if (closed) throw new WormException(WormError.WORM_ERROR_STORE_CLOSED, "store is closed");
        return stick;
    }

    @Override
    public WormInformation info() throws WormException {
        final Stick s = open();
        return new WormInformation() {
            @Override
            public void read() {
                synchronized (s) {
                    tseSerialNumber = s.serial.clone();
                    // Description, firmware versions and form factor are fixed values in this
                    // stub, whereas a real stick reports its own.
                    tseDescription = "USB TSE stand-in";
                    maxSignatures = MAX_SIGNATURES;
                    createdSignatures = s.signatureCounter;
                    maxRegisteredClients = MAX_CLIENTS;
                    registeredClients = s.clients.size();
                    maxStartedTransactions = MAX_STARTED_TRANSACTIONS;
                    startedTransactions = s.openTransactions.size();
                    certificateExpirationDate = s.certificateExpiry;
                    softwareVersion = 0x010600L;
                    hardwareVersion = 0x010000L;
                    validTime = s.timeSetAtMs != 0;
                    passedSelfTest = s.passedSelfTest;
                    formFactor = "USB";
                    initializationState = s.state;
                }
            }
        };
    }

    /** Sets the PUK and PINs, registers the client and initializes a fresh stick. */
    public void tse_setup(byte[] credentialSeed, byte[] puk, byte[] adminPin, byte[] timeAdminPin, String clientId)
            throws WormException {
        Stick s = open();
        synchronized (s) {
            if (s.state != WormInitializationState.WORM_INIT_UNINITIALIZED) {
                throw new WormException(WormError.WORM_ERROR_ALREADY_INITIALIZED, "stick is set up already");
            }
            s.puk = puk.clone();
            s.adminPin = adminPin.clone();
            s.timeAdminPin = timeAdminPin.clone();
            s.clients.add(clientId);
            s.state = WormInitializationState.WORM_INIT_INITIALIZED;
            s.passedSelfTest = true;
        }
    }

    @Override
    public void tse_initialize() throws WormException {
        Stick s = open();
        synchronized (s) {
            s.requireLogin(WormUserId.WORM_USER_ADMIN);
            s.state = WormInitializationState.WORM_INIT_INITIALIZED;
        }
    }

    @Override
    public void tse_factoryReset() throws WormException {
        Stick s = open();
        synchronized (s) {
            s.reset();
        }
    }

    @Override
    public void tse_runSelfTest(String clientId) throws WormException {
        Stick s = open();
        synchronized (s) {
            s.requireClient(clientId);
            s.passedSelfTest = true;
        }
    }

    @Override
    public void tse_registerClient(String clientId) throws WormException {
        Stick s = open();
        synchronized (s) {
            s.requireLogin(WormUserId.WORM_USER_ADMIN);
            if (s.clients.size() >= MAX_CLIENTS && !s.clients.contains(clientId)) {
                throw new WormException(WormError.WORM_ERROR_TOO_MANY_CLIENTS, "no room for " + clientId);
            }
            s.clients.add(clientId);
        }
    }

    @Override
    public void tse_deregisterClient(String clientId) throws WormException {
        Stick s = open();
        synchronized (s) {
            s.requireLogin(WormUserId.WORM_USER_ADMIN);
            s.requireClient(clientId);
            s.clients.remove(clientId);
        }
    }

    @Override
    public String[] tse_listRegisteredClients() throws WormException {
        Stick s = open();
        synchronized (s) {
            return s.clients.toArray(new String[0]);
        }
    }

    @Override
    public void tse_updateTime(long unixSeconds) throws WormException {
        Stick s = open();
        synchronized (s) {
            if (!s.loggedIn.contains(WormUserId.WORM_USER_ADMIN)) s.requireLogin(WormUserId.WORM_USER_TIME_ADMIN);
            s.timeAtSet = unixSeconds;
            s.timeSetAtMs = System.currentTimeMillis();
        }
    }

    @Override
    public void user_login(WormUserId user, byte[] pin) throws WormException {
        Stick s = open();
        synchronized (s) {
            byte[] expected = user == WormUserId.WORM_USER_ADMIN ? s.adminPin
                : user == WormUserId.WORM_USER_TIME_ADMIN ? s.timeAdminPin : null;
            if (expected == null || !Arrays.equals(expected, pin)) {
                throw new WormException(WormError.WORM_ERROR_AUTHENTICATION_FAILED, "wrong PIN for " + user);
            }
            s.loggedIn.add(user);
        }
    }

    @Override
    public void user_logout(WormUserId user) throws WormException {
        Stick s = open();
        synchronized (s) {
            s.loggedIn.remove(user);
        }
    }

    /** Sets a new PUK; the current one must be given. */
    @Override
    public void user_change_puk(byte[] puk, byte[] newPuk) throws WormException {
        Stick s = open();
        synchronized (s) {
            if (s.puk == null || !Arrays.equals(s.puk, puk)) {
                throw new WormException(WormError.WORM_ERROR_AUTHENTICATION_FAILED, "wrong PUK");
            }
            s.puk = newPuk.clone();
        }
    }

    @Override
    public WormTransactionResponse transaction_start(String clientId, byte[] processData, String processType)
            throws WormException {
        Stick s = open();
        synchronized (s) {
            s.requireReady(clientId);
            if (s.openTransactions.size() >= MAX_STARTED_TRANSACTIONS) {
                throw new WormException(WormError.WORM_ERROR_TOO_MANY_TRANSACTIONS, "too many open transactions");
            }
            long number = ++s.transactionCounter;
            s.openTransactions.put(number, clientId);
            return s.sign("StartTransaction", clientId, number, processData, processType);
        }
    }

    @Override
    public WormTransactionResponse transaction_update(String clientId, long transactionNumber, byte[] processData,
                                                      String processType) throws WormException {
        Stick s = open();
        synchronized (s) {
            s.requireOpen(clientId, transactionNumber);
            return s.sign("UpdateTransaction", clientId, transactionNumber, processData, processType);
        }
    }

    @Override
    public WormTransactionResponse transaction_finish(String clientId, long transactionNumber, byte[] processData,
                                                      String processType) throws WormException {
        Stick s = open();
        synchronized (s) {
            s.requireOpen(clientId, transactionNumber);
            s.openTransactions.remove(transactionNumber);
            return s.sign("FinishTransaction", clientId, transactionNumber, processData, processType);
        }
    }

    @Override
    public WormTransactionResponse transaction_lastResponse(String clientId) throws WormException {
        Stick s = open();
        synchronized (s) {
            WormTransactionResponse last = s.lastByClient.get(clientId);
            if (last == null) throw new WormException(WormError.WORM_ERROR_NO_LAST_RESPONSE, "none for " + clientId);
            return last;
        }
    }

    @Override
    public WormTransactionResponse transaction_lastResponse() throws WormException {
        Stick s = open();
        synchronized (s) {
            if (s.last == null) throw new WormException(WormError.WORM_ERROR_NO_LAST_RESPONSE, "no transaction yet");
            return s.last;
        }
    }

    @Override
    public byte[] getLogMessageCertificate() throws WormException {
        return open().certificate.clone();
    }

    @Override
    public void close() {
        closed = true;
    }

    /** One stick: the key, certificate and serial stay; tse_factoryReset clears the rest. */
    private static final class Stick {
        final KeyPair keys;
        final byte[] serial;
        final byte[] certificate;
        final long certificateExpiry;
        WormInitializationState state;
        byte[] puk, adminPin, timeAdminPin;
        final Set<WormUserId> loggedIn = EnumSet.noneOf(WormUserId.class);
        final Set<String> clients = new LinkedHashSet<>();
        final Map<Long, String> openTransactions = new HashMap<>();
        final Map<String, WormTransactionResponse> lastByClient = new HashMap<>();
        WormTransactionResponse last;
        boolean passedSelfTest;
        long timeAtSet, timeSetAtMs, transactionCounter, signatureCounter;

        Stick() {
            try {
                // The key pair is generated in software when a device name is first opened,
                // whereas a real stick holds its signing key in its own hardware.
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                generator.initialize(new ECGenParameterSpec("secp256r1"));
                keys = generator.generateKeyPair();
                serial = MessageDigest.getInstance("SHA-256").digest(keys.getPublic().getEncoded());
                long now = System.currentTimeMillis() / 1000L;
                certificateExpiry = now + 8L * 365 * 24 * 3600;
                certificate = selfSignedCertificate(now, certificateExpiry);
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
            reset();
        }

        void reset() {
            state = WormInitializationState.WORM_INIT_UNINITIALIZED;
            puk = adminPin = timeAdminPin = null;
            loggedIn.clear();
            clients.clear();
            openTransactions.clear();
            lastByClient.clear();
            last = null;
            passedSelfTest = false;
            timeAtSet = timeSetAtMs = transactionCounter = signatureCounter = 0;
        }

        void requireLogin(WormUserId user) throws WormException {
            if (!loggedIn.contains(user)) throw new WormException(WormError.WORM_ERROR_UNAUTHORIZED, user + " not logged in");
        }

        void requireClient(String clientId) throws WormException {
            if (!clients.contains(clientId)) {
                throw new WormException(WormError.WORM_ERROR_CLIENT_NOT_REGISTERED, clientId + " is not registered");
            }
        }

        void requireReady(String clientId) throws WormException {
            if (state != WormInitializationState.WORM_INIT_INITIALIZED) {
                throw new WormException(WormError.WORM_ERROR_NOT_INITIALIZED, "stick is " + state);
            }
            requireClient(clientId);
            if (timeSetAtMs == 0) throw new WormException(WormError.WORM_ERROR_NO_VALID_TIME, "time not set");
        }

        void requireOpen(String clientId, long number) throws WormException {
            requireReady(clientId);
            if (!clientId.equals(openTransactions.get(number))) {
                throw new WormException(WormError.WORM_ERROR_TRANSACTION_NOT_STARTED,
                    "no open transaction " + number + " for " + clientId);
            }
        }

        /** Signs one log message with the stick's key; every signature takes the next counter value. */
        WormTransactionResponse sign(String operation, String clientId, long number, byte[] data, String type) {
            long logTime = timeAtSet + (System.currentTimeMillis() - timeSetAtMs) / 1000L;
            long counter = signatureCounter + 1;
            try {
                ByteArrayOutputStream message = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(message);
                out.write(serial);
                out.writeUTF(operation);
                out.writeUTF(clientId);
                out.writeLong(number);
                out.writeLong(counter);
                out.writeLong(logTime);
                out.writeUTF(type);
                out.write(data);
                // The signed bytes are a plain concatenation laid out by this stub, not the log
                // message encoding a real TSE signs, so these signatures check only against this
                // layout.
                Signature signer = Signature.getInstance("SHA256withECDSA");
                signer.initSign(keys.getPrivate());
                signer.update(message.toByteArray());
                signatureCounter = counter;
                WormTransactionResponse response =
                    new WormTransactionResponse(logTime, serial, counter, signer.sign(), number);
                lastByClient.put(clientId, response);
                last = response;
                return response;
            } catch (IOException | GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }

        private byte[] selfSignedCertificate(long fromSeconds, long toSeconds) throws GeneralSecurityException {
            byte[] version = der(0xA0, der(0x02, new byte[] {2}));
            byte[] number = der(0x02, new BigInteger(1, Arrays.copyOf(serial, 8)).toByteArray());
            // ecdsa-with-SHA256 (1.2.840.10045.4.3.2)
            byte[] algorithm = der(0x30, der(0x06, new byte[] {0x2A, (byte) 0x86, 0x48, (byte) 0xCE, 0x3D, 4, 3, 2}));
            String cn = String.format(Locale.US, "TSE %02X%02X%02X%02X", serial[0], serial[1], serial[2], serial[3]);
            byte[] name = der(0x30, der(0x31, der(0x30, der(0x06, new byte[] {0x55, 4, 3}),
                der(0x0C, cn.getBytes(StandardCharsets.UTF_8)))));
            byte[] validity = der(0x30, utcTime(fromSeconds), utcTime(toSeconds));
            // The certificate is self-signed with the stick's own key, with issuer and subject
            // both set to the same name; a real stick's certificate is issued by a certification
            // authority.
            byte[] tbs = der(0x30, version, number, algorithm, name, validity, name, keys.getPublic().getEncoded());
            Signature signer = Signature.getInstance("SHA256withECDSA");
            signer.initSign(keys.getPrivate());
            signer.update(tbs);
            byte[] signature = signer.sign();
            byte[] bits = new byte[signature.length + 1];
            System.arraycopy(signature, 0, bits, 1, signature.length);
            return der(0x30, tbs, algorithm, der(0x03, bits));
        }

        private static byte[] utcTime(long seconds) {
            SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return der(0x17, format.format(new Date(seconds * 1000L)).getBytes(StandardCharsets.US_ASCII));
        }

        /** One DER element: tag, definite length, then the parts. */
        private static byte[] der(int tag, byte[]... parts) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (byte[] part : parts) body.write(part, 0, part.length);
            int n = body.size();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(tag);
            if (n >= 256) {
                out.write(0x82);
                out.write(n >> 8);
            } else if (n >= 128) {
                out.write(0x81);
            }
            out.write(n);
            byte[] bytes = body.toByteArray();
            out.write(bytes, 0, bytes.length);
            return out.toByteArray();
        }
    }
}
