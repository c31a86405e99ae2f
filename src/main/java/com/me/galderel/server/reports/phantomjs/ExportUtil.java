/*
 * Renders a chart to a PNG file through a PhantomJS export library and returns the output path
 * built for it. getInstance starts the export library once, using the chart properties and their
 * location, before creating the single instance, so exports go through an instance obtained from
 * it. exportChartAsImage builds an export job from a timestamped file name, a page module, a
 * selector, script files and a JavaScript snippet that passes the chart data to drawChart. Any
 * failure is logged and rethrown as PhantomException.
 */
package com.me.galderel.server.reports.phantomjs;

import com.adventnet.sym.server.SyMLogger;
import com.phantomjs.export.api.CustomExport;
import com.phantomjs.export.api.CustomExportUtil;

import java.io.File;
import java.util.HashMap;
import java.util.logging.Logger;

public class ExportUtil
{
    private static String sourceClass = ExportUtil.class.getName();
    private static Logger logger = Logger.getLogger("ReportEngineLogger");
    private static ExportUtil exportUtil;

    private ExportUtil() {
    }

    /**
     * Synchronized so concurrent first calls start the export library only once; if
     * startCustomExport throws, exportUtil stays null and the next call tries again.
     */
    public static synchronized ExportUtil getInstance() throws Exception {
        if(exportUtil==null) {
            CustomExportUtil.startCustomExport(PhantomUtils.getChartProperties(),PhantomUtils.getCustomChartPropertyLocation());
            exportUtil = new ExportUtil();
        }

        return exportUtil;
    }

    public String exportChartAsImage (String chartName, String moduleName, HashMap chartData) throws PhantomException
    {
        String chartOutPath = null;
        String sourceMethod = "exportChartAsImage";
        try
        {
            SyMLogger.info(logger, sourceClass, sourceMethod, "Export Property Location : " + PhantomUtils.getCustomChartPropertyLocation() );
            SyMLogger.info(logger, sourceClass, sourceMethod, "Output file Location : " + PhantomUtils.getChartOutLocation());

            long currentTime = System.currentTimeMillis();
            CustomExport ce = new CustomExport();
            // Parts are joined with no separator, so the out location must end with one, e.g.
            // "out/" + "pie" + 12345 gives "out/pie12345.png".
            chartOutPath = PhantomUtils.getChartOutLocation() +chartName+ currentTime +".png";

            //Canvas size

            double canvasWidth = 900f;
            double canvasHeight = 500f;
            boolean plotOnly = false;

            String type = "#container";
            String function =" var data =" + chartData + "; drawChart(data, " + canvasWidth + ", "
                    + canvasHeight + ", " + plotOnly + ");" + "true;";

            ce.addFileName(chartOutPath);
            ce.addQuality(95);
            ce.addSelector(type);
            ce.addModule(moduleName, "index.html");
            String chartThemeLoc=PhantomUtils.getJsLoc()+"zcustom-export"+File.separator+"script"+File.separator+"modules"+File.separator+moduleName+File.separator+"chart-theme.js";
            String[] jsFiles = {PhantomUtils.getD3Loc(),PhantomUtils.getZcLoc(),chartThemeLoc};
            ce.addJSExecution(jsFiles , function);
            // The capture waits until the page sets window.canvasLoaded.
            ce.addWaitFor("window.canvasLoaded");

            SyMLogger.info(logger, sourceClass, sourceMethod,"----------------------------------Accessing phantomJS export util---------------------------------------");

            File generatedChart = (File) CustomExportUtil.exportFromPhantomjs(ce);
            SyMLogger.info(logger, sourceClass, sourceMethod,"----------------------------------Chart Rendering Successful---------------------------------------");
            SyMLogger.info(logger, sourceClass, sourceMethod,"chart generated at file location : "+generatedChart.getAbsolutePath());

            // Returns the path built above, not the path of generatedChart.
            return chartOutPath;
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception in Chart Export", e);
            throw new PhantomException("Exception in Chart Export",e);
        }
    }
}
