// Stand-in for a headless-browser chart export tool (a renderer, not rebuilt here): runs an export. No headless browser is
// available to this server, so every export fails with an IOException naming the chart it could
// not draw, and the callers take their error path.
package com.phantomjs.export.api;

import java.io.IOException;

public class CustomExportUtil {

    /** Starts the export engine named by COMMANDLOCATION; there is none to start, so it fails. */
    public static void startCustomExport(java.util.Properties settings, String propertyFileLocation) throws IOException {
        throw new IOException("No headless browser is available at " + settings.getProperty("COMMANDLOCATION"));
    }

    public static Object exportFromPhantomjs(CustomExport export) throws IOException {
        throw new IOException("No headless browser is available to render " + export.getModule() + " into " + export.getFileName());
    }
}
