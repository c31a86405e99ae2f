package com.me.dc.inventory.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.inventory.InvAlertsHandler;
import com.adventnet.sym.server.inventory.InvDBUtil;
import com.adventnet.sym.server.inventory.InvSWLicenseHandler;
import com.adventnet.sym.server.inventory.InvSWLicenseUtil;
import com.adventnet.sym.server.inventory.InvSWUtils;
import com.adventnet.sym.server.inventory.InvUtil;
import com.adventnet.sym.webclient.inventory.InvReportsUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.inventory.factory.InvSoftwareInterface;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;
import org.json.simple.JSONObject;

/**
 * Service behind the inventory software and license API. It deletes license details, lists
 * software and the computers a license can be assigned to, and adds, lists and deletes license
 * editions. Every change writes one audit entry through SecurityOneLineLogger under the
 * "Inventory" category.
 */
public class InvSoftwareService implements InvSoftwareInterface {

    Logger logger = Logger.getLogger("InvSoftwareService");

    @Override
    public Hashtable deleteLicenseDetails(Long swID, List licDetailsIDs, Long customerID, Long requestSource, HttpServletRequest request) throws DCAPIException {
        int deletedCount = 0;
        Hashtable deleteResp = new Hashtable();
        JSONObject auditMsg = new JSONObject();
        auditMsg.put("Customer_ID",customerID);
        auditMsg.put("Software_ID", swID);
        auditMsg.put("License_IDs", licDetailsIDs);
        try {
            DataObject softwareDO = DataAccess.get("InvSW", new Criteria(Column.getColumn("InvSW","SOFTWARE_ID"), swID , QueryConstants.EQUAL));
            if(softwareDO.isEmpty()){
                auditMsg.put("Insufficient_Data", "No software found for the given software ID");
                SecurityOneLineLogger.log("Inventory", "Delete_License", auditMsg, Level.INFO);
                throw new DCAPIException(DCAPIErrorCodes.INSUFFICIENT_DATA, "No software found for the given software ID");
            }
            String swName = (String)softwareDO.getRow("InvSW").get("DISPLAY_NAME");
            auditMsg.put("Software_Name", swName);
            Iterator<Long> liceIterator = licDetailsIDs.iterator();
            InvSWLicenseHandler invHandle = null;
            while (liceIterator.hasNext()) {
                try {
                    // Each entry goes through toString, so String and Integer IDs parse the same
                    // way. A non-numeric entry fails only its own iteration.
                    Long licDetailID = Long.valueOf(liceIterator.next().toString());
                    invHandle = new InvSWLicenseHandler();
                    invHandle.deleteSWLicense(swID, licDetailID, customerID);
                    List<Long> swIds = new ArrayList();
                    swIds.add(swID);
                    List<Long> techIds = InvDBUtil.getTechniciansMappedToSoftware(swIds);
                    InvDBUtil.updateInvParameter("COMPLETE_SUMMARY_UPTODATE", "false");
                    InvDBUtil.updateInvParameter("COMPLETE_SUMMARY_UPTODATE", "false");
                    if(techIds!=null && techIds.size()>0){
                        InvDBUtil.updateCompleteSummaryForTechnicians(techIds,customerID,"false");
                    }
                    String remarks = "License for the software "+swName+" is deleted";
                    InvUtil.addEventLog(1134, customerID, remarks, null);

                    //Delete the Alert mapping if available for the software
                    InvAlertsHandler alertHandle = new InvAlertsHandler();
                    // This clears alert history for the whole software, not for one license. It
                    // runs again for every ID in the list.
                    alertHandle.deleteLicAlertHisDetails(swID, 3);
                    
                    // Counted only after every step has passed, including the summary flags, the
                    // event log and the alert cleanup. If a later step throws, the license is
                    // already deleted but is not counted as a success.
                    deletedCount++;
                } catch(Exception e) {
                    // The same key is overwritten each time, so the audit shows one failure marker
                    // however many IDs failed.
                    auditMsg.put("FAILURE", "Exception while deleting license details");
                    logger.log(Level.SEVERE, "Exception while deleting license details",e);
                }
            }
            // The total is the raw list size, so failed and repeated IDs are included. For
            // example, 3 IDs with one failure give total 3 and success 2.
            deleteResp.put("deleteTotalCount", licDetailsIDs.size());
            deleteResp.put("deleteSuccessCount", deletedCount);
            auditMsg.put("Delete_Summary", deleteResp);
            SecurityOneLineLogger.log("Inventory", "Delete_License", auditMsg, Level.INFO);
            return deleteResp;
        }
        catch(DataAccessException ex){
            logger.log(Level.SEVERE, "Exception while deleting license details",ex);
            auditMsg.put("FAILURE", "Exception while deleting license details");
            SecurityOneLineLogger.log("Inventory", "Delete_License", auditMsg, Level.INFO);
            throw new DCAPIException(DCAPIErrorCodes.INSUFFICIENT_DATA, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
    }

    @Override
    public List<Hashtable> getLicenseSoftwareList(String searchText, Long requestBy, Integer startIndex, Integer limit, String softwareType) throws DCAPIException {
        searchText=searchText==null ? "" :searchText;
        startIndex=startIndex==null ? -1 :startIndex;
        limit=limit==null ? 30 :limit;        
        return InvSWUtils.getInstance().getAllSoftware(searchText, softwareType, requestBy, startIndex, limit);
    }

    @Override
    public List getManagedComputersList(Long swId, Long requestBy, Map typeSpecData) throws DCAPIException {
        List returnList = new ArrayList();
        logger.log(Level.INFO, "Fetching list of Managed Computers");
        try {
            SelectQuery managedSelectQuery = new SelectQueryImpl(Table.getTable("ManagedComputer"));
            managedSelectQuery.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            managedSelectQuery.addJoin(new Join("ManagedComputer", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            managedSelectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
            managedSelectQuery.addSelectColumn(Column.getColumn("Resource", "NAME"));
            managedSelectQuery.addSelectColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"));
            managedSelectQuery.addSelectColumn(Column.getColumn("Computer", "OS_PLATFORM"));
            setFilterforComputerList(managedSelectQuery,typeSpecData,swId,requestBy);
            returnList = InvSWLicenseUtil.getComputerPropertyList(managedSelectQuery);
            return returnList;
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while fetching Managed Computers", ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR,
                    "dc.mdm.db.agent.location.error_msg.internal_error");
        }
    }

    @Override
    public List<Hashtable> getSWInstalledComputersList(Long swId, Long requestBy, Map typeSpecData) throws DCAPIException {
        List returnList = new ArrayList();
        logger.log(Level.INFO, "Fetching list of Installed Computers");
        try {
            SelectQuery installedComputersQuery = new SelectQueryImpl(new Table("InvManagedSW"));
            installedComputersQuery.addJoin(new Join("InvManagedSW", "InvSW", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, Join.INNER_JOIN));
            installedComputersQuery.addJoin(new Join("InvManagedSW", "InvSWInstalled", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, Join.INNER_JOIN));
            installedComputersQuery.addJoin(new Join("InvSWInstalled", "Resource", new String[]{"COMPUTER_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            installedComputersQuery.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            installedComputersQuery.addJoin(new Join("ManagedComputer", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            installedComputersQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
            installedComputersQuery.addSelectColumn(Column.getColumn("Resource", "NAME"));
            installedComputersQuery.addSelectColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"));
            installedComputersQuery.addSelectColumn(Column.getColumn("Computer", "OS_PLATFORM"));
            Criteria swIdCriteria = new Criteria(Column.getColumn("InvManagedSW", "MANAGED_SW_ID"), swId, QueryConstants.EQUAL);
            installedComputersQuery.setCriteria(swIdCriteria);
            setFilterforComputerList(installedComputersQuery,typeSpecData,swId,requestBy);
            // A computer matched through more than one installed-software row would otherwise be
            // listed once per row.
            installedComputersQuery.setDistinct(true);
            returnList = InvSWLicenseUtil.getComputerPropertyList(installedComputersQuery);
            return returnList;
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while fetching Installed Computers", ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR,
                    "dc.mdm.db.agent.location.error_msg.internal_error");            
        }
    }

    /**
     * Adds technician scope, managed status, name, domain, exclusion, sort and paging to the given
     * query. It reads typeSpec keys licenseID, computerFilter, domainFilter, rangeIndex, limit and
     * sortOrder. Any exception, such as a non-numeric number or a non-list domainFilter, is logged
     * and not rethrown. In that case the criteria set further down are never applied.
     */
    public void setFilterforComputerList(SelectQuery computerQuery, Map typeSpec, Long swId, Long requestBy) {
        logger.log(Level.INFO, "Setting Filters for the Computers list");
        try {
            Long licenseId = null;
            if (typeSpec.containsKey("licenseID") ) {
                licenseId = Long.parseLong(typeSpec.get("licenseID").toString());
            }
            InvSWLicenseUtil licenseUtil = new InvSWLicenseUtil();
            // A null sub-query means no computers are excluded, as the check further down shows.
            SelectQuery existingQuery = licenseUtil.getExisitingComputers(swId, requestBy,licenseId);
            computerQuery = InvDBUtil.setTechnicianScope(computerQuery);
            Criteria scopeCriteria = computerQuery.getCriteria();
            Criteria managedCriteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), QueryConstants.EQUAL);
            scopeCriteria = InvReportsUtil.addCriteria(scopeCriteria, managedCriteria);
            String compName = typeSpec.get("computerFilter") != null ? String.valueOf(typeSpec.get("computerFilter")) : null;
            List domainFilter = null;
            if (typeSpec.get("domainFilter") != null) {
                domainFilter = (List) typeSpec.get("domainFilter");
            }
            // An empty string counts as absent, so "" falls back to 1 instead of failing to parse.
            int rangeIndex = typeSpec.get("rangeIndex")!= null && !String.valueOf(typeSpec.get("rangeIndex")).isEmpty()
                    ? Integer.parseInt(String.valueOf(typeSpec.get("rangeIndex"))) : 1;
            int limit = typeSpec.get("limit")!= null && !String.valueOf(typeSpec.get("limit")).isEmpty()
                    ? Integer.parseInt(String.valueOf(typeSpec.get("limit"))) : 30;
            // Any value other than "desc", in any case, sorts ascending by name.
            String sortOrder = typeSpec.get("sortOrder")!= null && !String.valueOf(typeSpec.get("sortOrder")).isEmpty()
                    ? String.valueOf(typeSpec.get("sortOrder")) : "asc";
            // An empty value or "all", in any case, means no name filter.
            if (compName != null && !compName.equals("") && !compName.equalsIgnoreCase("all")) {
                Criteria nameCriteria = new Criteria(new Column("Resource", "NAME"), compName, 12, false);
                scopeCriteria = scopeCriteria.and(nameCriteria);
            }
            if (domainFilter != null && !domainFilter.isEmpty()) {
                // Self-join of Resource, aliased ManagedDomainResource. It matches a computer's
                // DOMAIN_NETBIOS_NAME to a domain resource's NAME, so domainFilter holds domain
                // resource IDs, not domain names.
                computerQuery.addJoin(new Join("Resource", "Resource", new String[]{"DOMAIN_NETBIOS_NAME"}, new String[]{"NAME"},"Resource", "ManagedDomainResource", Join.INNER_JOIN));
                Criteria domainCriteria = new Criteria(Column.getColumn("ManagedDomainResource", "RESOURCE_ID"), domainFilter.toArray(), QueryConstants.IN, false);
                scopeCriteria = scopeCriteria.and(domainCriteria);
            }
            if (existingQuery != null) {
                // Leave out computers that the sub-query already returns
                Column subQueryColumn = new DerivedColumn("RESOURCE_ID", existingQuery);
                Criteria existingCriteria = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), subQueryColumn, QueryConstants.NOT_IN);
                scopeCriteria = scopeCriteria.and(existingCriteria);
            }
            // All filters are built on the criteria read after technician scoping. Setting them
            // here replaces that criteria with the combined one.
            computerQuery.setCriteria(scopeCriteria);
            boolean ascending = sortOrder.equalsIgnoreCase("desc")?false:true;
            SortColumn sortCol = new SortColumn("Resource", "NAME", ascending);
            computerQuery.addSortColumn(sortCol);
            // Only -1 turns paging off. With no keys given, the query gets Range(1, 30).
            if (rangeIndex != -1) {
                computerQuery.setRange(new Range(rangeIndex, limit));
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while setting filter for computer list", ex);
        }
    }

    @Override
    public List getLicenseEditionList(Long customerID, Long inclusiveEditionID) throws DCAPIException {
        List returnList = new ArrayList();
        logger.log(Level.INFO, "Entered getLicenseEditionList method with customerID : " + customerID
                + " and inclusiveEditionID : " + inclusiveEditionID);
        try {
            InvSWLicenseHandler invHandle = new InvSWLicenseHandler();
            DataObject editionDO = invHandle.getSWLicenseEditionDO(customerID, inclusiveEditionID);
            if (editionDO != null) {
                Iterator licenseEditionIterator = editionDO.getRows("InvSWLicenseEdition");
                while (licenseEditionIterator.hasNext()) {
                    Hashtable params = new Hashtable();
                    Row licenseEditionRow = (Row) licenseEditionIterator.next();
                    params.put("licenseEdition", licenseEditionRow.get("LICENSE_EDITION_ID"));
                    params.put("licenseEditionName", licenseEditionRow.get("EDITION_NAME"));
                    params.put("licenseEditionInUse", licenseEditionRow.get("IS_ACTIVE"));
                    returnList.add(params);
                }
            }
            return returnList;
        } catch (DataAccessException | SyMException ex) {
            logger.log(Level.WARNING, "Exception while fetching License Edition List", ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, 
                    "dc.rest.api_internal_error");
        }
    }

    @Override
    public Hashtable saveLicenseEdition(Long licenseEditionID, Map licenseEditionDetails, Long customerID)
            throws DCAPIException {
        Hashtable returnHash = new Hashtable();
        logger.log(Level.INFO, "Entered saveLicenseEdition function with licenseEditionDetails " + licenseEditionDetails);
        String licenseMetric = licenseEditionDetails.get("licenseMetric") != null ? licenseEditionDetails.get("licenseMetric").toString() : null;
        String licenseEditionName = licenseEditionDetails.get("licenseEditionName") != null ? licenseEditionDetails.get("licenseEditionName").toString() : null;
        JSONObject auditMsg = new JSONObject();
        auditMsg.put("Customer_ID",customerID);
        auditMsg.put("License_Edition", licenseEditionID);
        auditMsg.put("License_Edition_Details", licenseEditionDetails);
        if ((licenseEditionName != null) && (licenseMetric != null)) {
            InvSWLicenseHandler invhandle = new InvSWLicenseHandler();
            try {
                // Edition names must be unique per customer. The name is checked before any value
                // in the map is converted.
                if (invhandle.isLicenseEditionNamePresent(licenseEditionName, customerID)) {
                    auditMsg.put("Insufficient_Data", "dc.inv.license.edition_name_error");
                    SecurityOneLineLogger.log("Inventory", "Add_License_Edition", auditMsg, Level.INFO);
                    throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INVALID_ENTITY,
                            "dc.inv.license.edition_name_error");
                }
            } catch (DCAPIException ex) {
                // Rethrown as is, so the 400 is not turned into a 500 by the generic catch below.
                throw ex;
            } catch (Exception ex) {
                logger.log(Level.WARNING, "Exception while Adding New License Edition ", ex);
                auditMsg.put("FAILURE", "Exception while Adding New License Edition");
                SecurityOneLineLogger.log("Inventory", "Add_License_Edition", auditMsg, Level.INFO);
                throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, 
                        "dc.mdm.db.agent.location.error_msg.internal_error");
            }

            // Matching ignores case. An unknown metric gives 400 and nothing is saved.
            if (licenseMetric.equalsIgnoreCase("singleUser")) {
                licenseEditionDetails.put("licenseMetric", 1);
            } else if (licenseMetric.equalsIgnoreCase("multipleUser")) {
                licenseEditionDetails.put("licenseMetric", 2);
            } else if (licenseMetric.equalsIgnoreCase("perDevice")) {
                licenseEditionDetails.put("licenseMetric", 3);
            } else if (licenseMetric.equalsIgnoreCase("perProcessor")) {
                licenseEditionDetails.put("licenseMetric", 4);
            } else if (licenseMetric.equalsIgnoreCase("perCore")) {
                licenseEditionDetails.put("licenseMetric", 5);
            } else if (licenseMetric.equalsIgnoreCase("perInstallation")) {
                licenseEditionDetails.put("licenseMetric", 6);
            } else {
                auditMsg.put("FAILURE", "Invalid License Metric Value");
                SecurityOneLineLogger.log("Inventory", "Add_License_Edition", auditMsg, Level.INFO);
                throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INSUFFICIENT_DATA,
                        "Invalid License Metric Value");
            }
            // There is no null check here. A missing licenseSubscriptionType throws
            // NullPointerException rather than a DCAPIException.
            String licSubType = licenseEditionDetails.get("licenseSubscriptionType").toString();
            if (licSubType.equalsIgnoreCase("subscription")) {
                licenseEditionDetails.put("licenseSubscriptionType", 1);
            } else if (licSubType.equalsIgnoreCase("perpetual")) {
                licenseEditionDetails.put("licenseSubscriptionType", 2);
            } else if (licSubType.equalsIgnoreCase("freeLicense")) {
                licenseEditionDetails.put("licenseSubscriptionType", 3);
            } else if (licSubType.equalsIgnoreCase("trail")) {
                licenseEditionDetails.put("licenseSubscriptionType", 4);
            } else {
                // Unlike the metric, an unknown subscription type is stored as null instead of
                // being rejected. Input must match "trail" exactly as spelled, ignoring case.
                licenseEditionDetails.put("licenseSubscriptionType", null);
            }
            try {
                Long returnEditionID = invhandle.addNewLicenseEdition(licenseEditionDetails, customerID);
                auditMsg.put("License_Edition", returnEditionID);
                // This throw is caught by the catch below and rethrown as the same 500. No audit
                // entry is written on that path.
                if (returnEditionID == null) {
                    throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR,
                            "dc.mdm.db.agent.location.error_msg.internal_error");
                } else {
                    String viewName = "New Software License Edition " + licenseEditionName + " added.";
                    InvUtil.addEventLog(1144, customerID, viewName, null);
                    returnHash.put("status", "success");
                    returnHash.put("statusMessage", "License Edition Has been Successfully Added");
                    returnHash.put("licenseEdition", returnEditionID);
                    logger.log(Level.INFO, "License Edition added Successfully with editionID : " + returnEditionID);
                }
            }catch (Exception ex) {
                logger.log(Level.WARNING, "Exception while Adding New License Edition ", ex);
                throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, 
                        "dc.mdm.db.agent.location.error_msg.internal_error");
            }
            // The audit entry for a successful add is written only here.
            auditMsg.put("Status", returnHash);
            SecurityOneLineLogger.log("Inventory", "Add_License_Edition", auditMsg, Level.INFO);
            return returnHash;
        } else {
            auditMsg.put("Insufficient_Data", "License Edition Name/ License Metric values missing.");
            SecurityOneLineLogger.log("Inventory", "Add_License_Edition", auditMsg, Level.INFO);
            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INSUFFICIENT_DATA, "License Edition Name/ License Metric values missing.");
        }
    }

    @Override
    public Boolean deleteLicenseEdition(Long licenseEditionID, Long customerID) throws DCAPIException {
        logger.log(Level.INFO, "Entered deleteLicenseEdition with licenseEditionID: " + licenseEditionID + "customerID : "+customerID);
        InvSWLicenseHandler invhandle = new InvSWLicenseHandler();
        String editionName = invhandle.deleteLicenseEdition(licenseEditionID, customerID);
        JSONObject auditMsg = new JSONObject();
        auditMsg.put("Customer_ID",customerID);
        auditMsg.put("License_Edition", licenseEditionID);
        auditMsg.put("License_Edition_Details", editionName);
        if (editionName != null) {
            String viewName = "Software License Edition " + editionName + " deleted.";
            InvUtil.addEventLog(1145, customerID, viewName, null);
            auditMsg.put("Status", "true");
            SecurityOneLineLogger.log("Inventory", "Delete_License_Edition", auditMsg, Level.INFO);
            return true;
        }
        auditMsg.put("Status", "false");
        SecurityOneLineLogger.log("Inventory", "Delete_License_Edition", auditMsg, Level.INFO);
        return false;
    }




}
