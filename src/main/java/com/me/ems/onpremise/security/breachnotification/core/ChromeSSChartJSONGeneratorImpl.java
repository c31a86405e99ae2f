/*
 * Renders the current security score as a dial chart image through a headless browser tool and
 * returns the PNG path. A fixed chart JSON template has its {SCORE} placeholder replaced with the
 * customer's secure percentage. The result is wrapped in a script that draws the chart and returns
 * a delayed Promise. Ports and host are read from the headless settings file, the tool package is
 * checked and installed, and an export utility is invoked by reflection. The port the utility
 * reports is written back to the same settings file.
 */
package com.me.ems.onpremise.security.breachnotification.core;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ServiceFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.onpremise.start.util.WebServerUtil;
import com.me.ems.framework.securitysettings.api.core.SecuritySettingsService;

import java.io.File;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ChromeSSChartJSONGeneratorImpl {

    private static final Logger logger = Logger.getLogger("REPORTENGINELOGGER");
    /**
     * Created lazily by getInstance on the first call and reused afterwards; the class keeps no
     * per-call state, so one instance serves every export.
     */
    private static ChromeSSChartJSONGeneratorImpl chromeSSChartJSONGenerator = null;
    /**
     * Resolved once at class load from the server.home system property; the same file supplies the
     * port settings and is rewritten after a successful export.
     */
    private static final String headlessSettingsConf = System.getProperty("server.home") + File.separator + "conf" + File.separator + "headless_settings.conf";

    public static ChromeSSChartJSONGeneratorImpl getInstance() {
        if (chromeSSChartJSONGenerator == null) {
            chromeSSChartJSONGenerator = new ChromeSSChartJSONGeneratorImpl();
        }
        return chromeSSChartJSONGenerator;
    }

    /**
     * Dial chart definition with a y-axis max range of 100 and level markers at 25, 50, 75 and
     * 100; the literal {SCORE} is the only placeholder, and generateChartFromChrome replaces it
     * with the score number.
     */
    private String getChartJS() {
        String result = "{ \"canvas\": { \"subtitle\": { \"show\": false }, \"title\": { \"text\": \"\" } }, \"chart\": { \"axes\": { \"yaxis\": [ { \"show\": false, \"maxRange\": 100 } ] }, \"plot\": { \"plotoptions\": { \"dial\": { \"fillOpacity\": 0, \"outerPadding\": 50, \"datalabels\": { \"fontWeight\":\"bold\", \"fontColor\":\"red\", \"fontSize\":\"20\", \"showAs\": \"Security Score {{val(1)}}%\" }, \"minmaxlabels\": { \"show\": false }, \"levelMarker\": { \"values\": [ 25, 50, 75, 100 ], \"color\": [ \"#ba1d26\", \"#d77021\", \"#e3b909\", \"#40ccc7\" ] } } } } }, \"seriesdata\": { \"chartdata\": [ { \"type\": \"dial\", \"data\": [ [ [ \"i10\", {SCORE} ] ] ] } ] }, \"metadata\": { \"axes\": { \"x\": [ 0 ], \"y\": [ [ 1 ] ], \"tooltip\": [ 0, 1 ] }, \"columns\": [ { \"dataindex\": 0, \"columnname\": \"Score\", \"datatype\": \"ordinal\" }, { \"dataindex\": 1, \"columnname\": \"Score\", \"datatype\": \"numeric\" } ] } }";
        return result;
    }

    /**
     * Any exception leaves the result at 0, including a failed cast when the stored value is not a
     * Long. If the map has no securePercentage entry the result is null, and String.valueOf later
     * writes it into the chart data as the text null.
     */
    private Long getSecureScore() {
        Long securePercentage = 0L;
        try {
            SecuritySettingsService securitySettingsService = ServiceFactoryProvider.SecuritySettings.getSecuritySettingsService();
            Long custId = CustomerInfoUtil.getInstance().getCustomerId();

            if (custId == null) {
                // Fall back to the default customer
                custId = 1L;
            }
            Map securitySettingsDetail = securitySettingsService.getSecuritySettingsDetails(custId);
            securePercentage = (Long) securitySettingsDetail.get("securePercentage");

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while getting Security Score... ", ex);
        }
        return securePercentage;
    }

    public String generateChartFromChrome() throws Exception {
        String chartOutPath = null;
        String chartName = "SecuritySummary_";
        try {
            logger.log(Level.INFO, "Export Property Location : " + HeadlessChromeUtil.getCustomChartPropertyLocation());
            logger.log(Level.INFO, "Output file Location : " + HeadlessChromeUtil.getChartOutLocation());
            long currentTime = System.currentTimeMillis();
            // The current millisecond time goes into the name, so exports run at different
            // milliseconds get separate files, e.g. SecuritySummary_12345.png; the output
            // directory path already ends with a separator.
            chartOutPath = HeadlessChromeUtil.getChartOutLocation() + chartName + currentTime + ".png";
            double canvasWidth = 900d, canvasHeight = 500d;
            boolean plotOnly = false;
            String chartData = getChartJS();
            chartData = chartData.replace("{SCORE}", String.valueOf(getSecureScore()));
            // Double concatenation writes the canvas size as drawChart(data, 900.0, 500.0, false),
            // and the script's final expression is a Promise that resolves true after 1000 ms.
            String function = " var data =" + chartData + "; "
                    + "drawChart(data, " + canvasWidth + ", " + canvasHeight + ", " + plotOnly + ");" + "new Promise((resolve, reject) => {"
                    + "  setTimeout(() => {"
                    + "    resolve(true);"
                    + "  }, 1000);"
                    + "});";
            Properties props = FileAccessUtil.readProperties(headlessSettingsConf);
            Integer port = Integer.parseInt(props.getProperty("chromeheadless.backstage.serverPort"));
            // The range must be two values joined by a dash, e.g. 9000-9010 gives 9000 and 9010; a
            // value with no dash makes the index 1 access throw, which ends in the wrapped export
            // exception.
            String[] portrangeStr = props.getProperty("chromeheadless.backstage.serverPortRange").split("-");
            // Parsed only to make sure the configured port range is numeric
            Integer startPort = Integer.parseInt(portrangeStr[0]);
            Integer endPort = Integer.parseInt(portrangeStr[1]);
            String host = props.getProperty("server.host");
            Properties webServerProps = WebServerUtil.getWebServerSettings();
            // The host comes from the headless settings file, but the HTTPS port comes from the
            // web server settings.
            String url = "https://" + host + ":" + webServerProps.get("https.port") + "/";
            Properties ce = new Properties();
            ce.setProperty("chartOutPath", chartOutPath);
            ce.setProperty("function", function);
            ce.setProperty("url", url);
            ce.setProperty("port", String.valueOf(port));
            ce.setProperty("startPort", portrangeStr[0]);
            ce.setProperty("endPort", portrangeStr[1]);
            ce.setProperty("chromeToolPath", HeadlessChromeUtil.UEMS_CHROME_PACKAGE_DIR);
            ce.setProperty("host", host);
            logger.log(Level.INFO, "----------------------------------Accessing ExternalDLLUtil for latest chrome package---------------------------------------");
            // Runs before the export, so the package directory passed as chromeToolPath has been
            // checked first.
            ApiFactoryProvider.getSecuritySummaryAPI().checkAndInstallLatestChromePackage();
            logger.log(Level.INFO, "----------------------------------Accessing HeadlessChrome export util---------------------------------------");
            // The utility is called by class and method name through the security summary API; a
            // non-null result is treated as the port string it used.
            String returnedValue = (String) ApiFactoryProvider.getSecuritySummaryAPI().invokeMethod("com.adventnet.headlesschrometool.ChromeExportUtil", "exportChartAsImage", ce);
            if (returnedValue != null) {
                String returnedPort = String.valueOf(returnedValue);
                logger.log(Level.INFO, "----------------------------------Chart Rendering Successful---------------------------------------");
                // Only a changed port is put into props, but the file is stored for every non-null
                // result; a non-numeric result throws here and is wrapped like any other failure.
                if (port != Integer.parseInt(returnedPort)) {
                    props.setProperty("chromeheadless.backstage.serverPort", returnedPort);
                }
                FileAccessUtil.storeProperties(props, headlessSettingsConf, false);

            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in Chart Export", e);
            // Every failure is logged and rethrown wrapped, so a failed run returns no path; a
            // null tool result still returns the planned path.
            throw new Exception("Exception in Chart Export", e);
        }
        return chartOutPath;
    }
}
