/*
 * Builds the DS nginx configuration from templates and publishes it to the client-data area.
 * updateDsWebSettings drives the flow: generateDSNginxConfFiles fills three templates in the
 * server home's conf directory from the web-server properties, and updateDSNginxConfFiles compares
 * the results with the copies under client-data/ds-data/dsnginx and moves them there only when
 * something differs. Only after such a move does it write ds-web-settings.json, listing the
 * published file paths, and a properties file that marks the settings as changed. Generated files
 * are located through getServerHomeCanonicalPath, while client-data paths come from the
 * "server.home" system property.
 */
package com.me.galderel.start.util;

import com.me.devicemanagement.onpremise.start.StartupUtil;
import com.me.devicemanagement.onpremise.start.util.WebServerUtil;

import java.io.File;
import java.io.FileWriter;
import java.util.Properties;
import java.util.logging.Level;

import org.json.simple.JSONObject;

public class DCWebServerUtil extends WebServerUtil {
	protected static final String DS_DATA_DIR_NAME = "ds-data";
	private static final String DS_NGINX_CONF_FILE = "conf" + File.separator + "ds-nginx.conf";
	private static final String DS_NGINX_CONF_TEMPLATE_FILE = "conf" + File.separator + "ds.nginx.conf.template";
	private static final String DS_NGINX_SSL_CONF_FILE = "conf" + File.separator + "ds-nginx-ssl.conf";
	private static final String DS_NGINX_SSL_CONF_TEMPLATE_FILE = "conf" + File.separator + "ds.nginx-ssl.conf.template";
	private static final String DS_NGINX_WS_CONF_FILE = "conf" + File.separator + "ds.nginx-ws.temp.conf";
	private static final String DS_NGINX_WS_CONF_TEMPLATE_FILE = "conf" + File.separator + "ds.nginx-ws.temp.conf.template";
	/**
	 * These three targets are computed once, when the class initializes, from "server.home" as it
	 * is at that moment; setting the property later does not change them, although getDsDataDir
	 * calls made later do see the new value.
	 */
	private static final String CLIENT_DATA_DS_NGINX_CONF_FILE = getDsDataDir() + File.separator + "dsnginx" + File.separator + "template.conf";
	private static final String CLIENT_DATA_DS_NGINX_SSL_CONF_FILE = getDsDataDir() + File.separator + "dsnginx" + File.separator + "template-ssl.conf";
	private static final String CLIENT_DATA_DS_NGINX_WS_CONF_FILE = getDsDataDir() + File.separator + "dsnginx" + File.separator + "ds.nginx-ws.temp.conf";
	private static final String FS = File.separator;

	/**
	 * The order matters: updateDSNginxConfFiles acts only when all three generated files exist, so
	 * generation must come first, and the JSON file and status are written only when files were
	 * actually moved. Any exception is logged here and not rethrown.
	 */
	public static void updateDsWebSettings(final Properties wsProps) {
		try {
			if (wsProps != null) {
				generateDSNginxConfFiles(wsProps);
				if(UpdateDsConfFiles()) {
					generateDsWebSettingsJsonFile();
					setDsWebSettingsFileChangedStatus("true");
					logger.log(Level.INFO, "Successfully generated ds web settings file");
				}	else{
					logger.log(Level.INFO, "No change in DS websettings");
				}
			}	else {
				logger.log(Level.INFO, "Null returned in getWebServerSettings");
			}
		}	catch (final Exception ex) {
			logger.log(Level.SEVERE, "Exception in generating ds web settings file",ex);
		}
	}

	/**
	 * Creates the ds-data and dsnginx folders if needed, then overwrites ds-web-settings.json with
	 * one object whose "ds-web-settings" entry maps three keys to the published file paths;
	 * failures are logged and rethrown.
	 */
	public static void generateDsWebSettingsJsonFile() throws Exception{
		try {
			JSONObject dsWebSettingsObject = new JSONObject();
			JSONObject confFileObject = new JSONObject();

			String dsDataFolderPath = DCWebServerUtil.getDsDataDir();
			String dsWebSettingsJsonFilePath = dsDataFolderPath + File.separator + "ds-web-settings.json";

			boolean folderCreated = false;
			File dsDataFolderPathDir = null;
			File dsApacheDataFolderPathDir = null;

			dsDataFolderPathDir = new File(dsDataFolderPath);
			dsApacheDataFolderPathDir = new File(dsDataFolderPath + File.separator + "dsnginx");

			if (!dsDataFolderPathDir.exists()) {
				dsDataFolderPathDir.mkdirs();
			}
			logger.log(Level.INFO, "Ds Data Folder created = {0}" + folderCreated);

			if (!dsApacheDataFolderPathDir.exists()) {
				dsApacheDataFolderPathDir.mkdirs();
			}
			logger.log(Level.INFO, "Ds Nginx Data Folder created = {0}" + folderCreated);

			File file = new File(dsWebSettingsJsonFilePath);
			if (!file.exists()) {
				file.createNewFile();
			}
			// FileWriter truncates any existing content, so the file holds only the object written
			// below.
			FileWriter jsonFileWriter = new FileWriter(file);

			// The stored paths are relative and begin with "Client-data"; on a Unix-like system
			// the first one is "Client-data/ds-data/dsnginx/template.conf", not the absolute path
			// used when moving files.
			confFileObject.put("ds-nginx-file-path", "Client-data" + File.separator + "ds-data" + File.separator + "dsnginx" + File.separator + "template.conf");
			confFileObject.put("ds-nginx-ssl-file-path", "Client-data" + File.separator + "ds-data" + File.separator + "dsnginx" + File.separator + "template-ssl.conf");
			confFileObject.put("ds-nginx-ws-file-path", "Client-data" + File.separator + "ds-data" + File.separator + "dsnginx" + File.separator + "ds.nginx-ws.temp.conf");
			dsWebSettingsObject.put("ds-web-settings",confFileObject);
			logger.log(Level.INFO, "ds web Settings Json Object {0}" + dsWebSettingsObject.toString());
			jsonFileWriter.write(dsWebSettingsObject.toString());
			if(jsonFileWriter != null) {
				jsonFileWriter.close();
			} 
		}   catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception in generating dswebsettings json file {0}",ex);
			throw ex;
		}
	}
	
	private static boolean UpdateDsConfFiles(){
		boolean changed = false;
		if(DCWebServerUtil.updateDSNginxConfFiles()) {
			changed = true;
		}		
		return changed;
	}
	
	/**
	 * Returns true only after the generated files have been moved into client-data. If any
	 * generated file is missing, or if all three client copies exist and match byte for byte, it
	 * returns false and leaves the generated files in place; otherwise it deletes the client
	 * copies and renames the generated ones. The flag is set whether or not each renameTo
	 * succeeds.
	 */
	private static boolean updateDSNginxConfFiles() {
		boolean isDsWebSettingsChanged = false;
		try {
			String serverHome = getServerHomeCanonicalPath();
			String dsDataFolderPath = DCWebServerUtil.getDsDataDir();
			File dsNginxConfFile = new File(CLIENT_DATA_DS_NGINX_CONF_FILE);
			File dsNginxSslConfFile = new File(CLIENT_DATA_DS_NGINX_SSL_CONF_FILE);
			File dsNginxWsConfFile = new File(CLIENT_DATA_DS_NGINX_WS_CONF_FILE);
			File generatedDsNginxFile = new File(serverHome + File.separator + DS_NGINX_CONF_FILE);
			File generatedDsNginxSslFile = new File(serverHome + File.separator + DS_NGINX_SSL_CONF_FILE);
			File generatedDsNginxWsFile = new File(serverHome + File.separator + DS_NGINX_WS_CONF_FILE);

			// Besides possibly creating the client-data folder, this records in the
			// "isClientDataAlreadyAvailable" system property whether that folder existed before
			// the first check.
			boolean clientDataDirCreated = DCWebServerUtil.checkForClientDataAvailable();
			logger.log(Level.INFO, "Client Data Folder created = {0}", clientDataDirCreated);

			if (generatedDsNginxFile.exists() && generatedDsNginxSslFile.exists() && generatedDsNginxWsFile.exists()) {
				boolean folderCreated = false;
				File dsDataFolder = new File(dsDataFolderPath + File.separator + "dsnginx");

				if (!dsDataFolder.exists()) {
					folderCreated = dsDataFolder.mkdirs();
				}
				logger.log(Level.INFO, "DS Data Folder created = {0}" + folderCreated);

				// A comparison is possible only when all three client copies exist; if even one is
				// missing, all three are replaced.
				if (dsNginxConfFile.exists() && dsNginxSslConfFile.exists() && dsNginxWsConfFile.exists()) {
					if (StartupUtil.fileContentEquals(dsNginxConfFile, generatedDsNginxFile) && StartupUtil.fileContentEquals(dsNginxSslConfFile, generatedDsNginxSslFile) 
							&& StartupUtil.fileContentEquals(dsNginxWsConfFile, generatedDsNginxWsFile)) {
						logger.log(Level.INFO, "Generated conf files and ds conf files are same");
					} else {
						// Targets are deleted first because File.renameTo can fail when the target
						// already exists, depending on the platform.
						if(dsNginxConfFile.exists()) {
							dsNginxConfFile.delete();
						}
						if(dsNginxSslConfFile.exists()) {
							dsNginxSslConfFile.delete();
						}
						if(dsNginxWsConfFile.exists()) {
							dsNginxWsConfFile.delete();
						}						
						// Renaming moves rather than copies, so the conf-directory outputs
						// disappear until the next generation.
						logger.log(Level.INFO, "File moved status http " + generatedDsNginxFile.renameTo(new File(CLIENT_DATA_DS_NGINX_CONF_FILE)));
						logger.log(Level.INFO, "File moved status ssl " + generatedDsNginxSslFile.renameTo(new File(CLIENT_DATA_DS_NGINX_SSL_CONF_FILE)));
						logger.log(Level.INFO, "File moved status ws " + generatedDsNginxWsFile.renameTo(new File(CLIENT_DATA_DS_NGINX_WS_CONF_FILE)));
						isDsWebSettingsChanged = true;
						logger.log(Level.INFO, "Generated conf files moved client data folder as contents changed");
					}
				} else {
					if(dsNginxConfFile.exists()) {
						dsNginxConfFile.delete();
					}
					if(dsNginxSslConfFile.exists()) {
						dsNginxSslConfFile.delete();
					}
					if(dsNginxWsConfFile.exists()) {
						dsNginxWsConfFile.delete();
					}
					generatedDsNginxFile.renameTo(new File(CLIENT_DATA_DS_NGINX_CONF_FILE));
					generatedDsNginxSslFile.renameTo(new File(CLIENT_DATA_DS_NGINX_SSL_CONF_FILE));
					generatedDsNginxWsFile.renameTo(new File(CLIENT_DATA_DS_NGINX_WS_CONF_FILE));
					isDsWebSettingsChanged = true;
					logger.log(Level.INFO, "Generated conf files moved to client data folder as one of the file or both does not exist");
				}
			} else {
				logger.log(Level.INFO, "isDsWebSettingsChanged method called without generating DS conf files");
			}
		} catch (Exception ex) {
			// Errors are logged at INFO and swallowed, and the method returns whatever the flag
			// held when the error occurred.
			logger.log(Level.INFO, "Error in updating Ds conf files. Error :" + ex);;
		}
		return isDsWebSettingsChanged;
	}

	/**
	 * Mutates the caller's Properties before substitution: it sets "nginx.sslciphersuite" when a
	 * cipher option resolves, and it always sets "apache.sslprotocol". It then writes three
	 * outputs by replacing '%'-delimited placeholders. All three templates share the same props,
	 * so values set earlier are visible to later outputs. An exception partway through is logged
	 * at WARNING and leaves the outputs already written in place.
	 */
	public static void generateDSNginxConfFiles(final Properties wsProps) {
		try {
			String serverHome = getServerHomeCanonicalPath();
			String confFileName = serverHome + File.separator + DS_NGINX_CONF_FILE;
			String confTemplateFileName = serverHome + File.separator + DS_NGINX_CONF_TEMPLATE_FILE;
			final String CIPHER_OPTION_KEY_NAME = "webserver.cipheroption";
			final String NGINX_CIPHER_KEY_NAME = "nginx.sslciphersuite";
			includeGzipCompressionFiles(wsProps);
			// the cipher option value names the property that holds the cipher suite
			if(wsProps.getProperty(CIPHER_OPTION_KEY_NAME)!=null && !wsProps.getProperty(CIPHER_OPTION_KEY_NAME).trim().isEmpty() && wsProps.getProperty(wsProps.getProperty(CIPHER_OPTION_KEY_NAME).trim().toLowerCase())!=null && !wsProps.getProperty(wsProps.getProperty(CIPHER_OPTION_KEY_NAME).trim().toLowerCase()).trim().isEmpty()){
				wsProps.setProperty(NGINX_CIPHER_KEY_NAME, wsProps.getProperty(wsProps.getProperty(CIPHER_OPTION_KEY_NAME).trim().toLowerCase()));
			}
			final String sslProtocolsFromWebSettings = getSSLProtocol(wsProps);
			String wssSupportedProtocols = getWebSocketSupportedProtocols(sslProtocolsFromWebSettings, "SSLv2 SSLv3 TLSv1 TLSv1.1 TLSv1.2");
			// The list is made space-separated, so "TLSv1.1,TLSv1.2" becomes "TLSv1.1 TLSv1.2". It
			// is stored under the key "apache.sslprotocol", which is the placeholder name the
			// templates see.
			wssSupportedProtocols = wssSupportedProtocols.replaceAll(",", " ");
			logger.info("Nginx ssl protocols = " + wssSupportedProtocols);
			wsProps.setProperty("apache.sslprotocol",wssSupportedProtocols);
			StartupUtil.findAndReplaceStrings(confTemplateFileName, confFileName, wsProps, "%");

			String sslFileName = serverHome + File.separator + DS_NGINX_SSL_CONF_FILE;
			String sslTemplateFileName = serverHome + File.separator + DS_NGINX_SSL_CONF_TEMPLATE_FILE;
			// This runs after the plain conf file is written, so anything it sets in wsProps can
			// reach only the SSL and WS outputs.
			setClientCertAuthForCID(wsProps);
			StartupUtil.findAndReplaceStrings(sslTemplateFileName, sslFileName, wsProps, "%");
			logger.info("ds wss file generation.");
			String wsileName = serverHome + File.separator + DS_NGINX_WS_CONF_FILE;
			String wsTemplateFileName = serverHome + File.separator + DS_NGINX_WS_CONF_TEMPLATE_FILE;
			StartupUtil.findAndReplaceStrings(wsTemplateFileName, wsileName, wsProps, "%");

		} catch (final Exception ex) {
			logger.log(Level.WARNING,
					"Caught exception in generateDSApacheHttpdConfFiles()", ex);
		}

	}

	/**
	 * Writes the single key "dswebsettingschanged" with the given status to
	 * ds-data/dswebsettingschangedstatus.conf; a failure is logged and rethrown, so
	 * updateDsWebSettings's catch receives it.
	 */
	public static void setDsWebSettingsFileChangedStatus(final String status) throws Exception {
		String dsWebSettingsChangedStatusFilePath = getDsDataDir() + File.separator + "dswebsettingschangedstatus.conf";
		try {
			final Properties changedProps = new Properties();
			changedProps.put("dswebsettingschanged", status);
			StartupUtil.storeProperties(changedProps,
					dsWebSettingsChangedStatusFilePath);
		} catch (final Exception ex) {
			logger.log(Level.SEVERE, "Exception in creating ds web settings changed status file {0}",ex);
			throw ex;
		}
	}
	/**
	 * Reads "server.home" on each call; for example "/opt/srv" gives
	 * "/opt/srv/webapps/DesktopCentral/client-data" on a Unix-like system.
	 */
	public static String getDsDataParentDir() {
		String baseDir = System.getProperty("server.home");
		
		baseDir = baseDir + File.separator + "webapps" + File.separator + "DesktopCentral" + File.separator + "client-data";
		
		return baseDir;
	}
	
	public static String getDsDataDir() {
		String clientDataDir = getDsDataParentDir() + File.separator
				+ DS_DATA_DIR_NAME;
		return clientDataDir;
	}
	
	
	/**
	 * Returns true only when this call created the client-data folder. The system property is set
	 * only if it is still unset, so the value from the first check holds for the rest of the
	 * process. Errors are printed and yield false.
	 */
	private static boolean checkForClientDataAvailable() {
		boolean folderCreated = false;

		try {
			File clientDataFolder = new File(getDsDataParentDir());

			if (!clientDataFolder.exists()) {
				folderCreated = clientDataFolder.mkdirs();
				if (System.getProperty("isClientDataAlreadyAvailable") == null) {
					System.setProperty("isClientDataAlreadyAvailable", "false");
				}
			} else {
				if (System.getProperty("isClientDataAlreadyAvailable") == null) {
					System.setProperty("isClientDataAlreadyAvailable", "true");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return folderCreated;
	}
	/**
	 * mkdir creates only the last path level, so installdir itself must already exist for logs and
	 * temp to be created; failures are only logged.
	 */
	public static void createMissingNginxDirectories(final String installdir) {
		try {
			File logfile=new File(installdir+ FS +"logs");
			File tempfile=new File(installdir+ FS +"temp");
			if(!logfile.exists()){
				if(logfile.mkdir()){
					logger.log(Level.INFO, "log directory created");
				}
				else{
					logger.log(Level.INFO, "log directory already exists");

				}		

			}
			if(!tempfile.exists()){
				if(tempfile.mkdir()){
					logger.log(Level.INFO, "temp directory created");
				}
				else{
					logger.log(Level.INFO, "temp directory already exists");
				}		
			}
		} catch (final Exception e) {
			logger.log(Level.WARNING,
					"Caught exception in addMissingFilesForDSNginx()", e);
		}
	}
	
}
