/*
 * Reads JMX connection settings from general.properties and a password from jmxkey.properties in
 * the server home's conf/JMX directory, caching each set in a static Properties object. The static
 * initializer loads the general settings first. Every later lookup reloads them when the file's
 * modification time is newer than the last successful load. The password file is read lazily on
 * first demand. The store methods rewrite the whole file from the in-memory set.
 */
package com.me.devicemanagement.onpremise.radar.utilities;

import com.me.devicemanagement.framework.server.scalability.ScalabilityUtil;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RadarFileUtils {

	private static final String CONF = "conf";
	private static final String JMX = "JMX";
	/**
	 * Computed once at class load. If server.home is unset, string concatenation makes the path
	 * begin with "null".
	 */
	private static final String JMX_BASE_PATH = System.getProperty("server.home") + File.separator + CONF + File.separator + JMX + File.separator;
	private static final String GENERAL_PROPERTIES = "general.properties";
	private static final String JMX_KEY_PROPERTIES = "jmxkey.properties";
	private static final Properties CONFIG_PROPERTIES = new Properties();
	private static final Properties PASSWORD_PROPERTIES = new Properties();
	private static final Logger SCALABILITY_ERROR_TRACKER = ScalabilityUtil.getScalabilityErrorTracker();
	private static final Logger SCALABILITY_LOGGER = ScalabilityUtil.getScalabilityLogger();

	/**
	 * -1 means nothing has been loaded yet. A missing file reports 0, and since 0 > -1 a load is
	 * still attempted; the FileReader then fails and the error is logged.
	 */
	private static long lastModifiedTime = -1;

	static {
		RadarFileUtils.loadGeneralProperties();
	}

	private RadarFileUtils() {
	}

	private static void loadGeneralProperties() {
		String propertyFilePath = JMX_BASE_PATH + GENERAL_PROPERTIES;
		File file = new File(propertyFilePath);
		//File unchanged since the last load, keep the existing values
		if (file.lastModified() <= lastModifiedTime) {
			return;
		}
		try (FileReader reader = new FileReader(propertyFilePath)) {
			// Loading merges into the existing properties, so a key removed from the file keeps
			// its earlier value.
			CONFIG_PROPERTIES.load(reader);
			restrictAccess(file);
			// The timestamp advances only after a successful load, so a failed read is retried on
			// the next lookup.
			lastModifiedTime = file.lastModified();
			SCALABILITY_LOGGER.log(Level.INFO, "Loading config properties: {0}", propertyFilePath);
		} catch (Exception ex) {
			SCALABILITY_ERROR_TRACKER.log(Level.SEVERE, "Exception raised in loading configuration : ", ex);
		}
	}

	/**
	 * Reloads before every read, and throws a RuntimeException for an absent key instead of
	 * returning null.
	 */
	private static String getConfigProperty(String key) {
		loadGeneralProperties();
		if (!CONFIG_PROPERTIES.containsKey(key)) {
			throw new RuntimeException("Key[" + key + "] not found exception occurs");
		}
		return CONFIG_PROPERTIES.getProperty(key);
	}

	public static String getHost() {
		return getConfigProperty("jmx.host");
	}

	public static int getPort() {
		String port = getConfigProperty("jmx.port");
		// A non-numeric value throws NumberFormatException.
		return Integer.parseInt(port);
	}

	public static String getSaltKey() {
		return getConfigProperty("jmx.key");
	}

	public static String getUserName() {
		return getConfigProperty("jmx.username");
	}

	public static String getPassword() {
		// The file is read only while the key is absent. Once found, the password is never reread,
		// even if the file changes.
		if (!PASSWORD_PROPERTIES.containsKey("jmx.password")) {
			try (FileReader reader = new FileReader(JMX_BASE_PATH + JMX_KEY_PROPERTIES)) {
				PASSWORD_PROPERTIES.load(reader);
			} catch (IOException ex) {
				SCALABILITY_ERROR_TRACKER.log(Level.SEVERE, "Exception raised in loading password : ", ex);
			}
		}
		// A read failure was only logged above and surfaces here as a RuntimeException.
		if (!PASSWORD_PROPERTIES.containsKey("jmx.password")) {
			throw new RuntimeException("Password not found in the stored file");
		}
		return PASSWORD_PROPERTIES.getProperty("jmx.password");
	}

	public static String getKeyStorePath() {
		return System.getProperty("server.home") + File.separator + CONF + File.separator + "server.keystore";
	}

	public static void storeSymmetricKey(String symmetricKey) throws IOException {
		CONFIG_PROPERTIES.put("jmx.key", symmetricKey);
		Path path = Paths.get(JMX_BASE_PATH + GENERAL_PROPERTIES);
		// Replaces the file's contents. The new modification time makes the next lookup reload
		// this file.
		try (OutputStream outputStream = Files.newOutputStream(path)) {
			CONFIG_PROPERTIES.store(outputStream, JMX);
		}
	}

	public static void storePassword(String password) throws IOException {
		PASSWORD_PROPERTIES.put("jmx.password", password);
		Path path = Paths.get(JMX_BASE_PATH + JMX_KEY_PROPERTIES);
		try (OutputStream outputStream = Files.newOutputStream(path);) {
			PASSWORD_PROPERTIES.store(outputStream, JMX);
		}
		File file = new File(JMX_BASE_PATH + JMX_KEY_PROPERTIES);
		restrictAccess(file);
	}

	public static boolean isFeatureEnabled() {
		// Only "true", ignoring case, enables the feature; any other value counts as false.
		return Boolean.parseBoolean(getConfigProperty("enable"));
	}

	public static void restrictAccess(File file) {
		// Clears read and write for everyone, then grants them back to the owner only. Only the
		// owner grants' results are logged.
		file.setReadable(false, false);
		file.setWritable(false, false);
		boolean restrictRead = file.setReadable(true, true);
		boolean restrictWrite = file.setWritable(true, true);
		SCALABILITY_LOGGER.log(Level.INFO, "Restrict file:{0} read: {1} and write: {2}", new Object[]{file.getAbsoluteFile(), restrictRead, restrictWrite});
	}
	
	public static String getKeyStorePassword() {
		return "changeit";
	}
	
	public static String getTrustStorePath() {
		return System.getProperty("server.home") + File.separator + "jre" + File.separator + "lib" + File.separator +"security"+File.separator+ "caCerts";
	}
	
	public static String getTrustStorePassword() {
		return "changeit";
	}
}
