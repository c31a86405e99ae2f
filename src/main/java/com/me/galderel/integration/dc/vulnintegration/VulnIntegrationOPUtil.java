/*
 * Builds a TLS socket factory from a keystore file, derives six-digit time-based one-time codes
 * from an encoded secret, and checks whether the configured database is an older MSSQL release.
 * The helpers share no state apart from a logger. generateHashCode turns the current time into a
 * 30-second step and passes it to generateTOTP.
 */
package com.me.galderel.integration.dc.vulnintegration;

import com.me.devicemanagement.framework.server.security.SecretKeyEncoder;
import com.me.devicemanagement.onpremise.server.util.DBUtil;

import java.io.FileInputStream;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class VulnIntegrationOPUtil
{

    private static java.util.logging.Logger logger = java.util.logging.Logger.getLogger("ThreatScannerIntegrationLogger");    
    public static VulnIntegrationOPUtil getInstance(){
        return new VulnIntegrationOPUtil();
    }
    /**
     * The one keystore supplies both the client keys and the trusted certificates, opened with the
     * same passphrase. Any failure, such as a missing file or a wrong passphrase, is logged and
     * null is returned.
     */
    public SSLSocketFactory getSSLSocketFactory(String filePath, char[] keyStorePassPhrase) {
        SSLSocketFactory tpVulnSSLSocketFactory = null;
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            try (FileInputStream keyStoreStream = new FileInputStream(filePath)) {
                keyStore.load(keyStoreStream, keyStorePassPhrase);
            }
            //Key Manager comes first
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, keyStorePassPhrase);
            //Then trust manager
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            TrustManager[] tm = tmf.getTrustManagers();

            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(kmf.getKeyManagers(), tm, null);
            
            tpVulnSSLSocketFactory = sslContext.getSocketFactory();
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while getting SSL socket factory{0}", e);
        }
        return tpVulnSSLSocketFactory;
    }

    public static String generateTOTP(final String secretKey, final long time) throws NoSuchAlgorithmException, InvalidKeyException {
        final String encode = "HmacSHA1";
        byte[] keyBytes = SecretKeyEncoder.decode(secretKey);
        byte[] data = new byte[8];
        long value = time;
        // Writes time big-endian into eight bytes, from index 7 down, shifting eight bits each
        // step. For example, time 1 gives data[7] = 1 and all other bytes 0.
        for (int i = 8; i --> 0; value >>>= 8) {
            data[i] = (byte) value;
        }
        SecretKeySpec signKey = new SecretKeySpec(keyBytes, encode);
        Mac mac = Mac.getInstance(encode);
        mac.init(signKey);
        byte[] hash = mac.doFinal(data);
        // The low four bits of the last byte of the 20-byte SHA-1 MAC pick an offset from 0 to 15,
        // so offset + 3 is at most 18 and stays in range.
        int offset = hash[19] & 0xf;
        long truncatedHash = 0;
        for (int i = 0; i < 4; ++i) {
            truncatedHash <<= 8;
            truncatedHash |= (hash[offset + i] & 0xFF);
        }
        // Masking clears the sign bit so the value is non-negative. The modulo keeps at most six
        // digits, but leading zeros are not padded, so 42 is returned as "42".
        truncatedHash &= 0x7fffffffL;
        truncatedHash %= 1000000;
        return String.valueOf(truncatedHash);
    }

    public static String generateHashCode(final String secretKey) throws NoSuchAlgorithmException, InvalidKeyException {
        final long timestamp = System.currentTimeMillis();
        // Integer division, e.g. 95000 ms gives 95 s and then step 3.
        final long timeStep = timestamp / 1000L / 30L;
        String hash = null; 
        hash = generateTOTP(secretKey, timeStep);
        return hash;
    }
    public Boolean isOldMSSQL()
    {
    	Boolean isOldMSSQL = false;
    	Map dbParams = DBUtil.getDBServerProperties();
    	if(dbParams != null)
    	{
    		String dbName = (String)dbParams.get("db.name");
            String dbVersion = (String)dbParams.get("db.version");
            // The ^ applies to every alternative, so only a major version of 6 to 12 matches.
            String regex = "^([6-9]|10|11|12)";
            Pattern pattern = Pattern.compile(regex);
            // A missing version becomes an empty string, which never matches, so the result stays
            // false.
            Matcher matcher = pattern.matcher(dbVersion != null ? dbVersion : "");
            if(dbName != null && dbName.equalsIgnoreCase("mssql") && matcher.find())
            {
            	isOldMSSQL = true;
            }
    	}
    	return isOldMSSQL;
    }
}
