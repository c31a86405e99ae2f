/*
 * Renders a chart to a PNG by passing a headless Chrome tool a script that calls drawChart on the
 * chart data, using the server's own HTTPS address. Port, port range and host come from
 * headless_settings.conf. After a successful render, the port the tool reports is written back to
 * that file. Failures are rethrown wrapped. A "Configured ports are busy" root cause is also
 * recorded as the crawler parameter "reportException", and the next successful export deletes it.
 */
package com.me.galderel.server.reports.HeadlessChrome;

import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.crawler.DBCrawlerSyncUtil;
import com.adventnet.sym.server.patch.util.ExternalDLLUtil;
import com.me.dc.vulnerability.core.utils.VulUtil;
import com.me.galderel.server.reports.phantomjs.PhantomUtils;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.devicemanagement.framework.start.util.WebServerUtil;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Logger;

public class ChromeExportUtil
{
    private static final String sourceClass = ChromeExportUtil.class.getName();
    private static final Logger logger = Logger.getLogger("ReportEngineLogger"); //No i18n
    private static ChromeExportUtil exportUtil;
    /**
     * Read on every export and rewritten after each successful one.
     */
    private static final String headlessSettingsConf = System.getProperty("server.home") + File.separator + "conf" + File.separator + "headless_settings.conf";
    /**
     * Runs the tool's export method by class and method name; its failures surface as
     * InvocationTargetException, handled in the catch below.
     */
    private final HeadlessChromeUtil headlessChromeUtil = new HeadlessChromeUtil();

    private ChromeExportUtil()
    {
    }

    /**
     * Created on first call and reused afterwards.
     */
    public static ChromeExportUtil getInstance() throws Exception
    {
        if (exportUtil == null)
        {
            exportUtil = new ChromeExportUtil();
        }
        return exportUtil;
    }

    public String exportChartAsImage(final String chartName, final String moduleName, final HashMap chartData) throws Exception
    {
        // Default canvas of 900 by 500 used when the caller gives no size.
        final double canvasWidth = 900d;
        final double canvasHeight = 500d;
        return exportChartAsImage(chartName, moduleName, chartData, canvasWidth, canvasHeight);
    }

    public String exportChartAsImage(final String chartName, final String moduleName, final HashMap chartData, final double canvasWidth, final double canvasHeight) throws Exception
    {
        String chartOutPath = null;
        final String sourceMethod = "exportChartAsImage";//NOI18N
        try
        {
            SyMLogger.info(logger, sourceClass, sourceMethod, "Export Property Location : " + PhantomUtils.getCustomChartPropertyLocation());//NOI18N
            SyMLogger.info(logger, sourceClass, sourceMethod, "Output file Location : " + PhantomUtils.getChartOutLocation());//NOI18N
            long currentTime = System.currentTimeMillis();
            // A timestamp suffix keeps repeated exports apart, e.g. chart "cpu" at millis 12345
            // gives "<out dir>cpu12345.png".
            chartOutPath = PhantomUtils.getChartOutLocation() + chartName + currentTime + ".png";
            boolean plotOnly = false;
            // The map is embedded through its string form. The script ends with a promise that
            // resolves to true after 1000 ms, as its last value.
            String function = " var data =" + chartData + "; drawChart(data, " + canvasWidth + ", " + canvasHeight + ", " + plotOnly + ");new Promise((resolve, reject) => {  setTimeout(() => {    resolve(true);  }, 1000);});";//No i18n
            final Properties props = FileAccessUtil.readProperties(headlessSettingsConf);
            Integer port = Integer.parseInt(props.getProperty("chromeheadless.backstage.serverPort"));
            // The range must be "start-end", e.g. "9000-9010" gives 9000 and 9010; a missing
            // property or missing dash throws and is rethrown wrapped.
            String[] portrangeStr = props.getProperty("chromeheadless.backstage.serverPortRange").split("-"); //No OI18N
            Integer startPort = Integer.parseInt(portrangeStr[0]);
            Integer endPort = Integer.parseInt(portrangeStr[1]);
            String host = props.getProperty("server.host"); //No OI18N

            Properties webServerProps = WebServerUtil.getWebServerSettings();
            // The page is loaded from server.host over the web server's configured HTTPS port.
            String url = "https://" + host + ":" + webServerProps.get("https.port") + "/";//No i18n
            Properties exportProps = new Properties();
            exportProps.setProperty("chartOutPath", chartOutPath); //No IOI18N
            exportProps.setProperty("function", function); //No IOI18N
            exportProps.setProperty("url", url); //No IOI18N
            exportProps.setProperty("port", String.valueOf(port)); //No IOI18N
            exportProps.setProperty("startPort", portrangeStr[0]); //No IOI18N
            exportProps.setProperty("endPort", portrangeStr[1]); //No IOI18N
            exportProps.setProperty("chromeToolPath", com.me.ems.onpremise.security.breachnotification.core.HeadlessChromeUtil.UEMS_CHROME_PACKAGE_DIR); //No IOI18N
            exportProps.setProperty("host", host); //No IOI18N
            // The Chrome package is checked and refreshed only when the Chromium executable
            // already exists.
            if (ExternalDLLUtil.isChromiumExeExist())
            {
                SyMLogger.info(logger, sourceClass, sourceMethod, "----------------------------------Accessing ExternalDLLUtil for latest chrome package---------------------------------------");
                ExternalDLLUtil.checkAndInstallLatestChromePackage();
            }
            SyMLogger.info(logger, sourceClass, sourceMethod, "----------------------------------Accessing HeadlessChrome export util---------------------------------------");
            // On success the tool returns the port it used, as a string.
            String returnedValue = (String) headlessChromeUtil.invokeMethod("com.adventnet.headlesschrometool.ChromeExportUtil", "exportChartAsImage", exportProps);


            if (returnedValue != null)
            {
                String returnedPort = returnedValue;
                SyMLogger.info(logger, sourceClass, sourceMethod, "----------------------------------Chart Rendering Successful---------------------------------------");
                // Integer against int unboxes, so this is a numeric comparison; e.g. configured
                // 9000 and returned "9003" stores 9003 for the next run.
                if (port != Integer.parseInt(returnedPort))
                {
                    props.setProperty("chromeheadless.backstage.serverPort",returnedPort);
                }
                // Saved after every successful render, even when the port is unchanged.
                FileAccessUtil.storeProperties(props, headlessSettingsConf, false);
            }
        }
        catch (Exception e)
        {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception in Chart Export", e);
            // Only an InvocationTargetException without a message of its own gets its target's
            // root cause inspected; any other exception is wrapped directly.
            if ((e.getMessage() == null) && e instanceof InvocationTargetException && ((InvocationTargetException) e).getTargetException() != null)
            {
                String rootCause = VulUtil.getRootCauseMessage(((InvocationTargetException) e).getTargetException());
                if(rootCause.contains("Configured ports are busy")) {
                    DBCrawlerSyncUtil.updateStaticCrawlerParam("reportException",rootCause);
                    // Rethrown with the target as the cause, after recording the busy-port message
                    // for the crawler.
                    throw new Exception(((InvocationTargetException) e).getTargetException());
                }
                throw new Exception("Exception in Chart Export", e);
            }
            throw new Exception("Exception in Chart Export", e);
        }
        // Reached only on success, clearing any earlier busy-port record.
        DBCrawlerSyncUtil.deleteStaticCrawlerParam("reportException");
        return chartOutPath;
    }
}
