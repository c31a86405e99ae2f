package com.me.mdm.server.user;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.devicemanagement.framework.server.csv.CSVProcessor;
import com.me.devicemanagement.framework.server.csv.CSVTask;
import com.me.devicemanagement.framework.server.csv.CustomerParamsHandler;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONObject;

/**
 * The background part of the managed-user CSV import (operation "ManagedUserImport"): each kept row of the
 * customer (table ManagedUserImportInfo: USER_NAME, DOMAIN_NAME, EMAIL_ADDRESS, PHONE_NUMBER) names a managed
 * user. A user already there (found by user name and domain, else by email address) keeps its record; when the
 * row names the user by user name its email address may be edited to the row's one (validateAndUpdateEmail
 * checks it first) and a phone number is taken over. A user not there is added as a user resource of the
 * customer with its ManagedUser row. A row that cannot be imported keeps why in ERROR_REMARKS and counts as
 * failed; the import is then COMPLETED. The send_invite request of the import is not acted on here.
 */
public abstract class BaseManagedUserImportTask extends CSVTask {

    private static final Logger LOGGER = Logger.getLogger("MDMLogger");
    private static final String OPERATION = "ManagedUserImport";
    private static final String TABLE = OPERATION + "Info";
    private static final int USER_RESOURCE_TYPE = 2;
    private static final int USER_DELETED = 11;

    @Override
    protected void performOperation(JSONObject taskData) throws Exception {
        CustomerParamsHandler params = CustomerParamsHandler.getInstance();
        DataObject rows = DataAccess.get(TABLE, new Criteria(Column.getColumn(TABLE, "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
        List<Row> pending = new ArrayList<Row>();
        for (Iterator iterator = rows.getRows(TABLE); iterator.hasNext(); ) {
            pending.add((Row) iterator.next());
        }
        int processed = 0;
        int failed = 0;
        for (Row row : pending) {
            String remarks = importUser(row);
            if (remarks != null) {
                row.set("ERROR_REMARKS", remarks);
                rows.updateRow(row);
                failed++;
            }
            params.addOrUpdateParameter(CSVProcessor.getProcessedLabel(OPERATION), String.valueOf(++processed), customerID);
        }
        DataAccess.update(rows);
        params.addOrUpdateParameter(CSVProcessor.getFailedLabel(OPERATION), String.valueOf(failed), customerID);
        params.addOrUpdateParameter(CSVProcessor.getStatusLabel(OPERATION), "COMPLETED", customerID);
        LOGGER.log(Level.INFO, "Managed user import of customer {0}: {1} rows, {2} failed", new Object[]{customerID, processed, failed});
    }

    /**
     * Throws when the edited address may not replace the current one: here when editing is on and the new
     * address differs from the current one and is no valid email address.
     */
    public void validateAndUpdateEmail(String emailAddress, String newEmailAddress, boolean isEmailEditEnabled) throws Exception {
        if (isEmailEditEnabled && newEmailAddress != null && !newEmailAddress.equals(emailAddress) && !MDMUtil.isValidEmail(newEmailAddress)) {
            throw new SyMException(53007, "Invalid email address " + newEmailAddress, null);
        }
    }

    /** Null when the row's user is imported, else the remark of why not. */
    private String importUser(Row row) {
        try {
            String userName = text(row.get("USER_NAME"));
            String domainName = text(row.get("DOMAIN_NAME"));
            String email = text(row.get("EMAIL_ADDRESS"));
            String phone = text(row.get("PHONE_NUMBER"));
            if (userName == null && email == null) {
                return "mdm.user.import.user_not_given";
            }
            Criteria customer = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), USER_RESOURCE_TYPE, QueryConstants.EQUAL))
                    .and(new Criteria(Column.getColumn("ManagedUser", "STATUS"), null, QueryConstants.EQUAL)
                            .or(new Criteria(Column.getColumn("ManagedUser", "STATUS"), USER_DELETED, QueryConstants.NOT_EQUAL)));
            Criteria which = userName != null
                    ? new Criteria(Column.getColumn("Resource", "NAME"), userName, QueryConstants.EQUAL, false)
                        .and(new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainName, QueryConstants.EQUAL, false))
                    : new Criteria(Column.getColumn("ManagedUser", "EMAIL_ADDRESS"), email, QueryConstants.EQUAL, false);
            Row user = findManagedUser(customer.and(which));
            if (user != null) {
                String current = (String) user.get("EMAIL_ADDRESS");
                boolean isEmailEditEnabled = userName != null;
                validateAndUpdateEmail(current, email, isEmailEditEnabled);
                boolean changed = false;
                if (isEmailEditEnabled && email != null && !email.equals(current)) {
                    user.set("EMAIL_ADDRESS", email);
                    changed = true;
                }
                if (phone != null && !phone.equals(user.get("PHONE_NUMBER"))) {
                    user.set("PHONE_NUMBER", phone);
                    changed = true;
                }
                if (changed) {
                    DataObject userDO = DataAccess.get("ManagedUser", new Criteria(Column.getColumn("ManagedUser", "MANAGED_USER_ID"), user.get("MANAGED_USER_ID"), QueryConstants.EQUAL));
                    Row stored = userDO.getFirstRow("ManagedUser");
                    stored.set("EMAIL_ADDRESS", user.get("EMAIL_ADDRESS"));
                    stored.set("PHONE_NUMBER", user.get("PHONE_NUMBER"));
                    userDO.updateRow(stored);
                    DataAccess.update(userDO);
                }
                return null;
            }
            if (email != null && !MDMUtil.isValidEmail(email)) {
                return "dc.mdm.safe_device_mgmt.invalid_email";
            }
            com.me.mdm.server.enrollment.EnrollmentFacade.addManagedUser(customerID, userName != null ? userName : email.split("@")[0], domainName, email, phone);
            return null;
        } catch (SyMException ex) {
            return "dc.mdm.safe_device_mgmt.invalid_email";
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Cannot import a managed user row", ex);
            return "mdm.user.import.failed";
        }
    }

    /** The customer's managed user the criteria name (ManagedUser row), the first one added; null when none. */
    private Row findManagedUser(Criteria criteria) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
        query.addJoin(new Join("Resource", "ManagedUser", new String[]{"RESOURCE_ID"}, new String[]{"MANAGED_USER_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
        query.addSelectColumn(Column.getColumn("ManagedUser", "*"));
        query.setCriteria(criteria);
        query.addSortColumn(new SortColumn(Column.getColumn("Resource", "RESOURCE_ID"), true));
        DataObject dataObject = DataAccess.get(query);
        return dataObject.isEmpty() ? null : dataObject.getFirstRow("ManagedUser");
    }

    private static String text(Object value) {
        if (value == null || value.toString().trim().isEmpty()) {
            return null;
        }
        return value.toString().trim();
    }
}
