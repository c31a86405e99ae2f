/*
 * A scheduled task that blocks the agent and distribution-server master access and, when needed,
 * switches the web server to the authenticated configuration templates. It removes the two
 * access-warning parameters, enables auth.upgrade and calls disableDSAuthUpgrade(false). Unless a
 * SingleTokenHandling schedule exists, it then decides from the ServerMigrationAuthFileSwap
 * schedule, that task's completion flag and the #AgentUpgrade marker whether to swap the
 * templates. It ends by setting the two comm_access_block flags, which
 * ServerMigrationAuthFileSwapTask waits for.
 */
package com.me.galderel.server.authentication.task;

import com.adventnet.sym.server.util.SyMUtil;
import com.me.galderel.server.util.SecurityUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.onpremise.start.util.WebServerUtil;
import com.me.devicemanagement.onpremise.tools.backuprestore.util.FileUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AgentMstAccessBlockTask implements SchedulerExecutionInterface {
	Logger logger = Logger.getLogger(AgentMstAccessBlockTask.class.getName());

	@Override
	public synchronized void executeTask(Properties props) {

		try {
			String serverHome = WebServerUtil.getServerHomeCanonicalPath();
			String nginxConfExcludeTemplate = serverHome + File.separator + "conf" + File.separator + "AuthUpgrade" + File.separator + "nginx.conf.template";
			String apacheConfExcludeTemplate = serverHome + File.separator + "conf" + File.separator + "AuthUpgrade" + File.separator + "httpd.conf.template.exclude";

			/* removing the agent and ds access warning parameters */
			SyMUtil.deleteServerParameter("agent_mst_access_warning");
			SyMUtil.deleteServerParameter("ds_mst_access_warning");

			WebServerUtil.addOrUpdateWebServerProps("auth.upgrade", "enable");
			SecurityUtil.disableDSAuthUpgrade(false);
			// Both exclude templates are read only to look for the #AgentUpgrade marker; the swap
			// is skipped unless neither file contains it.
			String nginxExcludeFileContent = new String(FileAccessUtil.getFileAsByteArray(nginxConfExcludeTemplate));
			String apacheExcludeFileContent = new String(FileAccessUtil.getFileAsByteArray(apacheConfExcludeTemplate));
			// When the SingleTokenHandling schedule exists, no swap is tried at all, but the block
			// flags below are still set.
			if (!singleTokenSchedulerPresent()) {
				String serverMigrationAuthFileSwapTaskVariable =  com.adventnet.sym.server.util.SecurityUtil.getSecurityParameter("server_migration_auth_file_swap_task");
				if (this.isServerMigrationAuthFileSwapSchedulerPresent()) {
					// With a migration schedule, the swap happens only after that task has
					// recorded "true", which it does at the end of its run. Example: flag "true"
					// and no marker in either template means swap; flag null means wait and let
					// the migration task swap.
					if ((serverMigrationAuthFileSwapTaskVariable != null) && serverMigrationAuthFileSwapTaskVariable.equalsIgnoreCase("true") && !nginxExcludeFileContent.contains("#AgentUpgrade") && !apacheExcludeFileContent.contains("#AgentUpgrade")) {
						swapAuthUpgradeAndConfFiles();
						Logger.getLogger("AgentServerAuthLogger").log(Level.INFO, "Executing AgentMstAccessBlockTask ServerMigrationAuthFileSwapTask is scheduled and not yet swapped to be authenticated.Now Swapping Auth files");
					} else {
						Logger.getLogger("AgentServerAuthLogger").log(Level.INFO, "Executing AgentMstAccessBlockTask seems ServerMigrationAuthFileSwapTask is scheduled and not yet executed hence files are not swapped and non authenticated");
					}
				} else if (!nginxExcludeFileContent.contains("#AgentUpgrade") && !apacheExcludeFileContent.contains("#AgentUpgrade")) {
					Logger.getLogger("AgentServerAuthLogger").log(Level.INFO, "Executing AgentMstAccessBlockTask seems Server is not migrated");
					swapAuthUpgradeAndConfFiles();
				}
			}
			// These flags are reached only if nothing above threw. ServerMigrationAuthFileSwapTask
			// swaps its files only after both are "true".
			SyMUtil.updateServerParameter("agent_comm_access_block", "true");
			SyMUtil.updateServerParameter("ds_comm_access_block", "true");

		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception occured in AgentMstAccessBlockTask", e);
		}
	}

	private boolean singleTokenSchedulerPresent() {
		return ApiFactoryProvider.getSchedulerAPI().isScheduleCreated("SingleTokenHandling");
	}

	private boolean isServerMigrationAuthFileSwapSchedulerPresent() {
		return ApiFactoryProvider.getSchedulerAPI().isScheduleCreated("ServerMigrationAuthFileSwap");
	}

	/**
	 * Swaps each exclude template with its active counterpart, first the plain one and then the
	 * SSL one. Each newly active template is then copied into nginxCustom, so both directories
	 * hold the same content.
	 */
	private void swapAuthUpgradeAndConfFiles()
			throws Exception {
		String serverHome = WebServerUtil.getServerHomeCanonicalPath();
		String nginxConfTemplate = serverHome + File.separator + "nginx" + File.separator + "conf" + File.separator + "nginx.conf.template";
		String nginxCustomConfTemplate = serverHome + File.separator + "nginxCustom" + File.separator + "conf" + File.separator + "nginx.conf.template";
		String nginxConfExcludeTemplate = serverHome + File.separator + "conf" + File.separator + "AuthUpgrade" + File.separator + "nginx.conf.template";

		String nginxsslConfTemplate = serverHome + File.separator + "nginx" + File.separator + "conf" + File.separator + "nginx-ssl.conf.template";
		String nginxCustomsslConfTemplate = serverHome + File.separator + "nginxCustom" + File.separator + "conf" + File.separator + "nginx-ssl.conf.template";
		String nginxsslExcludeTemplate = serverHome + File.separator + "conf" + File.separator + "AuthUpgrade" + File.separator + "nginx-ssl.conf.template";
		String wsModTimeFilePath = serverHome + File.separator + "conf" + File.separator + "ws.modtime";
		FileUtil.swapFiles(nginxConfExcludeTemplate, nginxConfTemplate);
		FileUtil.copy(serverHome, nginxConfTemplate, nginxCustomConfTemplate, null);

		FileUtil.swapFiles(nginxsslExcludeTemplate, nginxsslConfTemplate);
		FileUtil.copy(serverHome, nginxsslConfTemplate, nginxCustomsslConfTemplate, null);
		// Checked first because Files.delete throws when the file does not exist.
		if (Files.exists(Paths.get(wsModTimeFilePath))) {
			Files.delete(Paths.get(wsModTimeFilePath));
		}
	}
}
