/*
 * Deletes files in the dc-queue folders whose creation time is more than three months before the
 * moment the task object was built. preChecks walks the whole dc-queue tree and lets the task run
 * only if at least one such regular file exists. processTask reads the DCQueueMetaData rows and
 * skips the DCQueueDummyTable queue. Each remaining queue's folder goes to a FileProcessor, with
 * matches as the file filter and deleteFile as the per-file action. Per-table delete counts and a
 * failure reason go to the shared maintenance tracking data.
 */
package com.me.dcop.maintenance.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dcop.maintenance.metrack.MaintenanceMETrackData;
import com.me.dcop.maintenance.metrack.MaintenanceMETrackDataHandler;
import com.me.devicemanagement.onpremise.server.fileaccess.FileProcessor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

public class QueueJunkFilesCleanUp extends MultiThreadedMaintenanceTask {

	public static Logger logger = Logger.getLogger(QueueJunkFilesCleanUp.class.getName());
	/**
	 * Fixed when the instance is constructed, so preChecks and processTask compare against the
	 * same cutoff.
	 */
	private final Instant thresholdTime = LocalDateTime.now().minusMonths(3).atZone(ZoneId.systemDefault()).toInstant();

	@Override
	public Boolean preChecks() {
		Path start = Paths.get(System.getProperty("server.home"), "webapps", "DesktopCentral", "dc-queue");
		boolean hasOlderFile = false;
		try {
			// Depth Integer.MAX_VALUE searches every subfolder, and findFirst stops at the first
			// match; if the walk throws, for example because dc-queue is missing, the result stays
			// false and the task is skipped.
			try (Stream<Path> stream = Files.find(start, Integer.MAX_VALUE, this::matches)) {
				hasOlderFile = stream.findFirst().isPresent();
			}
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Error while getting list of files ", e);
		}
		return hasOlderFile;
	}

	@Override
	public void processTask() {
		MaintenanceMETrackData maintenanceMETrackData = MaintenanceMETrackDataHandler.getMaintenanceMETrackData();
		String taskFailureReason = "-";
		try {
	        SelectQuery selectQuery = new SelectQueryImpl(new Table("DCQueueMetaData"));
        	selectQuery.addSelectColumns(Arrays.asList(Column.getColumn("DCQueueMetaData", "Q_METADATA_ID"),
        			Column.getColumn("DCQueueMetaData", "QUEUE_NAME"),
					Column.getColumn("DCQueueMetaData", "QUEUE_TABLE_NAME")));
        	DataObject dataObject = DataAccess.get(selectQuery);
        	Iterator<Row> iterator = dataObject.getRows("DCQueueMetaData");
        	while (iterator.hasNext()) {
        		Row row = iterator.next();
    			String queueName = (String) row.get("QUEUE_NAME");
    			String queueTable = (String) row.get("QUEUE_TABLE_NAME");
    			// The comparison ignores case; a null QUEUE_TABLE_NAME throws here, which ends the
    			// loop and is recorded as the failure reason.
    			if (queueTable.equalsIgnoreCase("DCQueueDummyTable")) {
    				continue;
    			}
    			logger.log(Level.INFO, "Starting to delete files under the {0} directory", queueName);
    			// The folder comes from QUEUE_NAME, while the tracking key below uses
    			// QUEUE_TABLE_NAME.
    			Path folderPath = Paths.get(System.getProperty("server.home"), "webapps", "DesktopCentral", "dc-queue",
						queueName);
				FileProcessor processor = new FileProcessor(folderPath, this::matches, this::deleteFile, logger);
				int noOfFilesDeleted = processor.processFiles();
				logger.log(Level.INFO, "Number of files deleted from {0} is {1}", new Object[] {queueName, noOfFilesDeleted});
				// Queues with nothing deleted are not recorded.
				if(noOfFilesDeleted>=1) {
					maintenanceMETrackData.addQueueJunkFileData(queueTable, noOfFilesDeleted);
				}
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Error while QueueJunkFilesCleanUp", e);
			taskFailureReason = e.getMessage();
		} finally {
			try {
				// Stays "-" when every queue was processed without an exception reaching the
				// catch.
				maintenanceMETrackData.addTaskFailureReason(QueueJunkFilesCleanUp.class.getSimpleName(), taskFailureReason);
			}catch(Exception e){
				logger.log(Level.WARNING,"Exception in adding maintenanceMETrackData",e);
			}
		}
	}

	@Override
	public void postChecks() {
	}

	@Override
	public void interruptHandling() {
	}

	private boolean matches(Path path, BasicFileAttributes attrs) {
		if (attrs.isRegularFile()) {
			// Age is judged by creation time, not last-modified time; directories and other
			// non-regular entries never match.
			Instant creationTime = attrs.creationTime().toInstant();
			return creationTime.isBefore(thresholdTime);
		}
		return false;
	}

	private void deleteFile(Path file, AtomicInteger counter, Logger logger) {
		try {
			// Only files actually removed are counted, so a file that vanished first adds nothing.
			// An IOException is logged for that file alone and does not stop the others.
			if (Files.deleteIfExists(file)) {
				logger.log(Level.INFO, "Deleted: {0}", file.getFileName());
				counter.incrementAndGet();
			}
		} catch (IOException e) {
			logger.log(Level.SEVERE, e, () -> "Exception while deleting "+ file.getFileName());
		}
	}

}
