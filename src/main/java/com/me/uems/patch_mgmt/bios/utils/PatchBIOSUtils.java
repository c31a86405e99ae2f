/*
 * Persistence helpers for BIOS credential handling in patch management. They read and write
 * credential-to-resource mappings, check credential names and user access, store each computer's
 * BIOS protection status, and build status counts and group listings for views. Each method builds
 * its own query through SyMUtil's persistence layer, RelationalAPI or DBUtil, runs it and shapes
 * the result, and no instance state is kept, so methods can be called in any order. Apart from the
 * two settings checks at the end, each method catches its own exceptions, logs them, and either
 * returns a fallback (FALSE, 0, -1, an empty or partial list, or zero counts) or just returns. The
 * only shared state outside the database is a per-org cache map from customer to All Computers
 * group ID.
 */
package com.me.uems.patch_mgmt.bios.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomGroupingHandler;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.cache.CacheAccess;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.uems.patch_mgmt.bios.constant.PatchBIOSCredentialsConstant;
import com.me.uems.patch_mgmt.patch_database_settings.util.PatchDBHandler;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PatchBIOSUtils {
    
    /**
     * Shared by every method, static and instance alike; caught failures are logged here with the
     * method name and the exception as message parameters.
     */
    private static Logger logger = Logger.getLogger("PatchManagementLogger");
    public PatchBIOSUtils() {}
    
    // to check if the BIOS credential is mapped to any of the resources of 
    // the Customer or not.
    public boolean checkCGToCredentialMapped(final Long customerID, final String credentialUUID) {
        
        // Returns true when at least one custom group of the customer has a ResourceCredentialRel
        // row pointing at the credential with this UUID. Joining CustomGroup on RESOURCE_ID keeps
        // plain computers out of the match. A null UUID throws at trim(), is logged, and gives
        // false, as does any query failure.
        final String methodName = "checkCGToCredentialMapped";
        final SelectQuery selectQuery;
        final DataObject dataObject;
        try {
            selectQuery = (SelectQuery)new SelectQueryImpl(Table.getTable("ResourceCredentialRel"));
            selectQuery.addJoin(new Join("ResourceCredentialRel", "CustomGroup", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
            // The customer check sits in the Credential join condition together with the
            // CREDENTIAL_ID link, so a UUID owned by another customer joins to nothing and the
            // result is false.
            final Criteria joinCriteria= new Criteria(Column.getColumn("ResourceCredentialRel", "CREDENTIAL_ID"),Column.getColumn("Credential", "CREDENTIAL_ID"),0).and(new Criteria(Column.getColumn("Credential","CUSTOMER_ID"),customerID,0));
            selectQuery.addJoin(new Join("ResourceCredentialRel", "Credential", joinCriteria, 2));
            
            // trim() lets a UUID with stray spaces still match the stored value; only the two
            // mapping columns are fetched because just the presence of a row matters.
            selectQuery.setCriteria(new Criteria(Column.getColumn("Credential", "CREDENTIAL_UUID"),credentialUUID.trim(),0));
            selectQuery.addSelectColumn(new Column("ResourceCredentialRel", "RESOURCE_ID"));
            selectQuery.addSelectColumn(new Column("ResourceCredentialRel", "CREDENTIAL_ID"));
           
            dataObject = SyMUtil.getPersistence().get(selectQuery);
            
            // Any row at all means mapped; an empty result and a null result both give false.
            if (dataObject != null && !dataObject.isEmpty()) {
                final Iterator iterator = dataObject.getRows("ResourceCredentialRel");
                if (iterator.hasNext()) {
                    return Boolean.TRUE;
                }
                return Boolean.FALSE;
            } else {
                return Boolean.FALSE;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "{0} :: Exception while checking if the "
                    + "credential UUID is mapped to resource or not: {1}", new Object[]{methodName, e});
        }
        return Boolean.FALSE;
    }
    
    //Method to add or update patch CredentialResource rel table
    public void addOrUpdatePatchCredentialToResourceRel(final Long credentialID, final List<Long> resourceID, final Long vendorType) {
        
        // Upserts one mapping row per listed resource for the credential: rows already present get
        // VENDOR and UPDATED_TIME refreshed, missing ones are created. Example: credential 7 with
        // resources [1, 2], where only (7, 1) exists, updates that row and inserts (7, 2) with the
        // vendor and the current time.
        final String methodName = "addOrUpdatePatchCredentialToResourceRel";
        try {            
            // Nothing is written for a null credential or a null or empty resource list; the
            // caller only sees a warning in the log.
            if (credentialID == null || resourceID == null || resourceID.isEmpty()) {
                logger.log(Level.WARNING,"{0} Credential ID/Resource ID is not available",new Object[] {"addOrUpdatePatchCredentialToResourceRel"});
                return;
            }
            
            // One query loads every existing row for this credential and any of the listed
            // resources, so the loop below decides insert versus update in memory instead of
            // querying once per resource.
            final Criteria criteria = new Criteria(
                    Column.getColumn("PatchCredentialToResourceRel", "CREDENTIAL_ID"),credentialID,0).and(new Criteria(Column.getColumn("PatchCredentialToResourceRel", "RESOURCE_ID"), resourceID.toArray(), 8));


            final DataObject updateDO = SyMUtil.getPersistence().get("PatchCredentialToResourceRel", criteria);
            // A separate object collects only new rows, so the add and the update below each touch
            // just their own rows.
            final DataObject insertDO = SyMUtil.getPersistence().constructDataObject();
            Row row = null;
            
            for(Long resID : resourceID)
            {
              // Picks the loaded row for this exact credential and resource pair; null means no
              // mapping exists yet for this resource.
              Criteria crt= new Criteria(Column.getColumn("PatchCredentialToResourceRel", "CREDENTIAL_ID"),credentialID,0).and(new Criteria(Column.getColumn("PatchCredentialToResourceRel", "RESOURCE_ID"), resID, 0));   
              row = updateDO.getRow("PatchCredentialToResourceRel", crt);

              if (row != null) {
                row.set("VENDOR", vendorType);
                // Each row gets its own System.currentTimeMillis() call, so times written in one
                // call can differ slightly.
                row.set("UPDATED_TIME", System.currentTimeMillis());
                updateDO.updateRow(row);
              }
              else {
                row= new Row("PatchCredentialToResourceRel");
                row.set("RESOURCE_ID", resID);
                row.set("CREDENTIAL_ID", credentialID);
                row.set("VENDOR", vendorType);
                row.set("UPDATED_TIME", System.currentTimeMillis());
                insertDO.addRow(row);
              }
            }
            // New rows are added before existing ones are updated, and each write runs only when
            // its object holds rows; any exception is caught below and nothing is thrown to the
            // caller.
            if (!insertDO.isEmpty()) {
              SyMUtil.getPersistence().add(insertDO);
            }
            if (!updateDO.isEmpty()) {
              SyMUtil.getPersistence().update(updateDO);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE,"{0} :: Exception while add/update credentialToResourceRel : {1}",new Object[] {  "addOrUpdatePatchCredentialToResourceRel",e});
        }
    }
    
    
    public Boolean deletePatchCredentialToResourceRel(final Long resourceID, final Long credentialID, final Long customerID) {
        
        // Removes the mapping of one credential to one resource, but only when that resource
        // belongs to the given customer, via the join on Resource and its CUSTOMER_ID. TRUE means
        // the delete ran, even if no row matched; FALSE follows only an exception.
        final String methodName = "deleteCredentialToResourceRel";
        try {
            final DeleteQuery deleteQuery = (DeleteQuery) new DeleteQueryImpl("PatchCredentialToResourceRel");
            deleteQuery.addJoin(
                    new Join("PatchCredentialToResourceRel", "Resource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
                
            deleteQuery.setCriteria(new Criteria(Column.getColumn("PatchCredentialToResourceRel", "RESOURCE_ID"), resourceID, 0)
                    .and(new Criteria(Column.getColumn("PatchCredentialToResourceRel", "CREDENTIAL_ID"),credentialID,0))
                    .and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0)));
            SyMUtil.getPersistence().delete(deleteQuery);
            return Boolean.TRUE;
        }catch (Exception e) {
            logger.log(Level.SEVERE,"{0} Exception occured while deleting entry in credentialToResourceRel table : {1}",new Object[] {methodName,e});
        }
       return Boolean.FALSE; 
    }
    
    // Returns the All Computers custom group ID of the customer, cached per customer
    public Long getAllComputerGroupID(Long customerID) {
        // Looks up the customer's All Computers group ID first in the patchBiosCacheMap entry of
        // OrgCache, a map with string keys and string values. On a miss it asks
        // CustomGroupingHandler, stores the answer and writes the whole map back. Returns -1 when
        // something throws before a value is found.
        final String methodName = "getAllComputerGroupID";
        Map<String,String> customerToCGCache = new HashMap<>();
        Long cgResourceID = -1L; 
        try {
            // Get the cache
            customerToCGCache = (Map) CacheAccess.getMapImpl().OrgCache.key("patchBiosCacheMap").get();
            if (customerToCGCache != null && customerToCGCache.containsKey(String.valueOf(customerID))) {
                // The cached value is a string and is parsed back; a map holding "12" -> "4501"
                // returns 4501 for customer 12 without touching the database.
                return Long.valueOf(customerToCGCache.get(String.valueOf(customerID)));
            }
            cgResourceID = CustomGroupingHandler.getAllManagedGroupResourceId(customerID,1);
            // No map cached yet, so a new one is started to hold this customer's entry.
            if (customerToCGCache == null) {
                customerToCGCache =  new HashMap();
            }
            // The map read above is changed in place and then set back in full, so entries for
            // other customers that were already in it are kept.
            customerToCGCache.put(String.valueOf(customerID), String.valueOf(cgResourceID));
            // Put it into the cache
            CacheAccess.getMapImpl().OrgCache.key("patchBiosCacheMap").set(customerToCGCache);
        }catch (Exception e) {
            logger.log(Level.SEVERE,"{0} Exception occured fetching ALl compute CG ID for cx: {1} : {2}",new Object[] {methodName,customerID,e});
        }
        return cgResourceID;
    }
    
    // delete the bios credential details from the database.
    public void deleteAllBiosCredentialDetails() {
        
        // Removes BIOS credential data in three separate calls: Credential rows of type 303, then
        // every row of ResourceCredentialRel and of PatchCredentialToResourceRel, since those two
        // deletes carry no criteria. If one call throws, the later ones are skipped and the error
        // is only logged.
        final String methodName = "deleteAllBiosCredentialDetails";
        DeleteQuery deleteQuery;
        try
        {
            // Delete BIOS credentials from CREDENTIAL TABLE
            Criteria credCriteria = new Criteria(Column.getColumn("Credential","CREDENTIAL_TYPE"), 303, 0);
            SyMUtil.getPersistence().delete(credCriteria);
            logger.log(Level.INFO,"Bios credentials deleted from CREDENTIAL table");
            
            // Delete BIOS credentials from RESOURCECREDENTIALREL TABLE
            deleteQuery = (DeleteQuery) new DeleteQueryImpl("ResourceCredentialRel");
            SyMUtil.getPersistence().delete(deleteQuery);
            logger.log(Level.INFO,"Bios credentials deleted from RESOURCECREDENTIALREL table");
            
            // Delete BIOS credentials from PATCHCREDENTIALTORESOURCEREL TABLE
            deleteQuery = (DeleteQuery) new DeleteQueryImpl("PatchCredentialToResourceRel");
            SyMUtil.getPersistence().delete(deleteQuery);
            logger.log(Level.INFO,"Bios credentials deleted from PATCHCREDENTIALTORESOURCEREL table");
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE,"{0} :: Exception while delete AllBiosCredential Details : {1}",new Object[]{methodName,e});
        }
        
    }
    
    public static Boolean isCustomGroupBIOSMapped(final Long customGroupID) {

        // Static, unlike most methods here. True when any ResourceCredentialRel row has this group
        // ID as its resource, with no check on credential type or customer; query errors are
        // logged and give false.
        final String methodName = "isCustomGroupBIOSMapped";
        final SelectQuery selectQuery;
        DataObject dataObject;
        try {
            selectQuery = (SelectQuery) new SelectQueryImpl(Table.getTable("ResourceCredentialRel"));
            selectQuery.addSelectColumn(new Column("ResourceCredentialRel", "CREDENTIAL_ID"));
            selectQuery.addSelectColumn(new Column("ResourceCredentialRel", "RESOURCE_ID"));
            selectQuery.setCriteria(new Criteria(new Column("ResourceCredentialRel", "RESOURCE_ID"),customGroupID, 0));
           
            dataObject = SyMUtil.getPersistence().get(selectQuery);
            if (dataObject != null && !dataObject.isEmpty()) {
                int size = dataObject.size("ResourceCredentialRel");
                if (size > 0) {
                    return Boolean.TRUE;
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "{0} :: Exception while checking if cg is BIOS Mapped : {1}",new Object[] { methodName, e });
        }
        return Boolean.FALSE;
    }
    
    // to check whether credential name exists for a customer or not
    public Boolean isCredentialNameExists(final String credentialName, final Long customerID) {
        
        // True when a credential of type 303 with exactly this name already exists for the
        // customer; query errors are logged and also give false.
        final String methodName = "isCredentialNameExists";
        final SelectQuery selectQuery;
        DataObject dataObject;
        try {
            selectQuery = (SelectQuery) new SelectQueryImpl(Table.getTable("Credential"));
            selectQuery.setCriteria(new Criteria(new Column("Credential", "CREDENTIAL_NAME"),credentialName, 0).and(new Criteria(new Column("Credential", "CREDENTIAL_TYPE"), 303, 0))
                    .and(new Criteria(new Column("Credential", "CUSTOMER_ID"), customerID, 0)));
            selectQuery.addSelectColumn(new Column("Credential", "CREDENTIAL_ID"));
            
            dataObject = SyMUtil.getPersistence().get(selectQuery);
            
            if (dataObject != null && !dataObject.isEmpty()) {
                final Iterator iterator = dataObject.getRows("Credential");
                if (iterator.hasNext()) {
                    return Boolean.TRUE;
                }              
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "{0} :: Exception while checking if credential Name {1} exist for customer: {2} : {3}",new Object[] { methodName,credentialName,customerID, e });
        }
        return Boolean.FALSE;
    }
    
    // to check if the DCUser is an admin or has the credential mapped to them
    public Boolean checkIsUserAuthorized(final DCUser dcUser, final Long credentialID) {
       
        // Admins pass without a query; other users need a UserCredentialMapping row pairing their
        // user ID with the credential. A null user throws inside the try, is logged, and yields
        // false.
        final String methodName = "checkIsUserAuthorized";
        final SelectQuery selectQuery;
        DataObject dataObject;
        try {
           
            if (dcUser.isAdminUser()) {
                return Boolean.TRUE;
            }
            selectQuery = (SelectQuery) new SelectQueryImpl(Table.getTable("UserCredentialMapping"));
            selectQuery.addSelectColumn(new Column("UserCredentialMapping", "USER_ID"));
            selectQuery.addSelectColumn(new Column("UserCredentialMapping", "CREDENTIAL_ID"));
            selectQuery.setCriteria(new Criteria(new Column("UserCredentialMapping", "CREDENTIAL_ID"),credentialID, 0).and(new Criteria(new Column("UserCredentialMapping", "USER_ID"), dcUser.getUserID(), 0)));
            
            dataObject = SyMUtil.getPersistence().get(selectQuery);         

            if (dataObject != null && !dataObject.isEmpty()) {
                final Iterator iterator = dataObject.getRows("UserCredentialMapping");
                if (iterator.hasNext()) {
                    return Boolean.TRUE;
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "{0} :: Exception while checking if user is authorized or not : {1}",new Object[] { methodName, e });
        }
        return Boolean.FALSE;
    }
    
    public void updatePatchBIOSScanData(final Long resourceID,final Integer protectedStatus) {
        
        // Writes the BIOS protection status onto the PatchMgmtOSInfo row of one resource, using a
        // single update query rather than loading the row first; failures are only logged.
        final String methodName = "populatePatchBIOSScanData";
        try {
            final UpdateQuery updateQuery = new UpdateQueryImpl("PatchMgmtOSInfo");
            updateQuery.setUpdateColumn("BIOS_PROTECTED_STATUS", protectedStatus);
            final Criteria criteria = new Criteria(new Column("PatchMgmtOSInfo", "RESOURCE_ID"), resourceID, 0);
            updateQuery.setCriteria(criteria);   
            SyMUtil.getPersistence().update(updateQuery);
            return;
        } catch (final Exception e) {
            logger.log(Level.SEVERE, "{0} :: Exception while populating Patch Bios Scan Data for Resource ID: {1}, Exception: {2}",new Object[] { methodName,resourceID,e });
        }
    }
    
     public List populateCGDetails(final List<Long> customGroupID) {

        // Builds one map per custom group among the given IDs, with keys id (a string), name,
        // image and category, for display. The join to CustomGroup drops IDs that are not custom
        // groups, and rows are sorted by name. A null list throws before the query, so an empty
        // list is returned.
        final String methodName = "populateCGDetails";
        final List customGroupDetails = new ArrayList();
        try{
            customGroupID.stream().mapToLong(Long::longValue).toArray();
            final SelectQuery query = (SelectQuery) new SelectQueryImpl(Table.getTable("Resource"));
            query.addJoin(new Join("Resource", "CustomGroup", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
            query.setCriteria(new Criteria(new Column("Resource", "RESOURCE_ID"), customGroupID.toArray(), 8));
            query.addSelectColumn(Column.getColumn("Resource", "NAME"));
            query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
            query.addSelectColumn(Column.getColumn("CustomGroup", "RESOURCE_ID"));
            query.addSelectColumn(Column.getColumn("CustomGroup", "GROUP_CATEGORY"));
            final SortColumn sortColumn = new SortColumn(Column.getColumn("Resource", "NAME"), true);
            query.addSortColumn(sortColumn);

            // Distinct keeps a group from being returned twice if the join repeats it.
            query.setDistinct(true);

            DataObject cgDO= SyMUtil.getPersistence().get(query);

            if (cgDO != null && !cgDO.isEmpty()) {
                // Walks the Resource rows and finds each one's CustomGroup row in the same
                // DataObject by ID to read its category.
                final Iterator iter = cgDO.getRows("Resource");
                while (iter.hasNext()) {
                    final Row resRow = (Row)iter.next();
                    final Long cgId = (Long) resRow.get("RESOURCE_ID");
                    final String cgName = (String)resRow.get("NAME");
                    final Row cgRow =cgDO.getRow("CustomGroup", new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), cgId, 0));
                    // If a row cannot be read, the exception ends the loop and the maps built so
                    // far are returned.
                    final int cgCategory = (int)cgRow.get("GROUP_CATEGORY");
                    final HashMap cgData = new HashMap();
                    cgData.put("id", String.valueOf(cgId));
                    cgData.put("name", cgName);

                    String image = "";
                    // Categories 1, 5, 2 and 10 each map to their own icon path; any other
                    // category keeps an empty image string. Example: category 2 yields
                    // /images/admin/customgroup/computer-dynamic.png.
                    if (cgCategory == 1) {
                        image = "/images/admin/customgroup/computer-static.png";
                    }
                    else if (cgCategory == 5) {
                        image = "/images/admin/customgroup/computer-unique.png";
                    }
                    else if (cgCategory == 2) {
                        image = "/images/admin/customgroup/computer-dynamic.png";
                    }
                    else if (cgCategory == 10) {
                        image = "/images/allcomputers.png";
                    }

                    cgData.put("image", image);
                    // Category goes in as an int, while id went in as a string.
                    cgData.put("category", (Object)cgCategory);
                    customGroupDetails.add(cgData);
                }
            }
          
        }
        catch (final Exception e) {
           
            logger.log(Level.SEVERE, "{0} :: Exception while populating Cg Details, Exception: {1}",new Object[] { methodName, e });
        }
        return customGroupDetails;
    }
    
    // to have the BIOS protected status count for system view
    public JSONObject fetchBiosSystemViewGraphData(final HashMap paramMap){
        // Counts managed Windows computers of the current customer per BIOS protection status and
        // returns them under three fixed keys. Every key starts at 0, so a status with no
        // computers, or a failed query, still reports 0. paramMap may narrow the count by
        // biosStatus, branchOffice and domain, all read as strings, where "-1" or "all" means no
        // filter.
        final String methodName = "getBiosSystemViewGraphData";
        final JSONObject chartData = new JSONObject();
        chartData.put("BIOS_PROTECTED_MAPPED", 0);
        chartData.put("BIOS_NOT_PROTECTED", 0);
        chartData.put("BIOS_PROTECTED_UNMAPPED", 0);
        final RelationalAPI relapi = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet dataSet = null;
        try {
            // The customer comes from CustomerInfoUtil, not from paramMap.
            final Long custID = CustomerInfoUtil.getInstance().getCustomerId();
            final SelectQuery selectQuery = (SelectQuery)new SelectQueryImpl(Table.getTable("ManagedComputer"));
            selectQuery.addJoin(new Join("ManagedComputer", "PatchMgmtOSInfo", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
            selectQuery.addJoin(new Join("ManagedComputer", "Resource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
            selectQuery.addJoin(new Join("ManagedComputer", "Computer",new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
            selectQuery.addSelectColumn(new Column("PatchMgmtOSInfo", "BIOS_PROTECTED_STATUS"));
            final Column biosProtectedStatusCount = new Column("PatchMgmtOSInfo", "BIOS_PROTECTED_STATUS").count();
            biosProtectedStatusCount.setColumnAlias("biosProtectedStatusCount");
            selectQuery.addSelectColumn(biosProtectedStatusCount);
            // Only computers whose MANAGED_STATUS is 61, owned by this customer and on the Windows
            // platform are counted.
            Criteria criteria = new Criteria(new Column("ManagedComputer", "MANAGED_STATUS"), 61, 0);
            criteria = criteria.and(new Criteria(new Column("Resource", "CUSTOMER_ID"), custID, 0));
            criteria = criteria.and(new Criteria(new Column("Computer", "OS_PLATFORM"), (Object) PatchBIOSCredentialsConstant.WINDOWS, 0));

            // biosStatus arrives as a string, and the default "-1" selects all three known
            // statuses. A numeric value such as "2" becomes 2L and filters on that one status; a
            // non-numeric value throws, is logged, and the zero counts are returned.
            final Long biosStatus = Long.valueOf((String) paramMap.getOrDefault("biosStatus", "-1"));
            if (biosStatus != null && ( biosStatus != -1L)) {
           
                criteria = criteria.and(new Criteria(new Column("PatchMgmtOSInfo", "BIOS_PROTECTED_STATUS" ), biosStatus, 0));
            } else {
                // Without a status filter the count still covers only the three known statuses, so
                // computers with any other value are left out.
                criteria = criteria.and(new Criteria(new Column("PatchMgmtOSInfo", "BIOS_PROTECTED_STATUS" ),
                        new Integer[] { PatchBIOSCredentialsConstant.BIOS_PROTECTED_MAPPED, PatchBIOSCredentialsConstant.BIOS_NOT_PROTECTED,  PatchBIOSCredentialsConstant.BIOS_PROTECTED_UNMAPPED }, 8));
            }

            // The BranchMemberResourceRel join is added only with a branch filter, so without one
            // computers outside any branch are still counted; the branch ID must parse as a long.
            final String branchOfficeID = (String) paramMap.getOrDefault("branchOffice", (Object) "all");
            if (branchOfficeID != null && !branchOfficeID.equals("all") ) {
                selectQuery.addJoin(new Join("ManagedComputer", "BranchMemberResourceRel", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
                criteria =criteria.and(new Criteria(new Column("BranchMemberResourceRel", "BRANCH_OFFICE_ID"), Long.valueOf(branchOfficeID), 0));
            }
            
            final String domainName = (String) paramMap.getOrDefault("domain", (Object) "all");
            if (domainName != null && !domainName.equals("all") ) {
                // The domain filter is an exact match on the NetBIOS domain name.
                criteria =criteria.and(new Criteria(new Column("Resource", "DOMAIN_NETBIOS_NAME"), domainName, 0));
            }

            selectQuery.setCriteria(criteria);
            // Grouping by status gives each result row one status and its count under the alias
            // set above.
            final List grpList = new ArrayList();
            grpList.add(Column.getColumn("PatchMgmtOSInfo", "BIOS_PROTECTED_STATUS"));
            final GroupByClause groupBy = new GroupByClause(grpList);
            selectQuery.setGroupByClause(groupBy);
            // Runs on a raw connection from RelationalAPI; the data set and the connection are
            // both closed in finally, data set first.
            conn = relapi.getConnection();
            dataSet = relapi.executeQuery(selectQuery, conn);
            while (dataSet.next()) {
                final Integer bios_status = (Integer) dataSet.getValue("BIOS_PROTECTED_STATUS");

                // Rows for statuses other than the three constants are skipped; each known status
                // overwrites its preset 0.
                if (bios_status.equals(PatchBIOSCredentialsConstant.BIOS_PROTECTED_MAPPED)) {
                    final int protectedMappedCount = (int) dataSet.getValue("biosProtectedStatusCount");
                    chartData.put ("BIOS_PROTECTED_MAPPED", protectedMappedCount);

                } else if (bios_status.equals(PatchBIOSCredentialsConstant.BIOS_NOT_PROTECTED)) {
                    final int notProtectedCount = (int) dataSet.getValue("biosProtectedStatusCount");
                    chartData.put("BIOS_NOT_PROTECTED", notProtectedCount);

                } else if (bios_status.equals(PatchBIOSCredentialsConstant.BIOS_PROTECTED_UNMAPPED)) {
                    final int notAvailableCount = (int) dataSet.getValue("biosProtectedStatusCount");
                    chartData.put("BIOS_PROTECTED_UNMAPPED", notAvailableCount);
                }     
        }
         }catch (final Exception e) {
            logger.log(Level.SEVERE,"{0} :: Exception while fetching Graph details for BIOS System view, Exception: {1}",new Object[]{methodName, e});

        } finally{
            // Closing errors are logged as warnings and do not change the counts returned.
            try {
                if (dataSet != null) {
                    dataSet.close();
                }
                if (conn != null) {
                    conn.close();
                }
            }catch (Exception e) {
                logger.log(Level.WARNING, "Exception while closing connection", e);
            }
        }
        return chartData;
    }
   
     public int fetchUnmappedSystemCount(Long techID) {
        // Counts distinct managed Windows computers of the current customer whose BIOS status is
        // the unmapped constant. A user without the All_Managed_Computer role only sees computers
        // mapped to their login ID. Returns 0 when anything throws.
        final String methodName = "fetchUnmappedSystemCount";
        int unmappedCount = 0;
        try {
            final Long custID = CustomerInfoUtil.getInstance().getCustomerId();
            final SelectQuery selectQuery = (SelectQuery)new SelectQueryImpl(Table.getTable("ManagedComputer"));
            selectQuery.addJoin(new Join("ManagedComputer", "PatchMgmtOSInfo", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
            selectQuery.addJoin(new Join("ManagedComputer", "Computer",new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
            selectQuery.addJoin(new Join("ManagedComputer", "Resource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
            // Counting distinct resource IDs keeps a computer from being counted twice if the
            // joins yield several rows for it.
            selectQuery.addSelectColumn(new Column("ManagedComputer", "RESOURCE_ID").count().distinct());
            Criteria criteria = (new Criteria(new Column("ManagedComputer", "MANAGED_STATUS"), 61, 0)).and(new Criteria(new Column("Resource", "CUSTOMER_ID"), custID, 0))
                    .and(new Criteria(new Column("Computer", "OS_PLATFORM"), PatchBIOSCredentialsConstant.WINDOWS, 0))
                    .and(new Criteria(new Column("PatchMgmtOSInfo", "BIOS_PROTECTED_STATUS"), PatchBIOSCredentialsConstant.BIOS_PROTECTED_UNMAPPED, 0));

            // The UserResourceMapping join and the LOGIN_ID criteria are added together, since the
            // criteria refers to that table and needs the join.
            if (!DCCoreUserHandler.isUserInRole(techID, "All_Managed_Computer")) {
                Join urmJoin = new Join("ManagedComputer", "UserResourceMapping", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2);
                Criteria techCrit = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), techID, 0);
                selectQuery.addJoin(urmJoin);
                criteria = criteria.and(techCrit);
            }
            selectQuery.setCriteria(criteria);
            unmappedCount = DBUtil.getRecordCount(selectQuery);

        } catch (Exception e) {
            logger.log(Level.SEVERE,"{0} :: Exception while fetching Graph details for UnmappedSystemCount, Exception: {1}",new Object[]{methodName, e});
        }
        return unmappedCount;
    }

    public Boolean isBiosEnabled() {
        // Reads the ENABLE_WIN_BIOS_UPDATES patch database setting and returns it as is.
        Boolean isBiosEnabled = PatchDBHandler.getPatchDBSettings("ENABLE_WIN_BIOS_UPDATES");
        return isBiosEnabled;
    }
    
    public Boolean checkBIOSApplicableOrNot() {
        // BIOS handling applies only outside the professional edition and with the setting on; the
        // edition check runs first, so the setting is not read for the professional edition.
        if(!LicenseProvider.getInstance().isProfessionalEdition() && isBiosEnabled()){
            return true;
        }else{
            return false;
        }
    }
}
