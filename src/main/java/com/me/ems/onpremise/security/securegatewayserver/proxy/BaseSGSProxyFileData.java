package com.me.ems.onpremise.security.securegatewayserver.proxy;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base of the pieces of the secure gateway server's proxy file: each piece names, in filePath, the
 * template under the server's conf/sgs folder whose text it contributes.
 */
public abstract class BaseSGSProxyFileData implements SGSProxyFileData {

    protected static final Logger logger = Logger.getLogger(BaseSGSProxyFileData.class.getName());

    /** Folder of the templates of the primary proxy data (conf/sgs under the server home). */
    protected final String primaryProxyDataBasePath = System.getProperty("server.home") + File.separator + "conf" + File.separator + "sgs" + File.separator;

    /** Folder of the templates of the modules that add to the proxy data. */
    protected final String dynamicModuleBasePath = this.primaryProxyDataBasePath + "dynamicModules" + File.separator;

    /** The template this piece contributes. */
    protected String filePath;

    /**
     * The text of the template at filePath; empty, and logged, when it cannot be read.
     */
    protected String getProxyData() {
        if (this.filePath == null) {
            logger.log(Level.WARNING, "No proxy template set for {0}", this.getClass().getName());
            return "";
        }
        try {
            return new String(Files.readAllBytes(Paths.get(this.filePath)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Cannot read the proxy template " + this.filePath, e);
            return "";
        }
    }
}
