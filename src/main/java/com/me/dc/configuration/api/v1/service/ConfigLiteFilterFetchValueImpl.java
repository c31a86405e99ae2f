/*
 * Supplies the value lists behind the configuration screens' lite filters: fetchValuesForFilter
 * picks a builder by filter name and wraps its values in a DCLiteFilter. Status counts come from
 * ViewDataProvider, platforms from a Collection-to-OSPlatformType query that tab parameters can
 * narrow, domains, branch offices and custom groups from DCGeneralLiteFilterValueFetchImpl, script
 * categories and USB manufacturers from the database, and USB device types from USBDataUtil. Most
 * builders log failures and return whatever they have collected, and fetchValuesForFilter also
 * catches what reaches it, so callers get an empty filter instead of an error. Apart from the
 * logger, no state is kept between calls.
 */
package com.me.dc.configuration.api.v1.service;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.config.CollectionUtil;
import com.adventnet.sym.server.report.ViewDataProvider;
import com.adventnet.sym.server.usb.USBDataUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.v1.model.DCLiteFilter;
import com.me.dc.common.api.v1.model.DCLiteFilterGroup;
import com.me.dc.common.api.v1.model.DCLiteFilterValue;
import com.me.dc.common.api.v1.service.DCGeneralLiteFilterValueFetchImpl;
import com.me.dc.common.api.v1.service.DCLiteFilterFetchValue;
import com.me.dc.configuration.api.v1.util.ConfigurationUtil;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.ws.rs.core.MultivaluedMap;

public class ConfigLiteFilterFetchValueImpl implements DCLiteFilterFetchValue {

    private static Logger logger = Logger.getLogger("ConfigLogger");

    /**
     * Filter names dispatched in fetchValuesForFilter; the USB filters deviceTypeFilter and
     * manufacturerFilter are matched as literals instead.
     */
    public static final String CONFIG_STATUS = "configurationStatus";
    public static final String DOMAIN_BRANCH_OFFICE_FILTER = "domainBranchFilter";
    public static final String DOMAIN_CUSTOMGROUP_FILTER = "domainCGFilter";
    public static final String DOMAIN_FILTER = "domainFilter";
    public static final String OS_PLATFORM_FILTER = "platform";
    public static final String SCRIPT_CATEGORY = "category";


    /**
     * Each known name returns a filter built from its own source; an unknown name, or any
     * exception from a builder, falls through to an empty DCLiteFilter carrying only the requested
     * name.
     */
    @Override
    public DCLiteFilter fetchValuesForFilter(String filterName, DCUser dcUser, MultivaluedMap paramMap) {
        DCGeneralLiteFilterValueFetchImpl generalLiteFilterImpl = new DCGeneralLiteFilterValueFetchImpl();
        try {
            switch (filterName) {
                case CONFIG_STATUS:
                    List <DCLiteFilterValue> statusCount = getConfigStatusCount(dcUser, paramMap);
                    return new DCLiteFilter(filterName, "totalConfigCount", I18N.getMsg("dc.common.all_status"), statusCount);
                case OS_PLATFORM_FILTER:
                    List customerIDList = (List) paramMap.get("customerID");
                    // The customer id is the first customerID parameter when one is present,
                    // otherwise the default customer; it is then passed on to getPlatformValues.
                    Long customerID = customerIDList != null && customerIDList.size() > 0 ? (Long) customerIDList.get(0) : CustomerInfoUtil.getInstance().getDefaultCustomer();
                    List<DCLiteFilterValue> platformFilterList = getPlatformValues(customerID, paramMap);
                    return new DCLiteFilter(filterName, "platform", I18N.getMsg("dc.common.all_status"), platformFilterList);
                case DOMAIN_FILTER:
                    List<DCLiteFilterValue> domainOnlyFilterValue = generalLiteFilterImpl.fetchUserMappedDomainValues(dcUser);
                    return new DCLiteFilter(filterName, "domain", I18N.getMsg("dc.inv.common._DomainName"), domainOnlyFilterValue);
                case DOMAIN_BRANCH_OFFICE_FILTER:
                    List<DCLiteFilterValue> domainFilterValue = generalLiteFilterImpl.fetchUserMappedDomainValues(dcUser);
                    List<DCLiteFilterValue> branchFilterValue  = generalLiteFilterImpl.fetchUserMappedBranchOfficeValue(dcUser);
                    // Unlike the single-list filters, this one carries two groups, domains first
                    // and then branch offices, each with its own display name and values.
                    DCLiteFilter dcLiteFilter = new DCLiteFilter(filterName);
                    DCLiteFilterGroup domainGroup = new DCLiteFilterGroup("domain");
                    DCLiteFilterGroup branchGroup = new DCLiteFilterGroup("branchOffice");
                    List<DCLiteFilterGroup> filterGroupList= new ArrayList();
                    domainGroup.setDisplayName(I18N.getMsg("dc.inv.common._DomainName"));
                    domainGroup.setValues(domainFilterValue);
                    branchGroup.setDisplayName(I18N.getMsg("dc.common.REMOTE_OFFICE"));
                    branchGroup.setValues(branchFilterValue);
                    filterGroupList.add(domainGroup);
                    filterGroupList.add(branchGroup);
                    dcLiteFilter.setFilterGroups(filterGroupList);
                    return dcLiteFilter;
                case DOMAIN_CUSTOMGROUP_FILTER:
                    List<DCLiteFilterValue> domainValue = generalLiteFilterImpl.fetchUserMappedDomainValues(dcUser);
                    List<DCLiteFilterValue> cgFilterValue  = generalLiteFilterImpl.fetchUserMappedCustomGroups(dcUser);
                    // Same two-group shape as the branch office filter, with custom groups in the
                    // second group.
                    DCLiteFilter dcCGLiteFilter = new DCLiteFilter(filterName);
                    DCLiteFilterGroup domain = new DCLiteFilterGroup("domain");
                    DCLiteFilterGroup customGroup = new DCLiteFilterGroup("customGroup");
                    List<DCLiteFilterGroup> fGrpList= new ArrayList();
                    domain.setDisplayName(I18N.getMsg("dc.inv.common._DomainName"));
                    domain.setValues(domainValue);
                    customGroup.setDisplayName(I18N.getMsg("dc.admin.cg.CG"));
                    customGroup.setValues(cgFilterValue);
                    fGrpList.add(domain);
                    fGrpList.add(customGroup);
                    dcCGLiteFilter.setFilterGroups(fGrpList);
                    return dcCGLiteFilter;
                /*  USB Policy related liteFilterValueFetch */
                case "deviceTypeFilter":
                    List<DCLiteFilterValue> usbDevices = fetchUSBDeviceType();
                    // The response uses deviceFilter as both name and key, while the request name
                    // is deviceTypeFilter.
                    return new DCLiteFilter("deviceFilter", "deviceFilter", I18N.getMsg("dc.inv.driver.DEVICE_TYPE"), usbDevices);
                case "manufacturerFilter":
                    List<DCLiteFilterValue> usbManufacturers = fetchUSBManufacturers();
                    return new DCLiteFilter("manufacturerFilter", "manufacturerFilter", I18N.getMsg("dc.common.MANUFACTURER"), usbManufacturers);
                case SCRIPT_CATEGORY:
                    List<DCLiteFilterValue> categoryFilterValue = getScriptRepoCategoryList();
                    DCLiteFilter filter  = new DCLiteFilter(filterName,"category",I18N.getMsg("dc.inv.cat.CATEGORY"),categoryFilterValue);
                    return  filter;
                default:
                    break;
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in Fetching/Constructing Values for  Config Filter : " + filterName, ex);
        }
        return new DCLiteFilter(filterName);
    }

    /**
     * Puts the status label in the key and the count in the display name, so the count itself is
     * the display value for that status.
     */
    public DCLiteFilterValue getDCLiteFilterValueForStatusCount(String key,Integer count){
         DCLiteFilterValue<String,Integer> dcLiteFilterValue = new DCLiteFilterValue();
         dcLiteFilterValue.setKey(key);
         dcLiteFilterValue.setDisplayName(count);
         return dcLiteFilterValue;
    }
    /**
     * Delegates to getOsPlatFormDetails and returns its list, which is empty when that query
     * fails.
     */
    public List<DCLiteFilterValue> getPlatformValues(Long customerId, MultivaluedMap paramMap) throws Exception {
        List<DCLiteFilterValue> platformList = new ArrayList();
        platformList = getOsPlatFormDetails(paramMap);
        return platformList;
    }

    /**
     * Lists each OS platform reached from a Collection row as a value keyed by platform id, with
     * the platform name as display name. Without a tab parameter every collection counts; with
     * one, only collections tied to config data of that tab's config ids do.
     */
    public List<DCLiteFilterValue> getOsPlatFormDetails(MultivaluedMap paramMap) {
        List<DCLiteFilterValue> platformList = new ArrayList();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("Collection"));
            query.addSelectColumn(Column.getColumn("OSPlatformType", "OS_PLATFORM_NAME"));
            query.addSelectColumn(Column.getColumn("OSPlatformType", "OS_PLATFORM_ID"));
            query.addJoin(new Join("Collection","OSPlatformType",new String[]{"PLATFORM_ID"},new String[]{"OS_PLATFORM_ID"},2));

            boolean isSWConfig = false;
            // A tab flag is set when its parameter's first value is present and not an empty
            // string; the same test is repeated for PATCH_TAB and VUL_TAB.
            Object swTab = paramMap.get("SW_TAB")==null? null:((List)paramMap.get("SW_TAB")).get(0);
            if (swTab != null && !swTab.equals("")) {
                isSWConfig = true;
            }

            boolean isPatchConfig = false;
            Object patchTab = paramMap.get("PATCH_TAB")==null? null:((List)paramMap.get("PATCH_TAB")).get(0);
            if (patchTab != null && !patchTab.equals("")) {
                isPatchConfig = true;
            }

            boolean isMCConfig = false;
            Object vulTab = paramMap.get("VUL_TAB")==null? null:((List)paramMap.get("VUL_TAB")).get(0);
            if (vulTab != null && !vulTab.equals("")) {
                isMCConfig = true;
            }

            // The narrowing join is added only when at least one tab flag is set.
            if (isSWConfig || isPatchConfig || isMCConfig) {
                SelectQuery subQuery = new SelectQueryImpl(Table.getTable("CfgDataToCollection"));
                subQuery.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"},2));
                subQuery.addSelectColumn(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"));
                Criteria configId = null;
                // Only one config-id set is used, chosen in the order software, patch, then the MC
                // set for VUL_TAB; with SW_TAB and PATCH_TAB both set, only SD_CONFIGS applies.
                if(isSWConfig){
                    configId = new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), CollectionUtil.SD_CONFIGS.toArray(), 8);
                }
                else if(isPatchConfig){
                    configId = new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), CollectionUtil.PATCH_CONFIGS.toArray(), 8);
                } else if (isMCConfig) {
                    configId = new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), CollectionUtil.MC_CONFIGS.toArray(), 8);
                }

                subQuery.setCriteria(configId);
                List list = new ArrayList();
                list.add(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"));
                // Grouping by COLLECTION_ID makes the derived table hold each collection once, so
                // joining it to Collection filters rows without repeating a collection for each
                // matching config.
                GroupByClause groupByClause = new GroupByClause(list);
                subQuery.setGroupByClause(groupByClause);

                DerivedTable subQueryDTab = new DerivedTable("subQuery", subQuery);
                query.addJoin(new Join(Table.getTable("Collection"), subQueryDTab, new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2));
            }

            DataObject apdDO = SyMUtil.getPersistence().get(query);
            // Only OSPlatformType rows are read back; any exception while building or running the
            // query is logged and leaves the list empty or partly filled.
            if (!apdDO.isEmpty()) {
                Iterator itr = apdDO.getRows("OSPlatformType");

                while (itr.hasNext()) {
                    Row osplatRow = (Row) itr.next();
                    String os_platform = (String) osplatRow.get("OS_PLATFORM_NAME");
                    Integer os_platform_id = (Integer) osplatRow.get("OS_PLATFORM_ID");
                    DCLiteFilterValue<Integer,String> dcLiteFilterValue = new DCLiteFilterValue();
                    dcLiteFilterValue.setKey(os_platform_id);
                    dcLiteFilterValue.setDisplayName(os_platform);
                    platformList.add(dcLiteFilterValue);

                }
            }
        } catch(Exception ex){
            logger.log(Level.WARNING,"Exception in getOsPlatFormDetails for dcfilter ",ex);
        }
        return platformList;
    }

    /**
     * Builds status buckets by summing ViewDataProvider counts for one or more status codes, using
     * the same user and config properties for every call; the list keeps the order in which
     * buckets are added.
     */
    public List<DCLiteFilterValue> getConfigStatusCount(DCUser dcUser, MultivaluedMap paramMap) throws Exception {
        List<DCLiteFilterValue>  statusList = new ArrayList();
        Properties userProps = ConfigurationUtil.getUserProperties(dcUser.getLoginID());
        Properties configProperties = ConfigurationUtil.getConfigPropertiesForLiteFilter(dcUser, paramMap);
        // Draft sums codes 1, 9, 25, 15, 13 and 14; for example, counts of 3, 0, 2, 1, 0 and 0
        // give a Draft value of 6.
        int count = ViewDataProvider.getCollectionCount(1, configProperties, userProps);
        count +=ViewDataProvider.getCollectionCount(9, configProperties, userProps);
        count +=ViewDataProvider.getCollectionCount(25,configProperties, userProps);
        count +=ViewDataProvider.getCollectionCount(15,configProperties, userProps);
        count +=ViewDataProvider.getCollectionCount(13,configProperties, userProps);
        count +=ViewDataProvider.getCollectionCount(14,configProperties, userProps);

        statusList.add(getDCLiteFilterValueForStatusCount("Draft",count));

        // From here on count is reassigned, not added to, so each later bucket holds only its own
        // codes.
        count = ViewDataProvider.getCollectionCount(2, configProperties, userProps);
        statusList.add(getDCLiteFilterValueForStatusCount("Deployed",count));

        count = ViewDataProvider.getCollectionCount(3, configProperties, userProps);
        count += ViewDataProvider.getCollectionCount(10, configProperties, userProps);

        statusList.add(getDCLiteFilterValueForStatusCount("InProgress",count));

        count = ViewDataProvider.getCollectionCount(4, configProperties, userProps);
        count += ViewDataProvider.getCollectionCount(11, configProperties, userProps);

        statusList.add(getDCLiteFilterValueForStatusCount("Executed",count));

        count = ViewDataProvider.getCollectionCount(5, configProperties, userProps);

        statusList.add(getDCLiteFilterValueForStatusCount("Suspended",count));

        count = ViewDataProvider.getCollectionCount(75, configProperties, userProps);

        statusList.add(getDCLiteFilterValueForStatusCount("Expired",count));

        // Code 25 is counted on its own here as well as inside Draft.
        count = ViewDataProvider.getCollectionCount(25, configProperties, userProps);

        statusList.add(getDCLiteFilterValueForStatusCount("errorOccuredCount",count));

        count = ViewDataProvider.getCollectionCount(16, configProperties, userProps);

        statusList.add(getDCLiteFilterValueForStatusCount("RetryInProgress",count));

        count = ViewDataProvider.getCollectionCount(null, configProperties, userProps);

        statusList.add(getDCLiteFilterValueForStatusCount("TotalConfig",count));
        return statusList;
    }

    /**
     * Categories are the distinct CATEGORY values of ScriptTemplate, sorted in natural order, each
     * used as both key and display name; if the lookup fails the list stays empty and an empty
     * result is returned.
     */
    public List<DCLiteFilterValue> getScriptRepoCategoryList() {
        List<DCLiteFilterValue> liteFilterList  = new ArrayList();
        List categList = new ArrayList();
        try {
            categList = DBUtil.getDistinctColumnValue("ScriptTemplate", "CATEGORY", null);
        }catch (Exception ex){
            logger.log(Level.WARNING, "Exception in getScriptRepoCategoryList for dcfilter ", ex);
        }
        Collections.sort(categList);
        Iterator categoryIterator = categList.iterator();
        while (categoryIterator.hasNext()) {
            String category = (String) categoryIterator.next();
            DCLiteFilterValue<String, String> dcLiteFilterValue = new DCLiteFilterValue();
            dcLiteFilterValue.setKey(category);
            dcLiteFilterValue.setDisplayName(category);
            liteFilterList.add(dcLiteFilterValue);
        }
        return  liteFilterList;
    }

    /**
     * Each device type from USBDataUtil becomes a value with the type as both key and display
     * name; on any exception the empty list created first is returned.
     */
    public List<DCLiteFilterValue> fetchUSBDeviceType() {
        List<DCLiteFilterValue> usbDeviceList = new ArrayList();
        try {
            usbDeviceList = USBDataUtil.getInstance().getDeviceTypes(null).stream().map(deviceType -> new DCLiteFilterValue<>(deviceType, deviceType)).collect(Collectors.toList());
        }catch (Exception ex){
            logger.log(Level.SEVERE, "Exception while fetching fetchUSBDeviceType", ex);
        }
        return usbDeviceList;
    }

    /**
     * Joining InvUSBDeviceEvents on USB_DEVICE_ID ties manufacturers to recorded events, and the
     * distinct selection lists each manufacturer once, used as both key and display name.
     */
    public List<DCLiteFilterValue> fetchUSBManufacturers() {
        List<DCLiteFilterValue> usbManufacturers = new ArrayList<>();
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        SelectQuery query = new SelectQueryImpl(Table.getTable("InvUSBDeviceDetails"));
        query.addJoin(new Join("InvUSBDeviceDetails", "InvUSBDeviceEvents", new String[]{"USB_DEVICE_ID"}, new String[]{"USB_DEVICE_ID"}, 2));
        query.addSelectColumn(Column.getColumn("InvUSBDeviceDetails", "DEVICE_MANUFACTURER"));
        query.setDistinct(true);
        DataSet dataSet = null;
        try {
            // The connection is closed by try-with-resources; a failure while reading is logged,
            // and the values read so far are kept.
            try(Connection connection = relationalAPI.getConnection()) {
                dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
                while (dataSet.next()) {
                    String manufacturer = (String)dataSet.getValue("DEVICE_MANUFACTURER");
                    usbManufacturers.add(new DCLiteFilterValue(manufacturer, manufacturer));
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception while fetching fetchUSBManufacturers ", ex);
            }
        } finally {
            try {
                if (dataSet != null) {
                    dataSet.close();
                }
            } catch (Exception e) {
                logger.log(Level.WARNING, "Exception while closing data set : ", e);
            }
        }
        return usbManufacturers;
    }
}
