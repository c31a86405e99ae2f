package com.adventnet.sym.server.mdm.config;

import com.me.devicemanagement.framework.server.csv.CSVImportStatusHandler;
import com.me.devicemanagement.framework.server.csv.CSVProcessor;

/**
 * The CSV imports of the URL list of a web content filter payload (operation "WebContentFilter"): the file's
 * URLs are checked and kept by WebContentFilterCSVProcessor. The task that would write them to the payload, and
 * the payload's URL list (its form bean, WebContentFilterPolicyFormBean), are not in these sources, so the
 * operation names no task and its files are refused.
 */
public class WebContentFilterStatusHandler extends CSVImportStatusHandler {

    private static WebContentFilterStatusHandler handler = null;

    protected WebContentFilterStatusHandler() {
    }

    public static synchronized WebContentFilterStatusHandler getInstance() {
        if (handler == null) {
            handler = new WebContentFilterStatusHandler();
        }
        return handler;
    }

    @Override
    protected CSVProcessor getCSVProcessor(String operation) {
        return WebContentFilterCSVProcessor.OPERATION_LABEL.equals(operation) ? new WebContentFilterCSVProcessor() : null;
    }

    @Override
    protected String getCSVTaskClass(String operation) {
        return null;
    }
}
