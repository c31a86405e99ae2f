/*
 * Supplies the chart title and data row for the three security summary dial charts. The chart name
 * selects a localized title in getChartProps and a percentage key in getGraphData. getGraphData
 * looks up the current customer's security settings through the SecuritySettingsService on every
 * call. The chart JSON generator in this package calls it to build its series.
 */
package com.me.dcop.securitysettings.template.data;

import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ServiceFactoryProvider;
import com.me.devicemanagement.framework.webclient.graphs.data.GraphDataProducer;
import com.me.ems.framework.securitysettings.api.core.SecuritySettingsService;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONArray;

public class SecuritySummaryReportGraphDataProducerImpl extends GraphDataProducer {

    private static Logger logger = Logger.getLogger("REPORTENGINELOGGER");

    /**
     * An unknown chart name gives an empty title, not an exception; a null name throws
     * NullPointerException.
     */
    private String getSecuritySummaryChartTitle(String chartName) {
        String chartTitle = "";
        if (chartName.equals("security_summary_oa")) {
            chartTitle = I18N.getMsg("dc.admin.security_summary.overall_security", new Object[0]);
        } else if (chartName.equals("security_summary_bs")) {
            chartTitle = I18N.getMsg("dc.admin.security_summary.basic_security", new Object[0]);
        } else if (chartName.equals("security_summary_as")) {
            chartTitle = I18N.getMsg("dc.admin.security_summary.advance_security", new Object[0]);
        }
        return chartTitle;
    }

    @Override
    public HashMap<String, String> getChartProps(String name, HashMap parameterMap) throws Exception {
        logger.log(Level.FINE, "Start of getting chart props for SS Dashboard graph - " + name);
        HashMap<String, String> chartProps = new HashMap<>();
        chartProps.put("title", getSecuritySummaryChartTitle(name));
        logger.log(Level.FINE, "End of getting chart props for SS Dashboard graph - " + name);
        return chartProps;
    }

    @Override
    public HashMap<String, Long> getGraphValues(String name, HashMap parameterMap) throws Exception {
        return null;
    }

    /**
     * Returns an array holding one row. For example, for security_summary_bs with
     * basicSettingsSecurePercentage 60 it returns [["i1",60]], and for an unknown name it returns
     * [[]]. The second argument is not read.
     */
    public JSONArray getGraphData(String graphName, HashMap hashMap) throws Exception {
        logger.log(Level.FINE, "Start of getting graph data for security settings graph - " + graphName);
        JSONArray resultArray = new JSONArray();
        try {
            JSONArray jsonArray = new JSONArray();
            SecuritySettingsService securitySettingsService = ServiceFactoryProvider.SecuritySettings.getSecuritySettingsService();
            Long custId = CustomerInfoUtil.getInstance().getCustomerId();
            if (custId == null) {
                custId = 1L;
            }
            Map securitySettingsDetail = securitySettingsService.getSecuritySettingsDetails(custId);
            if (graphName.equals("security_summary_oa")) {
                // The row's element at index 0 is a fixed label, and its element at index 1 is the
                // percentage that the generator's metadata column refers to.
                jsonArray.add(0, "i1");
                jsonArray.add(1, securitySettingsDetail.get("securePercentage"));
            } else if (graphName.equals("security_summary_bs")) {
                jsonArray.add(0, "i1");
                jsonArray.add(1, securitySettingsDetail.get("basicSettingsSecurePercentage"));
            } else if (graphName.equals("security_summary_as")) {
                jsonArray.add(0, "i1");
                jsonArray.add(1, securitySettingsDetail.get("advancedSettingsSecurePercentage"));
            }
            resultArray.add(jsonArray);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in generating data for security settings configure report graph " + graphName, e);
        }
        logger.log(Level.FINE, "End of getting graph data for security settings graph - " + graphName);
        return resultArray;
    }
}
