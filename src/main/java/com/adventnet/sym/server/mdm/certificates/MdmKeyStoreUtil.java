/*
 * Loads a PKCS12 key store from a file path after checking that the file exists, passes a path
 * traversal test and has an acceptable file name, then hands out certificates and private keys
 * from a loaded store by alias. Callers first get a KeyStore from loadKeyStore and pass it to the
 * two lookup methods; the class keeps no state beyond its lazily created single instance.
 */
package com.adventnet.sym.server.mdm.certificates;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.webclient.common.FileUploadUtil;
import com.me.mdm.core.security.MDMSecurityException;
import com.me.mdm.files.FileFacade;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.tika.io.FilenameUtils;

public class MdmKeyStoreUtil
{
	private static MdmKeyStoreUtil keyStoreGenerator;
	private static final Logger LOGGER = Logger.getLogger("MDMEnrollment");

	private MdmKeyStoreUtil() { }

	/**
	 * Creates the instance on the first call and returns that same object on later calls.
	 */
	public static MdmKeyStoreUtil getInstance() {
		if (keyStoreGenerator == null) {
			keyStoreGenerator = new MdmKeyStoreUtil();
		}
		return keyStoreGenerator;
	}
	
	/**
	 * Checks run in a fixed order (existence, path traversal, file name, then format), so a
	 * missing file reports a KeyStoreException before any security check runs. The file is read
	 * fully into memory and the store is opened with the given password, which must not be null.
	 */
	public KeyStore loadKeyStore(String keyStoreFile, String keyStorePass) throws Exception {
		if (!ApiFactoryProvider.getFileAccessAPI().isFileExists(keyStoreFile)) {
			throw new KeyStoreException("Keystore not Found");
		} else if (!FileFacade.getInstance().testForPathTraversal(keyStoreFile)) {
			throw new MDMSecurityException("PATH_TRAVERSAL", getClass().getName() + ".loadKeyStore");
		} else if (FileUploadUtil.hasVulnerabilityInFileName(FilenameUtils.getName(keyStoreFile))) {
			throw new MDMSecurityException("VULNERABLE_FILENAME", getClass().getName() + ".loadKeyStore");
		}
		String keyStoreType = this.getKeyStoreFormat(keyStoreFile);
		if (keyStoreType == null) {
			throw new KeyStoreException("INVALID Format");
		}
		KeyStore ks = KeyStore.getInstance(keyStoreType);
		byte[] keyStoreContent = ApiFactoryProvider.getFileAccessAPI().readFileContentAsArray(keyStoreFile);
		InputStream inputStream = new ByteArrayInputStream(keyStoreContent);
		ks.load(inputStream, keyStorePass.toCharArray());
		LOGGER.log(Level.INFO, "loadKeyStore() KeyStore gets loaded from {0}",keyStoreFile);
		return ks;
	}

	/**
	 * Checking the alias first turns an absent entry into an exception instead of the null that
	 * KeyStore.getCertificate returns for unknown aliases.
	 */
	public Certificate getCertificateFromKeyStore(KeyStore ks, String certAlias) throws KeyStoreException {
		if (!ks.containsAlias(certAlias)) {
			throw new KeyStoreException("Alias not Found");
		}
		return ks.getCertificate(certAlias);
	}

	public PrivateKey getPrivateKeyFromKeyStore(KeyStore ks, String kid, String password) throws KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException {
		if (!ks.containsAlias(kid)) {
			throw new KeyStoreException("Alias not Found");
		}
		// KeyStore.getKey returns null when the alias names a certificate-only entry, so this
		// method can still return null after the alias check passes.
		return (PrivateKey) ks.getKey(kid, password.toCharArray());
	}

	private String getKeyStoreFormat(String name) {
		String keyStoreFormat;
		// The suffix test is case-sensitive: server.p12 gives PKCS12, while server.P12 or
		// server.jks gives null and loadKeyStore rejects it.
		if (name.endsWith(".p12")) {
			keyStoreFormat = "PKCS12";
		} else {
			keyStoreFormat = null;
		}
		return keyStoreFormat;
	}
}
