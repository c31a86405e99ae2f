/*
 * Builds the query behind a list of enrolled devices in two layers. getBaseQuery selects users,
 * enrollment requests and devices for the current customer. getSelectQuery wraps that as a derived
 * table named "baseQuery", and getMetaQuery joins device detail tables onto it. Request parameters
 * decide whether a filterable table is joined inside the derived table or outside it, and both
 * builders test the same parameters so that each such table is joined once. getReferenceQuery
 * builds a flat single-level query with every join, which getSelectQuery hands to the inherited
 * rearrangeJoins together with the layered query; setCriteria then puts the request's filters on
 * the inner query and search and sort on the outer one.
 */
package com.adventnet.sym.webclient.mdm;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.common.DMWebClientCommonUtil;
import com.me.mdm.scalability.metaqueryfw.MDMMetaQueryVRAction;
import com.me.mdm.server.customgroup.GroupFacade;
import com.me.mdm.server.enrollment.task.InactiveDevicePolicyTask;
import com.me.mdm.server.metracker.MEMDMTrackParamManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Supplies the query-building hooks of MDMMetaQueryVRAction for the device view and holds no
 * per-request fields of its own, so each method works only from its arguments, the current
 * customer and the current request.
 */
public class ManagedDeviceMetaViewController extends MDMMetaQueryVRAction {

	/**
	 * getMetaQuery, setCriteria and postModelFetch log every exception they catch here at SEVERE
	 * and then swallow it, so failures in those methods show up only in this log.
	 */
	private final Logger logger = Logger.getLogger("MDMEnrollment");
	/**
	 * Alias for the Resource table when it is joined to ManagedUser, which lets Resource appear
	 * twice in one query, once for the user and once for the device. It must stay a compile-time
	 * constant because setSelectColumnsWithOutBaseQuery uses it as a switch case label. The
	 * columns under that case, and the InactiveDevicePolicyDetails joins, name the alias by the
	 * literal "UserResource", so those literals must change together with this value.
	 */
	private static final String USER_RESOURCE = "UserResource";
	/**
	 * Builds the final list query in order: inner query, derived table, outer query, then an
	 * optional reshuffle against the flat reference query. The derived table name "baseQuery" must
	 * match the table name that getMetaQuery passes to every Column.getColumn call and join, or
	 * the outer columns would point at nothing.
	 */
	@Override
	public SelectQuery getSelectQuery(Object customViewId, ViewContext viewCtx) throws Exception {

		SelectQuery selectQuery = null;
		// The inner query is built first because the outer query can only be constructed around it
		// as a derived table.
		SelectQuery baseSelectQuery = this.getBaseQuery(viewCtx);
		DerivedTable baseQueryDtab = new DerivedTable("baseQuery", baseSelectQuery);
		selectQuery = this.getMetaQuery(baseQueryDtab, viewCtx);
		// The reference query ignores the request filters and carries every join at one level; it
		// depends only on the customer id.
		SelectQuery referenceQuery = getReferenceQuery(viewCtx);
		// rearrangeJoins receives both forms; when it returns null, the layered query from
		// getMetaQuery is returned unchanged.
		SelectQuery interChangedQuery = rearrangeJoins(selectQuery,referenceQuery, viewCtx);
		if(interChangedQuery!=null){
			selectQuery=interChangedQuery;
		}
		return selectQuery;
	}
	
	/**
	 * Inner query: inner joins run from ManagedUser through DeviceEnrollmentRequest and
	 * EnrollmentRequestToDevice to ManagedDevice and its Resource row, plus ManagedUser to its own
	 * Resource row under the UserResource alias. A row therefore exists only when a user has a
	 * request linked to a device and both sides have Resource rows. Optional LEFT joins are added
	 * only for the filters the request asks for, because setCriteria places those filters on this
	 * query. Exceptions from parameter reading or an unknown table name propagate to
	 * getSelectQuery.
	 */
	@Override
	protected  SelectQuery getBaseQuery(ViewContext viewCtx) throws Exception {

		// The customer id scopes every row through the Resource.CUSTOMER_ID test in
		// setEnrollmentCriteria.
		Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
		HttpServletRequest request = viewCtx.getRequest();
		// Each numeric parameter is treated as "no filter" when it equals -1. getMetaQuery and
		// setCriteria read the same names again, and the three readings must agree.
		int selectedStatus = MDMHttpServletRequestUtil.getIntParam(request, "selectedStatus");
		int templateType = MDMHttpServletRequestUtil.getIntParam(request, "templateType");
		int modelType = MDMHttpServletRequestUtil.getIntParam(request, "deviceType");
		long mdmGroupId = MDMHttpServletRequestUtil.getLongParam(request, "mdmGroupId");
		int platform = MDMHttpServletRequestUtil.getIntParam(request, "platformType");
		boolean authTokenFilter = MDMHttpServletRequestUtil.getBoolParam(request, "authToken");

		// ManagedUser is the root table; every other table is reached from it through the joins
		// below.
		SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedUser"));
		Join userRequestJoin = new Join("ManagedUser", "DeviceEnrollmentRequest", new String[]{"MANAGED_USER_ID"}, new String[]{"MANAGED_USER_ID"}, Join.INNER_JOIN);
		Join requestDeviceJoin = new Join("DeviceEnrollmentRequest", "EnrollmentRequestToDevice", new String[]{"ENROLLMENT_REQUEST_ID"}, new String[]{"ENROLLMENT_REQUEST_ID"}, Join.INNER_JOIN);
		Join deviceRequestJoin = new Join("EnrollmentRequestToDevice", "ManagedDevice", new String[]{"MANAGED_DEVICE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
		// Table.getTable with a second argument registers Resource under the UserResource alias,
		// so this join and the unaliased ManagedDevice-to-Resource join below can coexist in one
		// query.
		Join userResourceJoin = new Join(Table.getTable("ManagedUser"),Table.getTable("Resource",USER_RESOURCE),new String[]{"MANAGED_USER_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
		Join managedDeviceJoin = new Join("ManagedDevice", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
		// The LEFT join keeps requests that have no DeviceEnrollmentToRequest row. This table is
		// joined only so that the null test on ENROLLMENT_DEVICE_ID in setEnrollmentCriteria has
		// something to refer to, and none of its columns are selected.
		Join deviceEnrollemntToRequestJoin = new Join("DeviceEnrollmentRequest", "DeviceEnrollmentToRequest", new String[]{"ENROLLMENT_REQUEST_ID"}, new String[]{"ENROLLMENT_REQUEST_ID"}, Join.LEFT_JOIN);

		// The criteria name ManagedDevice, Resource and DeviceEnrollmentToRequest, which are all
		// joined just below before the query is returned. Any criteria already present would be
		// ANDed with them, though a freshly created query has none.
		this.setEnrollmentCriteria(query, customerId);

		query.addJoin(userRequestJoin);
		query.addJoin(requestDeviceJoin);
		query.addJoin(deviceRequestJoin);
		query.addJoin(userResourceJoin);
		query.addJoin(managedDeviceJoin);
		query.addJoin(deviceEnrollemntToRequestJoin);


		// Every column gets an alias of the form "Table.COLUMN". getMetaQuery reads them back from
		// the derived table by exactly these aliases, so renaming an alias here breaks the outer
		// query.
		List<Column> baseQueryColumns = new ArrayList<Column>();
		this.setSelectColumnsWithOutBaseQuery(baseQueryColumns, "ManagedUser");
		this.setSelectColumnsWithOutBaseQuery(baseQueryColumns, "ManagedDevice");
		this.setSelectColumnsWithOutBaseQuery(baseQueryColumns, "DeviceEnrollmentRequest");
		this.setSelectColumnsWithOutBaseQuery(baseQueryColumns, "EnrollmentRequestToDevice");
		this.setSelectColumnsWithOutBaseQuery(baseQueryColumns, USER_RESOURCE);
		// "Resource" here is the unaliased Resource joined to ManagedDevice, so these are the
		// device's resource columns; the USER_RESOURCE call above supplies the user's.
		this.setSelectColumnsWithOutBaseQuery(baseQueryColumns, "Resource");


		// All Device Tab based query optimization 
		if(selectedStatus == 0) {
			query.addJoin(new Join("ManagedDevice", "AgentContact", new String[]{"RESOURCE_ID"}, new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));
			this.setSelectColumnsWithOutBaseQuery(baseQueryColumns, "AgentContact");
		}
		// A device-type or platform filter tests MdModelInfo.MODEL_TYPE and, for device type 2,
		// MdDeviceInfo.IS_MULTIUSER, so both tables join here whenever either parameter is set.
		// For example, deviceType 2 with platformType -1 still takes this branch, and
		// getMetaQuery's else branch then reads all device and model columns from the derived
		// table.
		if(modelType != -1 || platform != -1){
			query.addJoin(new Join("ManagedDevice", "MdDeviceInfo", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("MdDeviceInfo", "MdModelInfo", new String[]{"MODEL_ID"}, new String[]{"MODEL_ID"}, Join.LEFT_JOIN));
			this.setSelectColumnsWithOutBaseQuery(baseQueryColumns, "MdDeviceInfo");
			this.setSelectColumnsWithOutBaseQuery(baseQueryColumns, "MdModelInfo");
			}
		// The auth-token filter in setCriteria tests
		// EnrollmentRequestWithAuthToken.ENROLLMENT_REQUEST_ID, so that table joins inside only
		// when the filter is on; otherwise getMetaQuery joins it outside.
		if(authTokenFilter){
			query.addJoin(new Join("DeviceEnrollmentRequest", "EnrollmentRequestWithAuthToken", new String[]{"ENROLLMENT_REQUEST_ID"}, new String[]{"ENROLLMENT_REQUEST_ID"}, Join.LEFT_JOIN));
			this.setSelectColumnsWithOutBaseQuery(baseQueryColumns, "EnrollmentRequestWithAuthToken");
		}
		// The template filter tests EnrollmentTemplate.TEMPLATE_TYPE, which is reached through
		// EnrollmentTemplateToRequest, so both joins are added in this order.
		if(templateType != -1){
			query.addJoin(new Join("DeviceEnrollmentRequest", "EnrollmentTemplateToRequest", new String[]{"ENROLLMENT_REQUEST_ID"}, new String[]{"ENROLLMENT_REQUEST_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("EnrollmentTemplateToRequest", "EnrollmentTemplate", new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, Join.LEFT_JOIN));
			this.setSelectColumnsWithOutBaseQuery(baseQueryColumns, "EnrollmentTemplateToRequest");
			this.setSelectColumnsWithOutBaseQuery(baseQueryColumns, "EnrollmentTemplate");
		}
		// Joined only for the GROUP_RESOURCE_ID test in setCriteria. None of its columns are
		// selected and getMetaQuery never joins it, so group membership does not appear in the
		// outer result.
		if (mdmGroupId != -1L) {
			query.addJoin(new Join("ManagedDevice", "CustomGroupMemberRel", new String[]{"RESOURCE_ID"}, new String[]{"MEMBER_RESOURCE_ID"}, Join.LEFT_JOIN));
		}

		// Columns are added after all optional joins, so the list covers every joined table that
		// contributes columns.
		query.addSelectColumns(baseQueryColumns);

		return query;

	}


	/**
	 * Outer query over the derived table. Joins from the derived table name their left column by
	 * its inner alias, such as "ManagedDevice.RESOURCE_ID". Tables already joined inside for a
	 * filter are skipped here, and their columns are read through "baseQuery" instead. Any
	 * exception is logged and the query built so far is returned, which may then lack some joins
	 * or all select columns.
	 */
	@Override
	protected SelectQuery getMetaQuery(DerivedTable baseQueryDtab, ViewContext viewContext) {

		// The outer query's root is the derived table, so every column that came from the inner
		// query is addressed by the table "baseQuery" and its "Table.COLUMN" alias.
		SelectQuery query = new SelectQueryImpl(baseQueryDtab);
		try {
			HttpServletRequest request = viewContext.getRequest();
			// These reads must test the same conditions as getBaseQuery. If they diverge, a table
			// ends up joined twice or not at all, and its columns go missing.
			int selectedStatus = MDMHttpServletRequestUtil.getIntParam(request, "selectedStatus");
			int modelType = MDMHttpServletRequestUtil.getIntParam(request, "deviceType");
			int templateType = MDMHttpServletRequestUtil.getIntParam(request, "templateType");
			int platform = MDMHttpServletRequestUtil.getIntParam(request, "platformType");
			boolean authTokenFilter = MDMHttpServletRequestUtil.getBoolParam(request, "authToken");

			// INNER join to the unaliased Resource on the device id. All joins are built here, but
			// only the ones chosen below are added.
			Join resourceJoin = new Join(baseQueryDtab,Table.getTable("Resource"),new String[]{"ManagedDevice.RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN);
			Join managedDeviceExtnJoin = new Join(baseQueryDtab, Table.getTable("ManagedDeviceExtn"), new String[]{"ManagedDevice.RESOURCE_ID"}, new String[]{"MANAGED_DEVICE_ID"}, Join.LEFT_JOIN);
			Join mdDeviceInfoJoin = new Join(baseQueryDtab, Table.getTable("MdDeviceInfo"), new String[]{"ManagedDevice.RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN);
			Join mdSecurityInfoJoin = new Join(baseQueryDtab, Table.getTable("MdSecurityInfo"),new String[]{"ManagedDevice.RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN);
			Join mdNetworkInfoJoin = new Join(baseQueryDtab, Table.getTable("MdNetworkInfo"), new String[]{"ManagedDevice.RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN);
			// Starts from MdDeviceInfo by table name, so it is valid only once mdDeviceInfoJoin is
			// in this outer query, which happens only when there is neither a device-type nor a
			// platform filter.
			Join mdModelInfoJoin = new Join("MdDeviceInfo", "MdModelInfo", new String[]{"MODEL_ID"},new String[]{"MODEL_ID"}, Join.LEFT_JOIN);
			Join mdDeviceManagementInfo = new Join(baseQueryDtab, Table.getTable("MDDeviceManagementInfo"), new String[]{"ManagedDevice.RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN);
			// Joined on the device's MANAGED_STATUS rather than its id, which gives each row the
			// STATUS_LABEL of its status.
			Join managedDeviceStatus = new Join(baseQueryDtab, Table.getTable("ManagedDeviceStatus"), new String[]{"ManagedDevice.MANAGED_STATUS"}, new String[]{"STATUS_ID"}, Join.LEFT_JOIN);
			// Built for every request but added only when selectedStatus is not 0. The template
			// and auth-token joins below are likewise added only when their filter is off.
			Join agentContactJoin = new Join(baseQueryDtab, Table.getTable("AgentContact"),new String[]{"ManagedDevice.RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN);
			Join iosNativeAppStatusJoin = new Join(baseQueryDtab, Table.getTable("IOSNativeAppStatus"),new String[]{"ManagedDevice.RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN);
			Join enrollmentTemplateRequest = new Join(baseQueryDtab, Table.getTable("EnrollmentTemplateToRequest"),new String[]{"DeviceEnrollmentRequest.ENROLLMENT_REQUEST_ID"}, new String[]{"ENROLLMENT_REQUEST_ID"}, Join.LEFT_JOIN);
			Join enrollmentTemplate = new Join("EnrollmentTemplateToRequest", "EnrollmentTemplate", new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, Join.LEFT_JOIN);
			Join aaaUser = new Join(baseQueryDtab, Table.getTable("AaaUser"),new String[]{"DeviceEnrollmentRequest.USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN);
			Join authRequestJoin = new Join(baseQueryDtab, Table.getTable("EnrollmentRequestWithAuthToken"),new String[]{"DeviceEnrollmentRequest.ENROLLMENT_REQUEST_ID"}, new String[]{"ENROLLMENT_REQUEST_ID"}, Join.LEFT_JOIN);
			// Keyed on the user resource's CUSTOMER_ID rather than on the device, so every row of
			// the same customer joins the same InactiveDevicePolicyDetails rows.
			Join inActiveDevicePolicyJoin = new Join(baseQueryDtab, Table.getTable("InactiveDevicePolicyDetails"),new String[]{"UserResource.CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, Join.LEFT_JOIN);
			Join appleMdmProfileJoin = new Join(baseQueryDtab, Table.getTable("AppleMdmProfileDetail"),new String[]{"DeviceEnrollmentRequest.ENROLLMENT_REQUEST_ID"}, new String[]{"ENROLLMENT_REQUEST_ID"}, Join.LEFT_JOIN);

			// These ten joins do not depend on any request parameter.
			query.addJoin(resourceJoin);
			query.addJoin(managedDeviceExtnJoin);
			query.addJoin(managedDeviceStatus);
			query.addJoin(mdSecurityInfoJoin);
			query.addJoin(mdNetworkInfoJoin);
			query.addJoin(mdDeviceManagementInfo);
			query.addJoin(iosNativeAppStatusJoin);
			query.addJoin(aaaUser);
			query.addJoin(inActiveDevicePolicyJoin);
			query.addJoin(appleMdmProfileJoin);

			// Columns of the inner query are re-selected from the derived table.
			// Column.getColumn("baseQuery", alias, alias) reads the inner alias and keeps it as
			// the outer alias, so the outer names match the flat names that getReferenceQuery
			// produces. Each alias here must exist in the inner select list built by getBaseQuery.
			List<Column> baseQueryColumns = new ArrayList<Column>();
			baseQueryColumns.add(Column.getColumn("baseQuery", "ManagedUser.MIDDLE_NAME", "ManagedUser.MIDDLE_NAME"));
			baseQueryColumns.add(Column.getColumn("baseQuery", "ManagedUser.FIRST_NAME", "ManagedUser.FIRST_NAME"));
			baseQueryColumns.add(Column.getColumn("baseQuery", "ManagedUser.LAST_NAME", "ManagedUser.LAST_NAME"));
			baseQueryColumns.add(Column.getColumn("baseQuery", "ManagedUser.DISPLAY_NAME", "ManagedUser.DISPLAY_NAME"));
			baseQueryColumns.add(Column.getColumn("baseQuery", "ManagedUser.PHONE_NUMBER", "ManagedUser.PHONE_NUMBER"));
			baseQueryColumns.add(Column.getColumn("baseQuery", "ManagedUser.EMAIL_ADDRESS", "ManagedUser.EMAIL_ADDRESS"));
			baseQueryColumns.add(Column.getColumn("baseQuery", "ManagedUser.MANAGED_USER_ID", "ManagedUser.MANAGED_USER_ID"));

			baseQueryColumns.add(Column.getColumn("baseQuery", "ManagedDevice.RESOURCE_ID", "ManagedDevice.RESOURCE_ID"));
			baseQueryColumns.add(Column.getColumn("baseQuery", "ManagedDevice.MANAGED_STATUS", "ManagedDevice.MANAGED_STATUS"));
			baseQueryColumns.add(Column.getColumn("baseQuery", "ManagedDevice.UDID", "ManagedDevice.UDID"));
			baseQueryColumns.add(Column.getColumn("baseQuery", "ManagedDevice.REGISTERED_TIME", "ManagedDevice.REGISTERED_TIME"));
			baseQueryColumns.add(Column.getColumn("baseQuery", "ManagedDevice.OWNED_BY", "ManagedDevice.OWNED_BY"));
			baseQueryColumns.add(Column.getColumn("baseQuery", "ManagedDevice.ADDED_TIME", "ManagedDevice.ADDED_TIME"));
			baseQueryColumns.add(Column.getColumn("baseQuery", "ManagedDevice.AGENT_VERSION", "ManagedDevice.AGENT_VERSION"));
			baseQueryColumns.add(Column.getColumn("baseQuery", "ManagedDevice.PLATFORM_TYPE", "ManagedDevice.PLATFORM_TYPE"));
			baseQueryColumns.add(Column.getColumn("baseQuery", "ManagedDevice.REMARKS", "ManagedDevice.REMARKS"));
			baseQueryColumns.add(Column.getColumn("baseQuery", "ManagedDevice.AGENT_TYPE", "ManagedDevice.AGENT_TYPE"));

			baseQueryColumns.add(Column.getColumn("baseQuery", "DeviceEnrollmentRequest.ENROLLMENT_REQUEST_ID", "DeviceEnrollmentRequest.ENROLLMENT_REQUEST_ID"));
			baseQueryColumns.add(Column.getColumn("baseQuery", "DeviceEnrollmentRequest.ENROLLMENT_TYPE", "DeviceEnrollmentRequest.ENROLLMENT_TYPE"));
			baseQueryColumns.add(Column.getColumn("baseQuery", "DeviceEnrollmentRequest.UDID", "DeviceEnrollmentRequest.UDID"));
			baseQueryColumns.add(Column.getColumn("baseQuery", "DeviceEnrollmentRequest.MANAGED_USER_ID", "DeviceEnrollmentRequest.MANAGED_USER_ID"));
			baseQueryColumns.add(Column.getColumn("baseQuery", "DeviceEnrollmentRequest.AUTH_MODE", "DeviceEnrollmentRequest.AUTH_MODE"));
			baseQueryColumns.add(Column.getColumn("baseQuery", "DeviceEnrollmentRequest.OWNED_BY", "DeviceEnrollmentRequest.OWNED_BY"));
			baseQueryColumns.add(Column.getColumn("baseQuery", "DeviceEnrollmentRequest.PLATFORM_TYPE", "DeviceEnrollmentRequest.PLATFORM_TYPE"));
			baseQueryColumns.add(Column.getColumn("baseQuery", "DeviceEnrollmentRequest.REMARKS", "DeviceEnrollmentRequest.REMARKS"));
			baseQueryColumns.add(Column.getColumn("baseQuery", "DeviceEnrollmentRequest.REQUESTED_TIME", "DeviceEnrollmentRequest.REQUESTED_TIME"));
			baseQueryColumns.add(Column.getColumn("baseQuery", "DeviceEnrollmentRequest.REQUEST_STATUS", "DeviceEnrollmentRequest.REQUEST_STATUS"));
			baseQueryColumns.add(Column.getColumn("baseQuery", "DeviceEnrollmentRequest.USER_ID", "DeviceEnrollmentRequest.USER_ID"));

			baseQueryColumns.add(Column.getColumn("baseQuery", "UserResource.RESOURCE_ID", "UserResource.RESOURCE_ID"));
			baseQueryColumns.add(Column.getColumn("baseQuery", "UserResource.CUSTOMER_ID", "UserResource.CUSTOMER_ID"));
			baseQueryColumns.add(Column.getColumn("baseQuery", "UserResource.NAME", "UserResource.NAME"));
			baseQueryColumns.add(Column.getColumn("baseQuery", "UserResource.DOMAIN_NETBIOS_NAME", "UserResource.DOMAIN_NETBIOS_NAME"));
			baseQueryColumns.add(Column.getColumn("baseQuery", "UserResource.DB_ADDED_TIME", "UserResource.DB_ADDED_TIME"));

			baseQueryColumns.add(Column.getColumn("baseQuery", "Resource.RESOURCE_ID", "Resource.RESOURCE_ID"));
			baseQueryColumns.add(Column.getColumn("baseQuery", "Resource.NAME", "Resource.NAME"));
			baseQueryColumns.add(Column.getColumn("baseQuery", "Resource.DB_ADDED_TIME", "Resource.DB_ADDED_TIME"));

			baseQueryColumns.add(Column.getColumn("baseQuery", "EnrollmentRequestToDevice.ENROLLMENT_REQUEST_ID", "EnrollmentRequestToDevice.ENROLLMENT_REQUEST_ID"));
			baseQueryColumns.add(Column.getColumn("baseQuery", "EnrollmentRequestToDevice.MANAGED_DEVICE_ID", "EnrollmentRequestToDevice.MANAGED_DEVICE_ID"));


			// These tables are joined outside in every case, so their columns are selected
			// directly. MdSIMInfo is joined in both branches below, which is why its columns can
			// be listed before the branch.
			this.setSelectColumnsWithOutBaseQuery(baseQueryColumns, "ManagedDeviceExtn");
			this.setSelectColumnsWithOutBaseQuery(baseQueryColumns, "MdSIMInfo");
			this.setSelectColumnsWithOutBaseQuery(baseQueryColumns, "MdSecurityInfo");
			this.setSelectColumnsWithOutBaseQuery(baseQueryColumns, "MdNetworkInfo");
			this.setSelectColumnsWithOutBaseQuery(baseQueryColumns, "MDDeviceManagementInfo");
			this.setSelectColumnsWithOutBaseQuery(baseQueryColumns, "IOSNativeAppStatus");
			this.setSelectColumnsWithOutBaseQuery(baseQueryColumns, "AaaUser");
			this.setSelectColumnsWithOutBaseQuery(baseQueryColumns, "ManagedDeviceStatus");
			this.setSelectColumnsWithOutBaseQuery(baseQueryColumns, "AppleMdmProfileDetail");
			this.setSelectColumnsWithOutBaseQuery(baseQueryColumns, "InactiveDevicePolicyDetails");


			// Mirrors the device-type and platform test in getBaseQuery: with neither filter set,
			// MdDeviceInfo, MdSIMInfo and MdModelInfo are all joined outside.
			if(modelType == -1 && platform == -1){
				// Added first because the SIM and model joins that follow both start from
				// MdDeviceInfo.
				query.addJoin(mdDeviceInfoJoin);
				// The SIM join needs a compound condition: a matching resource id plus a test of
				// MdSIMInfo.SLOT against 1, which narrows which SIM row of a device is joined.
				Criteria simCriteria =new Criteria(Column.getColumn("MdDeviceInfo", "RESOURCE_ID"), Column.getColumn("MdSIMInfo", "RESOURCE_ID"), 0).and(new Criteria(Column.getColumn("MdSIMInfo", "SLOT"), 1, 0));
				Join mdSimInfoJoin = new Join(Table.getTable("MdDeviceInfo"), Table.getTable("MdSIMInfo"),simCriteria,Join.LEFT_JOIN);
				query.addJoin(mdSimInfoJoin);
				query.addJoin(mdModelInfoJoin);
				this.setSelectColumnsWithOutBaseQuery(baseQueryColumns, "MdDeviceInfo");
				this.setSelectColumnsWithOutBaseQuery(baseQueryColumns, "MdModelInfo");
			}
			else{
				Criteria simCriteria =new Criteria(Column.getColumn("baseQuery", "MdDeviceInfo.RESOURCE_ID"), Column.getColumn("MdSIMInfo", "RESOURCE_ID"), 0).and(new Criteria(Column.getColumn("MdSIMInfo", "SLOT"), 1, 0));
				Join mdSimInfoJoin = new Join(baseQueryDtab, Table.getTable("MdSIMInfo"),simCriteria,Join.LEFT_JOIN);
				query.addJoin(mdSimInfoJoin);
				baseQueryColumns.add(Column.getColumn("baseQuery", "MdDeviceInfo.OS_VERSION", "MdDeviceInfo.OS_VERSION"));
				baseQueryColumns.add(Column.getColumn("baseQuery", "MdDeviceInfo.IS_MULTIUSER", "MdDeviceInfo.IS_MULTIUSER"));
				baseQueryColumns.add(Column.getColumn("baseQuery", "MdDeviceInfo.IMEI", "MdDeviceInfo.IMEI"));
				baseQueryColumns.add(Column.getColumn("baseQuery", "MdDeviceInfo.PROCESSOR_NAME", "MdDeviceInfo.PROCESSOR_NAME"));
				baseQueryColumns.add(Column.getColumn("baseQuery", "MdDeviceInfo.AVAILABLE_DEVICE_CAPACITY", "MdDeviceInfo.AVAILABLE_DEVICE_CAPACITY"));
				baseQueryColumns.add(Column.getColumn("baseQuery", "MdDeviceInfo.BUILD_VERSION", "MdDeviceInfo.BUILD_VERSION"));
				baseQueryColumns.add(Column.getColumn("baseQuery", "MdDeviceInfo.BATTERY_LEVEL", "MdDeviceInfo.BATTERY_LEVEL"));
				baseQueryColumns.add(Column.getColumn("baseQuery", "MdDeviceInfo.EAS_DEVICE_IDENTIFIER", "MdDeviceInfo.EAS_DEVICE_IDENTIFIER"));
				baseQueryColumns.add(Column.getColumn("baseQuery", "MdDeviceInfo.SERIAL_NUMBER", "MdDeviceInfo.SERIAL_NUMBER"));
				baseQueryColumns.add(Column.getColumn("baseQuery", "MdDeviceInfo.MODEM_FIRMWARE_VERSION", "MdDeviceInfo.MODEM_FIRMWARE_VERSION"));
				baseQueryColumns.add(Column.getColumn("baseQuery", "MdDeviceInfo.IS_SUPERVISED", "MdDeviceInfo.IS_SUPERVISED"));
				baseQueryColumns.add(Column.getColumn("baseQuery", "MdDeviceInfo.IS_DEVICE_LOCATOR_ENABLED", "MdDeviceInfo.IS_DEVICE_LOCATOR_ENABLED"));
				baseQueryColumns.add(Column.getColumn("baseQuery", "MdDeviceInfo.IS_DND_IN_EFFECT", "MdDeviceInfo.IS_DND_IN_EFFECT"));
				baseQueryColumns.add(Column.getColumn("baseQuery", "MdDeviceInfo.MODEL_ID", "MdDeviceInfo.MODEL_ID"));
				baseQueryColumns.add(Column.getColumn("baseQuery", "MdDeviceInfo.IS_ITUNES_ACCOUNT_ACTIVE", "MdDeviceInfo.IS_ITUNES_ACCOUNT_ACTIVE"));
				baseQueryColumns.add(Column.getColumn("baseQuery", "MdDeviceInfo.CELLULAR_TECHNOLOGY", "MdDeviceInfo.CELLULAR_TECHNOLOGY"));
				baseQueryColumns.add(Column.getColumn("baseQuery", "MdDeviceInfo.DEVICE_CAPACITY", "MdDeviceInfo.DEVICE_CAPACITY"));
				baseQueryColumns.add(Column.getColumn("baseQuery", "MdDeviceInfo.USED_DEVICE_SPACE", "MdDeviceInfo.USED_DEVICE_SPACE"));
				baseQueryColumns.add(Column.getColumn("baseQuery", "MdDeviceInfo.IS_PROFILEOWNER", "MdDeviceInfo.IS_PROFILEOWNER"));
				baseQueryColumns.add(Column.getColumn("baseQuery", "MdDeviceInfo.RESOURCE_ID", "MdDeviceInfo.RESOURCE_ID"));
				baseQueryColumns.add(Column.getColumn("baseQuery", "MdModelInfo.MODEL_TYPE", "MdModelInfo.MODEL_TYPE"));
				baseQueryColumns.add(Column.getColumn("baseQuery", "MdModelInfo.MODEL_NAME", "MdModelInfo.MODEL_NAME"));
				baseQueryColumns.add(Column.getColumn("baseQuery", "MdModelInfo.PRODUCT_NAME", "MdModelInfo.PRODUCT_NAME"));
				baseQueryColumns.add(Column.getColumn("baseQuery", "MdModelInfo.MODEL", "MdModelInfo.MODEL"));
			}

			// With status 0, AgentContact is inside the derived table, so only its
			// LAST_CONTACT_TIME alias is re-selected; for any other status it is joined outside.
			if(selectedStatus == 0) {
				baseQueryColumns.add(Column.getColumn("baseQuery", "AgentContact.LAST_CONTACT_TIME", "AgentContact.LAST_CONTACT_TIME"));
			}
			else {
				query.addJoin(agentContactJoin);
				this.setSelectColumnsWithOutBaseQuery(baseQueryColumns, "AgentContact");

			}

			// templateType -1 means the template tables were not joined inside, so they are joined
			// here; otherwise their five columns come from the derived table.
			if(templateType == -1) {
				query.addJoin(enrollmentTemplateRequest);
				query.addJoin(enrollmentTemplate);
				this.setSelectColumnsWithOutBaseQuery(baseQueryColumns, "EnrollmentTemplateToRequest");
				this.setSelectColumnsWithOutBaseQuery(baseQueryColumns, "EnrollmentTemplate");
			}
			else {
				baseQueryColumns.add(Column.getColumn("baseQuery", "EnrollmentTemplateToRequest.ENROLLMENT_REQUEST_ID", "EnrollmentTemplateToRequest.ENROLLMENT_REQUEST_ID"));
				baseQueryColumns.add(Column.getColumn("baseQuery", "EnrollmentTemplateToRequest.TEMPLATE_ID", "EnrollmentTemplateToRequest.TEMPLATE_ID"));
				baseQueryColumns.add(Column.getColumn("baseQuery", "EnrollmentTemplate.TEMPLATE_ID", "EnrollmentTemplate.TEMPLATE_ID"));
				baseQueryColumns.add(Column.getColumn("baseQuery", "EnrollmentTemplate.TEMPLATE_TYPE", "EnrollmentTemplate.TEMPLATE_TYPE"));
				baseQueryColumns.add(Column.getColumn("baseQuery", "EnrollmentTemplate.TEMPLATE_NAME", "EnrollmentTemplate.TEMPLATE_NAME"));
			}

			// The auth-token table follows the same split: it is joined outside when the filter is
			// off and read through the derived table when it is on.
			if(!authTokenFilter) {
				query.addJoin(authRequestJoin);
				this.setSelectColumnsWithOutBaseQuery(baseQueryColumns, "EnrollmentRequestWithAuthToken");
			}
			else {
				baseQueryColumns.add(Column.getColumn("baseQuery", "EnrollmentRequestWithAuthToken.ENROLLMENT_REQUEST_ID", "EnrollmentRequestWithAuthToken.ENROLLMENT_REQUEST_ID"));
			}

			// Select columns are set last, so an exception earlier in the try leaves the returned
			// query with joins but without columns.
			query.addSelectColumns(baseQueryColumns);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occurred", e);
		}
		return query;
	}

	/**
	 * Flat single-level version of the whole view. Every table the layered query can use is joined
	 * directly, and all columns are selected under the same "Table.COLUMN" aliases.
	 * setEnrollmentCriteria adds the same status and customer restriction. Nothing here depends on
	 * request filters, only on the current customer id, and getSelectQuery passes the result to
	 * rearrangeJoins alongside the layered query.
	 */
	@Override
	protected SelectQuery getReferenceQuery(ViewContext viewContext) {
		Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
		SelectQuery baseQuery = new SelectQueryImpl(Table.getTable("ManagedUser"));
		Join userRequestJoin = new Join("ManagedUser", "DeviceEnrollmentRequest", new String[]{"MANAGED_USER_ID"}, new String[]{"MANAGED_USER_ID"}, Join.INNER_JOIN);
		Join requestDeviceJoin = new Join("DeviceEnrollmentRequest", "EnrollmentRequestToDevice", new String[]{"ENROLLMENT_REQUEST_ID"}, new String[]{"ENROLLMENT_REQUEST_ID"}, Join.INNER_JOIN);
		Join deviceRequestJoin = new Join("EnrollmentRequestToDevice", "ManagedDevice", new String[]{"MANAGED_DEVICE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
		// Uses the same UserResource alias as getBaseQuery, so the column names and the
		// InactiveDevicePolicyDetails join below resolve the same way.
		Join userResourceJoin = new Join(Table.getTable("ManagedUser"),Table.getTable("Resource",USER_RESOURCE),new String[]{"MANAGED_USER_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
		Join managedDeviceExtnJoin = new Join("ManagedDevice", "ManagedDeviceExtn", new String[]{"RESOURCE_ID"}, new String[]{"MANAGED_DEVICE_ID"}, Join.LEFT_JOIN);
		Join mdDeviceInfoJoin = new Join(Table.getTable("ManagedDevice"), Table.getTable("MdDeviceInfo"), new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN);
		// Same SIM condition as in the outer query: a resource id match plus a SLOT test against
		// 1.
		Criteria simCriteria = new Criteria(Column.getColumn("MdDeviceInfo", "RESOURCE_ID"), Column.getColumn("MdSIMInfo", "RESOURCE_ID"), 0).and(new Criteria(Column.getColumn("MdSIMInfo", "SLOT"), 1, 0));
		Join mdSimInfoJoin = new Join(Table.getTable("MdDeviceInfo"), Table.getTable("MdSIMInfo"),simCriteria,Join.LEFT_JOIN);
		Join mdSecurityInfoJoin = new Join(Table.getTable("ManagedDevice"), Table.getTable("MdSecurityInfo"),new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN);
		Join mdNetworkInfoJoin = new Join(Table.getTable("ManagedDevice"), Table.getTable("MdNetworkInfo"), new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN);
		Join mdModelInfoJoin = new Join("MdDeviceInfo", "MdModelInfo", new String[]{"MODEL_ID"},new String[]{"MODEL_ID"}, Join.LEFT_JOIN);
		Join mdDeviceManagementInfo = new Join(Table.getTable("ManagedDevice"), Table.getTable("MDDeviceManagementInfo"), new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN);
		Join managedDeviceStatus = new Join(Table.getTable("ManagedDevice"), Table.getTable("ManagedDeviceStatus"), new String[]{"MANAGED_STATUS"}, new String[]{"STATUS_ID"}, Join.LEFT_JOIN);
		Join agentContactJoin = new Join(Table.getTable("ManagedDevice"), Table.getTable("AgentContact"),new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN);
		Join iosNativeAppStatusJoin = new Join(Table.getTable("ManagedDevice"), Table.getTable("IOSNativeAppStatus"),new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN);
		Join enrollmentTemplateRequest = new Join(Table.getTable("DeviceEnrollmentRequest"), Table.getTable("EnrollmentTemplateToRequest"),new String[]{"ENROLLMENT_REQUEST_ID"}, new String[]{"ENROLLMENT_REQUEST_ID"}, Join.LEFT_JOIN);
		Join enrollmentTemplate = new Join("EnrollmentTemplateToRequest", "EnrollmentTemplate", new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, Join.LEFT_JOIN);
		Join aaaUser = new Join(Table.getTable("DeviceEnrollmentRequest"), Table.getTable("AaaUser"),new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN);
		Join resourceJoin = new Join("ManagedDevice", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
		Join authRequestJoin = new Join(Table.getTable("DeviceEnrollmentRequest"),Table.getTable("EnrollmentRequestWithAuthToken"),new String[]{"ENROLLMENT_REQUEST_ID"}, new String[]{"ENROLLMENT_REQUEST_ID"}, Join.LEFT_JOIN);
		// The left side is named by the alias "UserResource" through Table.getTable and joined on
		// that resource's CUSTOMER_ID.
		Join inActiveDevicePolicyJoin = new Join(Table.getTable("UserResource"),Table.getTable("InactiveDevicePolicyDetails"),new String[]{"UserResource.CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, Join.LEFT_JOIN);
		Join appleMdmProfile = new Join("DeviceEnrollmentRequest","AppleMdmProfileDetail",new String[]{"ENROLLMENT_REQUEST_ID"},new String[]{"ENROLLMENT_REQUEST_ID"},Join.LEFT_JOIN);

		// In this sequence, each join's left table is already in the query when the join is added;
		// for example, MdDeviceInfo comes before MdSIMInfo and MdModelInfo, and
		// EnrollmentTemplateToRequest before EnrollmentTemplate.
		baseQuery.addJoin(userRequestJoin);
		baseQuery.addJoin(requestDeviceJoin);
		baseQuery.addJoin(deviceRequestJoin);
		baseQuery.addJoin(userResourceJoin);
		baseQuery.addJoin(managedDeviceExtnJoin);
		baseQuery.addJoin(mdDeviceInfoJoin);
		baseQuery.addJoin(mdSimInfoJoin);
		baseQuery.addJoin(mdSecurityInfoJoin);
		baseQuery.addJoin(mdNetworkInfoJoin);
		baseQuery.addJoin(mdModelInfoJoin);
		baseQuery.addJoin(mdDeviceManagementInfo);
		baseQuery.addJoin(managedDeviceStatus);
		baseQuery.addJoin(agentContactJoin);
		baseQuery.addJoin(iosNativeAppStatusJoin);
		baseQuery.addJoin(enrollmentTemplateRequest);
		baseQuery.addJoin(enrollmentTemplate);
		baseQuery.addJoin(aaaUser);
		baseQuery.addJoin(authRequestJoin);
		baseQuery.addJoin(inActiveDevicePolicyJoin);
		baseQuery.addJoin(appleMdmProfile);
		baseQuery.addJoin(resourceJoin);

		// One call is made for each table the switch in setSelectColumnsWithOutBaseQuery handles,
		// giving the same aliases the layered query exposes.
		List<Column> baseQueryColumns = new ArrayList<>();

		this.setSelectColumnsWithOutBaseQuery(baseQueryColumns, "ManagedUser");
		this.setSelectColumnsWithOutBaseQuery(baseQueryColumns, "ManagedDevice");
		this.setSelectColumnsWithOutBaseQuery(baseQueryColumns, "DeviceEnrollmentRequest");
		this.setSelectColumnsWithOutBaseQuery(baseQueryColumns, USER_RESOURCE);
		this.setSelectColumnsWithOutBaseQuery(baseQueryColumns, "ManagedDeviceExtn");
		this.setSelectColumnsWithOutBaseQuery(baseQueryColumns, "EnrollmentRequestToDevice");
		this.setSelectColumnsWithOutBaseQuery(baseQueryColumns, "MdDeviceInfo");
		this.setSelectColumnsWithOutBaseQuery(baseQueryColumns, "MdSIMInfo");
		this.setSelectColumnsWithOutBaseQuery(baseQueryColumns, "MdSecurityInfo");
		this.setSelectColumnsWithOutBaseQuery(baseQueryColumns, "MdNetworkInfo");
		this.setSelectColumnsWithOutBaseQuery(baseQueryColumns, "MdModelInfo");
		this.setSelectColumnsWithOutBaseQuery(baseQueryColumns, "Resource");
		this.setSelectColumnsWithOutBaseQuery(baseQueryColumns, "MDDeviceManagementInfo");
		this.setSelectColumnsWithOutBaseQuery(baseQueryColumns, "ManagedDeviceStatus");
		this.setSelectColumnsWithOutBaseQuery(baseQueryColumns, "AgentContact");
		this.setSelectColumnsWithOutBaseQuery(baseQueryColumns, "IOSNativeAppStatus");
		this.setSelectColumnsWithOutBaseQuery(baseQueryColumns, "EnrollmentTemplateToRequest");
		this.setSelectColumnsWithOutBaseQuery(baseQueryColumns, "EnrollmentTemplate");
		this.setSelectColumnsWithOutBaseQuery(baseQueryColumns, "AaaUser");
		this.setSelectColumnsWithOutBaseQuery(baseQueryColumns, "EnrollmentRequestWithAuthToken");
		this.setSelectColumnsWithOutBaseQuery(baseQueryColumns, "InactiveDevicePolicyDetails");
		this.setSelectColumnsWithOutBaseQuery(baseQueryColumns, "AppleMdmProfileDetail");

		baseQuery.addSelectColumns(baseQueryColumns);
		// Criteria are set after the joins and columns here, the reverse of getBaseQuery, but both
		// methods end with the same restriction.
		this.setEnrollmentCriteria(baseQuery, customerId);

		return baseQuery;

	}

	/**
	 * Reads the ACTableViewConfig value selected by index 2 from the view configuration and passes
	 * it as customViewId to getSelectQuery. That call rebuilds the query from the current request,
	 * and this override keeps no copy of the result itself.
	 */
	@Override
	protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
		DataObject tableViewDO = viewCtx.getModel().getViewConfiguration();
		Object customViewId = tableViewDO.getFirstValue("ACTableViewConfig", 2);

		return this.getSelectQuery(customViewId, viewCtx);
	}
	
	
	/**
	 * Adds the request's filters to the query produced by getSelectQuery. Filters go on the inner
	 * query returned by getBaseQueryFromMetaQuery, so they narrow rows before the outer detail
	 * joins, and every table they name is one getBaseQuery joined for the same parameter. Search
	 * and sort go on the outer query instead. An exception stops the remaining steps and is
	 * logged, leaving the filters added so far in place.
	 */
	@Override
	public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
		try {
			SelectQuery baseQuery = this.getBaseQueryFromMetaQuery(selectQuery);
			Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
			HttpServletRequest request = viewCtx.getRequest();

			int selectedStatus = MDMHttpServletRequestUtil.getIntParam(request, "selectedStatus");
			int ownedBy = MDMHttpServletRequestUtil.getIntParam(request, "ownedBy");
			long mdmGroupId = MDMHttpServletRequestUtil.getLongParam(request, "mdmGroupId");
			int platform = MDMHttpServletRequestUtil.getIntParam(request, "platformType");
			int period = MDMHttpServletRequestUtil.getIntParam(request, "period");
			Date startDate = MDMHttpServletRequestUtil.getDateParam(request, "startDate");
			Date endDate = MDMHttpServletRequestUtil.getDateParam(request, "endDate");
			int templateType = MDMHttpServletRequestUtil.getIntParam(request, "templateType");
			int modelType = MDMHttpServletRequestUtil.getIntParam(request, "deviceType");
			// Boxed here and unboxed in the -1 comparison below.
			Integer type = MDMHttpServletRequestUtil.getIntParam(request, "type");
			boolean authTokenFilter = MDMHttpServletRequestUtil.getBoolParam(request, "authToken");

			// Three cases. 0 selects devices by last contact time. 6 selects devices whose REMARKS
			// holds the return-to-service key. Any other value matches MANAGED_STATUS to the value
			// and tests the same REMARKS key with code 1 instead of 0.
			if (selectedStatus != -1) {
				Criteria selectedStatusCriteria = null;
				if(selectedStatus == 0) {
					// The threshold comes from the customer's inactive-device policy as a Long
					// under "InactiveThreshold". A value of another type raises
					// ClassCastException, which the catch below logs, and every later filter is
					// then skipped.
					JSONObject inactiveJSON = new InactiveDevicePolicyTask().getInactiveDevicePolicyThresholdValues(customerId);
					Long inactiveThreshholdDay  = (Long) inactiveJSON.get("InactiveThreshold");
					Long currentTime = MDMUtil.getCurrentTimeInMillis();
					// The cut-off is the current time minus the policy value. For example, a
					// current time of 1,000,000,000 and a threshold of 600,000 give 999,400,000,
					// and LAST_CONTACT_TIME is compared against that while MANAGED_STATUS is
					// tested against 2.
					Long inactiveThreshhold = currentTime - inactiveThreshholdDay;
					// Inactive devices: last agent contact (AgentContact.LAST_CONTACT_TIME) older than the threshold
					selectedStatusCriteria = new Criteria(new Column("AgentContact", "LAST_CONTACT_TIME"),
							inactiveThreshhold, 6).and(new Criteria(new Column("ManagedDevice", "MANAGED_STATUS"),
									2, 0));	
				} else if (selectedStatus == 6) {
					// Status 6 is matched only on the remark key, not on MANAGED_STATUS.
					final Criteria returnToServiceCriteria = new Criteria(Column.getColumn("ManagedDevice", "REMARKS"), "mdm.managed.return_to_service.remark", 0);
					selectedStatusCriteria = returnToServiceCriteria;
				} else {
					// For example, selectedStatus 2 gives MANAGED_STATUS compared with 2 and
					// REMARKS compared with the return-to-service key using code 1.
					final Criteria statusCriteria = new Criteria(new Column("ManagedDevice", "MANAGED_STATUS"), (Object) selectedStatus, 0);
                    final Criteria returnToServiceCriteria = new Criteria(Column.getColumn("ManagedDevice", "REMARKS"), "mdm.managed.return_to_service.remark", 1);
                    selectedStatusCriteria = statusCriteria.and(returnToServiceCriteria);
				}
				setCriteria(baseQuery, selectedStatusCriteria);
			}
			if (ownedBy != -1) {
				// ownedBy is matched against the enrollment request's OWNED_BY, not the device's.
				Criteria ownedBycriteria = new Criteria(new Column("DeviceEnrollmentRequest", "OWNED_BY"), (Object) ownedBy, 0);
				setCriteria(baseQuery, ownedBycriteria);
			}
			// In the generic case PLATFORM_TYPE is compared with the parameter. Values 1, 6 and 7
			// instead all compare PLATFORM_TYPE with 1 and split by MdModelInfo.MODEL_TYPE: 1
			// takes the list {1,2,0} and 6 the list {4,3}, both with code 8, while 7 takes the
			// single value 5. For example, platformType 6 yields PLATFORM_TYPE against 1 AND
			// MODEL_TYPE against {4,3}.
			if (platform != -1) {
				final Criteria iosPlatFormCriteria = new Criteria(Column.getColumn("ManagedDevice", "PLATFORM_TYPE"), 1, 0);
				final Criteria iosDeviceTypeCriteria = new Criteria(Column.getColumn("MdModelInfo", "MODEL_TYPE"), new Integer[]{1,2,0}, 8);
				final Criteria macDeviceTypeCriteria = new Criteria(Column.getColumn("MdModelInfo", "MODEL_TYPE"), new Integer[]{4,3}, 8);
				final Criteria tvDeviceTypeCriteria = new Criteria(Column.getColumn("MdModelInfo", "MODEL_TYPE"), 5, 0);
				Criteria platformcriteria = new Criteria(new Column("ManagedDevice", "PLATFORM_TYPE"), (Object) platform, 0);
				if (platform == 1) {
                    platformcriteria = iosPlatFormCriteria.and(iosDeviceTypeCriteria);
                } else if (platform == 6) {
                    platformcriteria = iosPlatFormCriteria.and(macDeviceTypeCriteria);
                } else if (platform == 7) {
                    platformcriteria = iosPlatFormCriteria.and(tvDeviceTypeCriteria);
                }
				setCriteria(baseQuery, platformcriteria);
			}
			// Only model type 2 adds the isMultiUser parameter as a test on
			// MdDeviceInfo.IS_MULTIUSER; other model types filter on MODEL_TYPE alone.
			if (modelType != -1) {
				Criteria modelCriteria = new Criteria(new Column("MdModelInfo", "MODEL_TYPE"), (Object) modelType, 0, false);
				boolean multiUser = MDMHttpServletRequestUtil.getBoolParam(request, "isMultiUser");
				if (modelType == 2) {
                    modelCriteria = modelCriteria.and(new Criteria(new Column("MdDeviceInfo", "IS_MULTIUSER"), (Object) multiUser, 0));
                }
				setCriteria(baseQuery, modelCriteria);
			}
			if (type != -1) {
				// The enrollment request's ENROLLMENT_TYPE is matched with the type parameter.
				Criteria typeCriteria = new Criteria(Column.getColumn("DeviceEnrollmentRequest", "ENROLLMENT_TYPE"), type, 0);
				setCriteria(baseQuery, typeCriteria);
			}
			// Both -1 and 0 add nothing. A positive N is negated and added to the Calendar DATE
			// field (5), then HOUR_OF_DAY, MINUTE and SECOND (11, 12, 13) are set to zero. For
			// example, N = 7 on any afternoon moves the calendar to 00:00:00 seven days earlier,
			// and REGISTERED_TIME is compared with that instant using code 4.
			if (period != -1) {
				final Calendar cal = Calendar.getInstance();
				if (period != 0) {
					period*= -1;
					final Date today = new Date();
					cal.setTime(today);
					cal.add(5, period);
					final int hours = 0;
					cal.set(11, hours);
					final int minutes = 0;
					cal.set(12, minutes);
					final int seconds = 0;
					cal.set(13, seconds);
					final long filter = cal.getTime().getTime();
					final Criteria periodCrit = new Criteria(Column.getColumn("ManagedDevice", "REGISTERED_TIME"), (Object) filter, 4);
					setCriteria(baseQuery, periodCrit);
				}
			}
			// Both dates are needed. If start is after end they are swapped, and then end is moved
			// one day (86,400,000 ms) later; for example, start 172,800,000 and end 0 become start
			// 0 and end 86,400,000. REGISTERED_TIME is tested against start with code 4 and
			// against end with code 6, and this range is ANDed with any period filter.
			if (startDate != null && endDate != null) {
				long start = 0L;
				long end = 0L;
				start = startDate.getTime();
				end = endDate.getTime();
				if (start > end) {
					long temp = start;
					start = end;
					end = temp;
				}
				end+= 86400000L;
				Criteria criteria1 = new Criteria(Column.getColumn("ManagedDevice", "REGISTERED_TIME"),
						start, 4);
				Criteria criteria2 = new Criteria(Column.getColumn("ManagedDevice", "REGISTERED_TIME"),
						end, 6);
				final Criteria periodCrit = criteria1.and(criteria2);
				setCriteria(baseQuery, periodCrit);
			}
			// Tests the auth-token table's ENROLLMENT_REQUEST_ID against null with code 1, and
			// increments a tracking counter for the customer each time the filter is applied.
			if (authTokenFilter) {
				Criteria authCriteria = new Criteria(Column.getColumn("EnrollmentRequestWithAuthToken", "ENROLLMENT_REQUEST_ID"), null, 1);
				setCriteria(baseQuery, authCriteria);
				// Enrollment tracker
				MEMDMTrackParamManager.getInstance().incrementTrackValue(customerId, "Enrollment_Module", "DEVICES_WITH_AUTHTOKEN_FILTER");
			}
			if (templateType != -1) {
				setCriteria(baseQuery, new Criteria(Column.getColumn("EnrollmentTemplate", "TEMPLATE_TYPE"), templateType, 0));
			}
			// Relies on the CustomGroupMemberRel join that getBaseQuery adds under the same
			// mdmGroupId condition.
			if (mdmGroupId != -1L) {
				Criteria cgCriteria = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"),
						mdmGroupId, 0);
				setCriteria(baseQuery, cgCriteria);
			}
			// Search runs only when both SEARCH_COLUMN and SEARCH_VALUE are non-empty, and it is
			// given the outer query, not the inner one.
			if (request.getParameter("SEARCH_COLUMN") != null && request.getParameter("SEARCH_COLUMN").length() > 0 && request.getParameter("SEARCH_VALUE") != null && request.getParameter("SEARCH_VALUE").length() > 0) {
				this.setSearchCriteria(selectQuery, viewCtx);
			}

			// The inherited criteria step receives the inner query, after all the filters above
			// have been added.
			super.setCriteria(baseQuery, viewCtx);

			// Sorting is applied to the outer query.
			this.setColumnSort(selectQuery, viewCtx);
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Exception occurred",e);
		}
	}


    

	/**
	 * After rows are fetched, collects their ManagedDevice.RESOURCE_ID values, asks GroupFacade
	 * for the groups associated with them, and exposes the resulting map as the request attribute
	 * ASSOCIATED_GROUP_NAMES. On any exception the error is logged and the attribute is not set.
	 */
	@Override
	public void postModelFetch(ViewContext viewCtx) {
		try {
			DMWebClientCommonUtil dmWebClientCommonUtil = new DMWebClientCommonUtil();
			ArrayList<Long> list = (ArrayList<Long>) dmWebClientCommonUtil.getColumnValues(viewCtx, "ManagedDevice.RESOURCE_ID");
			HashMap hashMap = new GroupFacade().getAssociatedGroupsForResList(list);
			viewCtx.getRequest().setAttribute("ASSOCIATED_GROUP_NAMES", hashMap);
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Exception occurred at postModelFetch ",e);
		}
	}


	/**
	 * Appends the fixed column set of one table to the list, each column aliased "Table.COLUMN" so
	 * that getMetaQuery can address it by that name. It only appends, so calling it twice for a
	 * table adds the columns twice. An unknown name throws IllegalStateException, which
	 * getMetaQuery logs and which escapes from getBaseQuery and getReferenceQuery.
	 */
	private void setSelectColumnsWithOutBaseQuery(List<Column> selectBaseQueryColumns,String table){

		switch (table) {
		case "ManagedUser":
			selectBaseQueryColumns.add(Column.getColumn("ManagedUser", "MIDDLE_NAME", "ManagedUser.MIDDLE_NAME"));
			selectBaseQueryColumns.add(Column.getColumn("ManagedUser", "LAST_NAME", "ManagedUser.LAST_NAME"));
			selectBaseQueryColumns.add(Column.getColumn("ManagedUser", "FIRST_NAME", "ManagedUser.FIRST_NAME"));
			selectBaseQueryColumns.add(Column.getColumn("ManagedUser", "DISPLAY_NAME", "ManagedUser.DISPLAY_NAME"));
			selectBaseQueryColumns.add(Column.getColumn("ManagedUser", "PHONE_NUMBER", "ManagedUser.PHONE_NUMBER"));
			selectBaseQueryColumns.add(Column.getColumn("ManagedUser", "EMAIL_ADDRESS", "ManagedUser.EMAIL_ADDRESS"));
			selectBaseQueryColumns.add(Column.getColumn("ManagedUser", "MANAGED_USER_ID", "ManagedUser.MANAGED_USER_ID"));
			break; 
		case "ManagedDevice":
			selectBaseQueryColumns.add(Column.getColumn("ManagedDevice", "RESOURCE_ID", "ManagedDevice.RESOURCE_ID"));
			selectBaseQueryColumns.add(Column.getColumn("ManagedDevice", "MANAGED_STATUS", "ManagedDevice.MANAGED_STATUS"));
			selectBaseQueryColumns.add(Column.getColumn("ManagedDevice", "UDID", "ManagedDevice.UDID"));
			selectBaseQueryColumns.add(Column.getColumn("ManagedDevice", "REGISTERED_TIME", "ManagedDevice.REGISTERED_TIME"));
			selectBaseQueryColumns.add(Column.getColumn("ManagedDevice", "OWNED_BY", "ManagedDevice.OWNED_BY"));
			selectBaseQueryColumns.add(Column.getColumn("ManagedDevice", "ADDED_TIME", "ManagedDevice.ADDED_TIME"));
			selectBaseQueryColumns.add(Column.getColumn("ManagedDevice", "AGENT_VERSION", "ManagedDevice.AGENT_VERSION"));
			selectBaseQueryColumns.add(Column.getColumn("ManagedDevice", "PLATFORM_TYPE", "ManagedDevice.PLATFORM_TYPE"));
			selectBaseQueryColumns.add(Column.getColumn("ManagedDevice", "REMARKS", "ManagedDevice.REMARKS"));
			selectBaseQueryColumns.add(Column.getColumn("ManagedDevice", "AGENT_TYPE", "ManagedDevice.AGENT_TYPE"));
			break;
		case "ManagedDeviceExtn":
			selectBaseQueryColumns.add(Column.getColumn("ManagedDeviceExtn", "NAME", "ManagedDeviceExtn.NAME"));
			selectBaseQueryColumns.add(Column.getColumn("ManagedDeviceExtn", "ASSET_OWNER", "ManagedDeviceExtn.ASSET_OWNER"));
			selectBaseQueryColumns.add(Column.getColumn("ManagedDeviceExtn", "ASSET_TAG", "ManagedDeviceExtn.ASSET_TAG"));
			selectBaseQueryColumns.add(Column.getColumn("ManagedDeviceExtn", "DESCRIPTION", "ManagedDeviceExtn.DESCRIPTION"));
			selectBaseQueryColumns.add(Column.getColumn("ManagedDeviceExtn", "OFFICE", "ManagedDeviceExtn.OFFICE"));
			selectBaseQueryColumns.add(Column.getColumn("ManagedDeviceExtn", "PURCHASE_DATE", "ManagedDeviceExtn.PURCHASE_DATE"));
			selectBaseQueryColumns.add(Column.getColumn("ManagedDeviceExtn", "PURCHASE_PRICE", "ManagedDeviceExtn.PURCHASE_PRICE"));
			selectBaseQueryColumns.add(Column.getColumn("ManagedDeviceExtn", "PURCHASE_TYPE", "ManagedDeviceExtn.PURCHASE_TYPE"));
			selectBaseQueryColumns.add(Column.getColumn("ManagedDeviceExtn", "PURCHASE_ORDER_NUMBER", "ManagedDeviceExtn.PURCHASE_ORDER_NUMBER"));
			selectBaseQueryColumns.add(Column.getColumn("ManagedDeviceExtn", "WARRANTY_EXPIRATION_DATE", "ManagedDeviceExtn.WARRANTY_EXPIRATION_DATE"));
			selectBaseQueryColumns.add(Column.getColumn("ManagedDeviceExtn", "WARRANTY_NUMBER", "ManagedDeviceExtn.WARRANTY_NUMBER"));
			selectBaseQueryColumns.add(Column.getColumn("ManagedDeviceExtn", "WARRANTY_TYPE", "ManagedDeviceExtn.WARRANTY_TYPE"));
			selectBaseQueryColumns.add(Column.getColumn("ManagedDeviceExtn", "BRANCH", "ManagedDeviceExtn.BRANCH"));
			selectBaseQueryColumns.add(Column.getColumn("ManagedDeviceExtn", "LOCATION", "ManagedDeviceExtn.LOCATION"));
			selectBaseQueryColumns.add(Column.getColumn("ManagedDeviceExtn", "AREA_MANAGER", "ManagedDeviceExtn.AREA_MANAGER"));
			selectBaseQueryColumns.add(Column.getColumn("ManagedDeviceExtn", "MANAGED_DEVICE_ID", "ManagedDeviceExtn.MANAGED_DEVICE_ID"));
			break;
			// The case label is the constant, but the columns name the alias by the literal
			// "UserResource", which has to equal the constant's value.
			case USER_RESOURCE:
				selectBaseQueryColumns.add(Column.getColumn("UserResource", "RESOURCE_ID", "UserResource.RESOURCE_ID"));
				selectBaseQueryColumns.add(Column.getColumn("UserResource", "CUSTOMER_ID", "UserResource.CUSTOMER_ID"));
				selectBaseQueryColumns.add(Column.getColumn("UserResource", "NAME", "UserResource.NAME"));
				selectBaseQueryColumns.add(Column.getColumn("UserResource", "DOMAIN_NETBIOS_NAME", "UserResource.DOMAIN_NETBIOS_NAME"));
				selectBaseQueryColumns.add(Column.getColumn("UserResource", "DB_ADDED_TIME", "UserResource.DB_ADDED_TIME"));
				break;
		case "DeviceEnrollmentRequest":
			selectBaseQueryColumns.add(Column.getColumn("DeviceEnrollmentRequest", "ENROLLMENT_REQUEST_ID", "DeviceEnrollmentRequest.ENROLLMENT_REQUEST_ID"));
			selectBaseQueryColumns.add(Column.getColumn("DeviceEnrollmentRequest", "ENROLLMENT_TYPE", "DeviceEnrollmentRequest.ENROLLMENT_TYPE"));
			selectBaseQueryColumns.add(Column.getColumn("DeviceEnrollmentRequest", "UDID", "DeviceEnrollmentRequest.UDID"));
			selectBaseQueryColumns.add(Column.getColumn("DeviceEnrollmentRequest", "MANAGED_USER_ID", "DeviceEnrollmentRequest.MANAGED_USER_ID"));
			selectBaseQueryColumns.add(Column.getColumn("DeviceEnrollmentRequest", "AUTH_MODE", "DeviceEnrollmentRequest.AUTH_MODE"));
			selectBaseQueryColumns.add(Column.getColumn("DeviceEnrollmentRequest", "OWNED_BY", "DeviceEnrollmentRequest.OWNED_BY"));
			selectBaseQueryColumns.add(Column.getColumn("DeviceEnrollmentRequest", "PLATFORM_TYPE", "DeviceEnrollmentRequest.PLATFORM_TYPE"));
			selectBaseQueryColumns.add(Column.getColumn("DeviceEnrollmentRequest", "REMARKS", "DeviceEnrollmentRequest.REMARKS"));
			selectBaseQueryColumns.add(Column.getColumn("DeviceEnrollmentRequest", "REQUESTED_TIME", "DeviceEnrollmentRequest.REQUESTED_TIME"));
			selectBaseQueryColumns.add(Column.getColumn("DeviceEnrollmentRequest", "REQUEST_STATUS", "DeviceEnrollmentRequest.REQUEST_STATUS"));
			selectBaseQueryColumns.add(Column.getColumn("DeviceEnrollmentRequest", "USER_ID", "DeviceEnrollmentRequest.USER_ID"));
			break;
		case "MdDeviceInfo":
			selectBaseQueryColumns.add(Column.getColumn("MdDeviceInfo", "OS_VERSION", "MdDeviceInfo.OS_VERSION"));
			selectBaseQueryColumns.add(Column.getColumn("MdDeviceInfo", "IS_MULTIUSER", "MdDeviceInfo.IS_MULTIUSER"));
			selectBaseQueryColumns.add(Column.getColumn("MdDeviceInfo", "IMEI", "MdDeviceInfo.IMEI"));
			selectBaseQueryColumns.add(Column.getColumn("MdDeviceInfo", "PROCESSOR_NAME", "MdDeviceInfo.PROCESSOR_NAME"));
			selectBaseQueryColumns.add(Column.getColumn("MdDeviceInfo", "AVAILABLE_DEVICE_CAPACITY", "MdDeviceInfo.AVAILABLE_DEVICE_CAPACITY"));
			selectBaseQueryColumns.add(Column.getColumn("MdDeviceInfo", "BUILD_VERSION", "MdDeviceInfo.BUILD_VERSION"));
			selectBaseQueryColumns.add(Column.getColumn("MdDeviceInfo", "BATTERY_LEVEL", "MdDeviceInfo.BATTERY_LEVEL"));
			selectBaseQueryColumns.add(Column.getColumn("MdDeviceInfo", "EAS_DEVICE_IDENTIFIER", "MdDeviceInfo.EAS_DEVICE_IDENTIFIER"));
			selectBaseQueryColumns.add(Column.getColumn("MdDeviceInfo", "SERIAL_NUMBER", "MdDeviceInfo.SERIAL_NUMBER"));
			selectBaseQueryColumns.add(Column.getColumn("MdDeviceInfo", "MODEM_FIRMWARE_VERSION", "MdDeviceInfo.MODEM_FIRMWARE_VERSION"));
			selectBaseQueryColumns.add(Column.getColumn("MdDeviceInfo", "IS_SUPERVISED", "MdDeviceInfo.IS_SUPERVISED"));
			selectBaseQueryColumns.add(Column.getColumn("MdDeviceInfo", "IS_DEVICE_LOCATOR_ENABLED", "MdDeviceInfo.IS_DEVICE_LOCATOR_ENABLED"));
			selectBaseQueryColumns.add(Column.getColumn("MdDeviceInfo", "IS_DND_IN_EFFECT", "MdDeviceInfo.IS_DND_IN_EFFECT"));
			selectBaseQueryColumns.add(Column.getColumn("MdDeviceInfo", "MODEL_ID", "MdDeviceInfo.MODEL_ID"));
			selectBaseQueryColumns.add(Column.getColumn("MdDeviceInfo", "IS_ITUNES_ACCOUNT_ACTIVE", "MdDeviceInfo.IS_ITUNES_ACCOUNT_ACTIVE"));
			selectBaseQueryColumns.add(Column.getColumn("MdDeviceInfo", "CELLULAR_TECHNOLOGY", "MdDeviceInfo.CELLULAR_TECHNOLOGY"));
			selectBaseQueryColumns.add(Column.getColumn("MdDeviceInfo", "DEVICE_CAPACITY", "MdDeviceInfo.DEVICE_CAPACITY"));
			selectBaseQueryColumns.add(Column.getColumn("MdDeviceInfo", "USED_DEVICE_SPACE", "MdDeviceInfo.USED_DEVICE_SPACE"));
			selectBaseQueryColumns.add(Column.getColumn("MdDeviceInfo", "IS_PROFILEOWNER", "MdDeviceInfo.IS_PROFILEOWNER"));
			selectBaseQueryColumns.add(Column.getColumn("MdDeviceInfo", "RESOURCE_ID", "MdDeviceInfo.RESOURCE_ID"));
			break;
		case "MdSIMInfo":
			selectBaseQueryColumns.add(Column.getColumn("MdSIMInfo", "IMEI", "MdSIMInfo.IMEI"));
			selectBaseQueryColumns.add(Column.getColumn("MdSIMInfo", "CARRIER_SETTING_VERSION", "MdSIMInfo.CARRIER_SETTING_VERSION"));
			selectBaseQueryColumns.add(Column.getColumn("MdSIMInfo", "ICCID", "MdSIMInfo.ICCID"));
			selectBaseQueryColumns.add(Column.getColumn("MdSIMInfo", "SUBSCRIBER_CARRIER_NETWORK", "MdSIMInfo.SUBSCRIBER_CARRIER_NETWORK"));
			selectBaseQueryColumns.add(Column.getColumn("MdSIMInfo", "CURRENT_CARRIER_NETWORK", "MdSIMInfo.CURRENT_CARRIER_NETWORK"));
			selectBaseQueryColumns.add(Column.getColumn("MdSIMInfo", "CURRENT_MCC", "MdSIMInfo.CURRENT_MCC"));
			selectBaseQueryColumns.add(Column.getColumn("MdSIMInfo", "CURRENT_MNC", "MdSIMInfo.CURRENT_MNC"));
			selectBaseQueryColumns.add(Column.getColumn("MdSIMInfo", "SUBSCRIBER_MCC", "MdSIMInfo.SUBSCRIBER_MCC"));
			selectBaseQueryColumns.add(Column.getColumn("MdSIMInfo", "SUBSCRIBER_MNC", "MdSIMInfo.SUBSCRIBER_MNC"));
			selectBaseQueryColumns.add(Column.getColumn("MdSIMInfo", "PHONE_NUMBER", "MdSIMInfo.PHONE_NUMBER"));
			break;
		case "MdSecurityInfo":
			selectBaseQueryColumns.add(Column.getColumn("MdSecurityInfo", "HARDWARE_ENCRYPTION_CAPS", "MdSecurityInfo.HARDWARE_ENCRYPTION_CAPS"));
			selectBaseQueryColumns.add(Column.getColumn("MdSecurityInfo", "PASSCODE_COMPLAINT", "MdSecurityInfo.PASSCODE_COMPLAINT"));
			selectBaseQueryColumns.add(Column.getColumn("MdSecurityInfo", "PASSCODE_PRESENT", "MdSecurityInfo.PASSCODE_PRESENT"));
			selectBaseQueryColumns.add(Column.getColumn("MdSecurityInfo", "PASSCODE_COMPLAINT_PROFILES", "MdSecurityInfo.PASSCODE_COMPLAINT_PROFILES"));
			selectBaseQueryColumns.add(Column.getColumn("MdSecurityInfo", "STORAGE_ENCRYPTION", "MdSecurityInfo.STORAGE_ENCRYPTION"));
			break;
		case "MdNetworkInfo":
			selectBaseQueryColumns.add(Column.getColumn("MdNetworkInfo", "BLUETOOTH_MAC", "MdNetworkInfo.BLUETOOTH_MAC"));
			selectBaseQueryColumns.add(Column.getColumn("MdNetworkInfo", "DATA_ROAMING_ENABLED", "MdNetworkInfo.DATA_ROAMING_ENABLED"));
			selectBaseQueryColumns.add(Column.getColumn("MdNetworkInfo", "VOICE_ROAMING_ENABLED", "MdNetworkInfo.VOICE_ROAMING_ENABLED"));
			selectBaseQueryColumns.add(Column.getColumn("MdNetworkInfo", "WIFI_MAC", "MdNetworkInfo.WIFI_MAC"));
			selectBaseQueryColumns.add(Column.getColumn("MdNetworkInfo", "ETHERNET_MACS", "MdNetworkInfo.ETHERNET_MACS"));
			selectBaseQueryColumns.add(Column.getColumn("MdNetworkInfo", "IS_PERSONAL_HOTSPOT_ENABLED", "MdNetworkInfo.IS_PERSONAL_HOTSPOT_ENABLED"));
			break;
		case "MdModelInfo":
			selectBaseQueryColumns.add(Column.getColumn("MdModelInfo", "MODEL_TYPE", "MdModelInfo.MODEL_TYPE"));
			selectBaseQueryColumns.add(Column.getColumn("MdModelInfo", "MODEL_NAME", "MdModelInfo.MODEL_NAME"));
			selectBaseQueryColumns.add(Column.getColumn("MdModelInfo", "PRODUCT_NAME", "MdModelInfo.PRODUCT_NAME"));
			selectBaseQueryColumns.add(Column.getColumn("MdModelInfo", "MODEL", "MdModelInfo.MODEL"));
			break;
		case "MDDeviceManagementInfo":
			selectBaseQueryColumns.add(Column.getColumn("MDDeviceManagementInfo", "MANAGEMENT_TYPE", "MDDeviceManagementInfo.MANAGEMENT_TYPE"));
			break;
		case "ManagedDeviceStatus":
			selectBaseQueryColumns.add(Column.getColumn("ManagedDeviceStatus", "STATUS_LABEL", "ManagedDeviceStatus.STATUS_LABEL"));
			break;
		case "AgentContact":
			selectBaseQueryColumns.add(Column.getColumn("AgentContact", "LAST_CONTACT_TIME", "AgentContact.LAST_CONTACT_TIME"));
			break;
		case "IOSNativeAppStatus":
			selectBaseQueryColumns.add(Column.getColumn("IOSNativeAppStatus", "RESOURCE_ID", "IOSNativeAppStatus.RESOURCE_ID"));
			selectBaseQueryColumns.add(Column.getColumn("IOSNativeAppStatus", "INSTALLATION_STATUS", "IOSNativeAppStatus.INSTALLATION_STATUS"));
			selectBaseQueryColumns.add(Column.getColumn("IOSNativeAppStatus", "INSTALLED_TIME", "IOSNativeAppStatus.INSTALLED_TIME"));
			selectBaseQueryColumns.add(Column.getColumn("IOSNativeAppStatus", "LAST_CONTACTED_TIME", "IOSNativeAppStatus.LAST_CONTACTED_TIME"));
			break;
		case "EnrollmentTemplateToRequest":
			selectBaseQueryColumns.add(Column.getColumn("EnrollmentTemplateToRequest", "ENROLLMENT_REQUEST_ID", "EnrollmentTemplateToRequest.ENROLLMENT_REQUEST_ID"));
			selectBaseQueryColumns.add(Column.getColumn("EnrollmentTemplateToRequest", "TEMPLATE_ID", "EnrollmentTemplateToRequest.TEMPLATE_ID"));
			break;
		case "EnrollmentTemplate":
			selectBaseQueryColumns.add(Column.getColumn("EnrollmentTemplate", "TEMPLATE_ID", "EnrollmentTemplate.TEMPLATE_ID"));
			selectBaseQueryColumns.add(Column.getColumn("EnrollmentTemplate", "TEMPLATE_TYPE", "EnrollmentTemplate.TEMPLATE_TYPE"));
			selectBaseQueryColumns.add(Column.getColumn("EnrollmentTemplate", "TEMPLATE_NAME", "EnrollmentTemplate.TEMPLATE_NAME"));
			break;
		case "AaaUser":
			selectBaseQueryColumns.add(Column.getColumn("AaaUser", "USER_ID", "AaaUser.USER_ID"));
			selectBaseQueryColumns.add(Column.getColumn("AaaUser", "FIRST_NAME", "AaaUser.FIRST_NAME"));
			break;
		case "EnrollmentRequestWithAuthToken":
			selectBaseQueryColumns.add(Column.getColumn("EnrollmentRequestWithAuthToken", "ENROLLMENT_REQUEST_ID", "EnrollmentRequestWithAuthToken.ENROLLMENT_REQUEST_ID"));
			break;
		case "InactiveDevicePolicyDetails":
			selectBaseQueryColumns.add(Column.getColumn("InactiveDevicePolicyDetails", "POLICY_ID", "InactiveDevicePolicyDetails.POLICY_ID"));
			selectBaseQueryColumns.add(Column.getColumn("InactiveDevicePolicyDetails", "INACTIVE_THRESHOLD", "InactiveDevicePolicyDetails.INACTIVE_THRESHOLD"));
			selectBaseQueryColumns.add(Column.getColumn("InactiveDevicePolicyDetails", "CUSTOMER_ID", "InactiveDevicePolicyDetails.CUSTOMER_ID"));
			break;
		case "EnrollmentRequestToDevice":
			selectBaseQueryColumns.add(Column.getColumn("EnrollmentRequestToDevice", "ENROLLMENT_REQUEST_ID", "EnrollmentRequestToDevice.ENROLLMENT_REQUEST_ID"));
			selectBaseQueryColumns.add(Column.getColumn("EnrollmentRequestToDevice", "MANAGED_DEVICE_ID", "EnrollmentRequestToDevice.MANAGED_DEVICE_ID"));
			break;
		case "AppleMdmProfileDetail":
			// This alias uses an underscore, "AppleMdmProfileDetail_MANAGED_APPLE_ID", unlike the
			// dotted aliases elsewhere, so code reading this column must use that exact name.
			selectBaseQueryColumns.add(Column.getColumn("AppleMdmProfileDetail", "MANAGED_APPLE_ID", "AppleMdmProfileDetail_MANAGED_APPLE_ID"));
			break;
		// The unaliased Resource table, which both queries join to ManagedDevice.
		case "Resource":
			selectBaseQueryColumns.add(Column.getColumn("Resource", "RESOURCE_ID", "Resource.RESOURCE_ID"));
			selectBaseQueryColumns.add(Column.getColumn("Resource", "NAME", "Resource.NAME"));
			selectBaseQueryColumns.add(Column.getColumn("Resource", "DB_ADDED_TIME", "Resource.DB_ADDED_TIME"));
			break;
		default:
			// A table name with no column set fails here while the query is being built, rather
			// than producing a query with silently missing columns.
			throw new IllegalStateException("Unexpected value: " + table);
		}
	}
	/**
	 * ANDs the new criterion onto any existing one so that filters accumulate; when the query has
	 * none yet, the criterion becomes its criteria.
	 */
	private void setCriteria(SelectQuery selectQuery, Criteria criteria) {

		if (selectQuery.getCriteria() != null) {
			selectQuery.setCriteria(selectQuery.getCriteria().and(criteria));
		}
		else {
			selectQuery.setCriteria(criteria);
		}
	}
	/**
	 * Tests MANAGED_STATUS against the list {2,4,5} with code 8, compares the unaliased Resource's
	 * CUSTOMER_ID, which belongs to the device, with the customer id, and tests
	 * DeviceEnrollmentToRequest.ENROLLMENT_DEVICE_ID against null with code 0. All three are ANDed
	 * onto any criteria already on the query.
	 */
	private void setEnrollmentCriteria(SelectQuery selectQuery, Long customerId) {

		Criteria managedDeviceCriteria = new Criteria(Column.getColumn("ManagedDevice", "MANAGED_STATUS"), new Integer[]{2, 4, 5}, 8); 
		Criteria customerCriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, 0);
		Criteria deviceEnrollmentRequestCri = new Criteria(Column.getColumn("DeviceEnrollmentToRequest", "ENROLLMENT_DEVICE_ID"), null, 0);
		if (selectQuery.getCriteria() != null) {
			selectQuery.setCriteria(selectQuery.getCriteria().and(managedDeviceCriteria).and(customerCriteria).and(deviceEnrollmentRequestCri));
		}
		else {
			selectQuery.setCriteria(managedDeviceCriteria.and(customerCriteria).and(deviceEnrollmentRequestCri));
		}

	}
	
	/**
	 * The superclass update runs first, and then the migration parameters are copied onto the
	 * request.
	 */
	@Override
	public void updateViewModel(ViewContext context) throws Exception {
		super.updateViewModel(context);
		updateDataMigrationDCInfo(context);
	}
	/**
	 * For each of "src_dc" and "dest_dc", an attribute already on the request is left as it is.
	 * Otherwise the SyM parameter of the same name is copied there when isStringValid accepts it,
	 * so a missing or rejected value leaves the attribute unset.
	 */
	private void updateDataMigrationDCInfo(ViewContext context) {

		// Source DC for data migration
		if (context.getRequest().getAttribute("src_dc") == null) {
			String srcDC = SyMUtil.getSyMParameter("src_dc");
			if (SyMUtil.isStringValid(srcDC)) {
				context.getRequest().setAttribute("src_dc", srcDC);
			}
		}
		// Destination DC for data migration
		if (context.getRequest().getAttribute("dest_dc") == null) {
			String destDC = SyMUtil.getSyMParameter("dest_dc");
			if (SyMUtil.isStringValid(destDC)) {
				context.getRequest().setAttribute("dest_dc", destDC);
			}
		}

	}
}
