/*
 * Reads and updates patch-management tables through the framework's query and persistence APIs and
 * returns plain values, lists, maps or DataObjects to callers. Most methods are independent
 * single-query lookups that log failures and return a default such as null, "--", 0 or -1 instead
 * of throwing. A few methods chain together: addOrUpdateServerApplications compares, replaces and
 * republishes the server-application list, and storePathToDB records a download result and then
 * updates error codes, pending requests, collection times and the downloaded-patch report count.
 * getColumnValuesAsList and getEPMRecordCount are shared helpers used by several others. Instances
 * hold only loggers, so getInstance hands out a fresh object every time and no state is shared
 * between calls.
 */
package com.adventnet.sym.server.patch.epm;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.crawler.DBCrawlerSyncUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.patch.util.PatchCacheUtil;
import com.adventnet.sym.server.patch.util.PatchConfigUtil;
import com.adventnet.sym.server.patch.util.PatchDBUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.swpackage.util.SWPackageUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.softwaredeployment.api.v1.util.SWTemplateCreationUtil;
import com.me.devicemanagement.framework.server.cache.CacheAccess;
import com.me.devicemanagement.framework.server.common.ErrorCodeHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.orglock.FairLockImpAPI;
import com.me.devicemanagement.framework.server.orglock.FairLockInvocationHandler;
import com.me.devicemanagement.framework.server.util.UrlReplacementUtil;
import com.me.uems.patch_mgmt.common.factory.PatchAPIFactoryProvider;
import com.me.uems.patch_mgmt.upload.util.PatchUploadUtil;

import java.io.File;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class EPMPatchUtil
{
    
    /**
     * Patch-management log used by almost every method for warnings and failures.
     */
    private Logger logger = Logger.getLogger("PatchManagementLogger");
    /**
     * Separate log used only when storePathToDB reports a failed software package creation.
     */
    Logger swlogger = Logger.getLogger("SWDeploymentLogger");
    /**
     * Static key handed to FairLockInvocationHandler.execute so that every storePathToDB call uses
     * the same lock key.
     */
    private static final Integer STORE_PATH_DB_LOCK = new Integer(2);

    
    /**
     * Builds a new instance on each call; because the class keeps no per-instance data beyond
     * loggers, callers may freely create and discard instances.
     */
    public static EPMPatchUtil getInstance()
    {
        return new EPMPatchUtil();
    }


    /**
     * Private so that instances come only from getInstance.
     */
    private EPMPatchUtil(){}
    
    /**
     * Looks up Product by exact NAME and returns the PRODUCTID of the first matching row, or null
     * when no product has that name; persistence failures propagate as DataAccessException.
     */
    public Integer getProductId(String productName) throws DataAccessException
    {
        Criteria crt = new Criteria(Column.getColumn("Product", "NAME"), productName, QueryConstants.EQUAL);
        Persistence perAPI = ApiFactory.getEPMPersistence();
        DataObject dobj = perAPI.get("Product", crt);
        if (!dobj.isEmpty())
        {
            Row row = dobj.getFirstRow("Product");
            Integer productId = (Integer) row.get("PRODUCTID");
            return productId;
        }
        return null;
    }
    
    
    /**
     * Resolves a service pack ID by name; a null spName throws NullPointerException at the equals
     * call.
     */
    public Integer getServicePackId(String spName, Integer productID) throws DataAccessException
    {
        DataObject dobj = null;
        // The "--" name alone cannot pick one row, so that case is narrowed to service packs
        // listed in MSAvailableSP for the given product; any other name is looked up by name only
        // and productID is ignored.
        if(spName.equals("--"))
        {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("MSServicePack"));
            Join join = new Join("MSServicePack","MSAvailableSP",new String[] {"SERVICEPACKID"},new String[] {"SERVICEPACKID"},Join.INNER_JOIN);
            selectQuery.addJoin(join);
            Criteria crt = new Criteria(Column.getColumn("MSServicePack", "NAME"), spName, QueryConstants.EQUAL);
            Criteria crt1 = new Criteria(Column.getColumn("MSAvailableSP", "PRODUCTID"), productID, QueryConstants.EQUAL);
            selectQuery.addSelectColumn(Column.getColumn("MSServicePack", "*"));
            // Distinct rows, because the join can return the same service pack once per matching
            // MSAvailableSP row.
            selectQuery.setDistinct(true);
            selectQuery.setCriteria(crt.and(crt1));
            dobj = SyMUtil.getPersistence().get(selectQuery);
        } else {
            Criteria crt = new Criteria(Column.getColumn("MSServicePack", "NAME"), spName, QueryConstants.EQUAL);
            Persistence perAPI = ApiFactory.getEPMPersistence();
            dobj = perAPI.get("MSServicePack", crt);
        }
        
        
        // Either branch yields a DataObject; the first MSServicePack row wins when several share
        // the name.
        if (dobj != null && !dobj.isEmpty())
        {
            Row row = dobj.getFirstRow("MSServicePack");
            Integer spId = (Integer) row.get("SERVICEPACKID");
            return spId;
        }
        return null;
    }
    
    
    /**
     * Inverse of getProductId: PRODUCTID to NAME, null when the ID is unknown.
     */
    public String getProductName(Integer productId) throws DataAccessException
    {
        Criteria crt = new Criteria(Column.getColumn("Product", "PRODUCTID"), productId, QueryConstants.EQUAL);
        Persistence perAPI = ApiFactory.getEPMPersistence();
        DataObject dobj = perAPI.get("Product", crt);
        if (!dobj.isEmpty())
        {
            Row row = dobj.getFirstRow("Product");
            String name = (String) row.get("NAME");
            return name;
        }
        return null;
    }
    
    
    /**
     * @getProductName -
     *                 Method to retrieve the Product Names based on the Product IDs
     * @param productIds - the product IDs list
     * @return Map - containing the Map of product ID & its Name
     * @throws DataAccessException
     */
    public Map<Integer, String> getProductName(List<Integer> productIds) throws DataAccessException
    {
        // Result keys are only the IDs that exist in Product; requested IDs with no row are simply
        // absent from the map.
        Map<Integer, String> applicationNames = new HashMap<Integer, String>();
        Criteria crt = new Criteria(Column.getColumn("Product", "PRODUCTID"), productIds.toArray(new Integer[0]), QueryConstants.IN);
        Persistence perAPI = ApiFactory.getEPMPersistence();
        DataObject dobj = perAPI.get("Product", crt);
        
        Iterator itr = dobj.getRows("Product");
        while (itr.hasNext())
        {
            Row row = (Row) itr.next();
            Integer id = (Integer) row.get("PRODUCTID");
            String name = (String) row.get("NAME");
            applicationNames.put(id, name);
        }
        return applicationNames;
    }
    
    
    
    
    /**
     * Returns the SHORTNAME of the service pack with this ID, or null both when it is missing and
     * when the query fails, so callers cannot tell the two apart.
     */
    public String getSPShortName(Integer spId){
        try{
            Persistence perAPI = ApiFactory.getEPMPersistence();
            Criteria crt = new Criteria(Column.getColumn("MSServicePack", "SERVICEPACKID"), spId, QueryConstants.EQUAL);
            DataObject dobj = perAPI.get("MSServicePack", crt);
            if (dobj.isEmpty())
            {
                return null;
            }
            Row row = dobj.getFirstRow("MSServicePack");
            String spShortName = (String) row.get("SHORTNAME");
            return spShortName;
        } catch (Exception ex)
        {
            logger.log(Level.WARNING, "Exception : ", ex);
            return null;
        }
        
    }
    
    
    /**
     * Returns PATCHNAME for the patch ID, or null when missing or on any exception.
     */
    public String getPatchName(Long patchId){
        try{
            Criteria crt = new Criteria(Column.getColumn("Patch", "PATCHID"), patchId, QueryConstants.EQUAL);
            DataObject dobj = ApiFactory.getEPMPersistence().get("Patch", crt);
            if (dobj.isEmpty())
            {
                return null;
            }
            Row row = dobj.getFirstRow("Patch");
            String patchName = (String) row.get("PATCHNAME");
            return patchName;
        } catch (Exception ex)
        {
            logger.log(Level.WARNING, "Exception : ", ex);
            return null;
        }
        
    }
    
    /**
     * Method to retrieve the patches that the given patches depend on, queried in batches of 250
     * 
     * @param patchList - Patch IDs for which dependencies should be retrieved
     * @return ArrayList - the dependency patch IDs
     */
    public ArrayList getDependencyPatchesList(ArrayList patchList) throws Exception
    {
        // Results from all batches are appended in order; duplicates are removed only within a
        // batch by getColumnValuesAsList, so a dependency shared by patches in different batches
        // can appear more than once.
        ArrayList dependencyPatchesList = new ArrayList();
        // Batches are taken off a clone so the caller's list is left unchanged.
        ArrayList patchListClone = (ArrayList) patchList.clone();
        int size = 0;
        PatchConfigUtil patchConfig = new PatchConfigUtil();
        try{
            do
            {
                size = patchListClone.size();
                // Caps each query at 250 IDs; for 600 input IDs the loop runs three times with
                // batches of 250, 250 and 100, stopping when the clone is empty.
                if (size > 250)
                {
                    size = 250;
                }
                ArrayList patchesList = new ArrayList();
                for (int i = 0; i < size; i++)
                {
                    // Always takes index 0 and removes it, so the batch keeps the input order.
                    patchesList.add(patchListClone.get(0));
                    patchListClone.remove(0);
                }
                DataObject depPatchDO = patchConfig.getDependenciesPatchDO(patchesList);
                if (!depPatchDO.isEmpty())
                {
                    ArrayList depPatchesList = getInstance().getColumnValuesAsList(depPatchDO, "PatchDependencies", "DEPENDENCYPATCHID");
                    dependencyPatchesList.addAll(depPatchesList);
                }
            } while (patchListClone.size() > 0);
        } catch(Exception e)
        {
            logger.log(Level.WARNING, "Exception in getDependencyPatchesList : " + e);
        }
        return dependencyPatchesList;
    }
    
    
    
    
    
    
    /**
     * Returns the localized name of a severity: the I18N key from PMSeverity is passed to
     * I18N.getMsg. An unknown severity gives an empty string, while an exception leaves the result
     * null.
     */
    public String getSeverityName(Integer severity) {
        Criteria crit = null;
        Persistence persistence = null;
        String severityName = null;
        try {
            persistence = ApiFactory.getEPMPersistence();
            crit = new Criteria(Column.getColumn("PMSeverity", "SEVERITYID"), severity, QueryConstants.EQUAL);
            DataObject severityDO = persistence.get("PMSeverity", crit);
            if (severityDO.isEmpty()) {
                severityName = "";
            } else {
                Row severityRow = severityDO.getFirstRow("PMSeverity");
                severityName = I18N.getMsg(severityRow.get("I18N").toString(), new Object[0]);
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception : ", e);
        }
        return severityName;
    }
    
    
    /**
     * Counts PatchStoreLocation rows that match a PMPatchLocation row on both PATCHID and
     * LANGUAGEID with location TYPE 0; the count comes from the COUNT alias read by
     * getEPMRecordCount. Returns 0 on failure.
     */
    public Integer getDownloadPatchesCount()
    {
        Integer patchCount = 0;
	    try
	    {
	        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PatchStoreLocation"));
            Criteria JoinCrit1 = new Criteria(Column.getColumn("PatchStoreLocation","PATCHID"),Column.getColumn("PMPatchLocation","PATCHID"),QueryConstants.EQUAL);
            Criteria JoinCrit2 = new Criteria(Column.getColumn("PatchStoreLocation","LANGUAGEID"),Column.getColumn("PMPatchLocation","LANGUAGEID"),QueryConstants.EQUAL);
            // Both keys are needed in the join: a store row belongs to one patch in one language,
            // and joining on PATCHID alone would pair it with every language location of the patch
            // and inflate the count.
            Join join = new Join("PatchStoreLocation", "PMPatchLocation",JoinCrit1.and(JoinCrit2), Join.INNER_JOIN);
            selectQuery.addJoin(join);
            Column colCount = new Column(null, "*").count();
            colCount.setColumnAlias("COUNT");
            selectQuery.addSelectColumn(colCount);
            Criteria typeCriteria = new Criteria(Column.getColumn("PMPatchLocation","TYPE"),0,QueryConstants.EQUAL);
            selectQuery.setCriteria(typeCriteria);
	        patchCount = getEPMRecordCount(selectQuery);
        }catch (Exception ex)
        {
            logger.log(Level.WARNING, "Exception occured while getting the downloadedpatches count from Database due to : ", ex);
        }
	    return patchCount;
    }
    
    /**
     * Same count as getDownloadPatchesCount, restricted further to store rows whose STATUS_ID is
     * 223.
     */
    public Integer getDownloadFailedPatchesCount()
    {
        Integer patchCount = 0;
        try
        {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PatchStoreLocation"));
            Criteria JoinCrit1 = new Criteria(Column.getColumn("PatchStoreLocation","PATCHID"),Column.getColumn("PMPatchLocation","PATCHID"),QueryConstants.EQUAL);
            Criteria JoinCrit2 = new Criteria(Column.getColumn("PatchStoreLocation","LANGUAGEID"),Column.getColumn("PMPatchLocation","LANGUAGEID"),QueryConstants.EQUAL);
            Join join = new Join("PatchStoreLocation", "PMPatchLocation",JoinCrit1.and(JoinCrit2), Join.INNER_JOIN);
            selectQuery.addJoin(join);
            Column colCount = new Column(null, "*").count();
            colCount.setColumnAlias("COUNT");
            selectQuery.addSelectColumn(colCount);
            Criteria typeCriteria = new Criteria(Column.getColumn("PMPatchLocation","TYPE"),0,QueryConstants.EQUAL);
            Criteria statusCriteria = new Criteria(Column.getColumn("PatchStoreLocation","STATUS_ID"),223,QueryConstants.EQUAL);
            selectQuery.setCriteria(typeCriteria.and(statusCriteria));
            patchCount = getEPMRecordCount(selectQuery);
        }catch (Exception ex)
        {
            logger.log(Level.WARNING, "Exception occured while getting the downloadedpatches count from Database due to : ", ex);
        }
        return patchCount;
    }
    
    
    /**
     * Returns true when the patch is marked affected (AFFECTEDSTATUS 1) for at least one supported
     * product whose name matches one of the office-application patterns; false when none match or
     * the query fails.
     */
    public boolean isOfficePatchSelected(Long patchId){
        SelectQuery sq = new SelectQueryImpl(Table.getTable("DCSupportedApplications"));
        Join join1 = new Join("DCSupportedApplications", "Product", new String[] {"PRODUCTID"},
                new String[] {"PRODUCTID"}, Join.INNER_JOIN);
        Join join2 = new Join("Product", "PatchApplicableDetails", new String[] {"PRODUCTID"},
                new String[] {"PRODUCTID"}, Join.INNER_JOIN);
        sq.addJoin(join1);
        sq.addJoin(join2);
        
        Column col1 = Column.getColumn("DCSupportedApplications", "*");
        Column col2 = Column.getColumn("Product", "*");
        Column col3 = Column.getColumn("PatchApplicableDetails", "*");
        sq.addSelectColumn(col1);
        sq.addSelectColumn(col2);
        sq.addSelectColumn(col3);
        
        Criteria crt = new Criteria(Column.getColumn("Product", "NAME"),"Access*",QueryConstants.LIKE);
        Criteria searchCri2 = new Criteria(Column.getColumn("Product", "NAME"),"Excel*",QueryConstants.LIKE);
        Criteria searchCri3 = new Criteria(Column.getColumn("Product", "NAME"),"FrontPage*",QueryConstants.LIKE);
        Criteria searchCri4 = new Criteria(Column.getColumn("Product", "NAME"),"Office*",QueryConstants.LIKE);
        Criteria searchCri5 = new Criteria(Column.getColumn("Product", "NAME"),"PowerPoint*",QueryConstants.LIKE);
        Criteria searchCri6 = new Criteria(Column.getColumn("Product", "NAME"),"Word*",QueryConstants.LIKE);
        Criteria searchCri7 = new Criteria(Column.getColumn("Product", "NAME"),"Publisher*",QueryConstants.LIKE);
        Criteria searchCri8 = new Criteria(Column.getColumn("Product", "NAME"),"MS Excel*",QueryConstants.LIKE);
        Criteria searchCri9 = new Criteria(Column.getColumn("Product", "NAME"),"MS Word*",QueryConstants.LIKE);
        Criteria searchCri10 = new Criteria(Column.getColumn("Product", "NAME"),"Outlook*",QueryConstants.LIKE);
        Criteria searchCri11 = new Criteria(Column.getColumn("Product", "NAME"),"Outlook Express*",QueryConstants.NOT_LIKE);

        // The ten LIKE patterns are OR-ed together and the whole group is then AND-ed with the NOT
        // LIKE on "Outlook Express*", so a name such as "Outlook Express 6" is excluded even
        // though it matches "Outlook*".
        crt = crt.or(searchCri2).or(searchCri3).or(searchCri4).or(searchCri5).or(searchCri6).or(searchCri7).or(searchCri8).or(searchCri9).or(searchCri10).and(searchCri11);
        Criteria affCrit = new Criteria(Column.getColumn("PatchApplicableDetails","AFFECTEDSTATUS"),1,QueryConstants.EQUAL);
        crt = crt.and(affCrit);
        Criteria patchCrit = new Criteria(Column.getColumn("PatchApplicableDetails","PATCHID"),patchId,QueryConstants.EQUAL);
        crt = crt.and(patchCrit);
        sq.setCriteria(crt);
        try
        {
            Persistence persistence = ApiFactory.getEPMPersistence();
            DataObject dataObject = persistence.get(sq);
            if(dataObject.isEmpty()){
                return false;
            }
        } catch (Exception ex)
        {
            logger.log(Level.WARNING, "Exception in TaskDetails : ", ex);
            return false;
        }
        return true;
    }
    
    /**
     * Builds a comma-separated list of the localized language names the patch has locations for.
     * If any location uses LANGUAGEID 0 the method returns the full language list from
     * getLanguagesString instead. Returns null when the patch has no locations.
     */
    public String getLanguagesSupported(long patchId) throws DataAccessException, Exception{
       
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PMPatchLocation"));
        Join join = new Join("PMPatchLocation", "OSLanguage", new String[] {"LANGUAGEID"},
                new String[] {"LANGUAGEID"}, Join.INNER_JOIN);
        selectQuery.addJoin(join);
        selectQuery.addSelectColumn(Column.getColumn("PMPatchLocation","*"));
        selectQuery.addSelectColumn(Column.getColumn("OSLanguage","*"));
        Criteria criteria = new Criteria(Column.getColumn("PMPatchLocation", "PATCHID"), patchId, QueryConstants.EQUAL);
        selectQuery.setCriteria(criteria);
        
        Persistence perAPI = ApiFactory.getEPMPersistence();
        DataObject dobj = perAPI.get(selectQuery);
        Iterator it = dobj.getRows("OSLanguage");
        String languages = null;
        while(it.hasNext()){
            Row langRow = (Row)it.next();
            
            // Language 0 short-circuits the loop, so languages already collected are discarded in
            // favour of the complete list.
            if(((Integer)langRow.get("LANGUAGEID")).intValue()==0){
                return getLanguagesString();
            }else{
                // The first name starts the string and each later one is appended after ", ",
                // giving for example "English, German" for two locations.
                if(languages == null){
                    languages = I18N.getMsg((String)(langRow.get("I18N")), new Object[0]);
                }else{
                    languages = languages+", "+I18N.getMsg((String)(langRow.get("I18N")), new Object[0]);
                }
            }
        }
        return languages;
    }



    /**
     * Joins the localized names of every OSLanguage row except LANGUAGEID 0 into one
     * comma-separated string, taken from EPMDataProvider's language DataObject; null when that
     * DataObject is empty or contains only language 0.
     */
    public String getLanguagesString() throws DataAccessException, Exception
    {
        EPMDataProvider epm = EPMDataProvider.getInstance();
        DataObject obj = epm.getOSLanguagesDO();
        String languages = null;
        if (!obj.isEmpty())
        {
            Iterator i = obj.getRows("OSLanguage");
            while (i.hasNext())
            {
                Row r = (Row) i.next();
                // The first non-zero language starts the string; every later non-zero language is
                // appended, and language 0 rows fall through both branches without being added.
                if(languages == null &&((Integer)r.get("LANGUAGEID")).intValue() != 0){
                    languages = I18N.getMsg((String)r.get("I18N"), new Object[0]);
                    
                }else{
                    if(((Integer)r.get("LANGUAGEID")).intValue() != 0)
                    languages = languages +", "+ I18N.getMsg((String)r.get("I18N"), new Object[0]);
                }
            }
        }
        return languages;
    }
    
    /**
     * Resolves the vendor of a product by joining ProductDetails to Vendor on VENDORID; returns
     * the vendor NAME, or null when the product has no details row or the query fails.
     */
    public String getVendorName(Integer productId){
        String vendorName = null;
        try{
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ProductDetails"));
        Criteria criteria = new Criteria(Column.getColumn("ProductDetails", "PRODUCTID"),
                productId, QueryConstants.EQUAL);
        Join j = new Join("ProductDetails", "Vendor", new String[] { "VENDORID" },
                new String[] { "VENDORID" }, Join.INNER_JOIN);
        sq.addJoin(j);
        sq.setCriteria(criteria);
        sq.addSelectColumn(new Column("ProductDetails", "PRODUCTID"));
        sq.addSelectColumn(new Column("Vendor", "VENDORID"));
        sq.addSelectColumn(new Column("Vendor", "NAME"));
        DataObject productDO = ApiFactory.getEPMPersistence().get(sq);
        if (!productDO.isEmpty()) {
            Row productRow = productDO.getFirstRow("Vendor");
            vendorName = (String) productRow.get("NAME");
            
        }
        }
        
        catch(Exception ee){
            logger.log(Level.WARNING, "Exception in getVendorName : ",ee);
        }
        return vendorName;
    }
    
    /**
     * Returns ProductDetails.TYPE for the product, with -1 meaning that no row was found or the
     * lookup failed.
     */
    public Integer getProductType(Integer productId){
        Integer productType = -1;
        try{
        String tableName = "ProductDetails";
        Criteria criteria = new Criteria(Column.getColumn(tableName, "PRODUCTID"), productId, QueryConstants.EQUAL);
        DataObject productDO = ApiFactory.getEPMPersistence().get(tableName, criteria);
        if (!productDO.isEmpty()) {
            Row productRow = productDO.getFirstRow("ProductDetails");
            productType = (Integer) productRow.get("TYPE");
        }
        }
        catch(Exception ee){
            logger.log(Level.WARNING, "Exception in getProductType : ",ee);
        }
        return productType;
    }
    
    
    
    /**
     * Returns the localized name of the language; English is the default and also applies when the
     * lookup finds nothing, whereas persistence and I18N exceptions propagate to the caller.
     */
    public String getLangNameFromLangId(Integer langId) throws DataAccessException, Exception
    {
        String langName = "English";
        Criteria crt = new Criteria(Column.getColumn("OSLanguage", "LANGUAGEID"), langId, QueryConstants.EQUAL);
        Persistence perAPI = ApiFactory.getEPMPersistence();
        DataObject dobj = perAPI.get("OSLanguage", crt);
        if (!dobj.isEmpty())
        {
            Row row = dobj.getFirstRow("OSLanguage");
            langName = I18N.getMsg((String)row.get("I18N"), new Object[0]);
            return langName;
        }
        //if dobj is empty, English is returned by default
        return langName;
    }
    
    
    //This method used for adding the new Server Applications and Updating the Server Applications
    public void addOrUpdateServerApplications()
    {
        // The steps run only in this order: the configured list is compared with
        // DCServerApplications, the table is replaced, affected-patch statuses for those products
        // are removed, and the XML is generated last because generateServerApplicationsXML reads
        // the table that updateServerApplications has just rewritten.
        logger.log(Level.INFO, "Entered into addOrUpdateServerApplications");
        try
        {
           boolean isUpdateNeeded = false; //indicates whether the patches should be deleted or not due to server application changes.
           Integer[] productIDs = null;
           // A null or empty list from ServerApplications skips the comparison, leaving
           // isUpdateNeeded false, so nothing is changed.
           productIDs = EPMPatchUtil.getInstance().getEPMServerApplicationsList();
           if(productIDs!=null && productIDs.length>0){
               // isUpdateNeededForServerApps sorts productIDs in place, so the later steps receive
               // the IDs in ascending order.
               isUpdateNeeded = isUpdateNeededForServerApps(productIDs);
           }
           
           //Need to carry on only if the Server Applications are changed or newly added.
           if(isUpdateNeeded)
           {
               updateServerApplications(productIDs);
               deleteFromProductTable(productIDs);
               generateServerApplicationsXML();
           }
        }
        catch (Exception e)
        {
            logger.log(Level.WARNING, "Error occured while executing addOrUpdateServerApplications");
            e.printStackTrace();
        }
        logger.log(Level.INFO, "Finished executing addOrUpdateServerApplications");
    }
    
    /**
     * Removes the AffectedPatchStatus and DeclinedAffPatchStatus rows for every patch applicable
     * to the given products; nothing is deleted when no patches are found. Errors are printed and
     * swallowed, so a failure after the first delete leaves the second table untouched.
     */
    public void deleteFromProductTable(Integer[] productIDs)
    {
        try
        {
            Object[] patchIDs = getPatchIDsForProductIDs(productIDs);
            if(patchIDs!=null && patchIDs.length>0)
            {
                logger.log(Level.INFO,"The patch IDs that are going to be deleted due to server app restriction: " + Arrays.toString(patchIDs));
                Criteria crit = new Criteria(Column.getColumn("AffectedPatchStatus", "PATCH_ID"), patchIDs, QueryConstants.IN);
                DataAccess.delete(crit);
                Criteria crit2 = new Criteria(Column.getColumn("DeclinedAffPatchStatus", "PATCH_ID"), patchIDs, QueryConstants.IN);
                DataAccess.delete(crit2);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }
    
    /**
     * Collects PATCHID from every PatchApplicableDetails row for the products, one entry per row,
     * so a patch listed in several rows appears several times. An exception yields whatever was
     * collected, possibly an empty array; the result is never null.
     */
    public Object[] getPatchIDsForProductIDs(Integer[] productIDs)
    {
        ArrayList patchIDs = new ArrayList();
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("PatchApplicableDetails"));
            sq.addSelectColumn(com.adventnet.ds.query.Column.getColumn("PatchApplicableDetails", "*"));
            Criteria criteria = new Criteria(Column.getColumn("PatchApplicableDetails","PRODUCTID"),productIDs,QueryConstants.IN);
            sq.setCriteria(criteria);
            DataObject dataObject = SyMUtil.getPersistence().get(sq);
            if(!dataObject.isEmpty()){
                Iterator iterator = dataObject.getRows("PatchApplicableDetails");
                while(iterator.hasNext()){
                    Row row = (Row) iterator.next();
                    patchIDs.add((Long)row.get("PATCHID"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return patchIDs.toArray();
    }
    
    /**
     * Writes the current DCServerApplications rows to
     * client-data/patch-resources/server-applications.xml under the client data directory,
     * registers that file in the global metadata and regenerates the global metadata; nothing is
     * written when the DataObject could not be read.
     */
    public void generateServerApplicationsXML()
    {
        try {
            String filePath = DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + "client-data"+File.separator+"patch-resources"+File.separator+"server-applications.xml";
            DataObject dataObject = getServerApplicationsDO();
            if(dataObject != null){
                DCMetaDataUtil.getInstance().generateXML(dataObject, filePath, "server-applications");
                DCMetaDataUtil.getInstance().addOrUpdateGlobalMetaData("server-applications", 0, "server-applications.xml", "client-data/patch-resources", 10, 1);
                DCMetaDataUtil.getInstance().generateGlobalMetaData();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Reads every DCServerApplications row; returns null when the query throws, which callers
     * treat differently from an empty result.
     */
    public DataObject getServerApplicationsDO(){
        DataObject dataObject = null;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DCServerApplications"));
            selectQuery.addSelectColumn(Column.getColumn("DCServerApplications", "*"));
            dataObject = SyMUtil.getPersistence().get(selectQuery);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return dataObject;
    }
    
    /**
     * Replaces the DCServerApplications table: every existing row is deleted, one row per product
     * ID is inserted, and the cached server-application list is then set to the same IDs. An
     * exception after the delete leaves the table empty and the cache unchanged, since the cache
     * update is the last step.
     */
    public void updateServerApplications(Integer[] productIDs)
    {
        try {
                DataAccess.delete("DCServerApplications", (Criteria)null);
                
                DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
                for(Integer prodID : productIDs){
                    Row row = new Row("DCServerApplications");
                    row.set("PRODUCT_ID", prodID);
                    dataObject.addRow(row);
                }
                SyMUtil.getPersistence().add(dataObject);
                PatchCacheUtil.getInstance().setServerApplications(productIDs);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Casts each element to Integer; a non-Integer element or a null array throws inside the
     * stream, which is caught, and null is returned.
     */
    public Integer[] getIntegerArrayForObjectArray(Object[] array){
        Integer[] intArray = null;
        try {
            intArray = Arrays.stream(array).map(obj -> (Integer) obj).toArray(Integer[]::new);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return intArray;
    }
    
    /**
     * Used to Check whether the server Application details are changed or not 
     * @param productIDs - the current server application product IDs
     * @return boolean 
     */
    public boolean isUpdateNeededForServerApps(Integer[] productIDs){
        // Returns true when DCServerApplications is empty or unreadable, or when its set of
        // product IDs differs from the given one. If the table has rows but every PRODUCT_ID is
        // null, no comparison happens and the result stays false.
        boolean isUpdateNeeded = false;
        try {
            ArrayList<Integer> prodIDsInDB = new ArrayList<Integer>();
            DataObject dataObject = getServerApplicationsDO();
            if(dataObject!=null && !dataObject.isEmpty()){
                Iterator itr = dataObject.getRows("DCServerApplications");
                while(itr.hasNext()){
                    Row row = (Row) itr.next();
                    Integer prodID = (Integer) row.get("PRODUCT_ID");
                    if(prodID!=null){
                        prodIDsInDB.add(prodID);
                    }
                }
            }else{
                isUpdateNeeded = true;
            }
            
            if(prodIDsInDB.size()>0){
                Integer[] productsInDB = getIntegerArrayForObjectArray(prodIDsInDB.toArray());
                // Both arrays are sorted so the comparison ignores order: [5, 3] against stored
                // [3, 5] becomes [3, 5] against [3, 5] and gives false. This also sorts the
                // caller's array in place.
                Arrays.sort(productsInDB);
                Arrays.sort(productIDs);
                isUpdateNeeded = !Arrays.equals(productIDs, productsInDB);
            }
            
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return isUpdateNeeded;
    }
    
    
    
    
    
    /**
     * @param patchId patch id
     * @param languageId language id
     * @return the PMLOCATIONID of the patch location, or null if not found
     */
    public Long getPatchLocationId(Long patchId, Integer languageId)
    {
        // Returns the PMLOCATIONID for the patch in the given language, or null when no location
        // matches or the lookup throws.
        Long pmLocationId = null;
        Persistence persistence = ApiFactory.getEPMPersistence();
        try
        {
            Criteria patchIdCrit = new Criteria(Column.getColumn("PMPatchLocation", "PATCHID"), patchId, QueryConstants.EQUAL);
            Criteria langIdCrit = new Criteria(Column.getColumn("PMPatchLocation", "LANGUAGEID"), languageId, QueryConstants.EQUAL);
            DataObject pmLocationDO = persistence.get("PMPatchLocation", patchIdCrit.and(langIdCrit));
            if (!pmLocationDO.isEmpty())
            {
                Row locationRow = pmLocationDO.getFirstRow("PMPatchLocation");
                pmLocationId = (Long) locationRow.get("PMLOCATIONID");
            }
        }
        catch (Exception e)
        {
            logger.log(Level.WARNING, "Exception in getPatchLocationId : ", e);
        }
        return pmLocationId;
    }
    
    /**
     * Runs a query that selects an aggregate aliased COUNT and returns it as an int. Every row is
     * read and the last non-null value wins, so grouped queries yield only the final group's
     * count; no rows gives 0. A value that is not an Integer throws ClassCastException, and query
     * and SQL exceptions propagate unchanged.
     */
    public static int getEPMRecordCount(SelectQuery selectQuery) throws Exception
    {
        int recordCount = 0;
        try
        {
            final DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(selectQuery);
            while (ds.next())
            {
                final Object value = ds.getValue("COUNT");
                if (value != null)
                {
                    recordCount = (Integer) value;
                }
            }
            return recordCount;
        } catch (QueryConstructionException ex)
        {
            throw ex;
        } catch (SQLException ex)
        {
            throw ex;
        }
    }
    
    //This will get all patches count list
    public String getAllPatchesCount() throws Exception
    {
        
        // "NA" is returned in place of zero, so callers receive either a positive count as text or
        // "NA".
        String allPatchesCount = "NA";
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DCSupportedApplications"));
        Join join1 = new Join("DCSupportedApplications", "PatchApplicableDetails", new String[] {"PRODUCTID"},
                new String[] {"PRODUCTID"}, Join.INNER_JOIN);
        Join join2 = new Join("PatchApplicableDetails", "Patch", new String[] {"PATCHID"}, new String[] {"PATCHID"},
                Join.INNER_JOIN);
        Join join4 = new Join("Patch", "NewPatchInfo", new String[] {"PATCHID"}, new String[] {"PATCHID"},
                Join.LEFT_JOIN);
        Join join5 = new Join("Patch", "PatchDetails", new String[] {"PATCHID"}, new String[] {"PATCHID"},
                Join.LEFT_JOIN);
        Join join6 = new Join("PatchApplicableDetails", "PMPatchLocation", new String[] {"PATCHID"},
                new String[] {"PATCHID"}, Join.INNER_JOIN);
        // Left joins keep patches that have no NewPatchInfo, PatchDetails or store location; the
        // inner joins require a supported product, a location and a patch type.
        Join join7 = new Join("PMPatchLocation", "PatchStoreLocation", new String[] {"PATCHID"}, new String[] {"PATCHID"}, Join.LEFT_JOIN);
        Join join8 = new Join("PatchApplicableDetails", "PMPatchType", 
                new String[] {"PATCHID"},
                new String[] {"PATCHID"}, Join.INNER_JOIN);
        selectQuery.addJoin(join1);
        selectQuery.addJoin(join2);
        selectQuery.addJoin(join4);
        selectQuery.addJoin(join5);
        selectQuery.addJoin(join6);
        selectQuery.addJoin(join7);
        selectQuery.addJoin(join8);

        Criteria cri1 = new Criteria(Column.getColumn("PMPatchLocation", "TYPE"), 0, QueryConstants.EQUAL);
        Integer[] langIds = new Integer[2];
        langIds[0] = 0;
        langIds[1] = 1;
        // Only locations of TYPE 0 in languages 0 or 1 count, and only for patches marked affected
        // (AFFECTEDSTATUS 1).
        Criteria cri2 = cri1.and(Column.getColumn("PMPatchLocation", "LANGUAGEID"), langIds, QueryConstants.IN);
        Criteria cri3 = cri2.and(Column.getColumn("PatchApplicableDetails", "AFFECTEDSTATUS"), 1,
                QueryConstants.EQUAL);

        // EPMCriteriaProvider adds its patch-level conditions on top of the ones built here.
        cri3 = EPMCriteriaProvider.getInstance().setPatchDBCriteriaForPatch(cri3);
        selectQuery.setCriteria(cri3);
        Column col1 = new Column("Patch", "PATCHID");
        // The count is of distinct PATCHIDs because the joins repeat a patch for each matching
        // location, language and store row.
        col1 = col1.distinct();
        col1 = col1.count();
        selectQuery.addSelectColumn(col1);
        // The alias is set after the column is added; the query keeps the same Column object, so
        // getEPMRecordCount can still find it as COUNT.
        col1.setColumnAlias("COUNT");        
        int patchCount = getEPMRecordCount(selectQuery);
        if(patchCount>0)
        {
            allPatchesCount = String.valueOf(patchCount);
        }
        return allPatchesCount;
    }

    //This will get new patches count list
    public String getNewPatchesCount() throws Exception
    {
        // Reuses the new-patch query from EPMQueryProvider and replaces its select list with a
        // single distinct count of NewPatchInfo.PATCHID; returns "NA" when the count is zero.
        SelectQuery query = new EPMQueryProvider().getNewPatchQuery();
        String newPatchCount = "NA";
        List selectColumns = query.getSelectColumns();
        int selectColumnsSize = selectColumns.size();
        // Columns are removed by index from the last to the first, so each removal leaves the
        // indices still to be removed valid.
        while (selectColumnsSize > 0)
        {
            selectColumnsSize--;
            query.removeSelectColumn(selectColumnsSize);
        }
        Column col1 = new Column("NewPatchInfo", "PATCHID");
        col1 = col1.distinct();
        col1 = col1.count();
        col1.setColumnAlias("COUNT");
        query.addSelectColumn(col1);
        int patchCount = getEPMRecordCount(query);
        if(patchCount>0)
        {
            newPatchCount = String.valueOf(patchCount);
        }
        return newPatchCount;
    }
    
    /**
     * Returns PATCHNAME from the location plus CHECKSUM, CHECKSUM_TYPE and ISVALREQUIRED from its
     * extension row for one patch and language. The map is empty when no location exists, and if
     * reading any value throws, the keys already put stay in the map and the error is logged.
     */
    public HashMap<String, String> getCheckSumAndTypeFromPMPatchLocationExtn(Long patchId, Integer langId){
        HashMap<String, String> checksum = new HashMap<>();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PMPatchLocation"));
            // Left join, so a location without an extension row is still found by the query.
            Join Join1 = new Join("PMPatchLocation", "PMPatchLocationExtn", new String[]{"PMLOCATIONID"}, new String[]{"PMLOCATIONID"}, Join.LEFT_JOIN);
            selectQuery.addJoin(Join1);
            Column pmpatchlocCol = Column.getColumn("PMPatchLocation", "*");
            Column pmpatchlocExtnCol = Column.getColumn("PMPatchLocationExtn", "*");
            selectQuery.addSelectColumn(pmpatchlocCol);
            selectQuery.addSelectColumn(pmpatchlocExtnCol);
            Criteria crt = new Criteria(Column.getColumn("PMPatchLocation","PATCHID"),patchId,QueryConstants.EQUAL);
            Criteria crt1 = new Criteria(Column.getColumn("PMPatchLocation","LANGUAGEID"),langId,QueryConstants.EQUAL);
            selectQuery.setCriteria(crt.and(crt1));
            DataObject dobj = ApiFactory.getEPMPersistence().get(selectQuery);
            if(!dobj.isEmpty()){
                checksum.put("PATCHNAME",dobj.getFirstRow("PMPatchLocation").get("PATCHNAME").toString());
                Row row = dobj.getFirstRow("PMPatchLocationExtn");
                checksum.put("CHECKSUM", (String) row.get("CHECKSUM"));
                checksum.put("CHECKSUM_TYPE", (String) row.get("CHECKSUM_TYPE"));
                checksum.put("ISVALREQUIRED", row.get("ISVALREQUIRED").toString());
            }
        }
        catch (Exception e) {
            logger.log(Level.WARNING, "Exception in getting check sum from PMPatchLocationExtn : {0}", e.getMessage());
        }
        return checksum;
    }
    
    /*
     * Returns the PackageInfo details (package name, URL and flavor) for the given package id.
     * An empty table is returned when no PackageInfo entry exists.
     * */
    public Hashtable getPacDetails(Object patchID)
    {
        // HashTable does not accept null values, so a row with a null PACKAGE_NAME, URL or
        // FLAVOR_ID throws partway; the exception is printed and the table is returned holding
        // only the keys put before it.
        SelectQuery  selectQuery = null;  
        Criteria criteria = null;
        String path = null;
        Hashtable pacDetails = new Hashtable();

       selectQuery = new SelectQueryImpl(new Table("PackageInfo"));
       selectQuery.addSelectColumn(Column.getColumn("PackageInfo", "*"));
       criteria = new Criteria(Column.getColumn("PackageInfo", "PACKAGE_ID"), patchID, QueryConstants.EQUAL);
       selectQuery.setCriteria(criteria);
       try{
          DataObject dobj = PatchAPIFactoryProvider.getEPMDataAccess().get(selectQuery);
          if(!dobj.isEmpty()){
              logger.log(Level.FINE,"DataObject to get Path for patch is::" + dobj );
              Row row = dobj.getFirstRow("PackageInfo");
              if(row!=null)
              {
                  pacDetails.put("PACKAGE_NAME",(String) row.get("PACKAGE_NAME"));
                  pacDetails.put("URL",(String) row.get("URL"));
                  pacDetails.put("FLAVOR_ID",(Integer) row.get("FLAVOR_ID"));

                  logger.log(Level.INFO,"The Download Url for the Patch :" + patchID + " is :" + path );
              }
          }

       }catch(Exception e){
         e.printStackTrace();
       }
       return pacDetails;
    }
    
    /**
     * Returns the PATCHNAME of the patch's location in the given language, or null when there is
     * none or the query fails; the join to Patch only requires that the patch row exists.
     */
    public String getDownloadPatchName(Object patchID, Integer languageId)
    {
        SelectQuery  selectQuery = null;  
        Criteria criteria = null;
        String patchName = null;
       selectQuery = new SelectQueryImpl(new Table("PMPatchLocation"));
       Join join = new Join("PMPatchLocation", "Patch", new String[] {"PATCHID"},
               new String[] {"PATCHID"}, Join.INNER_JOIN); 
       selectQuery.addSelectColumn(Column.getColumn("PMPatchLocation", "*"));
       selectQuery.addSelectColumn(Column.getColumn("Patch", "PATCHID"));
       Criteria criteria1 = new Criteria(Column.getColumn("PMPatchLocation", "PATCHID"), patchID, QueryConstants.EQUAL);
       Criteria criteria2 = new Criteria(Column.getColumn("PMPatchLocation", "LANGUAGEID"), languageId, QueryConstants.EQUAL);
       criteria=criteria1.and(criteria2);
       selectQuery.addJoin(join); 
       selectQuery.setCriteria(criteria);
       try{
          DataObject dobj = PatchAPIFactoryProvider.getEPMDataAccess().get(selectQuery);
          if(!dobj.isEmpty()){
              logger.log(Level.FINE,"DataObject to get patchName for patch is::" + dobj );
              Row row = dobj.getFirstRow("PMPatchLocation");
              //As it implements the Downloaded patch, join fired wouldn't return duplicates
              //Else have to return List
              if(row!=null)
              {
                  patchName = row.get("PATCHNAME").toString();
              }
              logger.log(Level.INFO,"The patchName for the Patch :" + patchID + " is :" + patchName );
          }
            
       }catch(Exception ex){
           logger.log(Level.WARNING, "Exception occured while retrieving the download patch Name from database ",ex);
       }
       return patchName;
    }

    /**
     * Records the outcome of downloading a patch file for one language: inserts or updates its
     * store-location row, maps remarks, maintains the retry count and the download error code, and
     * then updates pending requests, collection download times, software packages and the
     * downloaded-patch report. The whole body runs inside FairLockInvocationHandler.execute under
     * STORE_PATH_DB_LOCK. Exceptions from the body are logged and not rethrown.
     */
    public void storePathToDB(final Object patchId, final Integer languageId, final Long fileSize, final String webPathUrl, final String storeFilePath, final String status, final Integer statusId, final boolean isPatch, final String remarksInput, final Object remarksArgsInput, final int errorCode, final boolean isFromSW, final Long userId, final Long customerId) {
        try {
            final FairLockImpAPI fairLockImpAPI = object -> {
                    String remarks = remarksInput;
                    Object remarksArgs = remarksArgsInput;
                    final Persistence persistenceAPI = ApiFactory.getEPMPersistence();
                    String tableName = null;
                    String referenceKey = null;
                    String sizeColumn = null;
                    Criteria crt = null;
                    Criteria crt1 = null;
                    String errorCodeTable = null;
                    String errorCodeRefKey = null;
                    Criteria erroCodeCrt = null;
                    Criteria erroCodeCrt1 = null;
                    
                    Boolean isUpdateReq = Boolean.FALSE;
                    // Table, key and criteria are chosen only for patches; every later step that
                    // uses tableName or errorCodeTable depends on this branch having run.
                    if (isPatch) {
                        tableName = "PatchStoreLocation";
                        referenceKey = "PATCHID";
                        sizeColumn = "PATCH_SIZE";
                        crt1 = new Criteria(Column.getColumn(tableName, referenceKey), (Long)patchId, QueryConstants.EQUAL);
                        errorCodeTable = "PatchDownloadToErrCode";
                        errorCodeRefKey = "PATCHID";
                        erroCodeCrt1 = new Criteria(Column.getColumn(errorCodeTable, errorCodeRefKey), (Long)patchId, QueryConstants.EQUAL);
                    }

                    final Long currentTime = System.currentTimeMillis();
                    final Criteria crt2 = new Criteria(Column.getColumn(tableName, "LANGUAGEID"), (Object)languageId, QueryConstants.EQUAL);
                    
                    if (crt1 != null) {
                        crt = crt1.and(crt2);
                    } else {
                        crt = crt2;
                    }
                    DataObject dobj = persistenceAPI.get(tableName, crt);
                    // map known download exceptions to their remark keys
                    if (remarks != null && errorCode == 5007) {
                        if (remarks.equals("java.io.EOFException")) {
                            remarks = "dc.patch.download.Download_Failed_eof_exception";
                            remarksArgs = null;
                        }
                        else if (remarks.equals("java.net.SocketTimeoutException") || remarks.equals("java.net.ConnectException") || remarks.equals("java.net.ProtocolException") || remarks.equals("java.net.SocketException")) {
                            remarks = "dc.patch.download.Download_Failed_firewall_exception";
                            remarksArgs = null;
                        }
                        else if (remarks.equals("java.net.UnknownHostException")) {
                            remarks = I18N.getMsg("dc.patch.download.Download_Failed_firewall_exception", new Object[0]);
                            remarksArgs = null;
                        }
                        else if (remarks.trim().isEmpty()) {
                            remarks = "dc.patch.download.Download_Failed_contact_support";
                            remarksArgs = null;
                        }
                    }
                    
                    String urlLinked=null;
                    // For status 223 the patch location is checked for a linked how-to URL; a
                    // non-empty URL replaces whatever remark was computed above with the
                    // manual-upload key.
                    if(statusId==223)
                    {
                        Long pmLocationId = getPatchLocationId((Long)patchId, languageId);
                        urlLinked = new PatchUploadUtil().isHowToURLLinkedForPatch(pmLocationId);
                    }
                    
                    if((urlLinked!=null && !urlLinked.equals("")) ){   
                        remarks="dc.patch.download.patch_requires_manual_upload";
                        remarksArgs=null;
                     }
                
                    // First result for this patch and language: a new row is inserted with the
                    // download time set to now.
                    if (dobj.isEmpty()) {
                        dobj = persistenceAPI.constructDataObject();
                        final Row storeLocationRow = new Row(tableName);
                        storeLocationRow.set(referenceKey, patchId);
                        storeLocationRow.set(sizeColumn, (Object)fileSize);
                        storeLocationRow.set("LANGUAGEID", (Object)languageId);
                        storeLocationRow.set("WEBPATH", (Object)webPathUrl);
                        storeLocationRow.set("STOREPATH", (Object)storeFilePath);
                        storeLocationRow.set("STATUS", (Object)status);
                        storeLocationRow.set("STATUS_ID", (Object)statusId);
                        storeLocationRow.set("DOWNLOAD_TIME", (Object)currentTime);
                        // setting default remarks for all the successful cases
                        if (statusId != 223 && statusId != 246 && statusId != 220 && statusId != 224)
                        {
                            remarks = "dc.patch.download.Successfully_Downloaded";
                        }
                        if (remarks != null) {
                            storeLocationRow.set("REMARKS", (Object)remarks);
                            storeLocationRow.set("REMARKS_ARGS", remarksArgs);
                        }
                        // A new row starts with a retry count of 1 for status 223 and 0 for every
                        // other status.
                        if(statusId != 223)
                        {
                            storeLocationRow.set("RETRY_COUNT", (Object)0);
                        }
                        else
                        {
                            storeLocationRow.set("RETRY_COUNT", (Object)1);
                        }
                        dobj.addRow(storeLocationRow);
                        persistenceAPI.add(dobj);
                    }
                    else {
                        // An existing row keeps its last status, time and retry count for the
                        // decisions below before being overwritten.
                        final Row storeLocationRow = dobj.getRow(tableName);
                        final String lastStatus = (String)storeLocationRow.get("STATUS");
                        final Long lastdownloadTime = (Long)storeLocationRow.get("DOWNLOAD_TIME");
                        final int lastRetryCount = (int)storeLocationRow.get("RETRY_COUNT");
                        storeLocationRow.set(sizeColumn, (Object)fileSize);
                        storeLocationRow.set("WEBPATH", (Object)webPathUrl);
                        storeLocationRow.set("STOREPATH", (Object)storeFilePath);
                        storeLocationRow.set("STATUS", (Object)status);
                        storeLocationRow.set("STATUS_ID", (Object)statusId);
                        //if last status is failed or no download time was recorded, then update time
                        if(lastStatus.equalsIgnoreCase("DLOAD_FAILED")||lastdownloadTime==-1) {
                            storeLocationRow.set("DOWNLOAD_TIME", (Object)currentTime);
                        }
                        //update the download time unless the patch was already available
                        if(!"desktopcentral.server.patchmgmt.patch_already_available".equalsIgnoreCase(remarks)) {
                            // setting download time
                            storeLocationRow.set("DOWNLOAD_TIME", (Object)currentTime);
                        }
                        if (remarks != null) {
                            storeLocationRow.set("REMARKS", (Object)remarks);
                            storeLocationRow.set("REMARKS_ARGS", remarksArgs);
                        }
                        // Retry count rules for an existing row: status 220 leaves it alone,
                        // status 223 adds one up to a cap of 3 (2 becomes 3, 3 stays 3), and any
                        // other status resets it to 0.
                        if(statusId != 220)
                        {
                            if(statusId != 223)
                            {
                                storeLocationRow.set("RETRY_COUNT", (Object)0);
                            }
                            else if(lastRetryCount < 3)
                            {
                                storeLocationRow.set("RETRY_COUNT", (Object)(lastRetryCount+1));
                            }
                        }
                        dobj.updateRow(storeLocationRow);
                        persistenceAPI.update(dobj);
                    }
                    // For software-package downloads, any status other than 220 finishes the
                    // template: 223 marks creation failed, and anything else marks it successful
                    // and records the package details with the stored file path.
                    if (isFromSW && statusId != 220) {
                        if (statusId != 223) {
                            SWTemplateCreationUtil.updateCreationStatus((Long)patchId, 0, 1, "Download Success");
                            SWPackageUtil.getInstance().addOrUpdateSWPacakgeDetails((Long)patchId, userId, storeFilePath, customerId);
                        }
                        else {
                            EPMPatchUtil.this.swlogger.log(Level.WARNING, " !!!!!--  PACKAGE CREATION FAILED --!!!!!");
                            SWTemplateCreationUtil.updateCreationStatus((Long)patchId, 2, 2, "Failed");
                        }
                    }
                    
                    // Status 221 propagates this file size and time to other store rows with the
                    // same web path, via updatePatchStoreLocation.
                    if(statusId==221)
                    {
                        updatePatchStoreLocation(webPathUrl, fileSize, currentTime);
                    }
                    
                    Criteria errorCodeCrt2 = new Criteria(Column.getColumn(errorCodeTable, "LANGUAGEID"), languageId, QueryConstants.EQUAL);
                    if(erroCodeCrt1!=null){
                        erroCodeCrt = erroCodeCrt1.and(errorCodeCrt2);
                    }
                    else{
                        erroCodeCrt = errorCodeCrt2;
                    }
                    
                    // Error code handling: status 221 or error code 0 deletes the stored code for
                    // this patch and language; error code 5007 under any other status leaves the
                    // stored code untouched; any other non-zero code is inserted or overwritten.
                    if(statusId!=221 && errorCode!=0){
                        if(errorCode!=5007){
                            DataObject errorCodeDO = persistenceAPI.get(errorCodeTable, erroCodeCrt);
                            if(errorCodeDO.isEmpty()){
                                errorCodeDO = persistenceAPI.constructDataObject();
                                Row errorCodeRow = new Row(errorCodeTable);
                                errorCodeRow.set(errorCodeRefKey, patchId);
                                errorCodeRow.set("LANGUAGEID", languageId);
                                errorCodeRow.set("ERROR_CODE", errorCode);
                                errorCodeDO.addRow(errorCodeRow);
                                persistenceAPI.add(errorCodeDO);
                            }
                            else{
                                Row errorCodeRow = errorCodeDO.getRow(errorCodeTable);
                                errorCodeRow.set("ERROR_CODE", errorCode);
                                errorCodeDO.updateRow(errorCodeRow);
                                persistenceAPI.update(errorCodeDO);
                            }
                        }
                    }
                    else{
                        DataAccess.delete(erroCodeCrt);
                    }
                    
                    //remove the patch from the PatchDownloadRequest table
                    Criteria delCrit = new Criteria(Column.getColumn("PatchDownloadRequest", "PATCHID"), (Long)patchId, QueryConstants.EQUAL);
                    SyMUtil.getPersistence().delete(delCrit);
                    
                    // Except for status 223, collections containing the patch get DOWNLOADED_TIME
                    // set in seconds since the epoch, stored as an int.
                    if(statusId!=223){
                        UpdateQuery updateQuery = new UpdateQueryImpl("CollectionToPatch");
                        final Criteria criteria = new Criteria(Column.getColumn("CollectionToPatch", "PATCHID"), patchId, QueryConstants.EQUAL);
                        updateQuery.setCriteria(criteria);
                        updateQuery.setUpdateColumn("DOWNLOADED_TIME", (Object)(int)(currentTime / 1000L));
                        SyMUtil.getPersistence().update(updateQuery);
                    }
                    // The downloaded-patch count is recomputed after the row change so the report
                    // parameter includes this download.
                    if (isPatch) {
                        final Integer downlCount = getDownloadPatchesCount();
                        PatchUtil.getInstance().updatePatchReportParameter("DOWNLOADED_PATCHES", downlCount.toString());
                    }
                    return null;
            };
            FairLockInvocationHandler.execute(STORE_PATH_DB_LOCK, fairLockImpAPI);
        }
        catch (Exception ex) {
            logger.log(Level.WARNING, "Exception occured while persisting the data to database ", ex);
        }
    }
    
    /**
     * Brings every store row that shares the web path and has status 221 to the given size and
     * time; rows already at that size are excluded, so only rows with a different size change.
     */
    public void updatePatchStoreLocation(String webPathUrl, Long fileSize, Long currentTime)
    {
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl("PatchStoreLocation");
            Criteria criteria = new Criteria(Column.getColumn("PatchStoreLocation", "WEBPATH"), webPathUrl, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("PatchStoreLocation", "STATUS_ID"), 221, QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("PatchStoreLocation", "PATCH_SIZE"), fileSize, QueryConstants.NOT_EQUAL));
            updateQuery.setCriteria(criteria);
            updateQuery.setUpdateColumn("PATCH_SIZE", fileSize);
            updateQuery.setUpdateColumn("DOWNLOAD_TIME", currentTime);
            SyMUtil.getPersistence().update(updateQuery);
            
        }
        catch (Exception e) {
            e.printStackTrace();
       }
       
    }
        
        /**
         * Returns true when more than one distinct BODownloadStatus row in the remote office
         * covers the file through PatchToDepFiles on both PATCHID and LANGUAGEID. A count of
         * exactly one, an empty result or an exception gives false.
         */
        public boolean fileHasOtherDSStoreEntries(long fileId, long remoteOfficeID) throws DataAccessException {
        	Connection conn = null;
        	DataSet ds = null;
        	try{
        	//SELECT COUNT(*) FROM BODownloadStatus
        	//INNER JOIN PatchToDepFiles
        	//ON BODownloadStatus.PATCHID = PatchToDepFiles.PATCHID AND
            //BODownloadStatus.LANGUAGEID = PatchToDepFiles.LANGUAGEID
        	//WHERE PatchToDepFiles.FILE_ID = <fileId> AND BODownloadStatus.BRANCH_OFFICE_ID = <remoteOfficeID>;
        	SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("BODownloadStatus"));
            selectQuery.addJoin(new Join("BODownloadStatus","PatchToDepFiles",new String[]{"PATCHID","LANGUAGEID"},new String[]{"PATCHID","LANGUAGEID"},Join.INNER_JOIN));
            selectQuery.addSelectColumn(new Column("BODownloadStatus","*").distinct().count());
            Criteria fileCrit = new Criteria(Column.getColumn("PatchToDepFiles","FILE_ID"), fileId, QueryConstants.EQUAL);
            Criteria roCrit = new Criteria(Column.getColumn("BODownloadStatus","BRANCH_OFFICE_ID"), remoteOfficeID, QueryConstants.EQUAL);
            selectQuery.setCriteria(fileCrit.and(roCrit));
            conn  = RelationalAPI.getInstance().getConnection();
            ds = RelationalAPI.getInstance().executeQuery(selectQuery, conn);
            while(ds.next()){
            	 // The query selects only the count, so the value is read by position 1 rather
            	 // than by alias.
            	 int patchCount = (int)ds.getValue(1);
            	 if(patchCount>1){
            		 logger.log(Level.INFO, "There are other downloaded patches for this file in this remote office!");
            		 return true;
            	 }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
        	try {
	        	if(ds!=null){
	        		ds.close();
	        	}
	        	if(conn!=null){
	        		conn.close();
	        	}
        	}catch(Exception e){
        		logger.log(Level.SEVERE, "Exception when fetching patches-files entries for cleanup!", e);
        	}
        }
        	return false;
        }
        
	 /**
	  * Returns the FILE_ID linked to the patch and language, or 0 when no PatchToDepFiles row
	  * exists; persistence errors propagate.
	  */
	 public Long getFileIdForPatch(long patchId, long languageId) throws DataAccessException {
			Long fileId = 0L;
			//Select * from PatchToDepFiles where PATCHID and LANGUAGEID
	        Criteria crit1 = new Criteria(Column.getColumn("PatchToDepFiles", "PATCHID"),(patchId), QueryConstants.EQUAL);
	        Criteria crit2 = new Criteria(Column.getColumn("PatchToDepFiles", "LANGUAGEID"),(languageId), QueryConstants.EQUAL);
	           
	        DataObject dataObject = DataAccess.get("PatchToDepFiles",(crit1.and(crit2)));
			if (dataObject != null && !dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow("PatchToDepFiles");
				fileId = ((Long) row.get("FILE_ID")).longValue();
			}
			return fileId;
		}
        
        /**
         * Counts non-superseded patches of a supported patch type among patchIds; 0 is also
         * returned on failure.
         */
        public Integer getPatchCountForProduct(Object[] patchIds, int statusId, Integer productId,  Integer servicePackId){
       
            Integer count = 0;
            Criteria cri = null;
            try {
                // A null patchIds array is compared with EQUAL instead of IN, since IN needs an
                // array.
                if(patchIds != null)
                {
                    cri = new Criteria(Column.getColumn("Patch", "PATCHID"), patchIds, QueryConstants.IN);
                }
                else
                {
                    cri = new Criteria(Column.getColumn("Patch", "PATCHID"), patchIds, QueryConstants.EQUAL);
                }

                SelectQuery sq = new SelectQueryImpl(Table.getTable("Patch"));
                Column patchIdCol = Column.getColumn("Patch", "PATCHID").count();
                patchIdCol.setColumnAlias("COUNT");
                sq.addSelectColumn(patchIdCol);
                
                // Product and service-pack filtering, together with AFFECTEDSTATUS 1, applies only
                // when both IDs are given; if either is null the count ignores both.
                if(productId != null && servicePackId != null){
                    Join joinA = new Join("Patch", "PatchApplicableDetails", new String[] { "PATCHID" },
                            new String[] { "PATCHID" }, Join.INNER_JOIN);
                    Join joinB = new Join("PatchApplicableDetails", "Product", new String[] { "PRODUCTID" },
                            new String[] { "PRODUCTID" }, Join.INNER_JOIN);
                    Join joinC = new Join("PatchApplicableDetails", "MSServicePack", new String[] { "SERVICEPACKID" },
                            new String[] { "SERVICEPACKID" }, Join.INNER_JOIN);
                    sq.addJoin(joinA);
                    sq.addJoin(joinB);
                    sq.addJoin(joinC);
                    Criteria crt1 = new Criteria(Column.getColumn("Product", "PRODUCTID"), productId, QueryConstants.EQUAL);
                    Criteria crt2 = new Criteria(Column.getColumn("MSServicePack", "SERVICEPACKID"), servicePackId, QueryConstants.EQUAL);
                    Criteria affCrit = new Criteria(Column.getColumn("PatchApplicableDetails","AFFECTEDSTATUS"), 1, QueryConstants.EQUAL);
                    cri = cri.and(crt1).and(crt2).and(affCrit);
                }
                // The PMPatchType join is always added because the supported-type filter below
                // reads PMPatchType.STATUS.
                Join patchTypeJoin = new Join("Patch", "PMPatchType", new String[] { "PATCHID" },
                        new String[] { "PATCHID" }, Join.INNER_JOIN);
                sq.addJoin(patchTypeJoin);
                Criteria crt2 = new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"), 0, QueryConstants.EQUAL);
                Criteria supportedCrit = new Criteria(Column.getColumn("PMPatchType", "STATUS"), PatchUtil.getInstance().SupportedPatchTypes(), QueryConstants.IN);
                cri = cri.and(crt2).and(supportedCrit);
                sq.setCriteria(cri);
                
                count = getEPMRecordCount(sq);
            } catch (Exception ex)
            {
                logger.log(Level.WARNING, "Exception while fetching the patch count for product ", ex);
            }
            return count;
        }
        
        /**
         * Reads the NAME from an already-loaded DataObject without a query; the value is whatever
         * getValue returns when no Product row has this ID.
         */
        public String getProductNameFromDO(DataObject productDO, Integer productId) throws DataAccessException{
            Criteria cri = new Criteria(Column.getColumn("Product", "PRODUCTID"), productId, QueryConstants.EQUAL);
            String productName = (String) productDO.getValue("Product", "NAME",cri);
            return productName;
        }
        
        /**
         * Reads the SHORTNAME of the service pack from an already-loaded DataObject, without
         * querying the database.
         */
        public String getSPNameFromDO(DataObject spDO, Integer servicePackId) throws DataAccessException{
            Criteria spCrit = new Criteria(Column.getColumn("MSServicePack", "SERVICEPACKID"), servicePackId,
                    QueryConstants.EQUAL);
            String spShortName = (String) spDO.getValue("MSServicePack", "SHORTNAME", spCrit);
            return spShortName;
        }
        
        /**
         * Returns a map with VendorName and ProductType taken from an already-loaded DataObject,
         * defaulting to "NA" and -1 when the rows are not found. Both rows are looked up with the
         * same criterion on ProductDetails.PRODUCTID.
         */
        public HashMap getVendorDetailsFromDO(DataObject productDO, Integer productId) throws DataAccessException{
            HashMap map = new HashMap();
            String vendorName = "NA";
            Integer productType = -1; 
            
            Criteria cri = new Criteria(Column.getColumn("ProductDetails", "PRODUCTID"),
                    productId, QueryConstants.EQUAL);
            Row vendorRow = productDO.getRow("Vendor", cri);
            if (vendorRow != null) {
                vendorName = (String) vendorRow.get("NAME");
            }
            Row pdRow = productDO.getRow("ProductDetails", cri);
            if (pdRow != null) {
                productType = (Integer) pdRow.get("TYPE");
            }
            
            map.put("VendorName", vendorName);
            map.put("ProductType", productType);
            return map;
        }
        
        /**
         * Distinct PRODUCTID values of the DataObject's Product rows, or null when there are none.
         */
        public Object[] getProductIdsFromDO(DataObject productDO) throws Exception{
            return EPMPatchUtil.getInstance().getColumnValues(productDO, "Product", "PRODUCTID");
        }

      /**
     * getColumnValues method used to Get the distinct Column Values from the DataObject as an array, or null if there are none.
     * @param dobj DataObject
     * @param tableName String
     * @param columnName String
     */
      public Object[] getColumnValues(DataObject dobj,String tableName,String columnName)    throws Exception{
        // Wraps getColumnValuesAsList; callers must handle a null result for an empty DataObject
        // instead of a zero-length array.
        ArrayList valueList = getColumnValuesAsList(dobj,tableName,columnName);

        if(!valueList.isEmpty()) {
      return valueList.toArray();
    }
        return null;
  }

  /**
     * getColumnValuesAsList method used to Get the distinct Column Values from the DataObject as List.
     * @param dobj DataObject
     * @param tableName String
     * @param columnName String
     */
      public ArrayList getColumnValuesAsList(DataObject dobj,String tableName,String columnName)    throws Exception{

        // Values keep first-seen order and duplicates are dropped with list.contains, so [3, 1, 3]
        // becomes [3, 1]; each check scans the list, which grows slow for very large columns.
        Iterator itr = dobj.get(tableName,columnName);
        ArrayList list = new ArrayList();
        while (itr.hasNext()) {
          Object obj = itr.next();
        if(!list.contains(obj))
          {
            list.add(obj);
          }
      }
        return list;
    }

        
         /**
          * Loads the PatchDependencies rows whose PATCHID is in the given array; null patchIds
          * becomes an EQUAL null criterion. Returns null when the query throws.
          */
         public DataObject getPatchDependenciesDOForPatchIDs(Object[] patchIds){
            
            DataObject dependentDO = null;
            Criteria cri = null;
            try {
                if (patchIds != null) {
                    cri = new Criteria(Column.getColumn("PatchDependencies", "PATCHID"), patchIds, QueryConstants.IN);
                }
                else {
                    cri = new Criteria(Column.getColumn("PatchDependencies", "PATCHID"), null, QueryConstants.EQUAL);
                }
                dependentDO = ApiFactory.getEPMPersistence().get("PatchDependencies", cri);
            }
            catch (Exception e) {
                logger.log(Level.WARNING, "Exception while getting PatchDependencies DO", e);
            }
            return dependentDO;
        }
         
         /**
  	    * getActualPatchesForDependenciesPatches - Gets list of the patches that are depending on other pathces using their actual Patch IDs
  	    * @param depPatches dependency patch ids
  	    * @return Long List of patchIDs				
  	    */
  	   public List getActualPatchesForDependenciesPatches(Long[] depPatches)
  	   {
  	       // Reverse of getDependencyPatchesList: finds the patches that list any of depPatches as
  	       // a dependency, keeping each PATCHID once in first-seen order. Errors are logged and
  	       // the partial list is returned.
  	       List patchList = new ArrayList();				
  	   	try {
      		Criteria depPatchesCrit = new Criteria(Column
      				.getColumn("PatchDependencies", "DEPENDENCYPATCHID"),
      				depPatches, QueryConstants.IN);
      	    		
      		DataObject patchDO = ApiFactory.getEPMPersistence().get("PatchDependencies", depPatchesCrit);
      		if (!patchDO.isEmpty()) {
      			Iterator rows = patchDO.getRows("PatchDependencies");
      			while (rows.hasNext()) {
      				Row row = (Row) rows.next();
      				Long patchID = (Long) row.get("PATCHID");
      				if(!patchList.contains(patchID))
      				{
      					patchList.add(patchID);
      				}
      			}
      		}
  		}
  		catch (Exception e)
  		{
  			logger.log(Level.WARNING, "Exception while getting dependencies patches", e);
  		}
  		return patchList;
  	}
  	
  	   
  	   /**
  	    * Returns PLATFORM_NAME for the ID, or "--" when the platform is unknown or the lookup
  	    * fails.
  	    */
  	   public String getPlatformName(int platformID) {
  	    	String platformName = "--";
  	    	try
  	    	{
  	            Criteria crt = new Criteria(Column.getColumn("Platform", "PLATFORM_ID"), platformID, QueryConstants.EQUAL);
  	            Persistence perAPI = ApiFactory.getEPMPersistence();
  	            DataObject dobj = perAPI.get("Platform", crt);
  	            if (!dobj.isEmpty())
  	            {
  	                Row row = dobj.getFirstRow("Platform");
  	                platformName = (String) row.get("PLATFORM_NAME");
  	            }
  	    	}
  	    	catch(Exception ee){
  	    		ee.printStackTrace();
  	    	}
  	        return platformName;
  	        
  	    }
        
        
  	   /**
  	    * Loads patches whose PatchDetails SUPPORTEDTIME is later than the given time, with their
  	    * details, type, platform and update definition. The time string is parsed with
  	    * Long.valueOf, so a non-numeric or null value throws inside the try and the method returns
  	    * null.
  	    */
  	   public DataObject getLatestUpdates(String lastpatchsupportedtime) {
	        final String sourceMethod = "getLatestUpdates";
	        DataObject dataPatchObject = null;
	        try {
	            SelectQuery query = new SelectQueryImpl(Table.getTable("Patch"));
	            query.addJoin(new Join("Patch", "PatchDetails", new String[] { "PATCHID" }, new String[] { "PATCHID" },
	                    Join.INNER_JOIN));
	            query.addJoin(new Join("Patch", "PMPatchType", new String[] { "PATCHID" }, new String[] { "PATCHID" },
	                    Join.INNER_JOIN));
	            query.addJoin(new Join("PMPatchType", "Platform", new String[] { "PLATFORM_ID" },
	                    new String[] { "PLATFORM_ID" }, Join.INNER_JOIN));
	            // PMPatchType.TYPE is matched to UpdateDefinition.UPDATEID, so patches whose type
	            // has no definition are left out.
	            query.addJoin(new Join("PMPatchType", "UpdateDefinition", new String[] { "TYPE" },
	                    new String[] { "UPDATEID" }, Join.INNER_JOIN));
	            query.addSelectColumn(Column.getColumn("Patch", "*"));
	            query.addSelectColumn(Column.getColumn("PatchDetails", "*"));
	            query.addSelectColumn(Column.getColumn("UpdateDefinition", "*"));
	            query.addSelectColumn(Column.getColumn("Platform", "*"));
	            query.addSelectColumn(Column.getColumn("PMPatchType", "*"));
	            Criteria criteria = new Criteria(Column.getColumn("PatchDetails", "SUPPORTEDTIME"),
	                    Long.valueOf(lastpatchsupportedtime), QueryConstants.GREATER_THAN);
	            criteria = EPMCriteriaProvider.getInstance().setPatchDBCriteriaForPatch(criteria);
	            query.setCriteria(criteria);
	            dataPatchObject = SyMUtil.getPersistence().get(query);
	        } catch (final Exception ex) {
	            logger.log(Level.WARNING, "Caught exception while " + "updating Parameter:" + sourceMethod + " in DB.", ex);
	        }
	        return dataPatchObject;
	    }
  	   
        /**
         * Loads supported products whose SUPPORTEDTIME is later than the given time, with their
         * details, platform and vendor, ordered by product NAME and then PLATFORM_NAME, with the
         * sort flag true for the first and false for the second. A time string that is not numeric
         * makes the method return null.
         */
        public DataObject getLatestApplications(String lastappsupportedtime){
            final String sourceMethod = "getLatestApplications";
            DataObject dataAppObject = null;
            try {
           
                SelectQuery appQry = new SelectQueryImpl(Table.getTable("Product"));
                appQry.addJoin(new Join("Product", "DCSupportedApplications", new String[] { "PRODUCTID" },
                        new String[] { "PRODUCTID" }, Join.INNER_JOIN));
                appQry.addJoin(new Join("Product", "ProductDetails", new String[] { "PRODUCTID" },
                        new String[] { "PRODUCTID" }, Join.INNER_JOIN));
                appQry.addJoin(new Join("ProductDetails", "Platform", new String[] { "PLATFORMID" },
                        new String[] { "PLATFORM_ID" }, Join.INNER_JOIN));
                appQry.addJoin(new Join("ProductDetails", "Vendor", new String[] { "VENDORID" }, new String[] { "VENDORID" },
                        Join.INNER_JOIN));
                appQry.addSelectColumn(Column.getColumn("Product", "*"));
                appQry.addSelectColumn(Column.getColumn("DCSupportedApplications", "*"));
                appQry.addSelectColumn(Column.getColumn("ProductDetails", "*"));
                appQry.addSelectColumn(Column.getColumn("Platform", "*"));
                appQry.addSelectColumn(Column.getColumn("Vendor", "*"));
                Criteria appCriteria = new Criteria(Column.getColumn("DCSupportedApplications", "SUPPORTEDTIME"), Long.valueOf(lastappsupportedtime), QueryConstants.GREATER_THAN);
                appCriteria = EPMCriteriaProvider.getInstance().setPatchDBCriteriaForProduct(appCriteria);
                appQry.setCriteria(appCriteria);
                appQry.addSortColumn(new SortColumn(Column.getColumn("Product", "NAME"), true));
                appQry.addSortColumn(new SortColumn(Column.getColumn("Platform", "PLATFORM_NAME"), false));
                dataAppObject = SyMUtil.getPersistence().get(appQry);
            }catch (final Exception ex) {
                logger.log(Level.WARNING, "Caught exception while " + "updating Parameter:" + sourceMethod + " in DB.", ex);
            }
            return dataAppObject;
        }
        
        /**
         * Counts distinct patches supported after the given time. With a null filter the map holds
         * one entry under "all"; with "severity" or "type" the query groups by SEVERITYID or
         * PMPatchType TYPE and the map goes from each group value to its count, for example {1=10,
         * 2=4}. An exception yields an empty or partial map.
         */
        public HashMap getLatestSuppPatchCount(String lastpatchsupportedtime, String filter) {
            final String sourceMethod = "updateNewPatchesCount";
            RelationalAPI relapi = RelationalAPI.getInstance();
            Connection conn = null;
            DataSet ds = null;
            int patchCount = 0;
            HashMap returnHash = new HashMap();
            try {
                SelectQuery query = new SelectQueryImpl(Table.getTable("Patch"));
                query.addJoin(new Join("Patch", "PatchDetails", new String[] { "PATCHID" }, new String[] { "PATCHID" },
                        Join.INNER_JOIN));
                query.addJoin(new Join("Patch", "PMPatchType", new String[] { "PATCHID" }, new String[] { "PATCHID" },
                        Join.INNER_JOIN));
                Criteria criteria = new Criteria(Column.getColumn("PatchDetails", "SUPPORTEDTIME"),
                        Long.valueOf(lastpatchsupportedtime), QueryConstants.GREATER_THAN);
                criteria = EPMCriteriaProvider.getInstance().setPatchDBCriteriaForPatch(criteria);
                Column patchIdCol = Column.getColumn("Patch", "PATCHID");
                // Distinct count because the PMPatchType join can repeat a patch.
                Column aggCol = patchIdCol.distinct().count();//distinct count filter
                if(filter != null){
                    List grpByList = new ArrayList();
                    if(filter.equals("severity")){
                        Column sevCol = Column.getColumn("Patch","SEVERITYID");
                        query.addSelectColumn(sevCol);
                        grpByList.add(sevCol);
                        GroupByClause grpBY = new GroupByClause(grpByList);
                        query.setGroupByClause(grpBY);
                    }else if(filter.equals("type")){
                        Column typeCol = Column.getColumn("PMPatchType","TYPE");
                        query.addSelectColumn(typeCol);
                        grpByList.add(typeCol);
                        GroupByClause grpBY = new GroupByClause(grpByList);
                        query.setGroupByClause(grpBY);
                    }
                }
                // The aggregate is added after any grouping column, so in grouped rows position 1
                // is the group value and position 2 is the count.
                query.addSelectColumn(aggCol);
                query.setCriteria(criteria);
                conn = relapi.getConnection();
                ds = relapi.executeQuery(query, conn);
                while (ds.next()) {
                    if (filter == null) {
                        patchCount = (int) ds.getValue(1);
                        returnHash.put("all", patchCount);
                        continue;
                    }
                    Integer column = (Integer) ds.getValue(1);
                    Integer cnt = (Integer) ds.getValue(2);
                    returnHash.put(column, cnt);
                }
            } catch (final Exception ex) {
                logger.log(Level.WARNING, "Caught exception while " + "updating Parameter:" + sourceMethod + " in DB.", ex);
            } finally {
                try {
                    if (ds != null) {
                        ds.close();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                try {
                    if (conn != null) {
                        conn.close();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            return returnHash;
        }
        /**
         * Counts supported products added after the given time: with a null filter the map has a
         * single "all" entry, and with "platform" it maps each ProductDetails PLATFORMID to its
         * product count. Errors are logged and the map built so far is returned.
         */
        public HashMap getLatestProductList(String lastappsupportedtime, String filter) {
            final String sourceMethod = "getAppsTypeCount";
            HashMap returnHash = new HashMap();
            RelationalAPI relapi = RelationalAPI.getInstance();
            Connection conn = null;
            DataSet ds = null;
            try {
                SelectQuery query = new SelectQueryImpl(Table.getTable("Product"));
                query.addJoin(new Join("Product", "ProductDetails", new String[] { "PRODUCTID" },
                        new String[] { "PRODUCTID" }, Join.INNER_JOIN));
                query.addJoin(new Join("Product", "DCSupportedApplications", new String[] { "PRODUCTID" },
                        new String[] { "PRODUCTID" }, Join.INNER_JOIN));
                Criteria criteria = new Criteria(Column.getColumn("DCSupportedApplications", "SUPPORTEDTIME"),
                        Long.valueOf(lastappsupportedtime), QueryConstants.GREATER_THAN);
                criteria = EPMCriteriaProvider.getInstance().setPatchDBCriteriaForProduct(criteria);
                // For the platform case the group column is selected before the count, matching
                // the positions 1 and 2 read in the loop below.
                if(filter!=null && filter.equals("platform")){
                    query.addSelectColumn(Column.getColumn("ProductDetails", "PLATFORMID"));
                    query.addGroupByColumn(Column.getColumn("ProductDetails", "PLATFORMID"));
                    query.addSelectColumn(Column.getColumn("ProductDetails", "PRODUCTID").count());
                }else{
                    query.addSelectColumn(Column.getColumn("Product", "PRODUCTID").count());
                }
                query.setCriteria(criteria);
                conn = relapi.getConnection();
                ds = relapi.executeQuery(query, conn);
                while (ds.next()) {
                    if (filter == null) {
                        int appsCount = ds.getInt(1);
                        returnHash.put("all", appsCount);
                        continue;
                    }
                    Integer platform = (Integer) ds.getValue(1);
                    Integer cnt = (Integer) ds.getValue(2);
                    returnHash.put(platform, cnt);
                }
            } catch (final Exception ex) {
                logger.log(Level.WARNING, "Caught exception while " + "updating Parameter:" + sourceMethod + " in DB.", ex);
            } finally {
                try {
                    if (ds != null) {
                        ds.close();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                try {
                    if (conn != null) {
                        conn.close();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            return returnHash;
        }

	/**
	 * Deletes each PatchBinaryLastModified row whose patch and language have a location extension
	 * with ISVALREQUIRED 1, one delete per matching row by PATCHID and LANGUAGEID. A failure stops
	 * the loop and earlier deletes are kept.
	 */
	public void removeValNotRequiredPatches() {
		// delete the patchidlist where isvalrequired =1 from PatchBinaryLastModified
        try{
       	 SelectQuery sq = new SelectQueryImpl(Table.getTable("PatchBinaryLastModified"));
       	 Join pmlocationJoin = new Join("PatchBinaryLastModified", "PMPatchLocation",
                 new String[] { "PATCHID","LANGUAGEID" }, new String[] { "PATCHID","LANGUAGEID" },
                 Join.INNER_JOIN);
		 Join extnJoin = new Join("PMPatchLocation","PMPatchLocationExtn",new String[] { "PMLOCATIONID" }, new String[] { "PMLOCATIONID" },
           		 Join.INNER_JOIN);
       	 sq.addJoin(pmlocationJoin);
       	 sq.addJoin(extnJoin);
       	 Criteria isvalrequiredcrit = new Criteria(Column.getColumn("PMPatchLocationExtn", "ISVALREQUIRED"), 1, QueryConstants.EQUAL);
       	 sq.setCriteria(isvalrequiredcrit);
       	 Column col1 = Column.getColumn("PatchBinaryLastModified", "*"); 
	     sq.addSelectColumn(col1);  
	     Persistence persistence = ApiFactory.getEPMPersistence();
	     DataObject dataObject = persistence.get(sq);
	     if(!dataObject.isEmpty()){
	     	Iterator iterate = dataObject.getRows("PatchBinaryLastModified");
	     	while(iterate.hasNext()){
	     		final Row patchbinaryRow = (Row) iterate.next();
		        logger.log(Level.INFO,"PATCHBINARYLASTMODIFIED delete row is"+patchbinaryRow);
		        Criteria crit = new Criteria(Column.getColumn("PatchBinaryLastModified", "PATCHID"),patchbinaryRow.get("PATCHID"),QueryConstants.EQUAL);
		        Criteria crit1 = new Criteria(Column.getColumn("PatchBinaryLastModified", "LANGUAGEID"),patchbinaryRow.get("LANGUAGEID"),QueryConstants.EQUAL);
		        crit = crit.and(crit1);
                PatchAPIFactoryProvider.getEPMDataAccess().delete(crit);
	     	}
		 }
        }catch(Exception ee){
       	 ee.printStackTrace();
        }
	}

	
	/**
	 * Returns the DESCRIPTION from PatchDetails, or null when the row is missing or the query
	 * fails.
	 */
	public String getPatchDescription(Long patchId){
        try{
            Criteria crt = new Criteria(Column.getColumn("PatchDetails", "PATCHID"), patchId, QueryConstants.EQUAL);
            DataObject dobj = ApiFactory.getEPMPersistence().get("PatchDetails", crt);
            if (dobj.isEmpty())
            {
                return null;
            }
            Row row = dobj.getFirstRow("PatchDetails");
            String patchDescription = (String) row.get("DESCRIPTION");
            return patchDescription;
        } catch (Exception ex)
        {
            logger.log(Level.WARNING, "Exception : ", ex);
            return null;
        }
        
    }
    /**
     * Returns UPDATENAME for the update ID, with "--" when none is found or the lookup fails.
     */
    public String getUpdateName(int updateId)
    {
    	String updateName = "--";
    	try{
    		Criteria crt = new Criteria(Column.getColumn("UpdateDefinition", "UPDATEID"), updateId, QueryConstants.EQUAL);
    		Persistence perAPI = ApiFactory.getEPMPersistence();
    		DataObject dobj = perAPI.get("UpdateDefinition", crt);
    		if (!dobj.isEmpty())
    		{
    			Row row = dobj.getFirstRow("UpdateDefinition");
    			updateName = (String) row.get("UPDATENAME");
    		}
    	}
    	catch(Exception ee){
    		ee.printStackTrace();
    	}
    	return updateName;
    }
    
    
    /**
     * Records a patch file removed from the store in DeletedPatchesFromStore with the current
     * user, the time in seconds and the patch's platform, and sets the flavor when it is non-zero
     * and the row is new. patchname must start with the numeric patch ID followed by "-"; a name
     * that does not parse fails inside the try, is printed and records nothing.
     */
    public void addOrUpdateDeletedPatches(String patchname){
    	
        try {
            Long userID = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
  
            // When no user is logged in, the deletion is attributed to the DC-SYSTEM-USER account.
            if (userID == null) {
                userID = DCCoreUserHandler.getUserID("DC-SYSTEM-USER");
            }
            
            long time = System.currentTimeMillis();
            time = time / 1000;
            
            String[] patchDetails = patchname.split("-");
            // The second part is read only for office patches, so a name without "-" throws
            // index-out-of-bounds there; for other patches it is never read.
            if (PatchUtil.getInstance().isOfficePatch(Long.parseLong(patchDetails[0])) && !(patchDetails[1].contains("exe"))) {
                
                logger.log(Level.INFO, "Deleting office folder/zip");
                // For an office zip, the method first calls itself with "<id>-office". That inner
                // call is neither exe nor zip, so it records "office" + separator + id; the outer
                // call then records the zip name itself. "123-a.zip" therefore records both
                // "office/123" and "123-a.zip".
                if(patchDetails[1].contains("zip"))
                   {
                	  String patchArg = patchDetails[0] + "-" +"office";	   
                      addOrUpdateDeletedPatches(patchArg);
                    }
                else{
                	patchname = "office" + File.separator + patchDetails[0];
                }

            }
            
            int platformId = EPMDataProvider.getInstance().getPlatformType(Long.parseLong(patchDetails[0]));
            // The long from parseLong boxes to Long, so the patch overload of getOSFlavorID is
            // used, which reads PatchToFlavor.
            int flavorID = EPMPatchUtil.getInstance().getOSFlavorID(Long.parseLong(patchDetails[0]));
            
            Criteria criteria = new Criteria(Column.getColumn("DeletedPatchesFromStore", "PATCHNAME"), patchname, QueryConstants.EQUAL);
            Persistence persistence = SyMUtil.getPersistence();
            DataObject dataObject = persistence.get("DeletedPatchesFromStore", criteria);
            // An existing entry gets a new user, time and platform, but its FLAVOR_ID is left as
            // it was.
            if (!dataObject.isEmpty()) {
                Row deletePatchesRow = dataObject.getRow("DeletedPatchesFromStore");
                deletePatchesRow.set("USER_ID", (Object) userID);
                deletePatchesRow.set("DELETED_TIME", (Object) time);
                deletePatchesRow.set("PLATFORM_ID", (Object) platformId);
                dataObject.updateRow(deletePatchesRow);
                persistence.update(dataObject);
            }
            else {
                Row deletePatchesRow = new Row("DeletedPatchesFromStore");
                deletePatchesRow.set("PATCHNAME", (Object) patchname);
                deletePatchesRow.set("USER_ID", (Object) userID);
                deletePatchesRow.set("DELETED_TIME", (Object) time);
                deletePatchesRow.set("PLATFORM_ID", (Object) platformId);
                if(flavorID != 0) {
                    deletePatchesRow.set("FLAVOR_ID", (Object) flavorID);
                }
                dataObject.addRow(deletePatchesRow);
                SyMUtil.getPersistence().add(dataObject);

            }
        }
        catch (Exception ee) {
            ee.printStackTrace();
        }
    	
    }
    
    /**
     * Reads first so the delete and its log line run only when rows actually match the criterion.
     */
    public void deletedPatchesTableCleanup(Criteria cri){
        try {
            DataObject dobj = SyMUtil.getPersistence().get("DeletedPatchesFromStore", cri);
            if (!dobj.isEmpty()) {
                DataAccess.delete("DeletedPatchesFromStore", cri);
                logger.log(Level.WARNING, "Data deleted from DeletedPatchesFromStore table, ", dobj);
            }
        }
        catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    
    /**
     * Returns the PARAM_VALUE for the crawler parameter; if several rows share the name, the last
     * one iterated wins. Null when none exists or on error.
     */
    public String getPatchCrawlerParamsValue(String paramName){
        String paramValue = null;
        try{
            Criteria paramNameCri = new Criteria(Column.getColumn("PatchCrawlerParams","PARAM_NAME"), paramName,QueryConstants.EQUAL);
            DataObject paramsDobj = ApiFactory.getEPMPersistence().get("PatchCrawlerParams", paramNameCri);
            if(!paramsDobj.isEmpty()){
                Iterator iterate = paramsDobj.getRows("PatchCrawlerParams");
                while(iterate.hasNext()){
                    Row paramRow = (Row)iterate.next();
                    paramValue = (String)paramRow.get("PARAM_VALUE");
                }
            }
        }
        catch(Exception ee){
            ee.printStackTrace();
        }
        return paramValue;
    }
    
    /**
     * Counts PatchDownloadToErrCode rows per ERROR_CODE and returns them as JSON keyed by the code
     * as text, for example {"7": 3} when three rows carry code 7. Errors give an empty or partial
     * object.
     */
    public JSONObject getDownloadErrorCodesJson() {
    	JSONObject dloadJson = new JSONObject();
    	Connection conn = null;
        DataSet dataSet = null;
    	try
    	{
            SelectQuery selquery = new com.adventnet.ds.query.SelectQueryImpl(com.adventnet.ds.query.Table.getTable("PatchDownloadToErrCode"));
			Column patchIdCol = com.adventnet.ds.query.Column.getColumn("PatchDownloadToErrCode", "PATCHID");
			Column errorCodeCol = com.adventnet.ds.query.Column.getColumn("PatchDownloadToErrCode", "ERROR_CODE");
            // The error code is selected first and the count second, matching the getInt(1) and
            // getInt(2) reads below.
            selquery.addSelectColumn(errorCodeCol);
			
			Column patchCount = patchIdCol.count();
			patchCount.setColumnAlias("Count");
			selquery.addSelectColumn(patchCount);
			List list = new ArrayList();
			list.add(errorCodeCol);
			com.adventnet.ds.query.GroupByClause groupBy = new com.adventnet.ds.query.GroupByClause(list);
			selquery.setGroupByClause(groupBy);

            RelationalAPI relapi = RelationalAPI.getInstance();
            conn = relapi.getConnection();
            dataSet = relapi.executeQuery(selquery, conn);

    		String errorCode = null;
    		int patchesCount = 0;
    		if(dataSet != null) {
    			while(dataSet.next()) {
    				errorCode = dataSet.getInt(1)+"";
                    patchesCount = dataSet.getInt(2);
                    dloadJson.put(errorCode, patchesCount);
    			}
    		}
    		
		}
		catch (Exception ee)
		{
			ee.printStackTrace();
        }
        finally{
            try{
                if (dataSet != null) {
                         dataSet.close();
                     }
                     
                if (conn != null) {
                          conn.close();
                      }
            } catch(Exception ee) {
                ee.printStackTrace();
            }
        }
    	return dloadJson;
    }
    
    /**
     * getOSFlavorID - method will return linux flavor which product belongs
     * 
     * @param productID
     * @return
     */
    public int getOSFlavorID(Integer productID) {
        int flovurId = 0;
        try {

        Criteria criteria = new Criteria(Column.getColumn("ProductToFlavor", "PRODUCTID"), productID, QueryConstants.EQUAL);
            
        DataObject dobj = ApiFactory.getEPMPersistence().get("ProductToFlavor", criteria);
        if (!dobj.isEmpty())
        {
                Row flovoeRow = dobj.getFirstRow("ProductToFlavor");
                flovurId = (Integer)flovoeRow.get("FLAVORID");
                
        }
        
        }
        catch(Exception ex)
        {
            logger.log(Level.WARNING, "Caught exception whilegetOSFlovurID method : ", ex);
        }
        return flovurId;
    }
    
    /**
     * getOSFlavorID - method will return linux flavor which patch belongs
     * 
     * @param patchID
     * @return
     */
    public int getOSFlavorID(Long patchID) {
        int flovurId = 0;
        try {
        
        Criteria criteria = new Criteria(Column.getColumn("PatchToFlavor", "PATCHID"), patchID, QueryConstants.EQUAL);
            
        DataObject dobj = ApiFactory.getEPMPersistence().get("PatchToFlavor", criteria);
        if (!dobj.isEmpty())
        {
                Row flovoeRow = dobj.getFirstRow("PatchToFlavor");
                flovurId = (Integer)flovoeRow.get("FLAVORID");
                
        }
        
        }
        catch(Exception ex)
        {
            logger.log(Level.WARNING, "Caught exception whilegetOSFlovurID method : ", ex);
        }
        return flovurId;
    }
    
    /**
     * Reads every ServerApplications row and returns its PRODUCT_IDs; null, rather than an empty
     * array, when the table is empty or the read fails, which addOrUpdateServerApplications checks
     * for.
     */
    public Integer[] getEPMServerApplicationsList() 
        {
        Integer[] appList = null;
        try
        {
            ArrayList appsList = new ArrayList();

            DataObject dataObject = DataAccess.get("ServerApplications", (Criteria)null);
            Iterator iterator = dataObject.getRows("ServerApplications");
            while(iterator.hasNext()){
                Row row = (Row) iterator.next();
                if(row != null){
                    appsList.add((Integer)row.get("PRODUCT_ID"));
                }
            }
            if(appsList!=null && appsList.size()>0){
                appList = (Integer[]) appsList.toArray(new Integer[0]);
            }
        
        }
            catch (Exception e){
        e.printStackTrace();
            }
        return appList;
            }
  
	/**
	 * Distinct LANGUAGEIDs for which the patch has a location, in first-seen order; errors
	 * propagate.
	 */
	public List getLanguageListForPatch(Long patchId) throws Exception{
        
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PMPatchLocation"));
        Join join = new Join("PMPatchLocation", "OSLanguage", new String[] {"LANGUAGEID"}, new String[] {"LANGUAGEID"}, Join.INNER_JOIN);
        selectQuery.addJoin(join);
        selectQuery.addSelectColumn(Column.getColumn("OSLanguage","*"));
        Criteria criteria = new Criteria(Column.getColumn("PMPatchLocation", "PATCHID"), patchId, QueryConstants.EQUAL);
        selectQuery.setCriteria(criteria);
        
        Persistence perAPI = ApiFactory.getEPMPersistence();
        DataObject dobj = perAPI.get(selectQuery);
        return EPMPatchUtil.getInstance().getColumnValuesAsList(dobj, "OSLanguage", "LANGUAGEID");
        
    }
	
	/**
	 * Stores the largest UPDATEDTIME of the table as a static crawler parameter under key,
	 * converted to text. An empty table gives a null maximum and nothing is stored; errors are
	 * logged.
	 */
	public void updateMaxTime(String tableName, String key) {
        SelectQuery maxTimeQuery = null;
        Connection connection = null;
        DataSet ds = null;
        try {
            maxTimeQuery = (SelectQuery)new SelectQueryImpl(Table.getTable(tableName));
            maxTimeQuery.addSelectColumn(Column.getColumn(tableName, "UPDATEDTIME").maximum());
            final RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            ds = relationalAPI.executeQuery(maxTimeQuery, connection);
            while (ds.next()) {
                final Optional<Object> time = Optional.ofNullable(ds.getValue(1));
                time.ifPresent(epochtime -> DBCrawlerSyncUtil.updateStaticCrawlerParam(key, String.valueOf(epochtime)));
            }
            
        }catch(Exception ex){
            logger.log(Level.SEVERE, "Exception while updating max time in reDownloadUpdatedPatches method: ", ex);
        }finally{
            try{
                if(connection!=null){
                    connection.close();
                }
                if(ds!=null){
                    ds.close();
                }
            }catch(Exception e){
                e.printStackTrace();
            }
            
        }
    }
	
	 /**
	  * Returns the unsupported-patch IDs from the org cache, computing them on a miss. The list is
	  * cached only when it is non-empty and has fewer than 500 entries, so empty or large results
	  * are recomputed on every call. Entries are String IDs, not Longs.
	  */
	 public ArrayList getNotSupportedPatchesFromCache(){
		 
		ArrayList patchIds = (ArrayList) CacheAccess.getListImpl().OrgCache.key("NON_SUPPORTED_PATCHES").get();
		if (patchIds == null) {
		    patchIds = getNotSupportedPatches();
		    if (!patchIds.isEmpty() && patchIds.size() < 500) {
		        CacheAccess.getListImpl().OrgCache.key("NON_SUPPORTED_PATCHES").set(patchIds);
		    }
		}
		return patchIds;
	}
	    
    /**
     * Gathers patches that need a newer product build than the running one: those listed in
     * PatchSupportedBuilds and those applicable to products in ProductSupportedBulids, both with
     * BUILD_NO greater than the current build for this product code. The HashSet merges the two
     * sources, so order is not preserved. A missing or non-numeric build number makes the method
     * return an empty list.
     */
    public ArrayList getNotSupportedPatches() {
        HashSet patchIds = new HashSet();
        try {
            int productCode = PatchUtil.getInstance().getProductCodeConstant();
            Long productBuildNo = Long.parseLong(SyMUtil.getProductProperty("buildnumber"));

            SelectQuery patchSelectQuery = new SelectQueryImpl(Table.getTable("PatchSupportedBuilds"));
            Criteria productCodeCriteria = new Criteria(Column.getColumn("PatchSupportedBuilds", "PRODUCT_CODE"),productCode, QueryConstants.EQUAL);
            Criteria buildNoCriteria = new Criteria(Column.getColumn("PatchSupportedBuilds", "BUILD_NO"), productBuildNo,QueryConstants.GREATER_THAN);

            patchSelectQuery.setCriteria(productCodeCriteria.and(buildNoCriteria));
            patchSelectQuery.addSelectColumn(Column.getColumn("PatchSupportedBuilds", "PATCH_SUPPORTED_BUILD_ID"));
            patchSelectQuery.addSelectColumn(Column.getColumn("PatchSupportedBuilds", "PATCHID"));
            patchSelectQuery.setDistinct(true);

            DataObject patchDataObject = SyMUtil.getPersistence().get(patchSelectQuery);
            if (!patchDataObject.isEmpty()) {
                Iterator iterator = patchDataObject.getRows("PatchSupportedBuilds");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    // IDs are kept as strings, so the set removes duplicates by their text.
                    String patchId = String.valueOf(row.get("PATCHID"));
                    patchIds.add(patchId);
                }
            }

            SelectQuery productSelectQuery = new SelectQueryImpl(Table.getTable("ProductSupportedBulids"));
            productSelectQuery.addJoin(new Join("ProductSupportedBulids", "PatchApplicableDetails",
                    new String[] { "PRODUCTID" }, new String[] { "PRODUCTID" }, Join.INNER_JOIN));
            Criteria prodCodeCriteria = new Criteria(Column.getColumn("ProductSupportedBulids", "PRODUCT_CODE"),
                    productCode, QueryConstants.EQUAL);
            Criteria prodBuildNoCriteria = new Criteria(Column.getColumn("ProductSupportedBulids", "BUILD_NO"),
                    productBuildNo, QueryConstants.GREATER_THAN);
            productSelectQuery.setCriteria(prodCodeCriteria.and(prodBuildNoCriteria));
            productSelectQuery
                    .addSelectColumn(Column.getColumn("PatchApplicableDetails", "PATCHID"));
            productSelectQuery
                    .addSelectColumn(Column.getColumn("PatchApplicableDetails", "PRODUCTID"));
            productSelectQuery
                    .addSelectColumn(Column.getColumn("PatchApplicableDetails", "SERVICEPACKID"));
            productSelectQuery
                    .addSelectColumn(Column.getColumn("PatchApplicableDetails", "CRTGROUPID"));
            productSelectQuery.setDistinct(true);
            DataObject prodDataObject = SyMUtil.getPersistence().get(productSelectQuery);
            if (!prodDataObject.isEmpty()) {
                Iterator iterator = prodDataObject.getRows("PatchApplicableDetails");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    String patchId = String.valueOf(row.get("PATCHID"));
                    patchIds.add(patchId);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while getting not supported patch: ", ex);
        }
        return new ArrayList(patchIds);
    }

    
    /**
     * Same cache rule as the patch variant: only non-empty lists under 500 entries are stored
     * under NON_SUPPORTED_PRODUCTS.
     */
    public ArrayList getNotSupportedProductsFromCache() {
        ArrayList productIds = (ArrayList) CacheAccess.getListImpl().OrgCache.key("NON_SUPPORTED_PRODUCTS").get();
        if (productIds == null) {
            productIds = getNotSupportedProducts();
            if (!productIds.isEmpty() && productIds.size() < 500) {
                CacheAccess.getListImpl().OrgCache.key("NON_SUPPORTED_PRODUCTS").set(productIds);
            }
        }
        return productIds;
    }
    
    /**
     * Collects the PRODUCTIDs, as strings and without duplicates, from EPMScanUtil's
     * unsupported-products DataObject; empty when there are none or on error.
     */
    public ArrayList getNotSupportedProducts() {
        HashSet productIds = new HashSet();
        try {
            DataObject dataObject = new EPMScanUtil().getNotSupportedProductsDO();
            if(dataObject!=null && !dataObject.isEmpty()){
                Iterator iterator = dataObject.getRows("ProductSupportedBulids");
                while(iterator.hasNext()){
                    Row row = (Row) iterator.next();
                    String productId = String.valueOf(row.get("PRODUCTID"));
                    productIds.add(productId);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while getting not supported products: ", ex);
        }
        return new ArrayList(productIds);
    }
    
    /**
     * Finds patches that share a download with the given patches: another location with the same
     * DOWNLOAD_ID, a different PATCHID and a patch of a different FAMILYID. Returns those patch
     * IDs distinct and sorted; on error the list built so far is returned and the connection is
     * always closed.
     */
    public ArrayList getCombinedPatches(ArrayList patches) {
        ArrayList patchesList = new ArrayList();
        Connection conn = null;
        DataSet dataset = null;
        try{
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DownloadIdToPMLocation", "DownloadIdToPMLocation1"));
            
            // The table is joined to itself on DOWNLOAD_ID: alias 2 is tied to the given patches'
            // locations, and alias 1 supplies the other locations in the same download.
            Join downloadSelfJoin = new Join(Table.getTable("DownloadIdToPMLocation", "DownloadIdToPMLocation1"), Table.getTable("DownloadIdToPMLocation", "DownloadIdToPMLocation2"), new String[]{"DOWNLOAD_ID"}, new String[]{"DOWNLOAD_ID"}, Join.INNER_JOIN);
            selectQuery.addJoin(downloadSelfJoin);
            
            Criteria pmlocationCrit = new Criteria(Column.getColumn("DownloadIdToPMLocation2","PMLOCATIONID"), Column.getColumn("PMPatchLocation","PMLOCATIONID"), QueryConstants.EQUAL);
            Criteria patchCrit = new Criteria(Column.getColumn("PMPatchLocation", "PATCHID"), patches.toArray(), QueryConstants.IN);
            pmlocationCrit = pmlocationCrit.and(patchCrit);
            selectQuery.addJoin(new Join("DownloadIdToPMLocation2", "PMPatchLocation", pmlocationCrit, Join.INNER_JOIN));
            
            //DownloadIdToPMLocation1 Table Join
            Criteria pmlocationJoinCrit = new Criteria(Column.getColumn("DownloadIdToPMLocation1","PMLOCATIONID"), Column.getColumn("PMPatchLocation1","PMLOCATIONID"), QueryConstants.EQUAL);
            // Excludes the given patch itself so that only other patches come back.
            Criteria pmlocationDownloadCrit = new Criteria(Column.getColumn("PMPatchLocation1", "PATCHID"), Column.getColumn("PMPatchLocation", "PATCHID"), QueryConstants.NOT_EQUAL);
            pmlocationJoinCrit = pmlocationJoinCrit.and(pmlocationDownloadCrit);
            Join pmlocationDownloadJoin = new Join(Table.getTable("DownloadIdToPMLocation", "DownloadIdToPMLocation1"), Table.getTable("PMPatchLocation","PMPatchLocation1"), pmlocationJoinCrit, Join.INNER_JOIN);
            selectQuery.addJoin(pmlocationDownloadJoin);
            
            //Patch Table Join
            Join patchJoin = new Join(Table.getTable("PMPatchLocation"), Table.getTable("Patch", "PATCH1"), new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN);
            selectQuery.addJoin(patchJoin);
            
            //Patch Table Self Join
            Criteria patchSelfJoinCriteria = new Criteria(Column.getColumn("PMPatchLocation1", "PATCHID"), Column.getColumn("PATCH2", "PATCHID"), QueryConstants.EQUAL);
            // Candidate patches of the same family as the given patch are dropped.
            Criteria familyCriteria = new Criteria(Column.getColumn("PATCH1", "FAMILYID"), Column.getColumn("PATCH2", "FAMILYID"), QueryConstants.NOT_EQUAL);
            patchSelfJoinCriteria = patchSelfJoinCriteria.and(familyCriteria);
            Join patchSelfJoin = new Join(Table.getTable("PMPatchLocation", "PMPatchLocation1"), Table.getTable("Patch", "PATCH2"), patchSelfJoinCriteria, Join.INNER_JOIN);
            selectQuery.addJoin(patchSelfJoin);
            
            selectQuery.addSelectColumn(Column.getColumn("PMPatchLocation1", "PATCHID"));
            selectQuery.setDistinct(true);
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("PMPatchLocation1", "PATCHID"), true));
            conn = RelationalAPI.getInstance().getConnection();
            dataset = RelationalAPI.getInstance().executeQuery(selectQuery, conn);
            if(dataset!=null){
                while(dataset.next()){
                    Long patchId = (Long) dataset.getValue(1);
                    patchesList.add(patchId);
                }
            }
        }catch(Exception ex){
            logger.log(Level.SEVERE, "Exception in getCombinedPatches : ",ex);
        } finally {
            PatchDBUtil.getInstance().closeDBConnections(dataset, conn);
        }
        return patchesList;
    }
    
    /**
     * Looks up the KB_URL for the error ID in EPMErrorCodes and passes it through
     * UrlReplacementUtil. Returns "--" when there is no row, the URL is null, or the lookup fails.
     */
    public String getEPMErrorCodeKBUrl(Integer errorCodeId)
    {
        String url = "--";
        try
        {
            final Column col = Column.getColumn("EPMErrorCodes", "ERROR_ID");
            final Criteria criteria = new Criteria(col, (Object) errorCodeId, QueryConstants.EQUAL, false);
            final DataObject resDO = com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().get("EPMErrorCodes", criteria);
            final Object objKBURL = resDO.isEmpty() ? null : resDO.getFirstValue("EPMErrorCodes", "KB_URL");
            if (objKBURL != null)
            {
                url = (String) objKBURL;
                url = UrlReplacementUtil.replaceUrlAndAppendTrackCode(url);
            }
            
        } catch (Exception ex)
        {
            logger.log(Level.SEVERE, "Exception in getEPMErrorCodeKBUrl : ", ex);
        }
        return url;
    }
    
    /**
     * Prefers the EPM error-code table and falls back to ErrorCodeHandler only when that lookup
     * returned "--"; an EPM row with a null URL therefore also uses the fallback.
     */
    public String getKBURL(Integer errorCode)
    {
        String url = "--";
        try
        {
            String kbUrl = getInstance().getEPMErrorCodeKBUrl(errorCode);
            if(url.equals(kbUrl)){
                url = ErrorCodeHandler.getInstance().getKBURL(errorCode.intValue());
            }else{
                url = kbUrl;
            }

        } catch (Exception ex)
        {
            logger.log(Level.SEVERE, "Exception in getKBURL ", ex);
        }
        return url;
    }
    
    /**
     * getOSFlavorID - method will return the linux flavors which the given products belong to
     * 
     * @param productList
     * @return
     */
    public ArrayList getOSFlavorID(ArrayList productList) {
         // Collects FLAVORID from every ProductToFlavor row of the listed products, one entry per
         // row, so duplicates are kept; empty on error.
         int flovurId = 0;
         ArrayList flavourList =  new ArrayList();
         try {

             Criteria criteria = new Criteria(Column.getColumn("ProductToFlavor", "PRODUCTID"), productList.toArray(), QueryConstants.IN);
                 
             DataObject dobj = ApiFactory.getEPMPersistence().get("ProductToFlavor", criteria);
             if (!dobj.isEmpty())
             {
                 Iterator it = dobj.getRows("ProductToFlavor");
                 while(it.hasNext()){
                     Row flovoeRow = (Row) it.next();
                     flovurId = (Integer)flovoeRow.get("FLAVORID");
                     flavourList.add(flovurId);
                 }
             }
         }
         catch(Exception ex)
         {
             logger.log(Level.WARNING, "Caught exception whilegetOSFlovurID method : ", ex);
         }
         return flavourList;
     }

    /**
    This method is added for Linux Package download domains whitelisting
    **/
	
    public static void syncWhiteListedDomainForLinuxDependency()
    {
        // Collects the host of each OfflineMetaDataDetails FILEPATH into a set and stores it in
        // the static cache as the Linux package whitelist. One malformed or null URL throws and
        // aborts the whole sync, so the cache keeps its previous value.
        try
        {
            HashSet<String> whiteList = new HashSet<>();
            DataObject dataObject = null;
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("OfflineMetaDataDetails"));
            selectQuery.addSelectColumn(Column.getColumn("OfflineMetaDataDetails", "*"));
            dataObject = SyMUtil.getPersistence().get(selectQuery);
            Iterator iterator = dataObject.getRows("OfflineMetaDataDetails");
            while (iterator.hasNext())
            {
                Row row = (Row) iterator.next();
                whiteList.add(new URL((String) row.get("FILEPATH")).getHost());
            }
            CacheAccess.getSetImpl().StaticCache.key("LINUX_PACKAGE_WHITE_LISTED_DOMAINS").set(whiteList);
        } catch (
                Exception ee)
        {
            ee.printStackTrace();
        }
    }

    /**
     * Returns the customers of the logged-in user in MSP mode; otherwise, or when no login name is
     * available, returns a single-element list with the default customer.
     */
    public ArrayList<Long> customerList() throws Exception {
        ArrayList<Long> customerList = new ArrayList<Long>();
        if (CustomerInfoUtil.getInstance().isMSP() && ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName() != null) {
            Long userId = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
            ArrayList custList = CustomerInfoUtil.getInstance().getCustomersForLoginUser(userId);
            Iterator itr = custList.iterator();
            while (itr.hasNext()) {
                HashMap map = (HashMap) itr.next();
                customerList.add((Long) map.get("CUSTOMER_ID"));
            }
        }
        else {
            customerList.add(CustomerInfoUtil.getInstance().getDefaultCustomer());
        }
        return customerList;
    }
    
    /**
     * Checks that a file path lies under a base directory. Only the base is canonicalized here;
     * the file path is normalized and must already be canonical. Both get a trailing separator so
     * prefixes match whole names: base "/opt/store" becomes "/opt/store/", which rejects
     * "/opt/store2/x" but accepts "/opt/store/x" and the base itself.
     */
    public static boolean validateServerCanonicalPath(String fileCanonicalPath, String baseCanonicalPath) throws Exception
    {
        Logger logger = Logger.getLogger("PatchManagementLogger");
        logger.log(Level.INFO, "FineCanonicalPath: " + fileCanonicalPath +" BaseCanonicalPath: " + baseCanonicalPath);
        String normalizedServerCanonicalPath = normalizePath(ApiFactoryProvider.getFileAccessAPI().getCanonicalPath(baseCanonicalPath));
        String normalizedFileCanonicalPath = normalizePath(fileCanonicalPath);
        logger.log(Level.INFO, "NormalizedFileCanonicalPath: " + normalizedFileCanonicalPath +" NormalizedBaseCanonicalPath: " + normalizedServerCanonicalPath);
        return normalizedFileCanonicalPath.startsWith(normalizedServerCanonicalPath);
    }
    
    /**
     * Appends the platform separator unless the path already ends with one; null and empty strings
     * are returned unchanged, and a null result makes the startsWith check in
     * validateServerCanonicalPath throw.
     */
    public static String normalizePath(String path) {
        if (path == null || path.isEmpty()) {
            return path;
        }
        return path.endsWith(File.separator) ? path : path + File.separator;
    }
	
}
