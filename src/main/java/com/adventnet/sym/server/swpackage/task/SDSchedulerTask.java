/*
 * Scheduled job that runs the package cleanup policy as the system user and then refreshes
 * repository checksums. executeTask builds a DCUser from the system user's ids and name and passes
 * it, along with the cleanup settings map, first to the archiving step and then to the deletion
 * step. Each step catches and logs its own exceptions, so a failure in one does not stop the later
 * steps. The checksum refresh runs whether or not cleanup settings exist.
 * sendNotificationForCleanupPkgFiles renders the instance list delPkgsListForNotify into a PDF and
 * mails it to the configured recipients.
 */
package com.adventnet.sym.server.swpackage.task;

import com.adventnet.sym.server.config.CollectionUtil;
import com.adventnet.sym.server.swpackage.SWPackageHandler;
import com.adventnet.sym.server.swpackage.util.SWPackageUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.reports.PDFUtil;
import com.me.dc.configuration.api.v1.util.ScriptRepositoryUtil;
import com.me.dc.softwaredeployment.api.v1.service.PackageService;
import com.me.dc.softwaredeployment.api.v1.util.PackageUtil;
import com.me.dc.softwaredeployment.api.v1.util.SoftwareSettingsUtil;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.devicemanagement.framework.server.mailmanager.MailDetails;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONArray;

public class SDSchedulerTask implements SchedulerExecutionInterface {


	Logger logger = Logger.getLogger("SWDeploymentLogger");
	/**
	 * Used only by the deletion step, to remove package metadata once the packages are out of
	 * trash.
	 */
	private PackageService softwareService = new PackageService();
	/**
	 * Shared per instance and read by the notification method, which empties it right after the
	 * PDF is generated.
	 */
	ArrayList delPkgsListForNotify = new ArrayList();


	@Override
	public void executeTask(Properties properties) {

		try {

			// The system user's id resolves to a login id and then to a name. The resulting DCUser
			// is used for disassociation, trash removal and deletion, and its name is recorded in
			// the event log.
			Long dcUserId = DMUserHandler.getDCSystemUserId();
			Long LoginId = DMUserHandler.getLoginIdForUserId(dcUserId);
			String userName = DMUserHandler.getUserName(LoginId);
			DCUser dcUser = new DCUser();
			dcUser.setUserID(dcUserId);
			dcUser.setLoginID(LoginId);
			dcUser.setName(userName);

			HashMap cleanupDetails = SoftwareSettingsUtil.getPackageCleanupSettingDetails();

			// When the settings are null or empty, both cleanup steps are skipped, but the
			// checksum refresh still runs.
			if (cleanupDetails != null && !cleanupDetails.isEmpty()) {

				logger.log(Level.INFO, "Package Cleanup Policy Started Here!!!");

				// These four flags override whatever the stored settings hold. As a result,
				// deleteMultipleArchivedPackages always sees isDelAllArchivePkg as true when
				// called from here.
				cleanupDetails.put("delExpiredPkgFromConfig", true);
				cleanupDetails.put("delExpiredPkgFromUDT", true);
				cleanupDetails.put("delExpiredPkgFromCG", true);
				cleanupDetails.put("isDelAllArchivePkg", true);

				this.getOlderPkgsForArchive(cleanupDetails, dcUser);

				// Runs after archiving, so the archived-package query sees any packages the
				// previous step just archived.
				this.deleteMultipleArchivedPackages(cleanupDetails, dcUser);
				
		        logger.log(Level.INFO, "Package Cleanup Policy Ended Here!!!");

			} else {
				logger.log(Level.INFO, "Package CleanupDetails Map is Empty");
			}
			
			this.populateChecksumForPkgAndScript();
		}


		catch (Exception e) {
			logger.log(Level.WARNING, "Caught exception in executeTask-SDSchedulerTask:: ", e);
		}

	}


	/**
	 * Package checksums are updated before script checksums. Both calls share one try block, so a
	 * failure in the package update skips the script update.
	 */
	public void populateChecksumForPkgAndScript(){
		try{
			SWPackageUtil.getInstance().packageCheckSumUpdate();
			ScriptRepositoryUtil scriptCs = new ScriptRepositoryUtil();
			scriptCs.scriptCheckSumUpdate();
		}catch (Exception e) {
			logger.log(Level.WARNING, "Caught exception while getting the system params info for updating pkg and script repo checksum:: ", e);
		}
	}

	/**
	 * Collects the packages to archive only when auto-update cleanup is enabled; otherwise the
	 * list stays empty and nothing is archived. Expired packages not already in the auto-update
	 * list are added first, then the auto-update list itself. For example, an auto list [A,B] and
	 * an expired list [B,C] give [C,A,B], with no duplicates.
	 */
	public void getOlderPkgsForArchive(HashMap cleanupDetails, DCUser dcUser) {

		try {

			// If either key is absent, the cast yields null and unboxing at the if throws. The
			// exception is logged by the catch below.
			Boolean isEnableAutoUpdateCleanup = (Boolean)cleanupDetails.get("isEnableAutoUpdateCleanup");
			Integer noOfRecentAutoUpdatePkgs = (Integer)cleanupDetails.get("noOfRecentAutoUpdatePkgs");     

			Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
			ArrayList archivePkgsList = new ArrayList();
			ArrayList olderPkgsListFromAutoSetting = new ArrayList();

			if (customerID == null) {
				customerID = -1L;
			}


			//1.Getting Template Packages List which have AutoUpdate Enabled
			if (isEnableAutoUpdateCleanup) {

				SWPackageHandler pkgHandler = new SWPackageHandler();

				olderPkgsListFromAutoSetting = SWPackageUtil.getInstance().getOlderAutoUpdateEnabledPackagesForCleanup(noOfRecentAutoUpdatePkgs, true);

				// The stored parameter must parse as an integer. A non-numeric value throws
				// NumberFormatException and skips archiving for this run.
				Integer maxDaysForArchivePkgAfterRestore = Integer.parseInt(pkgHandler.getFromSDParams("MAX_DAYS_FOR_ARCHIVE_PKG_AFTER_RESTORE"));
				ArrayList olderPkgsList = PackageUtil.getExpiredPackages(maxDaysForArchivePkgAfterRestore, 0);   
				//1b.Compare Restored Packages List with AutoUpdate Enabled Old Packages List
				for (int iter = 0; iter < olderPkgsList.size(); iter++) {
					// contains compares elements with equals, so the expired list and the
					// auto-update list must hold ids of the same type to match.
					if (!olderPkgsListFromAutoSetting.contains(olderPkgsList.get(iter))) {
						archivePkgsList.add(olderPkgsList.get(iter));
					}
				}

				archivePkgsList.addAll(olderPkgsListFromAutoSetting);
				logger.log(Level.INFO, "AutoUpdate Enabled-Older Template Packages List::{0} ", new Object[]{archivePkgsList});
			}


			if (archivePkgsList != null && !archivePkgsList.isEmpty()) {
				//Move the Template & Software Packages to Archive State
				movePackagesToArchiveState(cleanupDetails, archivePkgsList, dcUser);

			}


		} catch (Exception e) {
			logger.log(Level.WARNING, "Caught exception in removeOlderAutoUpdateTemplatePkgs:: ", e);
		}

	}


	/**
	 * Disassociation from configurations and trash happens first. Packages are marked archived
	 * only if that call reports success and the map's PKGS entry is non-empty.
	 */
	public void movePackagesToArchiveState(HashMap cleanupDetails, ArrayList olderPkgsList, DCUser dcUser) {
		try {
			SWPackageHandler pkgHandler = new SWPackageHandler();
			HashMap olderPkgsMap = SWPackageUtil.getInstance().getPackagesListForArchive(olderPkgsList, cleanupDetails);
			boolean removedStatus = CollectionUtil.disassociatePackagesFromConfigUDTSSPTrash(olderPkgsMap, dcUser);

			ArrayList archivePkgsList = (ArrayList) olderPkgsMap.get("PKGS");

			if (removedStatus) {
				if (archivePkgsList != null && !archivePkgsList.isEmpty()) {
					String pkgNames = pkgHandler.addPackagesToArchivedState(archivePkgsList);
					// An empty names string means nothing was archived, so no event is recorded.
					if (!pkgNames.equalsIgnoreCase("")) {
						DCEventLogUtil.getInstance().addEvent(602, dcUser.getName(), null, "dc.sd.packageleanup.archived.packages", pkgNames, true);
					}
				}
			}


		} catch (Exception e) {
			logger.log(Level.WARNING, "Caught exception in movePackagestoArchiveState:: ", e);
		}
	}

	/**
	 * Deletion needs both flags true. Packages are first removed from trash; metadata is deleted
	 * only if that removal reports success and returns non-empty names. The event is logged only
	 * when the metadata deletion status equals success, ignoring case.
	 */
	public void deleteMultipleArchivedPackages(HashMap cleanupDetails, DCUser dcUser) {
		try {
			Boolean isEnableAutoUpdateCleanup = (Boolean)cleanupDetails.get("isEnableAutoUpdateCleanup");
			Boolean isDelAllArchivePkg = (Boolean)cleanupDetails.get("isDelAllArchivePkg");
			Integer maxDaysForAllArchivePkg = (Integer)cleanupDetails.get("maxDaysForAllArchivePkg");

			// Falls back to -1 when there is no default customer; this id is passed to
			// deleteMultiplePackages.
			Long customerID = CustomerInfoUtil.getInstance().getDefaultCustomer();
			if (customerID == null) {
				customerID = -1L;
			}
			if (isEnableAutoUpdateCleanup && isDelAllArchivePkg) {
				SWPackageHandler pkgHandler = new SWPackageHandler();
				//Delete all Older Archive Packages after specified days
				ArrayList deletePkgsList = PackageUtil.getExpiredPackages(maxDaysForAllArchivePkg, 1);

				String pkgNames="";

				if (deletePkgsList != null && !deletePkgsList.isEmpty()) {
					//Remove the archived packages from trash
					HashMap trashRemovalStatus = pkgHandler.removeArchivedPackagesFromTrash(deletePkgsList, dcUser);
					pkgNames=(String)trashRemovalStatus.get("pkgNames");
					// The trash-removal result must contain both a status and a pkgNames entry; if
					// status is null, unboxing throws into the catch.
					boolean removedStatus = (Boolean) trashRemovalStatus.get("status");

					if (removedStatus && !pkgNames.equalsIgnoreCase("")) {
						//After Removal from DB//File,Now we can delete directly from Meta Data
						HashMap statusMap = softwareService.deleteMultiplePackages(deletePkgsList, customerID, dcUser);
						String status = (String)statusMap.get("status");
						if (status.equalsIgnoreCase("success")) {
							logger.log(Level.INFO, "Archived Packages Have Been Deleted Successfully::{0} ", new Object[]{deletePkgsList});
							DCEventLogUtil.getInstance().addEvent(602, dcUser.getName(), null, "dc.sd.packageleanup.deleted.packages",pkgNames, true);
						}    

					}
				}
			}



		} catch (Exception e) {
			logger.log(Level.WARNING, "Caught exception in deleteMultipleArchivedPackages:: ", e);
		}
	}

	/**
	 * Builds the recipient string, turns the pending package list into a PDF, and mails it as an
	 * attachment. Nothing happens unless notifications are enabled and the pending list is
	 * non-empty.
	 */
	public void sendNotificationForCleanupPkgFiles(HashMap cleanupDetails, DCUser dcUser) {

		ArrayList pkgNamesList = new ArrayList();
		try {
			Boolean isEnableNotification = (Boolean)cleanupDetails.get("isEnableNotification");
			String strToAddress = "";

			Integer maxDaysForAllArchivePkg = (Integer)cleanupDetails.get("maxDaysForAllArchivePkg");
			if (isEnableNotification) {
				// Join the configured recipient addresses with commas
				JSONArray emailJsonArr = (JSONArray) cleanupDetails.get("emailAddress");
				// A comma is appended after every address except the last, so ["x","y","z"]
				// becomes "x,y,z". A null array throws into the catch.
				for(int iter = 0; iter< emailJsonArr.size() ; iter++) {
					String strToAddressTemp = emailJsonArr.get(iter).toString();
					if(iter<emailJsonArr.size()-1) {
						strToAddress = strToAddress+strToAddressTemp+",";
					}else {
						strToAddress = strToAddress+strToAddressTemp;
					}
				}

				if (delPkgsListForNotify != null && !delPkgsListForNotify.isEmpty()) {

					// The file name is fixed, so each run overwrites the report left by the
					// previous one.
					String destinationFolder = SyMUtil.getInstallationDir() + File.separator+"SWTemp"+File.separator;
					String pdfFile = destinationFolder + "Archived_Packages_Report.pdf";

					Boolean isGenerated = PDFUtil.generatePDFForPkgCleanup(delPkgsListForNotify, pdfFile);
					// The list is emptied whether or not generation succeeded or the mail is sent,
					// so the same packages are not reported twice.
					delPkgsListForNotify.clear();

					if(isGenerated) {

						String mailSubject="Package Removal Notification - Endpoint Central";
						String regards = "Endpoint Central";

						String mailContent = "<p style=\"font-size: 14px;\">Hello,<br/><br/>&nbsp;&nbsp;&nbsp;Software packages under archived folder will be removed permanently in 2 days. Verify once before removing it. Please find the report of the same in the attachment.</p><br/><p style=\"font-size: 14px;\">Regards,<br/>"+regards+"<br/></p>\n" +
								"<br/><p style=\"margin-top: -1%;font: 13px Lato;color: #8a6e6e;\"><i>Note: This is an auto-generated email, please do not reply to this.</i></p></br>";

						Hashtable<String, String> mailSenderDetails = ApiFactoryProvider.getMailSettingAPI().getMailSenderDetails();

						String fromName = mailSenderDetails.get("mail.fromName");              

						String fromAddress =mailSenderDetails.get("mail.fromAddress");

						// If the sender address or the recipient string is empty, no mail is sent
						// and the PDF is left in place.
						if(fromAddress == null || fromAddress.equalsIgnoreCase("") || strToAddress == null || strToAddress.equalsIgnoreCase("")){
							logger.log(Level.INFO,"From or To Mail Address is Empty" );
						}
						else{

							MailDetails mailDetails = new MailDetails(fromAddress,strToAddress);
							mailDetails.bodyContent=mailContent;
							mailDetails.senderDisplayName = fromName;
							mailDetails.subject = mailSubject;
							mailDetails.attachment= new String[] { pdfFile};

							ApiFactoryProvider.getMailSettingAPI().sendMail(mailDetails);

							// The PDF is removed only after sendMail returns. An exception from
							// sendMail skips this deletion.
							FileAccessUtil.deleteFile(pdfFile);
						}


					}

				}
			}
		}
		catch (Exception e) {
			logger.log(Level.WARNING, "Caught exception in sendNotificationForCleanupPkgFiles:: ", e);
		}
	}

}
