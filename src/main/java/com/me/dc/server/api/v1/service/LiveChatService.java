/*
 * Builds a customer summary for the live chat endpoint from the product info properties, the
 * license handler and the build detection time. String values that are missing become "--", while
 * db, supportType and the server start time are stored as read and may be null. Any exception is
 * logged as a warning and the partly filled map is returned, so the caller never gets an error.
 */
package com.me.dc.server.api.v1.service;

import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.admin.DCLicenseHandler;
import com.me.dc.server.core.LiveChatUtil;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LiveChatService {

    /**
     * Customer logger from SyMLogger, shared by all instances.
     */
    private static Logger out = SyMLogger.getCustomerLogger();

    public Map liveChatDetails() {
        Map customerInfo = new HashMap();
        try {
            String customerDetails = null;
            Properties properties = SyMUtil.getProductInfo();
            String licenseType = properties.getProperty("licenseType");
            String licenseTo = properties.getProperty("licensedTo");
            String company = properties.getProperty("licenseCompanyName");
            String som = properties.getProperty("som");
            String mdm = properties.getProperty("mdm");
            String productType = properties.getProperty("productType");
            String db = properties.getProperty("db");
            customerInfo.put("db", db);
            customerInfo.put("productType", productType != null ? productType : "--");
            customerInfo.put("licenseType", licenseType != null ? licenseType : "--");
            customerInfo.put("licenseTo", licenseTo != null ? licenseTo : "--");
            customerInfo.put("licenseCompany", company != null ? company : "--");
            String managedComputers = new DCLicenseHandler().getNoOfComutersManaged();
            customerInfo.put("licensedComputers", managedComputers != null ? managedComputers : "--");
            Long exeStartupTime = LiveChatUtil.getBuildDetectedTime();
            // Joins the two module details. For example, som "A" with mdm "B" gives "A || B", som
            // alone gives "A", mdm alone gives "B", and with neither the value stays null and
            // becomes "--" below.
            customerDetails = som != null ? som.concat(mdm != null ? " || "+mdm : "") : mdm != null ? mdm : customerDetails;
            customerInfo.put("computerDetails", customerDetails != null ? customerDetails : "--");
            customerInfo.put("serverStartAt", exeStartupTime);
            customerInfo.put("supportType", properties.getProperty("supportType"));
        } catch (Exception e) {
            // Only the exception's string form is logged, with no stack trace, and the keys put
            // before the failure stay in the returned map.
            out.log(Level.WARNING, "Exception while getting customer details : " + e);
        }
        return customerInfo;
    }
}
