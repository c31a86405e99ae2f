package com.me.devicemanagement.onpremise.server.sensitive.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Filter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Keeps the secret values of the registered SensitiveData sources out of what the server logs
 * from now on: once initiated, every handler of the root logger masks them as "*****" in each
 * record's message.
 */
public class SensitiveDataHandler {

    private static final Logger LOGGER = Logger.getLogger(SensitiveDataHandler.class.getName());
    private static final String MASK = "*****";
    private static final SensitiveDataHandler INSTANCE = new SensitiveDataHandler();

    private final List<SensitiveData> listeners = new ArrayList<>();
    private volatile Set<String> sensitiveValues = Collections.emptySet();
    private final Set<Handler> filteredHandlers = Collections.newSetFromMap(new java.util.WeakHashMap<>());

    public static SensitiveDataHandler getInstance() {
        return INSTANCE;
    }

    public synchronized void addSensitiveDataListener(SensitiveData listener) {
        listeners.add(listener);
    }

    /**
     * Gathers the values of all sources (empty ones and ones shorter than 3 characters are left
     * out, as the clean-up task does) and puts the mask on the root logger's handlers. A source
     * that fails is logged and skipped.
     */
    public synchronized void initiate() {
        // the longest first, so that a value within another is masked only after the one that holds it
        Set<String> values = new TreeSet<>(Comparator.comparingInt(String::length).reversed().thenComparing(Comparator.naturalOrder()));
        for (SensitiveData listener : listeners) {
            try {
                for (Object value : listener.collectDataList()) {
                    if (value != null && value.toString().length() >= 3) {
                        values.add(value.toString());
                    }
                }
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Exception while collecting sensitive data from " + listener.getClass().getName(), e);
            }
        }
        sensitiveValues = values;
        for (Handler handler : Logger.getLogger("").getHandlers()) {
            if (filteredHandlers.add(handler)) {
                handler.setFilter(new MaskingFilter(handler.getFilter()));
            }
        }
        LOGGER.log(Level.INFO, "Sensitive data filter initiated with {0} sources", listeners.size());
    }

    /** The message with every sensitive value replaced by the mask. */
    String mask(String message) {
        String masked = message;
        for (String value : sensitiveValues) {
            if (masked.contains(value)) {
                masked = masked.replace(value, MASK);
            }
        }
        return masked;
    }

    private class MaskingFilter implements Filter {
        private final Filter previous;
        private final SimpleFormatter formatter = new SimpleFormatter();

        MaskingFilter(Filter previous) {
            this.previous = previous;
        }

        @Override
        public boolean isLoggable(LogRecord record) {
            if (record.getMessage() != null && !sensitiveValues.isEmpty()) {
                String message = formatter.formatMessage(record);
                String masked = mask(message);
                if (!masked.equals(message)) {
                    record.setMessage(masked);
                    record.setParameters(null);
                }
            }
            return previous == null || previous.isLoggable(record);
        }
    }
}
