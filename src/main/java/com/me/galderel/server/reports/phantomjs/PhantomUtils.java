/*
 * Builds the file-system locations that chart export needs, each rooted at
 * ReportUtils.getAbsoluteHomeDir(). These are the export properties file, the PhantomJS
 * executable, the JavaScript tree with its export scripts and chart libraries, and the PNG output
 * folder. getChartProperties packs the script folder and executable path into the Properties used
 * to start the export engine. Folder paths end with a separator, so callers append file names
 * directly.
 */
package com.me.galderel.server.reports.phantomjs;

import com.adventnet.sym.server.SyMLogger;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.ems.report.ReportException;
import com.me.ems.report.ReportUtils;

import java.io.File;
import java.util.Properties;
import java.util.logging.Logger;

public class PhantomUtils {

    private static Logger logger = Logger.getLogger("ReportEngineLogger");
    private static String sourceClass = PhantomUtils.class.getName();
    /**
     * Read only through getModuleName; ExportUtil takes its module name as a parameter instead.
     */
    private static final String MODULE_NAME = "SVGPlot";

    public static String getCustomChartPropertyLocation() throws ReportException {
        return ReportUtils.getAbsoluteHomeDir() + File.separator + "conf" + File.separator +
                "customExport.properties";
    }

    public static String getScriptLocation() throws ReportException
    {
        return getJsLoc()+"zcustom-export"+File.separator+"script"+File.separator;
    }

    public static String getModuleName()
    {
        return  MODULE_NAME;
    }

    public static String getPhantomJSLocation() throws ReportException
    {
        return ReportUtils.getAbsoluteHomeDir()+File.separator+"bin"+File.separator+"phantomjs"+File.separator+"phantomjs";
    }


    /**
     * createDirectory is called on every lookup, so each export makes sure the folder exists. A
     * false result covers both an existing folder and a failed create; it is only logged, and the
     * path is returned either way.
     */
    public static String getChartOutLocation() throws ReportException
    {
        String sourceMethod="getChartOutLocation";
        String outputPath= ReportUtils.getAbsoluteHomeDir()+ File.separator + "server_process" + File.separator + "common_files" + File.separator + "temp_files" + File.separator + "Chart" + File.separator + "ChartOut" + File.separator;
        if(ApiFactoryProvider.getFileAccessAPI().createDirectory(outputPath)){
            SyMLogger.info(logger, sourceClass, sourceMethod, "Created directory: " + outputPath);
        }else {
            SyMLogger.info(logger, sourceClass, sourceMethod, "Directory already present or error in creating directory" + outputPath);
        }
        return outputPath;
    }

    /**
     * A new Properties is built on each call. SCRIPTLOCATION holds the export script folder
     * (ending in a separator) and COMMANDLOCATION holds the PhantomJS binary path.
     */
    public static Properties getChartProperties() throws ReportException {
        Properties chartProps = new Properties();
        chartProps.setProperty("SCRIPTLOCATION", getScriptLocation());
        chartProps.setProperty("COMMANDLOCATION", getPhantomJSLocation());
        return chartProps;
    }

    /**
     * Base for getScriptLocation, getD3Loc, getZcLoc and the per-module theme path in ExportUtil.
     */
    public static String getJsLoc() throws ReportException
    {
        return ReportUtils.getAbsoluteHomeDir()+File.separator+"webapps"+File.separator+"DesktopCentral"+File.separator+"js"+File.separator;
    }

    public static String getD3Loc() throws ReportException
    {
        return getJsLoc()+"zohoCharts"+File.separator+"d3.min.js";
    }

    public static String getZcLoc() throws ReportException
    {
        return getJsLoc()+"zohoCharts"+File.separator+"zc.min.js";
    }

}
