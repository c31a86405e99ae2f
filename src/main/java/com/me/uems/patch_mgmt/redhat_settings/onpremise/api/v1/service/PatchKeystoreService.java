/*
 * Keeps one PKCS12 key store per customer, holding client key entries and trusted CA certificates,
 * and builds TLS socket factories from it. The constructor derives the store's alias, directory
 * and a random candidate password. It then opens the existing file with the password decrypted
 * from the PatchKeystoreDetails table, or starts an empty store when there is no file or no table
 * row. Keys and certificates read from PEM files are added only to the in-memory store, so
 * saveKeystore must then be called to write the file and record the encrypted password. The file
 * and its table row must stay in step, since the row's password is the only way to reopen the
 * file.
 */
package com.me.uems.patch_mgmt.redhat_settings.onpremise.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.uems.patch_mgmt.redhat_settings.constants.RedhatSettingsConstant;
import com.me.uems.patch_mgmt.redhat_settings.onpremise.api.v1.model.ClientKeyPair;
import com.me.uems.patch_mgmt.redhat_settings.onpremise.api.v1.model.KeystoreInfo;
import com.me.uems.patch_mgmt.redhat_settings.onpremise.api.v1.model.KeystoreType;
import com.me.uems.patch_mgmt.redhat_settings.onpremise.util.RedHatPatchUtil;
import com.me.uems.patch_mgmt.redhat_settings.onpremise.util.RedhatKeyManagerWrapper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedKeyManager;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

public class PatchKeystoreService {
    private static final Logger REDHAT_LOGGER = Logger.getLogger("RedhatPatchManagementLogger");
    private static final String SOURCE_CLASS = PatchKeystoreService.class.getName();
    /**
     * Key algorithm passed to getClientAliases, so only RSA key entries can be picked by alias in
     * getKeyManager.
     */
    private static final String KEY_ALGO = "RSA";
    /**
     * Alias, location, password, type and customer of the store; its password is replaced by the
     * stored one when an existing file is opened.
     */
    private final KeystoreInfo keystoreInfo;
    /**
     * In-memory store shared by every method; changes reach disk only through writeKeystoreFile.
     */
    private KeyStore keystore;

    /**
     * Building an instance reads the table and may delete or start a store, and it fails with a
     * RuntimeException when the file exists but cannot be opened with the stored password.
     */
    public PatchKeystoreService(Long customerId) {
        this.keystoreInfo = retrieveKeystoreInfo(customerId);
        this.initializeKeystore();
    }

    /**
     * The UUID secret is only a candidate: it protects a newly started store, and
     * initializeKeystore swaps it for the stored password when an existing file is opened. Each
     * call therefore yields a different password for the same customer.
     */
    public KeystoreInfo retrieveKeystoreInfo(Long customerId) {
        String keystoreAlias = RedhatSettingsConstant.KEYSTORE_ALIAS.apply(customerId);
        String secret = UUID.randomUUID().toString();

        return new KeystoreInfo(keystoreAlias, RedHatPatchUtil.getInstance().getSSLCertDir(), secret, KeystoreType.PKCS12, customerId);
    }

    public void initializeKeystore() {
        String sourceMethod = "initializeKeystore";
        try {

            String keystoreFilePath = this.keystoreInfo.getFilePath();
            File existingKeystoreFile = new File(keystoreFilePath);
            boolean isKeystoreExists = existingKeystoreFile.exists();

            this.keystore = KeyStore.getInstance(this.keystoreInfo.getType().name());
            // Captured before the password may be replaced, so it holds the random candidate that
            // is used only for a new store.
            char[] passwordBytes = this.keystoreInfo.getPassword().toCharArray();
            SyMLogger.info(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod, "Going to initialize keystore, isKeystoreExists :: {0}", isKeystoreExists);

            if (isKeystoreExists) {
                try (FileInputStream fis = new FileInputStream(keystoreFilePath)) {
                    // The lookup runs after the file is opened, and a missing row throws
                    // IllegalStateException, which the catch below treats as an orphaned file. A
                    // wrong password makes load throw an IOException instead, which is not caught
                    // here and ends in the outer RuntimeException.
                    String keystorePassword = this.getStoredKeystorePassword(this.keystoreInfo.getAlias()).orElseThrow(IllegalStateException::new);
                    this.keystore.load(fis, keystorePassword.toCharArray());
                    // From here the stored password protects entries, saving and key managers, so
                    // saveKeystore finds it matching the row and leaves the row alone.
                    this.keystoreInfo.setPassword(keystorePassword);

                    SyMLogger.info(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod, "Initialized existing keystore with the alias :: {0}", this.keystoreInfo.getAlias());
                    return;
                } catch (IllegalStateException e) {
                    // Try-with-resources has already closed the stream when this runs, so the file
                    // can be deleted. If deletion fails the method still goes on to a new store,
                    // and the next write overwrites the old file.
                    if (existingKeystoreFile.delete()) {
                        SyMLogger.info(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod, "Deleted the keystore file, file information not found in DB");
                    }
                }
            }

            // A null stream makes load create an empty store protected by the random candidate
            // password.
            this.keystore.load(null, passwordBytes);

            SyMLogger.info(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod, "Initialized new keystore with the alias :: {0}", this.keystoreInfo.getAlias());
        } catch (Exception e) {
            throw new RuntimeException("Exception occurred while initializing the keystore", e);
        }
    }

    public void deleteEntryFromKeystore(String alias) {
        String sourceMethod = "deleteEntryFromKeystore";
        // The file is opened for writing only after the store has been serialized in memory.
        try {

            SyMLogger.info(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod, "Removing key entry from keystore, alias :: {0}", alias);
            keystore.deleteEntry(alias);
            // When the last entry is gone, no empty store is written. The keystore's DB row and
            // the file are removed instead.
            if (keystore.size() < 1) {
                // This removes the row of the whole store, keyed by the store alias, not by the
                // entry alias just deleted.
                this.deleteKeystoreDetailsByAlias(this.keystoreInfo.getAlias());
                this.deleteKeystore();
                return;
            }
            this.writeKeystoreFile();
            
        } catch (Exception e) {
            throw new RuntimeException("Exception occurred while removing entry from keystore", e);
        }
    }

    private void deleteKeystore() {
        String sourceMethod = "deleteKeystore";
        File keystoreFile = new File(this.keystoreInfo.getFilePath());

        // False both when the file is absent and when deletion fails; the result is only logged.
        boolean keystoreFileDeleted = keystoreFile.exists() &&  keystoreFile.delete();
        SyMLogger.info(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod,"Is local keystore file deleted :: {0}", keystoreFileDeleted);
    }

    /**
     * Adds the key and certificates in memory only, so saveKeystore must follow for them to
     * persist. An existing entry with the same alias is replaced.
     */
    public void loadCertIntoKeystore(ClientKeyPair clientKeyPair, HashMap<String, String> trustCertificates) {
        String sourceMethod = "loadCertIntoKeystore";
        try {
            SyMLogger.info(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod, "Loading the end-entity certificate into the keystore, alias :: {0}", clientKeyPair.getAlias());
            String clientCert = clientKeyPair.getClientCertPath();
            String clientKey = clientKeyPair.getClientKeyPath();

            X509Certificate cert = this.generateCertificate(clientCert);
            PrivateKey privateKey = this.getPrivateKey(clientKey);
            // The entry is protected with the store password because getSSLContextWithKeystore
            // initialises the KeyManagerFactory with that one password to recover keys. The chain
            // holds only the end-entity certificate.
            this.keystore.setKeyEntry(clientKeyPair.getAlias(), privateKey, this.keystoreInfo.getPassword().toCharArray(), new Certificate[]{cert});

            // A null or empty map adds the key entry alone.
            if (trustCertificates == null || trustCertificates.isEmpty()) {
                return;
            }

            this.loadTrustCertificates(trustCertificates);
        } catch (Exception e) {
            throw new RuntimeException("Exception occurred while loading end-entity certificate into keystore", e);
        }
    }

    /**
     * The map keys appear only in the log. Each value is a path to a PEM bundle, and each
     * certificate in it is stored under its subject CN, so of two certificates with the same CN
     * only the last remains.
     */
    private void loadTrustCertificates(HashMap<String, String> trustCertificates) throws KeyStoreException {
        String sourceMethod = "loadTrustCertificates";
        SyMLogger.info(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod, "Loading trust certificate into the keystore, aliases :: {0}", trustCertificates.entrySet());
        trustCertificates.forEach((key, value) -> {
            try {
                List<X509Certificate> trustCerts = this.parseCertificates(value);
                for (X509Certificate certificate : trustCerts) {
                    this.keystore.setCertificateEntry(this.getSubjectCN(certificate), certificate);
                }
            } catch (Exception e) {
                // Thrown inside the lambda because forEach cannot pass checked exceptions on; it
                // stops the remaining bundles, entries already added stay in memory, and
                // loadCertIntoKeystore wraps it again.
                throw new RuntimeException("Exception occurred while loading trust certificate into keystore");
            }
        });
    }

    /**
     * Writes the store to its file, which is opened for writing only after the store has been
     * serialized in memory, so a failed serialization leaves the file as it was.
     */
    private void writeKeystoreFile() throws Exception {
        ByteArrayOutputStream keystoreBytes = new ByteArrayOutputStream();
        keystore.store(keystoreBytes, this.keystoreInfo.getPassword().toCharArray());
        try (FileOutputStream keystoreStream = new FileOutputStream(this.keystoreInfo.getFilePath())) {
            keystoreStream.write(keystoreBytes.toByteArray());
        }
    }

    /**
     * The file is written on every call, but the DB row is added only once per alias. An existing
     * row keeps its password when it matches; otherwise it is replaced with the current one.
     */
    public void saveKeystore() {
        String sourceMethod = "saveKeystore";
        try {
            this.writeKeystoreFile();
            SyMLogger.info(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod, "Successfully exported keystore file, alias :: ", this.keystoreInfo.getAlias());

            // Any row with this alias counts here; the password comparison below decides whether
            // it is kept.
            Criteria criteria = new Criteria(Column.getColumn("PatchKeystoreDetails", "ALIAS"), this.keystoreInfo.getAlias(), QueryConstants.EQUAL);
            DataObject dataObject = SyMUtil.getPersistence().get("PatchKeystoreDetails", criteria);

            if (!dataObject.isEmpty()) {
                // Example: if the row survived but the file was lost, initializeKeystore started a
                // new store with a fresh UUID password. The comparison then fails, and the old row
                // is swapped for one holding the new password, so the file just written can be
                // reopened.
                if (this.keystoreInfo.getPassword().equals(this.getStoredKeystorePassword(this.keystoreInfo.getAlias()).orElse(null))) {
                    return;
                }
                this.deleteKeystoreDetailsByAlias(this.keystoreInfo.getAlias());
            }
            // Encrypted with the same mode argument that getStoredKeystorePassword passes to
            // decrypt, so the row can be read back.
            String enySecret = ApiFactoryProvider.getCryptoAPI().encrypt(this.keystoreInfo.getPassword(), 9);

            DataObject keystoreDO = new WritableDataObject();
            Row keystoreDetailRow = new Row("PatchKeystoreDetails");
            keystoreDetailRow.set("ALIAS", this.keystoreInfo.getAlias());
            keystoreDetailRow.set("PATH", this.keystoreInfo.getKeystorePath());
            keystoreDetailRow.set("PASSWORD", enySecret);
            keystoreDetailRow.set("TYPE", this.keystoreInfo.getType().name());
            keystoreDetailRow.set("CUSTOMER_ID", this.keystoreInfo.getCustomerId());
            keystoreDO.addRow(keystoreDetailRow);

            SyMUtil.getPersistence().add(keystoreDO);
            SyMLogger.info(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod, "Added keystore details into DB");
        } catch (Exception e) {
            throw new RuntimeException("Failed to save keystore file", e);
        }
    }

    /**
     * Reads only the first certificate in the file; the X.509 factory accepts DER or PEM input.
     */
    public X509Certificate generateCertificate(String certPath) {
        String sourceMethod = "generateCertificate";
        SyMLogger.info(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod,"Generate X509Certificate from file stream, certPath :: {0}", certPath);
        try {
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            try (FileInputStream certStream = new FileInputStream(certPath)) {
                return (X509Certificate) certFactory.generateCertificate(certStream);
            }
        } catch (Exception e) {
            throw new RuntimeException("Exception occurred when generating X509Certificate ", e);
        }
    }

    /**
     * Used by parseCertificates for each PEM block split out of a bundle.
     */
    public X509Certificate generateCertificate(byte[] certAsBytes) {
        String sourceMethod = "generateCertificate";
        SyMLogger.info(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod, "Generate X509Certificate from given bytes");
        try {
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            try (ByteArrayInputStream certStream = new ByteArrayInputStream(certAsBytes)) {
                return (X509Certificate) certFactory.generateCertificate(certStream);
            }
        } catch (Exception e) {
            throw new RuntimeException("Exception occurred when generating X509Certificate ", e);
        }
    }

    private PrivateKey getPrivateKey(String certKeyPath) throws Exception {
        try (FileInputStream keyInputStream = new FileInputStream(certKeyPath)) {
            return parsePrivateKeyFromStream(keyInputStream);
        }
    }

    /**
     * Only the first PEM object in the stream is read, and any failure comes back wrapped in a
     * RuntimeException.
     */
    private PrivateKey parsePrivateKeyFromStream(FileInputStream keyStream) {
        String sourceMethod = "parsePrivateKeyFromStream";
        SyMLogger.info(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod, "Parsing private key from input stream");
        try (InputStreamReader inputStreamReader = new InputStreamReader(keyStream)) {
            PrivateKey privateKey = null;
            try (PEMParser pemParser = new PEMParser(inputStreamReader)) {
                Object object = pemParser.readObject();
                // An unencrypted PKCS#8 key (BEGIN PRIVATE KEY) arrives as PrivateKeyInfo and is
                // converted to a JCA key.
                if (object instanceof PrivateKeyInfo) {
                    PrivateKeyInfo privateKeyInfo = (PrivateKeyInfo) object;
                    JcaPEMKeyConverter keyConverter = new JcaPEMKeyConverter();
                    privateKey = keyConverter.getPrivateKey(privateKeyInfo);
                } else if (object instanceof PrivateKey) {
                    privateKey = (PrivateKey) object;
                } else {
                    throw new RuntimeException("Invalid private key format");
                }
            }
            return privateKey;
        } catch (Exception e) {
            throw new RuntimeException("Exception occurred when parsing private key from stream.", e);
        }
    }

    /**
     * Reads the whole bundle into memory, rejoining lines with the platform separator, before
     * splitting it.
     */
    private List<X509Certificate> parseCertificates(String bundledCaCertPath) throws Exception {
        StringBuilder pemContent = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new FileReader(bundledCaCertPath))) {
            String line;
            while ((line = reader.readLine()) != null) {
                pemContent.append(line).append(System.lineSeparator());
            }
        }
        // Split the bundle after each END marker, keeping the marker with its certificate
        String[] certificates = pemContent.toString().split("(?<=-----END CERTIFICATE-----)");

        List<X509Certificate> certList = new ArrayList<>();
        for (String certString : certificates) {
            // Example: a bundle of two certificates splits into three pieces, the last holding
            // only the trailing newline; that piece has no BEGIN marker and is skipped.
            if (certString.contains("-----BEGIN CERTIFICATE-----")) {
                X509Certificate trustCert = this.generateCertificate(certString.getBytes());
            
                certList.add(trustCert);
            }
        }
        return certList;
    }

    /**
     * Returns the first extended X509 key manager that offers the given alias for RSA client keys,
     * wrapped together with that alias. It returns null when none does, and
     * getSSLContextWithKeystore puts that null into its array as it is.
     */
    private KeyManager getKeyManager(KeyManagerFactory kf, String privateEntryAlias) {
        for (KeyManager keyManager: kf.getKeyManagers()) {
            if (keyManager instanceof X509ExtendedKeyManager) {
                X509ExtendedKeyManager x509KeyManager = (X509ExtendedKeyManager) keyManager;
                String[] aliases = x509KeyManager.getClientAliases(KEY_ALGO, null);
                // getClientAliases returns null when the manager holds no matching keys.
                if (aliases == null) {
                    continue;
                }
                for (String clientAlias : aliases) {
                    if (clientAlias != null && clientAlias.equals(privateEntryAlias)) {
                        return new RedhatKeyManagerWrapper(x509KeyManager, clientAlias);
                    }
                }
            } 
        }
        return null;
    }

    /**
     * Example: a subject of CN=Root CA, O=Org gives Root CA, and with several CNs the first match
     * is used. A subject without a CN falls back to the serial number in decimal, so the result is
     * never empty.
     */
    private String getSubjectCN(X509Certificate certificate) {
        String subject = certificate.getSubjectX500Principal().toString();
        String subjectCNPattern = "CN=([^,]+)";
        Pattern pattern = Pattern.compile(subjectCNPattern);
        Matcher matcher = pattern.matcher(subject);
        return matcher.find() ? matcher.group(1) : String.valueOf(certificate.getSerialNumber());
    }

    /**
     * Uses every key manager the factory holds, with no alias filter.
     */
    public SSLSocketFactory getSSLContextWithKeystore() {
        return this.getSSLContextWithKeystore(null);
    }

    /**
     * The same in-memory store supplies both trust anchors and client keys, so certificates added
     * but not yet saved already take effect here.
     */
    public SSLSocketFactory getSSLContextWithKeystore(String alias) {
        String sourceMethod = "getSSLContextWithKeystore";
        try {
            SyMLogger.info(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod, "Going to create SSL context using TLS with trust manager and key manager factory");
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(this.keystore);

            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(this.keystore, this.keystoreInfo.getPassword().toCharArray());

            KeyManager[] keyManagers;
            if (alias != null) {
                // The caller's alias is mapped through RH_EDITION_ALIAS first, so the key entry
                // must have been stored under the mapped name to be found.
                keyManagers = new KeyManager[]{getKeyManager(keyManagerFactory, RedhatSettingsConstant.RH_EDITION_ALIAS.apply(alias))};
            } else {
                keyManagers = keyManagerFactory.getKeyManagers();
            }

            SSLContext sslContext = SSLContext.getInstance("TLS");
            // A null SecureRandom lets the context use its default source.
            sslContext.init(keyManagers, trustManagerFactory.getTrustManagers(), null);
            return sslContext.getSocketFactory();
        } catch (Exception e) {
            throw new RuntimeException("Exception occurred when creating SSL context with keystore. ", e);
        }
    }

    /**
     * Returns empty when no row has this alias, and with several rows only the first is read.
     * Database and decryption errors are wrapped in a RuntimeException rather than returned as
     * empty.
     */
    public Optional<String> getStoredKeystorePassword(String alias) {
        String sourceMethod = "getStoredKeystorePassword";
        try {
            SyMLogger.info(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod, "Going to fetch keystore credentials from DB, alias :: {0}", alias);

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PatchKeystoreDetails"));
            selectQuery.addSelectColumn(Column.getColumn("PatchKeystoreDetails", "*"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("PatchKeystoreDetails", "ALIAS"), alias, QueryConstants.EQUAL));
            DataObject keystoreDetailsDO = SyMUtil.getPersistence().get(selectQuery);

            if (keystoreDetailsDO.isEmpty()) {
                return Optional.empty();
            }

            Row keystoreDetailsRow = keystoreDetailsDO.getFirstRow("PatchKeystoreDetails");
            String encryptedPassword = keystoreDetailsRow.getString("PASSWORD");
            String decryptPassword = ApiFactoryProvider.getCryptoAPI().decrypt(encryptedPassword, 9);

            return Optional.of(decryptPassword);
        } catch (Exception e) {
            throw new RuntimeException("Exception occurred when getting existing keystore information ", e);
        }
    }

    /**
     * Removes every row with this alias, and no matching row is not an error. It does not touch
     * the file, so callers pair it with deleteKeystore or a new save.
     */
    public void deleteKeystoreDetailsByAlias(String alias) {
        String sourceMethod = "deleteKeystoreDetailsByAlias";
        try {
            DeleteQuery deleteQuery = new DeleteQueryImpl("PatchKeystoreDetails");
            deleteQuery.setCriteria(new Criteria(new Column("PatchKeystoreDetails", "ALIAS"), alias, QueryConstants.EQUAL));
            SyMUtil.getPersistence().delete(deleteQuery);
            SyMLogger.info(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod, "Deleted the existing keystore details from DB with the alias :: {0}", this.keystoreInfo.getAlias());
        } catch (DataAccessException e) {
            throw new RuntimeException("Exception occurred when deleting existing keystore information ", e);
        }
    }
}
