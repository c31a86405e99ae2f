/*
 * Checks detached OpenPGP signatures on downloaded patch files against public keys fetched from a
 * keyserver. The constructor parses the signature file once into a shared signature list. Callers
 * are expected to run fetchRSAKeys to get the signing key IDs, pass them to findPublicKeys to
 * download and merge the matching key rings, and then hand that collection to verifySignature.
 * verifySignature reads the target file once for each signature and returns true as soon as any
 * one signature has verified, while still checking the rest. getKeyserverUrl supplies the lookup
 * prefix, reading it from the server cache, then crawler parameters, then a built-in default.
 */
package com.me.uems.patch_mgmt.downloads.onpremise.offlinemeta.utils;

import com.github.markusbernhardt.proxy.selector.pac.PacProxySelector;
import com.github.markusbernhardt.proxy.selector.pac.UrlPacScriptSource;
import com.me.devicemanagement.framework.server.cache.CacheAccess;
import com.me.devicemanagement.framework.server.cache.CacheDataType;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.onpremise.server.patch.EPMPatchUtilImpl;

import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;

import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.jcajce.JcaPGPObjectFactory;
import org.bouncycastle.openpgp.jcajce.JcaPGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentVerifierBuilderProvider;

import static com.me.uems.patch_mgmt.downloads.onpremise.offlinemeta.constants.LinuxPackageManagerConstants.GPG_VERIFICATION_KEYSERVER_URL;

public class PatchGPGSignatureVerifier implements GPGSignatureVerifier {
    private static final Logger LOGGER = Logger.getLogger("OfflineMetaDownloadLogger");
    private static final String SOURCE_CLASS = PatchGPGSignatureVerifier.class.getName();
    /**
     * The URL ends in "0x" so that a hex key ID appended by findPublicKeys forms a complete lookup
     * query. It is used only when no non-blank URL is configured.
     */
    private static final String DEFAULT_KEYSERVER_URL = "https://keyserver.ubuntu.com/pks/lookup?op=get&search=0x";

    private String actualFilePath;
    private String signatureFilePath;
    /**
     * Filled by loadSignature during construction and read only by verifySignature. If loading
     * fails it stays null, and verifySignature then ends in a RuntimeException.
     */
    private PGPSignatureList pgpSignatureList;

    public PatchGPGSignatureVerifier(String actualFilePath, String signatureFilePath) {
        this.actualFilePath = actualFilePath;
        this.signatureFilePath = signatureFilePath;
        // Loading here means the signature file must already exist when the object is built.
        // Failures are only logged, never thrown.
        this.loadSignature();
    }

    @Override
    public void loadSignature() {
        String sourceMethod = "loadSignature";
        // getDecoderStream accepts both ASCII-armored and binary signature files.
        // Try-with-resources closes the stream even when parsing fails.
        try (InputStream sigIn = PGPUtil.getDecoderStream(Files.newInputStream(Paths.get(signatureFilePath)))) {
            PGPObjectFactory pgpFact = new JcaPGPObjectFactory(sigIn);
            // The first PGP object must be a signature list. Any other type throws
            // ClassCastException, which the catch below only logs.
            pgpSignatureList = (PGPSignatureList) pgpFact.nextObject();
        } catch (Exception e) {
            SyMLogger.error(LOGGER, SOURCE_CLASS, sourceMethod, "Exception occurred when loading the signature file: ", e);
        }
    }

    @Override
    public List<String> fetchRSAKeys() {
        String sourceMethod = "fetchRSAKeys";
        InputStream sigIn = null;
        try {
            // The signature file is parsed again rather than reusing pgpSignatureList, so key IDs
            // can be read even if the constructor's load failed.
            sigIn = PGPUtil.getDecoderStream(Files.newInputStream(Paths.get(signatureFilePath)));
            PGPObjectFactory pgpFact = new JcaPGPObjectFactory(sigIn);
            PGPSignatureList pgpSigList = (PGPSignatureList) pgpFact.nextObject();
            List<String> keyIDs = new ArrayList<>();
            for (PGPSignature pgpSignature : pgpSigList) {
                // Fetch the Key ID for each signature
                long keyID = pgpSignature.getKeyID();
                // Formats the 64-bit ID as 16 uppercase, zero-padded hex digits. For example, key
                // ID 255 becomes "00000000000000FF", and negative IDs print as their
                // two's-complement hex.
                keyIDs.add(String.format("%016X", keyID));
            }
            return keyIDs;
        } catch (IOException e) {
            // Only IOException is wrapped here. A ClassCastException from a non-signature file
            // propagates unchanged.
            throw new RuntimeException("Exception occurred when fetching the RSA keys from the Signature file", e);
        } finally {
            try {
                if (sigIn != null) {
                    sigIn.close();
                }
            } catch (IOException e) {
                SyMLogger.warning(LOGGER, SOURCE_CLASS, sourceMethod, "Exception occurred when closing stream", e.getMessage());
            }
        }
    }

    @Override
    public JcaPGPPublicKeyRingCollection findPublicKeys(List<String> keyIDs) {
        try {
            List<PGPPublicKeyRing> keyRings = new ArrayList<>();
            for (String keyId : keyIDs) {
                // Each key gets its own request. For example, the default prefix plus
                // "00000000000000FF" queries that exact key.
                String downloadURL = getKeyserverUrl() + keyId;
                URL url = new URL(downloadURL);
                HttpsURLConnection conn = null;
                Properties proxyDetails = ApiFactoryProvider.getServerSettingsAPI().getProxyConfiguration();
                String proxyScript = null;
                String host = null;
                Integer port = null;
                // An enabled PAC script (flag "1") takes precedence over a manually configured
                // proxy host and port.
                if (proxyDetails.containsKey("proxyScriptEna") && proxyDetails.get("proxyScriptEna").toString().equals("1")) {
                    proxyScript = (String)proxyDetails.get("proxyScript");
                    PacProxySelector pacProxySelector = new PacProxySelector(new UrlPacScriptSource(proxyScript));
                    List<Proxy> proxyList = pacProxySelector.select(new URI(downloadURL));
                    if (proxyList != null && !proxyList.isEmpty()) {
                        // The last proxy with an address wins. DIRECT entries have a null address
                        // and are skipped, so if every entry is DIRECT, host stays null and the
                        // connection goes out directly.
                        for (Proxy proxy : proxyList) {
                            SocketAddress address = proxy.address();
                            if (address != null) {
                                host = ((InetSocketAddress)address).getHostName();
                                port = ((InetSocketAddress)address).getPort();
                            }
                        }
                    }
                }
                else if (proxyDetails.containsKey("proxyHost") && proxyDetails.containsKey("proxyPort")) {
                    host = (String)proxyDetails.get("proxyHost");
                    // A non-numeric port throws NumberFormatException, which the outer catch wraps
                    // into a RuntimeException.
                    port = Integer.parseInt((String)proxyDetails.get("proxyPort"));
                }

                String userName = (String)proxyDetails.get("proxyUser");
                String Password = (String)proxyDetails.get("proxyPass");

                if (userName != null && Password != null) {
                    // setDefault replaces the authenticator for the whole JVM, not just this
                    // connection. It answers only proxy challenges and returns null for challenges
                    // from the keyserver itself.
                    Authenticator.setDefault(new Authenticator() {
                        @Override
                        protected PasswordAuthentication getPasswordAuthentication() {
                            if (this.getRequestorType() == Authenticator.RequestorType.PROXY) {
                                return new PasswordAuthentication(userName, Password.toCharArray());
                            }
                            else {
                                return null;
                            }
                        }
                    });
                }

                if (host != null) {
                    Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port.intValue()));
                    // The cast requires an https keyserver URL. An http URL fails here, and the
                    // failure surfaces as the RuntimeException below.
                    conn = (HttpsURLConnection) url.openConnection(proxy);
                }
                else {
                    conn = (HttpsURLConnection) url.openConnection();
                }

                conn.setConnectTimeout(30000); // 30 seconds

                // Any status other than 200 aborts the whole lookup, and key rings already
                // collected for earlier IDs are discarded.
                if (conn.getResponseCode() == 200) {
                    try (InputStream in = conn.getInputStream()) {
                        // The decoder stream handles the ASCII-armored key blocks that keyservers
                        // return.
                        PGPPublicKeyRingCollection pgpPub = new JcaPGPPublicKeyRingCollection(PGPUtil.getDecoderStream(in));

                        // Add all keys from the downloaded public key ring collection to the list
                        Iterator<PGPPublicKeyRing> keyRingIterator = pgpPub.getKeyRings();
                        while (keyRingIterator.hasNext()) {
                            keyRings.add(keyRingIterator.next());
                        }
                    } finally {
                        conn.disconnect();
                    }
                } else {
                    throw new IOException("Failed to fetch public key from server: " + conn.getResponseMessage() + ", key server request URL: " + downloadURL);
                }
            }

            // Create a combined PGPPublicKeyRingCollection from all the collected key rings
            return new JcaPGPPublicKeyRingCollection(keyRings);

        } catch (Exception e) {
            // All failures, including proxy, URI, parsing and HTTP errors, reach callers as one
            // unchecked exception, so the result is all-or-nothing.
            throw new RuntimeException("Exception occurred when downloading the public key file: ", e);
        }
    }

    @Override
    public boolean verifySignature(JcaPGPPublicKeyRingCollection publicKeyCollection) {
        String sourceMethod = "verifySignature";
        InputStream dataIn = null;
        boolean overallStatus = false;
        try {
            // A signature whose key was not downloaded is logged and skipped. If no signature has
            // a matching key, the method returns false.
            for (PGPSignature pgpSignature : pgpSignatureList) {
                // Fetch the public key using the signature's key ID
                PGPPublicKey key = publicKeyCollection.getPublicKey(pgpSignature.getKeyID());
                if (key == null) {
                    SyMLogger.info(LOGGER, SOURCE_CLASS, sourceMethod, "Public key not found for the key: " + pgpSignature.getKeyID());
                    continue;
                }

                // init must come before any update call so the signature knows which key and
                // digest to use.
                pgpSignature.init(new BcPGPContentVerifierBuilderProvider(), key);

                // The file is reopened for each signature because the previous pass consumed the
                // stream.
                dataIn = Files.newInputStream(Paths.get(actualFilePath));

                int ch;
                // Every byte of the file is fed to the signature. read() returns -1 at end of
                // file, which ends the loop.
                while ((ch = dataIn.read()) >= 0) {
                    pgpSignature.update((byte) ch);
                }
                // Closed here so each iteration's stream is released. The finally block only sees
                // the stream from the last iteration.
                dataIn.close();

                // Verify the signature
                if (pgpSignature.verify()) {
                    // One valid signature is enough to return true. For example, with two
                    // signatures where one key is missing and the other verifies, the result is
                    // true.
                    overallStatus = true;
                    SyMLogger.info(LOGGER, SOURCE_CLASS, sourceMethod, "Signature verification success for key ID: " + pgpSignature.getKeyID());
                } else {
                    SyMLogger.warning(LOGGER, SOURCE_CLASS, sourceMethod, "Signature verification failed for key ID: " + pgpSignature.getKeyID());
                }
            }
        } catch (Exception e) {
            // An exception discards any success already recorded and reaches the caller as a
            // RuntimeException.
            throw new RuntimeException("Exception occurred when GPG signature verification process :: ", e);
        } finally {
            try {
                if (dataIn != null) {
                    dataIn.close();
                }
            } catch (Exception e) {
                SyMLogger.warning(LOGGER, SOURCE_CLASS, sourceMethod, "Exception occurred when closing stream", e.getMessage());
            }
        }

        return overallStatus;
    }

    public static String getKeyserverUrl() {
        // The keyserver URL is cached server-wide under the same constant used for the crawler
        // parameter lookup.
        CacheDataType<String> keyserverURLCache = CacheAccess.getStringImpl().ServerCache.key(GPG_VERIFICATION_KEYSERVER_URL);
        String keyserverURL = keyserverURLCache.get();

        if(keyserverURL == null) {
            // On a cache miss the value comes from the patch crawler parameters and is cached for
            // 24 * 60 * 60 = 86400 seconds, so a changed parameter may take up to a day to apply.
            keyserverURL = new EPMPatchUtilImpl().getPatchCrawlerParamsValue(GPG_VERIFICATION_KEYSERVER_URL);

            // Store the key server URL in the cache for 24 hours
            keyserverURLCache.set(keyserverURL, 24 * 60 * 60);
        }

        // A blank value is replaced by the default on every call, even if it came from the cache.
        if(keyserverURL == null || keyserverURL.trim().isEmpty()) {
            keyserverURL = DEFAULT_KEYSERVER_URL;
        }

        return keyserverURL;
    }
}
