package com.me.devicemanagement.onpremise.winaccess;

import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The on-premise server's access to its Windows machine: firewall, machine accounts, the emergency
 * mitigation (silent update) service and the product's encrypted values and files. Those calls go
 * to the Windows native library; on a host without it, what is local is answered from this machine
 * (the shared part comes from the server's WinAccessProvider), and what needs the native library or
 * the product's keys fails with a SyMException.
 */
public class WinAccessProvider extends com.adventnet.sym.winaccess.WinAccessProvider {

    private static final Logger LOGGER = Logger.getLogger("NativeLogger");
    private static final int NATIVE_NOT_AVAILABLE = 50;
    private static WinAccessProvider instance = null;

    public static synchronized WinAccessProvider getInstance() {
        if (instance == null) {
            instance = new WinAccessProvider();
        }
        return instance;
    }

    /** The native access of the server. */
    public static WinAccessProvider getWinAccessAPI() {
        return getInstance();
    }

    private static SyMException notAvailable(String what) {
        return new SyMException(NATIVE_NOT_AVAILABLE, what + " needs the Windows native library, which this host does not have");
    }

    /** No Windows firewall guards this host, so there is no rule to open: the port is open. */
    public boolean openFirewallPort(int port) throws SyMException {
        return openFirewallPort(port, "TCP");
    }

    public boolean openFirewallPort(int port, String protocol) throws SyMException {
        LOGGER.log(Level.INFO, "No Windows firewall on this host; {0} port {1} needs no rule", new Object[]{protocol, port});
        return true;
    }

    /** This host has no Windows machine accounts: no SID is found (a found one starts with "S-"). */
    public String LookupAccountNameW(String accountName) {
        LOGGER.log(Level.INFO, "No Windows account {0} on this host", accountName);
        return "";
    }

    public String LookupAccountSidW(String sid) {
        LOGGER.log(Level.INFO, "No Windows account for SID {0} on this host", sid);
        return "";
    }

    /** A new identifier of this installation, which support needs to give the passphrase for it. */
    public String generateUniqueID(String serverHome) {
        return UUID.randomUUID().toString();
    }

    /**
     * The passphrase is checked by the native library against the identifier support was given; with
     * no native library no passphrase is accepted and the service stays on.
     */
    public boolean validatePassPhraseAndDisableEMM(String serverHome, String passPhrase) {
        LOGGER.log(Level.INFO, "The passphrase cannot be checked on this host; the emergency mitigation service stays on");
        return false;
    }

    /** The service is disabled only through validatePassPhraseAndDisableEMM, which no passphrase passes here. */
    public boolean isSilentUpdateDisabled(String serverHome) {
        return false;
    }

    /** The product's push notification project details are kept, encrypted, in the native library. */
    public String nativeGetFCMProjectDetails(String productCode) throws SyMException {
        throw notAvailable("The push notification project details");
    }

    /** Values encrypted with the product's native key are decrypted by the native library only. */
    public String getDecryptedString(String encrypted, String key, String salt) throws SyMException {
        throw notAvailable("Decrypting the value");
    }

    /** Files encrypted with the product's native key are decrypted by the native library only. */
    public void decryptFileAES(String encryptedFilePath, String decryptedFilePath) throws SyMException {
        throw notAvailable("Decrypting " + encryptedFilePath);
    }
}
