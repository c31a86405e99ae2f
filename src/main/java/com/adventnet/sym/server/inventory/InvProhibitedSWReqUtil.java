/*
 * Handles prohibited-software exception requests and their exclusions for each customer. It writes
 * request, filter, global-filter and silent-switch XML files under the customer's client-data
 * inventory folders, records version and path data in InvSWProhibited and
 * ResourceToProhibitedXMLRel, and adds event-log and audit rows for each approval or rejection.
 * The approve and reject entry points run the same sequence: rewrite the resource XML, bump the
 * software's EXCLUSION_TARGET_VERSION, refresh the domain metadata through setMetaDataParams,
 * regenerate the uninstall XML, then stamp a metadata parameter with the current epoch second.
 * Other helpers manage alert-mail settings, render request and test mails from XML through XSL
 * into HTML, and keep per-computer summary counts. Almost every method catches and logs its own
 * exceptions and returns null, false or an empty result instead of throwing.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.adventnet.sym.server.admin.CustomGroupingHandler;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.authentication.SoMUserHandler;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.me.dc.inventory.api.authorization.CGFeatureLevelSetting;
import com.me.dc.inventory.api.authorization.CGScopeValidator;
import com.me.dc.server.factory.SoMApiFactoryProvider;
import com.me.dc.som.core.DcMetaDataObject;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.mailmanager.MailContentGeneratorUtil;
import com.me.devicemanagement.framework.server.resource.ResourceDataProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.common.FileUploadUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Mixes static helpers with a few instance methods (rejected-request folder creation, summary
 * counts, domain lists). The class declares no instance fields, so an instance carries no state
 * and can be created freely to reach those methods.
 */
public class InvProhibitedSWReqUtil {

    /**
     * Passed as the source-class argument to every SyMLogger call, so log lines from all methods
     * share this label.
     */
    private static String sourceClass = "InvProhibitedSWReqUtil";
    /**
     * One shared logger for the whole class. Each method supplies its own sourceMethod string with
     * it.
     */
    private static Logger logger = Logger.getLogger("InventoryLog");

    /**
     * Handles a rejection. addAuditDetails receives "Rejected", and its case-insensitive check
     * turns that into event 1101 with the rejected remark. setMetaDataParams receives "rejected",
     * which matches neither named branch and so selects the ProhibitedSWData mode. populateXML,
     * addAuditDetails and updateVersion each catch and log their own exceptions, so a failure in
     * one does not stop the later steps. The outer catch covers the uninstall XML regeneration and
     * the final metadata stamp.
     */
    public static void populateRejectedReqAsXML(Long resID, Long swID, Long customerID, boolean fromSDP) {
        String sourceMethod = "populateRejectedReqAsXML";
        try {
            populateXML(resID, swID);
            addAuditDetails("Rejected", swID, resID, customerID, fromSDP);
            setMetaDataParams("rejected");
            updateVersion(customerID, swID);

            //Update XML version for uninstallsw.xml as well
            InvAutoUninstallSWUtils.getInstance().generateSWUnistallXML(customerID);

            // Update metadata for Prohibited SW data xml with latest timestamp
            Long startTime = new Long(System.currentTimeMillis() / 1000);
            String mdParamValue = startTime.toString();
            SoMApiFactoryProvider.getDcMetaDataAPI().addOrUpdateMetaDataParam("ProhibitedSWData", mdParamValue);
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while fetching computer details to create XML... ", ex);
        }
    }

    /**
     * Rebuilds one computer's request XML. It selects that resource's InvSWProhibitedExcReq rows
     * whose PSW_APPROVAL_STATUS is 1 or 2 and writes them to psw-resources/<resID>.xml. It then
     * records the file path through addResToXMLEntry. When no such rows exist, it writes nothing
     * and leaves any older file and the relation row as they are.
     */
    public static void populateXML(Long resID, Long swID) {
        String sourceMethod = "populateXML";
        OutputStream outStream = null;
        try {
            String fileName = "";
            SelectQuery query = new SelectQueryImpl(new Table("InvSWProhibitedExcReq"));
            query.addSelectColumn(new Column("InvSWProhibitedExcReq", "RESOURCE_ID"));
            query.addSelectColumn(new Column("InvSWProhibitedExcReq", "SOFTWARE_ID"));
            query.addSelectColumn(new Column("InvSWProhibitedExcReq", "SOFTWARE_NAME"));
            query.addSelectColumn(new Column("InvSWProhibitedExcReq", "SOFTWARE_VERSION"));
            query.addSelectColumn(new Column("InvSWProhibitedExcReq", "REQUESTED_USER_NAME"));
            query.addSelectColumn(new Column("InvSWProhibitedExcReq", "PSW_APPROVAL_STATUS"));
            query.addSelectColumn(new Column("InvSWProhibitedExcReq", "ADMIN_MESSAGE"));

            // Built on the Resource table, not the request table. It is used only by the second
            // query, which loads the computer's domain, name and customer.
            Criteria resCrit = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resID, QueryConstants.EQUAL);
            Criteria criteria1 = new Criteria(Column.getColumn("InvSWProhibitedExcReq", "RESOURCE_ID"), resID, QueryConstants.EQUAL);
            Criteria criteria2 = new Criteria(Column.getColumn("InvSWProhibitedExcReq", "PSW_APPROVAL_STATUS"), Integer.valueOf(2), QueryConstants.EQUAL);
            Criteria criteria3 = new Criteria(Column.getColumn("InvSWProhibitedExcReq", "PSW_APPROVAL_STATUS"), Integer.valueOf(1), QueryConstants.EQUAL);
            // Becomes (status 2 OR status 1). It is then ANDed with the resource filter, so rows
            // of the resource with any other status, such as 0 or 3, are left out of the file.
            criteria2 = criteria2.or(criteria3);
            Criteria criteria = criteria1.and(criteria2);
            query.setCriteria(criteria);

            DataObject dobj = DataAccess.get(query);
            // The resource lookup and the file write happen only when at least one matching
            // request exists. An empty result leaves the previous file in place.
            if (!dobj.isEmpty()) {
                SelectQuery resQuery = new SelectQueryImpl(new Table("Resource"));
                // The inner join keeps only resources that also have a ManagedComputer row. The
                // two getRow calls below read the Resource and ManagedComputer rows from that
                // single result.
                resQuery.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
                resQuery.setCriteria(resCrit);
                resQuery.addSelectColumn(Column.getColumn(null, "*"));
                DataObject resDO = DataAccess.get(resQuery);
                Row resRow = resDO.getRow("Resource");
                Row managedCompRow = resDO.getRow("ManagedComputer");
                String domainName = (String) resRow.get("DOMAIN_NETBIOS_NAME");
                String computerName = (String) managedCompRow.get("FULL_NAME");
                Long customerId = (Long) resRow.get("CUSTOMER_ID");
                // An empty req selects the psw-resources branch of getXMLFilePath. The folder is
                // created there if missing. For customer 7 and resID 42 the file is
                // <clientData>/7/inventory/prohibited-sw/psw-resources/42.xml.
                fileName = InvProhibitedSWReqUtil.getXMLFilePath(customerId, domainName.toLowerCase(), "", null);
                fileName = fileName + File.separator + resID + ".xml";

                if (!fileName.equalsIgnoreCase("")) {
                    ApiFactoryProvider.getFileAccessAPI().deleteFile(fileName);
                    outStream = ApiFactoryProvider.getFileAccessAPI().writeFile(fileName);
                    // Serialises the selected request rows under the root tag
                    // "invsw-prohibited-request". Only the seven columns chosen in the first query
                    // are present in the DataObject.
                    Do2XmlConverter.transform(dobj, outStream, "invsw-prohibited-request", true);
                }
                // Stores the absolute file path for this resource, inserting the relation row on
                // first use and updating its path and time afterwards.
                InvProhibitedSWReqUtil.addResToXMLEntry(resID, fileName);
            }
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while fetching computer details to create XML... ", ex);
        } finally {
            try {
                if (outStream != null) {
                    outStream.close();
                }
            } catch (IOException ex) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while closing stream... ", ex);
            }
        }
    }

    /**
     * Two paths chosen by exclusionType. "globalExc" delegates to updateGlobalExclusionFilters,
     * which writes global-filter.xml and calls setMetaDataParams itself. Any other type writes
     * filter.xml for the one software, rewrites the requesting resource's XML, bumps the version,
     * regenerates the uninstall XML, refreshes metadata and audits an approval. Both paths end by
     * stamping ProhibitedSWGlobalFilter with the current epoch second.
     */
    public static void populateExclusionsAsXML(Long swID, String domainName, Long resId, String exclusionType,
            Long customerID, boolean fromSDP) {
        String sourceMethod = "populateExclusionsAsXML";
        OutputStream outStream = null;
        try {
            SyMLogger.debug(logger, sourceClass, sourceMethod, "inside populateExclusionsAsXML for type : " + exclusionType);
            // Case-insensitive, so "GLOBALEXC" takes this branch too. Java passes outStream by
            // value, so the stream opened inside updateGlobalExclusionFilters is closed there, and
            // the local variable here stays null on this path.
            if ("globalExc".equalsIgnoreCase(exclusionType)) {
                updateGlobalExclusionFilters(customerID, exclusionType, swID, outStream);
            } else {
                // exclusionType is passed as the req argument. "approval" or "filter" places the
                // file in psw-filters/<swID>, while any other value except "globalExc" and
                // "prohibitedList" lands in psw-resources. For example, type "filter", customer 7
                // and software 300 give
                // <clientData>/7/inventory/prohibited-sw/psw-filters/300/filter.xml.
                String filePath = InvProhibitedSWReqUtil.getXMLFilePath(customerID, domainName.toLowerCase(), exclusionType, swID.toString());
                filePath = filePath + File.separator + "filter.xml";
                ApiFactoryProvider.getFileAccessAPI().deleteFile(filePath);
                outStream = ApiFactoryProvider.getFileAccessAPI().writeFile(filePath);
                // Holds every filter row linked to this software for this customer, with its
                // expressions, components and parameters, ready to be written as one XML document.
                DataObject xmlDO = InvProhibitedSWReqUtil.getFilterDOForApprovedReq(swID, customerID);
                Do2XmlConverter.transform(xmlDO, outStream, "ApprovedProhibitedSWRequests", true);
                // Regenerates the resource's own request XML so that the request rows with status
                // 1 or 2 appear in the file alongside the new filter.
                InvProhibitedSWReqUtil.populateXML(resId, swID);

                // Runs after the filter file is written, so the new EXCLUSION_TARGET_VERSION
                // refers to a file that already holds the new content.
                InvProhibitedSWReqUtil.updateVersion(customerID, swID);
                //Update timestamp for the swuninstall.xml also
                InvAutoUninstallSWUtils.getInstance().generateSWUnistallXML(customerID);

                // "approval" or "filter" reaches the final else branch of setMetaDataParams, so
                // the ProhibitedSWData metadata is refreshed for every managed domain.
                InvProhibitedSWReqUtil.setMetaDataParams(exclusionType);
                // "Approved" is not "rejected", so addAuditDetails keeps event 1100 and the
                // approved remark.
                InvProhibitedSWReqUtil.addAuditDetails("Approved", swID, resId, customerID, fromSDP);
            }

            Long startTime = new Long(System.currentTimeMillis() / 1000);
            String mdParamValue = startTime.toString();
            SoMApiFactoryProvider.getDcMetaDataAPI().addOrUpdateMetaDataParam("ProhibitedSWGlobalFilter", mdParamValue);
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while populating approved prohibited software requests", ex);
        } finally {
            try {
                if (outStream != null) {
                    outStream.close();
                }
            } catch (IOException ex) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while closing stream... ", ex);
            }
        }
    }

    /**
     * Returns an absolute folder under the client data directory and creates it when it does not
     * exist. "approval" or "filter" appends psw-filters/<appFolderName>. "globalExc" or
     * "prohibitedList" keeps the prohibited-sw base folder. Every other req, including null or "",
     * appends psw-resources. The literal is the receiver of each equalsIgnoreCase call, so a null
     * req is safe and falls to the last branch. Returns null only after an exception has been
     * logged.
     */
    public static String getXMLFilePath(Long customerId, String domainName, String req, String appFolderName) {
        String sourceMethod = "getXMLFilePath";
        String folderName = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator + customerId
                + File.separator + "inventory" + File.separator + "prohibited-sw";
        try {
            // appFolderName is appended as given. The filter callers pass a software id string, so
            // software 300 yields .../prohibited-sw/psw-filters/300.
            if ("approval".equalsIgnoreCase(req) || "filter".equalsIgnoreCase(req)) {
                folderName = folderName + File.separator + "psw-filters" + File.separator + appFolderName;
            } else if ("globalExc".equalsIgnoreCase(req)
                    || "prohibitedList".equalsIgnoreCase(req)) {
                // global and prohibited list XMLs stay in the base folder
            } else {
                folderName = folderName + File.separator + "psw-resources";
            }
            // Creating the folder before returning lets callers open a file inside it directly
            // with writeFile.
            if (!ApiFactoryProvider.getFileAccessAPI().isFileExists(folderName)) {
                ApiFactoryProvider.getFileAccessAPI().createDirectory(folderName);
            }
            SyMLogger.debug(logger, sourceClass, sourceMethod, "obtained filename to save rejected request is : " + folderName);
            return folderName;
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while getting XML file path", ex);
        }

        return null;
    }

    /**
     * Runs two queries. The first loads the InvComponent row to find the computer that owns the
     * component. The second returns the InvSW SOFTWARE_ID of every request with the given approval
     * status on that computer, reached through InvSWInstalled and InvComponent. If a step throws
     * after the first query, the method returns whatever dobj held at that moment: null, or the
     * InvComponent result.
     */
    public static DataObject getSoftwareDO(Long compID, Integer approvalStatus) {
        String sourceMethod = "getSoftwareDO";
        DataObject dobj = null;
        try {
            Criteria crit = new Criteria(Column.getColumn("InvComponent", "COMPONENT_ID"), compID, QueryConstants.EQUAL);
            dobj = DataAccess.get("InvComponent", crit);
            Row r = dobj.getRow("InvComponent");
            Long resID = (Long) r.get("COMPUTER_ID");
            SelectQuery query = new SelectQueryImpl(new Table("InvSWProhibitedExcReq"));
            // The chain of inner joins ties each request to an installed-software row, its
            // component and the software row. Requests without a matching installed component
            // therefore do not appear.
            query.addJoin(new Join("InvSWProhibitedExcReq", "InvSWInstalled", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("InvSWInstalled", "InvComponent", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("InvSWInstalled", "InvSW", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(new Column("InvSW", "SOFTWARE_ID"));
            Criteria criteria1 = new Criteria(Column.getColumn("InvSWProhibitedExcReq", "PSW_APPROVAL_STATUS"), approvalStatus, QueryConstants.EQUAL);
            Criteria criteria2 = new Criteria(Column.getColumn("InvComponent", "COMPUTER_ID"), resID, QueryConstants.EQUAL);
            query.setCriteria(criteria1.and(criteria2));
            dobj = DataAccess.get(query);

            SyMLogger.debug(logger, sourceClass, sourceMethod, "do obtained for creating the " + approvalStatus + " XML is :  " + dobj);
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while fetching computer details to create XML for " + approvalStatus + " entries... ", ex);
        }
        return dobj;
    }

    /**
     * The left joins keep a filter even when it has no expression, component or parameter rows.
     * The inner join with PSWExclusionToFilterRel keeps only filters linked to an exclusion of
     * this customer. Returns null if the query throws.
     */
    public static DataObject getFilterDOForApprovedReq(Long swID, Long customerID) {
        String sourceMethod = "getFilterDOForApprovedReq";
        DataObject filterDO = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("FilterToInvSW"));
            query.addJoin(new Join("FilterToInvSW", "Filter", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("Filter", "FilterExpression", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("FilterExpression", "FilterComponentExpr", new String[]{"FILTER_EXPRESSION_ID"}, new String[]{"FILTER_EXPRESSION_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("FilterComponentExpr", "FilterComponentParams", new String[]{"FILTER_COMP_EXPR_ID"}, new String[]{"FILTER_COMP_EXPR_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("Filter", "PSWExclusionToFilterRel", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN));
            Criteria customerCriteria = new Criteria(Column.getColumn("PSWExclusionToFilterRel", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
            Criteria filterCrit = new Criteria(Column.getColumn("FilterToInvSW", "SOFTWARE_ID"), swID, QueryConstants.EQUAL);
            query.setCriteria(filterCrit.and(customerCriteria));
            query.addSelectColumn(Column.getColumn(null, "*"));
            filterDO = SyMUtil.getPersistence().get(query);
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while fetching filter DO for the approved sw with id " + swID, ex);
        }
        return filterDO;
    }

    /**
     * Deletes exclusion filters through InvAutoUninstallSWUtils.deleteFilter, one FILTER_ID at a
     * time. For "globalExc" it takes every customer filter with EXCLUSION_TYPE 1. For any other
     * type it takes filters with EXCLUSION_TYPE 2 that are linked to softwareID through
     * FilterToInvSW. exclusionType is the receiver of equalsIgnoreCase, so a null type throws, and
     * the error is logged with no deletion.
     */
    public static void deleteFilters(String exclusionType, Long softwareID, Long customerID) {
        String sourceMethod = "deleteFilters";
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("Filter"));
            query.addJoin(new Join("Filter", "PSWExclusionToFilterRel", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN));

            Criteria customerCriteria = new Criteria(Column.getColumn("PSWExclusionToFilterRel", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
            query.addSelectColumn(Column.getColumn(null, "*"));
            // softwareID is ignored on this branch. Every type-1 filter of the customer is
            // removed, whatever software it covers.
            if (exclusionType.equalsIgnoreCase("globalExc")) {

                Criteria excCriteria = new Criteria(Column.getColumn("PSWExclusionToFilterRel", "EXCLUSION_TYPE"), Integer.valueOf(1), QueryConstants.EQUAL);
                query.setCriteria(customerCriteria.and(excCriteria));

                // The SQL is rendered only to be logged. The query itself runs through the
                // persistence layer on the next line.
                SyMLogger.debug(logger, sourceClass, sourceMethod, "Query for deleting filters for global exclusion is : {0} ", new Object[]{RelationalAPI.getInstance().getSelectSQL(query)});
                DataObject filterDO = SyMUtil.getPersistence().get(query);

                if (!filterDO.isEmpty()) {
                    Iterator iter = filterDO.getRows("Filter");
                    while (iter.hasNext()) {
                        Row row = (Row) iter.next();
                        // Going through toString and Long.valueOf turns any numeric type stored
                        // for FILTER_ID into a Long before it is handed to deleteFilter.
                        Long filterID = Long.valueOf(row.get("FILTER_ID").toString());
                        InvAutoUninstallSWUtils.getInstance().deleteFilter(filterID, customerID);
                    }
                } else {
                    SyMLogger.debug(logger, sourceClass, sourceMethod, "Exception while deleting filters for global exclusion for query {0} ", new Object[]{RelationalAPI.getInstance().getSelectSQL(query)});
                }
            } else {
                // The FilterToInvSW join is added only on this branch. It is what lets swCriteria
                // restrict the result to filters for the one software.
                query.addJoin(new Join("Filter", "FilterToInvSW", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN));
                Criteria excCriteria = new Criteria(Column.getColumn("PSWExclusionToFilterRel", "EXCLUSION_TYPE"), Integer.valueOf(2), QueryConstants.EQUAL);
                Criteria swCriteria = new Criteria(Column.getColumn("FilterToInvSW", "SOFTWARE_ID"), softwareID, QueryConstants.EQUAL);
                query.setCriteria(customerCriteria.and(excCriteria).and(swCriteria));

                SyMLogger.debug(logger, sourceClass, sourceMethod, "Query for deleting filters for exclusion is : {0} ", new Object[]{RelationalAPI.getInstance().getSelectSQL(query)});
                DataObject filterDO = SyMUtil.getPersistence().get(query);

                if (!filterDO.isEmpty()) {
                    Iterator iter = filterDO.getRows("Filter");
                    while (iter.hasNext()) {
                        Row row = (Row) iter.next();
                        Long filterID = Long.valueOf(row.get("FILTER_ID").toString());
                        InvAutoUninstallSWUtils.getInstance().deleteFilter(filterID, customerID);
                    }
                } else {
                    SyMLogger.debug(logger, sourceClass, sourceMethod, "Exception while deleting filters for exclusion for query {0} ", new Object[]{RelationalAPI.getInstance().getSelectSQL(query)});
                }
            }
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while deleting filters for software " + softwareID, ex);
        }
    }

    /**
     * Looks up the InvSWProhibited row for swID and, when it exists, sets
     * EXCLUSION_TARGET_VERSION, XML_PATH and XML_FILE_NAME and persists the change. When no row
     * exists it writes nothing; addInvSWProhibitedEntry is the method that creates these rows.
     * XML_PATH is stored relative, starting with "client-data", unlike the absolute folder
     * returned by getXMLFilePath.
     */
    public static void updateVersion(Long customerID, Long swID) {
        String sourceMethod = "updateVersion";
        try {
            Row prohVerRow = new Row("InvSWProhibited");
            prohVerRow.set("SOFTWARE_ID", swID);
            DataObject prohVerDO = SyMUtil.getPersistence().get("InvSWProhibited", prohVerRow);
            String filePath = "client-data" + File.separator + customerID + File.separator + "inventory"
                    + File.separator + "prohibited-sw" + File.separator + "psw-filters"
                    + File.separator + swID.toString();
            String fileName = "filter.xml";
            if (!prohVerDO.isEmpty()) {
                prohVerRow = prohVerDO.getRow("InvSWProhibited");
                // The current second plus one. With VERSION and EXCLUSION_TARGET_VERSION both set
                // to t at creation, an update in that same second still stores t + 1, so the
                // target stays above VERSION. For example, a current second of 1700000000 stores
                // 1700000001.
                prohVerRow.set("EXCLUSION_TARGET_VERSION", ((System.currentTimeMillis() / 1000) + 1));
                prohVerRow.set("XML_PATH", filePath);
                prohVerRow.set("XML_FILE_NAME", fileName);
                prohVerDO.updateRow(prohVerRow);
                SyMUtil.getPersistence().update(prohVerDO);
            }
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while updating xml version in db", ex);
        }
    }

    /**
     * Batch form of updateVersion. A single IN query loads every row, each id is then matched in
     * memory, ids without a row are skipped, and one update persists all the changes. The
     * timestamp is read on each pass, so ids handled across a second boundary can receive values
     * one apart.
     */
    public static void updateVersion(Long customerID, Long[] swIDs) {
        String sourceMethod = "updateVersion";
        try {
            Criteria criteria = new Criteria(Column.getColumn("InvSWProhibited", "SOFTWARE_ID"), swIDs, QueryConstants.IN);
            DataObject prohVerDO = SyMUtil.getPersistence().get("InvSWProhibited", criteria);
            for (int i = 0; i < swIDs.length; i++) {
                Criteria curCriteria = new Criteria(Column.getColumn("InvSWProhibited", "SOFTWARE_ID"), swIDs[i], QueryConstants.EQUAL);
                // Filters the rows already loaded into prohVerDO, with no extra database round
                // trip, and returns null when the id has no InvSWProhibited row.
                Row curProhVerRow = prohVerDO.getRow("InvSWProhibited", curCriteria);
                String filePath = "client-data" + File.separator + customerID + File.separator + "inventory"
                        + File.separator + "prohibited-sw" + File.separator + "psw-filters"
                        + File.separator + swIDs[i].toString();
                String fileName = "filter.xml";
                if (curProhVerRow != null) {
                    curProhVerRow.set("EXCLUSION_TARGET_VERSION", ((System.currentTimeMillis() / 1000) + 1));
                    curProhVerRow.set("XML_PATH", filePath);
                    curProhVerRow.set("XML_FILE_NAME", fileName);
                    prohVerDO.updateRow(curProhVerRow);
                }
            }
            // Skips the persistence call when the IN query found no rows, because nothing was
            // changed.
            if (!prohVerDO.isEmpty()) {
                SyMUtil.getPersistence().update(prohVerDO);
            }
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while updating xml version in db", ex);
        }
    }

    /**
     * Inserts an InvSWProhibited row for each listed software id that has none yet. VERSION and
     * EXCLUSION_TARGET_VERSION both start at the current epoch second, and the relative
     * psw-filters/<id> path and filter.xml name are filled in. Existing rows are left unchanged. A
     * null list does nothing. The existence check reads every InvSWProhibited row without a
     * customer filter.
     */
    public static void addInvSWProhibitedEntry(List swIDList, Long customerID) {
        String sourceMethod = "addInvSWProhibitedEntry";
        try {
            DataObject prohibitedEntry = DataAccess.constructDataObject();
            if (swIDList != null) {
                int size = swIDList.size();
                SelectQuery query = new SelectQueryImpl(new Table("InvSWProhibited"));
                query.addSelectColumn(Column.getColumn(null, "*"));
                DataObject prohDO = DataAccess.get(query);
                for (int i = 0; i < size; i++) {
                    Row prohibitedEntryRow = new Row("InvSWProhibited");
                    // Matches against the rows loaded before the loop. Any id that already has a
                    // row is skipped, whatever customer it belongs to.
                    Criteria crit = new Criteria(Column.getColumn("InvSWProhibited", "SOFTWARE_ID"), swIDList.get(i), QueryConstants.EQUAL);
                    Row testRow = prohDO.getRow("InvSWProhibited", crit);
                    if (testRow == null) {
                        String filePath = "client-data" + File.separator + customerID + File.separator + "inventory"
                                + File.separator + "prohibited-sw" + File.separator + "psw-filters"
                                + File.separator + swIDList.get(i).toString();
                        String fileName = "filter.xml";
                        prohibitedEntryRow.set("SOFTWARE_ID", swIDList.get(i));
                        prohibitedEntryRow.set("VERSION", (System.currentTimeMillis() / 1000));
                        prohibitedEntryRow.set("EXCLUSION_TARGET_VERSION", (System.currentTimeMillis() / 1000));
                        prohibitedEntryRow.set("XML_PATH", filePath);
                        prohibitedEntryRow.set("XML_FILE_NAME", fileName);
                        prohibitedEntry.addRow(prohibitedEntryRow);
                    }
                }
                // Every new row goes in a single add call. When all ids already exist, the
                // DataObject passed here is empty.
                DataAccess.add(prohibitedEntry);
            }
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while updating xml version in db", ex);
        }
    }

    /**
     * Lists the customer's global exclusions for display. For each FILTER_TYPE 19 filter linked to
     * the customer, it walks each expression and each component value. A value is kept only when
     * InvUtil says the resource is managed for the current login. Each kept value becomes a
     * Hashtable with EX_ITEM_ID "<domainId>_<resourceId>" and EXCLUDED_ITEM "<value> (C)" or
     * "<value> (G)". Returns null when the result has no Filter table, or when the query throws
     * before the list is created.
     */
    public static List getGlobalExclusionList(Long customerID) {
        // Read before the try block. It is unboxed later with longValue(), so a null login id
        // throws inside the loop; the catch logs it and the list built so far is returned.
        Long loginID = DMUserHandler.getLoginId();
        String sourceMethod = "getGlobalExclusionList";
        List filterDetailList = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("Filter"));
            query.addJoin(new Join("Filter", "FilterExpression", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("FilterExpression", "FilterComponentExpr", new String[]{"FILTER_EXPRESSION_ID"}, new String[]{"FILTER_EXPRESSION_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("Filter", "PSWExclusionToFilterRel", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN));
            Criteria customerCriteria = new Criteria(Column.getColumn("PSWExclusionToFilterRel", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
            Criteria criteria = new Criteria(Column.getColumn("Filter", "FILTER_TYPE"), Integer.valueOf(19), QueryConstants.EQUAL);
            query.setCriteria(criteria.and(customerCriteria));
            query.addSelectColumn(Column.getColumn(null, "*"));
            DataObject dobj = SyMUtil.getPersistence().get(query);
            if (dobj.containsTable("Filter")) {
                filterDetailList = new ArrayList();
                Iterator iterator = dobj.getRows("Filter");
                while (iterator.hasNext()) {
                    Row filterRow = (Row) iterator.next();
                    Long filterID = (Long) filterRow.get("FILTER_ID");
                    String domainName = (String) filterRow.get("DOMAIN_NETBIOS_NAME");
                    // Looks up the domain as a resource of type 5, passing the Filter row's domain
                    // name as both name and domain. The result becomes the first half of every
                    // EX_ITEM_ID for this filter.
                    Long domainId = ResourceDataProvider.getResourceIdFromDB(domainName, domainName, 5, customerID, null);

                    Criteria filterCrit = new Criteria(Column.getColumn("FilterExpression", "FILTER_ID"), filterID, QueryConstants.EQUAL);
                    // Rows are fetched from the one joined DataObject with in-memory criteria, so
                    // each filter sees only its own expressions and each expression only its own
                    // components.
                    Iterator filterExprIterator = dobj.getRows("FilterExpression", filterCrit);
                    while (filterExprIterator.hasNext()) {
                        Row filterExprRow = (Row) filterExprIterator.next();
                        Long filterExprID = (Long) filterExprRow.get("FILTER_EXPRESSION_ID");
                        Criteria filterExprCrit = new Criteria(Column.getColumn("FilterComponentExpr", "FILTER_EXPRESSION_ID"), filterExprID, QueryConstants.EQUAL);
                        Iterator filterCompIterator = dobj.getRows("FilterComponentExpr", filterExprCrit);
                        while (filterCompIterator.hasNext()) {
                            Row filterComponentRow = (Row) filterCompIterator.next();
                            String filterValue = (String) filterComponentRow.get("FILTER_COMP_VALUE");
                            SyMLogger.debug(logger, sourceClass, sourceMethod, "filterCompIterator is : " + filterCompIterator);
                            SyMLogger.debug(logger, sourceClass, sourceMethod, "filterValue is : " + filterValue);
                            SyMLogger.debug(logger, sourceClass, sourceMethod, "domain name is : " + domainName);
                            int filterClassID = ((Integer) filterComponentRow.get("FILTER_CLASS_ID")).intValue();
                            int resType = 1;
                            String itemType = "C";
                            // Component class 16 switches the lookup type from 1 to 101 and the
                            // label letter from "C" to "G". Every other class keeps type 1 and
                            // "C".
                            if (filterClassID == 16) {
                                resType = 101;
                                itemType = "G";
                            }
                            //Check whether the resource is managed.
                            boolean isManaged = InvUtil.checkIfResourceManaged(filterValue, resType, loginID.longValue());
                            if (isManaged) {
                                Long customGPID = ResourceDataProvider.getResourceIdFromDB(filterValue, domainName, resType, customerID, null);
                                // Only for class 16: when the lookup under the filter's domain
                                // finds nothing, it is retried under the domain name
                                // "MULTIDOMAIN".
                                if (customGPID == null && filterClassID == 16) {
                                    customGPID = ResourceDataProvider.getResourceIdFromDB(filterValue, "MULTIDOMAIN", resType, customerID, null);
                                }
                                SyMLogger.debug(logger, sourceClass, sourceMethod, "customGPID is : " + customGPID);
                                Hashtable filterDetailHash = new Hashtable();
                                // String concatenation turns a missing id into the text "null".
                                // For example, domain 5001 with no group id gives "5001_null";
                                // with group id 9001 and value "Lab" it gives "5001_9001" and "Lab
                                // (G)".
                                filterDetailHash.put("EX_ITEM_ID", domainId + "_" + customGPID);
                                filterDetailHash.put("EXCLUDED_ITEM", filterValue + " (" + itemType + ")");
                                filterDetailList.add(filterDetailHash);
                            }
                        }
                    }

                }
            }
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while updating xml version in db", e);
        }
        return filterDetailList;

    }

    /**
     * Returns true when the customer has an exclusion filter whose component value equals the NAME
     * of the given resource, provided that resource has RESOURCE_TYPE 101. The join on
     * FILTER_COMP_VALUE = NAME is what links filter text to a resource. CGScopeValidator then adds
     * the scope conditions from the customer's prohibited-software setting before the query runs.
     * Any exception is logged and reported as false.
     */
    public static boolean isExclusionConfigured(Long customGrpID, Long customerID, Long technicianID) {
        String sourceMethod = "isGlobalExclusionConfigured";
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Filter"));
            selectQuery.addJoin(new Join("Filter", "FilterExpression", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("FilterExpression", "FilterComponentExpr", new String[]{"FILTER_EXPRESSION_ID"}, new String[]{"FILTER_EXPRESSION_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("Filter", "PSWExclusionToFilterRel", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("FilterComponentExpr", "Resource", new String[]{"FILTER_COMP_VALUE"}, new String[]{"NAME"}, Join.INNER_JOIN));
            Criteria criteria = new Criteria(Column.getColumn("PSWExclusionToFilterRel", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), Integer.valueOf(101), QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), customGrpID, QueryConstants.EQUAL));
            selectQuery.addSelectColumn(new Column("PSWExclusionToFilterRel", "EXC_TO_FILTER_ID"));
            selectQuery.setCriteria(criteria);
            // The read configuration must be obtained before appendCGCriteria, which merges its
            // conditions into selectQuery in place.
            CGFeatureLevelSetting cgFeatureLevelSetting = InvUtil.getProhibitSoftwareCGSetting(customerID).provideReadConfiguration();
            CGScopeValidator.appendCGCriteria(selectQuery, customerID, true, false, cgFeatureLevelSetting);
            DataObject dataObject = DataAccess.get(selectQuery);
            if (dataObject == null || dataObject.isEmpty()) {
                return false;
            }
            return true;

        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while getting Exclusion List  ", e);
            return false;
        }

    }

    /**
     * Uses the same filter walk as getGlobalExclusionList, but collects only the resolved resource
     * ids. A lookup that finds nothing adds a null entry. The list starts non-null, so callers
     * receive an empty list, not null, when the customer has no global filter or when the query
     * fails.
     */
    public static List getGlobalExclusionIDList(Long customerID) {
        Long loginID = DMUserHandler.getLoginId();
        String sourceMethod = "getGlobalExclusionIDList";
        List filterDetailList = new ArrayList();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("Filter"));
            query.addJoin(new Join("Filter", "FilterExpression", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("FilterExpression", "FilterComponentExpr", new String[]{"FILTER_EXPRESSION_ID"}, new String[]{"FILTER_EXPRESSION_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("Filter", "PSWExclusionToFilterRel", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN));
            Criteria customerCriteria = new Criteria(Column.getColumn("PSWExclusionToFilterRel", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
            Criteria criteria = new Criteria(Column.getColumn("Filter", "FILTER_TYPE"), Integer.valueOf(19), QueryConstants.EQUAL);
            query.setCriteria(criteria.and(customerCriteria));
            query.addSelectColumn(Column.getColumn(null, "*"));
            DataObject dobj = SyMUtil.getPersistence().get(query);
            if (dobj.containsTable("Filter")) {
                filterDetailList = new ArrayList();
                Iterator iterator = dobj.getRows("Filter");
                while (iterator.hasNext()) {
                    Row filterRow = (Row) iterator.next();
                    Long filterID = (Long) filterRow.get("FILTER_ID");
                    String domainName = (String) filterRow.get("DOMAIN_NETBIOS_NAME");
                    ResourceDataProvider.getResourceIdFromDB(domainName, domainName, 5, customerID, null);

                    Criteria filterCrit = new Criteria(Column.getColumn("FilterExpression", "FILTER_ID"), filterID, QueryConstants.EQUAL);
                    Iterator filterExprIterator = dobj.getRows("FilterExpression", filterCrit);
                    while (filterExprIterator.hasNext()) {
                        Row filterExprRow = (Row) filterExprIterator.next();
                        Long filterExprID = (Long) filterExprRow.get("FILTER_EXPRESSION_ID");
                        Criteria filterExprCrit = new Criteria(Column.getColumn("FilterComponentExpr", "FILTER_EXPRESSION_ID"), filterExprID, QueryConstants.EQUAL);
                        Iterator filterCompIterator = dobj.getRows("FilterComponentExpr", filterExprCrit);
                        while (filterCompIterator.hasNext()) {
                            Row filterComponentRow = (Row) filterCompIterator.next();
                            String filterValue = (String) filterComponentRow.get("FILTER_COMP_VALUE");
                            int filterClassID = ((Integer) filterComponentRow.get("FILTER_CLASS_ID")).intValue();
                            // Same mapping as in getGlobalExclusionList: component class 16 uses
                            // resource type 101, every other class uses type 1.
                            int resType = filterClassID == 16 ? 101 : 1;
                            boolean isManaged = InvUtil.checkIfResourceManaged(filterValue, resType, loginID.longValue());

                            if (isManaged) {
                                Long customGPID = ResourceDataProvider.getResourceIdFromDB(filterValue, domainName, resType, customerID, null);
                                if (filterClassID == 16 && customGPID == null) {
                                    customGPID = ResourceDataProvider.getResourceIdFromDB(filterValue, "MULTIDOMAIN", resType, customerID, null);
                                }
                                // Ids are appended in walk order without de-duplication, so a
                                // resource named by two components appears twice.
                                filterDetailList.add(customGPID);
                            }
                        }
                    }

                }
            }
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while updating xml version in db", e);
        }
        return filterDetailList;

    }

    /**
     * Returns the customer's filters whose Filter column named by the caller equals value, with
     * their expressions, components and parameters joined in. For example,
     * updateGlobalExclusionFilters passes ("FILTER_TYPE", 19). The column name goes straight into
     * the criteria, so it must be a real column of Filter. Returns null if the query throws.
     */
    public static DataObject getFilterDO(String column, Object value, Long customerID) {
        String sourceMethod = "getFilterDO";
        DataObject filterDO = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("Filter"));
            query.addJoin(new Join("Filter", "FilterExpression", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("FilterExpression", "FilterComponentExpr", new String[]{"FILTER_EXPRESSION_ID"}, new String[]{"FILTER_EXPRESSION_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("FilterComponentExpr", "FilterComponentParams", new String[]{"FILTER_COMP_EXPR_ID"}, new String[]{"FILTER_COMP_EXPR_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("Filter", "PSWExclusionToFilterRel", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN));
            Criteria customerCriteria = new Criteria(Column.getColumn("PSWExclusionToFilterRel", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
            Criteria filterCrit = new Criteria(Column.getColumn("Filter", column), value, QueryConstants.EQUAL, false);
            query.setCriteria(filterCrit.and(customerCriteria));
            query.addSelectColumn(Column.getColumn(null, "*"));
            filterDO = SyMUtil.getPersistence().get(query);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "filterDO obtained for filters is " + filterDO);
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while fetching filterDO ", ex);
        }
        return filterDO;
    }

    /**
     * Builds a table of request details for one software on one resource, adding the resource NAME
     * through the inner join. Only the first request row read is used.
     */
    public static Hashtable getProhReqDetails(Long swId, Long resId) {
        String sourceMethod = "getDOFromDB";
        Hashtable ht = new Hashtable();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("InvSWProhibitedExcReq"));

            query.addJoin(new Join("InvSWProhibitedExcReq", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn(null, "*"));
            Criteria crit1 = new Criteria(Column.getColumn("InvSWProhibitedExcReq", "SOFTWARE_ID"), swId, QueryConstants.EQUAL);
            Criteria crit2 = new Criteria(Column.getColumn("InvSWProhibitedExcReq", "RESOURCE_ID"), resId, QueryConstants.EQUAL);
            crit1 = crit1.and(crit2);
            query.setCriteria(crit1);
            DataObject dObj = SyMUtil.getPersistence().get(query);
            Row row = dObj.getRow("InvSWProhibitedExcReq");
            Row resRow = dObj.getRow("Resource");

            // Hashtable rejects null values, so a null message or CC list is left out. Any other
            // column read as null throws here, the catch logs it, and only the keys put before it
            // are returned. A missing request or resource row ends the same way, with an empty table.
            ht.put("SOFTWARE_NAME", row.get("SOFTWARE_NAME"));
            ht.put("REQUESTED_BY", row.get("REQUESTED_USER_NAME"));
            if (row.get("REQUEST_MESSAGE") != null) {
                ht.put("REQUEST_MESSAGE", row.get("REQUEST_MESSAGE"));
            }
            if (row.get("CC_LIST") != null) {
                ht.put("CC_LIST", row.get("CC_LIST"));
            }
            ht.put("COMPUTER_NAME", resRow.get("NAME"));
            ht.put("APPROVAL_STATUS", row.get("APPROVAL_STATUS"));
            ht.put("PSW_APPROVAL_STATUS", row.get("PSW_APPROVAL_STATUS"));
            ht.put("ADMIN_MESSAGE", row.get("ADMIN_MESSAGE"));

        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while trying to fetch component id for adding prohibited sw req... ", ex);
        }
        return ht;
    }

    /**
     * Upserts the two "prohibited" EmailDetails rows of a customer, one with SEND_EMAIL_TO "admin"
     * and one with "user". Each row is updated when found and inserted otherwise, independently of
     * the other. Values come from hash keys: adminSub, adminSenderId, adminMsg, adminId,
     * adminEnabled, and the user-prefixed equivalents. A missing enabled key gives
     * Boolean.parseBoolean(null), which is false, so that alert is stored as disabled.
     */
    public static void addOrUpdateAlertDetails(Hashtable hash, Long customerID) {
        String sourceMethod = "addOrUpdateAlertDetails";
        try {

            Criteria customerIDCrit = new Criteria(Column.getColumn("EmailDetails", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL, false);
            DataObject addAdminDobj = DataAccess.constructDataObject();
            DataObject addUserDobj = DataAccess.constructDataObject();
            // Loads every EmailDetails row. The customer, recipient and type matching happens in
            // memory through the criteria passed to getRow below.
            DataObject dObj = SyMUtil.getPersistence().get("EmailDetails", (Criteria) null);
            Criteria adminCrit = new Criteria(Column.getColumn("EmailDetails", "SEND_EMAIL_TO"), "admin", QueryConstants.EQUAL, false);
            Criteria adminCrit2 = new Criteria(Column.getColumn("EmailDetails", "EMAIL_TYPE"), "prohibited", QueryConstants.EQUAL, false);
            Criteria userCrit = new Criteria(Column.getColumn("EmailDetails", "SEND_EMAIL_TO"), "user", QueryConstants.EQUAL, false);
            Criteria userCrit2 = new Criteria(Column.getColumn("EmailDetails", "EMAIL_TYPE"), "prohibited", QueryConstants.EQUAL, false);
            Row adminRow = dObj.getRow("EmailDetails", adminCrit.and(adminCrit2).and(customerIDCrit));
            Row userRow = dObj.getRow("EmailDetails", userCrit.and(userCrit2).and(customerIDCrit));
            if (adminRow != null) {
                adminRow.set("SUBJECT", hash.get("adminSub"));
                adminRow.set("SENDER_NAME", hash.get("adminSenderId"));
                adminRow.set("MESSAGE", hash.get("adminMsg"));
                adminRow.set("EMAIL_TO", hash.get("adminId"));
                adminRow.set("SEND_EMAIL_TO", "admin");
                // The enabled flag must be a String; any other type in the hash makes this cast
                // throw, and the catch logs it. Only "true", in any case, enables the alert.
                adminRow.set("SEND_EMAIL_ENABLED", Boolean.parseBoolean((String) hash.get("adminEnabled")));
                dObj.updateRow(adminRow);
                // Writes back the whole loaded DataObject, which holds this updated row. The user
                // branch below issues its own update in the same way.
                DataAccess.update(dObj);
            } else {
                Row newAdminRow = new Row("EmailDetails");
                newAdminRow.set("CUSTOMER_ID", customerID);
                newAdminRow.set("SUBJECT", hash.get("adminSub"));
                newAdminRow.set("SENDER_NAME", hash.get("adminSenderId"));
                newAdminRow.set("MESSAGE", hash.get("adminMsg"));
                newAdminRow.set("EMAIL_TO", hash.get("adminId"));
                newAdminRow.set("SEND_EMAIL_TO", "admin");
                newAdminRow.set("EMAIL_TYPE", "prohibited");
                newAdminRow.set("SEND_EMAIL_ENABLED", Boolean.parseBoolean((String) hash.get("adminEnabled")));
                addAdminDobj.addRow(newAdminRow);

                DataAccess.add(addAdminDobj);
            }
            if (userRow != null) {
                userRow.set("SUBJECT", hash.get("userSub"));
                userRow.set("SENDER_NAME", hash.get("userSenderId"));
                userRow.set("MESSAGE", hash.get("userMsg"));
                userRow.set("EMAIL_TO", hash.get("userId"));
                userRow.set("SEND_EMAIL_TO", "user");
                userRow.set("SEND_EMAIL_ENABLED", Boolean.parseBoolean((String) hash.get("userEnabled")));
                dObj.updateRow(userRow);
                DataAccess.update(dObj);
            } else {
                Row newUserRow = new Row("EmailDetails");
                newUserRow.set("CUSTOMER_ID", customerID);
                newUserRow.set("SUBJECT", hash.get("userSub"));
                newUserRow.set("SENDER_NAME", hash.get("userSenderId"));
                newUserRow.set("MESSAGE", hash.get("userMsg"));
                newUserRow.set("EMAIL_TO", hash.get("userId"));
                newUserRow.set("SEND_EMAIL_TO", "user");
                newUserRow.set("EMAIL_TYPE", "prohibited");
                newUserRow.set("SEND_EMAIL_ENABLED", Boolean.parseBoolean((String) hash.get("userEnabled")));
                addUserDobj.addRow(newUserRow);
                DataAccess.add(addUserDobj);
            }
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while trying to add mail alert details for prohibited software... ", ex);
        }
    }

    /**
     * Records one approval or rejection. The joined query finds the installed component, software,
     * resource and the request row for swID on resID. An event-log entry is added, and its id is
     * stored in a new InvSWProhibitedAudit row together with the component, time in milliseconds,
     * remark key and arguments, requester and approver. When no joined row exists, swRow is null,
     * the NullPointerException is caught and logged, and neither the event nor the audit row is
     * written.
     */
    public static void addAuditDetails(String accessType, Long swID, Long resID, Long customerID, boolean fromSDP) {
        String sourceMethod = "addAuditDetails";
        SyMLogger.info(logger, sourceClass, sourceMethod, "Inside addAuditDetails");
        String remarks = "dc.inv.psw.REQ_PROCESS_REMARKS_APPROVED";
        try {
            DataObject addAuditDobj = DataAccess.constructDataObject();
            SelectQuery query = new SelectQueryImpl(Table.getTable("InvSWInstalled"));
            query.addJoin(new Join("InvSWInstalled", "InvComponent", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("InvSWInstalled", "InvSW", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("InvComponent", "Resource", new String[]{"COMPUTER_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            // Joining through Resource ties the request row to the same computer as the installed
            // component, and crit3 ties it to the same software.
            query.addJoin(new Join("Resource", "InvSWProhibitedExcReq", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn(null, "*"));
            Criteria crit1 = new Criteria(Column.getColumn("InvSWInstalled", "SOFTWARE_ID"), swID, QueryConstants.EQUAL);
            Criteria crit2 = new Criteria(Column.getColumn("InvComponent", "COMPUTER_ID"), resID, QueryConstants.EQUAL);
            Criteria crit3 = new Criteria(Column.getColumn("InvSWProhibitedExcReq", "SOFTWARE_ID"), swID, QueryConstants.EQUAL);
            crit1 = crit1.and(crit2).and(crit3);
            query.setCriteria(crit1);
            DataObject dObj = SyMUtil.getPersistence().get(query);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "dO in add audit : " + dObj);
            Row compRow = dObj.getRow("InvComponent");
            Row swRow = dObj.getRow("InvSW");
            Row resRow = dObj.getRow("Resource");
            Row reqRow = dObj.getRow("InvSWProhibitedExcReq");
            String swName = (String) swRow.get("SOFTWARE_NAME");
            String resName = (String) resRow.get("NAME");
            Long compID = (Long) compRow.get("COMPONENT_ID");
            int eventId = 1100;
            // Only "rejected", in any case, switches to event 1101 and the rejected remark. Any
            // other accessType, including "Approved", keeps 1100.
            if ("rejected".equalsIgnoreCase(accessType)) {
                eventId = 1101;
                remarks = "dc.inv.psw.REQ_PROCESS_REMARKS_REJECTED";
            }
            // Two values joined with "@@@", for example "Editor@@@PC-01". The same string is
            // passed to the event log and stored in the audit row.
            Object remarksArgs = swName + "@@@" + resName;
            String approvedBy = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
            // When fromSDP is true, the fixed name "SDP-SYSTEM-USER" replaces the logged-in user's
            // name in both the event and the audit row.
            if (fromSDP) {
                approvedBy = "SDP-SYSTEM-USER";
            }
            // The event is written first because its returned id is the EVENT_LOG_ID of the audit
            // row that follows.
            Long eventLogID = DCEventLogUtil.getInstance().addEvent(eventId, approvedBy, null, remarks, remarksArgs, false, customerID, null);
            Row newAuditRow = new Row("InvSWProhibitedAudit");
            newAuditRow.set("EVENT_LOG_ID", eventLogID);
            newAuditRow.set("COMPONENT_ID", compID);
            newAuditRow.set("AUDIT_TIME", System.currentTimeMillis());
            newAuditRow.set("REMARKS", remarks);
            newAuditRow.set("REMARKS_ARGS", remarksArgs);
            newAuditRow.set("REQUESTED_BY", reqRow.get("REQUESTED_USER_NAME"));
            newAuditRow.set("APPROVED_BY", approvedBy);
            addAuditDobj.addRow(newAuditRow);
            DataAccess.add(addAuditDobj);
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while trying to add audit entry for res " + resID + " software " + swID + " ... ", ex);
        }
    }

    /**
     * Maps the caller's key to a metadata mode. "AutoUninstallSWData" maps to itself with
     * prohibited-sw.xml. "globalExc" maps to ProhibitedSWGlobalFilter with global-filter.xml.
     * Anything else maps to ProhibitedSWData with no XML name. The method then refreshes that mode
     * for every managed domain, and for the first two modes it also registers the XML under each
     * customer's prohibited-sw folder. The existing comment in the finally block describes how
     * metadata generation happens afterwards.
     */
    public static void setMetaDataParams(String setMetaDataFor) {
        String sourceMethod = "setMetaDataParams";
        String mode = null;
        String xmlName = null;
        if ("AutoUninstallSWData".equalsIgnoreCase(setMetaDataFor)) {
            mode = "AutoUninstallSWData";
            xmlName = "prohibited-sw.xml";
        } else if ("globalExc".equalsIgnoreCase(setMetaDataFor)) {
            mode = "ProhibitedSWGlobalFilter";
            xmlName = "global-filter.xml";
        } else {
            mode = "ProhibitedSWData";
        }

        // Every ManagedDomain row joined to its Resource supplies the domain NetBIOS name as
        // column 1 and the customer id as column 2; the loop reads them by those positions.
        SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedDomain"));
        query.addJoin(new Join("ManagedDomain", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(new Column("Resource", "DOMAIN_NETBIOS_NAME"));
        query.addSelectColumn(new Column("Resource", "CUSTOMER_ID"));
        RelationalAPI relapi = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet ds = null;
        // A LinkedHashSet keeps one entry per customer in first-seen order. With three domains
        // across two customers, generateMetaData runs twice, not three times.
        Set customerIds = new LinkedHashSet();
        try {
            conn = relapi.getConnection();
            ds = relapi.executeQuery(query, conn);
            while (ds.next()) {
                String domain = (String) ds.getValue(1);
                Long customerId = (Long) ds.getValue(2);
                customerIds.add(customerId);
                SoMApiFactoryProvider.getDcMetaDataAPI().addOrUpdateMetaData(mode, customerId.longValue(), domain);
                // Only these two modes carry an XML file name. ProhibitedSWData has none, so it
                // gets no master-repository entry.
                if (mode.equals("AutoUninstallSWData") || mode.equals("ProhibitedSWGlobalFilter")) {
                    String directory = "client-data" + File.separator + customerId + File.separator + "inventory"
                            + File.separator + "prohibited-sw";
                    SoMApiFactoryProvider.getDcMetaDataAPI().addOrUpdateMasterRepository(mode, directory, xmlName, DCMetaDataUtil.DS_GLOBAL_DATA, customerId);
                }
            }
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while setting meta data params", ex);
        } finally {
            try {
                if (ds != null) {
                    ds.close();
                }
            } catch (Exception ex) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while closing data set", ex);
            }
            try {
                if (conn != null) {
                    conn.close();
                }
                // Runs in finally, so metadata is generated even after a failed query. It is
                // generated for each customer of the domain rows read, or once with a null
                // customer when no domain row was read.
                if (customerIds.isEmpty()) {
                    customerIds.add(null);
                }
                for (Object custId : customerIds) {
                    DcMetaDataObject metaDataObject = new DcMetaDataObject((Long) custId, new String[]{mode}, "INVENTORY");
                    DCMetaDataUtil.getInstance().generateMetaData(metaDataObject);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        SyMLogger.info(logger, sourceClass, sourceMethod, "successfully set Meta Data Params for Uninstall SW");
    }

    /**
     * Returns the customer's enabled "prohibited" alert settings as a flat map. Each column of the
     * admin row is stored under "ADMIN_<column>" and each column of the user row under
     * "USER_<column>", for example ADMIN_SUBJECT. Because getMailAlertRow matches only rows with
     * SEND_EMAIL_ENABLED true, a disabled alert adds no keys, and the map stays empty when neither
     * alert is enabled.
     */
    public static HashMap getAlertMailDetails(Long customerID) {
        String sourceMethod = "getAlertMailDetails";
        HashMap map = new HashMap();
        List cols = null;
        Criteria customerCrit = new Criteria(Column.getColumn("EmailDetails", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
        try {
            DataObject dobj = SyMUtil.getPersistence().get("EmailDetails", customerCrit);
            Row adminRow = getMailAlertRow(dobj, "admin", "prohibited");
            Row userRow = getMailAlertRow(dobj, "user", "prohibited");
            if (adminRow != null) {
                cols = adminRow.getColumns();
                // Iterates the row's own column list, so a column added to EmailDetails appears in
                // the map without any change here.
                for (int a = 0; a < cols.size(); a++) {
                    String colName = (String) cols.get(a);
                    map.put("ADMIN_" + colName, adminRow.get(colName));
                }
            }
            if (userRow != null) {
                cols = userRow.getColumns();
                for (int a = 0; a < cols.size(); a++) {
                    String colName = (String) cols.get(a);
                    map.put("USER_" + colName, userRow.get(colName));
                }
            }
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while getting alert mail details", ex);
        }
        return map;
    }

    /**
     * Searches the already loaded DataObject in memory, with no query. Returns the row matching
     * the recipient, the type and SEND_EMAIL_ENABLED true, and returns null when the DataObject is
     * empty or nothing matches.
     */
    public static Row getMailAlertRow(DataObject dobj, String mailTo, String mailType) {
        String sourceMethod = "getMailAlertRow";
        Row row = null;
        try {
            Criteria crit1 = new Criteria(Column.getColumn("EmailDetails", "SEND_EMAIL_TO"), mailTo, QueryConstants.EQUAL, false);
            Criteria crit2 = new Criteria(Column.getColumn("EmailDetails", "EMAIL_TYPE"), mailType, QueryConstants.EQUAL, false);
            Criteria crit = new Criteria(Column.getColumn("EmailDetails", "SEND_EMAIL_ENABLED"), Boolean.TRUE, QueryConstants.EQUAL, false);
            if (!dobj.isEmpty()) {
                row = dobj.getRow("EmailDetails", crit.and(crit1.and(crit2)));
            }
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while getting alert mail row", ex);
        }
        return row;
    }

    /**
     * Returns the managed computers within the current user's scope, taken from SoMUtil's scope
     * criteria. Each computer is a HashMap of RESOURCE_ID, NAME and DOMAIN_NETBIOS_NAME, keyed by
     * a 1-based Integer counter in row order, so the first computer has key 1. The table is empty
     * when none match or the query fails.
     */
    public static Hashtable getManagedComputers() {
        String sourceMethod = "getManagedComputers";
        Hashtable map = new Hashtable();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedComputer"));
            query.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(SoMUtil.getInstance().getScopeCriteria());
            DataObject dObj = SyMUtil.getPersistence().get(query);
            Iterator iter = dObj.getRows("Resource");
            int count = 0;
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                HashMap resMap = new HashMap();
                resMap.put("RESOURCE_ID", row.get("RESOURCE_ID"));
                resMap.put("NAME", row.get("NAME"));
                resMap.put("DOMAIN_NETBIOS_NAME", row.get("DOMAIN_NETBIOS_NAME"));
                count++;
                map.put(count, resMap);
            }
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while getting managed computers list", ex);
        }
        return map;
    }

    /**
     * Unlike most methods here, it lets exceptions reach the caller. When no Resource row exists,
     * row is null and reading the domain throws a NullPointerException.
     */
    public static String getDomainName(Long resourceId) throws SyMException, DataAccessException, Exception {

        SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
        query.addSelectColumn(Column.getColumn(null, "*"));
        query.setCriteria(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
        DataObject resDO = SyMUtil.getPersistence().get(query);
        Row row = resDO.getRow("Resource");
        String domainName = (String) row.get("DOMAIN_NETBIOS_NAME");
        return domainName;
    }

    /**
     * Sends a test admin alert built from the given settings. The template XML is loaded into a
     * DataObject, server info is merged in, and an EmailDetails row made from the arguments is
     * added without being persisted. The result is written to adminMailDetails.xml and rendered
     * through the localised XSL to testMail.html. The HTML content is then mailed. Returns true
     * only after the send call returns; a missing HTML file or any exception gives false.
     */
    public static boolean sendTestMail(Long customerID, String adminId, String adminSub, String adminMsg, String adminEnabled, String adminSender) {
        String sourceMethod = "sendTestMail";
        OutputStream xmlStream = null;
        try {
            String testMailXML = "";
            String adminMail = "";
            // The template and output locations differ between the two deployments, chosen by
            // CustomerInfoUtil.isSAS(). Both live under the server home directory.
            if (CustomerInfoUtil.isSAS()) {
                testMailXML = com.adventnet.sym.server.util.SyMUtil.getServerHomeDir() + File.separator
                        + "inventory" + File.separator
                        + "prohibitedSWMail" + File.separator
                        + "prohibitedSWTestMail.xml";
                adminMail = com.adventnet.sym.server.util.SyMUtil.getServerHomeDir() + File.separator + "inventory" + File.separator
                        + "prohibitedSWMail" + File.separator + "adminMailDetails.xml";
            } else { // NOT SAS
                testMailXML = com.adventnet.sym.server.util.SyMUtil.getServerHomeDir() + File.separator + "webapps"
                        + File.separator + "DesktopCentral" + File.separator
                        + "inventory" + File.separator + "prohibitedSWMail"
                        + File.separator + "prohibitedSWTestMail.xml";
                adminMail = com.adventnet.sym.server.util.SyMUtil.getServerHomeDir() + File.separator + "webapps" + File.separator
                        + "DesktopCentral" + File.separator + "inventory"
                        + File.separator + "prohibitedSWMail"
                        + File.separator + "adminMailDetails.xml";
            }
            String xml = InvUtil.XMLToString(testMailXML);
            DataObject doXML = SyMUtil.convertXMLToDO(xml.getBytes());
            SyMLogger.info(logger, sourceClass, sourceMethod, "Successfully converted the InputSource to DataObject in sendTestMail.");

            DataObject serverInfoDobj = InvAlertsMailGenerator.getServerInfoDobj();
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Server Info Data Object Obtained is : " + serverInfoDobj);
            if (serverInfoDobj != null) {
                doXML.merge(serverInfoDobj);
            }
            Row newAdminRow = new Row("EmailDetails");
            newAdminRow.set("CUSTOMER_ID", 1);
            newAdminRow.set("SUBJECT", adminSub);
            newAdminRow.set("SENDER_NAME", adminSender);
            newAdminRow.set("MESSAGE", adminMsg);
            newAdminRow.set("EMAIL_TO", adminId);
            newAdminRow.set("SEND_EMAIL_TO", "admin");
            newAdminRow.set("EMAIL_TYPE", "prohibited");
            newAdminRow.set("SEND_EMAIL_ENABLED", Boolean.parseBoolean(adminEnabled));

            doXML.addRow(newAdminRow);

            // The root tag is read from the existing adminMail file before writeFile opens that
            // same path for writing. This order matters because the read must see the file before
            // it is replaced.
            String xmlRootTag = DCMetaDataUtil.getInstance().getRootTagName(adminMail);
            xmlStream = ApiFactoryProvider.getFileAccessAPI().writeFile(adminMail);
            Do2XmlConverter.transform(doXML, xmlStream, xmlRootTag, true);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Populated TEST XML to send to admin in the path :  " + adminMail);

            String adminXSL = SyMUtil.getInstallationDir() + File.separator + "conf" + File.separator
                    + "InventoryManagement" + File.separator
                    + "xsl" + File.separator + "prohibitedSWAdminMail.xsl";
            // Produces a temporary localised copy of the admin XSL named
            // prohibitedSWAdminMail-temp.xsl. The HTML generation step uses that copy, not the
            // original XSL.
            String i118nXSLFile = SyMUtil.createI18NxslFile(adminXSL, "prohibitedSWAdminMail-temp.xsl");
            String adminHTMLPath = com.adventnet.sym.server.util.SyMUtil.getServerHomeDir() + File.separator + "inventory"
                    + File.separator + "testMail.html";
            boolean generated = InvAlertsMailGenerator.generateHTMLFile(i118nXSLFile, adminMail, adminHTMLPath);

            if (generated) {
                MailContentGeneratorUtil mailManager = new MailContentGeneratorUtil(logger);
                String msg = mailManager.getMailContentFromHTML(adminHTMLPath);

                String fromAddr = (String) ApiFactoryProvider.getMailSettingAPI().getMailSenderDetails().get("mail.fromAddress");
                // When the mail settings hold no sender address, a fixed fallback address is used
                // so the send still has a from address.
                if (fromAddr == null) {
                    fromAddr = "noreply@mailer.example";
                }

                String fromName = adminSender;
                // Recipient and subject are read back from the row built above, so they equal the
                // adminId and adminSub arguments.
                String toAddr = (String) newAdminRow.get("EMAIL_TO");
                String sub = (String) newAdminRow.get("SUBJECT");

                InvUtil.sendMailToMultipleReceipents(fromAddr, toAddr, msg, fromName, sub, null);
                return true;
            } else {
                SyMLogger.warning(logger, sourceClass, sourceMethod, "Prohibited Software alert HTML for admin is not generated.  Mail Contents could not be generated.");
            }
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while sending test mail", ex);
            return false;
        } finally {
            try {
                if (xmlStream != null) {
                    xmlStream.close();
                }
            } catch (Exception e) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while closing stream", e);
            }
        }
        return false;
    }

    /**
     * Mails the request details for one computer to the CC list from the agent parameters. Each
     * InvSWProhibitedExcReq row in addDobj becomes one InvProhibitedSWAlertMail row holding
     * computer, domain, remarks, software name, version and formatted detection time. Server info
     * and, for a positive resID, the Resource row are added. The data is written to
     * prohibitedSWReq.xml, rendered to HTML and sent with the resource name as sender name.
     */
    public static void sendProhibitedSWReqMail(DataObject addDobj, Long resID, Map agentParamsMap) {
        String sourceMethod = "sendProhibitedSWReqMail";
        OutputStream xmlStream = null;
        try {
            DataObject mailDO = DataAccess.constructDataObject();
            Row mailRow = null;
            String resName = ResourceDataProvider.getResourceName(resID);
            // A missing DOMAIN_NETBIOS_NAME entry makes toString throw; the catch logs it and no
            // mail is sent.
            String domainName = agentParamsMap.get("DOMAIN_NETBIOS_NAME").toString();

            String mailType = "request";
            Iterator iter = addDobj.getRows("InvSWProhibitedExcReq");
            while (iter.hasNext()) {
                mailRow = new Row("InvProhibitedSWAlertMail");
                Row row = (Row) iter.next();
                Long swID = (Long) row.get("SOFTWARE_ID");
                Criteria swCrit = new Criteria(Column.getColumn("InvSW", "SOFTWARE_ID"), swID, QueryConstants.EQUAL, false);
                DataObject swDO = SyMUtil.getPersistence().get("InvSW", swCrit);
                Row swRow = swDO.getRow("InvSW");
                // Detection time comes from the InvSW row, not from the request row, and is
                // formatted by SyMUtil.getDate before going into the mail row.
                Long detTime = (Long) swRow.get("DETECTED_TIME");
                String detectedTime = SyMUtil.getDate(detTime);
                mailRow.set("COMPUTER_NAME", resName);
                mailRow.set("DOMAIN_NAME", domainName);
                mailRow.set("REMARKS", row.get("REQUEST_MESSAGE"));
                mailRow.set("SOFTWARE_NAME", row.get("SOFTWARE_NAME"));
                mailRow.set("SOFTWARE_VERSION", row.get("SOFTWARE_VERSION"));
                mailRow.set("DETECTED_TIME", detectedTime);
                mailDO.addRow(mailRow);
            }

            DataObject serverInfoDobj = InvAlertsMailGenerator.getServerInfoDobj();
            mailDO.merge(serverInfoDobj);

            // The Resource row is added to the mail data only for a positive id, so the XSL sees
            // resource columns only in that case.
            if (resID > 0) {
                Criteria resCrit = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resID, QueryConstants.EQUAL, false);
                DataObject resDO = SyMUtil.getPersistence().get("Resource", resCrit);
                Row resRow = resDO.getRow("Resource");
                mailDO.addRow(resRow);
            }

            String xmlFileName = com.adventnet.sym.server.util.SyMUtil.getServerHomeDir() + File.separator + "inventory"
                    + File.separator + "prohibitedSWMail" + File.separator
                    + "prohibitedSWReq.xml";
            String xslFileName = SyMUtil.getInstallationDir() + File.separator + "conf" + File.separator
                    + "InventoryManagement" + File.separator
                    + "xsl" + File.separator + "prohibitedSWReq.xsl";
            String i118nXSLFile = SyMUtil.createI18NxslFile(xslFileName, "prohibitedSWReq-temp.xsl");
            String htmlFileName = com.adventnet.sym.server.util.SyMUtil.getServerHomeDir() + File.separator + "inventory"
                    + File.separator + "prohibitedSWMail" + File.separator
                    + "prohibitedSWReqHTML.html";

            String xmlRootTag = DCMetaDataUtil.getInstance().getRootTagName(xmlFileName);
            xmlStream = ApiFactoryProvider.getFileAccessAPI().writeFile(xmlFileName);
            Do2XmlConverter.transform(mailDO, xmlStream, xmlRootTag, true);
            // Closed right after writing, so the XML file is complete on disk before
            // generateHTMLFile reads it.
            if (xmlStream != null) {
                xmlStream.close();
            }

            boolean generated = InvAlertsMailGenerator.generateHTMLFile(i118nXSLFile, xmlFileName, htmlFileName);
            MailContentGeneratorUtil mailManager = new MailContentGeneratorUtil(logger);
            if (generated) {
                String mailCC = (String) agentParamsMap.get("EMAIL_ADDRESS_CC");
                String msg = mailManager.getMailContentFromHTML(htmlFileName);

                String fromName = resName;
                String fromAddr = (String) ApiFactoryProvider.getMailSettingAPI().getMailSenderDetails().get("mail.fromAddress");
                String sub = I18N.getMsg("dc.inv.psw.APP_REQ_MAIL_SUB", new Object[0]);
                // The recipient is EMAIL_ADDRESS_CC from the agent parameters, and the subject
                // comes from the i18n key dc.inv.psw.APP_REQ_MAIL_SUB.
                InvUtil.sendMailToMultipleReceipents(fromAddr, mailCC, msg, fromName, sub, null);
            } else {
                SyMLogger.warning(logger, sourceClass, sourceMethod, "Prohibited Software alert HTML for admin is not generated.  Mail Contents could not be generated.");
            }
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while sending prohibited software request mail... ", ex);
        } finally {
            try {
                if (xmlStream != null) {
                    xmlStream.close();
                }
            } catch (Exception e) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while closing stream", e);
            }
        }
    }

    /**
     * Keeps one ResourceToProhibitedXMLRel row per resource. The first call inserts it with the
     * path and the current time in milliseconds; later calls overwrite XML_PATH and CREATED_TIME.
     * Returns true unless an exception is thrown and logged.
     */
    public static boolean addResToXMLEntry(Long resID, String fileName) {
        String sourceMethod = "addResToXMLEntry";
        try {
            DataObject addDobj = DataAccess.constructDataObject();
            SelectQuery resQuery = new SelectQueryImpl(new Table("ResourceToProhibitedXMLRel"));
            Criteria resCrit = new Criteria(Column.getColumn("ResourceToProhibitedXMLRel", "RESOURCE_ID"), resID, QueryConstants.EQUAL, false);
            resQuery.setCriteria(resCrit);
            resQuery.addSelectColumn(Column.getColumn(null, "*"));
            DataObject dobj = DataAccess.get(resQuery);
            if (dobj.isEmpty()) {
                Row relRow = new Row("ResourceToProhibitedXMLRel");
                relRow.set("RESOURCE_ID", resID);
                relRow.set("XML_PATH", fileName);
                relRow.set("CREATED_TIME", System.currentTimeMillis());
                addDobj.addRow(relRow);
            } else {
                Row relRow = dobj.getRow("ResourceToProhibitedXMLRel");
                relRow.set("XML_PATH", fileName);
                relRow.set("CREATED_TIME", System.currentTimeMillis());
                dobj.updateRow(relRow);
                DataAccess.update(dobj);
                SyMLogger.info(logger, sourceClass, sourceMethod, "Successfully updated new entry for ResourceToProhibitedXMLRel");
            }
            if (addDobj == null) {
                return false;
            } else {
                DataAccess.add(addDobj);
                SyMLogger.info(logger, sourceClass, sourceMethod, "Successfully added new entry for ResourceToProhibitedXMLRel");
                return true;
            }
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while sending prohibited software request mail... ", ex);
            return false;
        }
    }

    /**
     * Decides whether to show the auto-uninstall alert for a customer. For example: no InvSW row
     * with IS_USAGE_PROHIBITED 2 gives false; such software with no InvProhibitedSWParams row
     * gives true; ENABLE_SW_UNINSTALLATION equal to "false" in any case gives true; "true", null
     * or any other value gives false. Any exception gives false.
     */
    public static boolean showAutoUninstallAlert(Long customerID) {
        String sourceMethod = "showAutoUninstallAlert";
        try {

            Criteria criteria = new Criteria(Column.getColumn("InvSW", "IS_USAGE_PROHIBITED"), Integer.valueOf(2), QueryConstants.EQUAL, false);
            Criteria custIdCriteria = new Criteria(Column.getColumn("InvSW", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL, false);
            criteria = criteria.and(custIdCriteria);
            DataObject dobj = DataAccess.get("InvSW", criteria);
            if (dobj.isEmpty()) {
                return false;
            }
            DataObject dobj1 = DataAccess.get("InvProhibitedSWParams", new Criteria(Column.getColumn("InvProhibitedSWParams", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL, false));
            if (dobj1.isEmpty()) {
                return true;
            }
            Row row = dobj1.getRow("InvProhibitedSWParams");
            String status = (String) row.get("ENABLE_SW_UNINSTALLATION");
            SyMLogger.info(logger, sourceClass, sourceMethod, "ENABLE_SW_UNINSTALLATION : " + status);
            if ("false".equalsIgnoreCase(status)) {
                SyMLogger.debug(logger, sourceClass, sourceMethod, "Automatic uninstallation of software is not Enabled");
                return true;
            }
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Automatic uninstallation of software is Enabled");
            return false;
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, "showAutoUninstallAlert", "Exception while checking whether to show auto uninstall alert... ", ex);
            return false;
        }
    }

    /**
     * Creates psw-filters/<swID>/filter.xml as an empty file when the software's folder does not
     * exist yet. Both ids are checked with FileUploadUtil first, and a flagged id only logs a
     * warning. When the folder already exists nothing is created, even if filter.xml is missing.
     */
    public void checkAndCreateFilterXMLForRejectedReq(Long customerID, Long swID) {
        String sourceMethod = "checkAndCreateFilterXMLForRejectedReq";
        try {
            if (FileUploadUtil.hasVulnerabilityInFileName(swID.toString()) || FileUploadUtil.hasVulnerabilityInFileName(customerID.toString())) {
                SyMLogger.warning(logger, sourceClass, sourceMethod, "Vulnerability Found in file name for SWID : " + swID + ", CustomerID: " + customerID);
            } else {
                String baseFolder = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator + customerID + File.separator + "inventory" + File.separator + "prohibited-sw";
                String folderName = baseFolder + File.separator + "psw-filters" + File.separator + swID;
                File file = new File(folderName);
                // The canonical path is compared with the base folder string as built, so creation
                // proceeds only when that path stays under the base folder and the client data
                // directory string is already in canonical form.
                if (!file.exists() && file.getCanonicalPath().startsWith(baseFolder)) {
                    SyMLogger.info(logger, sourceClass, sourceMethod, "Folder +\"" + folderName + "\" does not exist.. Creating filter.xml..");
                    file.mkdirs();
                    folderName = folderName + File.separator + "filter.xml";
                    file = new File(folderName);
                    file.createNewFile();
                    SyMLogger.info(logger, sourceClass, sourceMethod, "successfully created filter.xml for customer : " + customerID + ", and sw id : " + swID);
                }
            }
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while checking and creating xml for rejected requests... ", ex);
        }
    }

    /**
     * Takes a list of lists of software ids, collects each distinct computer of this customer that
     * has any of those software installed, then rebuilds every computer's summary row and persists
     * all of them with one update. An empty outer list is logged and nothing changes. Computers
     * whose prohibited total is 0 have their summary row deleted inside updateProhibitedSWSummary,
     * not in this batch.
     */
    public void updateProhSWSummaryTable(List list, Long customerID) {
        String sourceMethod = "updateProhSWSummaryTable";
        List finalResList = new ArrayList();
        SyMLogger.info(logger, sourceClass, sourceMethod, "Started");
        Long start = System.currentTimeMillis();
        try {
            if (!list.isEmpty()) {
                for (int a = 0; a < list.size(); a++) {
                    // Each element must be an ArrayList of Longs; any other type makes these casts
                    // throw, and the catch logs it.
                    List item = (ArrayList) list.get(a);
                    for (int s = 0; s < item.size(); s++) {
                        Long swID = (Long) item.get(s);
                        SelectQuery query = new SelectQueryImpl(new Table("InvSWInstalled"));
                        query.addJoin(new Join("InvSWInstalled", "Resource", new String[]{"COMPUTER_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
                        query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
                        Criteria crit1 = new Criteria(Column.getColumn("InvSWInstalled", "SOFTWARE_ID"), swID, QueryConstants.EQUAL);
                        Criteria crit2 = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
                        query.setCriteria(crit1.and(crit2));
                        DataObject dObj = SyMUtil.getPersistence().get(query);
                        Iterator iter = dObj.getRows("Resource");
                        while (iter.hasNext()) {
                            Row row = (Row) iter.next();
                            Long resID = (Long) row.get("RESOURCE_ID");
                            // The contains check keeps each computer once, even when several
                            // software ids are installed on it.
                            if (!finalResList.contains(resID)) {
                                finalResList.add(resID);
                            }
                        }
                    }
                }
                SyMLogger.debug(logger, sourceClass, sourceMethod, "Final res list : " + finalResList);
                SyMLogger.debug(logger, sourceClass, sourceMethod, "Time since start : " + (System.currentTimeMillis() - start));
                DataObject dobj = DataAccess.constructDataObject();
                if (!finalResList.isEmpty()) {
                    for (int z = 0; z < finalResList.size(); z++) {
                        Long resID = (Long) finalResList.get(z);
                        // The first summary replaces the empty starting DataObject, and each later
                        // one is merged into it. This lets the single update at the end write
                        // every computer's row.
                        if (dobj.isEmpty()) {
                            dobj = updateProhibitedSWSummary(resID);
                        } else {
                            DataObject newDo = updateProhibitedSWSummary(resID);
                            dobj.merge(newDo);
                        }
                    }
                }
                if (!dobj.isEmpty()) {
                    DataAccess.update(dobj);
                }
                SyMLogger.info(logger, sourceClass, sourceMethod, "Total time taken : " + (System.currentTimeMillis() - start));
            } else {
                SyMLogger.info(logger, sourceClass, sourceMethod, "Update cannot be done since list is empty...");
            }
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception : ", ex);
        }
    }

    /**
     * Builds the summary row for one computer. Distinct requested SOFTWARE_IDs are counted per
     * PSW_APPROVAL_STATUS: 1 goes to the approved count, 2 to rejected, and 0 plus 3 to pending.
     * The total is the number of distinct installed software with IS_USAGE_PROHIBITED 2. The row
     * is added or updated in a DataObject that is not persisted here; the caller persists it.
     * Returns null if an exception reaches the outer catch.
     */
    public DataObject updateProhibitedSWSummary(Long resID) {
        String sourceMethod = "updateProhibitedSWSummary";
        SyMLogger.debug(logger, sourceClass, sourceMethod, "Processing Inside " + sourceMethod);
        DataObject dobj = null;
        try {
            dobj = DataAccess.constructDataObject();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvSWProhibitedExcReq"));
            // One query object is reused for all four counts. getRequestCount replaces its
            // criteria on each call, so the order of the calls does not change the results.
            selectQuery.addSelectColumn(new Column("InvSWProhibitedExcReq", "SOFTWARE_ID").distinct().count());
            int approvedCount = getRequestCount(selectQuery, 1, resID);
            int rejectedCount = getRequestCount(selectQuery, 2, resID);
            int pendingCount = getRequestCount(selectQuery, 0, resID);
            int sdpPendingCount = getRequestCount(selectQuery, 3, resID);
            pendingCount += sdpPendingCount;

            // Get Prohibited SW total count
            SelectQuery sq = new SelectQueryImpl(Table.getTable("InvSWInstalled"));
            sq.addJoin(new Join("InvSWInstalled", "InvSW", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, Join.INNER_JOIN));
            sq.addJoin(new Join("InvSWInstalled", "Resource", new String[]{"COMPUTER_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            Column col1 = new Column("InvSWInstalled", "SOFTWARE_ID").distinct().count();
            sq.addSelectColumn(col1);
            Criteria criteria = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resID, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("InvSW", "IS_USAGE_PROHIBITED"), Integer.valueOf(2), QueryConstants.EQUAL));
            sq.setCriteria(criteria);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Summary query : " + RelationalAPI.getInstance().getSelectSQL(sq));
            // Get Total Summary Count
            Connection c = null;
            DataSet ds = null;
            try {
                // Only the total-count query runs while holding InvSWDataPopulator.SW_LOCK. The
                // four request counts above are read outside the lock.
                synchronized (InvSWDataPopulator.SW_LOCK) {
                    c = RelationalAPI.getInstance().getConnection();
                    ds = RelationalAPI.getInstance().executeQuery(sq, c);
                    while (ds.next()) {
                        int total = ds.getInt(1);
                        // For example, approved 1, rejected 0 and pending 1 + 1 give requested 3;
                        // with a total of 5, notReq is 2. Request counts are not limited to
                        // installed prohibited software, so the difference is not bounded below by
                        // zero.
                        int requested = approvedCount + rejectedCount + pendingCount;
                        int notReq = total - requested;
                        if (total > 0) {
                            Hashtable ht = new Hashtable();
                            ht.put("TOTAL_PROHIBITED_COUNT", total);
                            ht.put("APPROVED_PROHIBITED_COUNT", approvedCount);
                            ht.put("REJECTED_PROHIBITED_COUNT", rejectedCount);
                            ht.put("PENDING_APPROVAL_COUNT", pendingCount);
                            ht.put("TOTAL_REQUESTED_COUNT", requested);
                            ht.put("NOT_REQUESTED_COUNT", notReq);
                            // checkAndUpdateDO loads the existing summary row and returns its own
                            // DataObject, which replaces the empty one built above.
                            dobj = checkAndUpdateDO(ht, resID, dobj);
                        } else { // No prohibited software installed in computer
                            // The row is deleted immediately. The method then returns the empty
                            // DataObject built at the start, so the caller merges nothing for this
                            // computer.
                            deleteFromInvProhSWCompWiseSummary(resID);
                        }
                    }
                }
            } finally {
                try {
                    if (ds != null) {
                        ds.close();
                    }
                    if (!c.isClosed()) {
                        c.close();
                    }
                } catch (Exception exc) {
                    SyMLogger.error(logger, sourceClass, sourceMethod, "Exception when closing connections ", exc);
                }
            }
            return dobj;
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception : ", ex);
        }
        return null;
    }

    /**
     * Deletes the computer's summary row at once, outside any batch. A DataAccessException is
     * passed to the caller.
     */
    public void deleteFromInvProhSWCompWiseSummary(final long resID) throws DataAccessException {
        DataAccess.delete("InvProhSWCompWiseSummary", new Criteria(new Column("InvProhSWCompWiseSummary", "RESOURCE_ID"), resID, QueryConstants.EQUAL));
    }

    /**
     * Fetches the summary row for resID and copies the six counts from the table into it, adding a
     * new row when none exists or updating the existing one. The change stays in the returned
     * DataObject until the caller persists it. Returns null if the fetch or a set throws.
     */
    private DataObject checkAndUpdateDO(Hashtable table, Long resID, DataObject dobj) {
        String sourceMethod = "checkAndUpdateDB";
        SyMLogger.debug(logger, sourceClass, sourceMethod, "Processing : " + sourceMethod);
        SyMLogger.debug(logger, sourceClass, sourceMethod, "table : " + table);
        try {
            Criteria criteria = new Criteria(Column.getColumn("InvProhSWCompWiseSummary", "RESOURCE_ID"), resID, QueryConstants.EQUAL);
            dobj = DataAccess.get("InvProhSWCompWiseSummary", criteria);
            if (dobj.isEmpty()) {
                Row row = new Row("InvProhSWCompWiseSummary");
                row.set("RESOURCE_ID", resID);
                row.set("TOTAL_PROHIBITED_COUNT", table.get("TOTAL_PROHIBITED_COUNT"));
                row.set("APPROVED_PROHIBITED_COUNT", table.get("APPROVED_PROHIBITED_COUNT"));
                row.set("REJECTED_PROHIBITED_COUNT", table.get("REJECTED_PROHIBITED_COUNT"));
                row.set("PENDING_APPROVAL_COUNT", table.get("PENDING_APPROVAL_COUNT"));
                row.set("TOTAL_REQUESTED_COUNT", table.get("TOTAL_REQUESTED_COUNT"));
                row.set("NOT_REQUESTED_COUNT", table.get("NOT_REQUESTED_COUNT"));
                dobj.addRow(row);
            } else {
                Row row = dobj.getRow("InvProhSWCompWiseSummary");
                row.set("TOTAL_PROHIBITED_COUNT", table.get("TOTAL_PROHIBITED_COUNT"));
                row.set("APPROVED_PROHIBITED_COUNT", table.get("APPROVED_PROHIBITED_COUNT"));
                row.set("REJECTED_PROHIBITED_COUNT", table.get("REJECTED_PROHIBITED_COUNT"));
                row.set("PENDING_APPROVAL_COUNT", table.get("PENDING_APPROVAL_COUNT"));
                row.set("TOTAL_REQUESTED_COUNT", table.get("TOTAL_REQUESTED_COUNT"));
                row.set("NOT_REQUESTED_COUNT", table.get("NOT_REQUESTED_COUNT"));
                dobj.updateRow(row);
            }
            return dobj;
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception : ", ex);
        }
        return null;
    }

    /**
     * Writes every silent uninstall switch of the customer's software (SOFTWARE_ID, SILENT_SWITCH,
     * MODE) to uninstall-sw/silent-uninstall-sw.xml under the root tag "uninstall-sw". It then
     * regenerates the uninstall details XML and refreshes the metadata timestamp. When the
     * customer has no switch rows, no file is written and neither follow-up call runs.
     */
    public static void populateXML(Long customerID) {
        String sourceMethod = "populateXML";
        SyMLogger.info(logger, sourceClass, sourceMethod, "inside populate xml for silent switches...");
        OutputStream outStream = null;
        try {
            String fileName = "";
            SelectQuery query = new SelectQueryImpl(new Table("InvSW"));
            query.addJoin(new Join("InvSW", "InvSWSwitches", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(new Column("InvSWSwitches", "SOFTWARE_ID"));
            query.addSelectColumn(new Column("InvSWSwitches", "SILENT_SWITCH"));
            query.addSelectColumn(new Column("InvSWSwitches", "MODE"));
            Criteria criteria = new Criteria(Column.getColumn("InvSW", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
            query.setCriteria(criteria);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Query to get silent switches : " + RelationalAPI.getInstance().getSelectSQL(query));

            DataObject dobj = SyMUtil.getPersistence().get(query);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Silent switches dobj : " + dobj);
            if (!dobj.isEmpty()) {

                String folderName = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator
                        + customerID + File.separator + "inventory" + File.separator + "uninstall-sw";
                String directory = "client-data" + File.separator + customerID + File.separator + "inventory"
                        + File.separator + "uninstall-sw";
                // The uninstall-sw folder is created on demand so that writeFile below targets an
                // existing directory.
                if (!ApiFactoryProvider.getFileAccessAPI().isFileExists(folderName)) {
                    ApiFactoryProvider.getFileAccessAPI().createDirectory(folderName);
                    SyMLogger.debug(logger, sourceClass, sourceMethod, "created : " + folderName);
                }
                fileName = folderName + File.separator + "silent-uninstall-sw.xml";

                if (!fileName.equalsIgnoreCase("")) {
                    ApiFactoryProvider.getFileAccessAPI().deleteFile(fileName);
                    outStream = ApiFactoryProvider.getFileAccessAPI().writeFile(fileName);
                    Do2XmlConverter.transform(dobj, outStream, "uninstall-sw", true);
                    SyMLogger.debug(logger, sourceClass, sourceMethod, "writing to : " + fileName);
                }
                InvAutoUninstallSWUtils.getInstance().generateUninstallSWDetailsXML(customerID);
                new InvUninstallSWUtils().updateTimestampInMetaDataForSWUninstallXMLs(customerID);
            }
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while fetching computer details to create XML... ", ex);
        } finally {
            try {
                if (outStream != null) {
                    outStream.close();
                }
            } catch (IOException ex) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while closing stream... ", ex);
            }
        }
    }

    /**
     * Writes the silent-switch XML synchronously, then queues an asynchronous InvUtil task with
     * operationType 6101 for the customer. Properties extends Hashtable, so the Long and Integer
     * values are accepted by put; getProperty returns null for non-String values, so these entries
     * are readable only through get.
     */
    public static void regenerateXML(Long customerID) {
        String sourceMethod = "regenerateXML";
        try {
            populateXML(customerID);
            new InvUtil();
            Properties props = new Properties();
            props.put("customerID", customerID);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Inventory Management : Going to generate XML for auto Uninstallation!!");
            props.put("operationType", 6101);
            InvUtil.executeAsAsynTask(props);
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while regenerating XML", ex);
        }
    }

    /**
     * Extends the parent software's filter to its children. The FilterToInvSW row of the parent
     * with FILTER_INDEX 1 supplies the FILTER_ID, and each child id other than the parent gets a
     * new row on that filter. Every listed child, parent included, then gets an InvSWProhibited
     * entry and an exclusion filter XML. When isAsync is true the 6101 task is queued even if the
     * parent had no filter.
     */
    public static void generateExclusionFilter(Long parentSWID, List childSWIDs, Long customerID, boolean isAsync) {
        String sourceMethod = "generateExclusionFilter";
        try {
            Criteria crit1 = new Criteria(Column.getColumn("FilterToInvSW", "SOFTWARE_ID"), parentSWID, QueryConstants.EQUAL);
            Criteria crit2 = new Criteria(Column.getColumn("FilterToInvSW", "FILTER_INDEX"), new Integer(1), QueryConstants.EQUAL);
            DataObject dobj = SyMUtil.getPersistence().get("FilterToInvSW", crit1.and(crit2));
            DataObject filterDObj = SyMUtil.getPersistence().constructDataObject();
            if (dobj != null && !dobj.isEmpty()) {
                Long filterID = 0L;
                // When several FILTER_INDEX 1 rows exist for the parent, only the first one
                // returned supplies the FILTER_ID.
                Row filterToInvSWRow = dobj.getFirstRow("FilterToInvSW");
                filterID = (Long) filterToInvSWRow.get("FILTER_ID");
                for (Object softwareID : childSWIDs) {
                    Long swID = Long.parseLong(softwareID.toString());
                    // Ids are compared after Long.parseLong(toString()), so a String "10" and a
                    // Long 10 both count as the parent. The row stores the original object.
                    if (!swID.equals(parentSWID)) {
                        Row filterToSWRow = new Row("FilterToInvSW");
                        filterToSWRow.set("FILTER_ID", filterID);
                        filterToSWRow.set("SOFTWARE_ID", softwareID);
                        filterToSWRow.set("FILTER_INDEX", new Integer(1));
                        filterDObj.addRow(filterToSWRow);
                    }
                }
                // For example, parent 10 with children [10, 11, 12] inserts rows (F, 11, 1) and
                // (F, 12, 1). The entry and XML steps below still run for all three ids.
                DataAccess.add(filterDObj);

                addInvSWProhibitedEntry(childSWIDs, customerID);
                for (Object softwareID : childSWIDs) {
                    InvAutoUninstallSWUtils.getInstance().generateExclusionFilterXML(Long.valueOf(Long.parseLong(softwareID.toString())), true, customerID);
                }
            }
            if (isAsync) {
                new InvUtil();
                Properties props = new Properties();
                props.put("operationType", 6101);
                props.put("customerID", customerID);
                InvUtil.executeAsAsynTask(props);
            }
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while generating Filter XML... ", ex);
        }
    }

    /**
     * Rewrites global-filter.xml in the prohibited-sw base folder when exclusionType is
     * "globalExc". It writes every FILTER_TYPE 19 filter of the customer under the root tag
     * "Filter", then refreshes the matching metadata through setMetaDataParams. swID.toString()
     * runs before the path is built, so swID must be non-null even though the "globalExc" branch
     * of getXMLFilePath does not use it. The outStream parameter is reassigned locally, and the
     * stream is closed in this method's finally block.
     */
    public static void updateGlobalExclusionFilters(Long customerID, String exclusionType, Long swID, OutputStream outStream) {
        String sourceMethod = "updateGlobalExclusionFilters";

        try {
            String filePath = getXMLFilePath(customerID, null, exclusionType, swID.toString());
            filePath = filePath + File.separator + "global-filter.xml";
            ApiFactoryProvider.getFileAccessAPI().deleteFile(filePath);
            outStream = ApiFactoryProvider.getFileAccessAPI().writeFile(filePath);
            DataObject globalDO = getFilterDO("FILTER_TYPE", 19, customerID);
            Do2XmlConverter.transform(globalDO, outStream, "Filter", true);
            InvProhibitedSWReqUtil.setMetaDataParams(exclusionType);

        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while updating global filter XML... ", e);
        } finally {
            try {
                if (outStream != null) {
                    outStream.close();
                }
            } catch (IOException ex) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while closing stream... ", ex);
            }
        }
    }

    /**
     * Sets the criteria on the shared query to the given status and resource, runs it on its own
     * connection and returns the integer in column 1 of the last row read. Returns 0 when no row
     * comes back or when anything throws. It mutates selectQuery, so callers must not rely on
     * criteria set before the call.
     */
    private int getRequestCount(SelectQuery selectQuery, int approvalStatus, long resID) {
        String sourceMethod = "getRequestCount";
        int count = 0;
        Connection c = null;
        DataSet ds = null;
        try {
            Criteria criteria = new Criteria(Column.getColumn("InvSWProhibitedExcReq", "PSW_APPROVAL_STATUS"), approvalStatus, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("InvSWProhibitedExcReq", "RESOURCE_ID"), resID, QueryConstants.EQUAL));
            selectQuery.setCriteria(criteria);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Count query for PSW : " + RelationalAPI.getInstance().getSelectSQL(selectQuery));
            try {
                c = RelationalAPI.getInstance().getConnection();
                ds = RelationalAPI.getInstance().executeQuery(selectQuery, c);
                while (ds.next()) {
                    count = ds.getInt(1);
                }
            } finally {
                try {
                    if (ds != null) {
                        ds.close();
                    }
                    if (!c.isClosed()) {
                        c.close();
                    }
                } catch (Exception exc) {
                    SyMLogger.error(logger, sourceClass, sourceMethod, "Exception when closing connections ", exc);
                }
            }
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred : ", e);
        }
        return count;
    }

    /**
     * Returns the Properties of each domain in CustomGroupingHandler's full list whose
     * DOMAIN_NETBIOS_NAME, lowercased, is among the technician's mapped domains, also lowercased.
     * Order follows the full list. For example, a mapping "CORP" matches a listed domain "Corp".
     */
    public List getExclusionDomainList(Long technicianID) {
        List domainList = SoMUserHandler.getUserMappingDomainNameList(technicianID);
        domainList = modifyDomainList(domainList);
        List allDomainList = CustomGroupingHandler.getAllDomainList();
        List returnDomainList = new ArrayList();
        for (int a = 0; a < allDomainList.size(); a++) {
            Properties properties = (Properties) allDomainList.get(a);
            String domainName = (String) properties.get("DOMAIN_NETBIOS_NAME");
            if (domainList.contains(domainName.toLowerCase())) {
                returnDomainList.add(properties);
            }
        }
        return returnDomainList;
    }

    /**
     * Returns a new lowercased copy and leaves the input list unchanged. toString accepts
     * non-String entries, but a null entry throws.
     */
    private List modifyDomainList(List domainList) {
        List modifiedDomains = new ArrayList();
        for (int i = 0; i < domainList.size(); i++) {
            modifiedDomains.add(domainList.get(i).toString().toLowerCase());
        }
        return modifiedDomains;
    }
}
