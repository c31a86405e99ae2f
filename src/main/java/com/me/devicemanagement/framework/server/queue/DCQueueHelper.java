package com.me.devicemanagement.framework.server.queue;

/**
 * Where a queue keeps the payload of its items (a file of the queue's folder, or the server's key-value store)
 * and how it is read back and cleared once the item is processed.
 */
public interface DCQueueHelper {

    /** The payload of the item's file, as text. */
    String readFile(String filePath) throws Exception;

    /** Removes the item's payload; whether it was removed. */
    boolean deleteFile(String filePath);

    /** The item's data as plain text, uncompressed where the queue keeps it compressed; null when it is not. */
    String unCompressString(DCQueueData qData);

    /** Removes the records the queue keeps of the processed item (whose payload is deleted when isFileDeleted). */
    void deleteDBEntry(DCQueueData qData, boolean isFileDeleted, DCQueueMetaData qMetaData);
}
