/*
 * Builds the device list query for a web view in two layers. The inner base query covers customer,
 * resource, device and user tables and is wrapped as the derived table "baseQuery"; the outer meta
 * query joins detail tables onto it. Request filters are first copied into instance fields, and
 * those fields decide, for each optional table, whether it is joined inside the base query, where
 * filter criteria can reach it, or outside in the meta query. setCriteria parses the same fields
 * into criteria on the inner query and then applies search and sort. postModelFetch attaches group
 * names to the fetched rows.
 */
package com.adventnet.sym.webclient.mdm.inv;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.mdm.apps.AppsUtil;
import com.adventnet.sym.server.mdm.apps.ios.IOSAppUtils;
import com.adventnet.sym.server.mdm.util.MDMDBUtil;
import com.adventnet.sym.server.mdm.util.MDMStringUtils;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.webclient.common.DMWebClientCommonUtil;
import com.me.mdm.scalability.metaqueryfw.MDMMetaQueryVRAction;
import com.me.mdm.server.customgroup.GroupFacade;
import com.me.mdm.server.settings.location.GeoLocationFacade;
import com.me.mdm.server.util.CalendarUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Keeps per-request filter state in instance fields. setFilterValues writes them, and only
 * getBaseQuery calls it. getMetaQuery, addTablesForMetaQuery, addSelectColumnsForMetaQuery and
 * setCriteria read them, so those calls only agree with one another when getBaseQuery has run
 * first on the same request.
 */
public class DeviceListTRAction extends MDMMetaQueryVRAction {

    public Logger logger = Logger.getLogger(DeviceListTRAction.class.getName());

    /**
     * setFilterValues replaces these empty-string initial values with whatever getParameter
     * returns, which is null for an absent parameter. That is why nearly every test below checks
     * for null as well as for "all".
     */
    String geoStatus = "";
    String kioskStatus = "";
    String inactiveEndDate = "";
    String inactiveStartDate = "";
    String modelType = "";
    String scanStatus = "";
    String lostModeStatus = "";
    String platform = "";
    String mdmGroupIdStr = "";
    String userId = "";
    String osCategory = "";
    /**
     * setFilterValues does not assign this flag. When it is true, the device info, model and SIM
     * tables go into the base query, and the meta query reads their columns through the derived
     * table.
     */
    Boolean advanceSearch = Boolean.FALSE;

    /**
     * Assembles the final query. getBaseQuery runs first because it loads the filter fields that
     * getMetaQuery reads. The result is wrapped as a derived table, then the meta query and the
     * reference query are both handed to rearrangeJoins. Its result is returned, unless it is
     * null, in which case the plain meta query is returned.
     */
    @Override
    public SelectQuery getSelectQuery(Object customViewId, ViewContext viewCtx) throws Exception {

        SelectQuery baseQuery = getBaseQuery(viewCtx);
        // The alias "baseQuery" is the name every outer column reference uses, as in
        // Column.getColumn("baseQuery", "Resource.NAME", ...). Renaming it means changing each of
        // those references too.
        DerivedTable baseQueryTable = new DerivedTable("baseQuery", baseQuery);
        SelectQuery metaQuery = getMetaQuery(baseQueryTable, viewCtx);
        SelectQuery referenceQuery = getReferenceQuery(viewCtx);
        // The reference query joins every optional table by its real name. It is passed along with
        // the view context so the superclass step can work on whichever of the two shapes it
        // needs.
        SelectQuery sortAndSearchAppliedQuery = rearrangeJoins(metaQuery, referenceQuery, viewCtx);

        return sortAndSearchAppliedQuery != null ? sortAndSearchAppliedQuery : metaQuery;
    }

    /**
     * Builds the inner query. CustomerInfo, Resource and ManagedDevice are always joined with
     * inner joins and the user tables with left joins. Each optional table is added only when a
     * filter that setCriteria applies to it is active. Columns are gathered in one list and
     * attached at the end, so each branch must both join its table and add its columns. Otherwise
     * the meta query refers to names the derived table does not expose.
     */
    @Override
    protected SelectQuery getBaseQuery(ViewContext viewCtx) throws Exception {
        // This call must stay first, because every condition below reads the fields it sets from
        // the current request.
        setFilterValues(viewCtx);
        List<Column> selectColumns = new ArrayList<Column>();
        // addSelectColumnsForTable aliases columns as "Table.COLUMN". The derived table exposes
        // them under those names, which is how the meta query finds, for example,
        // "ManagedDevice.RESOURCE_ID" and "Resource.RESOURCE_ID".
        addSelectColumnsForTable(selectColumns, "CustomerInfo");
        addSelectColumnsForTable(selectColumns, "Resource");
        addSelectColumnsForTable(selectColumns, "ManagedDevice");
        addSelectColumnsForTable(selectColumns, "ManagedUser");
        addSelectColumnsForTable(selectColumns, "ManagedUserToDevice");
        addSelectColumnsForTable(selectColumns, "UserResource");

        SelectQuery baseQuery = new SelectQueryImpl(Table.getTable("CustomerInfo"));
        baseQuery.addJoin(new Join("CustomerInfo", "Resource", new String[]{"CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, Join.INNER_JOIN));
        baseQuery.addJoin(new Join("Resource", "ManagedDevice", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        baseQuery.addJoin(new Join("ManagedDevice", "ManagedUserToDevice", new String[]{"RESOURCE_ID"}, new String[]{"MANAGED_DEVICE_ID"}, Join.LEFT_JOIN));
        baseQuery.addJoin(new Join("ManagedUserToDevice", "ManagedUser", new String[]{"MANAGED_USER_ID"}, new String[]{"MANAGED_USER_ID"}, Join.LEFT_JOIN));
        // Joins the Resource table a second time under the alias UserResource, keyed on
        // ManagedUser.MANAGED_USER_ID. The user's name, customer and added time then sit beside
        // the device's own Resource row.
        baseQuery.addJoin(new Join("ManagedUser", "Resource", new String[]{"MANAGED_USER_ID"}, new String[]{"RESOURCE_ID"}, "ManagedUser", "UserResource", Join.INNER_JOIN));

        // Lost mode filtering without a geo filter (geo null or "all") joins LostModeTrackInfo
        // with an inner join. When a geo filter is active, the geo block below joins it as a left
        // join instead. The two conditions are mutually exclusive, so the table is never joined
        // twice here. Example: lostModeStatus "true" with geoStatus "all" takes this branch.
        if (lostModeStatus != null && !"all".equals(lostModeStatus) && (geoStatus == null || "all".equals(geoStatus))) {
            baseQuery.addJoin(new Join("ManagedDevice", "LostModeTrackInfo", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            addSelectColumnsForTable(selectColumns, "LostModeTrackInfo");
        }
        // An active geo filter pulls every location-related table into the base query. setCriteria
        // applies the GeoLocationFacade criterion to this inner query. The meta query's geo branch
        // then reads these tables' columns back through the derived table instead of joining them
        // again.
        if (geoStatus != null && !"all".equals(geoStatus)) {
            baseQuery.addJoin(new Join("ManagedDevice", "DeviceRecentLocation", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
            baseQuery.addJoin(new Join("DeviceRecentLocation", "MdDeviceLocationDetails", new String[]{"LOCATION_DETAIL_ID"}, new String[]{"LOCATION_DETAIL_ID"}, Join.LEFT_JOIN));
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            Criteria appJoinCri = new Criteria(Column.getColumn("ManagedDevice", "RESOURCE_ID"), Column.getColumn("MdAppCatalogToResource", "RESOURCE_ID"), 0);
            ArrayList<Long> appGroupID = new ArrayList<Long>();
            // Two app group ids are looked up for the current customer. One comes from the default
            // bundle identifier that IOSAppUtils gives for that customer, the other from a fixed
            // identifier string. Both lookups pass the same Integer 1 argument.
            appGroupID.add(AppsUtil.getInstance().getAppGroupIDFromIdentifier(IOSAppUtils.getDefaultMeMDMAppBundleIdentifier(customerId), Integer.valueOf(1), customerId));
            appGroupID.add(AppsUtil.getInstance().getAppGroupIDFromIdentifier("com.manageengine.mdm.mac", Integer.valueOf(1), customerId));
            Criteria appGroupIdCri = new Criteria(Column.getColumn("MdAppCatalogToResource", "APP_GROUP_ID"), appGroupID.toArray(), 8);
            // MDMDBUtil.andCriteria combines the resource match with the app group test. The left
            // join therefore keeps every device and pairs it only with catalog rows of those two
            // app groups.
            baseQuery.addJoin(new Join("ManagedDevice", "MdAppCatalogToResource", MDMDBUtil.andCriteria(appJoinCri, appGroupIdCri), Join.LEFT_JOIN));
            baseQuery.addJoin(new Join("ManagedDevice", "IOSNativeAppStatus", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
            baseQuery.addJoin(new Join("ManagedDevice", "LostModeTrackInfo", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
            baseQuery.addJoin(new Join("Resource", "LocationDeviceStatus", new String[]{"RESOURCE_ID"}, new String[]{"MANAGED_DEVICE_ID"}, Join.LEFT_JOIN));
            baseQuery.addJoin(new Join("Resource", "MdDeviceLocationToErrCode", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
            baseQuery.addJoin(new Join("MdDeviceLocationToErrCode", "ErrorCode", new String[]{"ERROR_CODE"}, new String[]{"ERROR_CODE"}, Join.LEFT_JOIN));

            // These two columns are added without aliases, so the derived table exposes them as
            // the bare names INSTALLED_APP_ID and INSTALLATION_STATUS. getMetaQuery reads them
            // under exactly those names in its geo branch.
            selectColumns.add(Column.getColumn("MdAppCatalogToResource", "INSTALLED_APP_ID"));
            selectColumns.add(Column.getColumn("IOSNativeAppStatus", "INSTALLATION_STATUS"));

            addSelectColumnsForTable(selectColumns, "ErrorCode");
            addSelectColumnsForTable(selectColumns, "MdDeviceLocationToErrCode");
            addSelectColumnsForTable(selectColumns, "LostModeTrackInfo");
            addSelectColumnsForTable(selectColumns, "LocationDeviceStatus");
            addSelectColumnsForTable(selectColumns, "MdDeviceLocationDetails");

        }
        // The kiosk table is joined here only when filtering on it, because setCriteria places the
        // CURRENT_KIOSK_STATE criterion on this inner query. With no kiosk filter, getMetaQuery
        // left-joins the table outside instead.
        if (kioskStatus != null && !"all".equals(kioskStatus)) {
            baseQuery.addJoin(new Join("ManagedDevice", "DeviceKioskStateInfo", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
            addSelectColumnsForTable(selectColumns, "DeviceKioskStateInfo");
        }
        // AgentContact is joined here only when both dates are non-empty. The same two-date test
        // in setCriteria, addTablesForMetaQuery and addSelectColumnsForMetaQuery decides whether
        // LAST_CONTACT_TIME is read through the derived table or joined in the outer query.
        if (!MDMStringUtils.isEmpty(inactiveStartDate) && !MDMStringUtils.isEmpty(inactiveEndDate)) {
            baseQuery.addJoin(new Join("ManagedDevice", "AgentContact", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
            addSelectColumnsForTable(selectColumns, "AgentContact");
        }
        // This inner join is added only for a group filter. setCriteria then restricts it to the
        // requested group through the GROUP_RESOURCE_ID criterion.
        if (mdmGroupIdStr != null && !"all".equals(mdmGroupIdStr)) {
            baseQuery.addJoin(new Join("Resource", "CustomGroupMemberRel", new String[]{"RESOURCE_ID"}, new String[]{"MEMBER_RESOURCE_ID"}, Join.INNER_JOIN));
        }
        // A platform, model type or OS category filter, or advanceSearch, pulls device info, model
        // and both SIM slots into the base query. The MODEL_TYPE, IS_MULTIUSER and OS_VERSION
        // criteria from setCriteria need these tables. addSelectColumnsForMetaQuery repeats this
        // exact test to decide whether to read the columns through the derived table, so the two
        // must change together.
        if ((!MDMStringUtils.isEmpty(platform) && !"all".equals(platform)) || (modelType != null && modelType != "" && !"all".equals(modelType)) || (osCategory != null && !MDMStringUtils.isEmpty(osCategory) && !"all".equals(osCategory)) || advanceSearch) {
            baseQuery.addJoin(new Join("Resource", "MdDeviceInfo", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
            baseQuery.addJoin(new Join("MdDeviceInfo", "MdModelInfo", new String[]{"MODEL_ID"}, new String[]{"MODEL_ID"}, Join.LEFT_JOIN));
            // SIM rows are joined per slot. Slot 1 joins under the table name MdSIMInfo and slot 2
            // under the alias MdSIM2Info, each matched on RESOURCE_ID plus its SLOT value, so both
            // slots appear as separate columns on the same device row.
            baseQuery.addJoin(new Join("MdDeviceInfo", "MdSIMInfo", new Criteria(Column.getColumn("MdDeviceInfo", "RESOURCE_ID"), Column.getColumn("MdSIMInfo", "RESOURCE_ID"), 0).and(new Criteria(Column.getColumn("MdSIMInfo", "SLOT"), 1, 0)), Join.LEFT_JOIN));
            baseQuery.addJoin(new Join("MdDeviceInfo", "MdDeviceInfo", "MdSIMInfo", "MdSIM2Info", new Criteria(Column.getColumn("MdDeviceInfo", "RESOURCE_ID"), Column.getColumn("MdSIM2Info", "RESOURCE_ID"), 0).and(new Criteria(Column.getColumn("MdSIM2Info", "SLOT"), 2, 0)), Join.LEFT_JOIN));

            addSelectColumnsForTable(selectColumns, "MdDeviceInfo");
            addSelectColumnsForTable(selectColumns, "MdModelInfo");
            addSelectColumnsForTable(selectColumns, "MdSIMInfo");
            addSelectColumnsForTable(selectColumns, "MdSIM2Info");
        }
        // A scan filter needs the scan status table inside the base query for the SCAN_STATUS
        // criterion. The error code and knowledge base link tables ride along so their columns can
        // be read through the derived table.
        if (scanStatus != null && !"all".equals(scanStatus)) {
            baseQuery.addJoin(new Join("Resource", "MdDeviceScanStatus", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
            baseQuery.addJoin(new Join("MdDeviceScanStatus", "MdDeviceStatusToErrCode", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
            baseQuery.addJoin(new Join("MdDeviceStatusToErrCode", "ErrorCodeToKBUrl", new String[]{"ERROR_CODE"}, new String[]{"ERROR_CODE"}, Join.LEFT_JOIN));

            addSelectColumnsForTable(selectColumns, "MdDeviceScanStatus");
            addSelectColumnsForTable(selectColumns, "MdDeviceStatusToErrCode");
            addSelectColumnsForTable(selectColumns, "ErrorCodeToKBUrl");
        }
        baseQuery.addSelectColumns(selectColumns);
        return baseQuery;
    }

    /**
     * Builds the outer query on the derived table. A table joined inside the base query for an
     * active filter is read back as "baseQuery" columns named "Table.COLUMN". Any other table is
     * left-joined here onto the derived table's exposed RESOURCE_ID columns. Each conditional
     * branch mirrors one in getBaseQuery; if they disagree, the outer query refers to a column the
     * derived table lacks, or joins a table that is already inside it.
     */
    @Override
    protected SelectQuery getMetaQuery(DerivedTable baseQueryDtab, ViewContext viewContext) {
        SelectQuery metaQuery = new SelectQueryImpl(baseQueryDtab);

//		mandatory joins
        metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("ManagedDeviceExtn"), new String[]{"ManagedDevice.RESOURCE_ID"}, new String[]{"MANAGED_DEVICE_ID"}, Join.LEFT_JOIN));
        // ManagedDevice is joined again by its real name with an inner join, so its columns can be
        // used directly in this outer query as well as through the derived table.
        metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("ManagedDevice"), new String[]{"Resource.RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));

        // Network and security info have no filters in setCriteria, so they are always joined here
        // rather than inside the base query.
        metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("MdNetworkInfo"), new String[]{"Resource.RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("MdSecurityInfo"), new String[]{"Resource.RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));

        metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("MdOSInfo"), new String[]{"ManagedDevice.RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));

//		Conditional joins
        metaQuery = addTablesForMetaQuery(metaQuery, baseQueryDtab);
//		select columns
        List<Column> selectColumns = this.addSelectColumnsForMetaQuery(new ArrayList<Column>());

        addSelectColumnsForTable(selectColumns, "MdNetworkInfo");
        addSelectColumnsForTable(selectColumns, "MdSecurityInfo");
        addSelectColumnsForTable(selectColumns, "MdOSInfo");

        // With a kiosk filter, the state column comes from the derived table. Otherwise, for null
        // or "all", the table is left-joined here. The else-if covers exactly the remaining cases,
        // so one of the two branches always runs.
        if (kioskStatus != null && !"all".equals(kioskStatus)) {
            selectColumns.add(Column.getColumn("baseQuery", "DeviceKioskStateInfo.CURRENT_KIOSK_STATE", "DeviceKioskStateInfo.CURRENT_KIOSK_STATE"));
        } else if ((kioskStatus != null && "all".equals(kioskStatus)) || kioskStatus == null) {
            metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("DeviceKioskStateInfo"), new String[]{"ManagedDevice.RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
            addSelectColumnsForTable(selectColumns, "DeviceKioskStateInfo");
        }

        // With a scan filter, the scan and knowledge base columns are copied out of the derived
        // table under their "Table.COLUMN" names. For null or "all", the next branch joins the
        // same three tables here instead.
        if (scanStatus != null && !"all".equals(scanStatus)) {
            selectColumns.add(Column.getColumn("baseQuery", "MdDeviceScanStatus.LAST_SUCCESSFUL_SCAN", "MdDeviceScanStatus.LAST_SUCCESSFUL_SCAN"));
            selectColumns.add(Column.getColumn("baseQuery", "MdDeviceScanStatus.SCAN_STATUS", "MdDeviceScanStatus.SCAN_STATUS"));
            selectColumns.add(Column.getColumn("baseQuery", "MdDeviceScanStatus.SCAN_START_TIME", "MdDeviceScanStatus.SCAN_START_TIME"));
            selectColumns.add(Column.getColumn("baseQuery", "MdDeviceScanStatus.SCAN_END_TIME", "MdDeviceScanStatus.SCAN_END_TIME"));
            selectColumns.add(Column.getColumn("baseQuery", "MdDeviceScanStatus.REMARKS", "MdDeviceScanStatus.REMARKS"));
            selectColumns.add(Column.getColumn("baseQuery", "ErrorCodeToKBUrl.ERROR_CODE", "ErrorCodeToKBUrl.ERROR_CODE"));
            selectColumns.add(Column.getColumn("baseQuery", "ErrorCodeToKBUrl.KB_URL", "ErrorCodeToKBUrl.KB_URL"));
        } else if (scanStatus == null || (scanStatus != null && "all".equals(scanStatus))) {
            metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("MdDeviceScanStatus"), new String[]{"Resource.RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
            // These chained joins name their left table directly. They therefore depend on
            // MdDeviceScanStatus having just been joined in this outer query on the line above.
            metaQuery.addJoin(new Join("MdDeviceScanStatus", "MdDeviceStatusToErrCode", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
            metaQuery.addJoin(new Join("MdDeviceStatusToErrCode", "ErrorCodeToKBUrl", new String[]{"ERROR_CODE"}, new String[]{"ERROR_CODE"}, Join.LEFT_JOIN));

            addSelectColumnsForTable(selectColumns, "MdDeviceScanStatus");
            addSelectColumnsForTable(selectColumns, "MdDeviceStatusToErrCode");
            addSelectColumnsForTable(selectColumns, "ErrorCodeToKBUrl");
        }
        // The flag is true only for lostModeStatus "all" with geoStatus null. In that case the
        // lost-mode else-if joins LostModeTrackInfo here, and the geo else-if, which also runs for
        // a null geoStatus, skips joining it again. For (null, null) or ("all", "all") the flag is
        // false and the geo branch does the join instead.
        boolean lostModeJoinedAbove = "all".equals(lostModeStatus) && geoStatus == null;
        // This mirrors the inner-join branch of getBaseQuery. LOST_MODE_TRACK_ID is read by its
        // bare name because addSelectColumnsForTable adds it without an alias.
        if (lostModeStatus != null && !"all".equals(lostModeStatus) && (geoStatus == null || "all".equals(geoStatus))) {
            selectColumns.add(Column.getColumn("baseQuery", "LostModeTrackInfo.TRACKING_STATUS", "LostModeTrackInfo.TRACKING_STATUS"));
            selectColumns.add(Column.getColumn("baseQuery", "LOST_MODE_TRACK_ID", "LOST_MODE_TRACK_ID"));
        } else if (lostModeJoinedAbove) {
            metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("LostModeTrackInfo"), new String[]{"ManagedDevice.RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
            addSelectColumnsForTable(selectColumns, "LostModeTrackInfo");
        }
        // With a geo filter, all location, lost mode and app install columns come from the derived
        // table. The last two use the unaliased names added in getBaseQuery's geo block.
        if (geoStatus != null && !"all".equals(geoStatus)) {
            selectColumns.add(Column.getColumn("baseQuery", "MdDeviceLocationToErrCode.ERROR_CODE", "MdDeviceLocationToErrCode.ERROR_CODE"));
            selectColumns.add(Column.getColumn("baseQuery", "LostModeTrackInfo.TRACKING_STATUS", "LostModeTrackInfo.TRACKING_STATUS"));
            selectColumns.add(Column.getColumn("baseQuery", "LOST_MODE_TRACK_ID", "LOST_MODE_TRACK_ID"));
            selectColumns.add(Column.getColumn("baseQuery", "LocationDeviceStatus.IS_ENABLED", "LocationDeviceStatus.IS_ENABLED"));
            selectColumns.add(Column.getColumn("baseQuery", "ErrorCode.KB_URL", "ErrorCode.KB_URL"));
            selectColumns.add(Column.getColumn("baseQuery", "MdDeviceLocationDetails.LOCATED_TIME", "MdDeviceLocationDetails.LOCATED_TIME"));
            selectColumns.add(Column.getColumn("baseQuery", "INSTALLATION_STATUS", "INSTALLATION_STATUS"));
            selectColumns.add(Column.getColumn("baseQuery", "INSTALLED_APP_ID", "INSTALLED_APP_ID"));
        } else if (geoStatus != null && "all".equals(geoStatus) || geoStatus == null) {
            if (!lostModeJoinedAbove) {
                metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("LostModeTrackInfo"), new String[]{"ManagedDevice.RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
            }
            // The location status table is keyed on MANAGED_DEVICE_ID rather than RESOURCE_ID,
            // matched against the derived table's Resource.RESOURCE_ID.
            metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("LocationDeviceStatus"), new String[]{"Resource.RESOURCE_ID"}, new String[]{"MANAGED_DEVICE_ID"}, Join.LEFT_JOIN));
            metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("MdDeviceLocationToErrCode"), new String[]{"Resource.RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
            metaQuery.addJoin(new Join("MdDeviceLocationToErrCode", "ErrorCode", new String[]{"ERROR_CODE"}, new String[]{"ERROR_CODE"}, Join.LEFT_JOIN));

            addSelectColumnsForTable(selectColumns, "MdDeviceLocationToErrCode");
            if (!lostModeJoinedAbove) {
                addSelectColumnsForTable(selectColumns, "LostModeTrackInfo");
            }
            addSelectColumnsForTable(selectColumns, "LocationDeviceStatus");
            addSelectColumnsForTable(selectColumns, "ErrorCode");
        }

        metaQuery.addSelectColumns(selectColumns);
        return metaQuery;
    }

    /**
     * Builds a flat query over the real tables, with no derived table. Every table that the base
     * and meta queries add only under some filters is joined here unconditionally, each referred
     * to by its own name. getSelectQuery passes it to rearrangeJoins alongside the meta query.
     */
    @Override
    protected SelectQuery getReferenceQuery(ViewContext viewContext) throws Exception {
        // The customer id feeds the same two app group lookups that getBaseQuery performs in its
        // geo block.
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();

        SelectQuery referenceQuery = addTablesForReferenceQuery();


//		Mandatory joins
        referenceQuery.addJoin(new Join("ManagedDevice", "DeviceKioskStateInfo", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        referenceQuery.addJoin(new Join("ManagedDevice", "LostModeTrackInfo", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        referenceQuery.addJoin(new Join("Resource", "MdDeviceScanStatus", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        referenceQuery.addJoin(new Join("MdDeviceScanStatus", "MdDeviceStatusToErrCode", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        referenceQuery.addJoin(new Join("MdDeviceStatusToErrCode", "ErrorCodeToKBUrl", new String[]{"ERROR_CODE"}, new String[]{"ERROR_CODE"}, Join.LEFT_JOIN));

        referenceQuery.addJoin(new Join("Resource", "MdNetworkInfo", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        referenceQuery.addJoin(new Join("Resource", "MdSecurityInfo", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));

        referenceQuery.addJoin(new Join("Resource", "LocationDeviceStatus", new String[]{"RESOURCE_ID"}, new String[]{"MANAGED_DEVICE_ID"}, Join.LEFT_JOIN));
        referenceQuery.addJoin(new Join("Resource", "MdDeviceLocationToErrCode", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        referenceQuery.addJoin(new Join("MdDeviceLocationToErrCode", "ErrorCode", new String[]{"ERROR_CODE"}, new String[]{"ERROR_CODE"}, Join.LEFT_JOIN));

        // Group membership is an inner join here whatever the group filter. getBaseQuery adds it
        // only when mdmGroupIdStr is set and not "all".
        referenceQuery.addJoin(new Join("Resource", "CustomGroupMemberRel", new String[]{"RESOURCE_ID"}, new String[]{"MEMBER_RESOURCE_ID"}, Join.INNER_JOIN));

        referenceQuery.addJoin(new Join("ManagedDevice", "DeviceRecentLocation", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        referenceQuery.addJoin(new Join("DeviceRecentLocation", "MdDeviceLocationDetails", new String[]{"LOCATION_DETAIL_ID"}, new String[]{"LOCATION_DETAIL_ID"}, Join.LEFT_JOIN));
        Criteria appJoinCri = new Criteria(Column.getColumn("ManagedDevice", "RESOURCE_ID"), Column.getColumn("MdAppCatalogToResource", "RESOURCE_ID"), 0);
        ArrayList<Long> appGroupID = new ArrayList<Long>();
        appGroupID.add(AppsUtil.getInstance().getAppGroupIDFromIdentifier(IOSAppUtils.getDefaultMeMDMAppBundleIdentifier(customerId), Integer.valueOf(1), customerId));
        appGroupID.add(AppsUtil.getInstance().getAppGroupIDFromIdentifier("com.manageengine.mdm.mac", Integer.valueOf(1), customerId));
        Criteria appGroupIdCri = new Criteria(Column.getColumn("MdAppCatalogToResource", "APP_GROUP_ID"), appGroupID.toArray(), 8);
        // This is the same two-part join criterion as in getBaseQuery: the resource match AND-ed
        // with the app group test over the two looked-up ids.
        referenceQuery.addJoin(new Join("ManagedDevice", "MdAppCatalogToResource", MDMDBUtil.andCriteria(appJoinCri, appGroupIdCri), Join.LEFT_JOIN));
        referenceQuery.addJoin(new Join("ManagedDevice", "IOSNativeAppStatus", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        referenceQuery.addJoin(new Join("ManagedDevice", "MdOSInfo", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));

//		Select columns
        List<Column> selectColumns = addSelectColumnsForReferenceQuery(new ArrayList<Column>());
        addSelectColumnsForTable(selectColumns, "DeviceKioskStateInfo");
        addSelectColumnsForTable(selectColumns, "MdDeviceScanStatus");
        addSelectColumnsForTable(selectColumns, "MdNetworkInfo");
        addSelectColumnsForTable(selectColumns, "MdSecurityInfo");

        addSelectColumnsForTable(selectColumns, "LocationDeviceStatus");
        addSelectColumnsForTable(selectColumns, "MdDeviceLocationToErrCode");
        addSelectColumnsForTable(selectColumns, "ErrorCodeToKBUrl");
        addSelectColumnsForTable(selectColumns, "ErrorCode");
        addSelectColumnsForTable(selectColumns, "MdDeviceLocationDetails");
        addSelectColumnsForTable(selectColumns, "MdOSInfo");
        selectColumns.add(Column.getColumn("MdAppCatalogToResource", "INSTALLED_APP_ID"));
        selectColumns.add(Column.getColumn("IOSNativeAppStatus", "INSTALLATION_STATUS"));
        referenceQuery.addSelectColumns(selectColumns);

        return referenceQuery;
    }

    /**
     * Reads CVNAME from the first ACTableViewConfig row of the view configuration and passes it on
     * as the custom view id. The query itself is rebuilt from the request through getSelectQuery
     * on each call.
     */
    @Override
    protected  SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
        DataObject acTableDO = viewCtx.getModel().getViewConfiguration();
        Object customViewId = acTableDO.getFirstValue("ACTableViewConfig", "CVNAME");
        return this.getSelectQuery(customViewId, viewCtx);
    }

    /**
     * Turns the filter fields into one AND-ed criteria for the inner query. Everything runs in one
     * try block. A parse failure in userId, scanStatus, geoStatus, modelType, platform,
     * mdmGroupId, either date or kioskStatus jumps to the catch, which only logs. In that call no
     * filter, search, superclass criteria or sort is applied. Request attributes already set
     * before the failure remain.
     */
    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        try {
            // Every listing starts from MANAGED_STATUS compared with 2 and AGENT_TYPE compared
            // with 101 under comparator 1. Each later filter is AND-ed onto this.
            Criteria baseQueryCriteria = new Criteria(new Column("ManagedDevice", "MANAGED_STATUS"), 2, 0, false);
            baseQueryCriteria = baseQueryCriteria.and(Column.getColumn("ManagedDevice", "AGENT_TYPE"), 101, 1);

            HttpServletRequest request = viewCtx.getRequest();
            // The fixed toolID attribute is set on every call, before any filter is parsed.
            request.setAttribute("toolID", "40033");

            // A non-empty userId is parsed as a long, limits rows to that managed user, and is
            // echoed back as a request attribute. Otherwise the attribute is set to an empty
            // string, so it is present either way.
            if (this.userId != null && !this.userId.equalsIgnoreCase("")) {
                Long userIdLong = Long.parseLong(userId);
                Criteria userIdCri = new Criteria(new Column("ManagedUser", "MANAGED_USER_ID"), userIdLong, 0);
                baseQueryCriteria = baseQueryCriteria.and(userIdCri);
                request.setAttribute("userId", userId);
            } else {
                request.setAttribute("userId", "");
            }
            // The status string is parsed to an int. -1 selects the criterion on SCAN_STATUS
            // against the pair {2, 0} with comparator 9. Any other number gives a single-value
            // criterion with comparator 0. Example: "1" gives SCAN_STATUS with value 1.
            if (scanStatus != null && !"all".equals(scanStatus)) {
                request.setAttribute("scanStatus", scanStatus);
                int status = new Integer(scanStatus);

                if (status != -1) {
                    Criteria scanStatusCriteria = new Criteria(new Column("MdDeviceScanStatus", "SCAN_STATUS"), status, 0);
                    baseQueryCriteria = baseQueryCriteria.and(scanStatusCriteria);
                } else {
                    Criteria scanStatusCriteria = new Criteria(new Column("MdDeviceScanStatus", "SCAN_STATUS"), new Integer[]{2, 0}, 9);
                    baseQueryCriteria = baseQueryCriteria.and(scanStatusCriteria);
                }
            }
            if (geoStatus != null && !"all".equals(geoStatus)) {
                // The parsed geo value goes to GeoLocationFacade, which supplies the criterion.
                // The flag attribute is set only when a geo filter was applied.
                int geoStatusInt = Integer.valueOf(this.geoStatus);
                Criteria geoStatusCri = new GeoLocationFacade().getGeoStatusCrit(geoStatusInt);
                baseQueryCriteria = baseQueryCriteria.and(geoStatusCri);
                request.setAttribute("geoStatusFilterApplied", Boolean.TRUE);
            }

            // Boolean.parseBoolean returns true only for "true", ignoring case. That value adds
            // TRACKING_STATUS against {1, 4, 6, 2} with comparator 8; any other value adds no
            // criterion. With geo unfiltered, getBaseQuery has still inner-joined
            // LostModeTrackInfo, so only devices that have such a row remain.
            if (lostModeStatus != null && !"all".equals(lostModeStatus)) {
                Criteria lmStatusCriteria = null;
                Boolean status = Boolean.parseBoolean(lostModeStatus);
                if (status) {
                    lmStatusCriteria = new Criteria(new Column("LostModeTrackInfo", "TRACKING_STATUS"), new Object[]{1, 4, 6,2}, 8);
                    baseQueryCriteria = baseQueryCriteria.and(lmStatusCriteria);
                } 
            }
    
            // Model type 12 compares MODEL_TYPE against {1, 2} with comparator 8. Any other number
            // is a single-value comparison. For model type 2, a present isMultiUser parameter
            // other than "all" (any case) adds IS_MULTIUSER compared with the raw parameter
            // string, AND-ed into the model criterion.
            if (modelType != null && !modelType.isEmpty() && !"all".equals(modelType)) {
                request.setAttribute("modelType", modelType);
                int modeltype = Integer.parseInt(modelType);
                Criteria modelCriteria ;
                if(modeltype == 12) {
                    modelCriteria = new Criteria(new Column("MdModelInfo", "MODEL_TYPE"), new int[]{1,2}, 8, false);
                } else {
                    modelCriteria = new Criteria(new Column("MdModelInfo", "MODEL_TYPE"), modeltype, 0, false);
                }
                // isMultiUser is read straight from the request, not from a field, so
                // setFilterValues has no part in it.
                String multiUser = request.getParameter("isMultiUser");
                if (Integer.parseInt(modelType) == 2) {
                    if (multiUser != null && !multiUser.equalsIgnoreCase("all")) {
                        modelCriteria = modelCriteria.and(new Criteria(new Column("MdDeviceInfo", "IS_MULTIUSER"), multiUser, 0));
                    }
                }
                baseQueryCriteria = baseQueryCriteria.and(modelCriteria);
            }
//Platform Filter
            if (!MDMStringUtils.isEmpty(platform) && !"all".equals(platform)) {

                // Platform values 1, 6 and 7 all map to PLATFORM_TYPE 1 and are told apart by
                // MODEL_TYPE: 1 with {1, 2, 0}, 6 with {4, 3}, and 7 with 5. Any other value keeps
                // the direct PLATFORM_TYPE comparison built below. Example: platform "6" gives
                // PLATFORM_TYPE 1 AND MODEL_TYPE against {4, 3}.
                Criteria iosDeviceTypeCrit = new Criteria(new Column("MdModelInfo", "MODEL_TYPE"), new Integer[]{1, 2, 0}, 8);
                Criteria macDeviceTypeCrit = new Criteria(new Column("MdModelInfo", "MODEL_TYPE"), new Integer[]{4, 3}, 8);
                Criteria tvCriteria = new Criteria(new Column("MdModelInfo", "MODEL_TYPE"), 5, 0);

                Criteria iosPlatformCri = new Criteria(Column.getColumn("ManagedDevice", "PLATFORM_TYPE"), 1, 0);

                request.setAttribute("platform", platform);
                // A non-numeric platform throws NumberFormatException here and ends the whole
                // method in the catch block.
                Integer platformInt = new Integer(platform);

                Criteria cPlatform = new Criteria(new Column("ManagedDevice", "PLATFORM_TYPE"), new Integer(platform), 0);

                if (platformInt == 1) {
                    cPlatform = iosPlatformCri.and(iosDeviceTypeCrit);
                } else if (platformInt == 6) {
                    cPlatform = iosPlatformCri.and(macDeviceTypeCrit);
                } else if (platformInt == 7) {
                    cPlatform = iosPlatformCri.and(tvCriteria);
                }
                // MDMDBUtil.andCriteria joins the platform criterion onto the running base
                // criteria, in place of the Criteria.and calls used by the other filters.
                baseQueryCriteria = MDMDBUtil.andCriteria(baseQueryCriteria, cPlatform);
            }
//Managed Group
            if (mdmGroupIdStr != null && !"all".equals(mdmGroupIdStr)) {
                // The group id is echoed back as a request attribute before parsing. The criterion
                // matches CustomGroupMemberRel, which getBaseQuery inner-joined under this same
                // condition.
                request.setAttribute("mdmGroupId", mdmGroupIdStr);
                Long mdmGroupId = new Long(mdmGroupIdStr);
                Criteria cgCriteria = null;
                cgCriteria = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), mdmGroupId, 0);
                baseQueryCriteria = baseQueryCriteria.and(cgCriteria);
            }

            // Both dates are epoch values parsed as longs, and -1 marks an open start or end.
            // Example: start -1 with a real end gives one bound, two real values give a range, and
            // end -1 adds nothing. AgentContact is still joined inside the base query in that last
            // case.
            if (!MDMStringUtils.isEmpty(inactiveStartDate) && !MDMStringUtils.isEmpty(inactiveEndDate)) {
                long start = Long.parseLong(inactiveStartDate);

                long end = Long.parseLong(inactiveEndDate);
                Criteria criteria1, criteria2;

                // With an open start and a real end, end is moved to the start of its day and
                // compared with comparator 7 as the only bound.
                if ((start == -1) && (end != -1)) {
                    end = CalendarUtil.getInstance().getStartTimeOfTheDay(end).getTime();
                    criteria2 = new Criteria(Column.getColumn("AgentContact", "LAST_CONTACT_TIME"), end, 7);
                    baseQueryCriteria = baseQueryCriteria.and(criteria2);
                } else if ((start != -1) && (end != -1)) {
                    // When both dates are set, start moves to the start of its day and end to one
                    // less than the end-of-day time from CalendarUtil. The pair then becomes two
                    // bounds with comparators 4 and 6.
                    start = CalendarUtil.getInstance().getStartTimeOfTheDay(start).getTime();
                    end = CalendarUtil.getInstance().getEndTimeOfTheDay(end).getTime() - 1;
                    criteria1 = new Criteria(Column.getColumn("AgentContact", "LAST_CONTACT_TIME"), start, 4);
                    criteria2 = new Criteria(Column.getColumn("AgentContact", "LAST_CONTACT_TIME"), end, 6);
                    baseQueryCriteria = baseQueryCriteria.and(criteria1).and(criteria2);

                }
            }

            // The criterion compares CURRENT_KIOSK_STATE with the raw kioskStatus string; parseInt
            // only picks the branch. Value 3 also accepts a null state. Because the base query
            // left-joins the kiosk table, devices with no kiosk row then match too.
            if (kioskStatus != null && !kioskStatus.equals("all")) {
                if ((Integer.parseInt(kioskStatus) != 3)) {
                    Criteria kioskStatusCriteria = new Criteria(new Column("DeviceKioskStateInfo", "CURRENT_KIOSK_STATE"), kioskStatus, 0);
                    baseQueryCriteria = baseQueryCriteria.and(kioskStatusCriteria);
                } else {
                    Criteria kioskStatusCriteria = new Criteria(new Column("DeviceKioskStateInfo", "CURRENT_KIOSK_STATE"), kioskStatus, 0);
                    Criteria nokioskStatusCriteria = new Criteria(new Column("DeviceKioskStateInfo", "CURRENT_KIOSK_STATE"), null, 0);
                    baseQueryCriteria = baseQueryCriteria.and(kioskStatusCriteria.or(nokioskStatusCriteria));
                }
            }
            // Each ';'-separated OS category becomes a criterion on OS_VERSION with comparator 2,
            // and the criteria are OR-ed together before one AND onto the base criteria.
            if(osCategory != null && !"all".equals(osCategory)){
                String platformType = null;
                // The category attribute carries a localized platform label for platforms 1 to 4.
                // Any other platform value leaves it null.
                if("1".equals(platform)) {
                    platformType = I18N.getMsg("dc.mdm.ios");
                } else if("2".equals(platform)) {
                    platformType = I18N.getMsg("dc.mdm.android");
                } else if("3".equals(platform)) {
                    platformType = I18N.getMsg("dc.common.WINDOWS");
                } else if("4".equals(platform)) {
                    platformType = I18N.getMsg("mdm.common.chrome");
                }
                // Example: "14.*;15.*" sets the osVer attribute to "14.x;15.x" and is split into
                // two criteria, one for each pattern.
                String osVer = osCategory.replace("*", "x");
                request.setAttribute("osCategory", platformType);
                request.setAttribute("osVer", osVer);
                String[] osCat = osCategory.split(";");
                Criteria osCategoryCriteria = null;
                Criteria osCategoryCriteriaCombined = null;
                for(int i=0;i<osCat.length;i++){
                    osCategoryCriteria = new Criteria(new Column("MdDeviceInfo", "OS_VERSION"), osCat[i], 2);

                    if(osCategoryCriteriaCombined == null) {
                        osCategoryCriteriaCombined = osCategoryCriteria;
                    } else {
                        osCategoryCriteriaCombined = osCategoryCriteriaCombined.or(osCategoryCriteria);
                    }
                }
                baseQueryCriteria = baseQueryCriteria.and(osCategoryCriteriaCombined);
            }

            // The search runs only when both SEARCH_COLUMN and SEARCH_VALUE are non-empty. It is
            // applied to the outer query, before the filter criteria reach the inner one.
            if (request.getParameter("SEARCH_COLUMN") != null && request.getParameter("SEARCH_COLUMN").length() > 0 && request.getParameter("SEARCH_VALUE") != null && request.getParameter("SEARCH_VALUE").length() > 0) {
                setSearchCriteria(selectQuery, viewCtx);
            }

            // The filters above refer to real tables, so they go on the inner query taken from the
            // meta query, AND-ed with anything already there. The superclass then applies its own
            // criteria to that inner query, and sorting is set on the outer query last.
            SelectQuery baseQuery = getBaseQueryFromMetaQuery(selectQuery);
            setCriteriaForBaseQuery(baseQuery, baseQueryCriteria);
            super.setCriteria(baseQuery,viewCtx);
            setColumnSort(selectQuery, viewCtx);

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in DeviceListTRAction ", ex);
        }
    }

    /**
     * Runs after rows are fetched, and only for the view whose unique id is "DeviceList". It
     * gathers the Resource.RESOURCE_ID values of the fetched rows, asks GroupFacade for their
     * associated groups, and stores that map in the ASSOCIATED_GROUP_NAMES request attribute. Any
     * exception, including a failed cast of the column values, is logged and the attribute is left
     * unset.
     */
    @SuppressWarnings("rawtypes")
	@Override
    public void postModelFetch(ViewContext viewCtx) {
        try {
            String viewName = viewCtx.getUniqueId();
            if (viewName.equals("DeviceList")) {// Append group names
                DMWebClientCommonUtil dmWebClientCommonUtil = new DMWebClientCommonUtil();
                ArrayList<Long> list = (ArrayList<Long>) dmWebClientCommonUtil.getColumnValues(viewCtx, "Resource.RESOURCE_ID");
                HashMap hashMap = new GroupFacade().getAssociatedGroupsForResList(list);
                viewCtx.getRequest().setAttribute("ASSOCIATED_GROUP_NAMES", hashMap);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while Add Group Names..", e);
        }
    }

    /**
     * Appends a fixed column set for a table name, aliased "Table.COLUMN" so the names survive the
     * derived table and match the outer "baseQuery" references. A name with no case falls to the
     * default and adds nothing, so a misspelled table name silently yields no columns and no
     * error.
     */
    protected void addSelectColumnsForTable(List<Column> selectColumns, String tableName) {
        switch (tableName) {
            case "Resource":
                selectColumns.add(Column.getColumn("Resource", "RESOURCE_ID", "Resource.RESOURCE_ID"));
                selectColumns.add(Column.getColumn("Resource", "NAME", "Resource.NAME"));
                selectColumns.add(Column.getColumn("Resource", "DB_ADDED_TIME", "Resource.DB_ADDED_TIME"));
                break;
            case "CustomerInfo":
                selectColumns.add(Column.getColumn("CustomerInfo", "CUSTOMER_ID", "CustomerInfo.CUSTOMER_ID"));
                selectColumns.add(Column.getColumn("CustomerInfo", "CUSTOMER_NAME", "CustomerInfo.CUSTOMER_NAME"));
                break;
            case "ManagedDevice":
                selectColumns.add(Column.getColumn("ManagedDevice", "RESOURCE_ID", "ManagedDevice.RESOURCE_ID"));
                selectColumns.add(Column.getColumn("ManagedDevice", "PLATFORM_TYPE", "ManagedDevice.PLATFORM_TYPE"));
                selectColumns.add(Column.getColumn("ManagedDevice", "AGENT_TYPE", "ManagedDevice.AGENT_TYPE"));
                selectColumns.add(Column.getColumn("ManagedDevice", "UDID", "ManagedDevice.UDID"));
                selectColumns.add(Column.getColumn("ManagedDevice", "REGISTERED_TIME", "ManagedDevice.REGISTERED_TIME"));
                selectColumns.add(Column.getColumn("ManagedDevice", "AGENT_VERSION", "ManagedDevice.AGENT_VERSION"));
                selectColumns.add(Column.getColumn("ManagedDevice", "MANAGED_STATUS", "ManagedDevice.MANAGED_STATUS"));
                selectColumns.add(Column.getColumn("ManagedDevice", "OWNED_BY", "ManagedDevice.OWNED_BY"));
                break;
            case "ManagedUserToDevice":
                selectColumns.add(Column.getColumn("ManagedUserToDevice", "MANAGED_USER_ID", "ManagedUserToDevice.MANAGED_USER_ID"));
                selectColumns.add(Column.getColumn("ManagedUserToDevice", "MANAGED_DEVICE_ID", "ManagedUserToDevice.MANAGED_DEVICE_ID"));
                break;
            case "ManagedUser":
                selectColumns.add(Column.getColumn("ManagedUser", "MANAGED_USER_ID", "ManagedUser.MANAGED_USER_ID"));
                selectColumns.add(Column.getColumn("ManagedUser", "EMAIL_ADDRESS", "ManagedUser.EMAIL_ADDRESS"));
                break;
            case "UserResource":
                selectColumns.add(Column.getColumn("UserResource", "RESOURCE_ID", "UserResource.RESOURCE_ID"));
                selectColumns.add(Column.getColumn("UserResource", "NAME", "UserResource.NAME"));
                selectColumns.add(Column.getColumn("UserResource", "CUSTOMER_ID", "UserResource.CUSTOMER_ID"));
                selectColumns.add(Column.getColumn("UserResource", "DB_ADDED_TIME", "UserResource.DB_ADDED_TIME"));
                break;
            case "ManagedDeviceExtn":
                selectColumns.add(Column.getColumn("ManagedDeviceExtn", "NAME", "ManagedDeviceExtn.NAME"));
                selectColumns.add(Column.getColumn("ManagedDeviceExtn", "DESCRIPTION", "ManagedDeviceExtn.DESCRIPTION"));
                selectColumns.add(Column.getColumn("ManagedDeviceExtn", "ASSET_TAG", "ManagedDeviceExtn.ASSET_TAG"));
                selectColumns.add(Column.getColumn("ManagedDeviceExtn", "ASSET_OWNER", "ManagedDeviceExtn.ASSET_OWNER"));
                selectColumns.add(Column.getColumn("ManagedDeviceExtn", "OFFICE", "ManagedDeviceExtn.OFFICE"));
                selectColumns.add(Column.getColumn("ManagedDeviceExtn", "PURCHASE_DATE", "ManagedDeviceExtn.PURCHASE_DATE"));
                selectColumns.add(Column.getColumn("ManagedDeviceExtn", "PURCHASE_ORDER_NUMBER", "ManagedDeviceExtn.PURCHASE_ORDER_NUMBER"));
                selectColumns.add(Column.getColumn("ManagedDeviceExtn", "PURCHASE_TYPE", "ManagedDeviceExtn.PURCHASE_TYPE"));
                selectColumns.add(Column.getColumn("ManagedDeviceExtn", "PURCHASE_PRICE", "ManagedDeviceExtn.PURCHASE_PRICE"));
                selectColumns.add(Column.getColumn("ManagedDeviceExtn", "WARRANTY_NUMBER", "ManagedDeviceExtn.WARRANTY_NUMBER"));
                selectColumns.add(Column.getColumn("ManagedDeviceExtn", "WARRANTY_EXPIRATION_DATE", "ManagedDeviceExtn.WARRANTY_EXPIRATION_DATE"));
                selectColumns.add(Column.getColumn("ManagedDeviceExtn", "WARRANTY_TYPE", "ManagedDeviceExtn.WARRANTY_TYPE"));
                selectColumns.add(Column.getColumn("ManagedDeviceExtn", "APN_USER_NAME", "ManagedDeviceExtn.APN_USER_NAME"));
                selectColumns.add(Column.getColumn("ManagedDeviceExtn", "BRANCH", "ManagedDeviceExtn.BRANCH"));
                selectColumns.add(Column.getColumn("ManagedDeviceExtn", "LOCATION", "ManagedDeviceExtn.LOCATION"));
                selectColumns.add(Column.getColumn("ManagedDeviceExtn", "AREA_MANAGER", "ManagedDeviceExtn.AREA_MANAGER"));
                break;
            case "AgentContact":
                selectColumns.add(Column.getColumn("AgentContact", "LAST_CONTACT_TIME", "AgentContact.LAST_CONTACT_TIME"));
                break;
            case "LostModeTrackInfo":
                selectColumns.add(Column.getColumn("LostModeTrackInfo", "TRACKING_STATUS", "LostModeTrackInfo.TRACKING_STATUS"));
                // This column has no alias, which is why getMetaQuery reads "LOST_MODE_TRACK_ID"
                // from the derived table without a table prefix.
                selectColumns.add(Column.getColumn("LostModeTrackInfo", "LOST_MODE_TRACK_ID"));
                break;
            case "DeviceKioskStateInfo":
                selectColumns.add(Column.getColumn("DeviceKioskStateInfo", "CURRENT_KIOSK_STATE", "DeviceKioskStateInfo.CURRENT_KIOSK_STATE"));
                break;
            case "MdModelInfo":
                selectColumns.add(Column.getColumn("MdModelInfo", "MODEL_NAME", "MdModelInfo.MODEL_NAME"));
                selectColumns.add(Column.getColumn("MdModelInfo", "MODEL_TYPE", "MdModelInfo.MODEL_TYPE"));
                selectColumns.add(Column.getColumn("MdModelInfo", "MODEL", "MdModelInfo.MODEL"));
                selectColumns.add(Column.getColumn("MdModelInfo", "PRODUCT_NAME", "MdModelInfo.PRODUCT_NAME"));
                break;
            case "MdDeviceInfo":
                selectColumns.add(Column.getColumn("MdDeviceInfo", "OS_VERSION", "MdDeviceInfo.OS_VERSION"));
                selectColumns.add(Column.getColumn("MdDeviceInfo", "AVAILABLE_DEVICE_CAPACITY", "MdDeviceInfo.AVAILABLE_DEVICE_CAPACITY"));
                selectColumns.add(Column.getColumn("MdDeviceInfo", "BUILD_VERSION", "MdDeviceInfo.BUILD_VERSION"));
                selectColumns.add(Column.getColumn("MdDeviceInfo", "IMEI", "MdDeviceInfo.IMEI"));
                selectColumns.add(Column.getColumn("MdDeviceInfo", "SERIAL_NUMBER", "MdDeviceInfo.SERIAL_NUMBER"));
                selectColumns.add(Column.getColumn("MdDeviceInfo", "MODEM_FIRMWARE_VERSION", "MdDeviceInfo.MODEM_FIRMWARE_VERSION"));
                selectColumns.add(Column.getColumn("MdDeviceInfo", "IS_SUPERVISED", "MdDeviceInfo.IS_SUPERVISED"));
                selectColumns.add(Column.getColumn("MdDeviceInfo", "IS_DEVICE_LOCATOR_ENABLED", "MdDeviceInfo.IS_DEVICE_LOCATOR_ENABLED"));
                selectColumns.add(Column.getColumn("MdDeviceInfo", "IS_ACTIVATION_LOCK_ENABLED", "MdDeviceInfo.IS_ACTIVATION_LOCK_ENABLED"));
                selectColumns.add(Column.getColumn("MdDeviceInfo", "IS_DND_IN_EFFECT", "MdDeviceInfo.IS_DND_IN_EFFECT"));
                selectColumns.add(Column.getColumn("MdDeviceInfo", "IS_ITUNES_ACCOUNT_ACTIVE", "MdDeviceInfo.IS_ITUNES_ACCOUNT_ACTIVE"));
                selectColumns.add(Column.getColumn("MdDeviceInfo", "EAS_DEVICE_IDENTIFIER", "MdDeviceInfo.EAS_DEVICE_IDENTIFIER"));
                selectColumns.add(Column.getColumn("MdDeviceInfo", "MODEL_ID", "MdDeviceInfo.MODEL_ID"));
                selectColumns.add(Column.getColumn("MdDeviceInfo", "CELLULAR_TECHNOLOGY", "MdDeviceInfo.CELLULAR_TECHNOLOGY"));
                selectColumns.add(Column.getColumn("MdDeviceInfo", "BATTERY_LEVEL", "MdDeviceInfo.BATTERY_LEVEL"));
                selectColumns.add(Column.getColumn("MdDeviceInfo", "MEID", "MdDeviceInfo.MEID"));
                selectColumns.add(Column.getColumn("MdDeviceInfo", "DEVICE_CAPACITY", "MdDeviceInfo.DEVICE_CAPACITY"));
                selectColumns.add(Column.getColumn("MdDeviceInfo", "USED_DEVICE_SPACE", "MdDeviceInfo.USED_DEVICE_SPACE"));
                selectColumns.add(Column.getColumn("MdDeviceInfo", "IS_CLOUD_BACKUP_ENABLED", "MdDeviceInfo.IS_CLOUD_BACKUP_ENABLED"));
                selectColumns.add(Column.getColumn("MdDeviceInfo", "LAST_CLOUD_BACKUP_DATE", "MdDeviceInfo.LAST_CLOUD_BACKUP_DATE"));
                selectColumns.add(Column.getColumn("MdDeviceInfo", "SECURITY_PATCH_VERSION", "MdDeviceInfo.SECURITY_PATCH_VERSION"));
                selectColumns.add(Column.getColumn("MdDeviceInfo", "AVAILABLE_RAM_MEMORY", "MdDeviceInfo.AVAILABLE_RAM_MEMORY"));
                selectColumns.add(Column.getColumn("MdDeviceInfo", "TOTAL_RAM_MEMORY", "MdDeviceInfo.TOTAL_RAM_MEMORY"));
                selectColumns.add(Column.getColumn("MdDeviceInfo", "IS_MULTIUSER", "MdDeviceInfo.IS_MULTIUSER"));
                selectColumns.add(Column.getColumn("MdDeviceInfo", "PROCESSOR_NAME", "MdDeviceInfo.PROCESSOR_NAME"));
                selectColumns.add(Column.getColumn("MdDeviceInfo", "PROCESSOR_CORE_COUNT", "MdDeviceInfo.PROCESSOR_CORE_COUNT"));
                selectColumns.add(Column.getColumn("MdDeviceInfo", "SUPPLEMENTAL_OSVERSION", "MdDeviceInfo.SUPPLEMENTAL_OSVERSION"));
                selectColumns.add(Column.getColumn("MdDeviceInfo", "BATTERY_HEALTH", "MdDeviceInfo.BATTERY_HEALTH"));
                selectColumns.add(Column.getColumn("MdDeviceInfo", "ENTRA_DEVICE_ID", "MdDeviceInfo.ENTRA_DEVICE_ID"));
                break;
            case "MdSIMInfo":
                selectColumns.add(Column.getColumn("MdSIMInfo", "IMEI", "MdSIMInfo.IMEI"));
                selectColumns.add(Column.getColumn("MdSIMInfo", "CARRIER_SETTING_VERSION", "MdSIMInfo.CARRIER_SETTING_VERSION"));
                selectColumns.add(Column.getColumn("MdSIMInfo", "ICCID", "MdSIMInfo.ICCID"));
                selectColumns.add(Column.getColumn("MdSIMInfo", "SUBSCRIBER_CARRIER_NETWORK", "MdSIMInfo.SUBSCRIBER_CARRIER_NETWORK"));
                selectColumns.add(Column.getColumn("MdSIMInfo", "CURRENT_CARRIER_NETWORK", "MdSIMInfo.CURRENT_CARRIER_NETWORK"));
                selectColumns.add(Column.getColumn("MdSIMInfo", "PHONE_NUMBER", "MdSIMInfo.PHONE_NUMBER"));
                selectColumns.add(Column.getColumn("MdSIMInfo", "IS_ROAMING", "MdSIMInfo.IS_ROAMING"));
                selectColumns.add(Column.getColumn("MdSIMInfo", "CURRENT_MCC", "MdSIMInfo.CURRENT_MCC"));
                selectColumns.add(Column.getColumn("MdSIMInfo", "CURRENT_MNC", "MdSIMInfo.CURRENT_MNC"));
                selectColumns.add(Column.getColumn("MdSIMInfo", "SUBSCRIBER_MCC", "MdSIMInfo.SUBSCRIBER_MCC"));
                selectColumns.add(Column.getColumn("MdSIMInfo", "SUBSCRIBER_MNC", "MdSIMInfo.SUBSCRIBER_MNC"));
                break;
            case "MdDeviceScanStatus":
                selectColumns.add(Column.getColumn("MdDeviceScanStatus", "LAST_SUCCESSFUL_SCAN", "MdDeviceScanStatus.LAST_SUCCESSFUL_SCAN"));
                selectColumns.add(Column.getColumn("MdDeviceScanStatus", "SCAN_STATUS", "MdDeviceScanStatus.SCAN_STATUS"));
                selectColumns.add(Column.getColumn("MdDeviceScanStatus", "SCAN_START_TIME", "MdDeviceScanStatus.SCAN_START_TIME"));
                selectColumns.add(Column.getColumn("MdDeviceScanStatus", "SCAN_END_TIME", "MdDeviceScanStatus.SCAN_END_TIME"));
                selectColumns.add(Column.getColumn("MdDeviceScanStatus", "REMARKS", "MdDeviceScanStatus.REMARKS"));
                break;
            case "MdNetworkInfo":
                selectColumns.add(Column.getColumn("MdNetworkInfo", "BLUETOOTH_MAC", "MdNetworkInfo.BLUETOOTH_MAC"));
                selectColumns.add(Column.getColumn("MdNetworkInfo", "WIFI_MAC", "MdNetworkInfo.WIFI_MAC"));
                selectColumns.add(Column.getColumn("MdNetworkInfo", "ETHERNET_MACS", "MdNetworkInfo.ETHERNET_MACS"));
                selectColumns.add(Column.getColumn("MdNetworkInfo", "IS_PERSONAL_HOTSPOT_ENABLED", "MdNetworkInfo.IS_PERSONAL_HOTSPOT_ENABLED"));
                selectColumns.add(Column.getColumn("MdNetworkInfo", "VOICE_ROAMING_ENABLED", "MdNetworkInfo.VOICE_ROAMING_ENABLED"));
                selectColumns.add(Column.getColumn("MdNetworkInfo", "DATA_ROAMING_ENABLED", "MdNetworkInfo.DATA_ROAMING_ENABLED"));
                selectColumns.add(Column.getColumn("MdNetworkInfo", "WIFI_IP", "MdNetworkInfo.WIFI_IP"));
                selectColumns.add(Column.getColumn("MdNetworkInfo", "IMSI", "MdNetworkInfo.IMSI"));
                selectColumns.add(Column.getColumn("MdNetworkInfo", "WIFI_SSID", "MdNetworkInfo.WIFI_SSID"));
                break;
            case "MdSecurityInfo":
                selectColumns.add(Column.getColumn("MdSecurityInfo", "PASSCODE_PRESENT", "MdSecurityInfo.PASSCODE_PRESENT"));
                selectColumns.add(Column.getColumn("MdSecurityInfo", "PASSCODE_COMPLAINT_PROFILES", "MdSecurityInfo.PASSCODE_COMPLAINT_PROFILES"));
                selectColumns.add(Column.getColumn("MdSecurityInfo", "PASSCODE_COMPLAINT", "MdSecurityInfo.PASSCODE_COMPLAINT"));
                selectColumns.add(Column.getColumn("MdSecurityInfo", "HARDWARE_ENCRYPTION_CAPS", "MdSecurityInfo.HARDWARE_ENCRYPTION_CAPS"));
                selectColumns.add(Column.getColumn("MdSecurityInfo", "STORAGE_ENCRYPTION", "MdSecurityInfo.STORAGE_ENCRYPTION"));
                selectColumns.add(Column.getColumn("MdSecurityInfo", "EFRP_STATUS", "MdSecurityInfo.EFRP_STATUS"));
                break;
            case "MdSIM2Info":
                selectColumns.add(Column.getColumn("MdSIM2Info", "IMEI", "MdSIM2Info.IMEI"));
                selectColumns.add(Column.getColumn("MdSIM2Info", "PHONE_NUMBER", "MdSIM2Info.PHONE_NUMBER"));
                break;
            case "ErrorCodeToKBUrl":
                selectColumns.add(Column.getColumn("ErrorCodeToKBUrl", "ERROR_CODE", "ErrorCodeToKBUrl.ERROR_CODE"));
                selectColumns.add(Column.getColumn("ErrorCodeToKBUrl", "KB_URL", "ErrorCodeToKBUrl.KB_URL"));
                break;
            case "MdDeviceLocationToErrCode":
                selectColumns.add(Column.getColumn("MdDeviceLocationToErrCode", "ERROR_CODE", "MdDeviceLocationToErrCode.ERROR_CODE"));
                break;
            case "LocationDeviceStatus":
                selectColumns.add(Column.getColumn("LocationDeviceStatus", "IS_ENABLED", "LocationDeviceStatus.IS_ENABLED"));
                break;
            case "ErrorCode":
                selectColumns.add(Column.getColumn("ErrorCode", "KB_URL", "ErrorCode.KB_URL"));
                break;
            case "MdDeviceLocationDetails":
                // Built with the Column constructor rather than Column.getColumn, with the same
                // "Table.COLUMN" alias pattern.
                selectColumns.add(new Column("MdDeviceLocationDetails", "LOCATED_TIME", "MdDeviceLocationDetails.LOCATED_TIME"));
                break;
            case "CommandHistory":
                selectColumns.add(new Column("CommandHistory", "REMARKS", "CommandHistory.REMARKS"));
                selectColumns.add(new Column("CommandHistory", "UPDATED_TIME", "CommandHistory.UPDATED_TIME"));
                selectColumns.add(new Column("CommandHistory", "ADDED_TIME", "CommandHistory.ADDED_TIME"));
                selectColumns.add(new Column("CommandHistory", "ADDED_BY"));
                selectColumns.add(new Column("CommandHistory", "COMMAND_HISTORY_ID"));
                break;
            case "CommandError":
                selectColumns.add(new Column("CommandError", "ERROR_CODE", "CommandError.ERROR_CODE"));
                break;
            case "MdOSInfo":
                selectColumns.add(new Column("MdOSInfo", "SECURITY_PATCH_UPDATED_TIME", "MdOSInfo.SECURITY_PATCH_UPDATED_TIME"));
                selectColumns.add(new Column("MdOSInfo", "OS_UPGRADED_TIME", "MdOSInfo.OS_UPGRADED_TIME"));
                break;
            default:
                break;
        }
    }

    /**
     * ANDs the new criteria onto any the query already holds, so criteria set earlier on the inner
     * query are kept. With none present, the new criteria become the whole condition.
     */
    protected void setCriteriaForBaseQuery(SelectQuery query, Criteria criteria) {
        if (query.getCriteria() != null) {
            query.setCriteria(query.getCriteria().and(criteria));
        } else {
            query.setCriteria(criteria);
        }
    }

    /**
     * Starts the reference query with the same core joins as getBaseQuery. It then adds,
     * unconditionally, the extension, agent contact, device info, model and both SIM slot tables,
     * which the base and meta queries add only under some filters. getReferenceQuery joins the
     * rest.
     */
    protected SelectQuery addTablesForReferenceQuery() {
        SelectQuery referenceQuery = new SelectQueryImpl(Table.getTable("CustomerInfo"));
        referenceQuery.addJoin(new Join("CustomerInfo", "Resource", new String[]{"CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, Join.INNER_JOIN));
        referenceQuery.addJoin(new Join("Resource", "ManagedDevice", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        referenceQuery.addJoin(new Join("ManagedDevice", "ManagedUserToDevice", new String[]{"RESOURCE_ID"}, new String[]{"MANAGED_DEVICE_ID"}, Join.LEFT_JOIN));
        referenceQuery.addJoin(new Join("ManagedUserToDevice", "ManagedUser", new String[]{"MANAGED_USER_ID"}, new String[]{"MANAGED_USER_ID"}, Join.LEFT_JOIN));
        referenceQuery.addJoin(new Join("ManagedUser", "Resource", new String[]{"MANAGED_USER_ID"}, new String[]{"RESOURCE_ID"}, "ManagedUser", "UserResource", Join.INNER_JOIN));
        referenceQuery.addJoin(new Join("ManagedDevice", "ManagedDeviceExtn", new String[]{"RESOURCE_ID"}, new String[]{"MANAGED_DEVICE_ID"}, Join.LEFT_JOIN));
        referenceQuery.addJoin(new Join("ManagedDevice", "AgentContact", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        referenceQuery.addJoin(new Join("Resource", "MdDeviceInfo", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        referenceQuery.addJoin(new Join("MdDeviceInfo", "MdModelInfo", new String[]{"MODEL_ID"}, new String[]{"MODEL_ID"}, Join.LEFT_JOIN));
        referenceQuery.addJoin(new Join("MdDeviceInfo", "MdSIMInfo", new Criteria(Column.getColumn("MdDeviceInfo", "RESOURCE_ID"), Column.getColumn("MdSIMInfo", "RESOURCE_ID"), 0).and(new Criteria(Column.getColumn("MdSIMInfo", "SLOT"), 1, 0)), Join.LEFT_JOIN));
        referenceQuery.addJoin(new Join("MdDeviceInfo", "MdDeviceInfo", "MdSIMInfo", "MdSIM2Info", new Criteria(Column.getColumn("MdDeviceInfo", "RESOURCE_ID"), Column.getColumn("MdSIM2Info", "RESOURCE_ID"), 0).and(new Criteria(Column.getColumn("MdSIM2Info", "SLOT"), 2, 0)), Join.LEFT_JOIN));
        return referenceQuery;
    }

    /**
     * Takes columns from the real tables with no "baseQuery" prefix, because the reference query
     * has no derived table. LostModeTrackInfo is included because getReferenceQuery joins it
     * unconditionally.
     */
    protected List addSelectColumnsForReferenceQuery(List selectColumns) {
        addSelectColumnsForTable(selectColumns, "CustomerInfo");
        addSelectColumnsForTable(selectColumns, "Resource");
        addSelectColumnsForTable(selectColumns, "ManagedDevice");
        addSelectColumnsForTable(selectColumns, "ManagedUserToDevice");
        addSelectColumnsForTable(selectColumns, "ManagedUser");
        addSelectColumnsForTable(selectColumns, "UserResource");
        addSelectColumnsForTable(selectColumns, "ManagedDeviceExtn");
        addSelectColumnsForTable(selectColumns, "AgentContact");
        addSelectColumnsForTable(selectColumns, "MdDeviceInfo");
        addSelectColumnsForTable(selectColumns, "MdModelInfo");
        addSelectColumnsForTable(selectColumns, "MdSIMInfo");
        addSelectColumnsForTable(selectColumns, "MdSIM2Info");
        addSelectColumnsForTable(selectColumns, "LostModeTrackInfo");
        return selectColumns;
    }

    /**
     * Joins the device info tables onto the derived table when platform is null, or when platform
     * is "all" and modelType is null or "all". AgentContact is joined here unless both dates
     * are set; when both are set, it comes from the base query instead.
     */
    protected SelectQuery addTablesForMetaQuery(SelectQuery metaQuery, DerivedTable baseQueryDtab) {
        // Example: platform "all" with modelType "all" joins the device tables here, while
        // platform "1" leaves them to the base query, whose join condition reads the same fields.
        if ((this.platform == null)
                || (!MDMStringUtils.isEmpty(this.platform) && "all".equals(this.platform) && (this.modelType == null || (this.modelType != null && this.modelType != "" && "all".equals(this.modelType))))) {
            metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("MdDeviceInfo"), new String[]{"Resource.RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
            metaQuery.addJoin(new Join("MdDeviceInfo", "MdModelInfo", new String[]{"MODEL_ID"}, new String[]{"MODEL_ID"}, Join.LEFT_JOIN));
            metaQuery.addJoin(new Join("MdDeviceInfo", "MdSIMInfo", new Criteria(Column.getColumn("MdDeviceInfo", "RESOURCE_ID"), Column.getColumn("MdSIMInfo", "RESOURCE_ID"), 0).and(new Criteria(Column.getColumn("MdSIMInfo", "SLOT"), 1, 0)), Join.LEFT_JOIN));
            // The slot-2 join is built on the derived table, with the MdSIMInfo table under the
            // alias MdSIM2Info. Its criteria refer to MdDeviceInfo.RESOURCE_ID, so it must follow
            // the MdDeviceInfo join above.
            metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("MdSIMInfo", "MdSIM2Info"), new Criteria(Column.getColumn("MdDeviceInfo", "RESOURCE_ID"), Column.getColumn("MdSIM2Info", "RESOURCE_ID"), 0).and(new Criteria(Column.getColumn("MdSIM2Info", "SLOT"), 2, 0)), Join.LEFT_JOIN));
        }
        // This test is the exact complement of the two-date check in getBaseQuery. AgentContact is
        // therefore joined in exactly one of the two queries.
        if (MDMStringUtils.isEmpty(inactiveStartDate) || MDMStringUtils.isEmpty(inactiveEndDate)) {
            metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("AgentContact"), new String[]{"ManagedDevice.RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        }
        return metaQuery;
    }

    /**
     * Collects the outer columns that do not depend on the kiosk, scan, lost mode or geo filters.
     * ManagedDeviceExtn is read by its own name because getMetaQuery always joins it outside. The
     * core columns are always read from the derived table under their "Table.COLUMN" names.
     */
    protected List addSelectColumnsForMetaQuery(List selectColumns) {
        addSelectColumnsForTable(selectColumns, "ManagedDeviceExtn");

        selectColumns.add(Column.getColumn("baseQuery", "CustomerInfo.CUSTOMER_ID", "CustomerInfo.CUSTOMER_ID"));
        selectColumns.add(Column.getColumn("baseQuery", "CustomerInfo.CUSTOMER_NAME", "CustomerInfo.CUSTOMER_NAME"));
        selectColumns.add(Column.getColumn("baseQuery", "Resource.RESOURCE_ID", "Resource.RESOURCE_ID"));
        selectColumns.add(Column.getColumn("baseQuery", "Resource.NAME", "Resource.NAME"));
        selectColumns.add(Column.getColumn("baseQuery", "Resource.DB_ADDED_TIME", "Resource.DB_ADDED_TIME"));
        selectColumns.add(Column.getColumn("baseQuery", "ManagedDevice.RESOURCE_ID", "ManagedDevice.RESOURCE_ID"));
        selectColumns.add(Column.getColumn("baseQuery", "ManagedDevice.PLATFORM_TYPE", "ManagedDevice.PLATFORM_TYPE"));
        selectColumns.add(Column.getColumn("baseQuery", "ManagedDevice.AGENT_TYPE", "ManagedDevice.AGENT_TYPE"));
        selectColumns.add(Column.getColumn("baseQuery", "ManagedDevice.UDID", "ManagedDevice.UDID"));
        selectColumns.add(Column.getColumn("baseQuery", "ManagedDevice.REGISTERED_TIME", "ManagedDevice.REGISTERED_TIME"));
        selectColumns.add(Column.getColumn("baseQuery", "ManagedDevice.AGENT_VERSION", "ManagedDevice.AGENT_VERSION"));
        selectColumns.add(Column.getColumn("baseQuery", "ManagedDevice.MANAGED_STATUS", "ManagedDevice.MANAGED_STATUS"));
        selectColumns.add(Column.getColumn("baseQuery", "ManagedDevice.OWNED_BY", "ManagedDevice.OWNED_BY"));
        selectColumns.add(Column.getColumn("baseQuery", "ManagedUser.MANAGED_USER_ID", "ManagedUser.MANAGED_USER_ID"));
        selectColumns.add(Column.getColumn("baseQuery", "ManagedUser.EMAIL_ADDRESS", "ManagedUser.EMAIL_ADDRESS"));
        selectColumns.add(Column.getColumn("baseQuery", "ManagedUserToDevice.MANAGED_USER_ID", "ManagedUserToDevice.MANAGED_USER_ID"));
        selectColumns.add(Column.getColumn("baseQuery", "ManagedUserToDevice.MANAGED_DEVICE_ID", "ManagedUserToDevice.MANAGED_DEVICE_ID"));
        selectColumns.add(Column.getColumn("baseQuery", "UserResource.RESOURCE_ID", "UserResource.RESOURCE_ID"));
        selectColumns.add(Column.getColumn("baseQuery", "UserResource.NAME", "UserResource.NAME"));
        selectColumns.add(Column.getColumn("baseQuery", "UserResource.CUSTOMER_ID", "UserResource.CUSTOMER_ID"));
        selectColumns.add(Column.getColumn("baseQuery", "UserResource.DB_ADDED_TIME", "UserResource.DB_ADDED_TIME"));

        // Device info tables were joined inside the base query when these filters apply
        if ((!MDMStringUtils.isEmpty(this.platform) && !"all".equals(this.platform)) || (this.modelType != null && this.modelType != "" && !"all".equals(this.modelType)) ||  (this.osCategory != null && !MDMStringUtils.isEmpty(this.osCategory) && !"all".equals(this.osCategory)) || advanceSearch) {
            selectColumns.add(Column.getColumn("baseQuery", "MdDeviceInfo.OS_VERSION", "MdDeviceInfo.OS_VERSION"));
            selectColumns.add(Column.getColumn("baseQuery", "MdDeviceInfo.AVAILABLE_DEVICE_CAPACITY", "MdDeviceInfo.AVAILABLE_DEVICE_CAPACITY"));
            selectColumns.add(Column.getColumn("baseQuery", "MdDeviceInfo.BUILD_VERSION", "MdDeviceInfo.BUILD_VERSION"));
            selectColumns.add(Column.getColumn("baseQuery", "MdDeviceInfo.IMEI", "MdDeviceInfo.IMEI"));
            selectColumns.add(Column.getColumn("baseQuery", "MdDeviceInfo.SERIAL_NUMBER", "MdDeviceInfo.SERIAL_NUMBER"));
            selectColumns.add(Column.getColumn("baseQuery", "MdDeviceInfo.MODEM_FIRMWARE_VERSION", "MdDeviceInfo.MODEM_FIRMWARE_VERSION"));
            selectColumns.add(Column.getColumn("baseQuery", "MdDeviceInfo.IS_SUPERVISED", "MdDeviceInfo.IS_SUPERVISED"));
            selectColumns.add(Column.getColumn("baseQuery", "MdDeviceInfo.IS_DEVICE_LOCATOR_ENABLED", "MdDeviceInfo.IS_DEVICE_LOCATOR_ENABLED"));
            selectColumns.add(Column.getColumn("baseQuery", "MdDeviceInfo.IS_ACTIVATION_LOCK_ENABLED", "MdDeviceInfo.IS_ACTIVATION_LOCK_ENABLED"));
            selectColumns.add(Column.getColumn("baseQuery", "MdDeviceInfo.IS_DND_IN_EFFECT", "MdDeviceInfo.IS_DND_IN_EFFECT"));
            selectColumns.add(Column.getColumn("baseQuery", "MdDeviceInfo.IS_ITUNES_ACCOUNT_ACTIVE", "MdDeviceInfo.IS_ITUNES_ACCOUNT_ACTIVE"));
            selectColumns.add(Column.getColumn("baseQuery", "MdDeviceInfo.EAS_DEVICE_IDENTIFIER", "MdDeviceInfo.EAS_DEVICE_IDENTIFIER"));
            selectColumns.add(Column.getColumn("baseQuery", "MdDeviceInfo.MODEL_ID", "MdDeviceInfo.MODEL_ID"));
            selectColumns.add(Column.getColumn("baseQuery", "MdDeviceInfo.CELLULAR_TECHNOLOGY", "MdDeviceInfo.CELLULAR_TECHNOLOGY"));
            selectColumns.add(Column.getColumn("baseQuery", "MdDeviceInfo.BATTERY_LEVEL", "MdDeviceInfo.BATTERY_LEVEL"));
            selectColumns.add(Column.getColumn("baseQuery", "MdDeviceInfo.MEID", "MdDeviceInfo.MEID"));
            selectColumns.add(Column.getColumn("baseQuery", "MdDeviceInfo.DEVICE_CAPACITY", "MdDeviceInfo.DEVICE_CAPACITY"));
            selectColumns.add(Column.getColumn("baseQuery", "MdDeviceInfo.USED_DEVICE_SPACE", "MdDeviceInfo.USED_DEVICE_SPACE"));
            selectColumns.add(Column.getColumn("baseQuery", "MdDeviceInfo.IS_CLOUD_BACKUP_ENABLED", "MdDeviceInfo.IS_CLOUD_BACKUP_ENABLED"));
            selectColumns.add(Column.getColumn("baseQuery", "MdDeviceInfo.LAST_CLOUD_BACKUP_DATE", "MdDeviceInfo.LAST_CLOUD_BACKUP_DATE"));
            selectColumns.add(Column.getColumn("baseQuery", "MdDeviceInfo.SECURITY_PATCH_VERSION", "MdDeviceInfo.SECURITY_PATCH_VERSION"));
            selectColumns.add(Column.getColumn("baseQuery", "MdDeviceInfo.AVAILABLE_RAM_MEMORY", "MdDeviceInfo.AVAILABLE_RAM_MEMORY"));
            selectColumns.add(Column.getColumn("baseQuery", "MdDeviceInfo.TOTAL_RAM_MEMORY", "MdDeviceInfo.TOTAL_RAM_MEMORY"));
            selectColumns.add(Column.getColumn("baseQuery", "MdDeviceInfo.IS_MULTIUSER", "MdDeviceInfo.IS_MULTIUSER"));
            selectColumns.add(Column.getColumn("baseQuery", "MdDeviceInfo.PROCESSOR_NAME", "MdDeviceInfo.PROCESSOR_NAME"));
            selectColumns.add(Column.getColumn("baseQuery", "MdDeviceInfo.PROCESSOR_CORE_COUNT", "MdDeviceInfo.PROCESSOR_CORE_COUNT"));
            selectColumns.add(Column.getColumn("baseQuery", "MdDeviceInfo.SUPPLEMENTAL_OSVERSION", "MdDeviceInfo.SUPPLEMENTAL_OSVERSION"));
            selectColumns.add(Column.getColumn("baseQuery", "MdDeviceInfo.BATTERY_HEALTH", "MdDeviceInfo.BATTERY_HEALTH"));
            selectColumns.add(Column.getColumn("baseQuery", "MdDeviceInfo.ENTRA_DEVICE_ID", "MdDeviceInfo.ENTRA_DEVICE_ID"));

            selectColumns.add(Column.getColumn("baseQuery", "MdModelInfo.MODEL_NAME", "MdModelInfo.MODEL_NAME"));
            selectColumns.add(Column.getColumn("baseQuery", "MdModelInfo.MODEL_TYPE", "MdModelInfo.MODEL_TYPE"));
            selectColumns.add(Column.getColumn("baseQuery", "MdModelInfo.MODEL", "MdModelInfo.MODEL"));
            selectColumns.add(Column.getColumn("baseQuery", "MdModelInfo.PRODUCT_NAME", "MdModelInfo.PRODUCT_NAME"));

            selectColumns.add(Column.getColumn("baseQuery", "MdSIMInfo.IMEI", "MdSIMInfo.IMEI"));
            selectColumns.add(Column.getColumn("baseQuery", "MdSIMInfo.CARRIER_SETTING_VERSION", "MdSIMInfo.CARRIER_SETTING_VERSION"));
            selectColumns.add(Column.getColumn("baseQuery", "MdSIMInfo.ICCID", "MdSIMInfo.ICCID"));
            selectColumns.add(Column.getColumn("baseQuery", "MdSIMInfo.SUBSCRIBER_CARRIER_NETWORK", "MdSIMInfo.SUBSCRIBER_CARRIER_NETWORK"));
            selectColumns.add(Column.getColumn("baseQuery", "MdSIMInfo.CURRENT_CARRIER_NETWORK", "MdSIMInfo.CURRENT_CARRIER_NETWORK"));
            selectColumns.add(Column.getColumn("baseQuery", "MdSIMInfo.PHONE_NUMBER", "MdSIMInfo.PHONE_NUMBER"));
            selectColumns.add(Column.getColumn("baseQuery", "MdSIMInfo.IS_ROAMING", "MdSIMInfo.IS_ROAMING"));
            selectColumns.add(Column.getColumn("baseQuery", "MdSIMInfo.CURRENT_MCC", "MdSIMInfo.CURRENT_MCC"));
            selectColumns.add(Column.getColumn("baseQuery", "MdSIMInfo.CURRENT_MNC", "MdSIMInfo.CURRENT_MNC"));
            selectColumns.add(Column.getColumn("baseQuery", "MdSIMInfo.SUBSCRIBER_MCC", "MdSIMInfo.SUBSCRIBER_MCC"));
            selectColumns.add(Column.getColumn("baseQuery", "MdSIMInfo.SUBSCRIBER_MNC", "MdSIMInfo.SUBSCRIBER_MNC"));

            selectColumns.add(Column.getColumn("baseQuery", "MdSIM2Info.IMEI", "MdSIM2Info.IMEI"));
            selectColumns.add(Column.getColumn("baseQuery", "MdSIM2Info.PHONE_NUMBER", "MdSIM2Info.PHONE_NUMBER"));
        } else {
            // When that test fails, the device info, model and SIM columns are taken by table name
            // from the outer query, where addTablesForMetaQuery may have joined them.
            addSelectColumnsForTable(selectColumns, "MdDeviceInfo");
            addSelectColumnsForTable(selectColumns, "MdModelInfo");
            addSelectColumnsForTable(selectColumns, "MdSIMInfo");
            addSelectColumnsForTable(selectColumns, "MdSIM2Info");
        }
        // This uses the same two-date test as getBaseQuery and addTablesForMetaQuery.
        // LAST_CONTACT_TIME comes from the derived table when both dates are set, and otherwise
        // from the AgentContact join in the outer query.
        if (!MDMStringUtils.isEmpty(inactiveStartDate) && !MDMStringUtils.isEmpty(inactiveEndDate)) {
            selectColumns.add(Column.getColumn("baseQuery", "AgentContact.LAST_CONTACT_TIME", "AgentContact.LAST_CONTACT_TIME"));
        } else {
            addSelectColumnsForTable(selectColumns, "AgentContact");
        }
        return selectColumns;
    }

    /**
     * Overwrites every filter field except advanceSearch on each call, so values never carry over
     * from an earlier request. Two parameter names differ from their fields: "platformType" fills
     * platform, and "mdmGroupId" fills mdmGroupIdStr. An absent parameter becomes null, which the
     * callers test for alongside "all".
     */
    protected void setFilterValues(ViewContext viewCtx) {
        HttpServletRequest request = viewCtx.getRequest();
        this.geoStatus = request.getParameter("geoStatus");
        this.kioskStatus = request.getParameter("kioskStatus");
        this.inactiveEndDate = request.getParameter("inactiveEndDate");
        this.inactiveStartDate = request.getParameter("inactiveStartDate");
        this.modelType = request.getParameter("modelType");
        this.scanStatus = request.getParameter("scanStatus");
        this.mdmGroupIdStr = request.getParameter("mdmGroupId");
        this.lostModeStatus = request.getParameter("lostModeStatus");
        this.platform = request.getParameter("platformType");
        this.userId = request.getParameter("userId");
        this.osCategory = request.getParameter("osCategory");

    }

}
