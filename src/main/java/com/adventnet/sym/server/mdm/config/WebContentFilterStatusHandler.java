package com.adventnet.sym.server.mdm.config;

import com.me.devicemanagement.framework.server.csv.CSVImportStatusHandler;
import com.me.devicemanagement.framework.server.csv.CSVProcessor;

/**
 * The CSV imports of the URL list of a web content filter payload (operation "WebContentFilter"): the file's
 * URLs are checked and kept by WebContentFilterCSVProcessor and written to the payload by
 * WebContentFilterCSVTask, with the payload settings the request staged.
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
        return WebContentFilterCSVProcessor.OPERATION_LABEL.equals(operation) ? "com.adventnet.sym.server.mdm.config.WebContentFilterCSVTask" : null;
    }
}
