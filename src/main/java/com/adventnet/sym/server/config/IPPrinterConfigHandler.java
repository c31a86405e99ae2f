package com.adventnet.sym.server.config;

import java.util.Properties;

/**
 * Handles IP printer configuration collections (UploadedFilesConfigHandler), their uploaded files kept in ConfigDataItemDCFilesMapping rows.
 */
public class IPPrinterConfigHandler extends UploadedFilesConfigHandler {

    public IPPrinterConfigHandler() {
        super("isIPPrinterConfig", "ConfigDataItemDCFilesMapping");
    }

    public static IPPrinterConfigHandler getInstance() {
        return new IPPrinterConfigHandler();
    }

    /** Whether the request is for this configuration ("isIPPrinterConfig" true). */
    public boolean isIPPrinterConfig(Properties prop) {
        return isConfig(prop);
    }
}
