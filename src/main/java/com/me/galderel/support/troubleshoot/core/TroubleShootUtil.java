/*
 * Backs a set of support and troubleshooting actions, each public method doing one administrative
 * task and turning most failures into a DCAPIException that carries an HTTP status and a message
 * key. Log levels are changed on a fixed set of java.util.logging loggers, their handlers and
 * their children. Database access is widened or reset through SQL grants or pg_hba.conf edits,
 * while branch office routing flags, backups, restores, agent GPOs, task queues, inventory data
 * and patch reports are handed to product utilities. Template generation copies a collection,
 * links a template and its tags, writes XML, reads it back over local HTTP and writes a final XML
 * with rewritten patterns. Demo setup deletes users other than the built-in ones, creates one user
 * per role and locale, and on summary or probe servers sets probe scopes and ProbeUsers rows.
 */
package com.me.galderel.support.troubleshoot.core;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.adventnet.persistence.xml.Do2XmlConverterException;
import com.adventnet.sym.server.activedir.task.ADUpdateTaskExecutor;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.config.CollectionUtil;
import com.adventnet.sym.server.config.ConfigUtil;
import com.adventnet.sym.server.inventory.InvDataPopulator;
import com.adventnet.sym.server.patch.report.PatchReportHandler;
import com.adventnet.sym.server.patch.util.PatchSummaryUtil;
import com.adventnet.sym.server.report.ViewDataProvider;
import com.adventnet.sym.server.util.BranchOfficeUtil;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.adventnet.sym.server.util.SyMBackupUtil;
import com.adventnet.sym.server.util.TaskUtil;
import com.adventnet.sym.winutil.AgentUnInstall;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.galderel.server.authentication.DCUserHandler;
import com.me.devicemanagement.framework.server.authentication.UserMgmtUtil;
import com.me.devicemanagement.framework.server.authorization.RoleHandler;
import com.me.devicemanagement.framework.server.common.DMApplicationHandler;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.onpremise.server.authentication.DMOnPremiseUserUtil;
import com.me.devicemanagement.onpremise.server.twofactor.TwoFactorAction;
import com.me.devicemanagement.onpremise.server.util.PgsqlHbaConfUtil;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;
import com.me.ems.onpremise.uac.api.v1.service.summaryserver.summary.SSUserAccountServiceImpl;
import com.me.ems.summaryserver.factory.ProbeMgmtFactoryProvider;
import com.me.uems.patch_mgmt.task.PatchGeneralTaskExecutor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.ref.Reference;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONObject;

/**
 * Holds no instance state; each method builds its own queries, DataObjects and property sets per
 * call, so the order of calls does not matter through this class.
 */
public class TroubleShootUtil {
	/**
	 * Class-wide logger; inside setLogLevel, a local variable also named logger shadows it within
	 * the per-logger try block, while that block's catch still logs through this field.
	 */
	private static Logger logger = Logger.getLogger("TroubleShootUtil");

	/**
	 * Returns the backup file name from SyMBackupUtil unchanged, null included; any exception from
	 * the lookup becomes an internal-error DCAPIException without being logged here.
	 */
	public String getBackUpFile() throws DCAPIException {
		try {
			String backupFile = SyMBackupUtil.getBackupFileName();
			if (backupFile == null) {
				return null;
			}
			return backupFile;
		} catch (Exception e) {
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR,
					"dc.rest.api_internal_error", new String[0]);
		}
	}

	/**
	 * Obtains the PatchSummaryUtil instance before calling the static scan starter for the given
	 * resource id; any failure is logged with its cause and reported as an internal error.
	 */
	public void initiatePatchScan(long resourceId) throws DCAPIException {
		try {
			PatchSummaryUtil.getInstance();
			PatchSummaryUtil.initiateOnDemandScan(resourceId);
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception while initiating Patch Scan ", ex);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR,
					"dc.rest.api_internal_error", new String[0]);
		}
	}

	/**
	 * A null level is a silent no-op. The request is logged at INFO and at FINEST, so the FINEST
	 * line appears only if the current level already allows it. Every exception from setLogLevel,
	 * including its own NOT_MODIFIED DCAPIException and an IllegalArgumentException from
	 * Level.parse on an unknown name, is caught here and replaced by an internal-error
	 * DCAPIException.
	 */
	public void logLevel(String level) throws DCAPIException {
		try {
			if (level != null) {
				logger.log(Level.INFO, "Log Level going to be set to: " + level);
				logger.log(Level.FINEST, "Log Level going to be set to: " + level);
				setLogLevel(level);
			}
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Caught exception while setting log level.", ex);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR,
					"dc.rest.api_internal_error", new String[0]);
		}
	}

	/**
	 * Lists branch offices that have a master agent, split by their ENABLE_DS_ROUTE flag. One
	 * DataObject is loaded with the HAS_MASTERAGENT criterion and then filtered in memory twice,
	 * with the flag criterion and with its negation. The map holds enabledBranchDetails and
	 * disabledBranchDetails, each a list of name and id maps, plus their sizes; for example, three
	 * such offices with the flag true on two give enabledBranchSize 2 and disabledBranchSize 1.
	 */
	public Map enableDsRoute() throws DCAPIException {
		logger.logp(Level.INFO, "TroubleShootUtil", "enableDsRoute", "Start of Enable ds route method");
		Map dsBranchDetails = new HashMap();
		ArrayList dsEnabledBranch = new ArrayList();
		ArrayList dsDisabledBranch = new ArrayList();
		try {
			Criteria hasMasterAgent = new Criteria(new Column("BranchOfficeDetails", "HAS_MASTERAGENT"), Boolean.TRUE,
					QueryConstants.EQUAL);

			Criteria isEnabled = new Criteria(new Column("BranchOfficeDetails", "ENABLE_DS_ROUTE"), Boolean.TRUE, QueryConstants.EQUAL);

			DataObject dataObject = BranchOfficeUtil.createBODataObject(hasMasterAgent);
			Iterator iter = dataObject.getRows("BranchOfficeDetails", isEnabled);
			while (iter.hasNext()) {
				Row row = (Row) iter.next();
				HashMap branchHash = new HashMap();
				branchHash.put("name", row.get("BRANCH_OFFICE_NAME"));
				branchHash.put("id", row.get("BRANCH_OFFICE_ID"));
				dsEnabledBranch.add(branchHash);
			}
			// Rows that fail the isEnabled test are read through its negation from the same
			// DataObject rather than by a second query.
			Iterator iterNegate = dataObject.getRows("BranchOfficeDetails", isEnabled.negate());
			while (iterNegate.hasNext()) {
				Row row = (Row) iterNegate.next();
				HashMap branchHash = new HashMap();
				branchHash.put("name", row.get("BRANCH_OFFICE_NAME"));
				branchHash.put("id", row.get("BRANCH_OFFICE_ID"));
				dsDisabledBranch.add(branchHash);
			}
			dsBranchDetails.put("enabledBranchDetails", dsEnabledBranch);
			dsBranchDetails.put("enabledBranchSize", Integer.valueOf(dsEnabledBranch.size()));
			dsBranchDetails.put("disabledBranchDetails", dsDisabledBranch);
			dsBranchDetails.put("disabledBranchSize", Integer.valueOf(dsDisabledBranch.size()));
			return dsBranchDetails;
		} catch (Exception ex) {
			logger.logp(Level.SEVERE, "TroubleShootUtil", "enableDs",
					"Caught exception while getting Remote office for enabling DS", ex);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR,
					"dc.rest.api_internal_error", new String[0]);
		}
	}

	/**
	 * Sets ENABLE_DS_ROUTE to isEnable for the comma-separated branch office ids, saves the rows,
	 * then regenerates branch office XML for the same ids. remoteList is split before the try, so
	 * a null list throws a NullPointerException directly instead of a DCAPIException. Entries go
	 * through Long.parseLong, so a space or an empty item, as in "12, 15" or "12,,15", fails the
	 * whole call before anything is written.
	 */
	public void enableDs(String remoteList, boolean isEnable) throws DCAPIException {
		logger.logp(Level.INFO, "TroubleShootUtil", "enableDs", "Start of Enable ds route method");
		String[] remoteIdList = remoteList.split(",");
		try {
			Long[] remoteIds = new Long[remoteIdList.length];
			int index = 0;
			for (String id : remoteIdList) {
				remoteIds[index] = Long.valueOf(Long.parseLong(id));
				index++;
			}
			if (remoteIds.length != 0) {
				Criteria criteria = new Criteria(new Column("BranchOfficeDetails", "BRANCH_OFFICE_ID"), remoteIds, QueryConstants.IN);

				// Ids with no matching row simply yield no row to update, yet every parsed id is
				// still passed to the XML step below.
				DataObject dataObject = BranchOfficeUtil.createBODataObject(criteria);
				Iterator iter = dataObject.getRows("BranchOfficeDetails");
				while (iter.hasNext()) {
					Row row = (Row) iter.next();
					row.set("ENABLE_DS_ROUTE", Boolean.valueOf(isEnable));
					dataObject.updateRow(row);
				}
				// The XML step runs only after the update is saved; a failure in either is
				// reported as one internal error, and a failed XML step leaves the saved flag
				// change in place.
				SyMUtil.getPersistence().update(dataObject);
				logger.logp(Level.INFO, "TroubleShootUtil", "enableDs",
						"In enable or disable method called successfully");
				BranchOfficeUtil.generateXmlForBranchOffice(remoteIds, isEnable);
				logger.logp(Level.INFO, "TroubleShootUtil", "enableDs", "XML generated sucessfully");
			}
		} catch (Exception e) {
			logger.logp(Level.SEVERE, "TroubleShootUtil", "enableDs",
					"Caught exception while enabling Ds for remote office", e);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR,
					"dc.rest.api_internal_error", new String[0]);
		}
		logger.logp(Level.INFO, "TroubleShootUtil", "enableDs", "End of Enable ds route method");
	}

	/**
	 * Applies the level to five loggers: the base com.adventnet.sym package plus the packages for
	 * the three fixed module names, whose loop always adds all of them. For each logger, the level
	 * is set on the logger, on each of its own handlers and on each live child logger; for
	 * example, "FINE" makes com.adventnet.sym.server.config and its existing children log at FINE.
	 */
	private void setLogLevel(String level) throws DCAPIException {
		String[] moduleNames = {"Configurations", "Status Updates", "Active Directory Updates"};

		List<String> loggerNames = new ArrayList<>();
		loggerNames.add("com.adventnet.sym");

		for (String modName : moduleNames) {
			if ("Configurations".equalsIgnoreCase(modName)) {
				loggerNames.add("com.adventnet.sym.server.config");
				loggerNames.add("com.adventnet.sym.server.filter");
			}

			if ("Status Updates".equalsIgnoreCase(modName)) {
				loggerNames.add("com.adventnet.sym.server.status");
			}

			if ("Active Directory Updates".equalsIgnoreCase(modName)) {
				loggerNames.add("com.adventnet.sym.server.activedir");
			}
		}

		logger.log(Level.INFO, "Log Level: " + level);
		// Rejects a null level with NOT_MODIFIED before Level.parse is reached.
		if ((loggerNames == null) || (loggerNames.isEmpty()) || (level == null)) {
			throw new DCAPIException(Response.Status.NOT_MODIFIED, DCAPIErrorCodes.NOT_MODIFIED,
					"dc.common.NO_CHANGES_DETECTED", new String[0]);
		}
		// Level.parse accepts standard names such as "FINE" or a numeric value such as "500";
		// anything else throws IllegalArgumentException outside the per-logger try, so it leaves
		// this method unconverted and logLevel wraps it.
		Level logLevel = Level.parse(level);
		for (String loggerName : loggerNames) {
			try {
				Logger logger = Logger.getLogger(loggerName);
				// The logger's own handlers are set too, because a handler with a stricter level
				// would still drop records the logger now lets through.
				Handler[] handlers = logger.getHandlers();

				if (handlers != null) {
					for (Handler handler : handlers) {
						handler.setLevel(logLevel);
					}
				}
				logger.setLevel(Level.parse(level));

				// Child loggers are only reachable through the private "kids" field
				Field field = Logger.class.getDeclaredField("kids");
				// The private field holds references to child loggers; any reflective failure here
				// is caught below and ends the whole loop, leaving the later loggers in the list
				// unchanged.
				field.setAccessible(true);

				ArrayList loggers = (ArrayList) field.get(logger);

				if ((loggers != null) && (!loggers.isEmpty())) {
					for (Object log : loggers) {
						// A child that has already been garbage collected returns null from its
						// reference and is skipped.
						Logger kid = (Logger) ((Reference) log).get();
						if (kid != null) {
							kid.setLevel(logLevel);
						}
					}
				}

				// A logger with no handlers of its own gets the root logger's first handler, set
				// to the new level, and stops forwarding to parent handlers so that the same
				// record is not published twice through that root handler. If the root logger has
				// no handlers, the index access throws and the call ends with an internal error.
				if (handlers.length == 0) {
					Logger.getLogger("").getHandlers()[0].setLevel(logLevel);
					logger.addHandler(Logger.getLogger("").getHandlers()[0]);
					logger.setUseParentHandlers(false);
				}
			} catch (Exception e) {
				// Logs through the class field, because the loop's local logger is out of scope
				// here; the caught exception itself is not logged.
				logger.logp(Level.INFO, "TroubleShootUtil", "setLogLevel", "Exception on setting log level");
				throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR,
						"dc.rest.api_internal_error", new String[0]);
			}
		}
	}

	public void setDBMode(String mode) throws DCAPIException {
		try {
			String flushStmt = "flush privileges";
			String dbHome = System.getProperty("db.home");
			String dbName = DBUtil.getActiveDBName();
			if ((mode != null) && (mode.equalsIgnoreCase("r"))) {
				if (dbName.equals("mysql")) {
					String sqlStmt = "GRANT SELECT ON *.* TO `root`@`%`";
					RelationalAPI.getInstance().execute(sqlStmt);
					RelationalAPI.getInstance().execute(flushStmt);
				} else if (dbName.equals("postgres")) {
					// The "r" mode passes an extra "medc" argument to grantAccessForHost, unlike
					// "rw"; the path is built with Windows separators from the db.home system
					// property.
					PgsqlHbaConfUtil util = new PgsqlHbaConfUtil(dbHome + "\\data\\pg_hba.conf");
					util.grantAccessForHost("0.0.0.0/0", "medc");
				}
			} else if ((mode != null) && (mode.equalsIgnoreCase("rw"))) {
				if (dbName.equals("mysql")) {
					String sqlStmt = "GRANT ALL ON *.* TO `root`@`%`";
					RelationalAPI.getInstance().execute(sqlStmt);
					RelationalAPI.getInstance().execute(flushStmt);
				} else if (dbName.equals("postgres")) {
					PgsqlHbaConfUtil util = new PgsqlHbaConfUtil(dbHome + "\\data\\pg_hba.conf");
					util.grantAccessForHost("0.0.0.0/0");
				}
			} else if ((mode != null) && (mode.equalsIgnoreCase("reset"))) {
				if (dbName.equals("mysql")) {
					String sqlStmt = "REVOKE ALL PRIVILEGES, GRANT OPTION FROM `root`@`%`";
					RelationalAPI.getInstance().execute(sqlStmt);
					RelationalAPI.getInstance().execute(flushStmt);
				} else if (dbName.equals("postgres")) {
					PgsqlHbaConfUtil util = new PgsqlHbaConfUtil(dbHome + "\\data\\pg_hba.conf");
					util.revokeAccessForHost("0.0.0.0/0");
				}
			}
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Caught exception while setting db mode.", ex);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR,
					"dc.rest.api_internal_error", new String[0]);
		}
	}

	/**
	 * Builds the property set that ViewDataProvider.getCollectionCount receives. loginID comes
	 * from the current authentication context, not from user, and customerId is added only when
	 * known. With a user principal, the role flags come from its isUserInRole checks. Without one,
	 * the same flags are looked up by loginID, and isUserManagingAllComp uses a dedicated check
	 * instead of a role name.
	 */
	private Properties getUserProperties(DCUser user) throws DCAPIException {
		Properties userProperties = new Properties();
		try {
			Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
			Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
			if (customerId != null) {
				userProperties.put("customerId", customerId);
			}
			userProperties.put("isROMappedUser", Boolean.valueOf(DCCoreUserHandler.isUserMappedWithRO(loginID)));
			userProperties
					.put("isCGMappedUser", Boolean.valueOf(DCCoreUserHandler.isUserMappedWithCustomGroup(loginID)));
			if (user != null) {
				userProperties.put("isUserManagingAllComp", Boolean.valueOf(user.isUserInRole("All_Managed_Computer")));
				userProperties.put("isPatchRead", Boolean.valueOf(user.isUserInRole("PatchMgmt_Read")));
				userProperties.put("isSDRead", Boolean.valueOf(user.isUserInRole("SWDeploy_Read")));
				userProperties.put("isAdmin", Boolean.valueOf(user.isUserInRole("Common_Write")));
				userProperties.put("isStrictMode", Boolean.valueOf(user.isUserInRole("RESTRICT_USER_TASKS")));
			} else {
				userProperties.put("isUserManagingAllComp",
						Boolean.valueOf(DCCoreUserHandler.isUserManagingAllComputers(loginID)));
				userProperties.put("isPatchRead",
						Boolean.valueOf(DCCoreUserHandler.isUserInRole(loginID, "PatchMgmt_Read")));
				userProperties.put("isSDRead",
						Boolean.valueOf(DCCoreUserHandler.isUserInRole(loginID, "SWDeploy_Read")));
				userProperties.put("isAdmin", Boolean.valueOf(DCCoreUserHandler.isUserInRole(loginID, "Common_Write")));
				userProperties.put("isStrictMode", Boolean
						.valueOf(DCCoreUserHandler.isUserInRole(loginID, "RESTRICT_USER_TASKS")));
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception while fetching user properties", e);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR,
					"dc.rest.api_internal_error", new String[0]);
		}
		return userProperties;
	}

	/**
	 * Backs up all collections only when at least one configuration is visible to the caller; a
	 * count of zero or less is rejected with BAD_REQUEST. The principal must be a DCUser, or the
	 * cast fails and becomes an internal error. A null principal falls back to the login-id role
	 * checks in getUserProperties.
	 */
	public void backupAll(SecurityContext securityContext) throws DCAPIException {
		logger.log(Level.INFO, "backupAll() invoked...");
		try {
			DCUser user = (DCUser) securityContext.getUserPrincipal();
			Properties userProps = getUserProperties(user);

			int collectionCount = ViewDataProvider.getCollectionCount(null, null, userProps);
			if (collectionCount <= 0) {
				logger.log(Level.WARNING, "Cannot backup data. No configuration exists in database.");
				throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.BACKUP_INFO_ERROR,
						"dc.support.cannot_backup_data", new String[0]);
			}
			SyMBackupUtil.backupAllCollections();
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Caught exception while backup the configurations", ex);
			// DCAPIExceptions, including the BAD_REQUEST above and any from getUserProperties,
			// pass through unchanged; all other failures become internal errors.
			if ((ex instanceof DCAPIException)) {
				throw ((DCAPIException) ex);
			}
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR,
					"dc.rest.api_internal_error", new String[0]);
		}
	}

	/**
	 * Mirrors backupAll with the opposite precondition: a restore is refused with BAD_REQUEST
	 * while any configuration is visible to the caller, and runs only when the count is zero or
	 * less.
	 */
	public void restoreAll(SecurityContext securityContext) throws DCAPIException {
		logger.log(Level.INFO, "restoreAll() invoked...");
		try {
			DCUser user = (DCUser) securityContext.getUserPrincipal();
			Properties userProps = getUserProperties(user);

			int collectionCount = ViewDataProvider.getCollectionCount(null, null, userProps);
			if (collectionCount > 0) {
				logger.log(Level.WARNING,
						"Cannot perform restore of data. Make sure no configuration exists in DB before invoking this operation.");
				throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.BACKUP_INFO_ERROR,
						"dc.support.cannot_restore_data", new String[0]);
			}
			SyMBackupUtil.restoreCollections();
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Caught exception while restoring configurations from backup.", ex);
			if ((ex instanceof DCAPIException)) {
				throw ((DCAPIException) ex);
			}
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR,
					"dc.rest.api_internal_error", new String[0]);
		}
	}

	/**
	 * Hands deployment of all collections to SyMBackupUtil; any failure becomes an internal error.
	 */
	public void deployAll() throws DCAPIException {
		logger.log(Level.INFO, "deployAll() invoked...");
		try {
			SyMBackupUtil.deployAllCollections();
		} catch (Exception ex) {
			logger.log(Level.WARNING,
					"Caught exception while deploying all configurations which are in Draft state.", ex);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR,
					"dc.rest.api_internal_error", new String[0]);
		}
	}

	public void deleteGPOs() throws DCAPIException {
		logger.log(Level.INFO, "deleteGPOs() invoked...");
		try {
			// Removes the configuration GPOs through the AgentUnInstall instance; the boolean
			// result is not checked here, unlike in unInstallAgents.
			AgentUnInstall agentUnInstall = AgentUnInstall.getInstance();
			agentUnInstall.removeConfigGpo();
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Caught exception while deleting GPOs which are created by Desktop Central.",
					ex);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR,
					"dc.rest.api_internal_error", new String[0]);
		}
	}

	public void unInstallAgents() throws DCAPIException {
		logger.log(Level.INFO, "unInstallAgents() invoked...");
		try {
			AgentUnInstall agentUnInstall = AgentUnInstall.getInstance();
			// The uninstall GPO is created only after removing the configuration GPOs reports
			// success; a false result ends the call quietly without an error.
			if (agentUnInstall.removeConfigGpo()) {
				agentUnInstall.createUnInstallGpo(null, null);
			}
		} catch (Exception ex) {
			logger.log(Level.WARNING,
					"Caught exception while creating uninstalling agents by Desktop Central.", ex);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR,
					"dc.rest.api_internal_error", new String[0]);
		}
	}

	public void clearADUpdateTasks() throws DCAPIException {
		logger.log(Level.INFO, "clearADUpdateTasks() invoked...");
		try {
			ADUpdateTaskExecutor.clearTaskList();
		} catch (Exception ex) {
			logger.log(Level.WARNING,
					"Caught exception while clearing ad update tasks by Desktop Central.", ex);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR,
					"dc.rest.api_internal_error", new String[0]);
		}
	}

	/**
	 * Copies .txt and .log files from the installation bin folder into the logs folder under the
	 * same names. Each entry is handed to copyFile, which enforces the folder checks and skips
	 * other extensions. The first IOException stops the loop and leaves the later files uncopied.
	 */
	public void copyLogsUnderBin() throws DCAPIException {
		logger.log(Level.INFO, "copyLogsUnderBin() invoked...");
		try {
			File srcDir = new File(SyMUtil.getInstallationDir() + File.separator + "bin");
			File dstDir = new File(SyMUtil.getLogsDir());
			// File.list returns null when bin is missing or is not a directory, which makes the
			// loop throw and ends the call in an internal error.
			String[] subdirectory = srcDir.list();
			for (String directory : subdirectory) {
				copyFile(new File(srcDir, directory), new File(dstDir, directory));
			}
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Caught exception while copying log from bin by Desktop Central.", ex);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR,
					"dc.rest.api_internal_error", new String[0]);
		}
	}

	/**
	 * Runs a full patch status summary as the system user through PatchReportHandler.
	 */
	public void generatePatchReports() throws DCAPIException {
		try {
			PatchReportHandler reportHandler = new PatchReportHandler();
			Properties prop = new Properties();
			prop.put("userName", "DC-SYSTEM-USER");
			prop.put("IS_FULL_SUMMARY", "true");
			reportHandler.updatePatchStatus(prop);
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Caught exception while generating patch report by Desktop Central.",
					ex);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR,
					"dc.rest.api_internal_error", new String[0]);
		}
	}

	/**
	 * Creates the task record first, because its generated TASK_ID must be in the properties
	 * handed to the patch task executor along with the isLocalDBUpdate flag. The same Properties
	 * object is reused, so the executor also sees operationType and userName.
	 */
	public void updateDBWithLocalData() throws DCAPIException {
		try {
			Long taskID = null;
			String userName = "DC-SYSTEM-USER";

			Properties properties = new Properties();
			properties.put("operationType", Integer.valueOf(5));
			properties.put("userName", userName);
			DataObject taskDetailsDO = TaskUtil.getInstance().createTaskDetailsDO(properties);
			Row taskRow = taskDetailsDO.getRow("TaskDetails");
			taskID = (Long) taskRow.get("TASK_ID");
			properties.put("taskId", taskID);
			properties.put("isLocalDBUpdate", "true");

			PatchGeneralTaskExecutor taskScheduler = new PatchGeneralTaskExecutor();
			taskScheduler.executeAsync(properties);
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Caught exception while sync DB with local data by Desktop Central.",
					ex);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR,
					"dc.rest.api_internal_error", new String[0]);
		}
	}

	/**
	 * Copies src to dst only when both resolve inside the server home, src under bin and dst under
	 * logs. Canonical paths resolve ".." and symbolic links first, so "bin/../conf/x.txt" is
	 * checked as "conf/x.txt" and rejected. Only the exact lowercase extensions txt and log are
	 * copied; others, including "LOG", return without copying. An existing dst is truncated, and
	 * both streams are closed by try-with-resources.
	 */
	public void copyFile(File src, File dst) throws IOException {
		String SERVER_HOME = ApiFactoryProvider.getFileAccessAPI().getPathForServerHomeValidation();
		if ((!src.getCanonicalPath().startsWith(SERVER_HOME + File.separator + "bin"))
				|| (!dst.getCanonicalPath().startsWith(SERVER_HOME + File.separator + "logs"))) {
			throw new IOException(
					"Either src or dst is outside of the target dir: src =" + src + "dst = " + dst);
		}
		String extension = FilenameUtils.getExtension(src.getCanonicalPath());
		if ((extension.equals("txt")) || (extension.equals("log"))) {
			try (InputStream in = new FileInputStream(src);
					OutputStream out = new FileOutputStream(dst)) {
				// Copies in 1 KB chunks; read returns -1 at end of file, which ends the loop.
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			}
		}
	}

	/**
	 * Makes a template from an existing collection in stages. It reads the collection with its
	 * version, status and tools rows, merges in its configurations, and adds the result through
	 * persistence with fresh timestamps and status 9. It then adds a DCTemplate row and a link row
	 * and attaches the named tags. The combined data is written to <name>_temp.xml in
	 * templatework, read back over HTTP and added again, and the result is written to <name>.xml
	 * with each UVHValues pattern rewritten.
	 */
	public void generateTemplate(long collectionID, String tagNames) throws DCAPIException {
		try {
			logger.log(Level.INFO, "Template generation started -> for collection Id : " + collectionID);

			boolean isToolsCollection = CollectionUtil.isToolsCollection(collectionID);
			DataObject collectionDO = getCollection(Long.valueOf(collectionID));
			String collectionName = "";
			String description = "--";
			if (!collectionDO.isEmpty()) {
				collectionName = (String) collectionDO.getFirstValue("Collection", "COLLECTION_NAME");
				description = (String) collectionDO.getFirstValue("Collection", "DESCRIPTION");
			}
			List configDOs = ConfigUtil.getConfigurations(Long.valueOf(collectionID));

			// configType ends as the CONFIG_TYPE of the last non-empty configuration: with types 1
			// then 3 the template type is 3, and with none it stays 0. Every configuration
			// DataObject, empty or not, is merged into collectionDO.
			int configType = 0;
			for (Object config : configDOs) {
				DataObject configDO = (DataObject) config;
				if (!configDO.isEmpty()) {
					configType = ((Integer) configDO.getFirstValue("ConfigData", "CONFIG_TYPE")).intValue();
				}
				collectionDO.merge(configDO);
			}
			Join join = new Join("Collection", "CfgDataToCollection", new String[] {"COLLECTION_ID"},
					new String[] {"COLLECTION_ID"}, Join.INNER_JOIN);

			collectionDO.addJoin(join);

			// All row edits below act on the DataObject returned by constructDO, not on the merged
			// one, so they must follow this line.
			collectionDO = PersistenceUtil.constructDO(collectionDO);
			long time = System.currentTimeMillis();
			Row collectionRow = collectionDO.getRow("Collection");
			// All three timestamps share one value read once.
			collectionRow.set("CREATION_TIME", Long.valueOf(time));
			collectionRow.set("MODIFIED_TIME", Long.valueOf(time));
			collectionRow.set("DB_UPDATED_TIME", Long.valueOf(time));

			// CollectionVersion and CollectionStatus are pointed at the COLLECTION_ID held by this
			// DataObject's collection row, so the rows stay linked when they are added together.
			Row collectionVersion = collectionDO.getRow("CollectionVersion");
			collectionVersion.set("COLLECTION_ID", collectionRow.get("COLLECTION_ID"));

			int status = 9;
			Row collectionStatus = collectionDO.getRow("CollectionStatus");
			collectionStatus.set("COLLECTION_ID", collectionRow.get("COLLECTION_ID"));
			collectionStatus.set("STATUS", Integer.valueOf(status));
			collectionStatus.set("DB_UPDATED_TIME", new Long(System.currentTimeMillis()));

			collectionDO.updateRow(collectionRow);
			collectionDO.updateRow(collectionVersion);
			collectionDO.updateRow(collectionStatus);

			// The ToolsCollection row, present only for tools collections through the left join in
			// getCollection, is relinked in the same way.
			if (isToolsCollection) {

				Row collntools = collectionDO.getRow("ToolsCollection");
				collntools.set("COLLECTION_ID", collectionRow.get("COLLECTION_ID"));
				collectionDO.updateRow(collntools);

			}

			// collectionID is replaced with the id in the DataObject returned by add, so the
			// template built below links to the collection added here.
			collectionDO = SyMUtil.getPersistence().add(collectionDO);
			if (!collectionDO.isEmpty()) {
				collectionID = ((Long) collectionDO.getFirstValue("Collection", "COLLECTION_ID")).longValue();
			}
			DataObject templateDO = getTemplateDO(Long.valueOf(collectionID), collectionName, configType, description);
			templateDO = SyMUtil.getPersistence().add(templateDO);
			collectionDO.merge(templateDO);

			// TEMPLATE_ID stays 0 if the added template DataObject comes back empty.
			Long templateID = Long.valueOf(0L);
			if (!templateDO.isEmpty()) {
				templateID = (Long) templateDO.getFirstValue("DCTemplate", "TEMPLATE_ID");
			}
			// Tags come as a comma-separated list; each entry is trimmed and must match a value in
			// getTemplateTagList. Hashtable.contains tests values, so an entry may equal either
			// the stored tag_key or its localized tag_name. For "Patch,,Security" the empty middle
			// entry is skipped and the other two are looked up. The first unknown name ends the
			// call with NOT_FOUND, after the collection, the template and any earlier tag rows
			// have already been added. A null tagNames throws and becomes an internal error.
			tagNames = tagNames.trim();
			String[] tagNameArr = tagNames.split(",");
			List existingTags = getTemplateTagList();

			// An AtomicBoolean is used because the lambda below cannot assign a local variable; it
			// is reset before each tag.
			AtomicBoolean available = new AtomicBoolean(false);
			for (String tagName : tagNameArr) {
				if (!tagName.equals("")) {
					available.set(false);
					existingTags.forEach(tag -> {
						if (((Hashtable) tag).contains(tagName.trim())) {
							available.set(true);
						}
					});
					if (!available.get()) {
						throw new DCAPIException(Response.Status.NOT_FOUND, DCAPIErrorCodes.INVALID_DATA,
								"dc.conf.item.already.removed", new String[0]);
					}

					// Each matched tag is saved at once as its own DCTemplateTag row rather than
					// being collected first.
					getTemplateTagRelDO(templateID.longValue(), tagName.trim());
				}
			}
			// The template and its tag rows are read back and merged, then the pending operations
			// on the merged DataObject are cleared before it is written to XML.
			DataObject tagDO = getTemplateAndTagDO(templateID.longValue());
			collectionDO.merge(tagDO);
			WritableDataObject wdo = (WritableDataObject) collectionDO;
			wdo.clearOperations();

			String serverDir = SyMUtil.getInstallationDir();
			// The work folder sits under the installation directory with Windows separators; mkdir
			// creates only the last level, and a folder that still does not exist is only logged.
			String templateWorkDir = serverDir + "\\webapps\\DesktopCentral\\templatework\\";
			File dir = new File(templateWorkDir);
			dir.mkdir();
			if (!dir.exists()) {
				logger.log(Level.INFO, "templatework folder does not exist!!");
			}
			String tempPath = dir.getAbsolutePath();

			// Spaces in the name become underscores; the same name forms both file names and the
			// URL path below.
			collectionName = getFileName(collectionName);
			String tempFileName = collectionName + "_temp.xml";
			String tempFileLocation = new File(tempPath, tempFileName).toString();
			Do2XmlConverter.transform(collectionDO, tempFileLocation, false);

			// The temporary XML is read back through the local web server, at this host's name and
			// web server port under /templatework/, and the DataObject built from it is added
			// through persistence; the UVHValues rows are read from the added result.
			String serverName = InetAddress.getLocalHost().getHostName();
			String webserverPort = String.valueOf(SyMUtil.getWebServerPort());
			URL url = new URL("http://" + serverName + ":" + webserverPort + "/templatework/" + collectionName
					+ "_temp.xml");
			DataObject doWithUVH = com.adventnet.sym.server.util.SyMUtil.convertXMLToDO(url);
			DataObject uvhPopulatedDO = SyMUtil.getPersistence().add(doWithUVH);
			// Each UVHValues row maps "<first pattern part>:<GENVALUES>" to a new pattern whose
			// third part is a timestamp raised by one per row, so every rewritten pattern differs.
			// For PATTERN "A:B:C", GENVALUES 501 and a start time of 1000, the key is "A:501" and
			// the value is "A:B:1001". A PATTERN with fewer than two colon-separated parts fails
			// with an index error.
			Map uvhMap = new HashMap();
			if (!uvhPopulatedDO.isEmpty()) {
				Iterator it = uvhPopulatedDO.getRows("UVHValues");
				Long currentTime = Long.valueOf(System.currentTimeMillis());
				while (it.hasNext()) {
					Row row = (Row) it.next();
					String pattern = (String) row.get("PATTERN");
					String[] p = pattern.split(":");
					String key = p[0] + ":" + row.get("GENVALUES");
					currentTime = Long.valueOf(currentTime.longValue() + 1L);
					String newPattern = p[0] + ":" + p[1] + ":" + currentTime;
					uvhMap.put(key, newPattern);
				}
			}
			// ConfFile and UVHValues rows are removed from the DataObject before the final export,
			// which receives the pattern map instead.
			uvhPopulatedDO.deleteRows("ConfFile", (Criteria) null);
			uvhPopulatedDO.deleteRows("UVHValues", (Criteria) null);

			// The final file uses the plain name without the _temp suffix, in the same folder.
			tempFileName = "\\" + collectionName + ".xml";
			tempFileLocation = new File(tempPath, tempFileName).toString();
			Do2XmlConverter.transform(uvhPopulatedDO, tempFileLocation, false, uvhMap, false);
		} catch (Do2XmlConverterException ex) {
			// XML conversion failures get their own log message but end in the same internal
			// error.
			logger.log(Level.WARNING, "Exception occured during XML transformation ", ex);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR,
					"dc.rest.api_internal_error", new String[0]);
		} catch (Exception exp) {
			logger.log(Level.WARNING, "Exception while viewing collection...", exp);
			// DCAPIExceptions such as the NOT_FOUND tag error keep their own status.
			if ((exp instanceof DCAPIException)) {
				throw ((DCAPIException) exp);
			}
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR,
					"dc.rest.api_internal_error", new String[0]);
		}
	}

	/**
	 * Trims the name and replaces each space with an underscore, so " My Patch Set " becomes
	 * "My_Patch_Set"; other characters are kept.
	 */
	private String getFileName(String collectionName) {
		String fileName = collectionName.trim();

		fileName = fileName.replaceAll(" ", "_");
		return fileName;
	}

	/**
	 * Reads the DCTemplate row for templateID with all its DCTemplateTag rows; the left join keeps
	 * a template that has no tags. Any failure is logged, and null is returned instead of an
	 * exception.
	 */
	private DataObject getTemplateAndTagDO(long templateID) {
		DataObject templateTagDO = null;
		try {
			String baseTableName = "DCTemplate";
			Table baseTable = Table.getTable(baseTableName);
			SelectQuery query = new SelectQueryImpl(baseTable);

			query.addJoin(new Join(baseTableName, "DCTemplateTag", new String[] {"TEMPLATE_ID"},
					new String[] {"TEMPLATE_ID"}, Join.LEFT_JOIN));

			Column dcTemplate = Column.getColumn("DCTemplate", "TEMPLATE_ID");
			Criteria cri = new Criteria(dcTemplate, Long.valueOf(templateID), QueryConstants.EQUAL);
			query.setCriteria(cri);
			query.addSelectColumn(Column.getColumn(null, "*"));
			templateTagDO = SyMUtil.getPersistence().get(query);
		} catch (DataAccessException exp) {
			logger.log(Level.WARNING, "DataAccessException while viewing collection...", exp);
		} catch (Exception exp) {
			logger.log(Level.WARNING, "Exception while viewing collection...", exp);
		}
		return templateTagDO;
	}

	/**
	 * Returns one Hashtable per distinct non-null TAG_NAME, in ascending order, holding the raw
	 * name under tag_key and its I18N message under tag_name. The finally block closes the
	 * connection before the data set. A failure while closing throws an internal error that
	 * replaces any exception already in flight.
	 */
	public List getTemplateTagList() throws DCAPIException {
		List tagList = new ArrayList();

		Table baseTable = Table.getTable("DCTemplateTag");
		SelectQuery query = new SelectQueryImpl(baseTable);

		Column selCol = new Column("DCTemplateTag", "TAG_NAME");
		selCol = selCol.distinct();
		query.addSelectColumn(selCol);
		SortColumn sortCol = new SortColumn(selCol, true);
		query.addSortColumn(sortCol);

		RelationalAPI relationalAPI = RelationalAPI.getInstance();
		Connection conn = null;
		DataSet ds = null;
		try {
			conn = relationalAPI.getConnection();
			ds = relationalAPI.executeQuery(query, conn);

			while (ds.next()) {
				Object value = ds.getValue(1);
				if (value != null) {
					Hashtable tags = new Hashtable();
					tags.put("tag_key", value);
					// value is reused: after tag_key is stored, it holds the localized text,
					// looked up with the stored name as the message key.
					value = I18N.getMsg(value.toString(), new Object[0]);
					tags.put("tag_name", value);
					tagList.add(tags);
				}
			}
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Caught exception while populating template tag names...",
					ex);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR,
					"dc.rest.api_internal_error", new String[0]);
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
				if (ds != null) {
					ds.close();
				}
			} catch (Exception ex2) {
				logger.log(Level.WARNING, "Caught exception while populating template tag names...",
						ex2);
				throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR,
						"dc.rest.api_internal_error", new String[0]);
			}
		}
		return tagList;
	}

	/**
	 * Adds one DCTemplateTag row linking templateID to the tag name. A DataAccessException is
	 * rethrown as a RuntimeException, which generateTemplate turns into an internal error. Any
	 * other exception is only logged, and the DataObject is returned whether or not it was saved.
	 */
	private DataObject getTemplateTagRelDO(long templateID, String templateTagName) {
		DataObject templateTagDO = null;
		try {
			templateTagDO = DataAccess.constructDataObject();
			Row dcTemplateRow = new Row("DCTemplateTag");
			dcTemplateRow.set("TEMPLATE_ID", Long.valueOf(templateID));
			dcTemplateRow.set("TAG_NAME", templateTagName);
			templateTagDO.addRow(dcTemplateRow);
			templateTagDO = SyMUtil.getPersistence().add(templateTagDO);
		} catch (DataAccessException exp) {
			logger.log(Level.WARNING, "DataAccessException while viewing collection...", exp);
			throw new RuntimeException(exp);
		} catch (Exception exp) {
			logger.log(Level.WARNING, "Exception while viewing collection...", exp);
		}
		return templateTagDO;
	}

	/**
	 * Reads a collection with its version and status rows through inner joins and its tools row
	 * through a left join, so a collection lacking a version or status row yields an empty
	 * DataObject. Both kinds of failure become SyMException 1001 with the cause attached.
	 */
	private DataObject getCollection(Long collectionId) throws SyMException {
		DataObject collDO = null;
		try {
			String baseTableName = "Collection";
			Table baseTable = Table.getTable(baseTableName);
			SelectQuery query = new SelectQueryImpl(baseTable);

			query.addJoin(new Join(baseTableName, "CollectionVersion", new String[] {"COLLECTION_ID"},
					new String[] {"COLLECTION_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("CollectionVersion", "CollectionStatus", new String[] {"COLLECTION_ID"},
					new String[] {"COLLECTION_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("CollectionStatus", "ToolsCollection", new String[] {"COLLECTION_ID"},
					new String[] {"COLLECTION_ID"}, Join.LEFT_JOIN));

			Column resCol = Column.getColumn("Collection", "COLLECTION_ID");
			Criteria cri = new Criteria(resCol, collectionId, QueryConstants.EQUAL);
			query.setCriteria(cri);
			query.addSelectColumn(Column.getColumn(null, "*"));
			collDO = SyMUtil.getPersistence().get(query);
			return collDO;
		} catch (DataAccessException ex) {
			logger.log(Level.SEVERE, "Error while retrieving collection for  collection id: " + collectionId,
					ex);
			throw new SyMException(1001, ex);
		} catch (Exception ex2) {
			logger.log(Level.SEVERE, "Error while retrieving collection for  collection id: " + collectionId,
					ex2);
			throw new SyMException(1001, ex2);
		}
	}

	/**
	 * Builds, without saving, one DCTemplate row and one CollectionTemplate row in a single
	 * DataObject. The link row copies the TEMPLATE_ID that the new template row holds before
	 * saving, so both rows must be added together, as generateTemplate does. Failures are logged,
	 * and the result may then be null or partly filled.
	 */
	private DataObject getTemplateDO(Long collectionID, String collectionName, int configType, String description) {
		DataObject templateDO = null;
		try {
			templateDO = DataAccess.constructDataObject();
			Row dcTemplateRow = new Row("DCTemplate");
			dcTemplateRow.set("TEMPLATE_NAME", collectionName);
			dcTemplateRow.set("TEMPLATE_DESC", description);
			dcTemplateRow.set("TEMPLATE_TYPE", Integer.valueOf(configType));
			dcTemplateRow.set("DB_UPDATED_TIME", Long.valueOf(System.currentTimeMillis()));
			templateDO.addRow(dcTemplateRow);

			Row collectionTemplateRow = new Row("CollectionTemplate");
			collectionTemplateRow.set("TEMPLATE_ID", dcTemplateRow.get("TEMPLATE_ID"));
			collectionTemplateRow.set("COLLECTION_ID", collectionID);
			collectionTemplateRow.set("DB_UPDATED_TIME", Long.valueOf(System.currentTimeMillis()));
			templateDO.addRow(collectionTemplateRow);
		} catch (DataAccessException exp) {
			logger.log(Level.WARNING, "DataAccessException while viewing collection...", exp);
		} catch (Exception exp) {
			logger.log(Level.WARNING, "Exception while viewing collection...", exp);
		}
		return templateDO;
	}

	/**
	 * Rebuilds inventory for every computer. Each Computer row is paired with the Resource row
	 * from the same joined DataObject that has its RESOURCE_ID, and both are passed to
	 * populateInventoryData. The first computer that fails stops the loop, and the call ends with
	 * an internal error.
	 */
	public void generateInventoryReports() throws DCAPIException {
		try {
			DataObject dobj = getComputers();
			if (!dobj.isEmpty()) {
				Iterator iter = dobj.getRows("Computer");
				while (iter.hasNext()) {
					Row adCompRow = (Row) iter.next();
					Long resID = (Long) adCompRow.get("RESOURCE_ID");
					Column col = Column.getColumn("Resource", "RESOURCE_ID");
					Criteria crit = new Criteria(col, resID, QueryConstants.EQUAL);
					Row adResRow = dobj.getRow("Resource", crit);
					// A computer whose Resource row is missing is skipped without logging.
					if (adResRow != null) {
						logger.log(Level.INFO,
								"Populating Inventory data for computer : " + (String) adResRow.get("NAME"));
						populateInventoryData(adCompRow, adResRow);
					}
				}
			}
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Caught exception while generating inventory reports by Desktop Central.",
					ex);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR,
					"dc.rest.api_internal_error", new String[0]);
		}
	}

	/**
	 * Replaces all users other than the built-in ones with demo users. Users whose FIRST_NAME is
	 * not one of the four built-in names are deleted, and all RetiredComputer rows are cleared.
	 * One user is then created per role in the chosen list and per locale key, with role ids,
	 * probe scope and customer ids set in a JSON request. Two-factor settings are reset
	 * afterwards, and on summary or probe servers the probe scopes and ProbeUsers rows are
	 * rebuilt. Any failure ends in an internal error, with earlier deletions and additions left in
	 * place.
	 */
	public void createDemoUser() throws DCAPIException {
		String userName = null;
		try {
			// Mobile device management products first get two extra roles, so that the UMRole
			// lookup by name below finds Profile Manager and App Manager.
			if (DMApplicationHandler.isMdmProduct()) {
				new RoleHandler().addRoles("Profile Manager", "dc.admin.uac.default_mdm_profile_manager",
						"DC-SYSTEM-USER", new String[] {"38", "37"});

				new RoleHandler().addRoles("App Manager", "dc.admin.uac.default_mdm_app_manager", "DC-SYSTEM-USER",
						new String[] {"35", "34"});
			}
			// All UMRole rows are loaded once. The loop finds each role by name in this
			// DataObject, and a role name with no row makes getRow return null and the call fail.
			DataObject dobj = getRoleID();
			List userList = new ArrayList();
			Properties userProp = new Properties();
			DeleteQuery deleteQuery = new DeleteQueryImpl("RetiredComputer");
			SyMUtil.getPersistence().delete(deleteQuery);
			boolean isMSP = CustomerInfoUtil.getInstance().isMSP();

			String[] staticUsersNotToDelete = {"admin", "DC-SYSTEM-USER", "SDP-SYSTEM-USER", "dummy"};
			Criteria criteria = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), staticUsersNotToDelete,
					QueryConstants.NOT_IN);
			SyMUtil.getPersistence().delete(criteria);
			// The role list and the base login names depend on the product: mobile device
			// management, MSP or the default set. In MSP mode, Administrator and Technician are
			// scoped to all created customer ids and Guest to the first one only.
			if (DMApplicationHandler.isMdmProduct()) {
				userList.add("Administrator");
				userList.add("IT Asset Manager");
				userList.add("Technician");
				userList.add("Profile Manager");
				userList.add("App Manager");
				userProp.setProperty("Administrator", "admin");
				userProp.setProperty("IT Asset Manager", "assetmanager");
				userProp.setProperty("Technician", "technician");
				userProp.setProperty("Profile Manager", "profilemanager");
				userProp.setProperty("App Manager", "appmanager");
			} else if (isMSP) {
				String sCustomerIDs = CustomerInfoUtil.getInstance().getCreatedCustomerIdsAsString();
				String[] sCustomerIDArray = sCustomerIDs.split(",");
				userList.add("Administrator");
				userList.add("Technician");
				userList.add("Guest");
				userProp.setProperty("Administrator", "admin");
				userProp.setProperty("Administrator_Cust_Id", sCustomerIDs);
				userProp.setProperty("Technician", "technician");
				userProp.setProperty("Technician_Cust_Id", sCustomerIDs);
				userProp.setProperty("Guest", "customer");
				if (sCustomerIDArray.length > 0) {
					userProp.setProperty("Guest_Cust_Id", sCustomerIDArray[0]);
				}
			} else {
				userList.add("Administrator");
				userList.add("Patch Manager");
				userList.add("Vulnerability Manager");
				userList.add("Network Device Vulnerability Manager");
				userList.add("Auditor");
				userList.add("Remote Desktop Viewer");
				userList.add("IT Asset Manager");
				userList.add("Mobile Device Manager");
				userList.add("OS Deployer");
				userList.add("Security Manager");
				userProp.setProperty("Administrator", "admin");
				userProp.setProperty("Patch Manager", "patchmanager");
				userProp.setProperty("Vulnerability Manager", "vulnerabilitymanager");
				userProp.setProperty("Network Device Vulnerability Manager", "networkdevicemanager");
				userProp.setProperty("Auditor", "auditor");
				userProp.setProperty("Remote Desktop Viewer", "remotedesktopviewer");
				userProp.setProperty("IT Asset Manager", "assetmanager");
				userProp.setProperty("Mobile Device Manager", "mdmmanager");
				userProp.setProperty("OS Deployer", "osdeployer");
				userProp.setProperty("Security Manager", "securitymanager");
				// Summary and probe servers add a Summary Server Admin user and drop the network
				// device vulnerability user.
				if ((SyMUtil.isSummaryServerOP()) || (SyMUtil.isProbeServerOP())) {
					userList.add("Summary Server Admin");
					userProp.setProperty("Summary Server Admin", "summaryserveradmin");
					userList.remove("Network Device Vulnerability Manager");
					userProp.remove("Network Device Vulnerability Manager");
				}
			}
			Properties localeProp = SyMUtil.getLocalesProperties();
			// For each role, one user is created per locale key. The login name is the base name,
			// an underscore and the key, lowercased, and the password is the same text before
			// lowercasing. For base "patchmanager" and key "en_US", the login is
			// "patchmanager_en_us", the password is "patchmanager_en_US", and the profile gets
			// language "en" and country "US". A key without an underscore fails at langCountry[1]
			// after that user has been added.
			for (Object user : userList) {
				String roleName = user.toString();
				userName = userProp.getProperty(roleName);

				for (String key : localeProp.stringPropertyNames()) {
					String[] langCountry = key.split("_");
					String userNameLocale = userName.trim() + "_" + key;
					String password = userNameLocale;
					userNameLocale = userNameLocale.toLowerCase();
					Row r = dobj.getRow("UMRole",
							new Criteria(Column.getColumn("UMRole", "UM_ROLE_NAME"), roleName, QueryConstants.EQUAL));
					String roleID = r.getOriginalValue("UM_ROLE_ID") + "";
					Properties contactInfoProp = new Properties();
					contactInfoProp.put("USER_EMAIL_ID", "");
					contactInfoProp.put("USER_PH_NO", "");
					contactInfoProp.put("USER_LOCALE", key);
					// Only the MSP branch sets a _Cust_Id property; elsewhere this is null, and
					// org.json's put then leaves sCustomerIDs out of the request.
					String sCustomerIDs = userProp.getProperty(roleName + "_Cust_Id");
					JSONObject addUserObj = new JSONObject();
					addUserObj.put("userName", userNameLocale);
					addUserObj.put("loginName", userNameLocale);
					addUserObj.put("password", password);
					addUserObj.put("role_ID", roleID);
					addUserObj.put("isDCUser", true);
					addUserObj.put("USER_LOCALE", key);
					addUserObj.put("sCustomerIDs", sCustomerIDs);
					addUserObj.put("mdmScope", Integer.valueOf(0));
					addUserObj.put("scope", 0);

					List<String> roleNameList = new ArrayList<>();
					roleNameList.add("All_Managed_Computer");
					roleNameList.add("All_Managed_Mobile_Devices");
					roleNameList.add("All_Managed_NetworkDevices");

					// Probe scope depends on substrings of the base name, tested in order.
					// "summaryserveradmin" contains "admin" but matches the first branch, so it
					// gets scope 1, while "admin" gets 2. A name that matches neither gets no
					// probeScope, though every user here still gets the probe id list.
					if ((SyMUtil.isSummaryServerOP()) || (SyMUtil.isProbeServerOP())) {
						String[] probeList = SSUserAccountServiceImpl.getAllProbeIds();
						if ((userName.contains("summaryserveradmin")) || (userName.contains("patchmanager"))
								|| (userName.contains("auditor")) || (userName.contains("remotedesktopviewer"))
								|| (userName.contains("assetmanager"))) {
							roleNameList.add("All_Managed_Probes");
							addUserObj.put("probeScope", Integer.valueOf(1));
						} else if ((userName.contains("admin")) || (userName.contains("vulnerabilitymanager"))
								|| (userName.contains("networkdevicemanager"))
								|| (userName.contains("mdmmanager")) || (userName.contains("osdeployer"))
								|| (userName.contains("securitymanager"))) {
							addUserObj.put("probeScope", Integer.valueOf(2));
						}
						addUserObj.put("probeList", probeList);
					}

					List<String> editionAndEnterpriseRoles = DCUserHandler.getEditionAndEnterpriseRoles();
					roleNameList.addAll(editionAndEnterpriseRoles);

					String enableTaskSharing = UserMgmtUtil.getUserMgmtParameter("ENABLE_TASK_SHARING");
					// RESTRICT_USER_TASKS is added only when the parameter exists and is not
					// "true"; a missing parameter leaves the role out.
					if ((enableTaskSharing != null) && (!enableTaskSharing.equalsIgnoreCase("true"))) {
						roleNameList.add("RESTRICT_USER_TASKS");
					}

					// The role ids are those of the fixed and edition role names plus the roles
					// returned for the chosen UMRole id.
					List<Long> list = DCUserHandler.getRoleList(roleID);
					List<Long> roleIdsList = DCUserHandler.getRoleIdsFromRoleName(roleNameList);
					roleIdsList.addAll(list);
					addUserObj.put("roleIdsList", roleIdsList);

					Object summaryGroupID = DCUserHandler.getSummaryGroupID(roleID);
					addUserObj.put("summaryGroupID", summaryGroupID);
					try {
						Long id = DCUserHandler.getInstance().addUser(addUserObj);

						Long userID = DCUserHandler.getDCUserID(id);
						String defaultTimeZoneID = SyMUtil.getDefaultTimeZoneID();
						DMOnPremiseUserUtil.changeAAAProfile(userID, langCountry[0], langCountry[1],
								defaultTimeZoneID);
						DCEventLogUtil.getInstance().addEvent(701,
								ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), null,
								"dc.support.USER_ADDED", userName, true);
					} catch (SyMException e) {
						// A SyMException from adding the user is rethrown as a DCAPIException,
						// which the outer catch wraps again into a new internal error.
						logger.log(Level.SEVERE, "Error occured  addUser method ", e);
						throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR,
								DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[0]);
					}
				}
			}
			// These steps run only after every user has been added; the probe scope and ProbeUsers
			// updates read the users that now exist.
			TwoFactorAction.UpdateTwoFactorDiabledDetails();
			UserMgmtUtil.deleteUserMgmtParameter(new String[] {"authType", "otp"});
			if ((SyMUtil.isSummaryServerOP()) || (SyMUtil.isProbeServerOP())) {
				updateProbeScopeForUsers();
				populateProbeUsersTable(staticUsersNotToDelete);
			}
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Caught exception while createDemoUser for Desktop Central.", ex);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR,
					"dc.rest.api_internal_error", new String[0]);
		}
	}

	/**
	 * Rebuilds ProbeUsers for the demo users. It collects all probe ids, counts users outside the
	 * built-in names, and deletes every ProbeUsers row whose LOGIN_ID is not a built-in user's id.
	 * probeUsersDO is then read with that same criterion and filled per probe: all probes on a
	 * summary server, or only the current probe on a probe server. The rows are added in one call
	 * at the end, and any failure becomes a RuntimeException.
	 */
	private void populateProbeUsersTable(String[] staticUsers) {
		try {
			List<Long> probes = new ArrayList<>();
			SelectQuery probeDetailsQuery = new SelectQueryImpl(Table.getTable("ProbeDetailsExtn"));
			probeDetailsQuery.addSelectColumn(new Column("ProbeDetailsExtn", "PROBE_ID"));
			DataObject probesDataObject = DataAccess.get(probeDetailsQuery);
			Iterator probeIterator = probesDataObject.getRows("ProbeDetailsExtn");

			while (probeIterator.hasNext()) {
				Row probeDetails = (Row) probeIterator.next();
				probes.add((Long) probeDetails.get("PROBE_ID"));
			}

			SelectQuery demoUsersCountQuery = new SelectQueryImpl(Table.getTable("AaaUser"));
			Column countColumn = Column.getColumn("AaaUser", "USER_ID").count();
			Criteria staticUsersCriteria = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), staticUsers,
					QueryConstants.NOT_IN);
			demoUsersCountQuery.setCriteria(staticUsersCriteria);
			demoUsersCountQuery.addSelectColumn(countColumn);

			int usersCount = DBUtil.getRecordCount(demoUsersCountQuery);

			DataObject dataObject = DataAccess.get("AaaUser",
					new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), staticUsers, QueryConstants.IN));
			Iterator iterator = dataObject.getRows("AaaUser");
			List<Long> staticIDs = new ArrayList<>();
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				Long id = Long.parseLong(String.valueOf(row.get("USER_ID")));
				staticIDs.add(id);
			}
			Criteria staticUsersLoginIdCriteria = new Criteria(Column.getColumn("ProbeUsers", "LOGIN_ID"), staticIDs.toArray(), QueryConstants.NOT_IN);
			DeleteQuery deleteQuery = new DeleteQueryImpl("ProbeUsers");
			deleteQuery.setCriteria(staticUsersLoginIdCriteria);
			try {
				DataAccess.delete(deleteQuery);
			} catch (DataAccessException e) {
				throw new RuntimeException(e);
			}
			// The users query joins AaaUser to ProbeUsers with a left join, so users are returned
			// even when they have no ProbeUsers row.
			SelectQuery usersQuery = new SelectQueryImpl(Table.getTable("AaaUser"));
			Column userId = Column.getColumn("AaaUser", "USER_ID");
			Column loginId = Column.getColumn("ProbeUsers", "LOGIN_ID");
			Criteria criteria = new Criteria(userId, loginId, QueryConstants.EQUAL);
			Join join = new Join(Table.getTable("AaaUser"), Table.getTable("ProbeUsers"), criteria, Join.LEFT_JOIN);
			usersQuery.addJoin(join);
			Column aaauserSelectColumn = Column.getColumn("AaaUser", "*");
			usersQuery.addSelectColumn(aaauserSelectColumn);
			Column probeusersSelectColumn = Column.getColumn("ProbeUsers", "*");
			usersQuery.addSelectColumn(probeusersSelectColumn);

			DataObject probeUsersDO = DataAccess.get("ProbeUsers", staticUsersLoginIdCriteria);
			if (SyMUtil.isSummaryServerOP()) {
				for (Long probe : probes) {
					Criteria probeCriteria = null;
					probeCriteria = new Criteria(Column.getColumn("ProbeUsers", "PROBE_ID"), probe, QueryConstants.EQUAL);
					usersQuery.setCriteria(probeCriteria);
					usersQuery.setCriteria(staticUsersCriteria);
					// probewiseCount is the number of ProbeUsers rows for this probe, compared
					// with usersCount in getDataObjectForProbeUsersTable.
					int probewiseCount = DBUtil.getRecordCount("ProbeUsers", "PROBE_ID",
							new Criteria(Column.getColumn("ProbeUsers", "PROBE_ID"), probe, QueryConstants.EQUAL));

					probeUsersDO = getDataObjectForProbeUsersTable(probewiseCount, usersCount, probe, usersQuery,
							probeUsersDO);
				}
			} else if (SyMUtil.isProbeServerOP()) {
				long probe = ProbeMgmtFactoryProvider.getProbeDetailsAPI().getCurrentProbeID();
				Criteria probeCriteria = new Criteria(Column.getColumn("ProbeUsers", "PROBE_ID"),
						Long.valueOf(probe), QueryConstants.EQUAL);
				usersQuery.setCriteria(probeCriteria);
				usersQuery.setCriteria(staticUsersCriteria);
				int probewiseCount = DBUtil.getRecordCount("ProbeUsers", "PROBE_ID", new Criteria(
						Column.getColumn("ProbeUsers", "PROBE_ID"), Long.valueOf(probe), QueryConstants.EQUAL));

				probeUsersDO = getDataObjectForProbeUsersTable(probewiseCount, usersCount, probe, usersQuery,
						probeUsersDO);
			}
			DataAccess.add(probeUsersDO);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Adds a ProbeUsers row with PROBE_STATE 0 for each AaaUser row the query returns, but only
	 * when the probe has fewer rows than there are demo users. With 12 demo users and 0 rows on a
	 * probe, rows are added; with 12 or more rows, the probe is skipped. Rows go into the passed
	 * DataObject, which is also returned, and nothing is saved here.
	 */
	private DataObject getDataObjectForProbeUsersTable(int probewiseCount, int usersCount, long probeID,
			SelectQuery usersQuery, DataObject probeUsersDO) {
		try {
			if (probewiseCount < usersCount) {
				DataObject probeUsersToBePopulated = DataAccess.get(usersQuery);
				Iterator aaauserIterator = probeUsersToBePopulated.getRows("AaaUser");
				while (aaauserIterator.hasNext()) {
					Row aaauserRow = (Row) aaauserIterator.next();
					long loginID = ((Long) aaauserRow.get("USER_ID")).longValue();
					Row probeUserRow = new Row("ProbeUsers");
					probeUserRow.set("LOGIN_ID", Long.valueOf(loginID));
					probeUserRow.set("PROBE_ID", Long.valueOf(probeID));
					probeUserRow.set("PROBE_STATE", Integer.valueOf(0));
					probeUsersDO.addRow(probeUserRow);
				}
			}
			return probeUsersDO;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Reads every Computer row with its Resource row through an inner join, so computers without a
	 * Resource row are left out; the whole DataObject is logged at FINE.
	 */
	public DataObject getComputers() throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("Computer"));

		query.addJoin(
				new Join("Computer", "Resource", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn(null, "*"));

		logger.log(Level.INFO, "Query to fetch Computers : " + query);
		DataObject dobj = SyMUtil.getPersistence().get(query);
		logger.log(Level.FINE, "Computers dataobject : " + dobj);

		return dobj;
	}

	/**
	 * Builds inventory data from the demo XML for the computer, adds the resource row, and hands
	 * the result to InvDataPopulator; a null or empty DataObject is skipped. Failures become
	 * SyMException 1002.
	 */
	public void populateInventoryData(Row adCompRow, Row adResRow) throws SyMException {
		try {
			DataObject dobj = getDataObject(adCompRow, adResRow);
			if ((dobj != null) && (!dobj.isEmpty())) {
				dobj.addRow(adResRow);
				InvDataPopulator.populateInventoryDetails(dobj, false);
			}
			logger.log(Level.FINE, "Inventory dataobject : " + dobj);
		} catch (Exception ex) {
			throw new SyMException(1002, ex);
		}
	}

	/**
	 * Both rows are required. The XML template for the computer's OS is loaded and, when it is not
	 * empty, its OS and name values are replaced with the computer's own.
	 */
	public DataObject getDataObject(Row adCompRow, Row adResRow) throws SyMException {
		try {
			if (adCompRow == null) {
				throw new SyMException(1002, new Exception("Computer row is null!!"));
			}
			if (adResRow == null) {
				throw new SyMException(1002, new Exception("Resource row is null!!"));
			}
			DataObject dobj = getDOFromXML(adCompRow);
			logger.log(Level.FINE, "Inventory dataobject from XML without alteration in OS info : " + dobj);

			if (!dobj.isEmpty()) {
				dobj = alterOSInfo(dobj, adCompRow, adResRow);
			}
			logger.log(Level.FINE, "Inventory dataobject from XML after altering OS info : " + dobj);

			return dobj;
		} catch (Exception ex) {
			throw new SyMException(1002, ex);
		}
	}

	/**
	 * Overwrites five WMIFetchedValue rows found by PROPERTY_ID: 101, 102 and 103 take OS_NAME,
	 * OS_VERSION and SERVICE_PACK from the Computer row, and 2002 and 2009 both take NAME from the
	 * Resource row. Each of these rows must exist in the XML data; a missing one makes getRow
	 * return null, and the call fails with SyMException 1002.
	 */
	public DataObject alterOSInfo(DataObject dobj, Row adCompRow, Row adResRow) throws SyMException {
		try {
			Column col1 = Column.getColumn("WMIFetchedValue", "PROPERTY_ID");
			Criteria crit1 = new Criteria(col1, Integer.valueOf(101), QueryConstants.EQUAL);
			Row osNameRow = dobj.getRow("WMIFetchedValue", crit1);
			osNameRow.set("PROPERTY_VALUE", adCompRow.get("OS_NAME"));
			dobj.updateRow(osNameRow);

			Column col2 = Column.getColumn("WMIFetchedValue", "PROPERTY_ID");
			Criteria crit2 = new Criteria(col2, Integer.valueOf(102), QueryConstants.EQUAL);
			Row osVersion = dobj.getRow("WMIFetchedValue", crit2);
			osVersion.set("PROPERTY_VALUE", adCompRow.get("OS_VERSION"));
			dobj.updateRow(osVersion);

			Column col3 = Column.getColumn("WMIFetchedValue", "PROPERTY_ID");
			Criteria crit3 = new Criteria(col3, Integer.valueOf(103), QueryConstants.EQUAL);
			Row osSP = dobj.getRow("WMIFetchedValue", crit3);
			osSP.set("PROPERTY_VALUE", adCompRow.get("SERVICE_PACK"));
			dobj.updateRow(osSP);

			Column col4 = Column.getColumn("WMIFetchedValue", "PROPERTY_ID");
			Criteria crit4 = new Criteria(col4, Integer.valueOf(2002), QueryConstants.EQUAL);
			Row sysName1 = dobj.getRow("WMIFetchedValue", crit4);
			sysName1.set("PROPERTY_VALUE", adResRow.get("NAME"));
			dobj.updateRow(sysName1);

			Column col5 = Column.getColumn("WMIFetchedValue", "PROPERTY_ID");
			Criteria crit5 = new Criteria(col5, Integer.valueOf(2009), QueryConstants.EQUAL);
			Row sysName2 = dobj.getRow("WMIFetchedValue", crit5);
			sysName2.set("PROPERTY_VALUE", adResRow.get("NAME"));
			dobj.updateRow(sysName2);

			return dobj;
		} catch (Exception ex) {
			throw new SyMException(1002, ex);
		}
	}

	/**
	 * Reads the whole demo XML chosen by OS_NAME into a string in 500-character chunks, closing
	 * the reader in finally, and converts its bytes in the platform default charset to a
	 * DataObject. Every failure ends as SyMException 1001, wrapped twice when it comes from the
	 * conversion.
	 */
	public DataObject getDOFromXML(Row adCompRow) throws SyMException {
		try {
			String strPath = getXMLFilePath((String) adCompRow.get("OS_NAME"));
			if (strPath == null) {
				logger.log(Level.WARNING, "Return Path to load XML is null");
				return null;
			}
			logger.log(Level.INFO, "xml file going to load " + strPath);
			Reader reader = Files.newBufferedReader(Paths.get(strPath, new String[0]));
			int read = 0;
			char[] chBuf = new char[500];
			StringBuilder strBuilder = new StringBuilder();
			try {
				while ((read = reader.read(chBuf)) > -1) {
					strBuilder.append(chBuf, 0, read);
				}
			} finally {
				if (reader != null) {
					reader.close();
				}
			}
			String strXml = strBuilder.toString();
			if (strXml == null) {
				throw new SyMException(1001, new Exception("XML string formed is null!!"));
			}
			try {
				return com.adventnet.sym.server.util.SyMUtil.convertXMLToDO(strXml.getBytes());
			} catch (Exception e) {
				throw new SyMException(1001, e);
			}
		} catch (Exception ex) {
			throw new SyMException(1001, ex);
		}
	}

	/**
	 * Chooses a demo XML by OS name. Names containing Server in any of three casings use
	 * server.xml. Professional names use winxp.xml when " xp " or " XP " appears with its spaces,
	 * win2000.xml when "2000" appears, and computer.xml otherwise. All other names use
	 * computer.xml.
	 */
	public String getXMLFilePath(String strOSName) throws SyMException {
		try {
			String strPath = null;
			if ((strOSName.contains("Server")) || (strOSName.contains("SERVER"))
					|| (strOSName.contains("server"))) {
				strPath = "\\conf\\demo\\server.xml";
			} else if ((strOSName.contains("professional")) || (strOSName.contains("Professional"))
					|| (strOSName.contains("PROFESSIONAL"))) {
				if ((strOSName.contains(" xp ")) || (strOSName.contains(" XP "))) {
					strPath = "\\conf\\demo\\winxp.xml";
				} else if (strOSName.contains("2000")) {
					strPath = "\\conf\\demo\\win2000.xml";
				} else {
					strPath = "\\conf\\demo\\computer.xml";
				}
			} else {
				strPath = "\\conf\\demo\\computer.xml";
			}
			// The path is formed by replacing "\bin" in the working directory, so with user.dir
			// "C:\App\bin" and OS "Windows XP Professional" the result is
			// "C:\App\conf\demo\winxp.xml". A working directory without "\bin" is returned
			// unchanged, and a null OS name fails with SyMException 1002.
			String strWorkingDir = System.getProperty("user.dir");

			strWorkingDir = strWorkingDir.replace("\\bin", strPath);
			return strWorkingDir;
		} catch (Exception ex) {
			throw new SyMException(1002, ex);
		}
	}

	/**
	 * Loads every UMRole row; createDemoUser looks up role ids by name in the result.
	 */
	public DataObject getRoleID() throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("UMRole"));

		query.addSelectColumn(Column.getColumn(null, "*"));

		logger.log(Level.INFO, "Query to fetch Computers : " + query);
		DataObject dobj = SyMUtil.getPersistence().get(query);
		logger.log(Level.FINE, "Role  dataobject : " + dobj);

		return dobj;
	}

	/**
	 * A null mode does nothing. The value is first stored as the IS_TESTING_MODE parameter and
	 * then applied to the SyMUtil instance, so if the store fails the instance is left unchanged.
	 */
	public void setTestMode(String mode) throws DCAPIException {
		try {
			logger.log(Level.INFO, "Going to set Testing Mode=" + mode);

			if (mode != null) {
				SyMUtil.updateSyMParameter("IS_TESTING_MODE", mode);
				SyMUtil.getInstance().setTestMode(mode);
			}
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Caught exception while setting Test Mode.", ex);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR,
					"dc.rest.api_internal_error", new String[0]);
		}
	}

	/**
	 * Sets probe scope 2 for users holding any of six listed roles, then changes every
	 * AaaLoginExtn row still at scope 0 to 1. The order matters: a listed user at 0 is moved to 2
	 * first, so the second pass does not touch it. A DataAccessException becomes a
	 * RuntimeException.
	 */
	private void updateProbeScopeForUsers() {
		try {
			List<String> roleList = new ArrayList<>();
			roleList.add("Administrator");
			roleList.add("Security Manager");
			roleList.add("OS Deployer");
			roleList.add("Mobile Device Manager");
			roleList.add("Network Device Vulnerability Manager");
			roleList.add("Vulnerability Manager");

			List<Long> loginIds = getUsersOfRole(roleList);
			setProbeScopeForUsers(loginIds, 2);

			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaLoginExtn"));
			selectQuery.addSelectColumn(new Column("AaaLoginExtn", "*"));
			Criteria criteria = new Criteria(Column.getColumn("AaaLoginExtn", "PROBE_SCOPE"), Integer.valueOf(0),
					QueryConstants.EQUAL);
			selectQuery.setCriteria(criteria);

			DataObject dataObject = DataAccess.get(selectQuery);
			Iterator iterator = dataObject.getRows("AaaLoginExtn");
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				row.set("PROBE_SCOPE", Integer.valueOf(1));
				dataObject.updateRow(row);
			}
			DataAccess.update(dataObject);
		} catch (DataAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Writes probeScope to the AaaLoginExtn row of each given login id. Ids without a row are
	 * skipped, and nothing is written until the single update at the end.
	 */
	private void setProbeScopeForUsers(List<Long> userIds, int probeScope) throws DataAccessException {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaLoginExtn"));
		selectQuery.addSelectColumn(new Column("AaaLoginExtn", "*"));
		Criteria userCriteria = new Criteria(Column.getColumn("AaaLoginExtn", "LOGIN_ID"), userIds.toArray(),
				QueryConstants.IN);
		selectQuery.setCriteria(userCriteria);
		DataObject dataObject = DataAccess.get(selectQuery);
		Iterator<Row> iterator = dataObject.getRows("AaaLoginExtn");
		while (iterator.hasNext()) {
			Row row = iterator.next();
			row.set("PROBE_SCOPE", Integer.valueOf(probeScope));
			dataObject.updateRow(row);
		}
		DataAccess.update(dataObject);
	}

	/**
	 * Returns the LOGIN_IDs of logins mapped to any of the given role names, joining AaaLogin to
	 * UsersRoleMapping and then to UMRole with inner joins.
	 */
	private List<Long> getUsersOfRole(List<String> roleList) throws DataAccessException {
		List<Long> loginIds = new ArrayList<>();
		SelectQuery selectQuery = new SelectQueryImpl(new Table("AaaLogin"));
		Join userLoginJoin = new Join("AaaLogin", "UsersRoleMapping", new String[] {"LOGIN_ID"},
				new String[] {"LOGIN_ID"}, Join.INNER_JOIN);
		Join rolesJoin = new Join("UsersRoleMapping", "UMRole", new String[] {"UM_ROLE_ID"},
				new String[] {"UM_ROLE_ID"}, Join.INNER_JOIN);
		selectQuery.addJoin(userLoginJoin);
		selectQuery.addJoin(rolesJoin);
		selectQuery.addSelectColumn(new Column("AaaLogin", "LOGIN_ID"));
		Criteria roleCriteria = new Criteria(Column.getColumn("UMRole", "UM_ROLE_NAME"), roleList.toArray(),
				QueryConstants.IN);
		selectQuery.setCriteria(roleCriteria);

		DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
		Iterator loginRows = dataObject.getRows("AaaLogin");
		while (loginRows.hasNext()) {
			Row loginRow = (Row) loginRows.next();
			loginIds.add(loginRow.getLong("LOGIN_ID"));
		}
		return loginIds;
	}
}
