/*
 * A scheduled task that, after a server migration, swaps the active web-server templates with the
 * AuthUpgrade exclude templates so that access goes through authentication. If an
 * AgentServerMstAccessBlock schedule exists, it waits until that task has set both
 * comm_access_block flags. It then swaps unless both exclude templates already contain the
 * #AgentUpgrade marker. Otherwise it swaps as soon as either template lacks the marker. At the end
 * it records server_migration_auth_file_swap_task as "true", which AgentMstAccessBlockTask reads.
 */
package com.me.galderel.server.authentication.task;

import com.adventnet.sym.server.util.SecurityUtil;
import com.adventnet.sym.server.util.SyMUtil;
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

public class ServerMigrationAuthFileSwapTask implements SchedulerExecutionInterface {
	Logger logger = Logger.getLogger("AgentServerAuthLogger");

	@Override
	public synchronized void executeTask(Properties props) {
		this.logger.log(Level.INFO, "Executing ServerMigrationAuthFileSwapTask");
		try {
			String serverHome = WebServerUtil.getServerHomeCanonicalPath();
			String nginxConfExcludeTemplate = serverHome + File.separator + "conf" + File.separator + "AuthUpgrade" + File.separator + "nginx.conf.template";
			String apacheConfExcludeTemplate = serverHome + File.separator + "conf" + File.separator + "AuthUpgrade" + File.separator + "httpd.conf.template.exclude";
			String nginxConfExcludeFileContent = new String(FileAccessUtil.getFileAsByteArray(nginxConfExcludeTemplate));
			String apacheConfExcludeFileContent = new String(FileAccessUtil.getFileAsByteArray(apacheConfExcludeTemplate));
			String isAgentBlockMessageTaskExecuted = SyMUtil.getServerParameter("agent_comm_access_block");
			String isDSBlockMessageTaskExecuted = SyMUtil.getServerParameter("ds_comm_access_block");
			if (ApiFactoryProvider.getSchedulerAPI().isScheduleCreated("AgentServerMstAccessBlock")) {
				// Both flags must be exactly "true", ignoring case; a null or any other value on
				// either one takes the waiting branch.
				if ((isAgentBlockMessageTaskExecuted != null) && isAgentBlockMessageTaskExecuted.equalsIgnoreCase("true") && (isDSBlockMessageTaskExecuted != null) && isDSBlockMessageTaskExecuted.equalsIgnoreCase("true")) {
					// The marker must be in both templates for the swap to count as already done.
					// If only one has it, the files are swapped again.
					if (nginxConfExcludeFileContent.contains("#AgentUpgrade") && apacheConfExcludeFileContent.contains("#AgentUpgrade")) {
						this.logger.log(Level.INFO, "AgentMstAccessBlockTask is already executed Files are already swapped");
					} else {
						swapAuthUpgradeAndConfFiles();
						this.logger.log(Level.INFO, "AgentMstAccessBlockTask is already executed and Files are not swapped. Now swapped and authentication enabled for access files");
					}
				} else {
					this.logger.log(Level.INFO, "AgentMstAccessBlockTask is not executed.Waiting for AgentMstAccessBlockTask to execute and swap files");
				}
			} else if (!nginxConfExcludeFileContent.contains("#AgentUpgrade") || !apacheConfExcludeFileContent.contains("#AgentUpgrade")) {
				swapAuthUpgradeAndConfFiles();
				this.logger.log(Level.INFO, "AuthUpgrade Files are Swapped. Now all access files are authenticated");
			}
			// Set on every path that does not throw, including the waiting branch. That lets
			// AgentMstAccessBlockTask do the swap itself once it runs.
			SecurityUtil.updateSecurityParameter("server_migration_auth_file_swap_task", "true");
		} catch (Exception e) {
			this.logger.log(Level.SEVERE, "Exception caught while executing ServerMigrationAuthFileSwapTask task", e);
		}
		this.logger.log(Level.INFO, "ServerMigrationAuthFileSwapTask Executed");
	}

	/**
	 * Swaps the plain and the SSL exclude templates with the active ones and copies the result
	 * into nginxCustom.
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
		// Runs only when a swap actually happens.
		com.me.galderel.server.util.SecurityUtil.disableDSAuthUpgrade(false);
		// Checked first because Files.delete throws when the file is missing.
		if (Files.exists(Paths.get(wsModTimeFilePath))) {
			Files.delete(Paths.get(wsModTimeFilePath));
		}
	}
}
