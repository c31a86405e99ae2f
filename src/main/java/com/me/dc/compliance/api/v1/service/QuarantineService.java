/*
 * Serves the quarantine compliance REST layer: it reads a quarantine custom group's summary,
 * rules, restrictions and notification settings, creates, edits and deletes quarantine policy
 * groups, runs on-demand quarantine actions, and suspends or resumes the collection behind a
 * group. A policy group is one QuarantinePolicyGrp row plus child rows in
 * QuarantinePolicyPatchCrit, QuarantinePolicySWServiceCrit, QuarantineVulCrit,
 * QuarantineRegValFileVerCrit and QuarantinePolicyActions, and QuarantinePolicyGrpToCG links it to
 * a custom group by GROUP_RESOURCE_ID. A successful create, edit or delete ends by rewriting the
 * per-group JSON file and the quarantine meta files under the customer's quarantine-resources
 * folder. Many methods catch, log and return a partly filled map, so callers must check for a
 * "status" key or for missing keys.
 */
package com.me.dc.compliance.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.admin.CustomGroupingHandler;
import com.adventnet.sym.server.agent.request.AgentRequestHandler;
import com.adventnet.sym.server.alerts.AlertsUtil;
import com.adventnet.sym.server.alerts.DCPushNotificationUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.config.CollectionUtil;
import com.adventnet.sym.server.config.ConfigHandler;
import com.adventnet.sym.server.config.ConfigUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.tools.WakeOnLanDataUpdator;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.adventnet.sym.webclient.reports.PDFUtil;
import com.lowagie.text.Document;
import com.lowagie.text.pdf.PdfWriter;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.compliance.core.utils.QuarantineUtil;
import com.me.dc.compliance.intermediate.compliance.QuarantineOnDemandHandler;
import com.me.dc.compliance.intermediate.compliance.QuarantinePolicyGrpConfigHandler;
import com.me.dc.configuration.api.v1.model.ConfigCollection;
import com.me.dc.configuration.api.v1.util.ConfigCollectionUtil;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.dc.uac.core.DCCoreUserUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.devicemanagement.framework.server.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.container.ContainerRequestContext;

import org.json.JSONObject;

public class QuarantineService {
    /**
     * Instance used for the PDF title lookup and the report body; every other QuarantineUtil call
     * in this class goes through static methods or QuarantineUtil.getInstance().
     */
    QuarantineUtil quarantineUtil = new QuarantineUtil();
    static String className = QuarantineService.class.getName();
    static Logger logger = Logger.getLogger(className);
    /**
     * Only associateQuarantinePolicyGrp uses this, to read the MIME version from the request's
     * content type.
     */
    ConfigCollectionUtil cfgUtil = ConfigCollectionUtil.getInstance();
    /**
     * Used for association; dissociation calls a static method on QuarantineAssociationService
     * instead of going through this instance.
     */
    QuarantineAssociationService quarantineAssociationService = new QuarantineAssociationService();
    /**
     * suspendCollection and resumeCollection hand the actual collection state change to this
     * handler and read the collection name from the Properties it returns.
     */
    private QuarantinePolicyGrpConfigHandler quarantinePolicyGrpConfigHandler = new QuarantinePolicyGrpConfigHandler();
    /**
     * The local variable starts as null on every call, so each call builds and returns a new
     * QuarantineService with its own field objects; no state is shared between callers.
     */
    public static QuarantineService getInstance(){
        QuarantineService quarantineService =null;
        if(quarantineService == null){
            quarantineService = new QuarantineService();
        }
        return quarantineService;

    }

    /**
     * Builds a PDF report for one custom group entirely in memory and returns the byte stream. The
     * steps run in a fixed order: attach the writer, apply the theme colour for the user, write
     * header and footer from the toolID-based title and description, write the report data, then
     * the end section.
     */
    public ByteArrayOutputStream generateQuarantineDocument(String toolID,Long loginID, Long userID,Long grpResourceId, Long customerID, HttpServletRequest request) {
        Document document = new Document();
        ByteArrayOutputStream streamToWritePdf = new ByteArrayOutputStream();
        PdfWriter pdfwriter = null;
        try {
            // The writer has to be bound to the document before any content is added, so that
            // everything written to the document afterwards lands in streamToWritePdf.
            pdfwriter = PdfWriter.getInstance(document, streamToWritePdf);
            PDFUtil.setThemeColorValue(request,userID);
            // Title and description come from a Hashtable chosen by toolID and are read under the
            // keys "TITLE" and "DESCRIPTION".
            Hashtable hash = quarantineUtil.setTitleAndDescription(toolID);
            String title = (String) hash.get("TITLE");
            String desc = (String) hash.get("DESCRIPTION");
            PDFUtil.setDocumentHeaderAndFooter(title, desc, document);
            //Data
            quarantineUtil.setQuarantineReportData(loginID,grpResourceId,customerID,document);
            //End of Document
            PDFUtil.setEndOfDocument(document,request);
        } catch (Exception ex) {
            // Failures are only logged; the caller still receives the stream, which then holds
            // whatever was written before the error, possibly nothing.
            logger.log(Level.WARNING, "Caught exception while generating the summary view document. ", ex);
        } finally {
            // Closing the document first finishes the PDF output into the stream; the writer is
            // closed after it.
            document.close();
            pdfwriter.close();
        }
        return streamToWritePdf;
    }

    /**
     * Builds the summary card for one quarantine custom group: name, counted computers, creator
     * and last modifier with times, collection id and status, whether alerts exist, whether the
     * policy quarantines, and two access flags for the current user. Keys are inserted into a
     * LinkedHashMap, so their order is the insertion order below. Only the first result row is
     * read, and on any exception the map is returned with whatever keys were filled before the
     * failure.
     */
    public HashMap<String,Object> getCGSummaryDetails(Long grpResourceId)
    {
    LinkedHashMap<String, Object> result = new LinkedHashMap(); 
        try{
            // The main query starts at QuarantineCustomGrp and pulls the group's Resource name,
            // its collection status and label, and the ACTION of the linked policy group.
            SelectQuery query = new SelectQueryImpl(Table.getTable("QuarantineCustomGrp"));
             query.addJoin(new Join("QuarantineCustomGrp", "AaaUser", new String[] { "CREATED_BY"}, new String[] { "USER_ID"}, 2));
             // AaaUser is joined twice; this second join is aliased AAAUSER1 so the last
             // modifier's FIRST_NAME can be selected next to the creator's and read back under the
             // "AaaUser1.FIRST_NAME" alias.
             query.addJoin(new Join("QuarantineCustomGrp", "AaaUser", new String[] { "LAST_MODIFIED_BY"}, new String[] { "USER_ID"}, "QuarantineCustomGrp", "AAAUSER1",2));
             query.addJoin(new Join("QuarantineCustomGrp", "Resource", new String[] { "GROUP_RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
             query.addJoin(new Join("QuarantineCustomGrp", "Collection", new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, 2));
             query.addJoin(new Join("Collection", "CollectionStatus", new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, 2));
             query.addJoin(new Join("CollectionStatus", "ConfigStatusDefn", new String[] { "STATUS" }, new String[] { "STATUS_ID" }, 2));
             query.addJoin(new Join("QuarantineCustomGrp", "QuarantinePolicyGrpToCG", new String[] { "GROUP_RESOURCE_ID" }, new String[] { "GROUP_RESOURCE_ID" }, 2)); 
             query.addJoin(new Join("QuarantinePolicyGrpToCG", "QuarantinePolicyActions", new String[] { "POLICY_GRP_ID" }, new String[] { "POLICY_GRP_ID" }, 2)); 
             query.setCriteria(new Criteria(new Column("QuarantineCustomGrp", "GROUP_RESOURCE_ID"), grpResourceId, 0));
             query.addSelectColumn(new Column("Resource", "NAME", "Resource.NAME")); 
             query.addSelectColumn(new Column("QuarantineCustomGrp", "GROUP_RESOURCE_ID", "QuarantineCustomGrp.GROUP_RESOURCE_ID")); 
             query.addSelectColumn(new Column("QuarantineCustomGrp", "CREATED_BY", "QuarantineCustomGrp.CREATED_BY")); 
             query.addSelectColumn(new Column("QuarantineCustomGrp", "CREATION_TIME", "QuarantineCustomGrp.CREATION_TIME")); 
             query.addSelectColumn(new Column("QuarantineCustomGrp", "LAST_MODIFIED_BY", "QuarantineCustomGrp.LAST_MODIFIED_BY")); 
             query.addSelectColumn(new Column("QuarantineCustomGrp", "UPDATED_TIME", "QuarantineCustomGrp.UPDATED_TIME"));
             query.addSelectColumn(new Column("QuarantineCustomGrp", "COLLECTION_ID", "QuarantineCustomGrp.COLLECTION_ID"));
             query.addSelectColumn(new Column("CollectionStatus", "STATUS", "CollectionStatus.STATUS"));
             query.addSelectColumn(new Column("ConfigStatusDefn", "STATUS_ID", "ConfigStatusDefn.STATUS_ID"));
             query.addSelectColumn(new Column("ConfigStatusDefn", "IMAGE_NAME", "ConfigStatusDefn.IMAGE_NAME"));
             query.addSelectColumn(new Column("ConfigStatusDefn", "LABEL", "ConfigStatusDefn.LABEL"));
             query.addSelectColumn(new Column("QuarantinePolicyActions", "ACTION", "QuarantinePolicyActions.ACTION")); 
             query.addSelectColumn(new Column("AaaUser", "FIRST_NAME", "AaaUser.FIRST_NAME"));
             query.addSelectColumn(new Column("AAAUSER1", "FIRST_NAME", "AaaUser1.FIRST_NAME"));

             // This one alias names the count in the subquery, names the COALESCE column in the
             // outer query and is the key the value is read with, so all three uses must stay
             // equal.
             String resourceAlias = "ComputerCount";

             String derivedQueryName = "resourceCountSubQuery";
             // The subquery counts QuarantinePolicyStatus RESOURCE_IDs per COLLECTION_ID, keeping
             // only computers whose ManagedComputer and OSPlatformType rows match the fixed values
             // in the criteria below.
             SelectQuery subQuery = new SelectQueryImpl(Table.getTable("QuarantinePolicyStatus"));
             subQuery.addJoin(new Join("QuarantinePolicyStatus", "ManagedComputer", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
             subQuery.addJoin(new Join("ManagedComputer", "Resource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
             subQuery.addJoin(new Join("Resource", "SecurityManagedResource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
             subQuery.addJoin(new Join("Resource", "Computer", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
             subQuery.addJoin(new Join("Computer", "OSPlatformType", new String[] { "OS_PLATFORM" }, new String[] { "OS_PLATFORM_ID" }, 2));
             Criteria subCriteria = new Criteria(new Column("ManagedComputer", "MANAGED_STATUS"), 61, 0);
            subCriteria = subCriteria.and(new Criteria(new Column("OSPlatformType", "OS_PLATFORM_ID"), 1, 0));
             subQuery.setCriteria(subCriteria);
             Column resourceCount = Column.getColumn("QuarantinePolicyStatus", "RESOURCE_ID");
             Column groupByCustomGroup = Column.getColumn("QuarantinePolicyStatus","COLLECTION_ID","QuarantinePolicyStatus.COLLECTION_ID");
             Column resourceCountCol = resourceCount.count();
             subQuery.addSelectColumn(resourceCountCol);
             subQuery.addSelectColumn(groupByCustomGroup);
             // Alias and column name are both set to ComputerCount so the outer query can refer to
             // the aggregated column by that plain name.
             resourceCountCol.setColumnAlias(resourceAlias);
             resourceCountCol.setColumnName(resourceAlias);
             List list = new ArrayList();
             list.add(groupByCustomGroup);
             GroupByClause groupBy = new GroupByClause(list);
             subQuery.setGroupByClause(groupBy);
             // The grouped subquery becomes a derived table named resourceCountSubQuery, joined to
             // the outer query by collection.
             DerivedTable derivedTable = new DerivedTable(derivedQueryName, subQuery);
             // The outer query reaches the derived column through SURROUND_WITH_QUOTES on an
             // unqualified ComputerCount column; COALESCE with 0 turns a collection that has no
             // counted rows into 0 instead of null, so computerCount is always a number.
             Column resourcesCount = Function.createFunction("SURROUND_WITH_QUOTES", new Object[] { new Column(null, "ComputerCount") });
             Column columnCOALESCE = Column.createFunction("COALESCE", new Object[] { resourcesCount, Integer.valueOf(0) });
            columnCOALESCE.setDataType("INTEGER");
            columnCOALESCE.setColumnAlias(resourceAlias);

        // The derived table is matched through the alias given to its grouping column,
        // QuarantinePolicyStatus.COLLECTION_ID, so renaming that alias in the subquery means
        // changing it here as well.
        query.addJoin(new Join(Table.getTable("QuarantineCustomGrp"), derivedTable, new String[] {"COLLECTION_ID"}, new String[]{"QuarantinePolicyStatus.COLLECTION_ID"}, 1));
        query.addSelectColumn(columnCOALESCE);

        DMDataSetWrapper dmDataSetWrapper = DMDataSetWrapper.executeQuery(query);

            // Only the first row is used; with several action rows for the linked policy group,
            // the remaining rows are ignored.
            if (dmDataSetWrapper.next()) {
                result.put("name", dmDataSetWrapper.getValue("Resource.NAME"));
                result.put("computerCount", dmDataSetWrapper.getValue(resourceAlias));
                result.put("createdBy", dmDataSetWrapper.getValue("AaaUser.FIRST_NAME"));
                Long creationTime = (Long) dmDataSetWrapper.getValue("QuarantineCustomGrp.CREATION_TIME");
                // Stored times are epoch milliseconds and are turned into display strings through
                // Utils.getEventTime before going into the map.
                result.put("createdTime", Utils.getEventTime(creationTime));
                result.put("lastModifiedBy", dmDataSetWrapper.getValue("AaaUser1.FIRST_NAME"));
                Long LastModifiedTime = (Long) dmDataSetWrapper.getValue("QuarantineCustomGrp.UPDATED_TIME");
                result.put("lastModifiedTime", Utils.getEventTime(LastModifiedTime));
                Long collectionId = (Long) dmDataSetWrapper.getValue("QuarantineCustomGrp.COLLECTION_ID");
                result.put("collectionId", collectionId);
                
                Integer policyAction = (Integer) dmDataSetWrapper.getValue("QuarantinePolicyActions.ACTION");
                Integer collectionStatus = (Integer) dmDataSetWrapper.getValue("CollectionStatus.STATUS");
                // Status 5 is the value reported as suspended; resumeCollection checks the same
                // value before resuming.
                result.put("isSuspended", collectionStatus == 5);
                String label = (String) dmDataSetWrapper.getValue("ConfigStatusDefn.LABEL");
                // The LABEL column holds an i18n key, so the visible status text comes from
                // I18N.getMsg.
                result.put("currentStatus", I18N.getMsg(label));
                // Any AlertSettings row whose ALERT_PARAM_ID equals the collection id counts as
                // notification enabled. Unlike the other flags in this map, the value is the
                // string "Yes" or "No", not a Boolean.
                DataObject dataObject = DataAccess.get("AlertSettings", new Criteria(new Column("AlertSettings", "ALERT_PARAM_ID"), collectionId, 0));
                if(dataObject == null || dataObject.isEmpty()){
                    result.put("enableNotification", "No");
                }else 
                result.put("enableNotification", "Yes");
                    
                // ACTION 2 is the value getPolicyRulesActions labels "Quarantine" (1 is "Audit
                // Only"), so only quarantining policies set isMachinesQuarantined to true.
                if(policyAction==2)
                result.put("isMachinesQuarantined", true);
                else
                result.put("isMachinesQuarantined", false);
                    // Login and user ids come from the current authentication context rather than
                    // from parameters, so the access flags describe whoever is making the request.
                    Long loginID =  ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
                    Long userID =  ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
                    Long createdByUserId = (Long) DBUtil.getValueFromDB("CustomGroupExtn", "RESOURCE_ID", grpResourceId , "CREATED_BY");
                    int groupCategory = (int) CustomGroupingHandler.getCustomGroupCategory(grpResourceId);
                    boolean isAdmin = DCCoreUserHandler.isUserInRole(loginID,"VulnerabilityMgmt_Admin");
                    boolean isAllManagedCompRole =DCCoreUserHandler.isUserInRole( loginID, "All_Managed_Computer");
                    Long groupOwnedBy = (Long) DBUtil.getValueFromDB("CustomGroupExtn", "RESOURCE_ID", grpResourceId , "OWNED_BY");
                    // The target group counts as accessible when the user has the
                    // All_Managed_Computer role or is the group's OWNED_BY user; a group with no
                    // owner recorded is accessible only through the role.
                    if(isAllManagedCompRole || (groupOwnedBy != null && groupOwnedBy.equals(userID))){
                        result.put("isTargetGroupAccessible", Boolean.TRUE);
                    }
                    else{
                       result.put("isTargetGroupAccessible", Boolean.FALSE); 
                    }

                // Redirection is enabled when the caller is the group's creator, or when the group
                // category is not 10 and the caller has both the VulnerabilityMgmt_Admin role and
                // access to the group. Example: a non-creator admin looking at a category 10 group
                // gets false, while the creator gets true through the else branch even without the
                // admin role.
                if((loginID.equals(createdByUserId) || groupCategory != 10) && isAdmin && result.get("isTargetGroupAccessible") != Boolean.FALSE)
                {
                    result.put("enableCGRedirection", true);
                }
                else{
                    result.put("enableCGRedirection", false);
                    if(loginID.equals(createdByUserId)){
                        result.put("enableCGRedirection", true);
                    }

                }
            }
        }catch(Exception ex) {
            logger.log(Level.WARNING,"Exception while getting the quarantine compliance summary details", ex);
        }
        return result;
    }

    /**
     * Turns a custom group's policy group into display text for the UI: numbered rule strings
     * under "quarantineRules" and one description map per action row under "quarantineActions".
     * The query is scoped by both the group and the policy group's CUSTOMER_ID, so a group
     * belonging to another customer yields no rows.
     */
    public HashMap<String,ArrayList<LinkedHashMap<String,String>>> getPolicyRulesActions(Long grpResourceId, Long customerId)
    {
        HashMap<String,ArrayList<LinkedHashMap<String,String>>> quarantineRulesActions= new HashMap<String,ArrayList<LinkedHashMap<String,String>>>();
        try{
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("QuarantineCustomGrp"));
            selectQuery.addJoin(new Join("QuarantineCustomGrp", "QuarantinePolicyGrpToCG", new String[] {"GROUP_RESOURCE_ID" }, new String[] {"GROUP_RESOURCE_ID" }, 2));
            selectQuery.addJoin(new Join("QuarantinePolicyGrpToCG", "QuarantinePolicyGrp", new String[] {"POLICY_GRP_ID" }, new String[] {"POLICY_GRP_ID" }, 2));
            selectQuery.addJoin(new Join("QuarantinePolicyGrp", "QuarantinePolicyPatchCrit", new String[] {"POLICY_GRP_ID" }, new String[] {"POLICY_GRP_ID" }, 1));
            selectQuery.addJoin(new Join("QuarantinePolicyGrp", "QuarantinePolicySWServiceCrit", new String[] {"POLICY_GRP_ID" }, new String[] {"POLICY_GRP_ID" }, 1));
            selectQuery.addJoin(new Join("QuarantinePolicyGrp", "QuarantineVulCrit", new String[] {"POLICY_GRP_ID" }, new String[] {"POLICY_GRP_ID" }, 1));
            selectQuery.addJoin(new Join("QuarantinePolicyGrp", "QuarantineRegValFileVerCrit", new String[] {"POLICY_GRP_ID" }, new String[] {"POLICY_GRP_ID" }, 1));
            selectQuery.addJoin(new Join("QuarantinePolicyGrp", "QuarantinePolicyActions", new String[] {"POLICY_GRP_ID" }, new String[] {"POLICY_GRP_ID" }, 1));

            Criteria criteria = new Criteria(Column.getColumn("QuarantineCustomGrp", "GROUP_RESOURCE_ID"), grpResourceId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("QuarantinePolicyGrp", "CUSTOMER_ID"), customerId, 0));

            selectQuery.setCriteria(criteria);
	     
	     selectQuery.addSelectColumn(Column.getColumn("QuarantinePolicyGrp", "POLICY_GRP_ID"));	     
	     selectQuery.addSelectColumn(Column.getColumn("QuarantinePolicyGrp", "MODIFIED_TIME"));

	     selectQuery.addSelectColumn(Column.getColumn("QuarantinePolicyPatchCrit", "POLICY_GRP_ID"));  
	     selectQuery.addSelectColumn(Column.getColumn("QuarantinePolicyPatchCrit", "SEVERITY")); 
	     selectQuery.addSelectColumn(Column.getColumn("QuarantinePolicyPatchCrit", "DAYS")); 

	     selectQuery.addSelectColumn(Column.getColumn("QuarantinePolicySWServiceCrit", "POLICY_GRP_ID"));  
	     selectQuery.addSelectColumn(Column.getColumn("QuarantinePolicySWServiceCrit", "TYPE")); 
	     selectQuery.addSelectColumn(Column.getColumn("QuarantinePolicySWServiceCrit", "NAME")); 
	     selectQuery.addSelectColumn(Column.getColumn("QuarantinePolicySWServiceCrit", "STATUS")); 

	     selectQuery.addSelectColumn(Column.getColumn("QuarantineVulCrit", "POLICY_GRP_ID"));  
	     selectQuery.addSelectColumn(Column.getColumn("QuarantineVulCrit", "TYPE")); 
	     selectQuery.addSelectColumn(Column.getColumn("QuarantineVulCrit", "VALUE"));

	     selectQuery.addSelectColumn(Column.getColumn("QuarantineRegValFileVerCrit", "POLICY_GRP_ID"));  
	     selectQuery.addSelectColumn(Column.getColumn("QuarantineRegValFileVerCrit", "TYPE")); 
	     selectQuery.addSelectColumn(Column.getColumn("QuarantineRegValFileVerCrit", "PATH")); 
	     selectQuery.addSelectColumn(Column.getColumn("QuarantineRegValFileVerCrit", "CHECK")); 
	     selectQuery.addSelectColumn(Column.getColumn("QuarantineRegValFileVerCrit", "KEY_NAME")); 
	     selectQuery.addSelectColumn(Column.getColumn("QuarantineRegValFileVerCrit", "REG_TYPE")); 
	     selectQuery.addSelectColumn(Column.getColumn("QuarantineRegValFileVerCrit", "VALUE")); 

	     selectQuery.addSelectColumn(Column.getColumn("QuarantinePolicyActions", "POLICY_GRP_ID"));  
	     selectQuery.addSelectColumn(Column.getColumn("QuarantinePolicyActions", "ACTION")); 
	     selectQuery.addSelectColumn(Column.getColumn("QuarantinePolicyActions", "BLOCK_ACTION")); 
	     selectQuery.addSelectColumn(Column.getColumn("QuarantinePolicyActions", "INTRANET_RANGE"));
	     selectQuery.addSelectColumn(Column.getColumn("QuarantinePolicyActions", "IP")); 
	     selectQuery.addSelectColumn(Column.getColumn("QuarantinePolicyActions", "DOMAIN")); 
	     selectQuery.addSelectColumn(Column.getColumn("QuarantinePolicyActions", "VPN")); 

	     // ruleCount is shared by all four loops, so the keys run rule1..ruleN across patch,
	     // software/service, vulnerability and registry/file rows in that order. Example: two
	     // patch rows and one vulnerability row give rule1 and rule2 for patches and rule3 for the
	     // vulnerability. The LinkedHashMap keeps that order.
	     int ruleCount=1;
            LinkedHashMap<String,String> quarantineRules = new LinkedHashMap<String,String>();
            ArrayList<LinkedHashMap<String,String>> quarantineRuleDetails  = new ArrayList();
	     DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
	     // Each patch row becomes "OS Patch", plus a severity word for SEVERITY 0 to 4, plus an
	     // age phrase for DAYS 30, 60, 90 or 120. Example: severity 3 and 60 days gives "OS Patch
	     // - Important - More than 60 Days"; a value outside these sets simply adds nothing for
	     // that part.
	     Iterator patchIterator = dataObject.getRows("QuarantinePolicyPatchCrit");
            while(patchIterator.hasNext()){  
		     Row row = (Row) patchIterator.next();
                String quarantinePatch ="OS Patch";
                Integer severity = (Integer)row.get("SEVERITY");
                Integer days = (Integer)row.get("DAYS");
                if(severity == 0) 
                {
                     quarantinePatch += " - Unrated";
                }
                else if(severity == 1) 
                {
                     quarantinePatch += " - Low";
                }
                 else if(severity == 2) 
                {
                     quarantinePatch += " - Moderate";
                }
                 else if(severity == 3) 
                {
                     quarantinePatch += " - Important";
                }
                else if(severity == 4) 
                {
                     quarantinePatch += " - Critical";
                }
                if(days == 30) 
                {
                     quarantinePatch += " - More than 30 Days";
                }
                else if(days == 60) 
                {
                     quarantinePatch += " - More than 60 Days";
                }
                 else if(days == 90) 
                {
                     quarantinePatch += " - More than 90 Days";
                }
                 else if(days == 120) 
                {
                     quarantinePatch += " - More than 120 Days";
                }
                quarantineRules.put("rule"+ruleCount,quarantinePatch); 
                ruleCount++;
            }

		// TYPE picks the kind (1 Software, 2 Service, 3 Registry Path, 4 File/Folder Path),
		// followed by the NAME and a STATUS word for values 1 to 6. These TYPE codes are the same
		// ones insertQuarantineRuleDetails writes.
		Iterator softwareIterator = dataObject.getRows("QuarantinePolicySWServiceCrit");
		while(softwareIterator.hasNext()){  
		     Row row = (Row) softwareIterator.next();
                String policyName ="";
                Integer policyType = (Integer)row.get("TYPE");
                String policyRuleName = (String)row.get("NAME");
                Integer status = (Integer)row.get("STATUS");
                if(policyType == 1) 
                {
                     policyName = "Software";
                }
                else if(policyType == 2) 
                {
                     policyName = "Service";
                }
                 else if(policyType == 3) 
                {
                     policyName = "Registry Path";
                }
                 else if(policyType == 4) 
                {
                     policyName = "File/Folder Path";
                }
                // Because policyName is already a String, the three char operands are appended as
                // characters, giving " - ". Example: type 2, name "demo", status 3 becomes
                // "Service - demo - Running".
                policyName = policyName+' '+'-'+' '+policyRuleName;
                if(status == 1) 
                {
                     policyName += " - Installed";
                }
                else if(status == 2) 
                {
                     policyName += " - Uninstalled";
                }
                 else if(status == 3) 
                {
                     policyName += " - Running";
                }
                 else if(status == 4) 
                {
                     policyName += " - Not running";
                }
                 else if(status == 5) 
                {
                     policyName += " - Exists";
                }
                 else if(status == 6) 
                {
                     policyName += " - Not Exists";
                }
                quarantineRules.put("rule"+ruleCount,policyName);
                ruleCount++; 
            }

		// Each vulnerability row is "Vulnerability", then the kind for TYPE 1 (CVSS) or 2 (exploit
		// availability), then a text for VALUE.
		Iterator vulnerabilityIterator = dataObject.getRows("QuarantineVulCrit");
		while(vulnerabilityIterator.hasNext()){  
		     Row row = (Row) vulnerabilityIterator.next();
                String vulnerability ="Vulnerability";
                Integer vulnerabilityType = (Integer)row.get("TYPE");
                Integer vulnerabilityValue = (Integer)row.get("VALUE");
                if(vulnerabilityType == 1) 
                {
                     vulnerability += " - CVSS Value";
                }
                else if(vulnerabilityType == 2) 
                {
                     vulnerability += " - Exploit Availability";
                }
                // VALUE 0 and 1 are shown as exploit availability; any other value is shown as a
                // threshold. Example: type 1 with value 7 gives "Vulnerability - CVSS Value - is
                // Above 7".
                if(vulnerabilityValue == 0) 
                {
                     vulnerability += " - Exploit Available";
                }
                else if(vulnerabilityValue == 1) 
                {
                     vulnerability += " - Exploit Not Available";
                } 
		   else 
                {
                     vulnerability += " - is Above "+vulnerabilityValue;
                } 
                quarantineRules.put("rule"+ruleCount,vulnerability);
                ruleCount++;
		}

		// Rows of this table are either registry value checks (TYPE 1) or file version checks
		// (TYPE 2), sharing the PATH, CHECK and VALUE columns.
		Iterator registryFileIterator = dataObject.getRows("QuarantineRegValFileVerCrit");
		while(registryFileIterator.hasNext()){  
		     Row row = (Row) registryFileIterator.next();
                String  registryFileValue = "";
                String  registryFileCheck = "";
                Integer registryFileType = (Integer)row.get("TYPE");
                String registryPath = (String)row.get("PATH");
                Integer registryCheck = (Integer)row.get("CHECK");
                String registryKeyName = (String)row.get("KEY_NAME");
                String registryType = (String)row.get("REG_TYPE");
                String registryValue = (String)row.get("VALUE");

                // CHECK holds the comparator code sent as "comparator" on insert: 0 Equal, 1 Not
                // Equal, 2 Less than, 3 Greater than, 4 Contains, 5 Not contains. Any other code
                // leaves the text empty.
                if(registryCheck == 0) 
                {
                     registryFileCheck ="Equal";
                }
                else if(registryCheck == 1) 
                {
                     registryFileCheck ="Not Equal";
                }
                else if(registryCheck == 2) 
                {
                     registryFileCheck ="Less than";
                }
                else if(registryCheck == 3) 
                {
                     registryFileCheck ="Greater than";
                }
                else if(registryCheck == 4) 
                {
                     registryFileCheck ="Contains";
                }
                else if(registryCheck == 5) 
                {
                     registryFileCheck ="Not contains";
                }

                // Registry values list path, comparator, key name, registry type and value; file
                // versions list only path, comparator and version. Example: "File Version -
                // C:\app\x.exe - Less than - 2.1". A row of any other TYPE adds an empty string
                // but still uses up a rule number.
                if(registryFileType == 1) 
                { 
                     registryFileValue = registryFileValue + "Registry Value";
                     registryFileValue+= " - " + registryPath ;
                     registryFileValue+= " - " + registryFileCheck ;
                     registryFileValue+= " - " + registryKeyName;
                     registryFileValue+= " - " + registryType;
                     registryFileValue+= " - " + registryValue;
                }
                else if(registryFileType == 2) 
                { 
                     registryFileValue+= "File Version" ;
                     registryFileValue+= " - " + registryPath ;
                     registryFileValue+= " - " + registryFileCheck ;
                     registryFileValue+= " - " + registryValue; 
                }
			 quarantineRules.put("rule"+ruleCount,registryFileValue);
                   ruleCount++;
		}
            // All rule strings sit in one map wrapped in a one-element list, so even a policy with
            // no criteria rows yields a list holding one empty map.
            quarantineRuleDetails.add(quarantineRules);
            quarantineRulesActions.put("quarantineRules",quarantineRuleDetails);

            // The policy group's MODIFIED_TIME is read once and stamped as lastModifiedTime on
            // every action entry.
            Row policyrow = dataObject.getRow("QuarantinePolicyGrp"); 
            Long modifiedTime = (Long)policyrow.get("MODIFIED_TIME");
            ArrayList<LinkedHashMap<String,String>> actionDetails  = new ArrayList();
		Iterator policyActionsIterator = dataObject.getRows("QuarantinePolicyActions");
		while(policyActionsIterator.hasNext()){  
		     Row row = (Row) policyActionsIterator.next();
		     
                Integer action = (Integer) row.get("ACTION");
                Integer blockAction =  (Integer) row.get("BLOCK_ACTION"); 
                String internetRange =  (String)row.get("INTRANET_RANGE");
                String ipAddress =  (String)row.get("IP");
                String domain =  (String)row.get("DOMAIN");
                String vpn =  (String)row.get("VPN");
                LinkedHashMap<String,String> quarantineActionsSummary= new LinkedHashMap<String,String>();
                // For ACTION 2, BLOCK_ACTION selects the network description: 1 blocks everything,
                // 2 blocks everything but allows the listed domain, IP and VPN, 3 blocks an
                // intranet range, 4 blocks the listed IP and domain. The value "--" in a column
                // means nothing was set, so it is left out of the map.
                if(action == 2)
                {
                    if(blockAction == 1)
                    {
                        quarantineActionsSummary.put("quarantineNetwork","Block all Network Access");
                    }
                    else if(blockAction == 2)
                    {
                        quarantineActionsSummary.put("quarantineNetwork","Block all & allow access to custom Domain,IP and VPN");

                        if(!domain.equals("--"))
                            quarantineActionsSummary.put("allowAccessToCertainDomain",domain);
                        if(!ipAddress.equals("--"))
                            quarantineActionsSummary.put("allowAccessToCertainIP",ipAddress);
                        if(!vpn.equals("--"))
                            quarantineActionsSummary.put("allowAccessToVPN",vpn);
                    }
                    else if(blockAction == 3)
                    {
                        quarantineActionsSummary.put("quarantineNetwork","Block specific Intranet Range"); 
                        quarantineActionsSummary.put("range",internetRange); 
                    }
                    else if(blockAction == 4)
                    {
                        quarantineActionsSummary.put("quarantineNetwork","Block custom IP and Domain");
                       
                        if(!domain.equals("--"))
                            quarantineActionsSummary.put("blockAccessToCertainDomain",domain);
                        if(!ipAddress.equals("--"))
                            quarantineActionsSummary.put("blockAccessToCertainIP",ipAddress);
                    }
                    // actionType is put after the network entries, so in this LinkedHashMap it
                    // comes after them.
                    quarantineActionsSummary.put("actionType","Quarantine"); 
                }
                else if(action == 1)
                {
                    quarantineActionsSummary.put("actionType","Audit Only"); 
                }
			quarantineActionsSummary.put("lastModifiedTime",Utils.getEventTime(modifiedTime)); 
                actionDetails.add(quarantineActionsSummary);
		}
             // The "quarantineActions" key is added only when there was at least one action row,
             // so callers must cope with it being absent even when "quarantineRules" is present.
             if(!actionDetails.isEmpty()){
                 quarantineRulesActions.put("quarantineActions",actionDetails);
             }

        }catch(Exception ex)
        {
            logger.log(Level.WARNING,"Exception while getting the quarantine compliance rules and actions details", ex);
        }
        return quarantineRulesActions;
    }

    /**
     * Runs an on-demand action for a list of computers: remove from quarantine, keep out of
     * quarantine for a number of days, remove from the exclusion list, or extend the exclusion.
     * The action name selects the QuarantineOnDemandHandler call, the success message, the event
     * id and i18n key for the event log, and the name written to the security one-line log.
     */
    public HashMap quarantineOnDemandHandling(HashMap quarantineMap, Long customerId,
            DCUser dcUser) throws DCAPIException {
	HashMap updateStatus = new HashMap();
	QuarantineOnDemandHandler quarantineOnDemandHandler= new QuarantineOnDemandHandler();
        // The parameter is set before the try block, and the finally block always sets it back to
        // "false", including when the role check or parsing throws.
        SyMUtil.updateSyMParameter("quarantine_on_demand_action", "true");
        String oneLineMethodName= "Quarantine on-demand Handling";
        JSONObject oneLineLoggerObj= new JSONObject();
        try{
            Long userID=dcUser.getUserID();
            Long loginID=dcUser.getLoginID();
            String loginUser = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
            // These defaults belong to removeFromQuarantine; the other branches overwrite eventId
            // and i18n.
            int eventId=14083;
            String i18n = "vmp.quarantineCompliance.on_demand";
            oneLineLoggerObj.put("LOGIN_ID",loginID);
            oneLineLoggerObj.put("USER_ID",userID);
            // The role check runs before the request map is read, so users without
            // All_Managed_Computer get RESOURCE_NOT_IN_SCOPE whatever they sent.
            boolean isAllManaged = DCCoreUserHandler.isUserInRole(loginID,"All_Managed_Computer");
            if(!isAllManaged)
            {
                throw new  DCAPIException(DCAPIErrorCodes.RESOURCE_NOT_IN_SCOPE, "Verify if the user is granted permissions to manage all computers!", new String[0]);
            }
            ArrayList resourceList= (ArrayList)quarantineMap.get("resourceIds");
            int days=0;
            if(quarantineMap.containsKey("days"))
            {
                // days arrives as a String and defaults to 0 when absent; a non-numeric value
                // throws and ends up as INTERNAL_ERROR.
                days = Integer.valueOf((String)quarantineMap.get("days"));
            }
            String onDemandAction = (String)quarantineMap.get("onDemandAction");
            // This check runs after days has been parsed, so a bad days string is reported as an
            // internal error even when resourceIds is also missing.
            if(resourceList==null || quarantineMap.isEmpty())
            {
               throw new DCAPIException(DCAPIErrorCodes.INSUFFICIENT_DATA, "resources list is empty", new String[0]);
            } 
            ArrayList<Long> resourceArrayList = new ArrayList<Long>();
            Iterator resourceIdIterator= resourceList.iterator();
            while(resourceIdIterator.hasNext()){
                    // Each id must arrive as a String; for example ["101","102"] becomes [101,
                    // 102]. A non-String element fails the cast and is reported as INTERNAL_ERROR.
                    Long resourceId=Long.valueOf((String)resourceIdIterator.next());
                    resourceArrayList.add(resourceId);
            }
            int actualSize=resourceArrayList.size();
            // With an empty id list no handler is called, yet the method still reports success and
            // logs the event below.
            if(actualSize>0){
                if(onDemandAction.equalsIgnoreCase("removeFromQuarantine"))
                {
                    // removeFromQuarantine and extendExclusionList call the same handler method
                    // with the same arguments; they differ only in message, event id, i18n key and
                    // log name.
                    quarantineOnDemandHandler.generateExtendExcludeQuarantineJson(customerId,resourceArrayList, days, userID);
                    updateStatus.put("message",I18N.getMsg("vmp.quarantineCompliance.remove_quarantine"));
                    oneLineMethodName = "Remove from Quarantine";
                }
                else if(onDemandAction.equalsIgnoreCase("doNotQuarantine"))
                {
                    quarantineOnDemandHandler.generateExtendToBeQuarantineJson(customerId,resourceArrayList, days, userID);
                    updateStatus.put("message",I18N.getMsg("vmp.quarantineCompliance.not_quarantine"));
                    eventId = 14084;
                    i18n ="vmp.quarantineCompliance.extend_on_demand";
                    oneLineMethodName = "Extend exclusion from grace period"; 
                 }
                else if(onDemandAction.equalsIgnoreCase("removeFromExclusionList"))
                {
                    // Removing from the exclusion list passes neither days nor the user id to the
                    // handler.
                    quarantineOnDemandHandler.generateExcludeQuarantineJson(customerId,resourceArrayList);
                    updateStatus.put("message",I18N.getMsg("vmp.quarantineCompliance.remove_from_exclusion"));
                    eventId = 14085;
                    i18n ="vmp.quarantineCompliance.exclusion_on_demand";
                    oneLineMethodName = "Remove from exclusion";
                }
                else if(onDemandAction.equalsIgnoreCase("extendExclusionList"))
                {
                    quarantineOnDemandHandler.generateExtendExcludeQuarantineJson(customerId,resourceArrayList, days, userID);
                    updateStatus.put("message",I18N.getMsg("vmp.quarantineCompliance.extend_from_exclusion"));
                    eventId = 14086;
                    i18n ="vmp.quarantineCompliance.on_demand_extend";
                    oneLineMethodName = "Extend exclusion";
                }
            }
            
            updateStatus.put("status","success");
            // The event is logged with the login name and whichever eventId and i18n key the
            // chosen branch left in place.
            DCEventLogUtil.getInstance().addEvent(eventId, loginUser,null, i18n, null, true);
        }
    catch (DCAPIException ex) {
        // DCAPIException is passed on unchanged, and any other exception is turned into
        // INTERNAL_ERROR, so callers only ever see DCAPIException.
        throw ex;
    }
    catch (Exception ex) {
        throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[0]);
    }
    finally{
        SyMUtil.updateSyMParameter("quarantine_on_demand_action", "false");
        // The one-line log records LOGIN_ID and USER_ID together with the name of the branch
        // reached; a failure before any branch leaves the default name.
        SecurityOneLineLogger.log("Vulnerability Mgmt", oneLineMethodName, String.valueOf(oneLineLoggerObj), Level.INFO);
    }
	return updateStatus;
	}

    /**
     * Creates a policy group in two writes: first the QuarantinePolicyGrp row with a generated
     * name, then the criteria and action rows through insertQuarantineRuleDetails, whose result
     * map becomes this method's result.
     */
    public HashMap<String,Object> createQuarantinePolicyGroup( HashMap<String,Object> policiesMap,Long customerId,DCUser dcUser){
        HashMap<String,Object> result = new HashMap<String,Object>();
        try {
            DataObject dataObject = new WritableDataObject();
            Row policyGrpDetailsRow = new Row("QuarantinePolicyGrp");
            // The name comes from the DCSequence counter; if that call throws, no group row is
            // added and status is "false".
            policyGrpDetailsRow.set("POLICY_NAME",nextQuarantinePolicyGrpName());
            policyGrpDetailsRow.set("CUSTOMER_ID",customerId);
            policyGrpDetailsRow.set("CREATED_BY",dcUser.getUserID());
            Long currentTime=System.currentTimeMillis();
            policyGrpDetailsRow.set("CREATION_TIME",currentTime);
            policyGrpDetailsRow.set("LAST_MODIFIED_BY",dcUser.getUserID());
            policyGrpDetailsRow.set("MODIFIED_TIME",currentTime);
            // "platform" is expected as a numeric String, for example "1", and is stored as
            // PLATFORM_ID.
            policyGrpDetailsRow.set("PLATFORM_ID",Integer.parseInt((String)policiesMap.get("platform")));
            dataObject.addRow(policyGrpDetailsRow);
            // The group row is stored by its own add, before any rule is parsed; the code then
            // reads the generated POLICY_GRP_ID back from the same row to link the child rows.
            DataAccess.add(dataObject);
            Long policyGrpId = (Long)policyGrpDetailsRow.get("POLICY_GRP_ID");
            result = insertQuarantineRuleDetails(policyGrpId,policiesMap,customerId);
        } catch (Exception ex) {
           logger.log(Level.WARNING,"Exception while creating quarantine policy group  details", ex);
           // Failure reports status as the String "false", matching the "true"/"false" strings
           // insertQuarantineRuleDetails uses.
           result.put("status","false");
            }
        return result;
    }

    /**
     * Writes all criteria and the action row for one policy group from the request map, then
     * regenerates the group's JSON. policiesMap must hold "quarantineRules", a list of maps each
     * with a "condition" and String fields, and "quarantineRestrictions", a map with
     * "quarantineAction" and its block settings. getQuarantineRuleList and
     * getQuarantineRestrictionList return this same shape.
     */
    public HashMap<String,Object> insertQuarantineRuleDetails(Long policyGrpId, HashMap<String,Object> policiesMap , Long customerId){
        HashMap<String,Object> result = new HashMap<String,Object>();
        try {
        	// Rows are gathered in one DataObject and written by a single add only after every
        	// rule and restriction has been parsed and validated, so a validation exception means
        	// none of this call's rows are written.
        	DataObject dataObject = new WritableDataObject();
        	ArrayList  quarantineRules = (ArrayList)policiesMap.get("quarantineRules");
            for(int j =0;j<quarantineRules.size();j++){
            	// Conditions are matched ignoring case; an unrecognised condition is skipped
            	// without error.
            	String condition = (String)((HashMap)quarantineRules.get(j)).get("condition");
            	if(condition.equalsIgnoreCase("osPatch"))
            	{
            		// Numeric fields arrive as Strings and are parsed here; a non-numeric value
            		// throws and the whole call returns status "false".
            		Integer severity = Integer.parseInt((String)((HashMap)quarantineRules.get(j)).get("severities"));
                    Integer days = Integer.parseInt((String)((HashMap)quarantineRules.get(j)).get("interval"));
                    Row policyPatchDetailsRow = new Row("QuarantinePolicyPatchCrit");
                    policyPatchDetailsRow.set("POLICY_GRP_ID",policyGrpId);
                    policyPatchDetailsRow.set("SEVERITY",severity);
                    policyPatchDetailsRow.set("DAYS",days);
                    dataObject.addRow(policyPatchDetailsRow);
            	}
        		else if(condition.equalsIgnoreCase("software")) 
        		{
            	String name = (String)((HashMap)quarantineRules.get(j)).get("softwareName");
                Integer status = Integer.parseInt((String)((HashMap)quarantineRules.get(j)).get("status"));
                // In QuarantinePolicySWServiceCrit, TYPE 1 is software, 2 service, 3 registry path
                // and 4 file path, with NAME holding the name or path; the readers in this class
                // map these codes back.
                Row policySWDetailsRow = new Row("QuarantinePolicySWServiceCrit");
                policySWDetailsRow.set("POLICY_GRP_ID",policyGrpId);
                policySWDetailsRow.set("TYPE",1);
                policySWDetailsRow.set("NAME",name);
                policySWDetailsRow.set("STATUS",status);
                dataObject.addRow(policySWDetailsRow);
        		}
        		else if(condition.equalsIgnoreCase("service")){
                String name = (String)((HashMap)quarantineRules.get(j)).get("serviceName");
                Integer status = Integer.parseInt((String)((HashMap)quarantineRules.get(j)).get("status"));
                Row policySWDetailsRow = new Row("QuarantinePolicySWServiceCrit");
                policySWDetailsRow.set("POLICY_GRP_ID",policyGrpId);
                policySWDetailsRow.set("TYPE",2);
                policySWDetailsRow.set("NAME",name);
                policySWDetailsRow.set("STATUS",status);
                dataObject.addRow(policySWDetailsRow);
        		}
        		else if(condition.equalsIgnoreCase("vulnerability")) 
        		{
            		// operation "cvss" stores TYPE 1 and "exploits" stores TYPE 2, each with the
            		// parsed value.
            		String operation = (String)((HashMap)quarantineRules.get(j)).get("operation");
                    Integer value = Integer.parseInt((String)((HashMap)quarantineRules.get(j)).get("value"));
                    Row vulRow = new Row("QuarantineVulCrit");
                    vulRow.set("POLICY_GRP_ID",policyGrpId);
                    if(operation.equalsIgnoreCase("cvss"))
                    {
                          vulRow.set("TYPE",1);
                          vulRow.set("VALUE",value);
                    }
            		else if(operation.equalsIgnoreCase("exploits"))
    			    { 
                          vulRow.set("TYPE",2);
                          vulRow.set("VALUE",value);
    			    }
                    dataObject.addRow(vulRow);
            	}
        		else if(condition.equalsIgnoreCase("registryValue"))
        		{
                String registryPath = (String)((HashMap)quarantineRules.get(j)).get("path");
                Integer comparator = Integer.parseInt((String)((HashMap)quarantineRules.get(j)).get("comparator"));
                String registryKey = (String)((HashMap)quarantineRules.get(j)).get("registryKey");
                String registryType = (String)((HashMap)quarantineRules.get(j)).get("registryType");
                String registryValue = (String)((HashMap)quarantineRules.get(j)).get("registryValue");

                // Registry value checks are TYPE 1 of QuarantineRegValFileVerCrit; CHECK keeps the
                // numeric comparator that the summary turns into text such as "Greater than" for
                // 3.
                Row regValFileVerRow = new Row("QuarantineRegValFileVerCrit");
                regValFileVerRow.set("POLICY_GRP_ID",policyGrpId);
                regValFileVerRow.set("TYPE",1);
                regValFileVerRow.set("PATH",registryPath);
                regValFileVerRow.set("CHECK",comparator);
                regValFileVerRow.set("KEY_NAME",registryKey);
                regValFileVerRow.set("VALUE",registryValue);
                regValFileVerRow.set("REG_TYPE",registryType);
                dataObject.addRow(regValFileVerRow);
                }
        		else if(condition.equalsIgnoreCase("registryPath")) 
        		{
            	String path = (String)((HashMap)quarantineRules.get(j)).get("path");
                Integer status = Integer.parseInt((String)((HashMap)quarantineRules.get(j)).get("status"));
                Row registryPathRow = new Row("QuarantinePolicySWServiceCrit");
                registryPathRow.set("POLICY_GRP_ID",policyGrpId);
                registryPathRow.set("TYPE",3);
                registryPathRow.set("NAME",path);
                registryPathRow.set("STATUS",status);
                dataObject.addRow(registryPathRow);
            	}
        		else if(condition.equalsIgnoreCase("filePath"))
        		{
            	String path = (String)((HashMap)quarantineRules.get(j)).get("path");
                Integer status = Integer.parseInt((String)((HashMap)quarantineRules.get(j)).get("status"));
                Row filePathRow = new Row("QuarantinePolicySWServiceCrit");
                filePathRow.set("POLICY_GRP_ID",policyGrpId);
                filePathRow.set("TYPE",4);
                filePathRow.set("NAME",path);
                filePathRow.set("STATUS",status);
                dataObject.addRow(filePathRow);
            	}
        		else if(condition.equalsIgnoreCase("fileVersion"))
        		{
                String filePath = (String)((HashMap)quarantineRules.get(j)).get("path");
                Integer comparator = Integer.parseInt((String)((HashMap)quarantineRules.get(j)).get("comparator"));
                String version = (String)((HashMap)quarantineRules.get(j)).get("version");

                Row fileVersionRow = new Row("QuarantineRegValFileVerCrit");
                fileVersionRow.set("POLICY_GRP_ID",policyGrpId);
                fileVersionRow.set("TYPE",2);
                fileVersionRow.set("PATH",filePath);
                fileVersionRow.set("CHECK",comparator);
                // The version must pass isvalidfileVersion, for example "10.0.1"; otherwise the
                // exception aborts the whole insert before anything is written.
                if(!isvalidfileVersion(version)){
                	throw new Exception("file version is not valid");
                }
                fileVersionRow.set("VALUE",version);
                dataObject.addRow(fileVersionRow);
        		}
            }

        // quarantineAction is compared as a String: "2" quarantines with a BLOCK_ACTION, and "1"
        // stores only ACTION 1.
        HashMap quarantineRestrictions = (HashMap)policiesMap.get("quarantineRestrictions");
        String quarantineAction = (String)quarantineRestrictions.get("quarantineAction");
        Row policyactionDetailsRow = new Row("QuarantinePolicyActions");
        policyactionDetailsRow.set("POLICY_GRP_ID",policyGrpId);
    	if(quarantineAction.equalsIgnoreCase("2"))
    	{
    		Integer quarantineActionVal = 2;
            Integer blockAction = Integer.parseInt((String)quarantineRestrictions.get("blockAction"));
            policyactionDetailsRow.set("ACTION",quarantineActionVal);
            policyactionDetailsRow.set("BLOCK_ACTION",blockAction);

            // For BLOCK_ACTION 2 each allowRestrictAccess entry fills one column (DOMAIN, VPN or
            // IP); the row has one column per kind, so a later entry of the same kind replaces an
            // earlier one. Several IPs can still be stored as one comma-separated value.
            if(blockAction == 2)
            {
            	ArrayList allowRestrictAccess = (ArrayList)quarantineRestrictions.get("allowRestrictAccess");
                for(int i =0; i<allowRestrictAccess.size();i++)
                {
                	String condition = (String)((HashMap)allowRestrictAccess.get(i)).get("condition");
                    if(condition.equalsIgnoreCase("domain")){
                	String domain = (String)((HashMap)allowRestrictAccess.get(i)).get("value");
                	// Domains and IPs are validated as they are read; one invalid value throws and
                	// the whole insert is abandoned.
                	if(!isvalidDomain(domain))
                	{
                	throw new Exception("domain is not valid");
                	}
                	policyactionDetailsRow.set("DOMAIN",domain);
                    }
                    else if(condition.equalsIgnoreCase("vpn")){
                	String vpn = (String)((HashMap)allowRestrictAccess.get(i)).get("value");
                	policyactionDetailsRow.set("VPN",vpn);
                		}
                    else if(condition.equalsIgnoreCase("ip")){
                	String ip = (String)((HashMap)allowRestrictAccess.get(i)).get("value");
                	if(!isvalidIPAddress(ip)){
                		throw new Exception("ip is not valid");
                	}
                	policyactionDetailsRow.set("IP",ip);
                	}
                }
            } 
            else if(blockAction == 3)
            {
            	// BLOCK_ACTION 3 stores the "internetRange" value as given into INTRANET_RANGE.
            	String internetRange = (String)quarantineRestrictions.get("internetRange");
            	policyactionDetailsRow.set("INTRANET_RANGE",internetRange);
            }
            else if(blockAction == 4)
            {
            	// BLOCK_ACTION 4 accepts only domain and IP entries, using the same checks as
            	// BLOCK_ACTION 2.
            	ArrayList allowRestrictAccess = (ArrayList)quarantineRestrictions.get("allowRestrictAccess");
                for(int i =0; i<allowRestrictAccess.size();i++)
                	{
                	String condition = (String)((HashMap)allowRestrictAccess.get(i)).get("condition");
                    if(condition.equalsIgnoreCase("domain")){
                	String domain = (String)((HashMap)allowRestrictAccess.get(i)).get("value");
                	if(!isvalidDomain(domain))
                	{
                	throw new Exception("domain is not valid");
                	}
                	policyactionDetailsRow.set("DOMAIN",domain);
                	}
                    else if(condition.equalsIgnoreCase("ip")){
                	String ip = (String)((HashMap)allowRestrictAccess.get(i)).get("value");
                	if(!isvalidIPAddress(ip)){
                		throw new Exception("ip is not valid");
                	}
                	policyactionDetailsRow.set("IP",ip);
                	}
                	}
            }			 
        }
        else if(quarantineAction.equalsIgnoreCase("1")) 
        {
                	Integer quarantineActionVal = 1;
        		policyactionDetailsRow.set("ACTION",quarantineActionVal);                 
        }
        	// The action row is added last, so the single add below writes criteria and action
        	// together; JSON generation reads these rows back from the database and therefore has
        	// to follow the add.
        	dataObject.addRow(policyactionDetailsRow);         
            DataAccess.add(dataObject);
            generateQuarantinePolicyGrpJsonForCreate(customerId,policyGrpId);
            result.put("status","true");
            result.put("policyGrpId",policyGrpId);  
        } catch (Exception ex) {
            logger.log(Level.WARNING,"Exception while creating quarantine policy group  details", ex);
            result.put("status","false");
            }
        return result;
    }

    /**
     * Replaces a custom group's policy rules: it finds the linked policy group, checks that it
     * belongs to the customer, updates the modifier and time, deletes every child row and inserts
     * the new set. The result is insertQuarantineRuleDetails' map, or an empty map when the policy
     * group is not the customer's.
     */
    public HashMap<String,Object> editQuarantinePolicyGrp(Long grpResourceId,HashMap<String,Object> policiesMap,Long customerId,DCUser dcUser){
        HashMap<String,Object> result = new HashMap<String,Object>();
        try {

            // The policy group is found through the QuarantinePolicyGrpToCG link for the custom
            // group; only the first link row is used.
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("QuarantinePolicyGrpToCG"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("QuarantinePolicyGrpToCG", "GROUP_RESOURCE_ID"),grpResourceId,0));
            selectQuery.addSelectColumn(Column.getColumn("QuarantinePolicyGrpToCG", "GROUP_RESOURCE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("QuarantinePolicyGrpToCG", "POLICY_GRP_ID"));
            selectQuery.addSelectColumn(Column.getColumn("QuarantinePolicyGrpToCG", "CUSTOMER_ID"));
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            Row row = dataObject.getRow("QuarantinePolicyGrpToCG");
            Long policyGrpId = (Long) row.get("POLICY_GRP_ID");

            Criteria policyGrpCrit = new Criteria(Column.getColumn("QuarantinePolicyGrp","POLICY_GRP_ID"),policyGrpId,0);
            policyGrpCrit = policyGrpCrit.and(new Criteria(Column.getColumn("QuarantinePolicyGrp","CUSTOMER_ID"),customerId,0));
            DataObject dataObject1 = DataAccess.get("QuarantinePolicyGrp",policyGrpCrit);
            if (!dataObject1.isEmpty()) {
                Row policyGrpDetailsRow = dataObject1.getRow("QuarantinePolicyGrp");
                Long currentTime=System.currentTimeMillis();
                policyGrpDetailsRow.set("LAST_MODIFIED_BY",dcUser.getUserID());
                policyGrpDetailsRow.set("MODIFIED_TIME",currentTime);
                // The modifier and MODIFIED_TIME are saved before the rules are rebuilt, so the
                // regenerated JSON carries the new modified_time.
                dataObject1.updateRow(policyGrpDetailsRow);
                DataAccess.update(dataObject1);
                // All five child tables are cleared before inserting, so an edit is a full
                // replacement: any rule or restriction missing from policiesMap is gone
                // afterwards.
                QuarantineUtil.deleteosPatchCritFromPolicyGrp(policyGrpId);
                QuarantineUtil.deleteswServicecritFromPolicyGrp(policyGrpId);
                QuarantineUtil.deletepolicyActionFromPolicyGrp(policyGrpId);                
                QuarantineUtil.deleteregValFileVerFromPolicyGrp(policyGrpId);                
                QuarantineUtil.deletevulCritFromPolicyGrp(policyGrpId);
                result = insertQuarantineRuleDetails(policyGrpId,policiesMap,customerId);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING,"Exception while creating quarantine policy group details", ex);
            // Here status is the Boolean false, whereas create and delete use the Strings "false"
            // and "true".
            result.put("status",false);
        }
        return result;
    }

    /**
     * Resolves the policy group linked to a custom group and deletes it through
     * deleteQuarantinePolicyGrpDetails; status is the String "true" or "false".
     */
    public HashMap<String,Object> deleteQuarantinePolicyGrp(Long grpResourceId, Long customerId){
        HashMap<String,Object> result = new HashMap<String,Object>();;
        try{
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("QuarantinePolicyGrpToCG"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("QuarantinePolicyGrpToCG", "GROUP_RESOURCE_ID"),grpResourceId,0));
	     selectQuery.addSelectColumn(Column.getColumn("QuarantinePolicyGrpToCG", "GROUP_RESOURCE_ID"));
	     selectQuery.addSelectColumn(Column.getColumn("QuarantinePolicyGrpToCG", "POLICY_GRP_ID"));
	     selectQuery.addSelectColumn(Column.getColumn("QuarantinePolicyGrpToCG", "CUSTOMER_ID"));
	     DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            Row row = dataObject.getRow("QuarantinePolicyGrpToCG");
            Long policyGrpId = (Long) row.get("POLICY_GRP_ID");
            result = deleteQuarantinePolicyGrpDetails(policyGrpId,customerId);
        } catch (Exception ex) {
            logger.log(Level.WARNING,"Exception while deleting quarantine policy group details", ex);
            result.put("status",String.valueOf(false));
        }
        return result;
    }

    /**
     * Deletes a policy group only if it belongs to the given customer, then removes its JSON file
     * and rebuilds the platform and customer meta files. A group that is not found gives status
     * "false" and statusMsg "policy grp id not present".
     */
    public HashMap<String,Object> deleteQuarantinePolicyGrpDetails(Long policyGrpId, Long customerId){
        HashMap<String,Object> result = new HashMap<String,Object>();;
        try {
            Criteria policyGrpCrit = new Criteria(Column.getColumn("QuarantinePolicyGrp","POLICY_GRP_ID"),policyGrpId,0);
            policyGrpCrit = policyGrpCrit.and(new Criteria(Column.getColumn("QuarantinePolicyGrp","CUSTOMER_ID"),customerId,0));
            DataObject dataObject1 = DataAccess.get("QuarantinePolicyGrp",policyGrpCrit);
            if (!dataObject1.isEmpty()) {
                Row policyGrpDetailsRow = dataObject1.getRow("QuarantinePolicyGrp");
                // PLATFORM_ID is read before the delete because the row is gone afterwards and the
                // platform is needed to rebuild that platform's meta file.
                Integer platform = (Integer) policyGrpDetailsRow.get("PLATFORM_ID");
                DataAccess.delete(policyGrpCrit);
                generateQuarantinePolicyGrpJsonForDelete(customerId,platform,policyGrpId);
                result.put("status",String.valueOf(true));
            } else {
                result.put("statusMsg","policy grp id not present");
                result.put("status",String.valueOf(false));
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING,"Exception while deleting quarantine policy group details", ex);
            result.put("status",String.valueOf(false));
        }
        return result;
    }

    /**
     * Cleans up the files of a deleted policy group: removes quarantine_pg_<id>.json and its
     * template data, then regenerates quarantine_pg_meta.json for the platform and the customer
     * meta. Errors are only logged, so the caller still reports success.
     */
    public void generateQuarantinePolicyGrpJsonForDelete(Long customerId, Integer platformVal, Long policyGrpIdVal){
        try{
            String templateName = "quarantine_pg_meta.json";

            // Files live at <client data dir>/<customerId>/quarantine-resources; for group 42 the
            // file removed is quarantine_pg_42.json there.
            String filePath = DCMetaDataUtil.getInstance().getClientDataDir()+File.separator+customerId+File.separator+"quarantine-resources";
            String fileName = "quarantine_pg_"+policyGrpIdVal+".json";
            filePath = filePath + File.separator +fileName;  
            ApiFactoryProvider.getFileAccessAPI().deleteFile(filePath);
            // The group's template data is removed before the platform meta file is regenerated
            // below.
            QuarantineUtil.getInstance().deletePolicyGrpTemplateData(policyGrpIdVal);

            filePath = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator + customerId+ File.separator + "quarantine-resources";
            fileName = templateName;
            // The folder is created if missing so the meta file can still be written for a
            // customer whose folder does not exist yet.
            boolean existsJson = ApiFactory.getFileAccessAPI().isFileExists(filePath); 
            if(!existsJson)
            {
                ApiFactory.getFileAccessAPI().createDirectory(filePath);
            }
            filePath = filePath + File.separator + fileName;
            QuarantineUtil.getInstance().generateQuarantineMetaData(fileName, filePath, customerId,platformVal);
            // The customer-level meta entry and file are refreshed only after the platform meta
            // file has been rebuilt.
            DCMetaDataUtil.getInstance().addOrUpdateCustomerMeta("QuarantineComplianceData", customerId); 
            DCMetaDataUtil.getInstance().generateCustomerMetaData(customerId);
        }catch(Exception ex){
            logger.log(Level.WARNING,"Exception while deleting quarantine policy group json", ex);
        }
    }

    /**
     * Writes the JSON file for one policy group and records it in the meta files. It reads the
     * group with every child table, folds each criterion kind into a map or list (leaving out
     * empty kinds), encrypts the action's network values, writes quarantine_pg_<id>.json, then
     * computes its checksum and updates the meta entries. Errors are only logged.
     */
    public void generateQuarantinePolicyGrpJsonForCreate(Long customerId, Long policyGrpId){
        try{

            // Each child table is joined by POLICY_GRP_ID and all columns are selected, so the
            // rows of every table can be read from one DataObject.
            SelectQuery selectQuery = new SelectQueryImpl(new Table("QuarantinePolicyGrp"));
            Criteria policyGrpCrit = new Criteria(Column.getColumn("QuarantinePolicyGrp", "POLICY_GRP_ID"), policyGrpId, 0);
            policyGrpCrit = policyGrpCrit.and(new Criteria(Column.getColumn("QuarantinePolicyGrp","CUSTOMER_ID"),customerId,0));;
            selectQuery.setCriteria(policyGrpCrit);

            Join patchCritJoin = new Join("QuarantinePolicyGrp", "QuarantinePolicyPatchCrit", new String[] {"POLICY_GRP_ID"}, new String[] {"POLICY_GRP_ID"}, 1);
            Join swServiceJoin = new Join("QuarantinePolicyGrp", "QuarantinePolicySWServiceCrit", new String[] {"POLICY_GRP_ID"}, new String[] {"POLICY_GRP_ID"}, 1);
            Join vulJoin = new Join("QuarantinePolicyGrp", "QuarantineVulCrit", new String[] {"POLICY_GRP_ID"}, new String[] {"POLICY_GRP_ID"}, 1);
            Join regFileJoin = new Join("QuarantinePolicyGrp", "QuarantineRegValFileVerCrit", new String[] {"POLICY_GRP_ID"}, new String[] {"POLICY_GRP_ID"}, 1);
            Join actionJoin = new Join("QuarantinePolicyGrp", "QuarantinePolicyActions", new String[] {"POLICY_GRP_ID"}, new String[] {"POLICY_GRP_ID"}, 1);

            selectQuery.addJoin(patchCritJoin);
            selectQuery.addJoin(swServiceJoin);
            selectQuery.addJoin(vulJoin);
            selectQuery.addJoin(regFileJoin);
            selectQuery.addJoin(actionJoin);
            selectQuery.addSelectColumn(new Column(null,"*"));
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);

            if (!dataObject.isEmpty()) {
                org.json.simple.JSONObject policygrpRef = new org.json.simple.JSONObject();
                HashMap crit = new HashMap();
                HashMap criteria = new HashMap();
                HashMap patchRef = new HashMap();
                // Patch criteria become a map from SEVERITY to DAYS, for example {3: 60}; two
                // patch rows with the same severity keep only the last one read.
                Iterator patchRows = dataObject.getRows("QuarantinePolicyPatchCrit");
                while (patchRows.hasNext()) {
                    Row patchRow = (Row) patchRows.next();
                    Integer severity = (Integer) patchRow.get("SEVERITY");
                    Integer days = (Integer) patchRow.get("DAYS");
                    patchRef.put(severity,days);
                }

                if (!patchRef.isEmpty())
                {
                    crit.put("patch_criteria",patchRef);
                }

                HashMap swRef = new HashMap();
                HashMap serviceRef = new HashMap();
                // This first pass over QuarantinePolicySWServiceCrit keeps only TYPE 1 and 2 rows,
                // as maps from NAME to STATUS; a repeated name keeps the last status read.
                Iterator SWrows = dataObject.getRows("QuarantinePolicySWServiceCrit");
                while (SWrows.hasNext())
                {
                    Row SWrow = (Row) SWrows.next();
                    Integer type = (Integer) SWrow.get("TYPE");

                    if(type == 1)
                    {
                        String name = (String) SWrow.get("NAME");
                        Integer status = (Integer) SWrow.get("STATUS");

                        swRef.put(name,status);
                    }
                    else if(type == 2)
                    {
                        String name = (String) SWrow.get("NAME");
                        Integer status = (Integer) SWrow.get("STATUS");

                        serviceRef.put(name,status);
                    }
                }
                if (!swRef.isEmpty())
                {
                    crit.put("software_criteria",swRef);
                }
                if (!serviceRef.isEmpty())
                {
                    crit.put("service_criteria",serviceRef);
                }

                // The vulnerability map has at most the keys "cvss" and "exploit_availability"; a
                // second row of the same TYPE overwrites the first.
                HashMap vulRef = new HashMap();
                Iterator vulRows = dataObject.getRows("QuarantineVulCrit");

                while (vulRows.hasNext()) 
                {
                    Row vulRow = (Row) vulRows.next();
                    Integer type = (Integer) vulRow.get("TYPE");
                    Integer value = (Integer) vulRow.get("VALUE");
                    if(type == 1)
                    {
                        vulRef.put("cvss",value);
                    }
                    else if(type == 2)
                    {
                        vulRef.put("exploit_availability",value);
                    }
                }
                if (!vulRef.isEmpty())
                {
                    crit.put("vulnerability",vulRef);
                }
                // Registry value and file version checks go into lists with one map per row, so
                // unlike the maps above, repeated entries are all kept.
                ArrayList regValArr = new ArrayList();
                ArrayList fileVerArr = new ArrayList();
                Iterator regValFileVerRows = dataObject.getRows("QuarantineRegValFileVerCrit");
                while (regValFileVerRows.hasNext()) 
                {
                    HashMap regValRef = new HashMap();
                    HashMap fileVerRef = new HashMap();
                    Row regValRow = (Row) regValFileVerRows.next();
                    String registryFilePath = (String) regValRow.get("PATH");
                    String registryType = (String) regValRow.get("REG_TYPE");
                    String registryKey = (String) regValRow.get("KEY_NAME");
                    String registryFileValue = (String) regValRow.get("VALUE");
                    Integer Check = (Integer) regValRow.get("CHECK");
                    Integer type = (Integer) regValRow.get("TYPE");

                    if(type == 1)
                    {
                        regValRef.put("registryPath",registryFilePath);
                        regValRef.put("registryType",registryType);
                        regValRef.put("registryKey",registryKey);
                        regValRef.put("registryValue",registryFileValue);
                        regValRef.put("Check",Check);
                        regValArr.add(regValRef);
                    }
                    else if(type == 2)
                    {
                        fileVerRef.put("filePath",registryFilePath);
                        fileVerRef.put("version",registryFileValue);
                        fileVerRef.put("Check",Check);
                        fileVerArr.add(fileVerRef);
                    }
                }
                if (!regValArr.isEmpty())
                {
                    crit.put("registryValue_criteria",regValArr);
                }
                if (!fileVerArr.isEmpty())
                {
                    crit.put("fileVersion_criteria",fileVerArr);
                }
                ArrayList regPathArr = new ArrayList();
                ArrayList filePathArr = new ArrayList();
                // The same table is read a second time, now for TYPE 3 and 4, and these become
                // lists of {RegPath or FilePath, Check} maps.
                Iterator regFilePathRows = dataObject.getRows("QuarantinePolicySWServiceCrit");

                while (regFilePathRows.hasNext())
                {
                    HashMap regPathRef = new HashMap();
                    HashMap filePathRef = new HashMap();
                    Row regPathRow = (Row) regFilePathRows.next();
                    Integer type = (Integer) regPathRow.get("TYPE");
                    String regFilePath = (String) regPathRow.get("NAME");
                    Integer Check = (Integer) regPathRow.get("STATUS");
                    if(type == 3)
                    {
                        regPathRef.put("RegPath",regFilePath);
                        regPathRef.put("Check",Check);
                        regPathArr.add(regPathRef);
                    }
                    else if(type == 4)
                    {
                        filePathRef.put("FilePath",regFilePath);
                        filePathRef.put("Check",Check);
                        filePathArr.add(filePathRef);
                    }
                }

                if (!regPathArr.isEmpty())
                {
                    crit.put("registryPath_criteria",regPathArr);
                }
                if (!filePathArr.isEmpty())
                {
                    crit.put("filePath_criteria",filePathArr);
                }
                // crit holds only the criterion kinds that had rows; a missing key means that kind
                // has no rules.
                criteria.put("criteria",crit);

                // One action row is read, and its four network columns are expected to hold "--"
                // when unset; such values become null in the JSON instead of being encrypted.
                Row actionRow = dataObject.getRow("QuarantinePolicyActions");
                Integer action = (Integer) actionRow.get("ACTION");
                Integer blockAction = (Integer) actionRow.get("BLOCK_ACTION");
                String internetRange =  (String)actionRow.get("INTRANET_RANGE");
                String ip =  (String)actionRow.get("IP");
                String domain =  (String)actionRow.get("DOMAIN");
                String vpn =  (String)actionRow.get("VPN");
                int encType = 9;

                String encryptedIp = ip.equals("--")? null :ApiFactoryProvider.getCryptoAPI().encrypt(ip,encType);
                String encryptedDomain = domain.equals("--")? null:ApiFactoryProvider.getCryptoAPI().encrypt(domain,encType);
                String encryptedVpn = vpn.equals("--")? null:ApiFactoryProvider.getCryptoAPI().encrypt(vpn,encType);
                String encryptedInternetRange = internetRange.equals("--")? null:ApiFactoryProvider.getCryptoAPI().encrypt(internetRange,encType);

               HashMap actionRef = new HashMap();
               actionRef.put("action",action);
               actionRef.put("block_action",blockAction);
               actionRef.put("internet_range",encryptedInternetRange);
               actionRef.put("ip",encryptedIp);
               actionRef.put("domain",encryptedDomain);
               actionRef.put("vpn",encryptedVpn); 

               criteria.put("actions",actionRef);
               Row policygrpRow = dataObject.getRow("QuarantinePolicyGrp");
               String policyName = (String) policygrpRow.get("POLICY_NAME");
               Long modifiedTime = (Long) policygrpRow.get("MODIFIED_TIME");
               Integer platform = (Integer) policygrpRow.get("PLATFORM_ID");
               criteria.put("modified_time",modifiedTime);
               // The file holds one key, the policy group id, for example {"42": {"criteria":
               // {...}, "actions": {...}, "modified_time": ...}}.
               policygrpRef.put(String.valueOf(policyGrpId),criteria);

               String templateName = "quarantine_pg_meta.json";

               String filePath = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator + customerId + File.separator+"quarantine-resources";
               String fileName = "quarantine_pg_"+policyGrpId+".json";
               boolean exists = ApiFactory.getFileAccessAPI().isFileExists(filePath); 
               if(!exists)
               {
                   ApiFactory.getFileAccessAPI().createDirectory(filePath);
               }
               filePath = filePath + File.separator + fileName;
               // The file is written before the checksum is computed because the checksum is read
               // from the file at filePath.
               ApiFactoryProvider.getFileAccessAPI().writeFile(filePath, policygrpRef.toJSONString().getBytes()); 
               String checkSumType = PatchUtil.getInstance().getDefaultCheckSumType();
               String checksum = PatchUtil.getInstance().getCheckSumByType(filePath, checkSumType);
               // The meta entry gets the folder path relative to the client data dir, while the
               // file itself was written to the absolute path.
               filePath = DCMetaDataUtil.getInstance().getClientDataDirRelative() + File.separator +customerId+ File.separator+"quarantine-resources";
               QuarantineUtil.getInstance().addorUpdateQuarantineMetaData(policyName,policyGrpId,fileName, filePath, customerId, platform,checksum,checkSumType);
               
               filePath = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator + customerId + File.separator + "quarantine-resources";
               fileName = templateName;
               boolean existsJson = ApiFactory.getFileAccessAPI().isFileExists(filePath); 
               if(!existsJson)
               {
                   ApiFactory.getFileAccessAPI().createDirectory(filePath);
               }
               filePath = filePath + File.separator + fileName;
               // After the per-group entry is recorded, the platform's quarantine_pg_meta.json and
               // then the customer meta are regenerated, the same order the delete path uses.
               QuarantineUtil.getInstance().generateQuarantineMetaData(fileName,filePath,customerId,platform);
               DCMetaDataUtil.getInstance().addOrUpdateCustomerMeta("QuarantineComplianceData", customerId); 
               DCMetaDataUtil.getInstance().generateCustomerMetaData(customerId);
           }
        } catch (Exception ex) {
            logger.log(Level.WARNING,"Exception while generating quarantine policy group json", ex);
        }
    }

    /**
     * Hands out the next generated policy group name from the DCSequence row named "Quarantine
     * Compliance Policy". NEXT_VALUE holds the number to hand out next: with no row yet, the
     * method stores 2 and returns "QuarantinePolicyGroup1"; the next call reads 2, stores 3 and
     * returns "QuarantinePolicyGroup2".
     */
    public  String nextQuarantinePolicyGrpName() throws DataAccessException {
        String policyGroup = "Quarantine Compliance Policy";
        String taskName = null;
        long currentsequence = 1;
        try {
            Criteria criteria = new Criteria(Column.getColumn("DCSequence", "SEQUENCE_NAME"),policyGroup, 0);
            DataObject dataObject = SyMUtil.getPersistence().get("DCSequence", criteria);
            if (!dataObject.isEmpty()) {
                Row dcSeqRow = dataObject.getFirstRow("DCSequence");
                currentsequence = (Long) dcSeqRow.get("NEXT_VALUE");
                // The counter is advanced and saved before the name is built, so a failing update
                // throws and no name is returned.
                dcSeqRow.set("NEXT_VALUE", new Long(currentsequence + 1));
                dataObject.updateRow(dcSeqRow);
                SyMUtil.getPersistence().update(dataObject);

            } else {
                Row dcSeqRow = new Row("DCSequence");
                dcSeqRow.set("SEQUENCE_NAME",policyGroup);
                dcSeqRow.set("NEXT_VALUE", new Long(currentsequence + 1));
                dataObject.addRow(dcSeqRow);
                SyMUtil.getPersistence().add(dataObject);
            }
            taskName = "QuarantinePolicyGroup" + (currentsequence);
        } catch (Exception e) {
          // On any failure the exception is logged and passed on, so no group is created without
          // a name.
          logger.log(Level.WARNING,"Exception while getting next group policy name",e);
          throw new DataAccessException("Exception while getting next group policy name", e);
        }
        return taskName;
    }

    /**
     * Reads the customer and user from the request context, adds the MIME version and fixed
     * configType and configCategory of 1 to the caller's policiesMap, and hands off to
     * QuarantineAssociationService.
     */
    public HashMap<String, Object> associateQuarantinePolicyGrp(Long policyGrpId,Map<String, Object> policiesMap,ContainerRequestContext requestContext) throws DCAPIException {
        String customerIDStr = (String) requestContext.getProperty("X-Customer");
        DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        // A missing header or the value "all" in any case gives a null customer; otherwise the
        // header is parsed, for example "12" gives 12.
        Long customerID = customerIDStr != null && !customerIDStr.equalsIgnoreCase("all") ? Long.parseLong(customerIDStr) : null;
        String version = cfgUtil.getMimeVersionFromContentType(requestContext);
        Integer configType=1;
        policiesMap.put("mimeVersion",version);
        policiesMap.put("configType",configType);
        policiesMap.put("configCategory",1);
        
        return quarantineAssociationService.associateQuarantinePolicyGrp(customerID,policyGrpId,policiesMap,dcUser);
    }

    /**
     * Dissociation needs only the custom group id and the user from the request principal.
     */
    public HashMap<String, Object> dissociateQuarantinePolicyGrp(Long grpResourceId,ContainerRequestContext requestContext) throws DCAPIException {
        String customerIDStr = (String) requestContext.getProperty("X-Customer");
	DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
        return QuarantineAssociationService.dissociateQuarantinePolicyGrp(grpResourceId,dcUser);
    }

        /**
         * Returns true when the user may not act on the quarantine custom group. Having the
         * All_Managed_Computer role or owning the group lifts the restriction; otherwise a null
         * group id is allowed when the user has any mapped custom group, and a given group id is
         * allowed only when it is in ComplianceDataService's eligible list. Any exception returns
         * true.
         */
        public boolean isActionRestricted(Long grpResourceId, DCUser dcUser) throws DCAPIException
    {
        try
        {
            Long userId;
            Long loginId;
            // Without a DCUser the ids come from the current authentication context.
            if(dcUser == null)
            {
                userId = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
                loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            }
            else
            {
                userId = dcUser.getUserID();
                loginId = dcUser.getLoginID();
            }
            Long techId = (Long)DBUtil.getValueFromDB("CustomGroupExtn", "RESOURCE_ID", grpResourceId, "OWNED_BY");
            boolean isAllManagedCompRole = DCCoreUserHandler.isUserInRole(loginId, "All_Managed_Computer");
            if(isAllManagedCompRole || (techId != null && techId.equals(userId))){
                return false;
            }
            
            if(grpResourceId == null)
            {
                List cgList = DCCoreUserUtil.getUserMappingCG(loginId);
                if(!cgList.isEmpty()){
                    return false;
                }
                else{
                    return true;
                }
            }
            else
            {
                List<Long> cgList = ComplianceDataService.getInstance().eligibleCGList(dcUser);
                if(!cgList.contains(grpResourceId))
                {
                    return true;
                }
                else{
                    return false;
                }
            }
        }
        catch(Exception ex)
        {
            logger.log(Level.WARNING, "Exception occurred while checking whether any user action is  restricted for quarantine cg ", ex);
        }
        return true;
    }

    /**
     * Copies notification settings from a request map onto a ConfigCollection, filling defaults
     * for missing keys: notification off, empty email, 6 for duration and enabled days, and an
     * empty mobile user list.
     */
    public void setNotificationProperties(ConfigCollection collnObj, Map configFieldsMap)
    {
        // enableNotification must arrive as a Boolean when present; another type fails the cast.
        collnObj.enableEmailNotify = configFieldsMap.get("enableNotification") == null ? false :(Boolean) configFieldsMap.get("enableNotification");
        collnObj.email = configFieldsMap.get("email") == null ? "":(String) configFieldsMap.get("email");
        // The numbers go through toString before parsing, so 12 and "12" both give 12.
        collnObj.emailDuration = configFieldsMap.get("notificationDuration") == null ? 6 :Integer.parseInt(configFieldsMap.get("notificationDuration").toString());
        collnObj.emailEnabledDays = configFieldsMap.get("notificationEnabledDays") == null ? 6 : Integer.parseInt(configFieldsMap.get("notificationEnabledDays").toString());
        if(configFieldsMap.get("enableMobileNotificationForUserIDs") != null){
            collnObj.enableMobNotifyForUserIds = (ArrayList) configFieldsMap.get("enableMobileNotificationForUserIDs");
        }else{
          collnObj.enableMobNotifyForUserIds = new ArrayList();
        }
        logger.log(Level.INFO,"Notification props of the configuration has been set");
    }

	/**
	 * Reports whether a quarantine custom group exists under "available". With a null id it checks
	 * whether the customer has any quarantine custom group linked to a policy group; otherwise it
	 * checks that exact group. On an exception the map has no "available" key.
	 */
	public HashMap<String, Object> isCGPresent(Long grpResourceId, Long customerID){
        HashMap<String, Object> result = new HashMap<String, Object>();
        try{

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("QuarantineCustomGrp"));
            selectQuery.addSelectColumn(Column.getColumn("QuarantineCustomGrp", "GROUP_RESOURCE_ID"));
	    if(grpResourceId == null)
            {
               selectQuery.addJoin(new Join("QuarantineCustomGrp", "QuarantinePolicyGrpToCG", new String[] {"GROUP_RESOURCE_ID"}, new String[] {"GROUP_RESOURCE_ID"}, 2));
               selectQuery.setCriteria(new Criteria(Column.getColumn("QuarantinePolicyGrpToCG", "CUSTOMER_ID"),customerID,0));
               selectQuery.addSelectColumn(Column.getColumn("QuarantinePolicyGrpToCG","CUSTOMER_ID"));
            }
            else{
               selectQuery.setCriteria(new Criteria(Column.getColumn("QuarantineCustomGrp", "GROUP_RESOURCE_ID"),grpResourceId,0));
            }
                DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
                if (!dataObject.isEmpty()) {
                    result.put("available", true);
                } else {
                    result.put("available",false);
                }
        }catch(Exception ex){
            logger.log(Level.WARNING,"Exception while checking quarantine policy group present or not", ex);
        }
        return result;
    }

	/**
	 * Gathers everything needed to show or edit a quarantine custom group: notification settings,
	 * rules and restrictions in the shape insertQuarantineRuleDetails accepts, and, unless
	 * excludeTargets is true, the group and collection ids, the group name, warning text and grace
	 * period. On an exception the map holds whatever was added before it.
	 */
	public HashMap<String, Object> getQuarantineRuleDetails(Long grpResourceId, Boolean excludeTargets, DCUser dcUser) {
        HashMap<String,Object> returnHash = new HashMap<String,Object>();
        if(excludeTargets==null){
            excludeTargets=false;
        }
        try{
	     Long userId = dcUser.getUserID();
	     Long loginID = dcUser.getLoginID();
            Hashtable configFieldsMap = new Hashtable();
            configFieldsMap.put("userId",userId);
            configFieldsMap.put("loginID",loginID);
            Long collectionId=QuarantineUtil.getCollectionIdFromQuarantine(grpResourceId);
            // getCollectionIdFromCG fills only CG_NAME, so the name is all that is taken from it.
            String cgName = (String)getCollectionIdFromCG(grpResourceId).get("CG_NAME");
            // Notification keys go into returnHash first, and the same map is handed back, so the
            // later puts add to it.
            returnHash=getNotificationDetails(returnHash, collectionId, configFieldsMap);
            // Both lists come back in the request shape, so the result can be sent back through
            // editQuarantinePolicyGrp unchanged.
            ArrayList quarantineRules = getQuarantineRuleList(grpResourceId);
            HashMap<String,Object> quarantineRestrictions = getQuarantineRestrictionList(grpResourceId);
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("QuarantineCustomGrp"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("QuarantineCustomGrp", "GROUP_RESOURCE_ID"),grpResourceId,0));
	     selectQuery.addSelectColumn(new Column(null, "*"));
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            Row row = dataObject.getRow("QuarantineCustomGrp");
            Long updateTime=(Long)row.get("UPDATED_TIME");
            String warningDesc=(String)row.get("WARNING_DESC");
            String warningTitle=(String)row.get("WARNING_TITLE");
            String graceTitle=(String)row.get("GRACE_TITLE");
            String graceDesc=(String)row.get("GRACE_DESC");
            Long gracePeriod=(Long)row.get("GRACE_PERIOD");
            // With excludeTargets true only the rules and restrictions are added on top of the
            // notification keys.
            if(excludeTargets == true)
            {
                returnHash.put("quarantineRules", quarantineRules);
                returnHash.put("quarantineRestrictions",quarantineRestrictions);
            }
            else{
                returnHash.put("customGroup", grpResourceId);
                returnHash.put("collectionId",collectionId);
                returnHash.put("cgName", cgName);
                returnHash.put("quarantineRules", quarantineRules);
                returnHash.put("quarantineRestrictions",quarantineRestrictions);
                // Warning and grace keys are set only when their title or description is present;
                // when absent the keys are missing rather than false.
                if(warningDesc!=null){
                    returnHash.put("enableWarnUser",true);
                    returnHash.put("warningDesc",warningDesc);
                    returnHash.put("warningTitle",warningTitle);
                }
                // The remaining grace time is measured from local midnight of the day UPDATED_TIME
                // falls on, using the system default time zone, to GRACE_PERIOD.
                if(graceTitle!=null)
                {
                    Long givenTimestamp = updateTime;
                    Instant instant = Instant.ofEpochMilli(givenTimestamp);
                    LocalDateTime givenTime = LocalDateTime.ofInstant(instant, ZoneId.systemDefault());
                    LocalDateTime startOfDay = givenTime.with(LocalTime.MIN);
                    Long millisSinceEpoch =  startOfDay.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
                    returnHash.put("enableGracePeriod",true);
                    returnHash.put("graceTitle",graceTitle);
                    returnHash.put("graceDesc",graceDesc);
                    // Example: GRACE_PERIOD 192,600,000 ms after that midnight gives 2 days,
                    // 19,800,000 ms left, hence 5 hours, then 1,800,000 ms, hence 30 minutes.
                    Long graceDays = (gracePeriod-millisSinceEpoch)/(24 * 60 * 60 * 1000);
                    Long graceHours = ((gracePeriod-millisSinceEpoch)%(24 * 60 * 60 * 1000))/(60 * 60 * 1000);
                    Long graceMinutes = (((gracePeriod-millisSinceEpoch)%(24 * 60 * 60 * 1000))%(60 * 60 * 1000))/(60*1000);
                    returnHash.put("gracePeriod",String.valueOf(graceDays));
                    // Hours and minutes are joined without zero padding, so 5 hours 30 minutes
                    // gives "5:30" and 5 hours 5 minutes gives "5:5".
                    String graceNotificationTime = graceHours +":"+ graceMinutes;
                    returnHash.put("graceNotificationTime",graceNotificationTime);
                }
            }
	}catch(Exception ex){
	     logger.log(Level.WARNING,"Exception while fetching quarantine cg associate details", ex);
	}
	return returnHash;
	}

    /**
     * Returns a map whose only possible key is CG_NAME, the Resource NAME of the quarantine custom
     * group; the map is empty when the group is not found or the query fails.
     */
    public static HashMap getCollectionIdFromCG( Long grpResId )
    {
        HashMap<String, String> props = new HashMap<String, String>();
        try
        {
            SelectQuery cgQuery = new SelectQueryImpl(Table.getTable("QuarantineCustomGrp"));
            cgQuery.addJoin(new Join("QuarantineCustomGrp", "Resource", new String[] { "GROUP_RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
            Criteria crit =  new Criteria(Column.getColumn("QuarantineCustomGrp", "GROUP_RESOURCE_ID"), grpResId, 0);
            // Requiring the Resource id to equal the group id as well keeps the Resource row read
            // here the group's own.
            crit = crit.and(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), grpResId, 0));
            cgQuery.addSelectColumn(new Column(null,"*"));
            cgQuery.setCriteria(crit);
            DataObject dataObject = SyMUtil.getPersistence().get(cgQuery);
            if(!dataObject.isEmpty()){
                Row cgName = dataObject.getRow("Resource");
                props.put("CG_NAME",String.valueOf(cgName.get("NAME")));
            }
        }
        catch(Exception ex)
        {
            logger.log(Level.WARNING, "Exception while getting collectionId from cg", ex);
        }
        return props;
    }

	/**
	 * Puts the quarantine alert settings for a collection into returnHash and returns the same
	 * map. With an AlertSettings row it sets enableNotification true, the period, enabled days,
	 * email and mobile users; without one it sets only the user's contact email and
	 * enableNotification false. Any failure is rethrown as SyMException with code 1001.
	 */
	public HashMap getNotificationDetails(HashMap returnHash ,Long collectionID,Hashtable configMap)throws SyMException{
        try {
			String email = "";
            Long userId=(Long)configMap.get("userId");
			 new AlertsUtil();
			DataObject alertDO = AlertsUtil.getAlertSettingDO("quarantine-alert", collectionID);
	    	if (alertDO != null && !alertDO.isEmpty()) {
                Row alertRow = alertDO.getRow("AlertSettings");
                email = (String) alertRow.get("EMAIL_ADDR");
                // Only an empty-string EMAIL_ADDR falls back to the user's contact EMAIL_ID; a
                // missing contact email becomes "".
                if (email != null && email.equals("")) {
                    Properties contactInfoProp = DCCoreUserHandler.getContactInfoProp(userId);
                    email = contactInfoProp.getProperty("EMAIL_ID");
                    if (email == null) {
                        email = "";
                    }
                }
                returnHash.put("enableNotification",true);
                returnHash.put("notificationDuration",alertRow.get("PERIODIC_TIME"));
                returnHash.put("notificationEnabledDays",alertRow.get("ENABLED_DAYS"));
                returnHash.put("email",email);
                Object pushNotificationId=alertRow.get("PUSH_NOTIFICATION_ID");
                String pushNotifyUsers = "";
                if(pushNotificationId != null){
                    pushNotifyUsers = DCPushNotificationUtil.getInstance().getPushNotifyUsersByNotificationId((Long)pushNotificationId);
                    if(!pushNotifyUsers.isEmpty()){
                        // The push user ids are stored as one comma-separated string; for example
                        // "3,7" becomes the list ["3", "7"].
                        String[] pusNotyUaserArray = pushNotifyUsers.split( "," );
                         returnHash.put("enableMobileNotificationForUserIDs",new ArrayList<>(Arrays.asList(pusNotyUaserArray)));
                    }
                }
                
                }else{
                Properties contactInfoProp = DCCoreUserHandler.getContactInfoProp(userId);
                email = contactInfoProp.getProperty("EMAIL_ID");
                if (email == null) {
                    email = "";
                }
                returnHash.put("email",email);
                returnHash.put("enableNotification",false);
                }
            return returnHash;
        }
        catch (Exception ex) {
            throw new SyMException(1001, ex);
        }
    }

    /**
     * Rebuilds the list of rule maps for the policy group linked to a custom group, each with a
     * "condition" key and String values, matching what insertQuarantineRuleDetails reads. Policy
     * and customer ids come from the first link row. On an exception the list holds whatever was
     * added before it.
     */
    public static ArrayList getQuarantineRuleList(Long grpResId) {
            ArrayList quarantineRules = new ArrayList();
            try {
		       SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("QuarantinePolicyGrpToCG"));
		       selectQuery.setCriteria(new Criteria(Column.getColumn("QuarantinePolicyGrpToCG", "GROUP_RESOURCE_ID"),grpResId,0));
		       selectQuery.addSelectColumn(Column.getColumn("QuarantinePolicyGrpToCG", "GROUP_RESOURCE_ID"));
		       selectQuery.addSelectColumn(Column.getColumn("QuarantinePolicyGrpToCG", "POLICY_GRP_ID"));
		       selectQuery.addSelectColumn(Column.getColumn("QuarantinePolicyGrpToCG", "CUSTOMER_ID"));
		       DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
		       Row row = dataObject.getRow("QuarantinePolicyGrpToCG");
		       Long policyGrpId = (Long) row.get("POLICY_GRP_ID");
		       Long customerId = (Long) row.get("CUSTOMER_ID");

                SelectQuery selectQuery1 = new SelectQueryImpl(new Table("QuarantinePolicyGrp"));
                Criteria policyGrpCrit = new Criteria(Column.getColumn("QuarantinePolicyGrp", "POLICY_GRP_ID"), policyGrpId, 0);
			 policyGrpCrit = policyGrpCrit.and(new Criteria(Column.getColumn("QuarantinePolicyGrp","CUSTOMER_ID"),customerId,0));;
                selectQuery1.setCriteria(policyGrpCrit);

                Join patchCritJoin = new Join("QuarantinePolicyGrp", "QuarantinePolicyPatchCrit", new String[] {"POLICY_GRP_ID"}, new String[] {"POLICY_GRP_ID"}, 1);
                Join swServiceJoin = new Join("QuarantinePolicyGrp", "QuarantinePolicySWServiceCrit", new String[] {"POLICY_GRP_ID"}, new String[] {"POLICY_GRP_ID"}, 1);
                Join vulJoin = new Join("QuarantinePolicyGrp", "QuarantineVulCrit", new String[] {"POLICY_GRP_ID"}, new String[] {"POLICY_GRP_ID"}, 1);
			 Join regFileJoin = new Join("QuarantinePolicyGrp", "QuarantineRegValFileVerCrit", new String[] {"POLICY_GRP_ID"}, new String[] {"POLICY_GRP_ID"}, 1);
			 Join actionJoin = new Join("QuarantinePolicyGrp", "QuarantinePolicyActions", new String[] {"POLICY_GRP_ID"}, new String[] {"POLICY_GRP_ID"}, 1);
                
			 selectQuery1.addJoin(patchCritJoin);
                selectQuery1.addJoin(swServiceJoin);
                selectQuery1.addJoin(vulJoin);
                selectQuery1.addJoin(regFileJoin);
			 selectQuery1.addJoin(actionJoin);
                // Every column of each joined table is selected so that the rows of each table can
                // be read separately below, filtered by POLICY_GRP_ID.
                selectQuery1.addSelectColumn(new Column("QuarantinePolicyPatchCrit", "*"));
                selectQuery1.addSelectColumn(new Column("QuarantinePolicySWServiceCrit", "*"));
			 selectQuery1.addSelectColumn(new Column("QuarantinePolicyActions", "*"));
			 selectQuery1.addSelectColumn(new Column("QuarantinePolicyGrp", "*"));
			 selectQuery1.addSelectColumn(new Column("QuarantineVulCrit", "*"));
			 selectQuery1.addSelectColumn(new Column("QuarantineRegValFileVerCrit", "*"));

                DataObject dataObject1 = SyMUtil.getPersistence().get(selectQuery1);

                if (!dataObject1.isEmpty()) {
		               Criteria patchesCri = new Criteria(new Column("QuarantinePolicyPatchCrit", "POLICY_GRP_ID"), (Object)policyGrpId, 0);
			        Iterator iterator = dataObject1.getRows("QuarantinePolicyPatchCrit",patchesCri);
        					while(iterator.hasNext()){
        						HashMap patchMap = new HashMap();
        					    Row policyPatchDetailsRow = (Row)iterator.next();
                         		patchMap.put("condition","osPatch");
        					    // Values are turned into Strings because
        					    // insertQuarantineRuleDetails parses them back with
        					    // Integer.parseInt.
        					    patchMap.put("severities",String.valueOf(policyPatchDetailsRow.get("SEVERITY")));
        					    patchMap.put("interval",String.valueOf(policyPatchDetailsRow.get("DAYS")));
                     		quarantineRules.add(patchMap);
                    }
                    
                    Criteria swServiceCri = new Criteria(new Column("QuarantinePolicySWServiceCrit", "POLICY_GRP_ID"), (Object)policyGrpId, 0);
                     iterator = dataObject1.getRows("QuarantinePolicySWServiceCrit",swServiceCri);
			     while(iterator.hasNext()){
        					    Row policySWDetailsRow  = (Row)iterator.next();
        					    String name = (String)policySWDetailsRow.get("NAME");
        					    // TYPE picks the condition name: 1 software, 2 service, 3
        					    // registryPath, 4 filePath, 5 folderPath; any other TYPE is
        					    // skipped.
        					    Integer type = (Integer)policySWDetailsRow.get("TYPE");
        					    if(type == 1){
        					    	HashMap softwareMap = new HashMap();
        					    	softwareMap.put("condition","software");
        							softwareMap.put("softwareName",String.valueOf(policySWDetailsRow.get("NAME")));
        							softwareMap.put("status",String.valueOf(policySWDetailsRow.get("STATUS")));
        					    	quarantineRules.add(softwareMap);
        				    	}
        					    else if(type == 2){
        					    	HashMap serviceMap = new HashMap();
        					    	serviceMap.put("condition","service");
        							serviceMap.put("serviceName",String.valueOf(policySWDetailsRow.get("NAME")));
        							serviceMap.put("status",String.valueOf(policySWDetailsRow.get("STATUS")));;
        					    	quarantineRules.add(serviceMap);
        					    }
        					    else if(type == 3){
        					    	HashMap regPathMap = new HashMap();
        					    	regPathMap.put("condition","registryPath");
        							regPathMap.put("path",String.valueOf(policySWDetailsRow.get("NAME")));
        							regPathMap.put("status",String.valueOf(policySWDetailsRow.get("STATUS")));
        					    	quarantineRules.add(regPathMap);
        					    }
        					    else if(type == 4){
        					    	HashMap filePathMap = new HashMap();
        					    	filePathMap.put("condition","filePath");
        							filePathMap.put("path",String.valueOf(policySWDetailsRow.get("NAME")));
        							filePathMap.put("status",String.valueOf(policySWDetailsRow.get("STATUS")));
        					    	quarantineRules.add(filePathMap);
        					    }
        					    else if(type == 5){
        					    	HashMap folderPathMap = new HashMap();
        					    	folderPathMap.put("condition","folderPath");
        							folderPathMap.put("path",String.valueOf(policySWDetailsRow.get("NAME")));
        							folderPathMap.put("status",String.valueOf(policySWDetailsRow.get("STATUS")));
        					    	quarantineRules.add(folderPathMap);
        					    }
        			    }
                     Criteria vulCri = new Criteria(new Column("QuarantineVulCrit", "POLICY_GRP_ID"), (Object)policyGrpId, 0);
                     iterator = dataObject1.getRows("QuarantineVulCrit",vulCri);
                     while(iterator.hasNext()){
                     Row vulDetailsRow = (Row)iterator.next();
        					    Integer type = (Integer)vulDetailsRow.get("TYPE");
        					    HashMap vulCritMap = new HashMap();         
                            vulCritMap.put("condition","vulnerability");
        					    // TYPE 1 reads back as operation "cvss" and TYPE 2 as "exploits";
        					    // the value is passed on as a String.
        					    if(type == 1){
        						    vulCritMap.put("operation","cvss");
        					    }
        					    else if(type == 2){
        						    vulCritMap.put("operation","exploits");
        					    }
        					    vulCritMap.put("value",String.valueOf(vulDetailsRow.get("VALUE")));
                		           quarantineRules.add(vulCritMap);
        				}
        			     Criteria regValFileVerCri = new Criteria(new Column("QuarantineRegValFileVerCrit", "POLICY_GRP_ID"), (Object)policyGrpId, 0);
        				iterator = dataObject1.getRows("QuarantineRegValFileVerCrit",regValFileVerCri);
        				while(iterator.hasNext()){
                            Row regValFileVerRow = (Row)iterator.next()	;			
        						Integer type = (Integer)regValFileVerRow.get("TYPE");
        						// TYPE 1 rows read back as "registryValue" with path, comparator,
        						// key, type and value; TYPE 2 rows as "fileVersion" with path,
        						// comparator and version.
        						if(type ==1){
        							HashMap regValMap = new HashMap();
        							regValMap.put("condition","registryValue");
        							regValMap.put("path",String.valueOf(regValFileVerRow.get("PATH")));
        							regValMap.put("comparator",String.valueOf(regValFileVerRow.get("CHECK")));
        							regValMap.put("registryKey",String.valueOf(regValFileVerRow.get("KEY_NAME")));
                          	regValMap.put("registryType",String.valueOf(regValFileVerRow.get("REG_TYPE")));
        							regValMap.put("registryValue",String.valueOf(regValFileVerRow.get("VALUE")));
        						 	quarantineRules.add(regValMap);
        						}
        						else if(type ==2){
        							HashMap fileVerMap = new HashMap();
        							fileVerMap.put("condition","fileVersion");
        							fileVerMap.put("path",String.valueOf(regValFileVerRow.get("PATH")));
        							fileVerMap.put("comparator",String.valueOf(regValFileVerRow.get("CHECK")));
        							fileVerMap.put("version",String.valueOf(regValFileVerRow.get("VALUE")));
        							quarantineRules.add(fileVerMap);
        						}		
        					   }
							}		
                } catch (Exception ex) {
             		logger.log(Level.WARNING,"Exception while getting quarantine policy group rule list", ex);
                    }
            return quarantineRules;
    	}

    /**
     * Rebuilds the "quarantineRestrictions" map for a custom group's policy group in the shape
     * insertQuarantineRuleDetails reads: quarantineAction and blockAction as Strings, plus
     * allowRestrictAccess entries or internetRange depending on the block action. On an exception
     * the map holds whatever was added before it.
     */
    public static HashMap getQuarantineRestrictionList(Long grpResId) throws DataAccessException {
        HashMap quarantineRestrictions = new HashMap();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("QuarantinePolicyGrpToCG"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("QuarantinePolicyGrpToCG", "GROUP_RESOURCE_ID"),grpResId,0));
	     selectQuery.addSelectColumn(Column.getColumn("QuarantinePolicyGrpToCG", "GROUP_RESOURCE_ID"));
	     selectQuery.addSelectColumn(Column.getColumn("QuarantinePolicyGrpToCG", "POLICY_GRP_ID"));
	     selectQuery.addSelectColumn(Column.getColumn("QuarantinePolicyGrpToCG", "CUSTOMER_ID"));
	     DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
	     Row row = dataObject.getRow("QuarantinePolicyGrpToCG");
            Long policyGrpId = (Long) row.get("POLICY_GRP_ID");
            Long customerId = (Long) row.get("CUSTOMER_ID");

            SelectQuery selectQuery1 = new SelectQueryImpl(new Table("QuarantinePolicyGrp"));
            Criteria policyGrpCrit = new Criteria(Column.getColumn("QuarantinePolicyGrp", "POLICY_GRP_ID"), policyGrpId, 0);
	     policyGrpCrit = policyGrpCrit.and(new Criteria(Column.getColumn("QuarantinePolicyGrp","CUSTOMER_ID"),customerId,0));;
            selectQuery1.setCriteria(policyGrpCrit);

            Join actionJoin = new Join("QuarantinePolicyGrp", "QuarantinePolicyActions", new String[] {"POLICY_GRP_ID"}, new String[] {"POLICY_GRP_ID"}, 1);

	     selectQuery1.addJoin(actionJoin);
            selectQuery1.addSelectColumn(new Column("QuarantinePolicyActions", "*"));

            DataObject dataObject1 = SyMUtil.getPersistence().get(selectQuery1);
            if (!dataObject1.isEmpty())
            {
                Criteria actionCri = new Criteria(new Column("QuarantinePolicyActions", "POLICY_GRP_ID"), (Object)policyGrpId, 0);
                Iterator iterator = dataObject1.getRows("QuarantinePolicyActions",actionCri);
                while(iterator.hasNext())
                {
                    Row actionDetailsRow = (Row)iterator.next()	;
                    Integer quarantineAction = (Integer)actionDetailsRow.get("ACTION");
                    Integer blockAction = (Integer)actionDetailsRow.get("BLOCK_ACTION");
                    if(quarantineAction == 2)
                    {
                        ArrayList allowRestrictAcessArr = new ArrayList();
                        quarantineRestrictions.put("quarantineAction",String.valueOf(quarantineAction));
                        quarantineRestrictions.put("blockAction",String.valueOf(blockAction));
                        // For BLOCK_ACTION 2 the entries are added in the order domain, vpn, ip,
                        // and a column holding "--" is left out.
                        if(blockAction == 2){

                            HashMap domainMap = new HashMap();
                            String domain = String.valueOf(actionDetailsRow.get("DOMAIN"));
                            if(domain != null && !domain.equals("--"))
                            {
                            	domainMap.put("condition","domain");
                            	domainMap.put("value",domain);
                            	allowRestrictAcessArr.add(domainMap);
                            }
                            HashMap vpnMap = new HashMap();
                            String vpn = String.valueOf(actionDetailsRow.get("VPN"));
                            if(vpn != null && !vpn.equals("--"))
                            {
                                 vpnMap.put("condition","vpn");
                                 vpnMap.put("value",vpn);
                                 allowRestrictAcessArr.add(vpnMap);
                            }

                            HashMap ipMap = new HashMap();
                            String ip = String.valueOf(actionDetailsRow.get("IP"));
                            if(ip != null && !ip.equals("--"))
                            {
                                 ipMap.put("condition","ip");
                                 ipMap.put("value",String.valueOf(actionDetailsRow.get("IP"))); 
                                 allowRestrictAcessArr.add(ipMap);
                            }
                            quarantineRestrictions.put("allowRestrictAccess",allowRestrictAcessArr);
                        }
                        else if(blockAction == 3)
                        {
                            // BLOCK_ACTION 3 returns only the range, under the key "internetRange"
                            // that insert reads.
                            quarantineRestrictions.put("internetRange",String.valueOf(actionDetailsRow.get("INTRANET_RANGE")));
                        }
                        else if(blockAction == 4)
                        {
                            // BLOCK_ACTION 4 has no VPN entry, matching the insert side, which
                            // ignores vpn for this block action.
                            HashMap domainMap = new HashMap();
                            String domain = String.valueOf(actionDetailsRow.get("DOMAIN"));
                            if(domain != null && !domain.equals("--"))
                            {
                            	domainMap.put("condition","domain");
                            	domainMap.put("value",domain);
                            	allowRestrictAcessArr.add(domainMap);
                            }

                            HashMap ipMap = new HashMap();
                            String ip = String.valueOf(actionDetailsRow.get("IP"));
                            if(ip != null && !ip.equals("--"))
                            {
                                 ipMap.put("condition","ip");
                                 ipMap.put("value",String.valueOf(actionDetailsRow.get("IP"))); 
                                 allowRestrictAcessArr.add(ipMap);
                            }
                            quarantineRestrictions.put("allowRestrictAccess",allowRestrictAcessArr);
                        }
                    }
                    else if(quarantineAction == 1)
                    {
                        // Audit-only policies carry just quarantineAction "1", with no blockAction
                        // key.
                        quarantineRestrictions.put("quarantineAction",String.valueOf(quarantineAction));
                    }
                }
            }
        }catch(Exception ex) {
         	logger.log(Level.WARNING,"Exception while getting quarantine policy group rule list", ex);
        }
        return quarantineRestrictions;
      }
   	
    /**
     * Looks for a policy group of the customer with a null GROUP_RESOURCE_ID in its
     * QuarantinePolicyGrpToCG link and returns its id under POLICY_GRP_ID, or an empty map when
     * there is none. There is no catch here, so database errors reach the caller as exceptions.
     */
    public HashMap getQuarantinePolicyGrpId( Long customGroupID, Long customerId) throws DataAccessException
    {
        HashMap<String, Long> props = new HashMap<String, Long>();

        SelectQuery selectQuery = new SelectQueryImpl(new Table("QuarantinePolicyGrp"));
        selectQuery.addJoin(new Join("QuarantinePolicyGrp", "QuarantinePolicyGrpToCG", new String[] {"POLICY_GRP_ID"}, new String[] {"POLICY_GRP_ID"}, 1));
        Criteria cgCrit = new Criteria(new Column("QuarantinePolicyGrpToCG", "GROUP_RESOURCE_ID"), null, 0);
        cgCrit = cgCrit.and(new Column("QuarantinePolicyGrp", "CUSTOMER_ID"), customerId,0);
        selectQuery.addSelectColumn(new Column("QuarantinePolicyGrpToCG", "POLICY_GRP_ID"));
        selectQuery.addSelectColumn(new Column("QuarantinePolicyGrp", "POLICY_GRP_ID"));
        selectQuery.addSelectColumn(new Column("QuarantinePolicyGrpToCG", "GROUP_RESOURCE_ID"));
        selectQuery.setCriteria(cgCrit);
        DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
        if(!dataObject.isEmpty()){
            // Only one row is read, so when several unlinked groups exist just one id is returned.
            Row policyRow =  dataObject.getRow("QuarantinePolicyGrp");
            props.put("POLICY_GRP_ID",(Long)policyRow.get("POLICY_GRP_ID"));
        }
        return props;
    }

    private boolean isvalidIPAddress(String str){
        Pattern pattern = Pattern.compile("^(?:(?:25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9][0-9]|[0-9])\\.){3}(?:25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9][0-9]|[0-9])(,(?:(?:25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9][0-9]|[0-9])\\.){3}(?:25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9][0-9]|[0-9]))*$");
    	Matcher matcher=pattern.matcher(str); 
    	return matcher.find();
    }

    /**
     * The pattern needs a run of digits, dots or commas that ends in digits, for example "1.2.3";
     * find reports whether such a run occurs in the string.
     */
    private boolean isvalidfileVersion(String str){
        Pattern pattern = Pattern.compile("[\\d.,]+\\d+");
        Matcher matcher=pattern.matcher(str); 
        return matcher.find();
    }

    /**
     * The character class covers letters, digits, underscore, many punctuation marks, whitespace
     * and any character outside Basic Latin; find reports whether the string has a run of them.
     */
    private boolean isvalidDomain(String str){
        Pattern pattern = Pattern.compile("[0-9a-zA-Z_\\-\\.\\$@\\&amp;~\\#\\(\\)\\{\\}\\%\\=\\\\^\\+\\?\\'\\/\\|\\!\\`\\P{InBasicLatin}\\s]+");
        Matcher matcher=pattern.matcher(str);
        return matcher.find();
    }

    /**
     * Suspends the collection behind a quarantine configuration. It checks that the collection
     * exists, asks the policy group handler to suspend it, logs an event naming it, suspends its
     * wake-on-LAN tasks and drops its pending agent request. Every failure, including the
     * missing-collection case, comes out as CONFIG_INTERNAL_ERROR, and the security one-line log
     * is written in all cases.
     */
    public Hashtable suspendCollection(Long collectionID, Long customerId, DCUser dcUser, Long loginID) throws Exception 
    {
        Hashtable hashtable = new Hashtable();
        String message = "success";
        org.json.simple.JSONObject  oneLineLogData =   new org.json.simple.JSONObject();
        try {
            oneLineLogData.put("CUSTOMER_ID",customerId);
            oneLineLogData.put("COLLECTION_ID",collectionID);
            logger.log(Level.INFO,"Configuration Details :: Going to suspend below collection id :: "+collectionID+", username :: "+dcUser.getName());

            DataObject dataObject = CollectionUtil.getCollection(collectionID);
            if(dataObject.isEmpty()){
                logger.log(Level.WARNING,"No Such Collection / Configuration data in DB...");
                throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
            }

            Properties props = new Properties();
            props.put("collectionId", collectionID);
            Long userId = dcUser.getUserID();
            props.put("userID", userId);
            props.put("isQuarantineComplianceBasedConfig", Boolean.TRUE);
            // The handler returns its own Properties, which replace the ones built just above; the
            // collection name is read from that returned object.
            props = quarantinePolicyGrpConfigHandler.suspendCollection(collectionID,userId);
            String collectionName = props.getProperty("collectionName");
            hashtable.put("collectionName",collectionName);
            oneLineLogData.put("CONFIGURATION_NAME",collectionName);
            int configId = CollectionUtil.getConfigIdForCollectionId(collectionID);
            // For a single-config collection the display name is prefixed with the configuration's
            // LABEL instead of "Collection".
            String isSingleConfig = dataObject.getFirstValue("Collection", "IS_SINGLE_CONFIG").toString();
            String configName = "Collection";
            if(isSingleConfig.equalsIgnoreCase("true"))
            {
                Properties configProp = ConfigUtil.getConfigurationParams(configId);
                configName = (String) configProp.get("LABEL");
            } 
            // Example: LABEL "Patch" and name "Weekly" give Patch - "Weekly"; with no name the
            // bare collection name is kept.
            if(props.containsKey("collectionName") && props.getProperty("collectionName") != null)
            {
                 collectionName = configName + " - \"" + props.getProperty("collectionName") + "\"";
            }
	     String userName = dcUser.getName();
     	     com.adventnet.sym.server.util.DCEventLogUtil.getInstance().addEvent(144, userName, null, "dc.conf.confutil.suspend", collectionName, false, customerId);
            WakeOnLanDataUpdator.getInstance().suspendWOLTasks(collectionID);
            // The pending agent request for this collection is keyed "Collection:<id>", for
            // example "Collection:42".
            String reqKey = "Collection:" + collectionID ;
            AgentRequestHandler.getInstance().removeRequest(reqKey);
            oneLineLogData.put("REMARKS", "Success");
            hashtable.put("status",message);
        } catch (Exception exp) {
            oneLineLogData.put("REMARKS", "Failure due to:"+exp.getMessage());
            logger.log(Level.WARNING,"Exception while suspending a configuration...",exp);
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
        finally {
            SecurityOneLineLogger.log("Configuration", "Suspend",oneLineLogData, Level.INFO);
        }
        return hashtable;
    }

    /**
     * Resumes a quarantine configuration's collection and reports its state afterwards. Only a
     * collection in status 5 goes through the handler and gets an event log; the wake-on-LAN
     * resume and the expired-collection pass run in every case. The message is "success", the
     * resumed text, or the expired text.
     */
    public Hashtable resumeCollection(Long collectionID, Long customerId, DCUser dcUser, Long loginID) throws Exception 
    {
        Hashtable hashtable = new Hashtable();
        String message = "success";
        String collectionName = " ";
        org.json.simple.JSONObject  oneLineLogData =   new org.json.simple.JSONObject();
        try {
            oneLineLogData.put("CUSTOMER_ID",customerId);
            oneLineLogData.put("COLLECTION_ID",collectionID);
            logger.log(Level.INFO,"Configuration Details :: Going to resume below collection id :: "+collectionID+", username :: "+dcUser.getName());

            DataObject dataObject = CollectionUtil.getCollection(collectionID);
            if(dataObject.isEmpty()){
                logger.log(Level.WARNING,"No Such Collection / Configuration data in DB...");
                throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
            }
            int status = CollectionUtil.getCollectionStatus(collectionID);
            
            // Status 5 is the value getCGSummaryDetails reports as suspended; a collection in any
            // other status keeps the "success" message and skips the event.
            if(status ==5)
            {
                Properties props = new Properties();
                props.put("collectionId", collectionID);
                Long userId = dcUser.getUserID();
                props.put("userID", userId);
                props.put("isQuarantineComplianceBasedConfig", Boolean.TRUE);
                props = quarantinePolicyGrpConfigHandler.resumeCollection(collectionID,userId);
                collectionName = props.getProperty("collectionName");
                oneLineLogData.put("CONFIGURATION_NAME",collectionName);
                hashtable.put("collectionName",collectionName);
                int configId = CollectionUtil.getConfigIdForCollectionId(collectionID);
                String isSingleConfig = dataObject.getFirstValue("Collection", "IS_SINGLE_CONFIG").toString();
                String configName = "Collection";
                if(isSingleConfig.equalsIgnoreCase("true"))
                {
                    Properties configProp = ConfigUtil.getConfigurationParams(configId);
                    configName = (String) configProp.get("LABEL");
                } 
                if(props.containsKey("collectionName") && props.getProperty("collectionName") != null)
                {
                     collectionName = configName + " - \"" + props.getProperty("collectionName") + "\"";
                }
                // The event's user name is looked up from the user id, whereas suspendCollection
                // takes it from dcUser.getName().
                String userName = SYMClientUtil.getUserNameforUserID(userId);
                com.adventnet.sym.server.util.DCEventLogUtil.getInstance().addEvent(143, userName, null, "dc.conf.confutil.resumed_msg", collectionName, false, customerId);
                message = I18N.getMsg("dc.conf.conf_util.resumed");
            }
            WakeOnLanDataUpdator.getInstance().resumeWOLTasks(collectionID);
            // The expired-collection pass runs before the status is read again, so a collection
            // that is past its expiry reports status 75 and the expired message replaces the
            // resumed one.
            ConfigHandler.getInstance().processForExpiredCollections();
            status = CollectionUtil.getCollectionStatus(collectionID);
            if(status ==75)
            {
                message= I18N.getMsg("dc.common.EXPIRED");
            }
            oneLineLogData.put("REMARKS", "Success");
            hashtable.put("status",message);
        } catch (Exception exp) {
            oneLineLogData.put("REMARKS", "Failure due to:"+exp.getMessage());
            logger.log(Level.WARNING,"Exception while resuming a configuration...",exp);
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
        finally {
            SecurityOneLineLogger.log("Configuration", "Resume",oneLineLogData, Level.INFO);
        }
        return hashtable;
    }

}
