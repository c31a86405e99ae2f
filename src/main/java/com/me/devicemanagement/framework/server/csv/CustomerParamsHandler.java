/*
 * Reads and writes per-customer parameters, each identified by the pair of customer id and
 * parameter name through paramCriteria. A lazily created singleton serves all callers. Writes look
 * up the existing row first, then either add a new row or update the value in place. No method
 * throws: read failures give null, and write failures are only logged.
 */
package com.me.devicemanagement.framework.server.csv;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The product's parameters kept per customer (CustomerParams: CUSTOMER_ID, PARAM_NAME, PARAM_VALUE).
 */
public class CustomerParamsHandler {

    private static final Logger LOGGER = Logger.getLogger(CustomerParamsHandler.class.getName());

    private static CustomerParamsHandler customerParamsHandler = null;

    /**
     * Synchronized, so concurrent first calls still create a single instance.
     */
    public static synchronized CustomerParamsHandler getInstance() {
        if (customerParamsHandler == null) {
            customerParamsHandler = new CustomerParamsHandler();
        }
        return customerParamsHandler;
    }

    /**
     * Matches on both columns, so a parameter name is scoped to one customer.
     */
    private static Criteria paramCriteria(String paramName, Long customerID) {
        return new Criteria(Column.getColumn("CustomerParams", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("CustomerParams", "PARAM_NAME"), paramName, QueryConstants.EQUAL));
    }

    /** The customer's value of the parameter; null when none is kept. */
    public String getParameterValue(String paramName, Long customerID) {
        try {
            DataObject dobj = SyMUtil.getPersistence().get("CustomerParams", paramCriteria(paramName, customerID));
            // If several rows match, the first one's value is returned.
            return dobj == null || dobj.isEmpty() ? null : (String) dobj.getFirstValue("CustomerParams", "PARAM_VALUE");
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to read " + paramName + " of customer " + customerID, ex);
            return null;
        }
    }

    /** Keeps the value of the parameter for the customer, in place of any value kept before. */
    public void addOrUpdateParameter(String paramName, String paramValue, Long customerID) {
        try {
            // When nothing matches, the empty result object is reused to carry the new row, so one
            // add call stores it.
            DataObject dobj = SyMUtil.getPersistence().get("CustomerParams", paramCriteria(paramName, customerID));
            if (dobj.isEmpty()) {
                Row row = new Row("CustomerParams");
                row.set("CUSTOMER_ID", customerID);
                row.set("PARAM_NAME", paramName);
                row.set("PARAM_VALUE", paramValue);
                dobj.addRow(row);
                SyMUtil.getPersistence().add(dobj);
            } else {
                // Only PARAM_VALUE changes. updateRow marks the row so the following update call
                // writes it back.
                Row row = dobj.getFirstRow("CustomerParams");
                row.set("PARAM_VALUE", paramValue);
                dobj.updateRow(row);
                SyMUtil.getPersistence().update(dobj);
            }
        } catch (Exception ex) {
            // The caller gets no signal of failure, and the parameter keeps its previous value, or
            // stays absent.
            LOGGER.log(Level.WARNING, "Unable to keep " + paramName + " of customer " + customerID, ex);
        }
    }

    /** Keeps each name and value (as a JSON object holds them) as a parameter of the customer. */
    public void addOrUpdateParameters(Map params, Long customerID) {
        for (Object name : params.keySet()) {
            // String.valueOf turns a null value into the text "null" rather than skipping or
            // removing the parameter.
            addOrUpdateParameter(String.valueOf(name), String.valueOf(params.get(name)), customerID);
        }
    }
}
