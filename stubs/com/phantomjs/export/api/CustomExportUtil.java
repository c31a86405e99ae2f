// Stand-in for a headless-browser chart export tool (a renderer, not rebuilt here): runs an export. No headless browser is
// available to this server, so every export fails with an IOException naming the chart it could
// not draw, and the callers take their error path.
package com.phantomjs.export.api;

import java.io.IOException;

public class CustomExportUtil {

    public static Object exportFromPhantomjs(CustomExport export) throws IOException {
        throw new IOException("No headless browser is available to render " + export.getModule() + " into " + export.getFileName());
    }
}
