/*
 * Deletes the chart image file named by the generatedChart template param once rendering ends,
 * logging success at FINE and a warning when the param is null or empty.
 */
package com.me.ems.report.pdf.itext.template;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ChartTemplate extends PDFiTextTemplate {
    public static Logger logger = Logger.getLogger("ReportEngineLogger");

    public void afterRender(Object model)  throws Exception {
        String generatedChart = (String) this.getTemplateParam("generatedChart");
        // When the param is missing or empty, nothing is deleted and the file stays on disk.
        if (generatedChart != null && !generatedChart.isEmpty()) {
            ApiFactoryProvider.getFileAccessAPI().deleteFile(generatedChart);
            logger.log(Level.FINE, "Successfully deleted the chart generated");
        } else {
            logger.log(Level.WARNING, "generatedChart keys value is null/empty.");
        }
    }
}
