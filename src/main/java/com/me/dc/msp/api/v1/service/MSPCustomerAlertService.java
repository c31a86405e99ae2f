/*
 * Reads and saves the notification template a customer uses for an alert event, choosing between a
 * customer-linked template and the subcategory's default template. Both
 * saveTemplateDetailsForCustomer and getTemplateDetailsForCustomer resolve the customer's template
 * through getTemplateIDForCustomer, where -1 means none was found. Saving keeps one of the two
 * templates and removes this customer's event links to the other. It then creates or updates the
 * kept template and links it, per medium, to every event of the subcategory. Reading builds a map
 * of variableInfo, mediumInfo and the event name. Failures surface as a WebApplicationException
 * carrying a 500 response with code "10001".
 */
package com.me.dc.msp.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dc.msp.core.CustomerAlertUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.api.response.APIResponse;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.emsalerts.notifications.core.MediumDAOUtil;
import com.me.emsalerts.notifications.core.TemplatesDAOUtil;
import com.me.emsalerts.notifications.core.TemplatesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.json.JSONObject;

public class MSPCustomerAlertService {

    /**
     * The only state in the class is this static logger, which all instances share.
     */
    private static Logger logger = Logger.getLogger("CustomerLogger");
    
    /**
     * Builds a new CustomerAlertUtil on each call and returns its answer unchanged. The result can
     * be null, and saveTemplateDetailsForCustomer checks for that before using it.
     */
    public Long getEventLastUpdatedUser(Long eventCode, Long customerID) throws DataAccessException {
        CustomerAlertUtil customerAlertUtil = new CustomerAlertUtil();
        return customerAlertUtil.getEventLastUpdatedUser(eventCode, customerID);
    }
    
    public Response saveTemplateDetailsForCustomer(Map templateDetails, Long eventCode, Long userID, Long customerID) {
        try {
            TemplatesUtil templatesUtil = new TemplatesUtil();
            Long subCategoryID = templatesUtil.getSubCategoryIDForEventCode(eventCode);
            // When isTemplateDataChangedByUser returns true for the submitted mediumInfo list, the
            // default template is kept and left unchanged. Otherwise the customer template is kept
            // and its data is rewritten.
            boolean useDefaultTemplate = templatesUtil.isTemplateDataChangedByUser((List) templateDetails.get("mediumInfo"));
            Long templateID;
            Long anotherTemplateID;
            // templateID is the template that receives the event links. anotherTemplateID is the
            // template whose links for this customer are removed. For example, with
            // useDefaultTemplate true, templateID is the subcategory default and anotherTemplateID
            // is the customer template, or -1 if the customer has none.
            if (useDefaultTemplate) {
                templateID = templatesUtil.getDefaultTemplateForSubCategory(subCategoryID);
                anotherTemplateID = this.getTemplateIDForCustomer(subCategoryID, userID, customerID);
            } else {
                templateID = this.getTemplateIDForCustomer(subCategoryID, userID, customerID);
                anotherTemplateID = templatesUtil.getDefaultTemplateForSubCategory(subCategoryID);
            }
            // A value of -1 means there is no second template, so the cleanup below is skipped
            // entirely.
            if(anotherTemplateID != -1){
                // Selects the EventToTemplateRel IDs that join through EventTemplateCustomerRel to
                // this customer and point at the template being dropped.
                SelectQuery templateQuery = new SelectQueryImpl(Table.getTable("EventToTemplateRel"));   
                Join customerRelJoin = new Join("EventToTemplateRel", "EventTemplateCustomerRel",
		            new String[] {"EVENT_TEMPLATE_REL_ID"},new String[] {"EVENT_TEMPLATE_REL_ID"}, Join.INNER_JOIN);
                Criteria custIDCrit = new Criteria(Column.getColumn("EventTemplateCustomerRel", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
                Criteria templateCrit = new Criteria(Column.getColumn("EventToTemplateRel", "TEMPLATE_ID"), anotherTemplateID, QueryConstants.EQUAL);
                Criteria queryCrit = custIDCrit.and(templateCrit);
                templateQuery.addJoin(customerRelJoin);
                templateQuery.setCriteria(queryCrit);
                templateQuery.addSelectColumn(Column.getColumn("EventToTemplateRel", "EVENT_TEMPLATE_REL_ID"));
                DataObject eventToTemplateDO = DataAccess.get(templateQuery);
                if (!eventToTemplateDO.isEmpty()) {
                    Iterator eventToTemplateRelItr = eventToTemplateDO.getRows("EventToTemplateRel");
                    List<Long> templateIdList = new ArrayList();
                    while (eventToTemplateRelItr.hasNext()) {
                        Row eventToTemplateRow = (Row) eventToTemplateRelItr.next();
                        Long eventTemplateRelID = (Long) eventToTemplateRow.get("EVENT_TEMPLATE_REL_ID");
                        templateIdList.add(eventTemplateRelID);
                    }
                    if(!templateIdList.isEmpty()){
                        Object[] templateArray = templateIdList.toArray();
                        // The email details, SMS details and customer-link rows keyed by these
                        // relation IDs are deleted before the EventToTemplateRel rows that share
                        // those IDs.
                        DataAccess.delete(("EventEmailDetails"), new Criteria(Column.getColumn("EventEmailDetails", "EVENT_TEMPLATE_REL_ID"), templateArray, QueryConstants.IN));
                        DataAccess.delete(("EventSMSDetails"), new Criteria(Column.getColumn("EventSMSDetails", "EVENT_TEMPLATE_REL_ID"), templateArray, QueryConstants.IN));
                        DataAccess.delete(("EventTemplateCustomerRel"), new Criteria(Column.getColumn("EventTemplateCustomerRel", "EVENT_TEMPLATE_REL_ID"), templateArray, QueryConstants.IN));
                        DataAccess.delete(("EventToTemplateRel"), new Criteria(Column.getColumn("EventToTemplateRel", "EVENT_TEMPLATE_REL_ID"), templateArray, QueryConstants.IN));
                    }
                }
                // The dropped template row itself is deleted only if DC-SYSTEM-USER did not create
                // it. Templates created by the system user therefore stay in NotificationTemplate.
                Long systemUserID = DMUserHandler.getUserID("DC-SYSTEM-USER");
                Criteria templateIDCrit = new Criteria(Column.getColumn("NotificationTemplate", "TEMPLATE_ID"), anotherTemplateID, QueryConstants.EQUAL);
                Criteria systemUserCrit = templateIDCrit.and(new Criteria(Column.getColumn("NotificationTemplate", "CREATED_BY"), systemUserID, QueryConstants.NOT_EQUAL));
                DataAccess.delete(("NotificationTemplate"), systemUserCrit);
            }

            Map templateMap = new HashMap();
            templateMap.put("userID", userID);
            templateMap.put("subCategoryID", subCategoryID);

            TemplatesDAOUtil templatesDAOUtil = new TemplatesDAOUtil();

            // With no template to keep, a new one is created. Its name is "Template " followed by
            // the current time in milliseconds, and its description is based on the event code;
            // for example, event 5 gives "Template for event 5". The new template is linked to the
            // customer only when the install is MSP.
            if (templateID == -1) {

                templateMap.put("templateName", ("Template " + System.currentTimeMillis()));
                templateMap.put("description", ("Template for event " + eventCode));
                templateID = templatesDAOUtil.addOrUpdateTemplateDetails(templateMap, null);
                if (CustomerInfoUtil.getInstance().isMSP()) {
                    templatesDAOUtil.addTemplateCustomerRel(templateID, customerID);
                }

            } else {
                // An existing template is updated only on the customer-template path, so the
                // default template's details are never rewritten here.
                if (!useDefaultTemplate) {
                    templateID = templatesDAOUtil.addOrUpdateTemplateDetails(templateMap, templateID);
                }
            }


            // The event's own SUB_CATEGORY_ID is read from its EMSEvents row. That subcategory
            // decides which events receive the template links below.
            DataObject eventDO = DataAccess.get("EMSEvents", new Criteria(Column.getColumn("EMSEvents", "EVENT_CODE"), eventCode, QueryConstants.EQUAL));
            Row eventRow = eventDO.getFirstRow("EMSEvents");
            Long eventSubCategoryID = (Long) eventRow.get("SUB_CATEGORY_ID");


            List mediumList = (List) templateDetails.get("mediumInfo");
            for (Object mediumObj : mediumList) {
                // Each mediumInfo entry must be a LinkedHashMap whose mediumID is a numeric String
                // and whose mediumStatus is a non-null boolean. Any other shape throws, and the
                // catch block turns that into a 500.
                LinkedHashMap mediumHash = (LinkedHashMap) mediumObj;
                boolean mediumStatus = (boolean) mediumHash.get("mediumStatus");
                Long mediumID = Long.valueOf(((String) mediumHash.get("mediumID")));
                if (!useDefaultTemplate) {
                    MediumDAOUtil mediumUtil = new MediumDAOUtil();
                    // Medium data is written into the template only when the customer template is
                    // kept.
                    mediumUtil.populateMediumData(templateID, mediumHash);
                }
                List eventIDForSubCategoryList = templatesUtil.getAllEventIDsForSubCategory(eventSubCategoryID);
                // If a last-updated user is recorded for this event and customer, that user
                // replaces the caller's userID on the relation rows. The replacement also holds
                // for all later mediums in the loop.
                if (this.getEventLastUpdatedUser(eventCode, customerID) != null) {
                    userID = this.getEventLastUpdatedUser(eventCode, customerID);
                }
                // Every event in the subcategory is linked to the kept template for this medium,
                // and its alert status is updated. For example, 3 events and 2 mediums give 6
                // calls to each of the two methods.
                for (int itr = 0; itr < eventIDForSubCategoryList.size(); itr++) {
                    templatesUtil.addOrUpdateEventTemplateRel((Long) eventIDForSubCategoryList.get(itr), templateID, mediumID, userID, customerID, false);
                    templatesUtil.updateAlertStatusMediumDetails((Long) eventIDForSubCategoryList.get(itr), templateID, mediumID, userID, customerID);
                }
            }
        } catch (Exception e) {
            // Any failure in the steps above, including casts and number parsing, is logged at
            // WARNING and rethrown as a 500 with code "10001".
            logger.log(Level.WARNING, "Exception occurred while saving the template details ", e);
            throw new WebApplicationException(APIResponse.errorResponse(new APIException(javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR,
                    "10001", "Internal Server Error")));
        }
        return Response.ok().build();
    }

    /**
     * Returns variableInfo (the event keys of the subcategory), mediumInfo (one Hashtable per
     * medium of the resolved template) and name (the localized event name).
     */
    public HashMap getTemplateDetailsForCustomer(Long customerID, Long userID, Long eventCode) {
        HashMap templateDetails = new HashMap();
        boolean defaultTemplate = false;
        try {

            TemplatesUtil templatesUtil = new TemplatesUtil();
            // This EMSEvents row is kept only so that its NAME can be localized at the end.
            DataObject subCategoryDO = DataAccess.get("EMSEvents", new Criteria(Column.getColumn("EMSEvents", "EVENT_CODE"), eventCode, QueryConstants.EQUAL));
            Long subCategoryID = templatesUtil.getSubCategoryIDForEventCode(eventCode);
            templateDetails.put("variableInfo", templatesUtil.getEventKeyList(subCategoryID));

            Long templateID = this.getTemplateIDForCustomer(subCategoryID, userID, customerID);

            // With no customer template, the subcategory default is shown instead, and every
            // medium entry is then flagged as default.
            if (templateID == -1) {
                templateID = templatesUtil.getDefaultTemplateForSubCategory(subCategoryID);
                defaultTemplate = true;
            }

            MediumDAOUtil medDAOUtil = new MediumDAOUtil();
            DataObject mediumDetailsDO = medDAOUtil.getMediumDetailsForTemplates(templateID);
            List mediumArray = new ArrayList();
            // A template with no medium rows yields an empty mediumInfo list rather than an error.
            if (!mediumDetailsDO.isEmpty()) {
                Iterator mediumItr = mediumDetailsDO.getRows("TemplateToMediumRel");
                while (mediumItr.hasNext()) {
                    Row mediumRow = (Row) mediumItr.next();
                    Hashtable mediumObj = new Hashtable();
                    Long mediumID = (Long) mediumRow.get("MEDIUM_ID");
                    // The medium status is computed per medium from the event, the template and
                    // the customer.
                    boolean mediumStatus = templatesUtil.getMediumStatus(mediumID, eventCode, templateID, customerID, null);
                    String mediumData = String.valueOf(mediumRow.get("MEDIUM_DATA"));
                    mediumObj.put("mediumID", mediumID);

                    DataObject mediumDO = DataAccess.get("EventMediums", new Criteria(Column.getColumn("EventMediums", "MEDIUM_ID"), mediumID, QueryConstants.EQUAL));
                    String mediumName = String.valueOf(mediumDO.getFirstRow("EventMediums").get("MEDIUM_NAME"));

                    // Only for the EMAIL medium of a default template, the default key information
                    // is appended to the JSON description. For example, a description "Alert" plus
                    // key text "K" gives "AlertK". All other mediums return their stored data as
                    // is.
                    if (defaultTemplate && mediumName.equalsIgnoreCase("EMAIL")) {
                        JSONObject mediumJSON = new JSONObject(mediumData);
                        String mediumDescription = mediumJSON.getString("description");
                        String defaultKeyInformation = templatesUtil.getDefaultKeyInformation(subCategoryID);
                        if (defaultKeyInformation != null) {
                            mediumDescription += defaultKeyInformation;
                        }
                        mediumJSON.put("description", mediumDescription);
                        mediumObj.put("mediumData", mediumJSON.toString());
                    } else {
                        mediumObj.put("mediumData", mediumData);
                    }

                    mediumObj.put("mediumStatus", mediumStatus);
                    mediumObj.put("mediumName", mediumName);
                    // For a customer template, checkDefaultTemplateData decides per medium whether
                    // its data still matches the default.
                    mediumObj.put("defaultTemplate", defaultTemplate ? defaultTemplate : templatesUtil.checkDefaultTemplateData(subCategoryID, mediumID, mediumData));
                    mediumArray.add(mediumObj);
                }
            }
            templateDetails.put("mediumInfo", mediumArray);
            // NAME is passed to I18N.getMsg as a message key with no arguments.
            templateDetails.put("name", I18N.getMsg((String) subCategoryDO.getFirstRow("EMSEvents").get("NAME"), new Object[0]));
        } catch (Exception e) {
            // Failures here are logged at INFO, not WARNING, and are rethrown as the same 500
            // response.
            logger.log(Level.INFO, "Exception occurred while getting Template details :", e);
            throw new WebApplicationException(APIResponse.errorResponse(new APIException(javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR,
                    "10001", "Internal Server Error")));
        }

        return templateDetails;

    }

    /**
     * Returns the template for the subcategory, or -1 when none is found. A failed lookup is
     * logged and rethrown as a 500.
     * Callers treat -1 as "no template". A template found by checkAllCustCritFindTemplateID takes
     * precedence over one linked to this customer.
     */
    public Long getTemplateIDForCustomer(Long subCategoryID, Long userID, Long customerID) {
        try {
            TemplatesUtil templatesUtil = new TemplatesUtil();
            // The lookup through checkAllCustCritFindTemplateID uses userID but not customerID.
            // The customer ID is used only in the query below.
            Long allCusTemplateID = templatesUtil.checkAllCustCritFindTemplateID(subCategoryID, userID);
            if(allCusTemplateID != -1){
                return allCusTemplateID;
            }
            // NotificationTemplate is inner-joined to TemplateToCustomerRel on TEMPLATE_ID and
            // filtered by customer and subcategory, so only templates linked to this customer can
            // match.
            SelectQuery templateQuery = new SelectQueryImpl(Table.getTable("NotificationTemplate"));
            Join customerRelJoin = new Join("NotificationTemplate", "TemplateToCustomerRel",
		            new String[] {"TEMPLATE_ID"},new String[] {"TEMPLATE_ID"}, Join.INNER_JOIN);
            Criteria custIDCrit = new Criteria(Column.getColumn("TemplateToCustomerRel", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
            Criteria subCategoryCrit = new Criteria(Column.getColumn("NotificationTemplate", "SUB_CATEGORY_ID"), subCategoryID, QueryConstants.EQUAL);
            Criteria queryCrit = custIDCrit.and(subCategoryCrit);
            templateQuery.addJoin(customerRelJoin);
            templateQuery.setCriteria(queryCrit);
            templateQuery.addSelectColumn(Column.getColumn("NotificationTemplate", "TEMPLATE_ID"));
            templateQuery.addSelectColumn(Column.getColumn("NotificationTemplate", "CREATED_BY"));
            templateQuery.addSelectColumn(Column.getColumn("NotificationTemplate", "SUB_CATEGORY_ID"));
            templateQuery.addSelectColumn(Column.getColumn("TemplateToCustomerRel", "TEMPLATE_ID"));
            templateQuery.addSelectColumn(Column.getColumn("TemplateToCustomerRel", "CUSTOMER_ID"));
            DataObject templateDO = SyMUtil.getPersistence().get(templateQuery);
            if (!templateDO.isEmpty()) {
                // If several templates match, the first row the result returns is used.
                Row templateRow = templateDO.getFirstRow("NotificationTemplate");
                return (Long) templateRow.get("TEMPLATE_ID");
            }
        } catch (Exception e) {
           logger.log(Level.WARNING, "Exception occurred while getting the template id ", e);
           throw new WebApplicationException(APIResponse.errorResponse(new APIException(javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR,
                   "10001", "Internal Server Error")));
        }
        // This line is reached only when both lookups found nothing, and it gives the -1 that
        // every caller here compares against.
        return -1L;

    }

}
