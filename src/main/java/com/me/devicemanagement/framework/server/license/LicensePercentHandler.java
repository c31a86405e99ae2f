package com.me.devicemanagement.framework.server.license;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The share of its allotted device licences at which a customer of an MSP server is alerted, by alert type
 * and product (DeviceLicensePercent: CUSTOMER_ID, ALERT_TYPE_ID, PRODUCT_CODE, LIC_PERCENT), and when
 * that alert mail was last sent (EMAIL_SENT_TIME).
 */
public class LicensePercentHandler {

    private static final Logger LOGGER = Logger.getLogger("LicenseLogger");
    private static final String TABLE = "DeviceLicensePercent";
    /** A licence alert mail is sent again at most once a day. */
    private static final long RESEND_INTERVAL = TimeUnit.DAYS.toMillis(1);
    private static LicensePercentHandler handler = null;

    public static synchronized LicensePercentHandler getInstance() {
        if (handler == null) {
            handler = new LicensePercentHandler();
        }
        return handler;
    }

    private static Criteria criteria(Object customerIDs, Object alertTypes, Long productCode) {
        return new Criteria(Column.getColumn(TABLE, "CUSTOMER_ID"), customerIDs, customerIDs instanceof Object[] ? QueryConstants.IN : QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn(TABLE, "ALERT_TYPE_ID"), alertTypes, alertTypes instanceof Object[] ? QueryConstants.IN : QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn(TABLE, "PRODUCT_CODE"), productCode, QueryConstants.EQUAL));
    }

    private static Row getRow(Long customerID, Long alertType, Long productCode) throws Exception {
        DataObject dobj = SyMUtil.getPersistence().get(TABLE, criteria(customerID, alertType, productCode));
        return dobj.isEmpty() ? null : dobj.getFirstRow(TABLE);
    }

    /** The customer's alert percentage for the alert type and product; -1 when none is set. */
    public double getDeviceLicPercent(Long customerID, Long alertType, Long productCode) {
        try {
            Row row = getRow(customerID, alertType, productCode);
            return row == null || row.get("LIC_PERCENT") == null ? -1 : ((Number) row.get("LIC_PERCENT")).doubleValue();
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to read the licence percentage of customer " + customerID, ex);
            return -1;
        }
    }

    /** The customer's alert percentage for each alert type, -1 for a type without one. */
    public Map<Long, Integer> getDeviceLicPercent(Long customerID, List alertTypes, Long productCode) {
        Map<Long, Integer> percents = new HashMap<>();
        for (Object alertType : alertTypes) {
            percents.put((Long) alertType, -1);
        }
        try {
            DataObject dobj = SyMUtil.getPersistence().get(TABLE, criteria(customerID, alertTypes.toArray(), productCode));
            Iterator rows = dobj.getRows(TABLE);
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                percents.put((Long) row.get("ALERT_TYPE_ID"), ((Number) row.get("LIC_PERCENT")).intValue());
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to read the licence percentages of customer " + customerID, ex);
        }
        return percents;
    }

    /** The customers among those given that have a percentage set for the alert type and product. */
    public List<Long> getDeviceLicPercent(List<Long> customerIDs, Long alertType, Long productCode) {
        List<Long> customers = new ArrayList<>();
        if (customerIDs == null || customerIDs.isEmpty()) {
            return customers;
        }
        try {
            DataObject dobj = SyMUtil.getPersistence().get(TABLE, criteria(customerIDs.toArray(), alertType, productCode));
            Iterator rows = dobj.getRows(TABLE);
            while (rows.hasNext()) {
                Long customerID = (Long) ((Row) rows.next()).get("CUSTOMER_ID");
                if (!customers.contains(customerID)) {
                    customers.add(customerID);
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to read the licence percentages", ex);
        }
        return customers;
    }

    private static void setValue(Long customerID, Long alertType, Long productCode, String column, Object value) throws Exception {
        DataObject dobj = SyMUtil.getPersistence().get(TABLE, criteria(customerID, alertType, productCode));
        if (dobj.isEmpty()) {
            Row row = new Row(TABLE);
            row.set("CUSTOMER_ID", customerID);
            row.set("ALERT_TYPE_ID", alertType);
            row.set("PRODUCT_CODE", productCode);
            row.set(column, value);
            dobj.addRow(row);
            SyMUtil.getPersistence().add(dobj);
        } else {
            Row row = dobj.getFirstRow(TABLE);
            row.set(column, value);
            dobj.updateRow(row);
            SyMUtil.getPersistence().update(dobj);
        }
    }

    /** Sets the customer's alert percentage for the alert type and product. */
    public void updateDeviceLicPercent(Long customerID, Long alertType, int percent, Long productCode) {
        try {
            setValue(customerID, alertType, productCode, "LIC_PERCENT", percent);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to set the licence percentage of customer " + customerID, ex);
        }
    }

    /** Whether the alert mail may go out: it was not sent to the customer within the last day. */
    public boolean getDeviceEmailSendStatus(Long customerID, Long alertType, Long productCode) {
        try {
            Row row = getRow(customerID, alertType, productCode);
            Object sentTime = row == null ? null : row.get("EMAIL_SENT_TIME");
            return sentTime == null || System.currentTimeMillis() - ((Number) sentTime).longValue() >= RESEND_INTERVAL;
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to read when the licence alert was sent to customer " + customerID, ex);
            return false;
        }
    }

    /** Records that the alert mail went out now. */
    public void updateDeviceEmailSentTime(Long customerID, Long alertType, Long productCode) {
        try {
            setValue(customerID, alertType, productCode, "EMAIL_SENT_TIME", System.currentTimeMillis());
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to record the licence alert sent to customer " + customerID, ex);
        }
    }
}
