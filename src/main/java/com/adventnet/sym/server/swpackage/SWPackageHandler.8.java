package com.adventnet.sym.server.swpackage;

import com.adventnet.i18n.I18N;
import com.adventnet.sym.webclient.jreport.ConfigReportUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class SWPackageHandler implements SDConstants {

	private static Logger swdistributelog = Logger.getLogger("SWDistributionLogger");

	/**
	 * Builds the ordered label-to-value summary of an MSI package. Labels come from I18N and empty
	 * text values are shown as "-". LinkedHashMap keeps the insertion order for display.
	 */
	public LinkedHashMap getMSIPropertiesMap(Properties packageProps) {
		LinkedHashMap msiPropsMap = new LinkedHashMap();
		try {
			String installCmd = (String) packageProps.get("INSTALL_CMD_PARAMS");
			String uinstallCmd = (String) packageProps.get("UNINSTALL_CMD");
			String rootPath = (String) packageProps.get("ROOT_PATH");
			if (rootPath.equals("")) {
				rootPath = "-";
			}

			String uploadedFileNames = getUploadedFilesAsStr(packageProps);
			String packPath = (String) packageProps.get("PACKAGE_PATH");
			Integer path_type = (Integer) packageProps.get("HTTP_URL_OPTION");

			msiPropsMap.put(I18N.getMsg("dc.sd.addpackage.msi.http_filename", new Object[0]), packPath);
			// HTTP_URL_OPTION equal to 1 lists the uploaded files. Any other value shows the root
			// path instead, never both.
			if (path_type.intValue() == 1) {
				msiPropsMap.put(I18N.getMsg("dc.sd.pkgSummary.uploadedFiles", new Object[0]), uploadedFileNames);
			} else {
				msiPropsMap.put(I18N.getMsg("dc.sd.addpackage.msi.root_path", new Object[0]), rootPath);
			}
			if (installCmd.equals("")) {
				installCmd = "-";
			}
			msiPropsMap.put(I18N.getMsg("dc.sd.addpackage.msi.install_properties", new Object[0]), installCmd);
			if (uinstallCmd.equals("")) {
				uinstallCmd = "-";
			}

			msiPropsMap.put(I18N.getMsg("dc.sd.addpackage.msi.uninstall_properties", new Object[0]), uinstallCmd);
			String mstFile = (String) packageProps.get("TRANSFORMS_FILE");
			if (!mstFile.equals("")) {
				msiPropsMap.put(I18N.getMsg("dc.sd.addpackage.msi.mst_filename", new Object[0]), mstFile);
			}
			// A fixed "--" entry sits between the command rows and the flag rows. Putting "--"
			// again would only replace its value and keep its first position.
			msiPropsMap.put("--", "--");

			Boolean disable_uninstall = (Boolean) packageProps.get("DISABLE_ADDREMOVE_UNINST");
			Boolean enable_log = (Boolean) packageProps.get("ENABLE_LOGGING");
			String trueStr = "True";
			// Auto-unboxing a null Boolean throws here, after the "--" entry has already been
			// added. Flags are listed only when true and never as "False".
			if (disable_uninstall) {
				msiPropsMap.put(I18N.getMsg("dc.sd.pkgSummary.msi.disable_uninstall", new Object[0]), trueStr);
			}
			if (enable_log) {
				msiPropsMap.put(I18N.getMsg("dc.sd.pkgSummary.msi.enable_logging", new Object[0]), trueStr);
			}
		} catch (Exception ex) {
			swdistributelog.log(Level.WARNING, "Caught Exception while getting MSI package properties", ex);
		}
		return msiPropsMap;
	}

	/**
	 * Joins the "URL" list with ", ". On failure it returns whatever was joined so far, or "" when
	 * the list or root path is missing.
	 */
	public String getUploadedFilesAsStr(Properties packageProps) {
		String uploadedFileNames = "";
		try {
			ArrayList uploadedFiles = (ArrayList) packageProps.get("URL");
			String rootPath = (String) packageProps.get("ROOT_PATH");
			if (rootPath.equals("")) {
				rootPath = "-";
			}

			for (int i = 0; i < uploadedFiles.size(); i++) {
				String fileName = (String) uploadedFiles.get(i);
				String replacedFiles = fileName;
				if (fileName.contains(rootPath)) {
					// The match uses contains, not startsWith, but the cut always counts from the
					// start: root length plus one separator. With root "C:\pkg" (6 characters),
					// "C:\pkg\setup.exe" becomes "setup.exe". Since an empty root is turned into
					// "-" above, any name holding "-" is also cut, by two characters.
					replacedFiles = fileName.substring(rootPath.length() + 1);
				}
				if (i == 0) {
					uploadedFileNames = replacedFiles;
				} else {
					uploadedFileNames = uploadedFileNames + ", " + replacedFiles;
				}

			}

		} catch (Exception ex) {
			swdistributelog.log(Level.WARNING, "Caught Exception while getting Uploaded files package properties", ex);
		}
		return uploadedFileNames;
	}

	/**
	 * Mac summary. Uninstall paths are joined with "," and no space, unlike the ", " used for
	 * uploads. An empty path list is shown as "-".
	 */
	public LinkedHashMap getMACPropertiesMap(Properties packageProps) {
		LinkedHashMap macPropsMap = new LinkedHashMap();
		try {
			String installCmd = (String) packageProps.get("INSTALL_CMD_PARAMS");
			String uinstallCmd = (String) packageProps.get("UNINSTALL_CMD");
			String uploadedFileNames = getUploadedFilesAsStr(packageProps);
			macPropsMap.put(I18N.getMsg("dc.sd.pkgSummary.uploadedFiles", new Object[0]), uploadedFileNames);
			ArrayList filePath = (ArrayList) packageProps.get("UNINSTALL_FILE_PATH");
			String filePathStr = "";
			for (int i = 0; i < filePath.size(); i++) {
				String fileName = (String) filePath.get(i);
				if (i == 0) {
					filePathStr = fileName;
				} else {
					filePathStr = filePathStr + "," + fileName;
				}
			}

			if (installCmd.equals("")) {
				installCmd = "-";
			}
			macPropsMap.put(I18N.getMsg("dc.sd.addpackage.mac_installation_command", new Object[0]), installCmd);
			if (uinstallCmd.equals("")) {
				uinstallCmd = "-";
			}
			macPropsMap.put(I18N.getMsg("dc.sd.addpackage.mac_uninstallation_command", new Object[0]), uinstallCmd);
			if (filePathStr.equals("")) {
				filePathStr = "-";
			}
			macPropsMap.put(I18N.getMsg("dc.sd.pkgSummary.mac.path_remove", new Object[0]), filePathStr);
		} catch (Exception ex) {
			swdistributelog.log(Level.WARNING, "Caught Exception while getting Mac package properties", ex);
		}
		return macPropsMap;
	}
	/**
	 * Linux summary reuses the Mac labels for the commands and remove paths.
	 */
	public LinkedHashMap getLinuxPropertiesMap(Properties packageProps) {
		LinkedHashMap linuxPropsMap = new LinkedHashMap();
		try {
			String installCmd = (String) packageProps.get("INSTALL_CMD_PARAMS");
			String uinstallCmd = (String) packageProps.get("UNINSTALL_CMD");
			String uploadedFileNames = getUploadedFilesAsStr(packageProps);
			// The joined upload string loses its first seven characters, so a 10-character string
			// keeps only its last 3. A string shorter than seven throws
			// StringIndexOutOfBoundsException, the catch below logs it, and the map comes back
			// empty.
			uploadedFileNames = uploadedFileNames.substring(7);
			linuxPropsMap.put(I18N.getMsg("dc.sd.pkgSummary.uploadedFiles", new Object[0]), uploadedFileNames);
			ArrayList filePath = (ArrayList) packageProps.get("UNINSTALL_FILE_PATH");
			String filePathStr = "";
			for (int i = 0; i < filePath.size(); i++) {
				String fileName = (String) filePath.get(i);
				if (i == 0) {
					filePathStr = fileName;
				} else {
					filePathStr = filePathStr + "," + fileName;
				}
			}

			if (installCmd.equals("")) {
				installCmd = "-";
			}
			linuxPropsMap.put(I18N.getMsg("dc.sd.addpackage.mac_installation_command", new Object[0]), installCmd);
			if (uinstallCmd.equals("")) {
				uinstallCmd = "-";
			}
			linuxPropsMap.put(I18N.getMsg("dc.sd.addpackage.mac_uninstallation_command", new Object[0]), uinstallCmd);
			if (filePathStr.equals("")) {
				filePathStr = "-";
			}
			linuxPropsMap.put(I18N.getMsg("dc.sd.pkgSummary.mac.path_remove", new Object[0]), filePathStr);
		} catch (Exception ex) {
			swdistributelog.log(Level.WARNING, "Caught Exception while getting Linux package properties", ex);
		}
		return linuxPropsMap;
	}

	/**
	 * The EXE summary puts the commands before the file or root entry and ends with the "--"
	 * entry.
	 */
	public LinkedHashMap getEXEPropertiesMap(Properties packageProps) {
		LinkedHashMap exePropsMap = new LinkedHashMap();
		try {
			String installCmd = (String) packageProps.get("INSTALL_CMD_PARAMS");
			String uninstallCmd = (String) packageProps.get("UNINSTALL_CMD");
			String rootPath = (String) packageProps.get("ROOT_PATH");

			if (rootPath.equals("")) {
				rootPath = "-";
			}

			String uploadedFileNames = getUploadedFilesAsStr(packageProps);
			Integer path_type = (Integer) packageProps.get("HTTP_URL_OPTION");
			if (installCmd.equals("")) {
				installCmd = "-";
			}
			exePropsMap.put(I18N.getMsg("dc.sd.pkgSummary.exe.install_command", new Object[0]), installCmd);

			if (uninstallCmd.equals("")) {
				uninstallCmd = "-";
			}
			exePropsMap.put(I18N.getMsg("dc.sd.pkgSummary.exe.uninstall_command", new Object[0]), uninstallCmd);

			if (path_type.intValue() == 1) {
				exePropsMap.put(I18N.getMsg("dc.sd.pkgSummary.uploadedFiles", new Object[0]), uploadedFileNames);
			} else {
				exePropsMap.put(I18N.getMsg("dc.sd.addpackage.exe.root_path", new Object[0]), rootPath);
			}

			exePropsMap.put("--", "--");
		} catch (Exception ex) {
			swdistributelog.log(Level.WARNING, "Caught Exception while getting EXe package properties", ex);
		}
		return exePropsMap;
	}

	/**
	 * One row per pre/post entry, keyed "Row_0", "Row_1"… Each row is a one-element list holding a
	 * map with Activity, Details and Action.
	 */
	public LinkedHashMap getPrePostDetailsMap(Long packageID, int deployType) {
		LinkedHashMap masterMap = new LinkedHashMap();
		try {
			JSONArray array = getPrePostArray(packageID, deployType);
			// getJSONObject, getInt and getJSONArray throw on a missing key. That ends the whole
			// loop through the outer catch: rows already added stay and later rows are dropped.
			for (int i = 0; i < array.length(); i++) {
				ArrayList<LinkedHashMap> childList = new ArrayList<LinkedHashMap>();
				LinkedHashMap map = new LinkedHashMap();
				JSONObject jObject = array.getJSONObject(i);
				Integer configType = Integer.valueOf(jObject.getInt("config_name"));
				swdistributelog.log(Level.FINE, "Getting PrePost Details Map : Filter Type", configType);

				// Branches on config_name. Values not matched here fall into the final else, where
				// an unmatched value yields an empty Activity and empty Details.
				if (configType.intValue() == 501) {
					String actionType = jObject.get("action_type").toString();
					if (actionType.equals("software_filter")) {

						map.put("Activity", I18N.getMsg("dc.sd.check_software", new Object[0]));
						String criteria = jObject.get("sw_name").toString() + "& ( "
								+ I18N.getMsg("dc.common.VERSION", new Object[0])
								+ getComparatorStr(jObject.get("sw_version_comp").toString())
								+ jObject.get("sw_version").toString() + " ) "
								+ I18N.getMsg("dc.sd.pkgSummary.prepost_exists", new Object[0]);
						map.put("Details", criteria);
						getActionDetails(jObject, deployType);
					} else if (actionType.equals("registry_exits_filter")) {

						map.put("Activity", I18N.getMsg("dc.sd.check_registry_key", new Object[0]));
						String criteria = I18N.getMsg("desktopcentral.config.registry.addConfig.Header_Key",
								new Object[0]) + " : " + jObject.get("header_key").toString() + " \n "
								+ I18N.getMsg("dc.sd.sub_key", new Object[0]) + " : "
								+ jObject.get("sub_key").toString() + " \n "
								+ I18N.getMsg("dc.conf.regconf.val_name", new Object[0]) + " : "
								+ jObject.get("value_name").toString();

						map.put("Details", criteria);
						getActionDetails(jObject, deployType);
					} else if (actionType.equals("registry_check_filter")) {

						map.put("Activity", I18N.getMsg("dc.sd.check_registry_value", new Object[0]));
						String criteria = I18N.getMsg("desktopcentral.config.registry.addConfig.Header_Key",
								new Object[0]) + " : " + jObject.get("header_key").toString() + " \n "
								+ I18N.getMsg("dc.sd.sub_key", new Object[0]) + " : "
								+ jObject.get("sub_key").toString() + " \n"
								+ I18N.getMsg("dc.conf.regconf.val_name", new Object[0]) + " : "
								+ jObject.get("value_name").toString();

						criteria += " \n " + I18N.getMsg("dc.conf.regconf.data_type", new Object[0]) + " : "
								+ getRegistryDataType(jObject.getInt("data_type")) + " \n "
								+ I18N.getMsg("dc.sd.comparator", new Object[0]) + " : "
								+ getComparatorStr(jObject.get("comparator").toString()) + " \n"
								+ I18N.getMsg("dc.sd.pkgSummary.prepost_regvalue_comp", new Object[0]) + " : "
								+ jObject.get("reg_value_to_compare").toString();

						map.put("Details", criteria);
						getActionDetails(jObject, deployType);
					} else if (actionType.equals("ff_filter")) {

						map.put("Activity", I18N.getMsg("dc.sd.check_file", new Object[0]));
						String criteria = jObject.get("ff_path").toString() + " "
								+ I18N.getMsg("dc.sd.pkgSummary.prepost_exists", new Object[0]);
						map.put("Details", criteria);
						getActionDetails(jObject, deployType);
					} else if (actionType.equals("diskspace_check_filter")) {

						String condition = I18N.getMsg("dc.sd.pkgSummary.prepost_reqmin_space",
								new Object[] { jObject.get("disk_letter").toString() });
						map.put("Activity", condition);
						String criteria = jObject.get("required_space").toString() + " MB";
						map.put("Details", criteria);
					} else if (actionType.equals("kill_process_config")) {

						String condition = I18N.getMsg("manage on-going process", new Object[0]);
						map.put("Activity", condition);
						Integer killProcessAction = Integer.valueOf(jObject.getInt("killprocess_action"));
						String criteria = "";
						String processName = jObject.get("process_name").toString();
						// Only 1 gives the wait message. Every other value gives the kill message.
						if (killProcessAction.intValue() == 1) {
							criteria = I18N.getMsg("dc.sd.addpackage.process_wait", new Object[] { processName });
						} else {
							criteria = I18N.getMsg("dc.sd.addpackage.process_kill", new Object[] { processName });
						}
						map.put("Details", criteria);
						getActionDetails(jObject, deployType);
					} else if (actionType.equals("uninstall_software_config")) {

						String condition = I18N.getMsg("dc.sd.unins_soft", new Object[0]);
						map.put("Activity", condition);
						String criteria = "";
						JSONArray swJsonArray = jObject.getJSONArray("uninstalldetails");
						int arrayLength = swJsonArray.length();
						// The first software entry carries the uninstall label. Each later one
						// starts on a new line, for example "Uninstall ( A, 1 ) \n ( B, 2 ) ".
						for (int j = 0; j < arrayLength; j++) {
							JSONObject swJson = swJsonArray.getJSONObject(j);
							if (j == 0) {
								criteria = I18N.getMsg("dc.sd.addpackage.uninstall", new Object[0]) + " ( "
										+ swJson.get("sw_name").toString() + ", "
										+ swJson.get("sw_version").toString() + " ) ";

							} else {
								criteria = criteria + "\n ( " + swJson.get("sw_name").toString() + ", "
										+ swJson.get("sw_version").toString() + " ) ";
							}
						}

						map.put("Details", criteria);
					} else if (actionType.equals("script_filter")) {

						String condition = jObject.get("script_name").toString();
						condition = I18N.getMsg("dc.sd.pkgSummary.prepost_run_script", new Object[] { condition });
						map.put("Activity", condition);
						String criteria = I18N.getMsg("dc.sd.pkgSummary.prepost_verifyexit_code",
								new Object[] { jObject.get("exit_code").toString() });

						map.put("Details", criteria);
					}

				} else if (configType.intValue() == 104) {
					String activity = I18N.getMsg("dc.sd.config.path", new Object[0]);
					String details = I18N.getMsg("dc.sd.addpkg.path", new Object[0]) + " : "
							+ jObject.get("PATH_VALUE").toString();
					map.put("Activity", activity);
					map.put("Details", details);
				} else if (configType.intValue() == 105) {
					String activity = I18N.getMsg("dc.sd.config.env_var", new Object[0]);
					String details = I18N.getMsg("desktopcentral.config.environmentVariable.addConfig.Variable",
							new Object[0]) + " : " + jObject.get("variable").toString() + "\n"
							+ I18N.getMsg("dc.common.VALUE", new Object[0]) + " : "
							+ jObject.get("value").toString();
					map.put("Activity", activity);
					map.put("Details", details);
				} else {
					ArrayList detailsArray = new ArrayList();
					String activity = "";
					StringBuilder details = new StringBuilder();
					if (configType.intValue() == 123) {
						String action = "";
						String startupType = "";
						activity = I18N.getMsg("dc.common.SERVICES", new Object[0]);
						pushValueIfNotNull(jObject.get("DISPLAY_NAME").toString(),
								I18N.getMsg("dc.common.DISPLAY_NAME", new Object[0]), detailsArray);
						// ACTION codes outside these cases leave action as "". The same holds for
						// SERVICE_TYPE and startupType below.
						switch (jObject.getInt("ACTION")) {
						case 0: {
							action = I18N.getMsg("dc.common.STOP", new Object[0]);
							break;
						}
						case 1: {
							action = I18N.getMsg("dc.sd.addpackage.dont_mod", new Object[0]);
							break;
						}
						case 3: {
							action = I18N.getMsg("dc.common.RESTART", new Object[0]);
							break;
						}
						case 4: {
							action = I18N.getMsg("dc.conf.legal.start", new Object[0]);
							break;
						}
						}
						pushValueIfNotNull(action, I18N.getMsg("dc.common.ACTION", new Object[0]), detailsArray);
						switch (jObject.getInt("SERVICE_TYPE")) {
						case 0: {
							startupType = I18N.getMsg("dc.sd.addpackage.dont_mod", new Object[0]);
							break;
						}
						case 2: {
							startupType = I18N.getMsg("dc.common.AUTOMATIC", new Object[0]);
							break;
						}
						case 3: {
							startupType = I18N.getMsg("dc.common.MANUAL", new Object[0]);
							break;
						}
						case 4: {
							startupType = I18N.getMsg("dc.common.DISABLED", new Object[0]);
							break;
						}
						}
						pushValueIfNotNull(startupType,
								I18N.getMsg("desktopcentral.config.service.addConfig.Service_Startup_Type",
										new Object[0]),
								detailsArray);
					} else if (configType.intValue() == 121) {

						activity = I18N.getMsg("dc.conf.conf_param.Custom_Script", new Object[0]);
						int scriptOperation = jObject.getInt("SCRIPT_OPERATION");

						if (scriptOperation == 1) {
							detailsArray.add(I18N.getMsg("dc.sd.addpackage.repo_script", new Object[0]));
						} else {
							detailsArray.add(I18N.getMsg("dc.sd.addpackage.cmd_script", new Object[0]));
						}
					} else if (configType.intValue() == 114) {

						int shrtOperation = jObject.getInt("SC_OPERATION");

						if (shrtOperation == 1) {

							activity = I18N.getMsg("dc.conf.short_det.creat_short", new Object[0]);
						} else {
							activity = I18N.getMsg("dc.conf.short_det.del_short", new Object[0]);
						}
						// This adds the raw JSON value rather than a String. The join below turns
						// it into text through StringBuilder.append(Object).
						detailsArray.add(jObject.get("SC_NAME"));

					} else if (configType.intValue() == 130) {
						activity = I18N.getMsg("dc.conf.conf_param.File_Folder_Operation", new Object[0]);
						int actionExtn = jObject.getInt("ACTION_EXTN");

						// Other ACTION_EXTN values add no line, so Details stays empty.
						if (actionExtn == 13 || actionExtn == 12) {
							detailsArray.add(I18N.getMsg("dc.sd.addpackage.copy_to_folder", new Object[0]) + " : "
									+ jObject.get("DEST_FOLDER").toString());
						} else if (actionExtn == 9 || actionExtn == 7) {

							detailsArray.add(I18N.getMsg("dc.sd.addpackage.del_a_file", new Object[0]) + " : "
									+ jObject.get("SRC_FILE").toString());

						} else if (actionExtn == 8) {
							detailsArray.add(I18N.getMsg("dc.sd.addpackage.del_folder", new Object[0]) + " : "
									+ jObject.get("SRC_FOLDER").toString());
						}

					} else if (configType.intValue() == 110) {

						activity = I18N.getMsg("dc.conf.permgmt.registry", new Object[0]);
						int regType = jObject.getInt("CUSTOM_REGISTRY_TYPE");

						if (regType == 1) {
							String regActionString = "";
							int regAction = jObject.getInt("REG_ACTION");
							regActionString = ConfigReportUtil.getRegistryAction(regAction);
							detailsArray.add(I18N.getMsg("dc.common.ACTION", new Object[0]) + " : "
									+ I18N.getMsg(regActionString, new Object[0]));
							detailsArray.add(
									I18N.getMsg("desktopcentral.config.registry.addConfig.Header_Key", new Object[0])
											+ " : " + getHeaderKeyText(jObject.get("HEADER_KEY").toString()));
							detailsArray.add(I18N.getMsg("dc.sd.sub_key", new Object[0]) + " : "
									+ jObject.get("SUB_KEY").toString());
							// Value name and data are listed only for these two REG_ACTION values.
							// Other actions show just the action, header key and sub key.
							if (regAction == 2 || regAction == 4) {
								pushValueIfNotNull(jObject.get("KEY_NAME").toString(),
										I18N.getMsg("dc.conf.regconf.val_name", new Object[0]), detailsArray);
								// A DATA_TYPE of 7 reads MULTI_VALUE_DATA, and every other type
								// reads VALUE_DATA.
								if (jObject.getInt("DATA_TYPE") != 7) {
									pushValueIfNotNull(jObject.get("VALUE_DATA").toString(),
											I18N.getMsg("dc.conf.regconf.val_data", new Object[0]), detailsArray);
								}

								else {
									pushValueIfNotNull(jObject.get("MULTI_VALUE_DATA").toString(),
											I18N.getMsg("dc.conf.regconf.val_data", new Object[0]), detailsArray);
								}
							}
						} else {

							detailsArray.add(I18N.getMsg("dc.conf.regconf.import_reg", new Object[0]));

						}
					}
					map.put("Activity", activity);
					// Joins the detail lines with "\n", with no leading newline. ["A", "B"] gives
					// "A\nB", and an empty list leaves details empty.
					for (Iterator iterator = detailsArray.iterator(); iterator.hasNext();) {
						if (details.length() == 0) {
							details.append(iterator.next());
						} else {
							details.append("\n").append(iterator.next());
						}
					}

					// Details holds the StringBuilder itself here, while the other branches store
					// a String.
					map.put("Details", details);
				}
				// Every row gets an Action entry, whatever its config_name.
				String actionStr = getActionDetails(jObject, deployType);
				map.put("Action", actionStr);
				childList.add(map);
				masterMap.put("Row_" + i, childList);
			}
		} catch (Exception ex) {
			swdistributelog.log(Level.WARNING, "Caught Exception while getting Pre Post properties", ex);
		}
		return masterMap;
	}

}
