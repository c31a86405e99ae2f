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
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.config.ConfigConstants;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.core.featureflags.ConfigurationFeatureFlags;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import java.util.List;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TargetGenerationUtil extends TargetGenerationUtilCore {

    private static Logger out = Logger.getLogger("ConfigLogger");

    /**
     * Builds a distinct, name-sorted query over the given domains for one resource type, always
     * joined to ADResource. Type 1 adds computer, OS and user-scope conditions; types 6 and 7 also
     * select the ADContainer or ADGroup location.
     */
    private static SelectQuery getQueryToFetchADValues(final List domainsList, final int targetType, final int platformID, final int configID) throws DataAccessException, Exception {
        final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
        selectQuery.addJoin(new Join("Resource", "ADResource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 1));
        final Criteria domainCriteria = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainsList.toArray(), 8, (boolean) Boolean.FALSE);
        final Criteria resource = new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), targetType, 0);
        Criteria criteria = domainCriteria.and(resource);
        if (targetType == 1) {
            selectQuery.addJoin(new Join("Resource", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            Join computerJoin = new Join("Computer", "OSFamily", new String[]{"OSFAMILY_ID"}, new String[]{"OSFAMILY_ID"}, 1);
            selectQuery.addJoin(computerJoin);
            Criteria criteria2 = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), platformID, 0);
            // Linux targets are limited to the flavours and architecture supported by the configuration
            if (platformID == 3) {
                // Built ahead of the config checks but used only by configs 803, 800, 804 and 854.
                // Other configs filter Linux only by OS platform.
                Criteria linuxArchCond = new Criteria(Column.getColumn("Computer", "PROCESSOR_ARCHITECTURE"), ConfigConstants.LINUX_AMD, 8);
                if (configID == 803) {
                    // The flavour list for config 803 depends on the customer type. Only the
                    // non-MSP/SAS branch uses the list with the RedHat suffix.
                    if(CustomerInfoUtil.getInstance().isMSPorSAS()){
                        criteria2 = criteria2.and(new Criteria(Column.getColumn("OSFamily", "OSFLAVOR_ID"), (Object) ConfigConstants.LINUX_FLAVORS_SD, 8));
                    } else{
                        criteria2 = criteria2.and(new Criteria(Column.getColumn("OSFamily", "OSFLAVOR_ID"), (Object) ConfigConstants.LINUX_FLAVORS_SD_WITH_REDHAT, 8));
                    }
                    criteria2 = criteria2.and(linuxArchCond);
                } else if(configID == 800 || configID == 804 || configID == 854){
                    Criteria linuxFlavorCond = new Criteria(Column.getColumn("OSFamily", "OSFLAVOR_ID"), (Object) ConfigConstants.LINUX_FLAVORS, 8);
                    criteria2 = criteria2.and(linuxFlavorCond).and(linuxArchCond);
                }
            }
            criteria = criteria.and(criteria2);
            // The user is read from the current login rather than passed in, so results depend on
            // the calling thread's session.
            final Long userID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            selectQuery.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            final Long scopeType = getLoginScope(userID);
            // A login scope other than 0 limits results to resources mapped to this login in
            // UserResourceMapping. Scope 0 applies no per-user restriction.
            if (scopeType != 0L) {
                selectQuery.addJoin(new Join("Resource", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
                final Criteria userCriteria = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), userID, 0);
                criteria = criteria.and(userCriteria);
            }
        } else if(targetType == 6) {
        	selectQuery.addJoin(new Join("Resource", "ADContainer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 1));
        	selectQuery.addSelectColumn(new Column("ADContainer", "RESOURCE_ID"));
        	selectQuery.addSelectColumn(new Column("ADContainer", "LOCATION"));
        } else if(targetType == 7) {
        	selectQuery.addJoin(new Join("Resource", "ADGroup", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 1));
        	selectQuery.addSelectColumn(new Column("ADGroup", "RESOURCE_ID"));
        	selectQuery.addSelectColumn(new Column("ADGroup", "LOCATION"));
        }
        // Each and() result is reassigned to criteria, so the criteria is set only here, after
        // every branch has added its conditions. Setting it earlier would leave out the later
        // conditions.
        selectQuery.setCriteria(criteria);
        selectQuery.addSelectColumn(new Column("ADResource", "RESOURCE_ID"));
        selectQuery.addSelectColumn(new Column("ADResource", "DN"));
        selectQuery.addSelectColumn(new Column("ADResource", "GUID"));
        selectQuery.addSelectColumn(new Column("Resource", "RESOURCE_ID"));
        selectQuery.addSelectColumn(new Column("Resource", "NAME"));
        selectQuery.addSelectColumn(new Column("Resource", "DOMAIN_NETBIOS_NAME"));
        selectQuery.addSortColumn(new SortColumn(new Column("Resource", "NAME"), true));
        // Distinct keeps a single row for each combination of selected columns, even when the
        // joined tables give several rows for one resource.
        selectQuery.setDistinct(true);
        return selectQuery;
    }
    
    /**
     * Same domain, type, Linux and scope rules as the AD query. Computers are further limited to
     * MANAGED_STATUS 61 and return their ManagedComputer full and friendly names. Type 2 joins
     * ADResource and adds its RESOURCE_ID to the output.
     */
    private static SelectQuery getQueryForResource(final List domainsList, final int targetType, final int platformID, final int configID, final int adTargetType) throws DataAccessException, Exception {
        final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
        final Criteria domainCriteria = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainsList.toArray(), 8, (boolean) Boolean.FALSE);
        final Criteria resource = new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), targetType, 0);
        Criteria criteria = domainCriteria.and(resource);
        if (targetType == 1) {
            selectQuery.addJoin(new Join("Resource", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            final Join computerJoin = new Join("Computer", "OSFamily", new String[]{"OSFAMILY_ID"}, new String[]{"OSFAMILY_ID"}, 1);
            selectQuery.addJoin(computerJoin);
            Criteria criteria2 = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), platformID, 0);
            // Linux targets are limited to the flavours and architecture supported by the configuration
            if (platformID == 3) {
                if (configID == 803) {
                    final Criteria linuxArchCond = new Criteria(Column.getColumn("Computer", "PROCESSOR_ARCHITECTURE"), ConfigConstants.LINUX_AMD, 8);
                    if(CustomerInfoUtil.getInstance().isMSPorSAS()){
                        criteria2 = criteria2.and(new Criteria(Column.getColumn("OSFamily", "OSFLAVOR_ID"), (Object) ConfigConstants.LINUX_FLAVORS_SD, 8));
                    } else{
                        criteria2 = criteria2.and(new Criteria(Column.getColumn("OSFamily", "OSFLAVOR_ID"), (Object) ConfigConstants.LINUX_FLAVORS_SD_WITH_REDHAT, 8));
                    }
                    criteria2 = criteria2.and(linuxArchCond);
                } else if(configID == 800 || configID == 804 || configID == 854){
                    final Criteria linuxFlavorCond = new Criteria(Column.getColumn("OSFamily", "OSFLAVOR_ID"), (Object) ConfigConstants.LINUX_FLAVORS, 8);
                    final Criteria linuxArchCond = new Criteria(Column.getColumn("Computer", "PROCESSOR_ARCHITECTURE"), ConfigConstants.LINUX_AMD, 8);
                    criteria2 = criteria2.and(linuxFlavorCond).and(linuxArchCond);
                }
            }
            // Only managed computers whose status equals 61 are returned, for every platform and
            // config.
            final Criteria licencecrit = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), 0);
            criteria = criteria.and(criteria2);
            final Long userID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            selectQuery.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            criteria = criteria.and(licencecrit);
            final Long scopeType = getLoginScope(userID);
            if (scopeType != 0L) {
                selectQuery.addJoin(new Join("Resource", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
                final Criteria userCriteria = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), userID, 0);
                criteria = criteria.and(userCriteria);
            }
            selectQuery.addSelectColumn(new Column("ManagedComputer", "RESOURCE_ID"));
            selectQuery.addSelectColumn(new Column("ManagedComputer", "FULL_NAME"));
            selectQuery.addSelectColumn(new Column("ManagedComputer", "FRIENDLY_NAME"));
        } else if (targetType == 2) {
            selectQuery.addJoin(new Join("Resource", "ADResource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 1));
        }
        selectQuery.setCriteria(criteria);
        selectQuery.addSelectColumn(new Column("Resource", "RESOURCE_ID"));
        selectQuery.addSelectColumn(new Column("Resource", "NAME"));
        selectQuery.addSelectColumn(new Column("Resource", "DOMAIN_NETBIOS_NAME"));
        // The ADResource column is added only for type 2. That is the only case where the
        // ADResource join exists.
        if(targetType == 2) {
            selectQuery.addSelectColumn(new Column("ADResource", "RESOURCE_ID"));
        }
        selectQuery.addSortColumn(new SortColumn(new Column("Resource", "NAME"), true));
        selectQuery.setDistinct(true);
        return selectQuery;
    }
    
    /**
     * Only the keys of domainHash are used, as the domain list. TreeMap keys are unique and
     * sorted, so no domain name repeats in the criteria. Unlike the other queries, this one adds
     * no architecture condition for Linux and is not distinct. Sorting is applied only to
     * computers.
     */
    private static SelectQuery getQueryForResourceUsingDataset(final TreeMap<String,JSONArray> domainHash, final int targetType, final int platformID, final int configID, final int adTargetType) throws Exception {
        final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
        final Criteria domainCriteria = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainHash.keySet().toArray(), 8, (boolean) Boolean.FALSE);
        final Criteria resource = new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), targetType, 0);
        Criteria criteria = domainCriteria.and(resource);
        if (targetType == 1) {
            selectQuery.addJoin(new Join("Resource", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            final Join computerJoin = new Join("Computer", "OSFamily", new String[]{"OSFAMILY_ID"}, new String[]{"OSFAMILY_ID"}, 1);
            selectQuery.addJoin(computerJoin);
            Criteria criteria2 = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), platformID, 0);
            // Linux targets are limited to the flavours supported by the configuration
            if (platformID == 3) {
                if (configID == 803) {
                    if(CustomerInfoUtil.getInstance().isMSPorSAS()){
                        criteria2 = criteria2.and(new Criteria(Column.getColumn("OSFamily", "OSFLAVOR_ID"), (Object) ConfigConstants.LINUX_FLAVORS_SD, 8));
                    } else{
                        criteria2 = criteria2.and(new Criteria(Column.getColumn("OSFamily", "OSFLAVOR_ID"), (Object) ConfigConstants.LINUX_FLAVORS_SD_WITH_REDHAT, 8));
                    }
                } else if(configID == 800 || configID == 804 || configID == 854){
                    final Criteria linuxFlavorCond = new Criteria(Column.getColumn("OSFamily", "OSFLAVOR_ID"), (Object) ConfigConstants.LINUX_FLAVORS, 8);
                    criteria2 = criteria2.and(linuxFlavorCond);
                }
            }
            final Criteria licencecrit = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), 0);
            criteria = criteria.and(criteria2);
            final Long userID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            selectQuery.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            criteria = criteria.and(licencecrit);
            
            // Friendly-name targets expose and sort by the friendly name, others by the full name
            if(adTargetType == 20) {
            
                final Column name = new Column("ManagedComputer","FRIENDLY_NAME");
                name.setColumnAlias("name");
                selectQuery.addSelectColumn(name);
                selectQuery.addSortColumn(new SortColumn(new Column("ManagedComputer", "FRIENDLY_NAME"), true));
            
            } else {
            
                final Column name = new Column("ManagedComputer","FULL_NAME");
                name.setColumnAlias("name");
                selectQuery.addSelectColumn(name);
                selectQuery.addSortColumn(new SortColumn(new Column("Resource", "NAME"), true));
            }
            
            final Long scopeType = getLoginScope(userID);
            if (scopeType != 0L) {
                selectQuery.addJoin(new Join("Resource", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
                final Criteria userCriteria = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), userID, 0);
                criteria = criteria.and(userCriteria);
            }
            // FULL_NAME and FRIENDLY_NAME are selected again under their own names as well as
            // under the "name" alias.
            selectQuery.addSelectColumn(new Column("ManagedComputer", "RESOURCE_ID"));
            selectQuery.addSelectColumn(new Column("ManagedComputer", "FULL_NAME"));
            selectQuery.addSelectColumn(new Column("ManagedComputer", "FRIENDLY_NAME"));
        } 
        selectQuery.setCriteria(criteria);
        selectQuery.addSelectColumn(new Column("Resource", "RESOURCE_ID"));
        selectQuery.addSelectColumn(new Column("Resource", "NAME"));
        selectQuery.addSelectColumn(new Column("Resource", "DOMAIN_NETBIOS_NAME"));
        return selectQuery;
    }																											  


 	/**
 	 * Wraps the target JSON in one DTMainTargetDetails row with display order 0. The row is only
 	 * added to the returned DataObject; this method does not write it.
 	 */
 	public static DataObject addTargetJsonToCollProps(String targetJsonString) throws DataAccessException{    	
    	DataObject targetDO = SyMUtil.getPersistence().constructDataObject();
    	Row targetRow =  new Row("DTMainTargetDetails");    	
    	targetRow.set("MAIN_FILTER_DETAILS",targetJsonString);
    	targetRow.set("DISPLAY_ORDER",0);    	
    	targetDO.addRow(targetRow);
    	return targetDO;    	
    }

    /**
     * @param id collection id or task id for which the target data is fetched
     * @return the target data in the old payload format
     */
    public static JSONObject getTargetData(Long id, String tableToJoin, String columnToJoinFilter, Long loginID) {
        return getTargetData(false, id, tableToJoin, columnToJoinFilter, loginID);
    }



    /**
     * @param id collection id or task id for which the target data is fetched
     * @return the target data in the new payload format
     */
    public static JSONObject getTargetDataNewPayload(Long id, String tableToJoin, String columnToJoinFilter, Long loginID) {
        return getTargetData(true, id, tableToJoin, columnToJoinFilter, loginID);
    }

    /**
     *
     * @param payloadWrapperReq whether the data from the new filter framework is wrapped in the new target payload format
     * @param id collection id or the task id
     * @param tableToJoin table joined with the filter table
     * @param columnToJoinFilter column of that table compared with the id
     * @param loginID current user's login id
     * @return the target data, empty when it could not be generated
     */
    public static JSONObject getTargetData(boolean payloadWrapperReq, Long id, String tableToJoin, String columnToJoinFilter, Long loginID) {
        JSONObject targetData = new JSONObject();

        try {
            boolean isEnterpriseEdition = ConfigurationFeatureFlags.getInstance().isEnterpriseTargetFilters();
            // The new filter framework takes precedence whenever it holds type 8 filters for this
            // id. The edition flag then decides only how new-framework data is built; on the old
            // path it chooses between the two old-framework generators.
            if (targetsInNewFilterFramework(id, tableToJoin, columnToJoinFilter)) {
                targetData = generateTargetDataFromNewFilterDO(id, tableToJoin, columnToJoinFilter, loginID,isEnterpriseEdition);
                // Only data from the new framework is rewrapped into the new payload format. The
                // old-framework generators return their data unchanged even when the new payload
                // is requested.
                if(payloadWrapperReq){
                    targetData = targetPayloadWrapperOldToNew(targetData , id);
                }
            } else {
                if(! isEnterpriseEdition) {
                    targetData = generateTargetDataFromOldFilterDO(id, tableToJoin, columnToJoinFilter, loginID);
                } else {
                    targetData =generateTargetDataFromOldFilterDOEE(id, tableToJoin, columnToJoinFilter, loginID);
                }
            }
        } catch (DataAccessException ex) {
            out.log(Level.SEVERE, "Exception occurred in getTargetData :", ex);
        } catch (JSONException ex) {
            out.log(Level.SEVERE, "Exception occurred in getTargetData :", ex);
        } catch (SyMException ex) {
            out.log(Level.SEVERE, "Exception occurred in getTargetData :", ex);
        } catch(Exception ex) {
            out.log(Level.SEVERE, "Exception occurred in getTargetData :", ex);
        }
        // The full target JSON is logged only for the old payload format.
        if(!payloadWrapperReq){
            out.log(Level.INFO, "Target data for collection or Tarsk ID " + id + " is " + targetData.toString());
        }
        return targetData;
    }

    /**
     * Schedule-config overload. It runs the same flow as the loginID variant but passes
     * isScheduleConfig to the generators.
     */
    public static JSONObject getTargetData(Long id, String tableToJoin, String columnToJoinFilter, Boolean isScheduleConfig) {
        return getTargetData(false, id, tableToJoin, columnToJoinFilter, isScheduleConfig);
    }

    public static JSONObject getTargetDataNewPayload(Long id, String tableToJoin, String columnToJoinFilter, Boolean isScheduleConfig) {
        return getTargetData(true, id, tableToJoin, columnToJoinFilter, isScheduleConfig);
    }

    /**
     * The flow and fallbacks match the loginID variant. Exceptions are logged as text and their
     * stack traces are printed separately; an empty object is still returned on failure.
     */
    public static JSONObject getTargetData(boolean payloadWrapperReq, Long id, String tableToJoin, String columnToJoinFilter, Boolean isScheduleConfig) {
        JSONObject targetData = new JSONObject();

        try {
            boolean isEnterpriseEdition = ConfigurationFeatureFlags.getInstance().isEnterpriseTargetFilters();
            if (targetsInNewFilterFramework(id, tableToJoin, columnToJoinFilter)) {
                targetData = generateTargetDataFromNewFilterDO(id, tableToJoin, columnToJoinFilter,isEnterpriseEdition,isScheduleConfig);
                if(payloadWrapperReq){
                    targetData = TargetGenerationUtilCore.targetPayloadWrapperOldToNew(targetData , id);
                }
            } else {
                if(! isEnterpriseEdition) {
                    targetData = generateTargetDataFromOldFilterDO(id, tableToJoin, columnToJoinFilter, isScheduleConfig);
                } else {
                    targetData =generateTargetDataFromOldFilterDOEE(id, tableToJoin, columnToJoinFilter, isScheduleConfig);
                }
            }
        } catch (DataAccessException ex) {
            out.log(Level.SEVERE, "Exception occurred in getTargetData :" + ex);
            ex.printStackTrace();
        } catch (JSONException ex) {
            out.log(Level.SEVERE, "Exception occurred in getTargetData :" + ex);
            ex.printStackTrace();
        } catch (SyMException ex) {
            out.log(Level.SEVERE, "Exception occurred in getTargetData :" + ex);
            ex.printStackTrace();
        } catch (Exception ex) {
            out.log(Level.SEVERE, "Exception occurred in getTargetData :" + ex);
            ex.printStackTrace();
        }
        if(!payloadWrapperReq){
            out.log(Level.INFO, "Target data for collection or Tarsk ID " + id + " is " + targetData.toString());
        }
        return targetData;
    }

    /**
     *
     * @param collectionID collection id or the task id
     * @param tableToJoin table joined with the filter table
     * @param columnToJoinFilter column of that table compared with the collection id
     * @return whether the filter table holds target filters for the collection id
     * @throws DataAccessException
     */
    private static boolean targetsInNewFilterFramework(Long collectionID, String tableToJoin, String columnToJoinFilter) throws DataAccessException {
        // Returns true when at least one Filter row of type 8 is linked by FILTER_ID to a
        // tableToJoin row whose columnToJoinFilter equals the id. The table and column names are
        // used directly as query identifiers, so they must name a real table with a FILTER_ID
        // column.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Filter"));
        selectQuery.addJoin(new Join("Filter", tableToJoin, new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, 2));
        Criteria collnIDCrit = new Criteria(Column.getColumn(tableToJoin, columnToJoinFilter), collectionID, 0);
        selectQuery.setCriteria(collnIDCrit.and(new Criteria(new Column("Filter", "FILTER_TYPE"), (Object)Integer.valueOf(8), 0)));
        // All columns are fetched, but only whether any row exists is used.
        selectQuery.addSelectColumn(new Column(null, "*"));
        DataObject targetDO = SyMUtil.getPersistence().get(selectQuery);
        // An empty result means the targets are not in the new framework, so callers fall back to
        // the old filter generators.
        if (targetDO.isEmpty()) {
            return false;
        }
        return true;
    }

}
