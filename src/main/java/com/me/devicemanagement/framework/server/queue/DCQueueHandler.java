package com.me.devicemanagement.framework.server.queue;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The server's processing queues by name. The processor of each queue is named in dc-queues.properties beside
 * this class (queue name = processor class); a queue is made on first use.
 */
public class DCQueueHandler {

    private static final String QUEUES_FILE = "dc-queues.properties";

    private static final Map<String, DCQueue> QUEUES = new ConcurrentHashMap<>();

    private static Properties processors = null;

    private static synchronized Properties processors() {
        if (processors == null) {
            Properties props = new Properties();
            try (InputStream in = DCQueueHandler.class.getResourceAsStream(QUEUES_FILE)) {
                if (in != null) {
                    props.load(in);
                }
            } catch (IOException ex) {
                throw new IllegalStateException("Unable to read " + QUEUES_FILE, ex);
            }
            processors = props;
        }
        return processors;
    }

    /**
     * The queue of that name; a name without a processor is refused.
     */
    public static DCQueue getQueue(String queueName) {
        return QUEUES.computeIfAbsent(queueName, name -> {
            String processorClass = processors().getProperty(name);
            if (processorClass == null) {
                throw new IllegalArgumentException("No processor is set for queue " + name);
            }
            DCQueueMetaData metaData = new DCQueueMetaData();
            metaData.queueName = name;
            metaData.processorClassName = processorClass.trim();
            try {
                DCQueueDataProcessor processor = (DCQueueDataProcessor) Class.forName(metaData.processorClassName).getDeclaredConstructor().newInstance();
                return new DCQueue(metaData, processor);
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("Unable to create the processor of queue " + name, ex);
            }
        });
    }

    /** The names of the queues made so far. */
    public static java.util.Set<String> getQueueNames() {
        return new java.util.TreeSet<>(QUEUES.keySet());
    }

    public static void addToQueue(String queueName, DCQueueData qData) {
        getQueue(queueName).addToQueue(qData);
    }

    /**
     * Adds the item with the content as its data: text, or what a reader gives (the reader is read to its end and
     * closed; one that gives nothing leaves the data the item already carries).
     */
    public static void addToQueue(String queueName, DCQueueData qData, Object content) {
        if (content instanceof Reader) {
            StringBuilder text = new StringBuilder();
            try (Reader reader = (Reader) content) {
                char[] buffer = new char[4096];
                int read;
                while ((read = reader.read(buffer)) != -1) {
                    text.append(buffer, 0, read);
                }
            } catch (IOException ex) {
                throw new UncheckedIOException("Unable to read the data for queue " + queueName, ex);
            }
            content = text.length() == 0 && qData.queueData != null ? qData.queueData : text.toString();
        }
        qData.queueData = content;
        getQueue(queueName).addToQueue(qData);
    }

    /** The items of the queue added and not yet processed; 0 for a queue not yet used. */
    public long getMemoryCount(String queueName) {
        DCQueue queue = QUEUES.get(queueName);
        return queue == null ? 0 : queue.getMemoryCount();
    }
}
