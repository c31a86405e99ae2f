/*
 * Sends a data-over-usage alert mail to each address configured on a device's data tracking
 * policy. The public entry point reads the device name, the total data limit and unit, the billing
 * cycle, the customer and the last computed time from one DataObject, and puts them into a shared
 * Properties of template placeholders. For each recipient it then sets the first name and address
 * and hands the properties to the alert mail generator. First names come from a single query over
 * the user and contact tables. Any exception is logged and stops the remaining mails.
 */
package com.me.mdm.server.datausage;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.util.MDMStringUtils;
import com.me.mdm.server.alerts.MDMAlertConstants;
import com.me.mdm.server.alerts.MDMAlertMailGeneratorUtil;
import com.me.mdm.server.customer.MDMCustomerInfoUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DataUsageEmailAlertHandler {

    Logger logger = Logger.getLogger("TEMLogger"); //No I18N

    /**
     * Does nothing when the policy has no alert addresses; otherwise all shared placeholders are
     * filled once, before the per-recipient loop.
     */
    public void triggerDataUsageLAlertEmail(DataObject resourcePolicyDO) {
        try {
            List<String> emails = getListOfEmail(resourcePolicyDO);
            if (!emails.isEmpty()) {
                logger.log(Level.INFO, "Configured email Ids for data over usage alert are {0}", new Object[]{emails}); //No I18N

                String deviceName = (String) resourcePolicyDO.getFirstRow("ManagedDeviceExtn").get("NAME");
                // Limit and unit both come from the DataUsageLevels row whose TYPE is TOTAL, so
                // they describe the same bound.
                Double dataLimit = (Double) resourcePolicyDO.getRow("DataUsageLevels", new Criteria(Column.getColumn("DataUsageLevels", "TYPE"), DataUsageConstants.DataUsages.DataBounds.TOTAL, 0)).get("MAXIMUM_DATA"); //No I18N
                Integer unit = (Integer) resourcePolicyDO.getRow("DataUsageLevels", new Criteria(Column.getColumn("DataUsageLevels", "TYPE"), DataUsageConstants.DataUsages.DataBounds.TOTAL, 0)).get("UNIT");
                Integer billingCycle = (Integer) resourcePolicyDO.getFirstRow("DataTrackingPolicy").get("BILLING_CYCLE"); //No I18N
                Long customerId = (Long) resourcePolicyDO.getFirstRow("Resource").get("CUSTOMER_ID"); //No I18N 
                Map<String, String> userEmailMap = getUserToEmailMapping(emails);
                Properties emailProperties = new Properties();
                emailProperties.put("$device_name$", deviceName); //No I18N
                emailProperties.put("$data_limit$", getDataLimitWithUnit(dataLimit, unit)); //No I18N
                emailProperties.put("$billing_cycle$", new DataUsageUtil().getBillingCycleData(billingCycle)); //No I18N
                emailProperties.put("$product_name$", getCompanyName(customerId)); //No I18N
                // A null time, when there is no summary row, is sent as an empty placeholder.
                String computedTime = getLastComputedTime(resourcePolicyDO);
                emailProperties.put("$computed_time$", computedTime != null ? computedTime : ""); //No I18N
                // The same Properties object is reused, and the two per-recipient keys are
                // overwritten each pass, so no name or address carries over to the next mail.
                for (String email : emails) {
                    emailProperties.put("$first_name$", (userEmailMap.getOrDefault(email, email.substring(0, email.lastIndexOf("@")))));//No I18N
                    emailProperties.put("$user_emailid$", email); //No I18N
                    MDMAlertMailGeneratorUtil mailGenerator = new MDMAlertMailGeneratorUtil();
                    mailGenerator.sendMail(MDMAlertConstants.TEM_DATA_LIMIT_ALERT, "MDM", customerId, emailProperties);
                }
            }
        } catch (Exception exception) {
            logger.log(Level.SEVERE, "Exception in triggerDataUsageLAlertEmail", exception); //No I18N
        }
    }

    /**
     * Returns null when the DataObject holds no DataTrackingSummary row; otherwise it formats the
     * stored epoch milliseconds with day, month name, year, time down to milliseconds and zone
     * offset.
     */
    private String getLastComputedTime(DataObject dataUsageSummary) throws DataAccessException {
        String time = null;
        Row dataUsageSummaryRow = dataUsageSummary.getFirstRow("DataTrackingSummary");
        if (dataUsageSummaryRow != null) {
            Long lastComputedTime = (Long) dataUsageSummaryRow.get("LAST_COMPUTED_TIME");
            DateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss:SSS Z"); //No I18N
            Date date = new Date(lastComputedTime);
            time = dateFormat.format(date);
        }
        return time;
    }

    /**
     * Uses the localized default product name when the customer has no company name or it is
     * empty.
     */
    private String getCompanyName(Long customerId) {
        String companyName = MDMCustomerInfoUtil.getInstance().getCompanyName(customerId);
        if (MDMStringUtils.isEmpty(companyName)) {
            companyName = I18N.getMsg("mdm.commom_memdm");
        }
        return companyName;
    }

    /**
     * Keeps row order and duplicates, so an address stored twice receives two mails.
     */
    private List<String> getListOfEmail(DataObject dataObject) throws DataAccessException {
        List<String> emailIds = new ArrayList<>();
        Iterator<Row> iterator = dataObject.getRows("DataUsageEmailAlerts"); //No I18N
        while (iterator.hasNext()) {
            Row emailRow = iterator.next();
            String email = (String) emailRow.get("EMAIL_ADDRESS"); //No I18N
            emailIds.add(email);
        }
        return emailIds;
    }

    /**
     * Unit 1 means MB and 2 means GB, so 5.0 with unit 2 gives "5.0" followed by the GB label. Any
     * other unit gives an empty string, and a null unit throws when the switch unboxes it.
     */
    private String getDataLimitWithUnit(Double dataLimit, Integer unit) {
        switch (unit) {
            case 1:
                return dataLimit + I18N.getMsg("dc.common.MB");
            case 2:
                return dataLimit + I18N.getMsg("dc.common.GB"); //No I18N
            default:
                return "";
        }
    }

    /**
     * Returns a raw map from address to first name, and only addresses matching a user's contact
     * email appear. The caller only invokes it with a non-empty list.
     */
    private Map getUserToEmailMapping(List<String> emailIds) throws Exception {
        Map<String, String> userEmailMap = new HashMap<>();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaUser")); //No I18N
        selectQuery.addJoin(new Join("AaaUser", "AaaUserContactInfo", //No I18N
            new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN)); //No I18N
        selectQuery.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", //No I18N
            new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.INNER_JOIN)); //No I18N
        // 8 is the IN comparator
        selectQuery.setCriteria(new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), emailIds.toArray(), 8)); //No I18N
        selectQuery.addSelectColumn(new Column("AaaUser", "FIRST_NAME")); //No I18N
        selectQuery.addSelectColumn(new Column("AaaContactInfo", "EMAILID")); //No I18N
        DMDataSetWrapper dmDataSetWrapper = DMDataSetWrapper.executeQuery(selectQuery);
        // When two users share an address, the row read last decides the name.
        while (dmDataSetWrapper.next()) {
            String emailId = (String) dmDataSetWrapper.getValue("EMAILID"); //No I18N
            String userName = (String) dmDataSetWrapper.getValue("FIRST_NAME"); //No I18N
            userEmailMap.put(emailId, userName);
        }
        return userEmailMap;
    }
}
