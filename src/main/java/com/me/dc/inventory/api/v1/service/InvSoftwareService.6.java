package com.me.dc.inventory.api.v1.service;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.inventory.InvDBUtil;
import com.adventnet.sym.server.inventory.InvSWMeteringUtil;
import com.adventnet.sym.server.inventory.InvSWUtils;
import com.adventnet.sym.server.inventory.InvUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.inventory.factory.InvSoftwareInterface;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;
import org.json.simple.JSONObject;

public class InvSoftwareService implements InvSoftwareInterface{

    Logger logger = Logger.getLogger("InvSoftwareService");
    private static String sourceClass = InvSoftwareService.class.getName();


    private String getValue(Map postData, String key){
        String returnValue = "--";
        if(postData.containsKey(key) && postData.get(key) != null){
            returnValue = postData.get(key).toString();
        }
        return returnValue;
    }


    @Override
    public Hashtable updateMeteringRule(Long customerID, String[] ruleIds, String action, DCUser dcUser) throws DCAPIException {
        Hashtable hashtable = new Hashtable();
        JSONObject logData = new JSONObject();
        logData.put("Customer_ID", customerID);
        logData.put("SW_Metering_Rule_ID",Arrays.asList(ruleIds));
        logData.put("Action", action);
        boolean isRulesUnderScopeOfUser = InvSWMeteringUtil.getInstance().checkIfRulesUnderScopeOfUser(ruleIds, customerID, dcUser.getLoginID());
        if (!isRulesUnderScopeOfUser) {
            logData.put("FAILURE", "Software Metering Rules are not under Scope of the User");
            SecurityOneLineLogger.log("Inventory", "SW_Metering_Changes", logData, Level.INFO);
            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.USER_AUTH_FAILED, "Software Metering Rules are not under Scope of the User", new String[0]);
        }
        InvSWMeteringUtil.getInstance().modifyRules(ruleIds, action, customerID, dcUser.getLoginID());
        hashtable.put("status", "success");
        hashtable.put("statusMessage" , "Successfully updated the rule status.");
        logData.put("status", "success");
        logData.put("statusMessage", "Successfully updated the rule status.");
        SecurityOneLineLogger.log("Inventory", "SW_Metering_Changes", logData, Level.INFO);
        return hashtable;
    }



    @Override
    public String[] getRuleIDS(Map postData) throws DCAPIException {
        if (!postData.containsKey("ruleID")) {
            return new String[0];
        }
        ArrayList ruleIDList = (ArrayList) postData.get("ruleID");
        String[] ruleIDs = new String[ruleIDList.size()];
        int i = 0;
        for (Object ruleObj : ruleIDList) {
            ruleIDs[i++] = String.valueOf(ruleObj);
        }
        return ruleIDs;
    }

    public HashMap<String, Long> getDomainID(String[] domainNames) {
        try {
            return getDomainIDForName(domainNames);
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "getDomainID", "Exception while domain id for the given domain name.", e);
            return null;
        }
    }

    private HashMap<String, Long> getDomainIDForName(String[] domainNames) throws Exception {
        SelectQuery query = new SelectQueryImpl(new Table("Resource"));
        query.addSelectColumn(new Column("Resource", "RESOURCE_ID"));
        query.addSelectColumn(new Column("Resource", "NAME"));
        query.setCriteria(
                new Criteria(Column.getColumn("Resource", "NAME"), domainNames, 8, false).and(
                        new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), Integer.valueOf(5),
                                0)));
        DataObject dataObject = SyMUtil.getPersistence().get(query);
        HashMap<String, Long> domainIDs = new HashMap<>();
        for (String domainName : domainNames) {
            DataObject dobj = dataObject.getDataObject("Resource",
                    new Criteria(Column.getColumn("Resource", "NAME"), domainName, 0, false));
            Long domainID = null;
            if (!dobj.isEmpty()) {
                Row resourceRow = dobj.getRow("Resource");
                domainID = (Long) resourceRow.get("RESOURCE_ID");
            }
            domainIDs.put(domainName, domainID);
        }
        return domainIDs;
    }




    @Override
    public List getSoftwareForCategory(String softwareName, Integer offset, Integer limit, Long customerId, DCUser dcUser, String osType) throws DCAPIException {
        softwareName = (softwareName == null ? "" : softwareName);
        offset = (offset == null ? -1 : offset);
        limit = (limit == null ? 30 : limit);
        return InvSWUtils.getInstance().getUnCategorizedSW(new long[1], dcUser.getLoginID(), softwareName, osType, offset, limit);
    }


    @Override
    public Hashtable deleteSoftwareCategory(Long customerID, List categoryList) throws DCAPIException {
        Hashtable hashtable = new Hashtable();
        String status = "success";
        JSONObject logData = new JSONObject();
        logData.put("Customer_ID", customerID);
        logData.put("Category_ID" , categoryList);
        String message = null;
        try{
            boolean deletedSuccessfully = InvSWUtils.getInstance().deleteCategory(categoryList, customerID);
            if(deletedSuccessfully){
                message = I18N.getMsg("dc.wc.inventory.category.DELETED_SUCCESSFULLY", new Object[0]);
                Criteria criteria = new Criteria(Column.getColumn("InvSWCategory","CUSTOMER_ID"),customerID,0,false);
                criteria = criteria.and(new Criteria(Column.getColumn("InvSWCategory", "CREATION_TIME"), Integer.valueOf(0), 5, false));
                DataAccess.get("InvSWCategory",criteria);
            }else{
                message = I18N.getMsg("dc.wc.inventory.category.DELETE_UNSUCCESSFUL", new Object[0]);
            }
        }catch(Exception e){
            SyMLogger.error(logger, sourceClass, "deleteSoftwareCategory", "Exception while deleting the given software categories.", e);
            message = "Unable to remove the given categories. Please refer logs.";
            status = "failure";
        }
        hashtable.put("status", status);
        hashtable.put("statusMessage", message);
        logData.put("status", status);
        logData.put("statusMessage", message);
        SecurityOneLineLogger.log("Inventory", "Deleted_Category", logData, Level.INFO);
        return hashtable;
    }

    @Override
    public List getCategoriesList(Map postData) throws DCAPIException {
        List list = new ArrayList();
        if (postData.containsKey("categoryID")) {
            String[] categoryIDS = postData.get("categoryID").toString().split(",");
            for (String id : categoryIDS) {
                list.add(Long.parseLong(id));
            }
        }
        return list;
    }



    /**
     * This method creates new category or updates existing categories.
     *
     * If Category id is given, softwares are updated to the given category.
     * If Category id is null, new category is created and softwares are updated to the same.
     *
     * @param categoryID - Category id
     * @param postData - Request data holding the category name and the software id's
     * @param customerId - Customer id
     * @param servletRequest - Servlet request
     * @param techID - Id of the technician whose scope the softwares must be in
     * @return Hashtable - status msg of the creation/updation of category
     * @throws DCAPIException
     */
    @Override
    public Hashtable createCategory(Long categoryID, Map postData, Long customerId, HttpServletRequest servletRequest, Long techID) throws DCAPIException {
        Hashtable hashtable = new Hashtable();
        String status = "success";
        String statusMessage = "Successfully created category.";
        String categoryName = postData.get("categoryName").toString().trim().replaceAll(" +", " ");
        JSONObject logData = new JSONObject();
        logData.put("Customer_ID", customerId);
        try{
            boolean hasMissingFields = (categoryID == null && categoryName == null) ? true : false;
            Column col = Column.getColumn("InvSWCategory","SW_CATEGORY_NAME");
            Criteria swNameCriteria = new Criteria(col,categoryName, 0, false);
            if(categoryID != null){
                swNameCriteria= swNameCriteria.and(new Criteria(Column.getColumn("InvSWCategory","SW_CATEGORY_ID"),categoryID, 1));
            }
            DataObject swNameDobj = SyMUtil.getPersistence().get("InvSWCategory",swNameCriteria);
            if(categoryID == null && categoryName != null){
                if(categoryName.equals("")){
                    hasMissingFields = true;
                }else{
                    if(!swNameDobj.isEmpty()){
                        hashtable.put("status", "failure");
                        hashtable.put("statusMessage" , "Category name already exists");
                        return hashtable;
                    }
                }
            }else if(!swNameDobj.isEmpty() && categoryID != null){
                hashtable.put("status", "failure");
                hashtable.put("statusMessage" , "Category name already exists");
                return hashtable;
            }
            logData.put("Category_ID", categoryID);
            if(hasMissingFields){
                hashtable.put("status", "failure");
                hashtable.put("statusMessage" , "Category ID or Category Name is required");
                return hashtable;
            }
            List lisSoftwareIDs = (List) postData.get("softwareIDs");
            List swList = new ArrayList();
            for(Object swID : lisSoftwareIDs){
                swList.add(Long.valueOf((String) swID));
            }
            if(swList.size()>0 && !(new InvSWUtils().checkIfSoftwaresManaged(swList, techID))){
                throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.USER_AUTH_FAILED, "Softwares are not under the scope of the user", new String[0]);
            }
            logData.put("Software_ID", lisSoftwareIDs);
            if(categoryID != null){

                Criteria criteria = new Criteria(Column.getColumn("InvSWCategoryRel","SW_CATEGORY_ID"),categoryID,0);
                DataAccess.delete("InvSWCategoryRel",criteria);
                DataObject dataObject = DataAccess.get("InvSWCategory",new Criteria(Column.getColumn("InvSWCategory","SW_CATEGORY_ID"),categoryID, 0));
                if(!dataObject.isEmpty() && categoryName !=null){
                    Row row = dataObject.getRow("InvSWCategory");
                    row.set("SW_CATEGORY_NAME",categoryName);
                    dataObject.updateRow(row);
                    DataAccess.update(dataObject);
                }
                if(swList.size() != 0){
                    assignSWToCategory(swList, categoryID);
                }
            }else{
                categoryID = InvSWUtils.getInstance().createNewCategory(categoryName, customerId);
                if(categoryID!=null){
                    if(swList!= null && swList.size()!=0){
                        assignSWToCategory(swList, categoryID);
                    }else{
                        statusMessage = I18N.getMsg("dc.wc.inventory.category.NEW_CAT_CREATED", new Object[] {categoryName });
                    }
                }else{
                    statusMessage = I18N.getMsg("dc.wc.inventory.category.FAILED_TO_CREATE", new Object[] {categoryName });
                }
            }
        }catch(DCAPIException ex){
            throw ex;
        }catch(Exception e){
            SyMLogger.error(logger, sourceClass, "createCategory", "Exception while creating or updating the given category.", e);
            statusMessage = "Unable to create or update the given category. Please refer logs.";
            status = "failure";
        }
        hashtable.put("status", status);
        hashtable.put("statusMessage", statusMessage);
        logData.put("status", status);
        logData.put("statusMessage", statusMessage);
        SecurityOneLineLogger.log("Inventory", "Category_Changes", logData, Level.INFO);
        return hashtable;
    }

    @Override
    public Hashtable getCategoryDetails(Long categoryID) throws DCAPIException {
        Hashtable hashtable = new Hashtable();
        List swList = new ArrayList();
        String sourceMethod = "getSWByCategory";
        RelationalAPI relapi = null;
        Connection conn = null;
        DataSet ds = null;
        if(categoryID==null){
            SyMLogger.warning(logger, sourceClass, sourceMethod, "Category ID is null so returning empty list");
            return hashtable;
        }
        try{
            DataObject dataObject = DataAccess.get("InvSWCategory",new Criteria(Column.getColumn("InvSWCategory","SW_CATEGORY_ID"),categoryID,0));
            Row row = dataObject.getRow("InvSWCategory");
            if (row != null) {
                hashtable.put("softwareCategory", I18N.getMsg(row.get("SW_CATEGORY_NAME").toString(), new Object[0]));
                hashtable.put("categoryID", categoryID);
            }
        }catch( DataAccessException e){
            SyMLogger.error(logger, sourceClass, sourceMethod, "Caught exception while retrieving software category information : ", e);
        }catch(Exception e){
            SyMLogger.error(logger, sourceClass, sourceMethod, "Caught exception while retrieving software category information : ", e);
        }

        try {
            SelectQuery  selectQuery = new SelectQueryImpl(Table.getTable("InvSW"));
            selectQuery.addJoin(new Join("InvSW", "InvSWCategoryRel", new String[] { "SOFTWARE_ID" }, new String[] { "SOFTWARE_ID" }, 1));
            selectQuery.addJoin(new Join("InvSWCategoryRel", "InvSWCategory", new String[] { "SW_CATEGORY_ID" }, new String[] { "SW_CATEGORY_ID" }, 1));
            Criteria criteria = new Criteria(Column.getColumn("InvSWCategoryRel","SW_CATEGORY_ID"),categoryID,0);
            selectQuery.setCriteria(criteria);
            SortColumn sortColumn = new SortColumn(Column.getColumn("InvSW","DISPLAY_NAME"),true);
            selectQuery.addSortColumn(sortColumn);
            selectQuery.addSelectColumn(new Column("InvSW","SOFTWARE_ID").distinct());
            selectQuery.addSelectColumn(Column.getColumn("InvSW","DISPLAY_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("InvSW","SOFTWARE_VERSION"));
            relapi = RelationalAPI.getInstance();
            conn = relapi.getConnection();
            ds = relapi.executeQuery(selectQuery, conn);
            while (ds.next()) {
                long swId = (Long) ds.getValue(1);
                String swName = (String) ds.getValue(2);
                String version = (String) ds.getValue(3);
                Hashtable swHash = new Hashtable();
                swHash.put("softwareID", swId);
                swHash.put("softwareDisplayName", swName + "(" + version + ")");
                swHash.put("softwareName", swName);
                swHash.put("softwareVersion", swName);
                swList.add(swHash);
            }
            hashtable.put("categorizedSoftware", swList);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Software by Category List : {0}", new Object[] { swList });
        } catch (Exception exp) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Caught exception while retrieving software by caregories : ", exp);
        } finally {
            try {
                ds.close();
                conn.close();
            } catch (Exception e) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Could not close the connection ", e);
            }
        }
        return hashtable;
    }


    /**
     * This method returns list of available rules matching the given search string
     */
    @Override
    public List getAvailableRules(Long customerID, String searchString, Integer offset, Integer limit) throws DCAPIException {
        List rulesList = new ArrayList();
        try {
            searchString = (searchString == null ? "" : searchString);
            offset = (offset == null ? -1 : offset);
            limit = (limit == null ? 30 : limit);
            rulesList = new InvUtil().getRuleNameList(searchString, offset, limit, customerID);
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "getAvailableRules", "Exception while getting the list of available rules.", e);
        }
        return rulesList;
    }

    @Override
    public Hashtable updateSystemsWithProhibitedSoftware() throws DCAPIException {
        Hashtable hashtable = new Hashtable();
        String paramStatus = InvDBUtil.getInvParameter("SYSTEMS_WITH_PSW_UPDATE_STATUS");
        String status = "success";
        String statusMesage = "Successfully generated systems with prohibited software count";
        Connection connection = null;
        DataSet dataSet = null;
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        ArrayList validComputersList = new ArrayList();
        try{
            if (paramStatus == null || "true".equalsIgnoreCase(paramStatus)) {
                InvDBUtil.updateInvParameter("SYSTEMS_WITH_PSW_UPDATE_STATUS", "false");
                //Get systems with their prohibited software count
                SelectQuery  selectQuery = getPSWCountSelectQuery();
                Hashtable approvalStatusTable = getApprovalStatusTable();
                connection = relationalAPI.getConnection();
                dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
                DataObject compSummaryObject = DataAccess.get("InvProhSWCompWiseSummary", (Criteria)null);
                Row compWiseWSummaryRow = null;
                boolean update = true;
                while (dataSet.next()){
                    Long computerID = Long.parseLong(dataSet.getValue(1).toString());
                    int pswCount  = Integer.parseInt(dataSet.getValue(2).toString());
                    compWiseWSummaryRow = compSummaryObject.getRow("InvProhSWCompWiseSummary", new Criteria(Column.getColumn("InvProhSWCompWiseSummary", "RESOURCE_ID"), computerID, 0));
                        if (compWiseWSummaryRow == null) {
                            compWiseWSummaryRow = new Row("InvProhSWCompWiseSummary");
                            update = false;
                        }
                        int approvedCount = getSoftwareCount(approvalStatusTable, computerID, 1);
                        int rejectedCount = getSoftwareCount(approvalStatusTable, computerID, 2);
                        int pendingCount = getSoftwareCount(approvalStatusTable, computerID, 0)+getSoftwareCount(approvalStatusTable, computerID, 3);
                        int requested = approvedCount+rejectedCount+pendingCount;
                        int notReq = pswCount - requested;
                        compWiseWSummaryRow.set("RESOURCE_ID", computerID);
                        compWiseWSummaryRow.set("TOTAL_PROHIBITED_COUNT", pswCount);
                        compWiseWSummaryRow.set("APPROVED_PROHIBITED_COUNT", approvedCount);
                        compWiseWSummaryRow.set("REJECTED_PROHIBITED_COUNT", rejectedCount);
                        compWiseWSummaryRow.set("PENDING_APPROVAL_COUNT", pendingCount);
                        compWiseWSummaryRow.set("TOTAL_REQUESTED_COUNT", requested);
                        compWiseWSummaryRow.set("NOT_REQUESTED_COUNT", notReq);
                        if (update) {
                            compSummaryObject.updateRow(compWiseWSummaryRow);
                        }else{
                            compSummaryObject.addRow(compWiseWSummaryRow);
                        }
                        update = true;
                        if(pswCount>0){
                            validComputersList.add(computerID);
                        }
                    }
                compSummaryObject.deleteRows("InvProhSWCompWiseSummary", new Criteria(Column.getColumn("InvProhSWCompWiseSummary", "RESOURCE_ID"),validComputersList.toArray(), 9));
                DataAccess.update(compSummaryObject);
                InvDBUtil.updateInvParameter("SYSTEMS_WITH_PSW_UPDATE_STATUS", "true");
            } else {
                statusMesage = "Summary count generation task is already initiated. Please wait until it completes.";
                status = "success";
            }
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "getAvailableRules", "Exception while getting the list of available rules.", e);
        } finally{
            try {
                if (dataSet != null) {
                    dataSet.close();
                }
                if(connection != null){
                    connection.close();
                }
            } catch (Exception e) {
                SyMLogger.error(logger, sourceClass, "getAvailableRules", "Exception while closing dataset and connection.", e);
            }
        }
        hashtable.put("status", status);
        hashtable.put("statusMessage", statusMesage);
        return hashtable;
    }


    private int getSoftwareCount(Hashtable approvalStatusTable, Long computerId, int status) {
        Object computerHash = approvalStatusTable.get(computerId);
        if (computerHash != null) {
            Object value = ((Hashtable) computerHash).get(status);
            return value == null ? 0 : (int) value;
        }
        return 0;
    }
 
}
