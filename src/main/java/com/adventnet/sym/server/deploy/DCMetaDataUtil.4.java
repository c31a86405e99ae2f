package com.adventnet.sym.server.deploy;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.admin.som.BranchOfficeWebclientUtil;
import com.me.dc.core.featureflags.SoMFlags;
import com.me.dc.server.factory.DCMetaDataApi;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.start.util.WebServerUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import org.json.JSONArray;
import org.json.JSONObject;

public class DCMetaDataUtil extends DCMetaDataUtilCore implements DCMetaDataApi {

	private boolean generateNWCGJSON(Hashtable<Long, List<Map<String, Object>>> data, String fileName,
			Long resourceID) throws SyMException {
		JSONObject jsonObject = new JSONObject();
		JSONObject resourceDetails = new JSONObject();

		try {
			Long branchId;
			// The put sits in the loop's update clause, so it runs after each nextElement() has
			// assigned branchId and writes one JSON array per branch key. An empty table yields
			// {"<resourceID>":{}}.
			for (Enumeration branchIds = data.keys(); branchIds
					.hasMoreElements(); resourceDetails.put(String.valueOf(branchId), new JSONArray((ArrayList) data.get(branchId)))) {
				branchId = (Long) branchIds.nextElement();
			}

			jsonObject.put(resourceID.toString(), resourceDetails);
			String jsonData = jsonObject.toString();
			ApiFactory.getFileAccessAPI().writeFile(fileName, jsonData.getBytes());
			return true;
		} catch (Exception ex) {
			Exception exception = createNewFileNotFoundExceptionForRelPath(ex, fileName);
			logger.log(Level.WARNING, "Caught exception while generating json for fileName: {0} \nException => {1}",
					new Object[] { convertAbsPathToRelativePathForLogs(fileName), exception });
			return false;
		}
	}

	/**
	 *
	 * This API is used to create an xml file
	 *
	 * @param data
	 *            the data to be converted to XML
	 * @param fileName
	 *            name of Xml file
	 * @param rootTagName
	 *            root tag of the XML
	 */
	public void generateXMLFile(DataObject data, String fileName, String rootTagName) throws SyMException {
		ByteArrayOutputStream os = null;
		try {
			((WritableDataObject) data).clearOperations();
			os = new ByteArrayOutputStream();
			Do2XmlConverter.transform(data, os, rootTagName, true);
			ApiFactory.getFileAccessAPI().writeFile(fileName, os.toByteArray());
		} catch (Exception ex) {
			Exception exception = createNewFileNotFoundExceptionForRelPath(ex, fileName);
			logger.log(Level.WARNING,
					"Caught exception while generating XML File with data: {0} \t fileName: {1} \nException => {2}",
					new Object[] { data, convertAbsPathToRelativePathForLogs(fileName), exception });
		} finally {
			try {
				if (os != null) {
					os.close();
				}
			} catch (IOException e) {
				logger.log(Level.WARNING, "Exception while closing stream", e);
			}
		}
	}

	public void updateMasterAgentVersionInfo() {
		String masteragentVersion = SyMUtil.getProductProperty("distributionserversion");
		String fileServerVersion = SyMUtil.getProductProperty("dsfileserversion");
		boolean ds_license_valid = true;
		DataObject maversionDO = null;
		// VALID_LICENSE is written from this flag on both the update and insert paths.
		if (new SoMFlags().isDSLicenseValid()) {
			ds_license_valid = true;
		} else {
			ds_license_valid = false;
		}
		if (masteragentVersion != null) {
			try {
				// Runs first because it may delete apache.zip and apache-temp.zip. The rename
				// steps below then find no temp file and leave the row's file server fields
				// unchanged.
				canSupportXpDs();
				maversionDO = SyMUtil.getPersistence().get("MasterAgentVersionInfo", (Criteria) null);
				if ((!maversionDO.isEmpty()) && maversionDO.size("MasterAgentVersionInfo") > 0) {
					// If MasterAgentVersion Info is present in DB.
					Row maversionRow = maversionDO.getRow("MasterAgentVersionInfo");
					maversionRow.set("VERSION", masteragentVersion);
					String fileServerVersionInDB = (String) maversionRow.get("FILESERVER_VERSION");
					String compareResult = null;
					compareResult = compareDSFileServerVersion(fileServerVersionInDB, fileServerVersion);
					// Apache is updated only when the version in DB is lesser than the bundled one
					if (compareResult != null && compareResult.equalsIgnoreCase("lesser")) {
						String dsApacheURL = DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator
								+ "agent" + File.separator + "apache.zip";
						String dsApacheTempURL = DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator
								+ "agent" + File.separator + "apache-temp.zip";
						File existingApacheFile = new File(dsApacheURL);
						File tempApacheFile = new File(dsApacheTempURL);
						if (tempApacheFile.exists()) {
							// delete the old apache file if exist
							boolean deleteFlag = true;
							if (existingApacheFile.exists()) {
								deleteFlag = existingApacheFile.delete();
								if (!deleteFlag) {
									logger.log(Level.SEVERE, "Unable to delete the old Apache file...");
								}
							} else {
								logger.log(Level.INFO, "Old Apache.zip not available");
							}

							if (deleteFlag) {
								boolean renameFlag = tempApacheFile.renameTo(existingApacheFile);
								if (renameFlag) {
									BranchOfficeWebclientUtil.checkAndSetCheckSumValueTable(dsApacheURL);
									String checksumValue = BranchOfficeWebclientUtil
											.getCheckSumValueFromTable(dsApacheURL);
									if (!checksumValue.equalsIgnoreCase("--")) {
										maversionRow.set("FILESERVER_CHECKSUM", checksumValue);
										maversionRow.set("FILESERVER_VERSION", fileServerVersion);
									} else {
										logger.log(Level.SEVERE, "DS apache checksum is invalid...");
									}
								} else {
									logger.log(Level.SEVERE, "Unable to rename the Apache file...");
								}
							}
						} else {
							logger.log(Level.SEVERE, "Apache-temp.zip file not available...");
						}
						// Web settings are refreshed whenever the DB version is lower, even if the
						// rename failed. wsProps stays null if reading the settings threw.
						Properties wsProps = null;
						try {
							wsProps = WebServerUtil.getWebServerSettings();
						} catch (Exception ex) {
							logger.log(Level.SEVERE, "Exception in getting webserver settings", ex);
						}
						WebServerUtil.updateDsWebSettings(wsProps);
						updateDsWebSettingsMetaData();
						logger.log(Level.INFO, "Called update ds web settings on dsfileserverversion change");
					}
					if (ds_license_valid) {
						logger.log(Level.INFO, "updateMasterAgentVersionInfo: License valid");
						maversionRow.set("VALID_LICENSE", true);
					} else {
						logger.log(Level.INFO, "updateMasterAgentVersionInfo: Not valid license");
						maversionRow.set("VALID_LICENSE", false);
					}
					maversionDO.updateRow(maversionRow);

				} else {
					// MasterAgentVersion Info is not present in db
					logger.log(Level.INFO, "maversionDO empty");
					Row maversionRow = new Row("MasterAgentVersionInfo");
					maversionRow.set("VERSION", masteragentVersion);
					// With no row yet, any existing apache.zip is deleted whether or not
					// apache-temp.zip exists.
					if (fileServerVersion != null) {
						String dsApacheURL = DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator
								+ "agent" + File.separator + "apache.zip";
						String dsApacheTempURL = DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator
								+ "agent" + File.separator + "apache-temp.zip";
						File existingApacheFile = new File(dsApacheURL);
						File tempApacheFile = new File(dsApacheTempURL);
						// delete the old apache file if exist
						boolean deleteFlag = true;
						if (existingApacheFile.exists()) {
							deleteFlag = existingApacheFile.delete();
							if (!deleteFlag) {
								logger.log(Level.SEVERE, "Unable to delete the old Apache file...");
							}
						} else {
							logger.log(Level.INFO, "Old Apache.zip not available");
						}

						if (deleteFlag) {
							boolean renameFlag = tempApacheFile.renameTo(existingApacheFile);
							if (renameFlag) {
								logger.log(Level.INFO, "Apache zip renamed successfully");
								BranchOfficeWebclientUtil.checkAndSetCheckSumValueTable(dsApacheURL);
								String checksumValue = BranchOfficeWebclientUtil
										.getCheckSumValueFromTable(dsApacheURL);
								if (!checksumValue.equalsIgnoreCase("--")) {
									maversionRow.set("FILESERVER_CHECKSUM", checksumValue);
									maversionRow.set("FILESERVER_VERSION", fileServerVersion);
								} else {
									logger.log(Level.SEVERE,
											"updateMasterAgentVersionInfo: DS apache checksum is invalid...");
								}
							} else {
								logger.log(Level.INFO, "Unable to rename the Apache zip..");
							}
							Properties wsProps = null;
							try {
								wsProps = WebServerUtil.getWebServerSettings();
							} catch (Exception ex) {
								logger.log(Level.SEVERE, "Exception in getting webserver settings", ex);
							}
							updateDsWebSettingsMetaData();
							WebServerUtil.updateDsWebSettings(wsProps);
							logger.log(Level.INFO, "Called update ds web settings on dsfileserverversion changa");
						}
					}
					if (ds_license_valid) {
						logger.log(Level.INFO, "updateMasterAgentVersionInfo: License valid");
						maversionRow.set("VALID_LICENSE", true);
					} else {
						logger.log(Level.INFO, "updateMasterAgentVersionInfo: Not valid license");
						maversionRow.set("VALID_LICENSE", false);
					}
					maversionDO.addRow(maversionRow);
				}
				// Persists both the updated row and the new row. Failures are only logged, and the
				// component check below still runs.
				SyMUtil.getPersistence().update(maversionDO);
				logger.log(Level.INFO, "maversionDO added.");
			} catch (Exception ex) {
				logger.log(Level.WARNING, "Exception occurred while storing master agent version to DB.");
			}
			updateOrAddDSComponents();
		} else {
			logger.log(Level.INFO, "Master agent version not found !");
		}
	}

	/**
	 * The XP-capable zips are kept only if a DCServerBuildHistory row matches the build criteria.
	 * No match, or a DataAccessException, deletes both apache-temp.zip and apache.zip.
	 */
	public void canSupportXpDs() {
		DataObject apacheversionDO;
		boolean supportXp = false;
		try {
			Criteria buildCriteria = new Criteria(
					Column.getColumn("DCServerBuildHistory", "BUILD_NUMBER"), Integer.valueOf(100229), 7);
			apacheversionDO = SyMUtil.getPersistence().get("DCServerBuildHistory", buildCriteria);
			logger.log(Level.INFO, "apacheversionDO Size : " + apacheversionDO.size("DCServerBuildHistory"));
			if (apacheversionDO.size("DCServerBuildHistory") > 0) {
				supportXp = true;
			}

		} catch (DataAccessException e) {
			logger.log(Level.WARNING, "Exception occurred in canSupportXpDs()" + e);
		}
		logger.log(Level.INFO, "supportXp : " + supportXp);
		if (!supportXp) {
			String dsApacheTempURL = DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + "agent"
					+ File.separator + "apache-temp.zip";
			File tempApacheFile = new File(dsApacheTempURL);
			if (tempApacheFile.exists()) {
				logger.log(Level.INFO, "tempApacheFile exist");
				boolean deleteFlag = tempApacheFile.delete();
				logger.log(Level.INFO, "tempApacheFile deleteFlag : " + deleteFlag);
			}
			String dsApacheURL = DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + "agent"
					+ File.separator + "apache.zip";
			File dsApacheFile = new File(dsApacheURL);
			if (dsApacheFile.exists()) {
				logger.log(Level.INFO, "dsApacheFile exist");
				boolean deleteFlag = dsApacheFile.delete();
				logger.log(Level.INFO, "dsApacheFile deleteFlag : " + deleteFlag);
			}
		}
	}

	public boolean updateOrAddDSComponents() {
		logger.log(Level.INFO, "Checking updateOrAddDSComponents");
		boolean updated = false;
		if (updateOrAddDSNginxComponent()) {
			updated = true;
		}
		return updated;
	}

	/**
	 * Returns the component name when an upgrade is needed and "" otherwise. Any exception, such
	 * as a non-numeric version, also returns the name.
	 */
	public String isDSNginxComponentUpgradeNeeded(String component) {
		try {
			String nginxServerVersion = SyMUtil.getProductProperty(component);
			Criteria nameCriteria = new Criteria(Column.getColumn("DSComponentDetails", "COMPONENT_NAME"), component,
					0);
			Criteria versionCriteria = new Criteria(Column.getColumn("DSComponentDetails", "COMPONENT_VERSION"), "--",
					1);
			DataObject nginxversionDO = SyMUtil.getPersistence().get("DSComponentDetails",
					nameCriteria.and(versionCriteria));
			if (nginxversionDO.isEmpty()) {
				return component;
			} else {
				String zipName = "";
				Row maversionRow = nginxversionDO.getRow("DSComponentDetails");
				String nginxServerVersionInDB = (String) maversionRow.get("COMPONENT_VERSION");
				// Any name other than "dsnginxversion" maps to dsnginxc.zip.
				if (component.equals("dsnginxversion")) {
					zipName = "dsnginx.zip";
				} else {
					zipName = "dsnginxc.zip";
				}
				String dsNginxURL = DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + "agent"
						+ File.separator + zipName;
				long dsNginxLastModifiedTime = ApiFactoryProvider.getFileAccessAPI().lastModified(dsNginxURL);
				// A missing or null COMPONENT_UPDATETIME fails the unboxing, which falls through
				// to returning the component name.
				long nginxZipUpdateTimeinDB = (Long) maversionRow.get("COMPONENT_UPDATETIME");
				logger.log(Level.INFO, "nginxServerVersion " + nginxServerVersion);
				logger.log(Level.INFO, "nginxServerVersionInDB " + nginxServerVersionInDB);
				logger.log(Level.INFO, "dsNginxLastModifiedTime " + dsNginxLastModifiedTime);
				logger.log(Level.INFO, "nginxServerUpdateTime " + nginxZipUpdateTimeinDB);

				// Versions are compared with dots stripped, so "1.22.1" becomes 1221. The zip's
				// modified time must exactly equal the stored update time, and a zero on either
				// side counts as needing an upgrade.
				if (nginxServerVersion == null || nginxServerVersionInDB == null
						|| Long.parseLong(nginxServerVersion.replace(".", "")) > Long
						.parseLong(nginxServerVersionInDB.replace(".", ""))
						|| dsNginxLastModifiedTime == 0
						|| nginxZipUpdateTimeinDB == 0
						|| dsNginxLastModifiedTime != nginxZipUpdateTimeinDB) {
					return component;
				} else {
					return "";
				}

			}
		} catch (Exception e) {
			logger.log(Level.WARNING,
					"Unable to get the DS Nginx Component version details from the DB...");
		}
		return component;
	}

	private boolean updateOrAddDSNginxComponent() {
		return false;
	}

	/**
	 * Loads all named rows in one query and stages adds or updates for each name. It writes them
	 * with a single update call and returns true only if at least one row was staged. A null array
	 * or any other failure returns false.
	 */
	public boolean updateOrAddDSNginxComponent(String... componentNames) {
		logger.log(Level.INFO, "inside updateOrAddDSNginxComponent");
		try{
			Persistence persistence = SyMUtil.getPersistence();
			Column dsComponentColumnName = Column.getColumn("DSComponentDetails", "COMPONENT_NAME");
			Criteria componentsCriteria = new Criteria(dsComponentColumnName,
					componentNames, 8);
			DataObject nginxVersionDO = persistence.get("DSComponentDetails",
					componentsCriteria);
			boolean isAddOrUpdateRequired = false;
			for (String componentName : componentNames) {
				// Empty names are skipped, so callers may pass "" results from
				// isDSNginxComponentUpgradeNeeded directly.
				if (!componentName.isEmpty()) {
					String zipName;
					if (componentName.equals("dsnginxversion")) {
						zipName = "dsnginx.zip";
					} else {
						zipName = "dsnginxc.zip";
					}
					String nginxServerVersion = SyMUtil
							.getProductProperty(componentName);
					String dsNginxURL = DCMetaDataUtil.getInstance().getClientDataParentDir()
							+ File.separator + "agent" + File.separator
							+ zipName;
					long nginxUpdateTime = ApiFactoryProvider
							.getFileAccessAPI().lastModified(dsNginxURL);
					BranchOfficeWebclientUtil
							.checkAndSetCheckSumValueTable(dsNginxURL);
					String checksumValue = BranchOfficeWebclientUtil
							.getCheckSumValueFromTable(dsNginxURL);
					// A component whose checksum is "--" is neither added nor updated.
					if (!checksumValue.equalsIgnoreCase("--")) {
						Criteria componentCriteria = new Criteria(dsComponentColumnName,
								componentName, 0);
						// The row is picked by name from the already loaded object, and a missing
						// row becomes a new one.
						Row componentDetailsRow = nginxVersionDO.getRow(
								"DSComponentDetails", componentCriteria);
						if (nginxVersionDO.isEmpty()
								|| componentDetailsRow == null) {
							componentDetailsRow = new Row("DSComponentDetails");
							componentDetailsRow
									.set("COMPONENT_NAME", componentName);
							componentDetailsRow.set("COMPONENT_VERSION",
									nginxServerVersion);
							componentDetailsRow.set("COMPONENT_CHECKSUM",
									checksumValue);
							componentDetailsRow.set("COMPONENT_UPDATETIME",
									nginxUpdateTime);
							nginxVersionDO.addRow(componentDetailsRow);
						} else {
							componentDetailsRow.set("COMPONENT_NAME",
									componentName);
							componentDetailsRow.set("COMPONENT_VERSION",
									nginxServerVersion);
							componentDetailsRow.set("COMPONENT_CHECKSUM",
									checksumValue);
							componentDetailsRow.set("COMPONENT_UPDATETIME",
									nginxUpdateTime);
							nginxVersionDO.updateRow(componentDetailsRow);
						}
						isAddOrUpdateRequired = true;
					}
				}
			}
			if (isAddOrUpdateRequired) {
				persistence.update(nginxVersionDO);
			}
			return isAddOrUpdateRequired;

		} catch (Exception e) {
			logger.log(Level.SEVERE, "error during updateOrAddDSNginxComponent", e);
			return false;
		}
	}

	/**
	 * Inputs look like "<apache>,<openssl>". For example, "2_4_54,1.1.1q" against "2.4.57,1.1.1t"
	 * becomes [2,4,54] against [2,4,57], and 54 < 57 gives "lesser". "--" stored in the DB always
	 * gives "lesser". A null or unparsable input gives null, which callers treat as no upgrade.
	 */
	private String compareDSFileServerVersion(String versionFromSetup, String versionFromPPM) {
		if (null != versionFromSetup && "--".equals(versionFromSetup)) {
			return "lesser";
		}
		String result = null;
		try {
			String splitter = ",";
			String[] splittedVersionFromSetup = versionFromSetup.split(splitter);
			String[] splittedVersionFromPPM = versionFromPPM.split(splitter);
			splitter = "\\.";
			String[] splittedApacheVersionFromSetup = splittedVersionFromSetup[0].replaceAll("_", ".").split(splitter);
			String[] splittedApacheVersionFromPPM = splittedVersionFromPPM[0].replaceAll("_", ".").split(splitter);
			int maxLength = splittedApacheVersionFromSetup.length;
			if (splittedApacheVersionFromSetup.length < splittedApacheVersionFromPPM.length) {
				maxLength = splittedApacheVersionFromPPM.length;
				splittedApacheVersionFromSetup = updateArrayLength(splittedApacheVersionFromSetup, maxLength);
			} else if (splittedApacheVersionFromSetup.length > splittedApacheVersionFromPPM.length) {
				splittedApacheVersionFromPPM = updateArrayLength(splittedApacheVersionFromPPM, maxLength);
			}
			int apacheVersionFromSetup = 0;
			int apacheVersionFromPPM = 0;
			for (int index = 0; index < maxLength; index++) {
				apacheVersionFromSetup = Integer.parseInt(splittedApacheVersionFromSetup[index]);
				apacheVersionFromPPM = Integer.parseInt(splittedApacheVersionFromPPM[index]);
				if (apacheVersionFromSetup > apacheVersionFromPPM) {
					result = "greater";
					break;
				} else if (apacheVersionFromSetup < apacheVersionFromPPM) {
					result = "lesser";
					break;
				}
			}
			if (result == null) {
				// Equal Apache parts: a setup value with no OpenSSL part counts as "lesser", and
				// one that has it while the bundled value does not counts as "greater".
				if (splittedVersionFromSetup.length > 1) {
					if (splittedVersionFromPPM.length > 1) {
						// Only the first non-digit, non-dot character is compared, after the
						// numeric parts. For example, "1.1.1q" against "1.1.1t" ends in 'q'
						// against 't', giving "lesser". An OpenSSL part with no letter throws here
						// and the result stays null.
						char opensslVersionCharSetup = splittedVersionFromSetup[1].replaceAll("[\\d.]", "").charAt(0);
						char bundledOpensslVersionCharmPPM = splittedVersionFromPPM[1].replaceAll("[\\d.]", "")
								.charAt(0);

						splitter = "\\.";
						String[] splittedOpensslVersionFromSetup = splittedVersionFromSetup[1].replaceAll("[^\\d.]", "")
								.split(splitter);
						String[] splittedOpensslVersionFromPPM = splittedVersionFromPPM[1].replaceAll("[^\\d.]", "")
								.split(splitter);
						int maxArrayLength = splittedOpensslVersionFromSetup.length;
						if (splittedOpensslVersionFromSetup.length < splittedOpensslVersionFromPPM.length) {
							maxArrayLength = splittedOpensslVersionFromPPM.length;
							splittedOpensslVersionFromSetup = updateArrayLength(splittedOpensslVersionFromSetup,
									maxArrayLength);
						} else if (splittedOpensslVersionFromSetup.length > splittedOpensslVersionFromPPM.length) {
							splittedOpensslVersionFromPPM = updateArrayLength(splittedOpensslVersionFromPPM,
									maxArrayLength);
						}
						int opensslVersionFromSetup = 0;
						int opensslVersionFromPPM = 0;

						for (int index = 0; index < maxArrayLength; index++) {
							opensslVersionFromSetup = Integer.parseInt(splittedOpensslVersionFromSetup[index]);
							opensslVersionFromPPM = Integer.parseInt(splittedOpensslVersionFromPPM[index]);

							if (opensslVersionFromSetup > opensslVersionFromPPM) {
								return "greater";
							} else if (opensslVersionFromSetup < opensslVersionFromPPM) {
								return "lesser";
							}
						}
						result = compareCharacter(opensslVersionCharSetup, bundledOpensslVersionCharmPPM);
					} else {
						result = "greater";
					}
				} else {
					result = "lesser";
				}
			}
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception occurred while comparing DS file Server version. Exception : ", ex);
		}
		return result;
	}

	/**
	 * Pads with "0" so both sides compare index by index. For example, [2,4] padded to 3 becomes
	 * [2,4,0], so "2.4" equals "2.4.0".
	 */
	private String[] updateArrayLength(String[] versionArray, int length) {
		String[] result = new String[length];
		try {
			int existLength = versionArray.length;
			for (int index = 0; index < existLength; index++) {
				result[index] = versionArray[index];
			}
			for (int index = existLength; index < length; index++) {
				result[index] = "0";
			}
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception occured while splitting Apache version for comparing. Exception : ", ex);
		}
		return result;
	}

	/**
	 * Compares by char code, so case matters: 'Z' sorts before 'a'.
	 */
	private String compareCharacter(char firstChar, char secondChar) {
		Character firstCharacter = new Character(firstChar);
		Character secondCharacter = new Character(secondChar);

		if (firstCharacter.compareTo(secondCharacter) > 0) {
			return "greater";
		} else if (firstCharacter.compareTo(secondCharacter) < 0) {
			return "lesser";
		}
		return "equal";
	}

}
