// Stand-in for the maker's platform tools: keeps trusted certificates in the server's keystore.
package com.zoho.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

public class CertificateUtil {

    /** The keystore file that the certificates go into, in the given conf folder. */
    public static final String KEYSTORE_FILE = "server_trust.p12";

    /**
     * Adds the certificate of the file (PEM or DER) to the PKCS12 keystore in the folder, under
     * the file's name, creating the keystore with the password when it does not exist.
     */
    public static void importCertificate(String certificatePath, String confLocation, String password) throws Exception {
        Certificate certificate;
        try (InputStream in = new FileInputStream(certificatePath)) {
            certificate = CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        File storeFile = new File(confLocation, KEYSTORE_FILE);
        char[] pass = password == null ? new char[0] : password.toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        if (storeFile.exists()) {
            try (InputStream in = new FileInputStream(storeFile)) {
                store.load(in, pass);
            }
        } else {
            store.load(null, pass);
        }
        store.setCertificateEntry(new File(certificatePath).getName(), certificate);
        try (OutputStream out = new FileOutputStream(storeFile)) {
            store.store(out, pass);
        }
    }
}
