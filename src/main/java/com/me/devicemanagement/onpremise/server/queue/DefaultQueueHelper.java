package com.me.devicemanagement.onpremise.server.queue;

import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHelper;
import com.me.devicemanagement.framework.server.queue.DCQueueMetaData;
import com.me.devicemanagement.onpremise.server.queue.metrack.MeTrackQueueDetails;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The default place of a queue item's payload: a file of the queue's folder on disk, read as text and deleted
 * once the item is processed. The server's queues hold their items in memory, so a processed item leaves no
 * record behind but its count in the queue tracker.
 */
public class DefaultQueueHelper implements DCQueueHelper {

    private static final Logger LOGGER = Logger.getLogger("DCQueueLogger");

    @Override
    public String readFile(String filePath) throws Exception {
        return new String(Files.readAllBytes(new File(filePath).toPath()), StandardCharsets.UTF_8);
    }

    @Override
    public boolean deleteFile(String filePath) {
        boolean deleted = new File(filePath).delete();
        LOGGER.log(Level.FINE, "Queue file {0} deleted: {1}", new Object[]{filePath, deleted});
        return deleted;
    }

    /** The item's data as it is: the default queue keeps it uncompressed. */
    @Override
    public String unCompressString(DCQueueData qData) {
        return qData.queueData == null ? null : qData.queueData.toString();
    }

    @Override
    public void deleteDBEntry(DCQueueData qData, boolean isFileDeleted, DCQueueMetaData qMetaData) {
        MeTrackQueueDetails.decrementQueueTracker(qMetaData.queueName);
    }
}
