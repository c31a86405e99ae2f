/*
 * Installs a component patch package by running an external update tool through `cmd`, reading its
 * console output to decide the outcome, and then running configured post-install listener classes.
 * `initInstallation` is the entry point: it checks the path, then either resumes post-install work
 * for a patch already installed or calls `installComponentPPM` while a stored attempt count stays
 * within the retry limit. `installComponentPPM` launches the tool and passes each output line to
 * `checkInstallationMessage`, which matches it against phrase lists filled by `loadMessages`.
 * Status codes and remarks are kept in static fields and written to the parameter store through
 * `ComponentPPMUtil`.
 */
package com.me.ems.onpremise.componentppm.installation;

import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.utils.FrameworkConfigurations;
import com.me.devicemanagement.onpremise.server.eventlog.EventConstant;
import com.me.ems.onpremise.componentppm.ComponentPPMUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComponentPPMInstaller {

	private static final Logger logger = Logger.getLogger("ComponentPPMLogger");
	/**
	 * Fixed tool arguments, which end with `-ppmPath`, so the quoted package path must be appended
	 * right after them.
	 */
	private static final List<String> INSTALL_COMPONENTPPM_COMMAND =
			new ArrayList(Arrays.asList("UpdMgr.bat", "-u", "conf", "-c", "-option", "i", "-ppmPath"));
	/**
	 * Phrase lists are matched by substring against each output line of the tool; `loadMessages`
	 * fills them before each run.
	 */
	static List<String> installSuccessMap = new ArrayList();
	static List<String> ppmInstallationFailure = new ArrayList();
	static List<String> ppmValidationFailure = new ArrayList();
	/**
	 * Outcome of the latest run: 2000 while pending, 2001 success, 2002 install failure, 1003
	 * validation failure. `checkInstallationMessage` overwrites it and `installComponentPPM`
	 * returns it.
	 */
	static int installStatuscode;
	static String installRemarks = "Installation Initiated";

	/**
	 * Runs the update tool on one package and returns the final status code. The code is always
	 * written to the store in the finally block, even when the tool run throws.
	 */
	private static int installComponentPPM(String componentPPMPath) throws IOException {
		installStatuscode = 2000;
		installRemarks = "Installation Initiated";
		// Keeps the unquoted path, because `componentPPMPath` is wrapped in quotes below and the
		// file checks need the raw path.
		String componentppmfilepath = componentPPMPath;
		if(!ComponentPPMUtil.getInstance().validateComponentPPMPath(componentPPMPath)) {
			throw new IOException("Filepath is outside of the target dir: " + componentPPMPath);
		}
		try {
			ComponentPPMUtil.getInstance().setComponentPPMParams("componentppmstatus", Integer.toString(installStatuscode));
			loadMessages();
			String realPath = ApiFactoryProvider.getUtilAccessAPI().getServerHome() + File.separator + "bin"
					+ File.separator;
			// Canonicalising drops the trailing separator, so the later `cd` gets a plain
			// directory.
			realPath = new File(realPath).getCanonicalPath();
			// Splits a Windows path into drive and rest, e.g. `C:\srv\bin` gives `C:` and
			// `\srv\bin`, because `cd` alone does not switch drives.
			String driveName = realPath.substring(0, 2);
			String middlePart = realPath.substring(2);
			middlePart = middlePart.replace("/", File.separator);
			// Quotes the path so a package path with spaces stays one argument to the tool.
			componentPPMPath = "\"" + componentPPMPath + "\"";
			List<String> command = new ArrayList<String>();
			// Builds `cmd /c C: && cd \srv\bin && UpdMgr.bat ... "path"`, so the tool runs from
			// the server's bin directory.
			command.add("cmd");
			command.add("/c");
			command.add(driveName);
			command.add("&&");
			command.add("cd");
			command.add(middlePart);
			command.add("&&");
			command.addAll(INSTALL_COMPONENTPPM_COMMAND);
			command.add(componentPPMPath);
			logger.log(Level.INFO, "Command executed for installation : " + command);
			ProcessBuilder builder = new ProcessBuilder(command);
			// Error output goes to the parent's stream, so only standard output is parsed for
			// status phrases.
			builder.redirectError(ProcessBuilder.Redirect.INHERIT);
			Process p = builder.start();
			// Closes the child's input at once, so the tool cannot block waiting for a reply.
			p.getOutputStream().close();
			logger.log(Level.INFO, "*********************INSTALL COMPONENT PPM START*********************");
			try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
				String line;
				while ((line = br.readLine()) != null) {
					logger.log(Level.INFO, "CMD: " + line);
					// Every line can overwrite the status, so the last matching line in the output
					// decides the result.
					checkInstallationMessage(line);
				}
			}
			// A successful install is also detected through the store, even if no success phrase
			// was printed.
			if (ComponentPPMUtil.getInstance().isPatchAlreadyInstalled(componentppmfilepath)) {
				installStatuscode = 2001;
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception while installing the component PPM", e);
			installStatuscode = 2002;
			installRemarks = "Internal error occurred during installation";
		} finally {
			// If no phrase matched and no install was detected, the status is still 2000, and it
			// is turned into a failure with a generic remark.
			if (installStatuscode == 2000) {
				installStatuscode = 2002;
				installRemarks = "Installation Failed-Unknown reason";
			}
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("componentppmstatus", Integer.toString(installStatuscode));
			jsonObject.put("componentppm_install_remarks", installRemarks);
			ComponentPPMUtil.getInstance().setComponentPPMParams(jsonObject);
			// Only a validation failure deletes the package. The other failures keep the file for
			// the next attempt.
			if (installStatuscode == 1003) {
				logger.log(Level.INFO, "Component PPM Validation failed.Going to delete the file!.");
				Files.deleteIfExists(Paths.get(componentppmfilepath));
			}
		}
		return installStatuscode;
	}

	/**
	 * The loops run in order success, then validation, then install failure, so when one line
	 * matches phrases from several lists, the install failure wins. The whole line is stored as
	 * the remark.
	 */
	private static void checkInstallationMessage(String cmdLineMessage) {
		for (String message : installSuccessMap) {
			if (cmdLineMessage.contains(message)) {
				installStatuscode=2001;
				installRemarks = cmdLineMessage;
				logger.log(Level.FINEST, "Component PPM Installation completed successfully ");
			}
		}
		for (String message : ppmValidationFailure) {
			if (cmdLineMessage.contains(message)) {
				installStatuscode=1003;
				installRemarks = cmdLineMessage;
			}
		}
		for (String message : ppmInstallationFailure) {
			if (cmdLineMessage.contains(message)) {
				installStatuscode=2002;
				installRemarks = cmdLineMessage;
			}
		}
	}

	/**
	 * Adds the known tool phrases to the lists. Only the `installSuccessMap` entry counts as
	 * success; the others mark validation failure (1003) or install failure (2002).
	 */
	private static void loadMessages() {
		installSuccessMap.add("Service Pack installed successfully");

		ppmValidationFailure.add("might be null in row");
		ppmInstallationFailure.add("some problem ");
		ppmInstallationFailure.add("number mismatch ");
		ppmInstallationFailure.add("connection failed");
		ppmInstallationFailure.add("Irrevertable exception occurred");
		ppmValidationFailure.add("The ppm file that you have specified is not compatible with this product.");
		ppmValidationFailure
				.add("The file that you have specified is not compatible with the version of the product.");
		ppmValidationFailure.add("patch file is not signed using a trusted certificate");
		ppmValidationFailure.add("The file may be corrupted or check for the available disk space.");
		ppmValidationFailure.add("The file may be corrupted.Download again.");
		ppmValidationFailure.add("customPatchValidator entry is missing.");
		ppmValidationFailure.add("The required criteria for installing this patch is missing.");
		ppmValidationFailure.add("The format of the file that you have specified is not supported.");
		ppmValidationFailure.add("Not enough space available for installation of Service Pack");
		ppmValidationFailure.add(
				"Contents of the given patch are modified. It is not recommended to install this patch. Please contact support.");
		ppmValidationFailure.add(
				"Given patch is not signed. It is not recommended to install this patch as it may have been tampered. Please contact support.");
		ppmValidationFailure.add(
				"Signature verification for the patch file has failed. The patch may have been tampered. Please contact support.");
		ppmValidationFailure.add("Contents of the given patch are signed with a different certificate.");
		ppmValidationFailure.add(
				"Signature does not match with any available certificates. Please import valid certificate or contact support.");
		ppmValidationFailure
				.add("The given patch is signed with a blacklisted certificate. It is not safe to install this patch.");
		ppmValidationFailure.add(
				"Contents of the given patch are not signed. It is not recommended to install this patch as it may have been tampered. Please contact support.");
		ppmValidationFailure
				.add("Checksum file not found in the patch. It is not recommended to install this patch. Please contact support.");
		ppmValidationFailure.add("Unable to parse Signature file. Please contact support.");
		ppmValidationFailure.add("Certificates are not specified. Please contact support.");
		ppmValidationFailure.add("Patch file does not exist.");
		ppmValidationFailure.add("Keystore file not found. Kindly Import Certificate before applying patch.");
		ppmValidationFailure.add("Patch file is not specified.");
		ppmValidationFailure.add("Keystore password not provided.");
		ppmValidationFailure.add("Manifest file is empty in the given patch. Please contact support.");
	}

	/**
	 * Same as the two-argument form, with the retry limit enforced.
	 */
	public static int initInstallation(String componentPPMPath) throws IOException {
		return initInstallation(componentPPMPath, false);
	}

	/**
	 * Returns 2001 for an installed patch, the `installComponentPPM` code after a run, or -1 when
	 * retries are exhausted or any exception is caught.
	 */
	public static int initInstallation(String componentPPMPath, boolean skipRetryValidation) {
		int installationStatus = -1;
		try {
			if (!ComponentPPMUtil.getInstance().validateComponentPPMPath(componentPPMPath)) {
				throw new IOException("Filepath is outside of the target dir: " + componentPPMPath);
			}
			if (ComponentPPMUtil.getInstance().isPatchAlreadyInstalled(componentPPMPath)) {
				JSONObject componentPPMParams = ComponentPPMUtil.getInstance().getComponentPPMParams();
				// The flag is "false" only after a finished listener pass, so a missing or "true"
				// flag means the listeners must run again.
				if(componentPPMParams.has("post_upgrade_listener_call_need") && !Boolean.parseBoolean(componentPPMParams.get("post_upgrade_listener_call_need").toString())) {
					logger.log(Level.INFO, "The specified component ppm {0} is installed ,Post upgrade Listeners completed.Going to update the cppm status as success", componentPPMPath);
					ComponentPPMUtil.getInstance().setComponentPPMParams("componentppmstatus",String.valueOf(2001));
				} else {
					logger.log(Level.INFO, "The specified component ppm {0} is installed already.Initiate the post upgrade listeners", componentPPMPath);
					initiatePostUpgradeListeners();
				}
				installationStatus = 2001;
			} else {
				JSONObject componentPPMParams = ComponentPPMUtil.getInstance().getComponentPPMParams();
				// The retry limit defaults to 3. With `Ins_Attempt_Done` at 2, attempt 3 runs; at
				// 3, attempt 4 exceeds the limit and is skipped.
				int retry = Integer.parseInt(FrameworkConfigurations
						.getSpecificPropertyIfExists("COMPONENT_PPM", "INSTALLATION_RETRY", 3).toString());
				int attemptDone = componentPPMParams.has("Ins_Attempt_Done")
						? Integer.parseInt(componentPPMParams.get("Ins_Attempt_Done").toString())
						: 0;
				int currentAttempt = attemptDone + 1;
				if (skipRetryValidation || currentAttempt <= retry) {
					logger.log(Level.INFO, "Going to initiate component PPM Installation..");
					installationStatus = installComponentPPM(componentPPMPath);
					// The flag is set to "true" before the listeners run, so if the listener pass
					// is interrupted, the next call takes the already-installed branch and runs
					// them again.
					if (installationStatus == 2001) {
						ComponentPPMUtil.getInstance().setComponentPPMParams("post_upgrade_listener_call_need", "true");
						initiatePostUpgradeListeners();
						ComponentPPMUtil.getInstance().setComponentPPMParams("cppmInstalledTime", String.valueOf(System.currentTimeMillis()));
						DCEventLogUtil.getInstance().addEvent(800003, EventConstant.DC_SYSTEM_USER, null,
								"ems.general.componentppm.installation_completed", "", true);
						ComponentPPMUtil.getInstance().setComponentPPMParams("Ins_Attempt_Done", String.valueOf(currentAttempt));
						Files.deleteIfExists(Paths.get(componentPPMPath));
						logger.log(Level.INFO, "Installation completed.Deleted the file from the path", componentPPMPath);
					} else if (installationStatus != 1003) {
						logger.log(Level.INFO, "Installation failed with the {0}", new Object[] { componentPPMPath });
						ComponentPPMUtil.getInstance().setComponentPPMParams("Ins_Attempt_Done", String.valueOf(currentAttempt));
					}
				} else {
					// When retries are exhausted, the package is deleted without running the tool,
					// and the status stays -1.
					Files.deleteIfExists(Paths.get(componentPPMPath));
					logger.log(Level.INFO,
							"$$$$$ Component PPM installation retry({0}) already exists skipping the installation.",
							new Object[] { retry });
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occurred while init component ppm installation", e);
		}
		return installationStatus;
	}

	/**
	 * Reads listener class names from the `COMPONENT_PPM` / `POST_LISTENERS` setting. On error it
	 * returns an empty array, which makes the caller skip the listeners.
	 */
	private static JSONArray getComponentPPMPostListeners() {
		JSONArray listeners = new JSONArray();
		try {
			listeners = (JSONArray) FrameworkConfigurations
					.getSpecificPropertyIfExists("COMPONENT_PPM", "POST_LISTENERS", listeners);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occurred while generate the post listeners.", e);
		}
		return listeners;
	}

	/**
	 * Runs each configured listener once with the current store parameters, then marks the install
	 * done. An exception outside the per-listener handling skips the final writes and leaves the
	 * flag unchanged.
	 */
	public static void initiatePostUpgradeListeners() {
		try {
			JSONArray componentPPMPostListeners = getComponentPPMPostListeners();
			if (componentPPMPostListeners.length() > 0) {
				JSONObject trackingJson = new JSONObject();
				JSONObject componentPPMParams = ComponentPPMUtil.getInstance().getComponentPPMParams();
				// Each class is created by name and must implement `ComponentPPMPostListener`. One
				// listener's failure is only logged, so the others still run.
				componentPPMPostListeners.forEach(listenerName -> {
					if (listenerName != null) {
						try {
							ComponentPPMPostListener listener = (ComponentPPMPostListener) Class
									.forName(String.valueOf(listenerName).trim()).newInstance();
							listener.postInstall(componentPPMParams);
							String trackingString = listener.trackingString();
							// The summary is keyed by listener code, and each tracking string is
							// cut to its first 100 characters. A duplicate code replaces the
							// earlier entry.
							trackingJson.put(String.valueOf(listener.listenerCode()),
									(trackingString.length() > 100) ? trackingString.substring(0, 100) : trackingString);
						} catch (ClassNotFoundException | InstantiationException | IllegalAccessException e1) {
							logger.log(Level.WARNING,
									"Not able to create a instance with the post install class name {0}",
									new Object[] { listenerName });
						} catch (Exception e1) {
							logger.log(Level.WARNING, "Exception occurred while invoke the post install listener {0}",
									new Object[] { listenerName });
						}
					}
				});
				logger.log(Level.INFO, "Component PPM post upgrade summary updated to DB, '{0}'",
						new Object[] { trackingJson });
				ComponentPPMUtil.getInstance().setComponentPPMParams("post_upgrade_summary", trackingJson.toString());
			} else {
				logger.log(Level.WARNING, "Component PPM post listeners list is empty, Skipping the post process.");
			}
			// These writes run even when no listeners are configured, so the status becomes 2001
			// and the flag "false" in both branches.
			ComponentPPMUtil.getInstance().setComponentPPMParams("componentppmstatus", String.valueOf(2001));
			ComponentPPMUtil.getInstance().setComponentPPMParams("post_upgrade_listener_call_need", "false");
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occurred while init component ppm installation post listeners.", e);
		}
	}
}
