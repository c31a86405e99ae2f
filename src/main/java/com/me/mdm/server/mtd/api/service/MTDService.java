/*
 * Answers a threat-defence integration with product identity, paged lists of groups, devices and a
 * device's installed apps, and adds or removes devices on named tags. Each list method follows the
 * same steps: build the search criteria from the request, build a join query, add customer
 * filtering, count the matching rows, then sort and read rows into model objects only when the
 * count is non-zero. The tag method checks the requested devices for the customer and finds the
 * requested tags of group type 11, the same type the group list turns into Tag objects. It then
 * hands each tag's member change to the group handler and reports which device ids succeeded or
 * failed. The methods share no state but the logger.
 */
package com.me.mdm.server.mtd.api.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.apps.AppsUtil;
import com.adventnet.sym.server.mdm.group.MDMGroupHandler;
import com.adventnet.sym.server.mdm.util.MDMDBUtil;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.dmj.core.paging.PagingUtil;
import com.me.dmj.core.util.SearchUtil;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.server.device.DeviceFacade;
import com.me.mdm.server.mtd.api.model.AppDetailList;
import com.me.mdm.server.mtd.api.model.AppDetails;
import com.me.mdm.server.mtd.api.model.Device;
import com.me.mdm.server.mtd.api.model.DeviceAppSearchParam;
import com.me.mdm.server.mtd.api.model.DeviceList;
import com.me.mdm.server.mtd.api.model.DeviceSearchParam;
import com.me.mdm.server.mtd.api.model.Group;
import com.me.mdm.server.mtd.api.model.GroupList;
import com.me.mdm.server.mtd.api.model.GroupSearchParam;
import com.me.mdm.server.mtd.api.model.SystemInfo;
import com.me.mdm.server.mtd.api.model.Tag;
import com.me.mdm.server.mtd.api.model.TagDeviceRequest;
import com.me.mdm.server.mtd.api.model.TagDeviceResponse;
import com.me.mdm.server.role.RBDAUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Stateless service, so one instance can be shared; every call builds its own queries from the
 * request object it receives.
 */
public class MTDService {

    /**
     * Key looked up in the product URL loader for the product name reported by getSystemDetails.
     */
    private static final String PRODUCT_NAME = "productname";
    private static final String PRODUCT_VERSION = "productversion";
    public static final String MTDLOGGER = "MTDLogger";

    /**
     * Named by MTDLOGGER, so all instances write to the one shared "MTDLogger" logger.
     */
    public Logger logger = Logger.getLogger(MTDLOGGER);

    /**
     * Pairs the loaded product name with the product version property and always sets status to
     * true; it runs no query and does not depend on any request.
     */
    public SystemInfo getSystemDetails() {
        SystemInfo systemInfo = new SystemInfo.Builder(ProductUrlLoader.getInstance().getValue(PRODUCT_NAME), SyMUtil.getProductProperty(PRODUCT_VERSION)).status(true).build();
        return systemInfo;
    }


    /**
     * Lists groups of the requested types with paging totals; totalCount comes from the count
     * query, while resultCount is the number of rows actually read.
     */
    public GroupList getGroupList(GroupSearchParam groupParam) throws Exception {
        logger.log(Level.INFO, "get group list details with following filters {0}", groupParam.toString());
        PagingUtil pagingUtil = groupParam.getPagingUtil();
        Criteria criteria = SearchUtil.setSearchCriteria(groupParam);

        SelectQuery groupQuery = new SelectQueryImpl(Table.getTable("Resource"));
        // The inner join keeps only resources that are custom groups; the member left joins keep
        // groups that have no members.
        groupQuery.addJoin(new Join("Resource", "CustomGroup", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        groupQuery.addJoin(new Join("CustomGroup", "CustomGroupMemberRel", new String[]{"RESOURCE_ID"}, new String[]{"GROUP_RESOURCE_ID"}, Join.LEFT_JOIN));
        // Only members whose managed status is 2 are joined, and because this is part of the left
        // join condition, groups without such members still appear.
        Criteria deviceCriteria = new Criteria(Column.getColumn("ManagedDevice", "MANAGED_STATUS"), Integer.valueOf(2), QueryConstants.EQUAL);
        deviceCriteria = MDMDBUtil.andCriteria(deviceCriteria, new Criteria(Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"), (Column.getColumn("ManagedDevice", "RESOURCE_ID")), QueryConstants.EQUAL));
        groupQuery.addJoin(new Join("CustomGroupMemberRel", "ManagedDevice", deviceCriteria, Join.LEFT_JOIN));

        // Restricts results to the group types asked for; the list is passed as an array to an IN
        // condition.
        groupQuery.setCriteria(new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), groupParam.getGroupTypes().toArray(), QueryConstants.IN));
        groupQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
        groupQuery.addSelectColumn(Column.getColumn("Resource", "NAME"));
        groupQuery.addSelectColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"));
        groupQuery.addSelectColumn(Column.getColumn("CustomGroup", "RESOURCE_ID", "GROUP_ID"));
        groupQuery.addSelectColumn(Column.getColumn("CustomGroup", "GROUP_TYPE"));
        groupQuery = RBDAUtil.getRBDAQuery(groupQuery);
        // The search criteria are ANDed onto whatever criteria the query returned by getRBDAQuery
        // carries, so they are added after that call and not before it.
        groupQuery.setCriteria(MDMDBUtil.andCriteria(groupQuery.getCriteria(), criteria));
        MDMDBUtil.addCustomerFilter(groupQuery, groupParam.getUserId(), groupParam.getCustomerId());
        // The count is taken before sorting and distinct are set; when it is zero the main query
        // never runs and an empty list is returned with totalCount 0.
        int count = MDMDBUtil.getCount(groupQuery, "Resource", "RESOURCE_ID");
        List<Group> groups = new ArrayList<Group>();

        if (count != 0) {
            JSONObject orderByJSON = pagingUtil.getOrderByJSON();
            Boolean isSortOrderASC = true;
            if (orderByJSON != null && orderByJSON.length() > 0) {
                // A non-empty order JSON must hold "sortorder", since JSONObject.get throws when
                // the key is missing; any value other than "asc" gives descending order.
                isSortOrderASC = String.valueOf(orderByJSON.get("sortorder")).equals("asc");
                if (String.valueOf(orderByJSON.optString("orderby")).equalsIgnoreCase("name")) {
                    groupQuery.addSortColumn(new SortColumn("Resource", "NAME", isSortOrderASC));

                }
            }
            // Any orderby other than "name" leaves no sort column, so results fall back to
            // resource id in the chosen direction; for example
            // {"orderby":"type","sortorder":"desc"} sorts by RESOURCE_ID descending.
            if (groupQuery.getSortColumns().isEmpty()) {
                groupQuery.addSortColumn(new SortColumn("Resource", "RESOURCE_ID", isSortOrderASC));
            }
            // The member joins repeat a group once per member, and no member columns are selected,
            // so distinct collapses those duplicates to one row per group.
            groupQuery.setDistinct(true);
            DMDataSetWrapper groupDetails = DMDataSetWrapper.executeQuery(groupQuery);
            while (groupDetails.next()) {
                Group group = new Group();
                // Rows with GROUP_TYPE 11 become Tag objects; every other type stays a plain Group
                // with the same id and name.
                if (groupDetails.getValue("GROUP_TYPE").equals(11)) {
                    group = new Tag();
                }
                group.setId((Long) groupDetails.getValue("RESOURCE_ID"));
                group.setName((String) groupDetails.getValue("NAME"));
                groups.add(group);
            }
        }
        GroupList groupList = new GroupList();
        groupList.setGroupList(groups);
        groupList.setResultCount(groups.size());
        groupList.setTotalCount(count);
        return groupList;
    }

    /**
     * Lists devices for the customer, optionally only those changed since the last request time,
     * with the same count-then-read flow as the group list.
     */
    public DeviceList getDeviceList(DeviceSearchParam searchParam) throws Exception {
        logger.log(Level.INFO, "get device list details with following filters {0}", searchParam.toString());
        PagingUtil pagingUtil = searchParam.getPagingUtil();
        Criteria criteria = SearchUtil.setSearchCriteria(searchParam);
        // Delta mode: a device is kept if any of the four timestamps is later than the given time;
        // for example, with time 1000, a device added at 1500 is returned even if its other
        // timestamps are older.
        if(searchParam.getLastRequestTime() != null){
            Long lastRequestTime = searchParam.getLastRequestTime();
            Criteria deltaCriteria = new Criteria(Column.getColumn("ManagedDeviceExtn", "LAST_MODIFIED_TIME"), lastRequestTime, QueryConstants.GREATER_THAN);
            deltaCriteria = deltaCriteria.or(new Criteria(Column.getColumn("ManagedDevice", "ADDED_TIME"), lastRequestTime, QueryConstants.GREATER_THAN));
            deltaCriteria = deltaCriteria.or(new Criteria(Column.getColumn("Resource", "DB_UPDATED_TIME"), lastRequestTime, QueryConstants.GREATER_THAN));
            deltaCriteria = deltaCriteria.or(new Criteria(Column.getColumn("USER_RESOURCE", "DB_UPDATED_TIME"), lastRequestTime, QueryConstants.GREATER_THAN));
            
            // The delta test is ANDed with the search criteria, so it narrows the search and does
            // not widen it.
            criteria = MDMDBUtil.andCriteria(criteria, deltaCriteria);
        }
        
        // The device facade supplies the base device query and its joins; this method only adds
        // the select columns, the filters and the sort.
        SelectQuery deviceQuery = new DeviceFacade().getDevicesBaseQuery();
        deviceQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
        deviceQuery.addSelectColumn(Column.getColumn("USER_RESOURCE", "NAME"));
        deviceQuery.addSelectColumn(Column.getColumn("MdModelInfo", "MODEL"));
        deviceQuery.addSelectColumn(Column.getColumn("MdModelInfo", "MODEL_NAME"));
        deviceQuery.addSelectColumn(Column.getColumn("CustomerInfo", "CUSTOMER_NAME"));
        deviceQuery.addSelectColumn(Column.getColumn("ManagedDevice", "PLATFORM_TYPE"));
        deviceQuery.addSelectColumn(Column.getColumn("ManagedDevice", "UDID"));
        deviceQuery.addSelectColumn(Column.getColumn("ManagedDevice", "MANAGED_STATUS"));
        deviceQuery.addSelectColumn(Column.getColumn("MdDeviceInfo", "OS_VERSION"));
        deviceQuery.addSelectColumn(Column.getColumn("MdDeviceInfo", "IMEI"));
        deviceQuery.addSelectColumn(Column.getColumn("MdDeviceInfo", "SERIAL_NUMBER"));
        deviceQuery.addSelectColumn(Column.getColumn("ManagedUser", "EMAIL_ADDRESS"));
        deviceQuery.addSelectColumn(Column.getColumn("ManagedUser", "PHONE_NUMBER"));
        deviceQuery.addSelectColumn(Column.getColumn("AgentContact", "LAST_CONTACT_TIME"));
        deviceQuery.addSelectColumn(Column.getColumn("ManagedDeviceExtn", "NAME", "DEVICE_NAME"));
        // The group member table is joined only when a positive group id is given; otherwise the
        // query has no membership table.
        if (searchParam != null && searchParam.getGroupId() != null && searchParam.getGroupId() > 0) {
            deviceQuery.addJoin(new Join("Resource", "CustomGroupMemberRel", new String[]{"RESOURCE_ID"}, new String[]{"MEMBER_RESOURCE_ID"}, Join.LEFT_JOIN));

        }
        MDMDBUtil.addCustomerFilter(deviceQuery, searchParam.getUserId(), searchParam.getCustomerId());
        deviceQuery.setCriteria(MDMDBUtil.andCriteria(deviceQuery.getCriteria(), criteria));
        // The count uses Resource.RESOURCE_ID, so totalCount counts devices and resultCount counts
        // the rows read.
        int count = MDMDBUtil.getCount(deviceQuery, "Resource", "RESOURCE_ID");
        List<Device> devices = new ArrayList<Device>();
        if (count != 0) {
            JSONObject orderByJSON = pagingUtil.getOrderByJSON();
            Boolean isSortOrderASC = true;
            if (orderByJSON != null && orderByJSON.length() > 0) {
                isSortOrderASC = String.valueOf(orderByJSON.get("sortorder")).equals("asc");
                // Only owner_name, email and last_updated map to sort columns; any other value
                // falls through to the resource id sort below.
                String orderBy = String.valueOf(orderByJSON.optString("orderby"));
                if (orderBy.equalsIgnoreCase("owner_name")) {
                    deviceQuery.addSortColumn(new SortColumn("USER_RESOURCE", "NAME", isSortOrderASC));
                } else if (orderBy.equalsIgnoreCase("email")) {
                    deviceQuery.addSortColumn(new SortColumn("ManagedUser", "EMAIL_ADDRESS", isSortOrderASC));
                } else if (orderBy.equalsIgnoreCase("last_updated")) {
                    deviceQuery.addSortColumn(new SortColumn("AgentContact", "LAST_CONTACT_TIME", isSortOrderASC));
                }
            }
            if (deviceQuery.getSortColumns().isEmpty()) {
                deviceQuery.addSortColumn(new SortColumn("Resource", "RESOURCE_ID", isSortOrderASC));
            }

            DMDataSetWrapper deviceDetails = DMDataSetWrapper.executeQuery(deviceQuery);
            while (deviceDetails.next()) {
                Device device = new Device();
                // MANAGED_STATUS is read through its string form, and only status 2 is reported as
                // managed.
                Integer enrollStatus = Integer.valueOf(String.valueOf(deviceDetails.getValue("MANAGED_STATUS")));
                device.setManaged(enrollStatus.equals(2));
                device.setId((Long) deviceDetails.getValue("RESOURCE_ID"));
                // Optional columns are copied only when non-null, so the matching Device fields
                // stay unset for devices without a user, model or contact time.
                if (deviceDetails.getValue("NAME") != null) {
                    device.setUserName(deviceDetails.getValue("NAME").toString());
                }
                if (deviceDetails.getValue("DEVICE_NAME") != null) {
                    device.setDeviceName(deviceDetails.getValue("DEVICE_NAME").toString());
                }
                if (deviceDetails.getValue("MODEL_NAME") != null) {
                    device.setModel(deviceDetails.getValue("MODEL_NAME").toString());
                }
                // PLATFORM_TYPE and UDID are read without a null check, so every returned device
                // row is expected to carry both.
                device.setPlatform(Integer.valueOf(deviceDetails.getValue("PLATFORM_TYPE").toString()));
                if (deviceDetails.getValue("OS_VERSION") != null) {
                    device.setOsVersion(deviceDetails.getValue("OS_VERSION").toString());
                }
                if (deviceDetails.getValue("EMAIL_ADDRESS") != null) {
                    device.setUserMail(deviceDetails.getValue("EMAIL_ADDRESS").toString());
                }
                if (deviceDetails.getValue("PHONE_NUMBER") != null) {
                    device.setUserPhoneNumber(deviceDetails.getValue("PHONE_NUMBER").toString());
                }
                device.setUdid(deviceDetails.getValue("UDID").toString());
                if (deviceDetails.getValue("IMEI") != null) {
                    device.setImei(deviceDetails.getValue("IMEI").toString());
                }
                if (deviceDetails.getValue("SERIAL_NUMBER") != null) {
                    device.setSerialNumber(deviceDetails.getValue("SERIAL_NUMBER").toString());
                }
                if (deviceDetails.getValue("LAST_CONTACT_TIME") != null) {
                    device.setLastContactTime(deviceDetails.getValue("LAST_CONTACT_TIME").toString());
                }
                devices.add(device);
            }
        }

        DeviceList deviceList = new DeviceList();
        deviceList.setDeviceList(devices);
        deviceList.setResultCount(devices.size());
        deviceList.setTotalCount(count);
        return deviceList;
    }

    /**
     * Lists installed apps matching the search and marks each one as managed or enterprise; the
     * count is taken on MdAppDetails.APP_ID.
     */
    public AppDetailList getDeviceAppDetails(DeviceAppSearchParam searchParam) throws Exception {
        logger.log(Level.INFO, "get device app list details with following filters {0}", searchParam.toString());
        PagingUtil pagingUtil = searchParam.getPagingUtil();
        Criteria criteria = SearchUtil.setSearchCriteria(searchParam);

        // Starts from the installed-app-to-resource rows, so each result row is one app installed
        // on one device, joined to its app details, app group and managed device.
        SelectQuery deviceAppQuery = new SelectQueryImpl(Table.getTable("MdInstalledAppResourceRel"));
        deviceAppQuery.addJoin(new Join("MdInstalledAppResourceRel", "MdAppDetails", new String[]{"APP_ID"}, new String[]{"APP_ID"}, Join.INNER_JOIN));
        deviceAppQuery.addJoin(new Join("MdAppDetails", "MdAppToGroupRel", new String[]{"APP_ID"}, new String[]{"APP_ID"}, Join.INNER_JOIN));
        deviceAppQuery.addJoin(new Join("MdAppToGroupRel", "MdAppGroupDetails", new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, Join.INNER_JOIN));
        deviceAppQuery.addJoin(new Join("MdInstalledAppResourceRel", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        deviceAppQuery.addJoin(new Join("Resource", "ManagedDevice", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        // Left join, so apps whose app group has no package row are kept with a null PACKAGE_TYPE.
        deviceAppQuery.addJoin(new Join("MdAppGroupDetails", "MdPackageToAppGroup", new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, Join.LEFT_JOIN));

        // The catalog row must match both the app group and the same device the app is installed
        // on; a catalog entry for the app on another device does not match.
        Criteria appInsCrit = new Criteria(new Column("MdInstalledAppResourceRel", "RESOURCE_ID"), new Column("MdAppCatalogToResource", "RESOURCE_ID"), QueryConstants.EQUAL);
        Criteria appGrpCrit = new Criteria(new Column("MdAppToGroupRel", "APP_GROUP_ID"), new Column("MdAppCatalogToResource", "APP_GROUP_ID"), QueryConstants.EQUAL);
        Join appCatJoin = new Join("MdAppToGroupRel", "MdAppCatalogToResource", appGrpCrit.and(appInsCrit), Join.LEFT_JOIN);
        deviceAppQuery.addJoin(appCatJoin);

        // The catalog's RESOURCE_ID is selected under the name RESOURCE_ID, so the row value read
        // later is the catalog match and not the installed device.
        deviceAppQuery.addSelectColumn(Column.getColumn("MdAppCatalogToResource", "RESOURCE_ID", "RESOURCE_ID"));
        deviceAppQuery.addSelectColumn(Column.getColumn("MdAppDetails", "APP_ID"));
        deviceAppQuery.addSelectColumn(Column.getColumn("MdAppDetails", "APP_NAME"));
        deviceAppQuery.addSelectColumn(Column.getColumn("MdAppDetails", "IDENTIFIER"));
        deviceAppQuery.addSelectColumn(Column.getColumn("MdAppDetails", "APP_VERSION"));
        deviceAppQuery.addSelectColumn(Column.getColumn("MdAppDetails", "APP_NAME_SHORT_VERSION"));
        deviceAppQuery.addSelectColumn(Column.getColumn("MdPackageToAppGroup", "PACKAGE_TYPE"));

        // The app visibility criteria for the customer are ANDed onto the search criteria before
        // both are applied to the query.
        criteria = MDMDBUtil.andCriteria(criteria, new AppsUtil().showAppCriteria(searchParam.getCustomerId()));
        MDMDBUtil.addCustomerFilter(deviceAppQuery, searchParam.getUserId(), searchParam.getCustomerId());
        deviceAppQuery.setCriteria(MDMDBUtil.andCriteria(deviceAppQuery.getCriteria(), criteria));
        int count = MDMDBUtil.getCount(deviceAppQuery, "MdAppDetails", "APP_ID");
        List<AppDetails> deviceApps = new ArrayList<AppDetails>();

        if (count != 0) {
            JSONObject orderByJSON = pagingUtil.getOrderByJSON();
            Boolean isSortOrderASC = true;
            if (orderByJSON != null && orderByJSON.length() > 0) {
                isSortOrderASC = String.valueOf(orderByJSON.get("sortorder")).equals("asc");
                if (String.valueOf(orderByJSON.optString("orderby")).equalsIgnoreCase("identifier")) {
                    deviceAppQuery.addSortColumn(new SortColumn("MdAppDetails", "IDENTIFIER", isSortOrderASC));
                }
            }
            // Only "identifier" is accepted as an orderby; everything else sorts by app name in
            // the chosen direction.
            if (deviceAppQuery.getSortColumns().isEmpty()) {
                deviceAppQuery.addSortColumn(new SortColumn("MdAppDetails", "APP_NAME", isSortOrderASC));
            }

            DMDataSetWrapper deviceAppDetails = DMDataSetWrapper.executeQuery(deviceAppQuery);
            while (deviceAppDetails.next()) {
                AppDetails appDetails = new AppDetails();
                appDetails.setId((Long) deviceAppDetails.getValue("APP_ID"));
                // Name, identifier, version and short version are read without null checks, so
                // each app row must carry them.
                appDetails.setName(deviceAppDetails.getValue("APP_NAME").toString());
                appDetails.setIdentifier(deviceAppDetails.getValue("IDENTIFIER").toString());
                appDetails.setVersion(deviceAppDetails.getValue("APP_VERSION").toString());
                appDetails.setBuildNumber(deviceAppDetails.getValue("APP_NAME_SHORT_VERSION").toString());
                // Managed means the catalog left join found a row for this app group on this
                // device; with no match the value is null and the app is reported as unmanaged.
                appDetails.setManaged((deviceAppDetails.getValue("RESOURCE_ID") != null));
                // Calling equals on the constant Integer makes a null PACKAGE_TYPE from the left
                // join give false, not an exception.
                appDetails.setEnterpriseApp(Integer.valueOf(2).equals(deviceAppDetails.getValue("PACKAGE_TYPE")));
                deviceApps.add(appDetails);
            }
        }
        AppDetailList appDetailList = new AppDetailList();
        appDetailList.setAppList(deviceApps);
        appDetailList.setResultCount(deviceApps.size());
        appDetailList.setTotalCount(count);
        return appDetailList;
    }

    /**
     * Adds or removes the requested devices on each named tag and returns the device ids that
     * succeeded and those that failed.
     */
    public TagDeviceResponse tagOperationToDevices(TagDeviceRequest tagRequest) throws Exception {
        logger.log(Level.INFO, "perform tag operation with following values {0}", tagRequest.toString());
        // Both lists must be non-empty; otherwise the method skips all work and throws the COM0015
        // API error at the end.
        if (!tagRequest.getTagList().isEmpty() && !tagRequest.getDeviceList().isEmpty()) {
            List<Long> deviceList = tagRequest.getDeviceList();
            TagDeviceResponse tagResponse = new TagDeviceResponse();
            // The validation query returns the ManagedDevice rows for requested ids that belong to
            // the customer; only those ids count as valid.
            DataObject deviceObject = DataAccess.get(new DeviceFacade().getDeviceValidationQuery(tagRequest.getDeviceList(), tagRequest.getCustomerId()));
            Iterator<Row> deviceRows = deviceObject.getRows("ManagedDevice");
            List<Long> validDevices = DBUtil.getColumnValuesAsList(deviceRows, "RESOURCE_ID");
            // deviceList refers to the request's own list, so after removeAll it holds only the
            // ids that failed validation, and the request object is changed too; for example,
            // requested [5,6,9] with valid [5,6] leaves [9].
            deviceList.removeAll(validDevices);
            SelectQuery groupQuery = new SelectQueryImpl(Table.getTable("Resource"));
            groupQuery.addJoin(new Join("Resource", "CustomGroup", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            // Members are joined only when they are among the valid devices, so other members of a
            // tag never appear in the result.
            Criteria memberJoinCriteria = new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), QueryConstants.EQUAL);
            memberJoinCriteria = MDMDBUtil.andCriteria(memberJoinCriteria, new Criteria(Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"), validDevices.toArray(), QueryConstants.IN));
            groupQuery.addJoin(new Join("CustomGroup", "CustomGroupMemberRel", memberJoinCriteria, Join.LEFT_JOIN));
            groupQuery.addJoin(new Join("CustomGroupMemberRel", "ManagedDevice", new String[]{"MEMBER_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
            groupQuery = RBDAUtil.getRBDAQuery(groupQuery);

            // Tags are matched by exact name and must have GROUP_TYPE 11.
            Criteria groupCriteria = new Criteria(Column.getColumn("Resource", "NAME"), tagRequest.getTagList().toArray(), QueryConstants.IN);
            groupCriteria = MDMDBUtil.andCriteria(groupCriteria, new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), Integer.valueOf(11), QueryConstants.EQUAL));
            Criteria memberCriteria = new Criteria(Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"), validDevices.toArray(), QueryConstants.IN);
            // The null branch keeps tags with no requested valid members, which the left join
            // returns with a null MEMBER_RESOURCE_ID. Without it, such a tag would not be found and
            // nothing could be added to it.
            memberCriteria = MDMDBUtil.orCriteria(memberCriteria, new Criteria(Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"), null, QueryConstants.EQUAL));
            groupCriteria = MDMDBUtil.andCriteria(groupCriteria, memberCriteria);
            groupQuery.setCriteria(MDMDBUtil.andCriteria(groupQuery.getCriteria(), groupCriteria));

            groupQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
            groupQuery.addSelectColumn(Column.getColumn("Resource", "NAME"));
            groupQuery.addSelectColumn(Column.getColumn("Resource", "CUSTOMER_ID"));
            groupQuery.addSelectColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"));
            groupQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_TYPE"));

            groupQuery.addSelectColumn(Column.getColumn("CustomGroup", "GROUP_TYPE"));
            groupQuery.addSelectColumn(Column.getColumn("CustomGroup", "DESCRIPTION"));
            groupQuery.addSelectColumn(Column.getColumn("CustomGroup", "RESOURCE_ID"));

            groupQuery.addSelectColumn(Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"));
            groupQuery.addSelectColumn(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"));

            groupQuery.addSelectColumn(Column.getColumn("ManagedDevice", "RESOURCE_ID"));
            groupQuery.addSelectColumn(Column.getColumn("ManagedDevice", "MANAGED_STATUS"));
            groupQuery.addSelectColumn(Column.getColumn("ManagedDevice", "UDID"));
            groupQuery.addSelectColumn(Column.getColumn("ManagedDevice", "PLATFORM_TYPE"));
            groupQuery.addSelectColumn(Column.getColumn("ManagedDevice", "REGISTERED_TIME"));
            // Reads the matching tags, memberships and devices as one data object that the loop
            // below filters in memory.
            DataObject groupObject = MDMUtil.getPersistence().get(groupQuery);
            // No matching tag: every requested device is reported as failed, the invalid ids first
            // and then the valid ones, and nothing is changed.
            if (groupObject.isEmpty()) {
                List<Long> failedDevices = new ArrayList<Long>(deviceList);
                failedDevices.addAll(validDevices);
                tagResponse.setFailureList(failedDevices);
                return tagResponse;
            }
            // Each requested name is looked up in the loaded data; names with no tag are logged
            // and skipped, and they do not change the success or failure lists.
            for (String tagName : tagRequest.getTagList()) {
                Long groupId = (Long) groupObject.getValue("Resource", "RESOURCE_ID", new Criteria(Column.getColumn("Resource", "NAME"), tagName, QueryConstants.EQUAL));
                if (groupId == null) {
                    logger.log(Level.WARNING, "tag not found {0}", tagName);
                    continue;
                }
                // A fresh copy of the valid ids per tag, so removing existing members for one tag
                // does not affect the next one.
                List<Long> devices = new ArrayList<Long>(validDevices);
                Iterator<Row> groupMemberList = groupObject.getRows("CustomGroupMemberRel", new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), groupId, QueryConstants.EQUAL));
                // The member ids read back are only requested valid devices already in this tag,
                // because of the join condition above.
                List<Long> groupMemberIdList = MDMDBUtil.getColumnValuesAsList(groupMemberList, "MEMBER_RESOURCE_ID");
                JSONObject membergroupObjects = new JSONObject();
                membergroupObjects.put("groupId", groupId);
                membergroupObjects.put("customerId", tagRequest.getCustomerId());
                membergroupObjects.put("isMove", false);
                membergroupObjects.put("userId", tagRequest.getUserId());
                membergroupObjects.put("newGroup", false);
                // Insertion adds only devices not already in the tag; for example, valid [5,6,7]
                // with 6 already tagged adds [5,7].
                if (tagRequest.isInsertion()) {
                    if (groupMemberIdList != null && !groupMemberIdList.isEmpty()) {
                        devices.removeAll(groupMemberIdList);
                    }
                    membergroupObjects.put("resourceId", devices.toArray(new Long[0]));
                    MDMGroupHandler.getInstance().addMembertoGroup(membergroupObjects);
                } else {
                    // Removal passes the current members found for this tag, which are exactly the
                    // requested valid devices that hold it; tags holding none of them get an empty
                    // array.
                    membergroupObjects.put("resourceId", groupMemberIdList.toArray(new Long[0]));
                    MDMGroupHandler.getInstance().removeMemberfromGroup(membergroupObjects);
                }
            }
            // The final response reports the validation result: valid devices as successful, even
            // for skipped tag names, and the ids left in deviceList as failed.
            TagDeviceResponse tagDeviceResponse = new TagDeviceResponse();
            tagDeviceResponse.setFailureList(deviceList);
            tagDeviceResponse.setSuccessfullList(validDevices);
            return tagDeviceResponse;
        }
        // Reached only when the tag list or the device list is empty.
        throw new APIHTTPException("COM0015", new Object[]{"Data is inconsistent to perform this operation"});
    }

}
