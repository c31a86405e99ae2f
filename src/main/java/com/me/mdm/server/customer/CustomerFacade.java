/*
 * Serves the customer API: each public method takes the request JSON, reads the customer id from
 * its path and the fields from msg_body through the private helpers, calls CustomerInfoUtil or the
 * persistence layer, and answers with a CustomerInfo row turned into JSON by toJSON. Failures
 * become APIHTTPException codes: COM0005 for a missing or empty value, COM0006 for a missing body,
 * COM0008 for an unknown customer, COM0009 for a name clash and COM0004 for any other failure. The
 * methods that add or change a customer read the stored row back through getCustomerRow, so the
 * answer shows what was saved.
 */
package com.me.mdm.server.customer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.mdm.api.APIUtil;
import com.me.mdm.api.error.APIHTTPException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The customers of the server as the customer API shows them: each CustomerInfo row with its columns
 * lower-cased (customer_id, customer_name, customer_email, timezone, ...). The customer of a single-customer
 * call is the one the path names (msg_header.resource_identifier.customer_id); the body (msg_body) gives the
 * customer_name, customer_email and timezone to save.
 */
public class CustomerFacade {

    private static final Logger LOGGER = Logger.getLogger("MDMApiLogger");

    /** Every customer: {"customers": [...]} ordered by id. */
    public JSONObject getAllCustomer(JSONObject request) {
        try {
            JSONArray customers = new JSONArray();
            // The whole CustomerInfo result is read before any JSON is built, and any exception
            // there or in toJSON is logged and answered as COM0004.
            DataObject dataObject = CustomerInfoUtil.getInstance().getCustomerInfoDOForAPI(null);
            Iterator rows = dataObject.getRows("CustomerInfo");
            while (rows.hasNext()) {
                customers.put(toJSON((Row) rows.next()));
            }
            return new JSONObject().put("customers", customers);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Cannot list the customers", ex);
            throw new APIHTTPException("COM0004");
        }
    }

    /** The customer the path names; COM0008 when there is none. */
    public JSONObject getCustomer(JSONObject request) {
        // getCustomerIdFromPath fails with COM0005 before any lookup when the path names no id.
        return toJSON(getCustomerRow(getCustomerIdFromPath(request)));
    }

    /**
     * Adds the customer of the body's customer_name (required), customer_email and timezone, and answers
     * with the customer added. A name another customer has (case aside) answers COM0009.
     */
    public JSONObject addCustomer(JSONObject request) {
        JSONObject body = getBody(request);
        // The name is trimmed, so a value of only spaces counts as missing and fails with COM0029.
        String customerName = body.optString("customer_name", "").trim();
        if (customerName.isEmpty()) {
            throw new APIHTTPException("COM0029", "customer_name");
        }
        Properties customerInfo = new Properties();
        customerInfo.put("CUSTOMER_NAME", customerName);
        putOptional(customerInfo, body, "customer_email", "CUSTOMER_EMAIL");
        putOptional(customerInfo, body, "timezone", "TIMEZONE");
        customerInfo.put("ADDED_TIME", System.currentTimeMillis());
        Long customerId = CustomerInfoUtil.getInstance().addCustomer(customerInfo);
        // The id returned by CustomerInfoUtil.addCustomer carries the outcome here: null or -2 is
        // answered as COM0004, -1 as a clash with an existing name (COM0009), and any other value
        // is taken as the new customer's id.
        if (customerId == null || customerId == -2L) {
            throw new APIHTTPException("COM0004");
        }
        if (customerId == -1L) {
            throw new APIHTTPException("COM0009");
        }
        LOGGER.log(Level.INFO, "Customer {0} added with id {1}", new Object[]{customerName, customerId});
        // The answer is read back from the database rather than built from the request, so it also
        // shows stored columns such as ADDED_TIME.
        return toJSON(getCustomerRow(customerId));
    }

    /**
     * Saves the body's customer_name, customer_email and timezone for the customer the path names; a name
     * another customer has answers COM0009.
     */
    public JSONObject modifyCustomer(JSONObject request) {
        Long customerId = getCustomerIdFromPath(request);
        JSONObject body = getBody(request);
        try {
            // The row is read here rather than through getCustomerRow because it is changed and
            // written back through this same DataObject.
            DataObject dataObject = SyMUtil.getPersistence().get("CustomerInfo", customerCriteria(customerId));
            if (dataObject.isEmpty()) {
                throw new APIHTTPException("COM0008", customerId);
            }
            Row row = dataObject.getFirstRow("CustomerInfo");
            // Only keys present in the body are changed, and an absent key keeps the stored value.
            // A customer_name that is not a string makes getString throw, which ends as COM0004.
            if (body.has("customer_name")) {
                String customerName = body.getString("customer_name").trim();
                if (customerName.isEmpty()) {
                    throw new APIHTTPException("COM0005", "customer_name");
                }
                // The clash check leaves this customer out, so saving its own current name again
                // passes.
                if (CustomerInfoUtil.getInstance().anotherCustomerHasSameName(customerId, customerName)) {
                    throw new APIHTTPException("COM0009");
                }
                row.set("CUSTOMER_NAME", customerName);
            }
            if (body.has("customer_email")) {
                // Unlike in addCustomer, email and timezone are set untrimmed, and an empty string
                // is saved rather than skipped.
                row.set("CUSTOMER_EMAIL", body.optString("customer_email", null));
            }
            if (body.has("timezone")) {
                row.set("TIMEZONE", body.optString("timezone", null));
            }
            // updateRow marks the row as changed in the DataObject; update then writes that
            // DataObject to the database.
            dataObject.updateRow(row);
            SyMUtil.getPersistence().update(dataObject);
            return toJSON(getCustomerRow(customerId));
        } catch (APIHTTPException ex) {
            throw ex;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Cannot modify the customer " + customerId, ex);
            throw new APIHTTPException("COM0004");
        }
    }

    /** Deletes the customer the path names, on behalf of the user of the request. */
    public void deleteCustomer(JSONObject request) {
        Long customerId = getCustomerIdFromPath(request);
        // Called only for its check: an unknown customer fails with COM0008 before anything is
        // deleted.
        getCustomerRow(customerId);
        String result = CustomerInfoUtil.getInstance().deleteCustomer(customerId, APIUtil.getUserID(request));
        // Comparing from the literal treats a null result as a failure as well.
        if (!"success".equals(result)) {
            throw new APIHTTPException("COM0004");
        }
        LOGGER.log(Level.INFO, "Customer {0} deleted", customerId);
    }

    /**
     * Whether a technician is mapped to the customer (the customer of the path, else of the request) and to
     * no other customer, so that deleting the customer would leave the technician without one:
     * {"has_dedicated_technicians": true|false}.
     */
    public JSONObject hasDedicatedTechniciansForCustomer(JSONObject request) throws Exception {
        // The code reads -1 as no customer in the path and then uses the request's own customer.
        Long customerId = APIUtil.getResourceID(request, "customer_id");
        if (customerId == -1L) {
            customerId = APIUtil.getCustomerID(request);
        }
        // First every user mapped to the customer is collected, then each user gets one query for
        // its mappings to any other customer.
        DataObject mapped = SyMUtil.getPersistence().get("LoginUserCustomerMapping", new Criteria(Column.getColumn("LoginUserCustomerMapping", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
        List<Long> userIds = new ArrayList<>();
        Iterator rows = mapped.getRows("LoginUserCustomerMapping");
        while (rows.hasNext()) {
            userIds.add((Long) ((Row) rows.next()).get("DC_USER_ID"));
        }
        boolean dedicated = false;
        for (Long userId : userIds) {
            DataObject userCustomers = SyMUtil.getPersistence().get("LoginUserCustomerMapping", new Criteria(Column.getColumn("LoginUserCustomerMapping", "DC_USER_ID"), userId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("LoginUserCustomerMapping", "CUSTOMER_ID"), customerId, QueryConstants.NOT_EQUAL)));
            // No other mapping means this user has only this customer. For example, with user A
            // mapped to customers 5 and 7 and user B only to 5, checking customer 5 finds B's
            // query empty and answers true. A customer with no mapped users answers false.
            if (userCustomers.isEmpty()) {
                dedicated = true;
                break;
            }
        }
        return new JSONObject().put("has_dedicated_technicians", dedicated);
    }

    private Long getCustomerIdFromPath(JSONObject request) {
        Long customerId = APIUtil.getResourceID(request, "customer_id");
        // The code treats -1 as an id missing from the path.
        if (customerId == -1L) {
            throw new APIHTTPException("COM0005", "customer_id");
        }
        return customerId;
    }

    private Row getCustomerRow(Long customerId) {
        try {
            DataObject dataObject = SyMUtil.getPersistence().get("CustomerInfo", customerCriteria(customerId));
            if (!dataObject.isEmpty()) {
                return dataObject.getFirstRow("CustomerInfo");
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Cannot read the customer " + customerId, ex);
            throw new APIHTTPException("COM0004");
        }
        // This throw sits after the try so the catch above cannot turn it into COM0004, while a
        // read error still gives COM0004.
        throw new APIHTTPException("COM0008", customerId);
    }

    private static Criteria customerCriteria(Long customerId) {
        return new Criteria(Column.getColumn("CustomerInfo", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
    }

    private static JSONObject getBody(JSONObject request) {
        // optJSONObject gives null both when msg_body is absent and when it is not an object, and
        // either case answers COM0006.
        JSONObject body = request.optJSONObject("msg_body");
        if (body == null) {
            throw new APIHTTPException("COM0006");
        }
        return body;
    }

    private static void putOptional(Properties customerInfo, JSONObject body, String key, String column) {
        // Blank or missing values are left out of the Properties, so that column is not set at
        // all.
        String value = body.optString(key, "").trim();
        if (!value.isEmpty()) {
            customerInfo.put(column, value);
        }
    }

    private static JSONObject toJSON(Row row) {
        JSONObject customer = new JSONObject();
        for (Object column : row.getColumns()) {
            Object value = row.get(column.toString());
            // Null columns are left out, so a client sees a missing key rather than null. Names
            // are lower-cased, for example CUSTOMER_EMAIL becomes customer_email.
            if (value != null) {
                customer.put(column.toString().toLowerCase(), value);
            }
        }
        return customer;
    }
}
