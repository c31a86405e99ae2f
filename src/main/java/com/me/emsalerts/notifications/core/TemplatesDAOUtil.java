/*
 * Writes alert template headers and ties templates to customers. addOrUpdateTemplateDetails
 * inserts or updates one NotificationTemplate row and returns its id, stamping who changed it and
 * when. addTemplateCustomerRel adds a template-customer pair only once.
 */
package com.me.emsalerts.notifications.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.Map;

/**
 * Stores alert templates (NotificationTemplate) and the customers a template is for (TemplateToCustomerRel).
 */
public class TemplatesDAOUtil {

    /**
     * Adds the template ({templateName, description, subCategoryID, userID}), or updates the one of that id;
     * returns its id.
     */
    public Long addOrUpdateTemplateDetails(Map templateDetails, Long templateID) throws DataAccessException {
        // The map must hold userID as a Long, or the cast fails; it fills the modified and created
        // stamps.
        Long userID = (Long) templateDetails.get("userID");
        long now = System.currentTimeMillis();
        // A null id starts from an empty data object, so a new row is added.
        DataObject dobj = templateID == null ? SyMUtil.getPersistence().constructDataObject()
                : SyMUtil.getPersistence().get("NotificationTemplate", new Criteria(Column.getColumn("NotificationTemplate", "TEMPLATE_ID"), templateID, QueryConstants.EQUAL));
        // An id with no matching row also ends up here as empty, so a new row is added without
        // that id.
        boolean isNew = dobj.isEmpty();
        Row row = isNew ? new Row("NotificationTemplate") : dobj.getFirstRow("NotificationTemplate");
        // Only non-null fields are written, so an update without templateName or description keeps
        // the stored values.
        if (templateDetails.get("templateName") != null) {
            row.set("TEMPLATE_NAME", templateDetails.get("templateName"));
        }
        if (templateDetails.get("description") != null) {
            row.set("DESCRIPTION", templateDetails.get("description"));
        }
        if (templateDetails.get("subCategoryID") != null) {
            row.set("SUB_CATEGORY_ID", templateDetails.get("subCategoryID"));
        }
        // The modified stamps change on every call; the created stamps are written only for a new
        // row below.
        row.set("MODIFIED_BY", userID);
        row.set("MODIFIED_TIME", now);
        if (isNew) {
            row.set("CREATED_BY", userID);
            row.set("CREATED_TIME", now);
            dobj.addRow(row);
            // The id is read from the data object returned by add or update, which holds the
            // stored row.
            dobj = SyMUtil.getPersistence().add(dobj);
        } else {
            dobj.updateRow(row);
            dobj = SyMUtil.getPersistence().update(dobj);
        }
        return (Long) dobj.getFirstValue("NotificationTemplate", "TEMPLATE_ID");
    }

    /** Ties the template to the customer. */
    public void addTemplateCustomerRel(Long templateID, Long customerID) throws DataAccessException {
        DataObject dobj = SyMUtil.getPersistence().get("TemplateToCustomerRel", new Criteria(Column.getColumn("TemplateToCustomerRel", "TEMPLATE_ID"), templateID, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("TemplateToCustomerRel", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL)));
        // Adds the pair only when absent, so repeated calls leave one row per template and
        // customer.
        if (dobj.isEmpty()) {
            Row row = new Row("TemplateToCustomerRel");
            row.set("TEMPLATE_ID", templateID);
            row.set("CUSTOMER_ID", customerID);
            dobj.addRow(row);
            SyMUtil.getPersistence().add(dobj);
        }
    }
}
