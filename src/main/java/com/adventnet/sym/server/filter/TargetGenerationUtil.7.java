package com.adventnet.sym.server.filter;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomGroupUtil;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.config.ConfigConstants;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.util.SyMUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Static helpers that build select queries and domain lookups for remote office and
 * custom group targets.
 */
public class TargetGenerationUtil extends TargetGenerationUtilCore{
	
	/**
	 * Maps each resource ID, as a String, to its DOMAIN_NETBIOS_NAME. Only custom groups mapped to
	 * loginID with GROUP_TYPE 1 count. The result is an empty map when the login has no such
	 * group.
	 */
	private static HashMap getDomainsListForCGTech(Long loginID) throws DataAccessException{
        HashMap cgMappedDomainList=new HashMap();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UserCustomGroupMapping"));
        selectQuery.addJoin(new Join("UserCustomGroupMapping", "Resource", new String[] {"GROUP_RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, 2));
        selectQuery.addJoin(new Join("UserCustomGroupMapping", "CustomGroup", new String[]{"GROUP_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
        Criteria criteria=(new Criteria(new Column("UserCustomGroupMapping", "LOGIN_ID"), loginID, 0)).and(new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"),Integer.valueOf("1") , 0));
        selectQuery.setCriteria(criteria);
        selectQuery.addSelectColumn(new Column("Resource", "RESOURCE_ID"));
        selectQuery.addSelectColumn(new Column("Resource", "DOMAIN_NETBIOS_NAME"));
        DataObject dobj = SyMUtil.getPersistence().get(selectQuery);
        if (!dobj.isEmpty()) {
            Iterator iterator = dobj.getRows("Resource");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                // The key is the string form of RESOURCE_ID, so callers must look up with String
                // keys, not Long.
                cgMappedDomainList.put(row.get("RESOURCE_ID").toString(), row.get("DOMAIN_NETBIOS_NAME"));
            }
        }

        return cgMappedDomainList;

    }
    
    /**
     * Each entry must be a string holding a numeric group ID. Long.parseLong throws
     * NumberFormatException on anything else, before any lookup runs.
     */
    private static HashMap getDomainListForCG(JSONArray scopeList) throws DataAccessException, JSONException{
        HashMap cgMappedDomainList=new HashMap();
        List<Long> cgList=new ArrayList<>();
        for(int i=0;i<scopeList.length();i++){
        	Long cgResourceID=Long.parseLong(scopeList.getString(i));
        	cgList.add(cgResourceID);
        }
        Map<Long, String> cgDomainNameAndId = CustomGroupUtil.getActiveDomainListForMultiCG(cgList);
        // The map from getActiveDomainListForMultiCG is returned through a HashMap cast, not
        // copied into the map created above.
        cgMappedDomainList=(HashMap) cgDomainNameAndId;
       return cgMappedDomainList;
    }
    
    /**
     * This overload returns domain resource NAMEs, not a map. Only groups whose CG_STATUS equals
     * DCMetaDataUtil.CG_ACTIVE are included.
     */
    private static List getDomainListForCG(List cgIDList) throws DataAccessException, JSONException{
        List cgMappedDomainList=new ArrayList();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
		Join join = new Join("Resource", "MultiDomainCGMetaData", new String[]{"RESOURCE_ID"}, new String[]{"DOMAIN_NETBIOS_ID"},2);
        selectQuery.addJoin(join);
        selectQuery.addSelectColumn(new Column("Resource", "RESOURCE_ID"));
        selectQuery.addSelectColumn(new Column("Resource", "NAME"));
        selectQuery.addSelectColumn(new Column("Resource", "DOMAIN_NETBIOS_NAME"));
        // The false flag sorts by DOMAIN_NETBIOS_NAME descending, so the returned names follow
        // that order.
        SortColumn sColumn = new SortColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), false);
        selectQuery.addSortColumn(sColumn);
        
        Criteria cgIDCriteria=new Criteria(new Column("MultiDomainCGMetaData", "GROUP_RESOURCE_ID"), cgIDList.toArray(),8);
        Criteria activeStatusCriteria=new Criteria(new Column("MultiDomainCGMetaData", "CG_STATUS"), DCMetaDataUtil.CG_ACTIVE, 0);
        selectQuery.setCriteria(cgIDCriteria.and(activeStatusCriteria));
         DataObject dobj = SyMUtil.getPersistence().get(selectQuery);
        if (!dobj.isEmpty()) {
            Iterator iterator = dobj.getRows("Resource");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                cgMappedDomainList.add(row.get("NAME"));
            }
        }
       return cgMappedDomainList;
    }
    
    /**
     * Builds, but does not run, a query for the members of the given branch offices. The remote
     * office IDs are matched as an array with comparator 8. Computer-specific joins and filters
     * are added only when targetType is 1.
     */
    private static SelectQuery getQueryToFetchROValues(List remoteOfficeList,int targetType, int platformID,int configID) throws DataAccessException{
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
        selectQuery.addJoin(new Join("Resource", "BranchMemberResourceRel", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"},2));
        Criteria roCriteria=new Criteria(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"), remoteOfficeList.toArray(), 8);
        if(targetType == 1){
            selectQuery.addJoin(new Join("Resource", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"},2));
            selectQuery.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            // The OSFamily join is added for every computer target, because the flavor criteria
            // below refer to OSFamily columns. It uses join type 1 while the other joins here use
            // type 2.
            Join osFamilyJoin =  new Join("Computer", "OSFamily", new String[]{"OSFAMILY_ID"}, new String[]{"OSFAMILY_ID"}, 1);
            selectQuery.addJoin(osFamilyJoin);
            Criteria pfCriteria = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), platformID, 0);
            // Extra filters apply only to platform 3 with configID 803, 800, 804 or 854. Any other
            // configID on platform 3 is filtered by OS_PLATFORM alone.
            if(platformID == 3){
                Criteria archCrit = new Criteria(Column.getColumn("Computer", "PROCESSOR_ARCHITECTURE"), ConfigConstants.LINUX_AMD, 8);
                // For configID 803 the allowed flavor set depends on isMSPorSAS():
                // LINUX_FLAVORS_SD when it is true, LINUX_FLAVORS_SD_WITH_REDHAT when it is false.
                // Both paths then also require a PROCESSOR_ARCHITECTURE listed in LINUX_AMD.
                if (configID == 803){
                    if(CustomerInfoUtil.getInstance().isMSPorSAS()){
                    	pfCriteria = pfCriteria.and(new Criteria(Column.getColumn("OSFamily", "OSFLAVOR_ID"), ConfigConstants.LINUX_FLAVORS_SD, 8));    
                    }else{
                    	pfCriteria = pfCriteria.and(new Criteria(Column.getColumn("OSFamily", "OSFLAVOR_ID"), ConfigConstants.LINUX_FLAVORS_SD_WITH_REDHAT, 8));    
                    }
                    pfCriteria = pfCriteria.and(archCrit);
                }else if (configID == 800 || configID == 804 || configID == 854){
                    Criteria osFlavorCrit = new Criteria(Column.getColumn("OSFamily", "OSFLAVOR_ID"), ConfigConstants.LINUX_FLAVORS, 8);
                    pfCriteria = (pfCriteria.and(osFlavorCrit)).and(archCrit);
                }
            }
            roCriteria = roCriteria.and(pfCriteria);
            // Only computers whose MANAGED_STATUS equals 61 are returned. This applies whatever
            // the platform or configID.
            Criteria licenceCrit = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf("61"), 0);
            roCriteria = roCriteria.and(licenceCrit);
            selectQuery.addSelectColumn(new Column("ManagedComputer", "RESOURCE_ID"));
            selectQuery.addSelectColumn(new Column("ManagedComputer", "FULL_NAME"));
            selectQuery.addSelectColumn(new Column("ManagedComputer", "FRIENDLY_NAME"));
        }
        selectQuery.setCriteria(roCriteria);
        selectQuery.addSelectColumn(new Column("BranchMemberResourceRel", "RESOURCE_ID"));
        selectQuery.addSelectColumn(new Column("BranchMemberResourceRel", "BRANCH_OFFICE_ID"));
        selectQuery.addSelectColumn(new Column("Resource", "RESOURCE_ID"));
        selectQuery.addSelectColumn(new Column("Resource", "NAME"));
        selectQuery.addSelectColumn(new Column("Resource", "DOMAIN_NETBIOS_NAME"));
        selectQuery.addSortColumn(new SortColumn(new Column("Resource", "NAME"), true));
        // Distinct collapses repeated rows that the joins can produce for one resource. Results
        // are sorted by Resource NAME ascending.
        selectQuery.setDistinct(true);
        return selectQuery; 

    }
    
    /**
     * Only the keys of remoteOfficeHash are used, as branch office IDs; its values are ignored.
     * Unlike getQueryToFetchROValues, this builds no distinct query. For non-computer targets it
     * also adds no sort column.
     */
    private static SelectQuery getQueryToFetchROValuesUsingDataSet(HashMap remoteOfficeHash,int targetType, int platformID,int configID,int adTargetType){
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
        selectQuery.addJoin(new Join("Resource", "BranchMemberResourceRel", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"},2));
        // The office IDs come from the map's key set, so the IN list's order follows the HashMap's
        // iteration order.
        Criteria roCriteria=new Criteria(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"), remoteOfficeHash.keySet().toArray(), 8);
        if(targetType == 1){
            selectQuery.addJoin(new Join("Resource", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"},2));
            selectQuery.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            Join osFamilyJoin =  new Join("Computer", "OSFamily", new String[]{"OSFAMILY_ID"}, new String[]{"OSFAMILY_ID"}, 1);
            selectQuery.addJoin(osFamilyJoin);
            Criteria pfCriteria = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), platformID, 0);
            // Unlike the other query builders, this Linux branch adds no PROCESSOR_ARCHITECTURE
            // criterion. Only the OS flavor is restricted here.
            if(platformID == 3){
                if (configID == 803){
                    if(CustomerInfoUtil.getInstance().isMSPorSAS()){
                    	pfCriteria = pfCriteria.and(new Criteria(Column.getColumn("OSFamily", "OSFLAVOR_ID"), ConfigConstants.LINUX_FLAVORS_SD, 8));    
                    }else{
                    	pfCriteria = pfCriteria.and(new Criteria(Column.getColumn("OSFamily", "OSFLAVOR_ID"), ConfigConstants.LINUX_FLAVORS_SD_WITH_REDHAT, 8));    
                    }
                }else if (configID == 800 || configID == 804 || configID == 854){
                    Criteria osFlavorCrit = new Criteria(Column.getColumn("OSFamily", "OSFLAVOR_ID"), ConfigConstants.LINUX_FLAVORS, 8);
                    pfCriteria = pfCriteria.and(osFlavorCrit);
                }
            }
            roCriteria = roCriteria.and(pfCriteria);
            Criteria licenceCrit = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf("61"), 0);
            roCriteria = roCriteria.and(licenceCrit);
            // Callers read the device label through the alias "name". For adTargetType 20 it is
            // FRIENDLY_NAME, sorted by FRIENDLY_NAME. Otherwise it is FULL_NAME, sorted by
            // Resource NAME. Changing the alias breaks every reader of that key.
            if(adTargetType == 20){
                Column name=new Column("ManagedComputer", "FRIENDLY_NAME");
                name.setColumnAlias("name");
                selectQuery.addSelectColumn(name);
                selectQuery.addSortColumn(new SortColumn(new Column("ManagedComputer", "FRIENDLY_NAME"), true));
            }else{
                Column name=new Column("ManagedComputer", "FULL_NAME");
                name.setColumnAlias("name");
                selectQuery.addSelectColumn(name);
                selectQuery.addSortColumn(new SortColumn(new Column("Resource", "NAME"), true));
            }
            selectQuery.addSelectColumn(new Column("ManagedComputer", "RESOURCE_ID"));
        }else{
        	// For non-computer targets the alias "name" is taken from Resource NAME, so readers
        	// can use one key for every target type.
        	Column name=new Column("Resource", "NAME");
        	name.setColumnAlias("name");
            selectQuery.addSelectColumn(name);
        }
        selectQuery.setCriteria(roCriteria);
        selectQuery.addSelectColumn(new Column("BranchMemberResourceRel", "RESOURCE_ID"));
        selectQuery.addSelectColumn(new Column("BranchMemberResourceRel", "BRANCH_OFFICE_ID"));
        selectQuery.addSelectColumn(new Column("Resource", "RESOURCE_ID"));
        selectQuery.addSelectColumn(new Column("Resource", "NAME"));
        selectQuery.addSelectColumn(new Column("Resource", "DOMAIN_NETBIOS_NAME"));
        return selectQuery; 

    }
    
    /**
     * Builds, but does not run, a query for members of the given custom groups whose RESOURCE_TYPE
     * equals targetType. For targetType 1 it applies the same platform, flavor, architecture and
     * MANAGED_STATUS filters as the remote office query.
     */
    private static SelectQuery getQueryToFetchCGValues(List cgList,int targetType, int platformID,int configID) throws DataAccessException{
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
        selectQuery.addJoin(new Join("Resource", "CustomGroupMemberRel", new String[]{"RESOURCE_ID"}, new String[]{"MEMBER_RESOURCE_ID"},2));
        Criteria cgCriteria=new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), cgList.toArray(), 8);
        // RESOURCE_TYPE is compared with targetType itself. A group member of another type is
        // excluded even when it belongs to the group.
        Criteria cgTypeCriteria=new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), targetType, 0);
        Criteria finalCriteria = cgCriteria.and(cgTypeCriteria);
        if(targetType == 1) {
            selectQuery.addJoin(new Join("Resource", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"},2));
            Join osFamilyJoin =  new Join("Computer", "OSFamily", new String[]{"OSFAMILY_ID"}, new String[]{"OSFAMILY_ID"}, 1);
            selectQuery.addJoin(osFamilyJoin);
            selectQuery.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            Criteria pfCriteria = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), platformID, 0);
            if(platformID == 3){
                Criteria archCrit = new Criteria(Column.getColumn("Computer", "PROCESSOR_ARCHITECTURE"), ConfigConstants.LINUX_AMD, 8);
                if (configID == 803){
                    if(CustomerInfoUtil.getInstance().isMSPorSAS()){
                    	pfCriteria = pfCriteria.and(new Criteria(Column.getColumn("OSFamily", "OSFLAVOR_ID"), ConfigConstants.LINUX_FLAVORS_SD, 8));    
                    }else{
                    	pfCriteria = pfCriteria.and(new Criteria(Column.getColumn("OSFamily", "OSFLAVOR_ID"), ConfigConstants.LINUX_FLAVORS_SD_WITH_REDHAT, 8));    
                    }
                    pfCriteria = pfCriteria.and(archCrit);
                }else if (configID == 800 || configID == 804 || configID == 854){
                    Criteria osFlavorCrit = new Criteria(Column.getColumn("OSFamily", "OSFLAVOR_ID"), ConfigConstants.LINUX_FLAVORS, 8);
                    pfCriteria = (pfCriteria.and(osFlavorCrit)).and(archCrit);
                }
            }
            finalCriteria = finalCriteria.and(pfCriteria);
            Criteria licenceCrit = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf("61"), 0);
            finalCriteria = finalCriteria.and(licenceCrit);
            selectQuery.addSelectColumn(new Column("ManagedComputer", "RESOURCE_ID"));
            selectQuery.addSelectColumn(new Column("ManagedComputer", "FULL_NAME"));
            selectQuery.addSelectColumn(new Column("ManagedComputer", "FRIENDLY_NAME"));
        }
        selectQuery.setCriteria(finalCriteria);
        selectQuery.addSelectColumn(new Column("CustomGroupMemberRel", "GROUP_RESOURCE_ID"));
        selectQuery.addSelectColumn(new Column("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"));
        selectQuery.addSelectColumn(new Column("Resource", "RESOURCE_ID"));
        selectQuery.addSelectColumn(new Column("Resource", "NAME"));
        selectQuery.addSelectColumn(new Column("Resource", "DOMAIN_NETBIOS_NAME"));
        selectQuery.addSortColumn(new SortColumn(new Column("Resource", "NAME"), true));
        selectQuery.setDistinct(true);
        return selectQuery; 

    }
    
    /**
     * This is the same filtering as getQueryToFetchCGValues, but the group IDs arrive as a Long
     * array. Extra columns are added for dataset consumers.
     */
    private static SelectQuery getQueryToFetchCGValuesfromDataset(Long[] cgList,int targetType, int platformID,int configID,int adTargetType) throws DataAccessException{
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
        selectQuery.addJoin(new Join("Resource", "CustomGroupMemberRel", new String[]{"RESOURCE_ID"}, new String[]{"MEMBER_RESOURCE_ID"},2));
        Criteria cgCriteria=new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), cgList, 8);
        Criteria cgTypeCriteria=new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), targetType, 0);
        Criteria finalCriteria = cgCriteria.and(cgTypeCriteria);
        if(targetType == 1) {
            selectQuery.addJoin(new Join("Resource", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"},2));
            Join osFamilyJoin =  new Join("Computer", "OSFamily", new String[]{"OSFAMILY_ID"}, new String[]{"OSFAMILY_ID"}, 1);
            selectQuery.addJoin(osFamilyJoin);
            selectQuery.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            Criteria pfCriteria = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), platformID, 0);
            if(platformID == 3){
                Criteria archCrit = new Criteria(Column.getColumn("Computer", "PROCESSOR_ARCHITECTURE"), ConfigConstants.LINUX_AMD, 8);
                if (configID == 803){
                    if(CustomerInfoUtil.getInstance().isMSPorSAS()){
                    	pfCriteria = pfCriteria.and(new Criteria(Column.getColumn("OSFamily", "OSFLAVOR_ID"), ConfigConstants.LINUX_FLAVORS_SD, 8));    
                    }else{
                    	pfCriteria = pfCriteria.and(new Criteria(Column.getColumn("OSFamily", "OSFLAVOR_ID"), ConfigConstants.LINUX_FLAVORS_SD_WITH_REDHAT, 8));    
                    }
                    pfCriteria = pfCriteria.and(archCrit);
                }else if (configID == 800 || configID == 804 || configID == 854){
                    Criteria osFlavorCrit = new Criteria(Column.getColumn("OSFamily", "OSFLAVOR_ID"), ConfigConstants.LINUX_FLAVORS, 8);
                    pfCriteria = (pfCriteria.and(osFlavorCrit)).and(archCrit);
                }
            }
            finalCriteria = finalCriteria.and(pfCriteria);
            Criteria licenceCrit = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf("61"), 0);
            finalCriteria = finalCriteria.and(licenceCrit);
            // The aliased "name" column picks FRIENDLY_NAME for adTargetType 20 and FULL_NAME
            // otherwise. Both raw columns are also selected below. The sort stays on Resource NAME
            // whichever alias is chosen.
            if(adTargetType == 20){
                Column name=new Column("ManagedComputer", "FRIENDLY_NAME");
                name.setColumnAlias("name");
                selectQuery.addSelectColumn(name);
            }else{
                Column name=new Column("ManagedComputer", "FULL_NAME");
                name.setColumnAlias("name");
                selectQuery.addSelectColumn(name);
            }
            selectQuery.addSelectColumn(new Column("ManagedComputer", "RESOURCE_ID"));
            selectQuery.addSelectColumn(new Column("ManagedComputer", "FULL_NAME"));
            selectQuery.addSelectColumn(new Column("ManagedComputer", "FRIENDLY_NAME"));
        }
        // This dataset variant does not call setDistinct, unlike getQueryToFetchCGValues.
        selectQuery.setCriteria(finalCriteria);
        selectQuery.addSelectColumn(new Column("CustomGroupMemberRel", "GROUP_RESOURCE_ID"));
        selectQuery.addSelectColumn(new Column("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"));
        selectQuery.addSelectColumn(new Column("Resource", "RESOURCE_ID"));
        selectQuery.addSelectColumn(new Column("Resource", "NAME"));
        selectQuery.addSelectColumn(new Column("Resource", "DOMAIN_NETBIOS_NAME"));
        selectQuery.addSortColumn(new SortColumn(new Column("Resource", "NAME"), true));
        return selectQuery; 

    }
    
}
