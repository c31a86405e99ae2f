/*
 * Builds the database query filters that decide which patches and products the patch module shows.
 * Small getters return single comparisons on patch, applicability, product and deleted-patch
 * columns. The "setPatchDBCriteria" methods read the patch database settings through
 * PatchDBHandler and the not-supported caches from EPMPatchUtil, then AND their filters onto a
 * caller's Criteria. The three patch-level builders all go through applyCriteria, which ORs one
 * platform-and-type clause per platform. No instance state is kept, so the methods can be called
 * in any order.
 */
package com.adventnet.sym.server.patch.epm;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.patch.util.PatchCacheUtil;
import com.adventnet.sym.server.patch.util.PatchConstants;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.uems.patch_mgmt.patch_database_settings.util.PatchDBHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EPMCriteriaProvider {
    
    /**
     * Shared logger for the exceptions caught by the builder methods below.
     */
    private static final Logger out = Logger.getLogger(EPMCriteriaProvider.class.getName());
    
    private EPMCriteriaProvider() {
        
    }
    
    /**
     * Returns a new object on every call rather than a shared one; this works because the class
     * holds no instance fields.
     */
    public static EPMCriteriaProvider getInstance() {
        return new EPMCriteriaProvider();
    }
    /**
     * Matches Patch rows whose ISSUPERCEDED column equals 0.
     */
    protected Criteria getNotSuperceededCriteria()
    {
        Criteria superCrit = new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"),
                Integer.valueOf(0), QueryConstants.EQUAL);
        return superCrit;
    }
    
    /**
     * Matches applicability rows with AFFECTEDSTATUS 1; getDependencyCriteria below uses 2 on the
     * same column.
     */
    public Criteria getAffectedCriteria()
    {
        Criteria affCrit = new Criteria(Column.getColumn("PatchApplicableDetails", "AFFECTEDSTATUS"),
                Integer.valueOf(1), QueryConstants.EQUAL);
        return affCrit;
    }
    
     public Criteria getDependencyCriteria()
    {
        Criteria affCrit = new Criteria(Column.getColumn("PatchApplicableDetails", "AFFECTEDSTATUS"),
                Integer.valueOf(2), QueryConstants.EQUAL);
        return affCrit;
    }
    
    /**
     * Combines an optional family filter with an optional name filter; the result is null when
     * famList is null and patchName is null, the text "null" or "*".
     */
    protected Criteria getDeclinePatchesForFamilyList(Integer[] famList,Long[] decPatches,String patchName) {
        Criteria cri = null;
        if(famList != null) {
            cri =new Criteria(Column.getColumn("Patch", "FAMILYID"),famList,QueryConstants.IN);
        }
        // The literal strings "null" and "*" are treated the same as no name, so a wildcard from
        // the caller adds no filter.
        if(patchName != null && !patchName.equals("null") && !patchName.equals("*") ) {
            // The final false argument makes the CONTAINS match ignore case, so "kb50" matches
            // "KB5001".
            Criteria nameCriteria =  new Criteria(Column.getColumn("Patch", "PATCHNAME"),patchName,QueryConstants.CONTAINS,false);
            if(cri != null) {
                cri = cri.and(nameCriteria);
            }else{
                cri = nameCriteria;
            }
        }
        return cri;
    }
    /**
     * Builds up to three filters, each ANDed onto what exists so far: product IDs, patch IDs and a
     * case-insensitive name match; it returns null when all three inputs give nothing.
     */
    protected Criteria getDeclinePatchesForProductList(Integer[] appList,Long[] decPatches,String patchName) {
        Criteria cri = null;
        if(appList != null) {
            cri =new Criteria(Column.getColumn("PatchApplicableDetails", "PRODUCTID"),appList,QueryConstants.IN);
        }
        // With a product list present, the given patch IDs are excluded from it via NOT_IN.
        if(decPatches != null) {
            Criteria cri1 =new Criteria(Column.getColumn("Patch", "PATCHID"),decPatches,QueryConstants.NOT_IN);
            if(cri != null){
                cri = cri.and(cri1);
                }else{
                cri = new Criteria(Column.getColumn("Patch", "PATCHID"),decPatches,QueryConstants.IN);
            }
        }
        if(patchName != null && !patchName.equals("null") && !patchName.equals("*")) {
             Criteria nameCriteria =  new Criteria(Column.getColumn("Patch", "PATCHNAME"),patchName,QueryConstants.CONTAINS,false);
             if(cri != null) {
                 cri = cri.and(nameCriteria);
             }else{
                 cri = nameCriteria;
             }
        }
        
        return cri;        
    }
    
    /**
     * Filters deleted-store records by platform ID; the int is autoboxed before it reaches the
     * Criteria.
     */
    public Criteria getPlatformCri(int platform) {
        Criteria plotformCri = new Criteria(Column.getColumn("DeletedPatchesFromStore", "PLATFORM_ID"), platform, QueryConstants.EQUAL);
        return plotformCri;
    }
    
    /**
     * Selects deleted-store records whose DELETED_TIME is at or before the given time, such as
     * rows older than a cleanup cutoff.
     */
    public Criteria getDeletedPatchesCleanupCri(long time) {
        Criteria cleanupCri = new Criteria(Column.getColumn("DeletedPatchesFromStore", "DELETED_TIME"), time, QueryConstants.LESS_EQUAL);
        return cleanupCri;
        
    }
    
    /**
     * Overload that matches deleted-store records by name with a case-insensitive LIKE, so the
     * caller supplies any pattern characters.
     */
    public Criteria getDeletedPatchesCleanupCri(String patchname) {
        Criteria patchCri = new Criteria(Column.getColumn("DeletedPatchesFromStore", "PATCHNAME"), patchname, QueryConstants.LIKE, false);
        return patchCri;
    }
    
    /**
     * Narrows a product query to what the patch database settings allow, adding one clause per
     * rule to existingCrit. The hidden-product filter is added only when the caller passed a
     * criteria. Any exception is logged and rethrown as a RuntimeException, so callers never get a
     * partly built result.
     */
    public Criteria setPatchDBCriteriaForProduct(Criteria existingCrit) {
        try {
            if(existingCrit!=null){
                existingCrit = existingCrit.and(EPMDataProvider.getInstance().getHiddenCriteria());
            }
            // The clause is added only when at least one Windows update kind is off, so the NOT_IN
            // list built below is never empty.
            if(!PatchDBHandler.getPatchDBSettings("ENABLE_WIN_OS_UPDATES") || !PatchDBHandler.getPatchDBSettings("ENABLE_WIN_TP_UPDATES") || !PatchDBHandler.getPatchDBSettings("ENABLE_WIN_DRIVER_UPDATES") || !PatchDBHandler.getPatchDBSettings("ENABLE_WIN_BIOS_UPDATES")){
                ArrayList<Integer> types = new ArrayList();
                if(!PatchDBHandler.getPatchDBSettings("ENABLE_WIN_OS_UPDATES")){
                    types.add(0);
                }
                if(!PatchDBHandler.getPatchDBSettings("ENABLE_WIN_TP_UPDATES")){
                    types.add(1);
                }
                if(!PatchDBHandler.getPatchDBSettings("ENABLE_WIN_DRIVER_UPDATES")){
                    types.add(8);                        
                }
                if(!PatchDBHandler.getPatchDBSettings("ENABLE_WIN_BIOS_UPDATES")){
                    types.add(9);
                }
                // Platform 1 rows are kept only if their TYPE is not disabled; other platforms
                // pass through the OR. For example, with driver and BIOS updates off, types is [8,
                // 9] and the clause reads PLATFORMID != 1 OR TYPE NOT IN (8, 9).
                Criteria platformCriteria = new Criteria(Column.getColumn("ProductDetails","PLATFORMID"), 1, QueryConstants.NOT_EQUAL);
                Criteria typeCriteria = new Criteria(Column.getColumn("ProductDetails","TYPE"), types.toArray(), QueryConstants.NOT_IN);
                Criteria criteria = platformCriteria.or(typeCriteria);
                existingCrit = existingCrit == null? criteria : existingCrit.and(criteria);
            }
            // Same pattern for platform 2, with only OS (0) and third-party (1) types to disable.
            if(!PatchDBHandler.getPatchDBSettings("ENABLE_MAC_OS_UPDATES") || !PatchDBHandler.getPatchDBSettings("ENABLE_MAC_TP_UPDATES")){
                ArrayList<Integer> types = new ArrayList();
                if(!PatchDBHandler.getPatchDBSettings("ENABLE_MAC_OS_UPDATES")){
                    types.add(0);
                }
                if(!PatchDBHandler.getPatchDBSettings("ENABLE_MAC_TP_UPDATES")){
                    types.add(1);
                }
                Criteria platformCriteria = new Criteria(Column.getColumn("ProductDetails","PLATFORMID"), 2, QueryConstants.NOT_EQUAL);
                Criteria typeCriteria = new Criteria(Column.getColumn("ProductDetails","TYPE"), types.toArray(), QueryConstants.NOT_IN);
                Criteria criteria = platformCriteria.or(typeCriteria);
                existingCrit = existingCrit == null?criteria : existingCrit.and(criteria);
            }
            
            // Same pattern for platform 3.
            if(!PatchDBHandler.getPatchDBSettings("ENABLE_LINUX_OS_UPDATES") || !PatchDBHandler.getPatchDBSettings("ENABLE_LINUX_TP_UPDATES")){
                ArrayList<Integer> types = new ArrayList();
                if(!PatchDBHandler.getPatchDBSettings("ENABLE_LINUX_OS_UPDATES")){
                    types.add(0);
                }
                if(!PatchDBHandler.getPatchDBSettings("ENABLE_LINUX_TP_UPDATES")){
                    types.add(1);
                }
                Criteria platformCriteria = new Criteria(Column.getColumn("ProductDetails","PLATFORMID"), 3, QueryConstants.NOT_EQUAL);
                Criteria typeCriteria = new Criteria(Column.getColumn("ProductDetails","TYPE"), types.toArray(), QueryConstants.NOT_IN);
                Criteria criteria = platformCriteria.or(typeCriteria);
                existingCrit = existingCrit == null?criteria : existingCrit.and(criteria);
            }
            // Always applied: the application's ProductFor must not be 2 and its
            // PRODUCTAPPLICABILITY must be one of the two DC values.
            Criteria productForCrit = new Criteria(Column.getColumn("DCSupportedApplications", "ProductFor"), new Long(2L), QueryConstants.NOT_EQUAL);
            Criteria productApplicabilityCrit = new Criteria(Column.getColumn("DCSupportedApplications", "PRODUCTAPPLICABILITY"), new int[]{PatchConstants.PRODUCT_FOR_DC,PatchConstants.PRODUCT_FOR_DC_AND_VMP}, QueryConstants.IN);
            productForCrit = productForCrit.and(productApplicabilityCrit);
            existingCrit = (existingCrit == null) ? productForCrit : existingCrit.and(productForCrit);
            // When no login holds the "ServerApps_Epr" role, products listed as server
            // applications in the patch cache are left out.
            ArrayList loginIDs =DCCoreUserHandler.getLoginIDsForAAARoleName("ServerApps_Epr");
            if(loginIDs == null || loginIDs.isEmpty()){
                Criteria  prodCriteria = new Criteria(Column.getColumn("ProductDetails","PRODUCTID"), PatchCacheUtil.getInstance().getServerApplications(), QueryConstants.NOT_IN);
                existingCrit = existingCrit == null?prodCriteria : existingCrit.and(prodCriteria);
            }
            // Products in the not-supported cache are excluded; an empty cache adds nothing, which
            // avoids an empty NOT_IN list.
            ArrayList nonSupportedProductIds = EPMPatchUtil.getInstance().getNotSupportedProductsFromCache();
            if (!nonSupportedProductIds.isEmpty()) {
                Criteria nonSupportedPRoductCriteria = new Criteria(Column.getColumn("Product","PRODUCTID"),nonSupportedProductIds.toArray(),QueryConstants.NOT_IN);
                existingCrit = existingCrit == null?nonSupportedPRoductCriteria : existingCrit.and(nonSupportedPRoductCriteria);
            }
        }catch (Exception ee) {
            out.log(Level.SEVERE, "Exception in EPMCriteriaProvider: " + ee);
            throw new RuntimeException(ee);
        }
        return existingCrit;                    
    }
    
    /**
     * ORs onto existingCrit a clause for one platform that matches PMPatchType rows of that
     * platform whose TYPE is among the IDs selected in settings. Platform 1 reads the Windows key,
     * 2 the Mac key, and any other value the Linux key.
     */
    private Criteria applyCriteria(Criteria existingCrit, int platform) {
        List<Integer> selected_update_ids;
        if (platform == 1) {
            selected_update_ids = PatchDBHandler.getSelectedIDs("WINDOWS_OS_SELECTED_UPDATE_IDS");
        } else if (platform == 2) {
            selected_update_ids = PatchDBHandler.getSelectedIDs("MAC_OS_SELECTED_UPDATE_IDS");
        }else{
            selected_update_ids = PatchDBHandler.getSelectedIDs("LINUX_OS_SELECTED_UPDATE_IDS");
        }
        Criteria pfCrit = new Criteria(Column.getColumn("PMPatchType", "PLATFORM_ID"), platform, QueryConstants.EQUAL);
        Criteria TypeCrit;
        // With nothing selected, TYPE is compared with null instead of an empty IN list.
        if (selected_update_ids.isEmpty()){
            TypeCrit = new Criteria(Column.getColumn("PMPatchType", "TYPE"), null, QueryConstants.EQUAL);
        } else {
            TypeCrit = new Criteria(Column.getColumn("PMPatchType", "TYPE"), selected_update_ids.toArray(), QueryConstants.IN);
        }
        Criteria newCrit = pfCrit.and(TypeCrit);

        // OR is used so each platform keeps its own type list. For example, calls for 1 then 3
        // give (PLATFORM_ID = 1 AND TYPE IN windowsIds) OR (PLATFORM_ID = 3 AND TYPE IN linuxIds).
        existingCrit = (existingCrit == null)?newCrit : existingCrit.or(newCrit);
        return existingCrit;
    }
    
    /**
     * Builds the patch filter for just the requested platforms, then requires a supported
     * PackageStatus and leaves out cached not-supported patches. Exceptions are only logged, so
     * the caller gets whatever criteria was built before the failure, possibly null.
     */
    public Criteria setPatchDBCriteriaForPlatforms(List reqPlatformsids) {
        Criteria crit = null;
        try{
            // The fixed order 1, 2, 3 fixes the OR order. contains is called with Strings, so
            // reqPlatformsids must hold String IDs; Integer entries would never match.
            for (String platformid : new String[]{"1","2","3"}) {
                if (reqPlatformsids.contains(platformid)) {
                    crit = applyCriteria(crit, Integer.parseInt(platformid));
                }
            }
           
            Criteria patchCriteria = new Criteria(Column.getColumn("Patch", "PackageStatus"), new Long[]{PatchConstants.UPDATE_SUPPORT_FOR_PATCH_ALONE, PatchConstants.UPDATE_SUPPORT_FOR_PATCH_AND_SOFTWARE}, QueryConstants.IN);
            // If no platform was requested, crit is still null here and the PackageStatus filter
            // becomes the whole criteria.
            crit = crit == null ? patchCriteria : crit.and(patchCriteria);
            ArrayList patchIds = EPMPatchUtil.getInstance().getNotSupportedPatchesFromCache();
            if (!patchIds.isEmpty()) {
                Criteria notSupportedPatchCriteria = new Criteria(Column.getColumn("Patch", "PATCHID"),patchIds.toArray(),QueryConstants.NOT_IN);
                crit = crit == null ? notSupportedPatchCriteria : crit.and(notSupportedPatchCriteria);
            }
        }catch (Exception e) {
            out.log(Level.SEVERE,"Exception in EPMCriteriaProviderr: ",e);
        }
        return crit;
    }
    
    /**
     * Like setPatchDBCriteriaForPlatforms, but always covers all three platforms and ANDs the
     * result onto the caller's criteria. Exceptions are logged and the criteria built so far is
     * returned.
     */
    public Criteria setPatchDBCriteriaForPatch(Criteria existingCrit) {
        try {
            // Because newCriteria is never null after the first call, the existing criteria is
            // ANDed with the combined OR of all three platform clauses, not with each one
            // separately.
            Criteria newCriteria = applyCriteria(null,1);
            newCriteria = applyCriteria(newCriteria,2);
            newCriteria = applyCriteria(newCriteria,3);
            if(existingCrit!=null){
                existingCrit = existingCrit.and(newCriteria);
            }
            else{
                existingCrit = newCriteria;
            }
            Criteria patchCriteria = new Criteria(Column.getColumn("Patch", "PackageStatus"), new Long[]{PatchConstants.UPDATE_SUPPORT_FOR_PATCH_ALONE, PatchConstants.UPDATE_SUPPORT_FOR_PATCH_AND_SOFTWARE}, QueryConstants.IN);
            existingCrit = existingCrit == null ? patchCriteria : existingCrit.and(patchCriteria);
            ArrayList patchIds = EPMPatchUtil.getInstance().getNotSupportedPatchesFromCache();
            if (!patchIds.isEmpty()) {
                Criteria notSupportedPatchCriteria = new Criteria(Column.getColumn("Patch", "PATCHID"),patchIds.toArray(),QueryConstants.NOT_IN);
                existingCrit = existingCrit == null ? notSupportedPatchCriteria : existingCrit.and(notSupportedPatchCriteria);
            }
        } catch (Exception ee) {
            out.log(Level.SEVERE, "Exception in EPMCriteriaProvider: " + ee);
        }
        return existingCrit;               
    }
    
    /**
     * Types 8 and 9 are the driver and BIOS kinds that setPatchDBCriteriaForProduct also uses;
     * exclusion chooses NOT_IN over IN.
     */
    public Criteria getDriverBiosCriteria(boolean exclusion) {
        return new Criteria(Column.getColumn("ProductDetails","TYPE"), new Integer[]{8,9}, (exclusion ? QueryConstants.NOT_IN : QueryConstants.IN));
    }
    
    /**
     * Builds the same platform and PackageStatus filter as setPatchDBCriteriaForPatch. When the
     * not-supported patch cache is non-empty, it does not exclude the cached IDs directly. Instead
     * it adds two subquery exclusions based on the running product's code and build number.
     * Exceptions are logged and the partial criteria is returned.
     */
    public Criteria setPatchDBCriteriaForSupportedPatchesView(Criteria existingCrit) {
        try {
            Criteria newCriteria = applyCriteria(null,1);
            newCriteria = applyCriteria(newCriteria,2);
            newCriteria = applyCriteria(newCriteria,3);
            if(existingCrit!=null){
                existingCrit = existingCrit.and(newCriteria);
            }
            else{
                existingCrit = newCriteria;
            }
            Criteria patchCriteria = new Criteria(Column.getColumn("Patch", "PackageStatus"), new Long[]{PatchConstants.UPDATE_SUPPORT_FOR_PATCH_ALONE, PatchConstants.UPDATE_SUPPORT_FOR_PATCH_AND_SOFTWARE}, QueryConstants.IN);
            existingCrit = existingCrit == null ? patchCriteria : existingCrit.and(patchCriteria);
            ArrayList patchIds = EPMPatchUtil.getInstance().getNotSupportedPatchesFromCache();
            if (!patchIds.isEmpty()) {
                // The build number property is parsed as a long. If it is absent or not numeric,
                // the parse throws, the catch below logs it, and the two subquery filters are
                // skipped.
                int productCode = PatchUtil.getInstance().getProductCodeConstant();
                Long productBuildNo = Long.parseLong(SyMUtil.getProductProperty("buildnumber"));
                // Subquery listing each patch ID once (grouped) that has a PatchSupportedBuilds
                // row for this product code needing a build number higher than the running one.
                SelectQuery patchSelectQuery = new SelectQueryImpl(Table.getTable("PatchSupportedBuilds"));
                Criteria productCodeCriteria = new Criteria(Column.getColumn("PatchSupportedBuilds","PRODUCT_CODE"), productCode, QueryConstants.EQUAL);
                Criteria buildNoCriteria = new Criteria(Column.getColumn("PatchSupportedBuilds","BUILD_NO"),productBuildNo,QueryConstants.GREATER_THAN);
                patchSelectQuery.setCriteria(productCodeCriteria.and(buildNoCriteria));
                Column psbPatchidColumn = Column.getColumn("PatchSupportedBuilds","PATCHID");
                patchSelectQuery.addSelectColumn(psbPatchidColumn);
                List patchSelectQueryGrpByColList = new ArrayList();
                patchSelectQueryGrpByColList.add(psbPatchidColumn);
                patchSelectQuery.setGroupByClause(new GroupByClause(patchSelectQueryGrpByColList));
                DerivedColumn patchSQDerivedCol = new DerivedColumn("UNSUPPORTED_PATCHES_BY_BUILD_VERSION", patchSelectQuery);
                // existingCrit cannot be null here, because the PackageStatus step above always
                // sets it.
                existingCrit = existingCrit.and(new Criteria(Column.getColumn("Patch", "PATCHID"),patchSQDerivedCol,QueryConstants.NOT_IN));
                
                // Second subquery, on the table name as spelled here, joining product build rows
                // to applicability rows so that every patch of a product needing a newer build is
                // excluded too.
                SelectQuery productSelectQuery = new SelectQueryImpl(Table.getTable("ProductSupportedBulids"));
                productSelectQuery.addJoin(new Join("ProductSupportedBulids", "PatchApplicableDetails", new String[] { "PRODUCTID" }, new String[] { "PRODUCTID" }, Join.INNER_JOIN));
                Criteria prodCodeCriteria = new Criteria(Column.getColumn("ProductSupportedBulids","PRODUCT_CODE"), productCode, QueryConstants.EQUAL);
                Criteria prodBuildNoCriteria = new Criteria(Column.getColumn("ProductSupportedBulids","BUILD_NO"),productBuildNo,QueryConstants.GREATER_THAN);
                productSelectQuery.setCriteria(prodCodeCriteria.and(prodBuildNoCriteria));
                // The selected and grouped column is the applicability row's PATCHID, so the
                // NOT_IN below compares patch IDs with patch IDs.
                productSelectQuery.addSelectColumn(Column.getColumn("PatchApplicableDetails","PATCHID"));
                Column psPatchidColumn = Column.getColumn("PatchApplicableDetails","PATCHID");
                List productSelectQueryGrpByColList = new ArrayList();
                productSelectQueryGrpByColList.add(psPatchidColumn);
                productSelectQuery.setGroupByClause(new GroupByClause(productSelectQueryGrpByColList));
                DerivedColumn productSQDerivedCol = new DerivedColumn("UNSUPPORTED_PATCHES_BY_PRODUCT_BUILD_VERSION", productSelectQuery);
                existingCrit = existingCrit.and(new Criteria(Column.getColumn("Patch", "PATCHID"),productSQDerivedCol,QueryConstants.NOT_IN));
            }
        } catch (Exception ee) {
            out.log(Level.SEVERE, "Exception in EPMCriteriaProvider: " + ee);
        }
        return existingCrit;               
    }

}
