package com.adventnet.sym.server.credentialuuid.task;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.credentialuuid.CredentialUUIDMigrationUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.framework.server.util.DateTimeUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Regenerates config XMLs in batches, one batch per scheduled run. Progress is kept in a JSON file
 * under server.home/conf, so later runs continue where the last one stopped.
 */
public class ConfigXMLRegenerationTask implements SchedulerExecutionInterface{

	private static final String sourceClass = ConfigXMLRegenerationTask.class.getName();

	private final Logger configLogger = Logger.getLogger("ConfigLogger");


	@Override
	public void executeTask(Properties properties) {
		/*
		 * 1.Get Boolean value for DCM policy - if yes then regenerate it
		 * 2.Get Boolean value for SD Settings - reGenerateSDXMLs
		 * 3.Get no of Execution to be perform
		 * 4.Regenerate a batch of configs and move them from the unprocessed to the processed list in the JSON file
		 * 5.When no configs are left, remove the scheduler and the JSON file
		 * */
		final String sourceMethod = "executeTask";
		configLogger.info(sourceClass+" : "+sourceMethod+"::**********ConfigXMLRegeneration Task**************");
		try {
			CredentialUUIDMigrationUtil credentialUUIDMigrationUtil = new CredentialUUIDMigrationUtil();
			String isDCPFilesNeedToGenerate = SyMUtil.getSyMParameter("isDCPFilesNeedToGenerate");
			// When this branch runs, the SD and config XML steps are skipped until a later run.
			// The parameter is deleted only after generation succeeds, so a failure retries on the
			// next run.
			if(isDCPFilesNeedToGenerate != null && isDCPFilesNeedToGenerate.equals("true") && !CustomerInfoUtil.isSAS() && !CustomerInfoUtil.getInstance().isMSP()){
				credentialUUIDMigrationUtil.generateDCMPolicyFiles();
				SyMUtil.deleteSyMParameter("isDCPFilesNeedToGenerate");
			}else{
				String regenerateSDSettings = SyMUtil.getSyMParameter("regenerateSDSettings");
				if (regenerateSDSettings != null && regenerateSDSettings.equals("true")) {
					credentialUUIDMigrationUtil.reGenerateSDXMLs();
					SyMUtil.deleteSyMParameter("regenerateSDSettings");
				}
				String isConfigXMLNeedToGenerate = SyMUtil.getSyMParameter("isConfigXMLNeedToGenerate");
				if (isConfigXMLNeedToGenerate != null && isConfigXMLNeedToGenerate.equals("true")) {
					final String jsonFilename = "tempUUIDMigrationJson.json";
					final String jsonPath = System.getProperty("server.home").concat(File.separator).concat("conf")
							.concat(File.separator).concat(jsonFilename);
					boolean isExist = ApiFactoryProvider.getFileAccessAPI().isFileExists(jsonPath);
					// The file is created only once. Its createdDate stays fixed and sets the
					// 90-day deadline used for batch sizing.
					if (!isExist) {
						ArrayList<Long> collIds = credentialUUIDMigrationUtil.getCollectionIDsUsingCredentialID();
						JSONObject jsonObj = new JSONObject();
						jsonObj.put("unprocessedCollections", collIds);
						jsonObj.put("processedCollections", new ArrayList<>());
						jsonObj.put("lastProcessed", DateTimeUtil.dateString());
						jsonObj.put("createdDate", DateTimeUtil.dateString());
						ApiFactoryProvider.getFileAccessAPI().writeFile(jsonPath,
								jsonObj.toString().getBytes(StandardCharsets.UTF_8));
						configLogger.log(Level.INFO, "ConfigXMLRegenerationTask : JSON File Already Exist !");
					}
					final String collectionIDDetails = ApiFactoryProvider.getFileAccessAPI()
							.readFileIntoString(jsonPath);
					// An empty file ends the run, and the scheduler and the parameter are both
					// left in place.
					if (collectionIDDetails == null || collectionIDDetails.isEmpty()) {
						configLogger.log(Level.INFO, "File is not present " + jsonPath);
						return;
					}
					final JSONObject jsonObject = new JSONObject(collectionIDDetails);

					ArrayList<Long> unprocessedCollections = credentialUUIDMigrationUtil
							.convertJSONArrayToArrayList((JSONArray) jsonObject.get("unprocessedCollections"));
					int noOfRegeneration = getNoOfConfigToBeProcessed(jsonObject, unprocessedCollections.size());
					// The sublist is copied because unprocessedCollections is replaced by a new
					// list below.
					ArrayList<Long> collIDs = new ArrayList<Long>(unprocessedCollections.subList(0, noOfRegeneration));

					// Regeneration runs before the file is rewritten, so if it throws, the same
					// batch is attempted again on the next run.
					credentialUUIDMigrationUtil.regenerateConfigXMLs(collIDs);

					// Updating JSON file
					ArrayList<Long> processedCollections = credentialUUIDMigrationUtil
							.convertJSONArrayToArrayList((JSONArray) jsonObject.get("processedCollections"));
					processedCollections.addAll(collIDs);
					unprocessedCollections = new ArrayList<Long>(unprocessedCollections.subList(noOfRegeneration,
							unprocessedCollections.size()));

					jsonObject.put("unprocessedCollections", unprocessedCollections);
					jsonObject.put("processedCollections", processedCollections);
					jsonObject.put("lastProcessed", DateTimeUtil.dateString());

					// Once nothing is left, the scheduler, the file and the parameter are all
					// removed, so the task stops running.
					if (unprocessedCollections.size() > 0) {
						ApiFactoryProvider.getFileAccessAPI().writeFile(jsonPath,
								jsonObject.toString().getBytes(StandardCharsets.UTF_8));
						configLogger.log(Level.INFO,
								sourceClass + " : " + sourceMethod
										+ "::ConfigXMLRegenerationTask : Regenerated XMLs and updated JSON.");
					} else {
						// Removing file.
						ApiFactoryProvider.getSchedulerAPI().removeScheduler("ConfigXMLRegenerationTask");
						ApiFactoryProvider.getFileAccessAPI().deleteFile(jsonPath);
						SyMUtil.deleteSyMParameter("isConfigXMLNeedToGenerate");
						configLogger.log(Level.INFO,
								sourceClass + " : " + sourceMethod
										+ "::ConfigXMLRegenerationTask : Regeneration completed deleting scheduler and JSON file.");
					}
				}
			}
		}
		catch (Exception ex) {
			// Errors are only logged and the scheduler is kept, so the next run retries from the
			// last saved file.
			configLogger.severe(sourceClass+" : "+sourceMethod+"::Unable to perform daily Configuration XML Regeneration Tasks"+ex);
		}
	}
	
	/*
	 * 1.Calculate how many days left, -> (90 - (lastProcessed - createdDate))
	 * this needs to be in days only
	 * 2.Then calculate each batch or records need to be processed
	 * 3.If no of days left is zero or less then convert all the records
	 * */
	private int getNoOfConfigToBeProcessed(JSONObject collectionIDDetails, int size) throws Exception {
		Date createdDate = DateTimeUtil.getDateFromString((String) collectionIDDetails.get("createdDate"), "yyyy-MM-dd");
		Date lastProcessed = DateTimeUtil.getDateFromString((String) collectionIDDetails.get("lastProcessed"), "yyyy-MM-dd");
		// lastProcessed still holds the previous run's date here, because it is updated after this
		// call. For example, 40 days in leaves 50 days. With 6000 remaining, 6000/50 = 120 per
		// run, while 5000 remaining gives exactly 100. The long division truncates before
		// Math.round is applied.
		long diffdays = (90l - (((lastProcessed.getTime() - createdDate.getTime())) / (1000l * 60 * 60 * 24)));
		// Past the deadline, every remaining collection is processed in this run. Because diffdays
		// is positive in the other branches, the division below never divides by zero.
		if(diffdays <= 0) { // All the records need to be processed today.
			return size;
		}else if(size > 100 && (size / diffdays > 100)){ //Need to process more than 100 records per day.
			return Math.round(size / diffdays);
		} else { // need to process only 100 records per day.
			// At most 100 per run, or fewer when fewer remain. For example, 150 remaining with 90
			// days left gives 100.
			return (size < 100 ? size : 100);
		}
	}
	
}
