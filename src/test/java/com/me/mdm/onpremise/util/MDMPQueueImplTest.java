/*
 * The sanitized helper sets fileName on a DCQueueData, runs sanitizeFileNameForPathTraversal on it
 * and returns the resulting name. The test checks which names are kept and which are replaced.
 */
package com.me.mdm.onpremise.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.devicemanagement.framework.server.queue.DCQueueData;

import org.junit.jupiter.api.Test;

/** A queued file name that climbs out of the queue folder is replaced before the data is queued. */
class MDMPQueueImplTest {

    private static String sanitized(String fileName) {
        DCQueueData queueData = new DCQueueData();
        queueData.fileName = fileName;
        new MDMPQueueImpl().sanitizeFileNameForPathTraversal(queueData);
        return queueData.fileName;
    }

    @Test
    void traversingNamesAreReplacedAndPlainNamesKept() {
        assertEquals("1702-apple-checkin.txt", sanitized("1702-apple-checkin.txt"));
        // Folders with no parent step are kept as they are.
        assertEquals("mdm/queue/data.txt", sanitized("mdm/queue/data.txt"));
        // Two dots inside a name are not a parent step, so the name is kept.
        assertEquals("a..b.txt", sanitized("a..b.txt"));

        // Parent steps with forward slashes or backslashes, at the start or in the middle, are all
        // replaced. Only the MDMPQueue- prefix and the .txt suffix of the new name are checked.
        for (String bad : new String[]{"../../etc/passwd", "queue/../../x.txt", "..\\conf\\x.txt"}) {
            String name = sanitized(bad);
            assertTrue(name.startsWith("MDMPQueue-") && name.endsWith(".txt"), bad + " gave " + name);
        }
    }
}
