/*
 * Builds the device list for one app group. Each row is a device's catalog entry for that app,
 * joined with the device's user, hardware, network, SIM, error and scheduled-update details, and
 * every input comes from request parameters. getSelectQuery nests a filterable inner query
 * (getBaseQuery) as the derived table "baseQuery" inside a wide outer query (getMetaQuery). It
 * passes that nested query and a flat equivalent (getReferenceQuery) to the inherited
 * rearrangeJoins, whose non-null result replaces the nested form. setCriteria adds the request
 * filters to the inner query and the search and sort to the outer one, and getSpotCriteria turns
 * search boxes into criteria over the outer query's aliases. getSelectQuery switches the
 * thread-local customer filter off and postModelFetch switches it back on, so the two calls form a
 * pair on the same thread.
 */
package com.adventnet.sym.webclient.mdm.config;

import com.adventnet.client.components.table.TableViewState;
import com.adventnet.client.components.table.web.TableUtil;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.mdm.apps.AppsUtil;
import com.adventnet.sym.server.mdm.util.MDMStringUtils;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.mdm.scalability.metaqueryfw.MDMMetaQueryVRAction;
import com.me.mdm.server.apps.appupdatepolicy.constants.AppUpdatePolicyConstants;
import com.me.mdm.server.apps.multiversion.AppVersionDBUtil;
import com.me.mdm.server.util.MDMFeatureParamsHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * The query methods read their inputs straight from the servlet request. getBaseQuery always
 * parses appGroupId. getMetaQuery always parses packageId. getReferenceQuery parses both.
 * setCriteria and postModelFetch parse releaseLabelId and packageId. A missing or non-numeric
 * value makes Long.parseLong throw NumberFormatException. That exception propagates out of the
 * query builders, and setCriteria and postModelFetch catch and log it.
 */
public class AppDeviceViewTRAction extends MDMMetaQueryVRAction {
	/**
	 * Used only by setCriteria and postModelFetch. Both log at SEVERE and swallow the exception
	 * instead of rethrowing it, so a failed filter or flag lookup does not stop the view from
	 * rendering.
	 */
	Logger logger = Logger.getLogger(AppDeviceViewTRAction.class.getName());

	/**
	 * Builds the inner query first, because the outer query is built on top of it as a derived
	 * table. It then builds the reference query from the same request, independently of the other
	 * two. customViewId is not read here; the request parameters alone decide the query's shape.
	 */
	@Override
	public SelectQuery getSelectQuery(Object customViewId, ViewContext viewCtx) throws Exception {
		// The customer filter stays off on this thread until postModelFetch sets it back to
		// "false". If a fetch never reaches postModelFetch, the thread keeps skipping the customer
		// filter for whatever runs on it next.
		CustomerInfoThreadLocal.setSkipCustomerFilter("true");
		SelectQuery metaQuery = null;
		SelectQuery baseQuery = getBaseQuery(viewCtx);
		// The name "baseQuery" is also hard-coded in getMetaQuery's select list, where every base
		// column is read as new Column("baseQuery", ...). Renaming this derived table without
		// changing those references leaves the outer columns pointing at a table that does not
		// exist.
		DerivedTable derivedTable = new DerivedTable("baseQuery", baseQuery);
		metaQuery = getMetaQuery(derivedTable, viewCtx);

		SelectQuery referenceQuery = getReferenceQuery(viewCtx);
		// rearrangeJoins is inherited and gets both the nested form and the flat form. A null
		// return keeps the nested base/meta query as the query to run. A non-null return is used
		// in its place.
		SelectQuery interChangedQuery = rearrangeJoins(metaQuery, referenceQuery, viewCtx);
		if (interChangedQuery != null) {
			metaQuery = interChangedQuery;
		}
		return metaQuery;
	}

	/**
	 * Builds the inner query that holds every table setCriteria filters on, so the filters narrow
	 * catalog rows before the wide display joins in getMetaQuery run. Each selected column gets an
	 * alias of the form "Table.COLUMN". Those alias strings become the column names of the
	 * "baseQuery" derived table, so an alias changed here must also be changed wherever
	 * getMetaQuery reads it.
	 */
	@Override
	protected SelectQuery getBaseQuery(ViewContext viewCtx) throws Exception {
		HttpServletRequest request = viewCtx.getRequest();
		String groupIdStr = request.getParameter("groupId");
		String businessStoreIdStr = request.getParameter("businessstore_id");
		String packageIdStr = request.getParameter("packageId");
		String installedIn = request.getParameter("installedIn");
		String showYetToUpdate = request.getParameter("showYetToUpdate");
		String showScheduled = request.getParameter("showScheduled");
		String appGroupIdStr = request.getParameter("appGroupId");

		// True only for a concrete scope value. A null value, "-1" or "all" (in any case) means no
		// scope filter. In that case the scope table is left out here and getMetaQuery joins it
		// instead. For example, installedIn=1 gives true and installedIn=ALL gives false.
		boolean isScopeCriteriaApplicable = ((installedIn != null) && !installedIn.equals("-1")
				&& !installedIn.equalsIgnoreCase("all"));

		// && binds tighter than ||, so this reads as (showYetToUpdate is "true") or (showScheduled
		// is "true"), each compared case-insensitively. Both of those filters in setCriteria test
		// MdAppCatalogToResourceExtn.IS_UPDATE_AVAILABLE, so that table has to be joined here
		// whenever either one is on.
		boolean isCatalogExtnRequired = (showYetToUpdate != null) && showYetToUpdate.equalsIgnoreCase("true")
				|| (showScheduled != null) && showScheduled.equalsIgnoreCase("true");
		// Parsed with no null check. A request without appGroupId throws NumberFormatException out
		// of getSelectQuery before any query is built.
		Long appGroupId = Long.parseLong(appGroupIdStr);
		// Narrows the catalog to the one app group and wraps it as a derived table under the
		// catalog's own table name. Later joins and criteria written against
		// "MdAppCatalogToResource" therefore resolve to this narrowed row set. Only the nine
		// columns selected below are visible through it. STATUS and APPROVED_VERSION_STATUS are
		// among them because setCriteria filters on both.
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("MdAppCatalogToResource"));
		selectQuery.setCriteria(
				new Criteria(Column.getColumn("MdAppCatalogToResource", "APP_GROUP_ID"), appGroupId, 0));
		selectQuery.addSelectColumn(new Column("MdAppCatalogToResource", "RESOURCE_ID"));
		selectQuery.addSelectColumn(new Column("MdAppCatalogToResource", "APP_GROUP_ID"));
		selectQuery.addSelectColumn(new Column("MdAppCatalogToResource", "INSTALLED_APP_ID"));
		selectQuery.addSelectColumn(new Column("MdAppCatalogToResource", "PUBLISHED_APP_ID"));
		selectQuery.addSelectColumn(new Column("MdAppCatalogToResource", "APPROVED_APP_ID"));
		selectQuery.addSelectColumn(new Column("MdAppCatalogToResource", "STATUS"));
		selectQuery.addSelectColumn(new Column("MdAppCatalogToResource", "REMARKS"));
		selectQuery.addSelectColumn(new Column("MdAppCatalogToResource", "UPDATED_AT"));
		selectQuery.addSelectColumn(new Column("MdAppCatalogToResource", "APPROVED_VERSION_STATUS"));
		DerivedTable catalogDT = new DerivedTable("MdAppCatalogToResource", selectQuery);

		// The inner query starts from the narrowed catalog. Joins below that pass catalogDT as the
		// left side join against its selected columns, such as APPROVED_APP_ID and RESOURCE_ID.
		SelectQuery baseQuery = new SelectQueryImpl(catalogDT);

		// join approved app details
		baseQuery.addJoin(new Join(catalogDT, Table.getTable("MdAppDetails", "ApprovedAppDetails"),
				new String[] { "APPROVED_APP_ID" }, new String[] { "APP_ID" }, 2));
		// The approved app's collection leads to AppGroupToCollection under the alias
		// AppGroupCollnHistory, which is the table setCriteria filters by RELEASE_LABEL_ID. This
		// chain is joined unconditionally because setCriteria always adds the release-label
		// criterion.
		baseQuery.addJoin(new Join("MdAppDetails", "MdAppToCollection", new String[] { "APP_ID" },
				new String[] { "APP_ID" }, "ApprovedAppDetails", "ApprovedAppColln", 2));
		baseQuery.addJoin(new Join("MdAppToCollection", "AppGroupToCollection", new String[] { "COLLECTION_ID" },
				new String[] { "COLLECTION_ID" }, "ApprovedAppColln", "AppGroupCollnHistory", 2));

		// join managed device table
		baseQuery.addJoin(new Join(catalogDT, Table.getTable("ManagedDevice"), new String[] { "RESOURCE_ID" },
				new String[] { "RESOURCE_ID" }, 2));

		// join mdcatalog to resource scope table
		if (isScopeCriteriaApplicable) {
			// Joined with type 1, while the tables every row must have are joined with type 2. It
			// is joined only when a scope filter will be applied, and its SCOPE column is exposed
			// to the outer query in the matching branch of the select list below.
			baseQuery.addJoin(new Join(catalogDT, Table.getTable("MdAppCatalogToResourceScope"),
					new String[] { "RESOURCE_ID", "APP_GROUP_ID" }, new String[] { "RESOURCE_ID", "APP_GROUP_ID" },
					1));
		}

		// join resource extn table
		if (isCatalogExtnRequired) {
			// Joined only when one of the update-availability filters is on. Its
			// IS_UPDATE_AVAILABLE column is exposed below under the same condition, and
			// getMetaQuery joins the table itself in the opposite case.
			baseQuery.addJoin(new Join(catalogDT, Table.getTable("MdAppCatalogToResourceExtn"),
					new String[] { "RESOURCE_ID", "APP_GROUP_ID" }, new String[] { "RESOURCE_ID", "APP_GROUP_ID" },
					1));
		}

		// join package to app group table
		baseQuery.addJoin(new Join(catalogDT, Table.getTable("MdPackageToAppGroup"), new String[] { "APP_GROUP_ID" },
				new String[] { "APP_GROUP_ID" }, 2));

		// A groupId that is null or "all" means no group filter. setCriteria restricts
		// CustomGroupMemberRel.GROUP_RESOURCE_ID under this same test, so this join exists
		// whenever that criterion is added. The catalog side is named by the table-name string
		// rather than by catalogDT.
		if (groupIdStr != null && !groupIdStr.equals("all")) {
			baseQuery.addJoin(new Join("MdAppCatalogToResource", "CustomGroupMemberRel", new String[] { "RESOURCE_ID" },
					new String[] { "MEMBER_RESOURCE_ID" }, 2));
		}
		// Only a request that names a business store restricts devices by deployment
		// configuration. packageId is parsed here as well, and the package's profile is looked up
		// for the current customer from CustomerInfoUtil. These feed the two nested subqueries
		// built next.
		if (businessStoreIdStr != null) {
			Long businessStoreId = Long.parseLong(businessStoreIdStr);
			Long packageId = Long.parseLong(packageIdStr);
			Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
			Long profileId = AppsUtil.getInstance().getProfileIdForPackage(packageId, customerId);

			// m1: among deployment-config rows for this business store and profile, one row per
			// profile and resource with the latest ADDED_TIME. For example, resource 10 with rows
			// added at 100 and 200 gives (10, profile, 200). The column aliases carry the "m1."
			// prefix that the join below uses to address them.
			SelectQuery latestDeploymentConfig = new SelectQueryImpl(Table.getTable("MDMResourceToDeploymentConfigs"));

			Criteria businessStoreCriteria = new Criteria(
					new Column("MDMResourceToDeploymentConfigs", "BUSINESSSTORE_ID"), businessStoreId, 0);

			Criteria profileCriteria = new Criteria(new Column("MDMResourceToDeploymentConfigs", "PROFILE_ID"),
					profileId, 0);
			latestDeploymentConfig.setCriteria(businessStoreCriteria.and(profileCriteria));

			List<Column> groupByColumns = new ArrayList<Column>();
			groupByColumns.add(new Column("MDMResourceToDeploymentConfigs", "PROFILE_ID"));
			groupByColumns.add(new Column("MDMResourceToDeploymentConfigs", "RESOURCE_ID"));
			latestDeploymentConfig.setGroupByClause(new GroupByClause(groupByColumns));

			List<Column> latesDepConfigSelCol = new ArrayList<Column>();

			latesDepConfigSelCol.add(new Column("MDMResourceToDeploymentConfigs", "RESOURCE_ID", "m1.resource_id"));
			latesDepConfigSelCol.add(new Column("MDMResourceToDeploymentConfigs", "PROFILE_ID", "m1.profile_id"));

			Column maxAddedTimeCol = new Column("MDMResourceToDeploymentConfigs", "ADDED_TIME").maximum();
			maxAddedTimeCol.setColumnAlias("m1.added_time");
			latesDepConfigSelCol.add(maxAddedTimeCol);
			latestDeploymentConfig.addSelectColumns(latesDepConfigSelCol);
			DerivedTable earlyDeploymentConfigDT = new DerivedTable("m1", latestDeploymentConfig);

			SelectQuery depConfigQuery = new SelectQueryImpl(Table.getTable("MDMResourceToDeploymentConfigs"));
			// m2 joins the config table back to m1 on resource, profile and that maximum time, so
			// only the latest row per resource and profile remains; in the m1 example, that is the
			// row added at 200. The selected resource, profile and business store columns are
			// aliased with an "m2." prefix.
			depConfigQuery.addJoin(new Join(Table.getTable("MDMResourceToDeploymentConfigs"), earlyDeploymentConfigDT,
					new String[] { "RESOURCE_ID", "PROFILE_ID", "ADDED_TIME" },
					new String[] { "m1.resource_id", "m1.profile_id", "m1.added_time" }, 2));

			List<Column> depSelCols = new ArrayList<Column>();
			depSelCols.add(new Column("MDMResourceToDeploymentConfigs", "RESOURCE_ID", "m2.resource_id"));
			depSelCols.add(new Column("MDMResourceToDeploymentConfigs", "PROFILE_ID", "m2.profile_id"));
			depSelCols.add(new Column("MDMResourceToDeploymentConfigs", "BUSINESSSTORE_ID", "m2.businessstore_id"));
			depConfigQuery.addSelectColumns(depSelCols);
			DerivedTable deploymentConfigDT = new DerivedTable("m2", depConfigQuery);
			// No m2 column is added to the base select list. This join only relates each catalog
			// row to the latest deployment config for its resource.
			baseQuery.addJoin(new Join(catalogDT, deploymentConfigDT, new String[] { "RESOURCE_ID" },
					new String[] { "m2.resource_id" }, 2));
		}

		// These aliases are the column names the outer query uses on "baseQuery". For example,
		// getMetaQuery joins PublishedAppDetails on "MdAppCatalogToResource.PUBLISHED_APP_ID", and
		// setCriteria's search and sort act on the outer aliases built from them.
		List<Column> selectColumns = new ArrayList<>();
		selectColumns.add(new Column(catalogDT.getTableAlias(), "REMARKS", "MdAppCatalogToResource.REMARKS"));
		selectColumns.add(
				new Column(catalogDT.getTableAlias(), "INSTALLED_APP_ID", "MdAppCatalogToResource.INSTALLED_APP_ID"));
		selectColumns.add(
				new Column(catalogDT.getTableAlias(), "PUBLISHED_APP_ID", "MdAppCatalogToResource.PUBLISHED_APP_ID"));
		selectColumns.add(
				new Column(catalogDT.getTableAlias(), "APPROVED_APP_ID", "MdAppCatalogToResource.APPROVED_APP_ID"));
		selectColumns.add(new Column(catalogDT.getTableAlias(), "APP_GROUP_ID", "MdAppCatalogToResource.APP_GROUP_ID"));
		selectColumns.add(new Column(catalogDT.getTableAlias(), "RESOURCE_ID", "MdAppCatalogToResource.RESOURCE_ID"));
		selectColumns.add(new Column(catalogDT.getTableAlias(), "UPDATED_AT", "MdAppCatalogToResource.UPDATED_AT"));
		selectColumns.add(new Column(catalogDT.getTableAlias(), "STATUS", "MdAppCatalogToResource.STATUS"));
		selectColumns.add(new Column(catalogDT.getTableAlias(), "APPROVED_VERSION_STATUS",
				"MdAppCatalogToResource.APPROVED_VERSION_STATUS"));
		// ApprovedAppDetails is the MdAppDetails alias joined through APPROVED_APP_ID. Its version
		// is read in the base so the approved app's row is not joined a second time in the outer
		// query.
		selectColumns.add(new Column("ApprovedAppDetails", "APP_VERSION", "ApprovedAppDetails.APP_VERSION"));
		selectColumns.add(new Column("ManagedDevice", "RESOURCE_ID", "ManagedDevice.RESOURCE_ID"));
		selectColumns.add(new Column("ManagedDevice", "PLATFORM_TYPE", "ManagedDevice.PLATFORM_TYPE"));
		selectColumns.add(new Column("ManagedDevice", "AGENT_TYPE", "ManagedDevice.AGENT_TYPE"));
		selectColumns.add(new Column("ManagedDevice", "UDID", "ManagedDevice.UDID"));
		selectColumns.add(new Column("ManagedDevice", "REGISTERED_TIME", "ManagedDevice.REGISTERED_TIME"));
		selectColumns.add(new Column("ManagedDevice", "AGENT_VERSION", "ManagedDevice.AGENT_VERSION"));
		selectColumns.add(new Column("ManagedDevice", "MANAGED_STATUS", "ManagedDevice.MANAGED_STATUS"));

		// SCOPE is selected only when the scope table is joined above. getMetaQuery reads
		// baseQuery's "MdAppCatalogToResourceScope.SCOPE" in exactly this case and otherwise joins
		// the table itself, so the outer query always has one SCOPE column.
		if (isScopeCriteriaApplicable) {
			selectColumns
					.add(new Column("MdAppCatalogToResourceScope", "SCOPE", "MdAppCatalogToResourceScope.SCOPE"));
		}

		// IS_UPDATE_AVAILABLE follows the same split as SCOPE. getMetaQuery's
		// isCatalogExtnRequired is the negation of this flag, so exactly one of the two queries
		// supplies the column.
		if (isCatalogExtnRequired) {
			selectColumns.add(new Column("MdAppCatalogToResourceExtn", "IS_UPDATE_AVAILABLE",
					"MdAppCatalogToResourceExtn.IS_UPDATE_AVAILABLE"));
		}

		// getMetaQuery's package branch joins the schedule table on this
		// "MdPackageToAppGroup.PACKAGE_ID" alias, so the column has to stay in the base select
		// list.
		selectColumns.add(new Column("MdPackageToAppGroup", "PACKAGE_ID", "MdPackageToAppGroup.PACKAGE_ID"));

		baseQuery.addSelectColumns(selectColumns);

		// Restricts devices to MANAGED_STATUS 2. Filters added later through the private
		// setCriteria(SelectQuery, Criteria) helper are ANDed onto this one rather than replacing
		// it.
		Criteria managedDeviceCriteria = new Criteria(Column.getColumn("ManagedDevice", "MANAGED_STATUS"),
				2, 0);
		baseQuery.setCriteria(managedDeviceCriteria);
		return baseQuery;
	}

	/**
	 * Builds the outer query over the base derived table and adds the tables used only for
	 * display. Their joins apply to rows the inner query has already narrowed. Base columns are
	 * addressed by their "Table.COLUMN" alias strings on baseQueryDtab. The select list at the end
	 * repeats the hard-coded name "baseQuery", which must equal the name given to the derived
	 * table in getSelectQuery.
	 */
	@Override
	protected SelectQuery getMetaQuery(DerivedTable baseQueryDtab, ViewContext viewContext) {
		HttpServletRequest request = viewContext.getRequest();
		String isAFWStr = request.getParameter("isAFW");
		String packageIdStr = request.getParameter("packageId");
		// Parsed unconditionally, even though only the package-based schedule branch uses it. A
		// missing packageId throws here for AFW requests as well.
		Long packageId = Long.parseLong(packageIdStr);
		String installedIn = request.getParameter("installedIn");
		String showYetToUpdate = request.getParameter("showYetToUpdate");
		String showScheduled = request.getParameter("showScheduled");

		// The logical complement of isScopeCriteriaApplicable in getBaseQuery, so exactly one of
		// the two queries joins MdAppCatalogToResourceScope. installedIn=all makes this true and
		// the scope table is joined here. installedIn=1 makes it false and SCOPE comes from the
		// base.
		boolean isCatalogScopeTableRequired = (installedIn == null) || installedIn.equals("-1")
				|| installedIn.equalsIgnoreCase("all");

		// By De Morgan's law this is the negation of getBaseQuery's isCatalogExtnRequired. It is
		// true when neither showYetToUpdate nor showScheduled is "true", and then the extn table
		// is joined here because the base did not join it.
		boolean isCatalogExtnRequired = ((showYetToUpdate == null) || !showYetToUpdate.equalsIgnoreCase("true"))
				&& ((showScheduled == null) || !showScheduled.equalsIgnoreCase("true"));
		SelectQuery metaQuery = new SelectQueryImpl(baseQueryDtab);

		// MdAppDetails appears under three aliases: PublishedAppDetails here, InstalledAppDetails
		// below, and ApprovedAppDetails inside the base. Each role's version columns therefore
		// stay separate. The collection join that follows hangs off PublishedAppDetails and keeps
		// the plain name MdAppToCollection.
		Join publishedAppJoin = new Join(baseQueryDtab, Table.getTable("MdAppDetails", "PublishedAppDetails"),
				new String[] { "MdAppCatalogToResource.PUBLISHED_APP_ID" }, new String[] { "APP_ID" }, 2);
		metaQuery.addJoin(publishedAppJoin);

		// join app collection
		metaQuery.addJoin(new Join("MdAppDetails", "MdAppToCollection", new String[] { "APP_ID" },
				new String[] { "APP_ID" }, "PublishedAppDetails", "MdAppToCollection", 2));

		// join managed device extn table
		metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("ManagedDeviceExtn"),
				new String[] { "ManagedDevice.RESOURCE_ID" }, new String[] { "MANAGED_DEVICE_ID" }, 1));

		// join device resource
		metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("Resource"),
				new String[] { "ManagedDevice.RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));

		// join Managed user to device
		metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("ManagedUserToDevice"),
				new String[] { "ManagedDevice.RESOURCE_ID" }, new String[] { "MANAGED_DEVICE_ID" }, 2));

		// join managed user
		metaQuery.addJoin(new Join("ManagedUserToDevice", "ManagedUser", new String[] { "MANAGED_USER_ID" },
				new String[] { "MANAGED_USER_ID" }, 2));
		// Resource is joined twice. The plain Resource is the device. This one, aliased
		// UserResource, is the managed user, whose NAME, DB_ADDED_TIME and CUSTOMER_ID are
		// selected below.
		metaQuery.addJoin(new Join("ManagedUser", "Resource", new String[] { "MANAGED_USER_ID" },
				new String[] { "RESOURCE_ID" }, "ManagedUser", "UserResource", 2));

		// join device info
		metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("MdDeviceInfo"),
				new String[] { "ManagedDevice.RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 1));

		// join model info
		metaQuery.addJoin(new Join("MdDeviceInfo", "MdModelInfo", new String[] { "MODEL_ID" },
				new String[] { "MODEL_ID" }, 1));

		// join mdnetworkinfo
		metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("MdNetworkInfo"),
				new String[] { "ManagedDevice.RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 1));

		// join mdSecurityinfo
		metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("MdSecurityInfo"),
				new String[] { "ManagedDevice.RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 1));

		// join MDSIMInfo
		Criteria simCriteria = new Criteria(Column.getColumn("MdDeviceInfo", "IMEI"),
				Column.getColumn("MdSIMInfo", "IMEI"), 0)
						.and(new Criteria(Column.getColumn("MdSIMInfo", "SLOT"), 1, 0))
						.and(new Criteria(Column.getColumn("MdDeviceInfo", "RESOURCE_ID"),
								Column.getColumn("MdSIMInfo", "RESOURCE_ID"), 0));
		// The SIM row must match the device's IMEI and resource and be in slot 1. Without the slot
		// condition, a device with SIM rows in more than one slot would appear once per slot. The
		// join is type 1, so a device with no matching SIM row is still listed.
		metaQuery.addJoin(new Join("MdDeviceInfo", "MdSIMInfo", simCriteria, 1));

		// join AgentContact
		metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("AgentContact"),
				new String[] { "ManagedDevice.RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 1));

		// join installed app version
		metaQuery.addJoin(
				new Join(baseQueryDtab, Table.getTable("MdAppDetails", "InstalledAppDetails"),
						new String[] { "MdAppCatalogToResource.INSTALLED_APP_ID" }, new String[] { "APP_ID" }, 1));

		// join error codes
		Criteria errorCodeCriteria = new Criteria(
				Column.getColumn(baseQueryDtab.getTableAlias(), "MdAppCatalogToResource.RESOURCE_ID"),
				Column.getColumn("MDMCollnToResErrorCode", "RESOURCE_ID"), 0)
						.and(new Criteria(Column.getColumn("MdAppToCollection", "COLLECTION_ID"),
								Column.getColumn("MDMCollnToResErrorCode", "COLLECTION_ID"), 0));

		// The error-code criterion needs both the device, taken from baseQuery's catalog
		// RESOURCE_ID alias, and the published app's collection from MdAppToCollection. It
		// therefore depends on the collection join above, and ErrorCodeToKBUrl then hangs off the
		// matched ERROR_CODE.
		metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("MDMCollnToResErrorCode"), errorCodeCriteria, 1));
		metaQuery.addJoin(new Join("MDMCollnToResErrorCode", "ErrorCodeToKBUrl", new String[] { "ERROR_CODE" },
				new String[] { "ERROR_CODE" }, 1));

		// join resource extn
		if (isCatalogExtnRequired) {
			// Supplies IS_UPDATE_AVAILABLE only when the base has not already joined the extn
			// table, matching the select branch near the end of this method.
			metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("MdAppCatalogToResourceExtn"),
					new String[] { "MdAppCatalogToResource.RESOURCE_ID", "MdAppCatalogToResource.APP_GROUP_ID" },
					new String[] { "RESOURCE_ID", "APP_GROUP_ID" }, 1));
		}

		// join resource scope table
		if (isCatalogScopeTableRequired) {
			// Supplies SCOPE only when the base skipped the scope table. It is joined on both the
			// resource and the app group from the base's alias columns.
			metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("MdAppCatalogToResourceScope"),
					new String[] { "MdAppCatalogToResource.RESOURCE_ID", "MdAppCatalogToResource.APP_GROUP_ID" },
					new String[] { "RESOURCE_ID", "APP_GROUP_ID" }, 1));
		}

		// Set in exactly one of the two branches below and then used as the start of the Profile
		// join chain. Both branches name the derived table APP_UPDATE_POLICY and give it a
		// profile_id column, which that chain joins on.
		DerivedTable scheduleWindowTimeTable = null;
		// If isAFW is missing, empty or anything Boolean.parseBoolean does not read as true, the
		// package-based schedule branch in the else part is used.
		if (!MDMStringUtils.isEmpty(isAFWStr) && Boolean.parseBoolean(isAFWStr)) {
			// First pass, one row per resource: the earliest WINDOW_START_TIME among non-deleted
			// recent profiles whose update config has a deployment window template. It is exposed
			// as next_execution_time with data type INTEGER.
			SelectQuery firstWindowSubQuery = new SelectQueryImpl(Table.getTable("RecentProfileForResource"));
			firstWindowSubQuery.addJoin(new Join("RecentProfileForResource", "AutoAppUpdateConfigToCollection",
					new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, 2));
			firstWindowSubQuery.addJoin(
					new Join("AutoAppUpdateConfigToCollection", "DeploymentWindowTemplate",
							new String[] { "DEPLOYMENT_TEMPLATE_ID" }, new String[] { "DEPLOYMENT_TEMPLATE_ID" }, 2));
			firstWindowSubQuery.setCriteria(new Criteria(new Column("RecentProfileForResource", "MARKED_FOR_DELETE"),
					false, 0));
			List<Column> groupByList = new ArrayList<Column>();
			Collections.addAll(groupByList, new Column("RecentProfileForResource", "RESOURCE_ID"));

			GroupByClause groupByClause = new GroupByClause(groupByList);
			firstWindowSubQuery.setGroupByClause(groupByClause);

			firstWindowSubQuery.addSelectColumn(new Column("RecentProfileForResource", "RESOURCE_ID"));
			Column earlyWindow = new Column("DeploymentWindowTemplate", "WINDOW_START_TIME").minimum();
			earlyWindow.setColumnAlias("next_execution_time");
			earlyWindow.setDataType("INTEGER");
			firstWindowSubQuery.addSelectColumn(earlyWindow);
			DerivedTable nextWindowSubQuery = new DerivedTable("NEXT_EXECUTION_TIME_TABLE", firstWindowSubQuery);

			SelectQuery resourceToEarlyWindowSubQuery = new SelectQueryImpl(
					Table.getTable("RecentProfileForResource"));
			resourceToEarlyWindowSubQuery.addJoin(new Join("RecentProfileForResource", "AutoAppUpdateConfigToCollection",
					new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, 2));
			resourceToEarlyWindowSubQuery.addJoin(
					new Join("AutoAppUpdateConfigToCollection", "DeploymentWindowTemplate",
							new String[] { "DEPLOYMENT_TEMPLATE_ID" }, new String[] { "DEPLOYMENT_TEMPLATE_ID" }, 2));

			// The second pass joins the templates back to that minimum on resource and start time,
			// keeping only profiles whose window starts earliest. The criteria name the first pass
			// by its derived-table name NEXT_EXECUTION_TIME_TABLE.
			Criteria resourceCriteria = new Criteria(new Column("RecentProfileForResource", "RESOURCE_ID"),
					new Column("NEXT_EXECUTION_TIME_TABLE", "RESOURCE_ID"), 0);
			Criteria windowTimeCriteria = new Criteria(
					new Column("DeploymentWindowTemplate", "WINDOW_START_TIME"),
					new Column("NEXT_EXECUTION_TIME_TABLE", "next_execution_time"), 0);
			resourceToEarlyWindowSubQuery.addJoin(new Join(Table.getTable("DeploymentWindowTemplate"),
					nextWindowSubQuery, resourceCriteria.and(windowTimeCriteria), 2));

			// Grouping by resource and minimum time with MAX(PROFILE_ID) leaves one profile per
			// resource. For example, profiles 30, 31 and 32 starting at 120, 60 and 60 give a
			// minimum of 60 and then profile 32.
			List<Column> groupByColumns = new ArrayList<Column>();
			groupByColumns.add(new Column("RecentProfileForResource", "RESOURCE_ID"));
			groupByColumns.add(new Column("NEXT_EXECUTION_TIME_TABLE", "next_execution_time"));
			resourceToEarlyWindowSubQuery.setGroupByClause(new GroupByClause(groupByColumns));

			resourceToEarlyWindowSubQuery.setCriteria(new Criteria(
					new Column("RecentProfileForResource", "MARKED_FOR_DELETE"), false, 0));

			// The alias "APP_UPDATE_POLICY.RESOURCE_ID" becomes this subquery's column name and is
			// the exact string used on the right side of the join below.
			resourceToEarlyWindowSubQuery.addSelectColumn(new Column("RecentProfileForResource", "RESOURCE_ID",
					"APP_UPDATE_POLICY.RESOURCE_ID"));
			Column maxProfileIdColumn = new Column("RecentProfileForResource", "PROFILE_ID");
			maxProfileIdColumn = maxProfileIdColumn.maximum();
			maxProfileIdColumn.setColumnAlias("profile_id");
			resourceToEarlyWindowSubQuery.addSelectColumn(maxProfileIdColumn);

			resourceToEarlyWindowSubQuery
					.addSelectColumn(new Column("NEXT_EXECUTION_TIME_TABLE", "next_execution_time"));

			scheduleWindowTimeTable = new DerivedTable("APP_UPDATE_POLICY", resourceToEarlyWindowSubQuery);
			// A type 1 join on resource alone. Unlike the package branch, this branch does not
			// restrict schedules to packageId, so a device's earliest window comes from any of its
			// update policies.
			metaQuery.addJoin(new Join(baseQueryDtab, scheduleWindowTimeTable,
					new String[] { "MdAppCatalogToResource.RESOURCE_ID" },
					new String[] { "APP_UPDATE_POLICY.RESOURCE_ID" }, 1));
		} else {
			// Package branch, first pass: for each resource and package, the earliest
			// ScheduleRepository.NEXT_EXECUTION_TIME over update policies whose package list
			// includes packageId with the INCLUDE exclusion type.
			SelectQuery nextWindowSubQuery = new SelectQueryImpl(Table.getTable("RecentProfileForResource"));
			nextWindowSubQuery.addJoin(new Join("RecentProfileForResource", "AutoAppUpdateConfigToCollection",
					new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, 2));
			nextWindowSubQuery.addJoin(new Join("AutoAppUpdateConfigToCollection", "AutoAppUpdatePackageList",
					new String[] { "APP_UPDATE_CONF_ID" }, new String[] { "APP_UPDATE_CONF_ID" }, 2));
			nextWindowSubQuery
					.addJoin(new Join("AutoAppUpdateConfigToCollection", "AppUpdatePolicyCollnToScheduleRepo",
							new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, 2));
			nextWindowSubQuery.addJoin(new Join("AppUpdatePolicyCollnToScheduleRepo", "ScheduleRepository",
					new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, 2));

			Criteria packageCriteria = new Criteria(Column.getColumn("AutoAppUpdatePackageList", "PACKAGE_ID"),
					packageId, 0);
			Criteria exclusionTypeCriteria = new Criteria(
					Column.getColumn("AutoAppUpdatePackageList", "EXCLUSION_TYPE"),
					AppUpdatePolicyConstants.ExclusionType.INCLUDE, 0);
			nextWindowSubQuery.setCriteria(packageCriteria.and(exclusionTypeCriteria));

			List<Column> groupByColumn = new ArrayList<Column>();
			groupByColumn.add(new Column("RecentProfileForResource", "RESOURCE_ID"));
			groupByColumn.add(new Column("AutoAppUpdatePackageList", "PACKAGE_ID"));
			nextWindowSubQuery.setGroupByClause(new GroupByClause(groupByColumn));

			List<Column> selectColumns = new ArrayList<Column>();
			selectColumns.add(new Column("RecentProfileForResource", "RESOURCE_ID"));
			selectColumns.add(new Column("AutoAppUpdatePackageList", "PACKAGE_ID"));

			Column minTimeColumn = new Column("ScheduleRepository", "NEXT_EXECUTION_TIME").minimum();
			minTimeColumn.setColumnAlias("next_execution_time");
			selectColumns.add(minTimeColumn);
			nextWindowSubQuery.addSelectColumns(selectColumns);

			DerivedTable nextWindowSubQueryTable = new DerivedTable("NEXT_EXECUTION_TIME_TABLE", nextWindowSubQuery);

			// The second pass rebuilds the same join chain so that each profile's schedule rows
			// can be compared against the first pass's minimum.
			SelectQuery earlyWindowSubQuery = new SelectQueryImpl(Table.getTable("RecentProfileForResource"));
			earlyWindowSubQuery.addJoin(new Join("RecentProfileForResource", "AutoAppUpdateConfigToCollection",
					new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, 2));
			earlyWindowSubQuery.addJoin(new Join("AutoAppUpdateConfigToCollection", "AutoAppUpdatePackageList",
					new String[] { "APP_UPDATE_CONF_ID" }, new String[] { "APP_UPDATE_CONF_ID" }, 2));
			earlyWindowSubQuery.addJoin(new Join("AutoAppUpdateConfigToCollection", "AppUpdatePolicyCollnToScheduleRepo",
					new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, 2));
			earlyWindowSubQuery.addJoin(new Join("AppUpdatePolicyCollnToScheduleRepo", "ScheduleRepository",
					new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, 2));

			Criteria resourceCriteria = new Criteria(
					Column.getColumn(nextWindowSubQueryTable.getTableAlias(), "RESOURCE_ID"),
					Column.getColumn("RecentProfileForResource", "RESOURCE_ID"), 0);
			Criteria packageJoinCriteria = new Criteria(
					Column.getColumn(nextWindowSubQueryTable.getTableAlias(), "PACKAGE_ID"),
					Column.getColumn("AutoAppUpdatePackageList", "PACKAGE_ID"), 0);
			Criteria nextWindowCriteria = new Criteria(
					Column.getColumn(nextWindowSubQueryTable.getTableAlias(), "next_execution_time"),
					Column.getColumn("ScheduleRepository", "NEXT_EXECUTION_TIME"), 0);
			// Re-joining on resource, package and execution time keeps only the schedules due at
			// the earliest time. The package match against the first pass also limits these rows
			// to packageId.
			earlyWindowSubQuery.addJoin(new Join(Table.getTable("ScheduleRepository"), nextWindowSubQueryTable,
					resourceCriteria.and(packageJoinCriteria).and(nextWindowCriteria), 2));

			// MAX(PROFILE_ID) picks one profile among ties, and MIN(next_execution_time) returns
			// the single value the group already has. For example, resource 7 with profiles 40 and
			// 41 due at 500 and profile 42 due at 900 gives (7, package, 500, 41).
			List<Column> groupByColumns = new ArrayList<Column>();
			groupByColumns.add(new Column("RecentProfileForResource", "RESOURCE_ID"));
			groupByColumns.add(new Column("AutoAppUpdatePackageList", "PACKAGE_ID"));
			groupByColumns.add(new Column("ScheduleRepository", "NEXT_EXECUTION_TIME"));
			earlyWindowSubQuery.setGroupByClause(new GroupByClause(groupByColumns));

			List<Column> finalSelectColumns = new ArrayList<Column>();
			finalSelectColumns.add(new Column("RecentProfileForResource", "RESOURCE_ID"));
			finalSelectColumns.add(new Column("AutoAppUpdatePackageList", "PACKAGE_ID"));

			Column minNextWindowCol = new Column(nextWindowSubQueryTable.getTableAlias(), "next_execution_time")
					.minimum();
			minNextWindowCol.setColumnAlias("next_execution_time");
			finalSelectColumns.add(minNextWindowCol);

			Column maxProfile = new Column("RecentProfileForResource", "PROFILE_ID").maximum();
			maxProfile.setColumnAlias("profile_id");
			finalSelectColumns.add(maxProfile);
			earlyWindowSubQuery.addSelectColumns(finalSelectColumns);

			scheduleWindowTimeTable = new DerivedTable("APP_UPDATE_POLICY", earlyWindowSubQuery);
			// Matches on both resource and package, using the base's
			// "MdAppCatalogToResource.RESOURCE_ID" and "MdPackageToAppGroup.PACKAGE_ID" aliases. A
			// device's schedule row therefore attaches only for this app's package, with a type 1
			// join.
			Criteria windowResourceCriteria = new Criteria(
					new Column(baseQueryDtab.getTableAlias(), "MdAppCatalogToResource.RESOURCE_ID"),
					new Column(scheduleWindowTimeTable.getTableAlias(), "RESOURCE_ID"), 0);
			Criteria windowPackageCriteria = new Criteria(
					new Column(baseQueryDtab.getTableAlias(), "MdPackageToAppGroup.PACKAGE_ID"),
					new Column(scheduleWindowTimeTable.getTableAlias(), "PACKAGE_ID"), 0);
			metaQuery.addJoin(new Join(baseQueryDtab, scheduleWindowTimeTable,
					windowResourceCriteria.and(windowPackageCriteria), 1));
		}

		// From the chosen profile_id on through its recently published collection, update config
		// and window template, every link is type 1. The DeploymentWindowTemplate selected below
		// is the window of the profile picked above.
		metaQuery.addJoin(new Join(scheduleWindowTimeTable, Table.getTable("Profile"),
				new String[] { "profile_id" }, new String[] { "PROFILE_ID" }, 1));

		metaQuery.addJoin(
				new Join("Profile", "RecentPubProfileToColln", new String[] { "PROFILE_ID" },
						new String[] { "PROFILE_ID" }, 1));
		metaQuery.addJoin(
				new Join("RecentPubProfileToColln", "AutoAppUpdateConfigToCollection", new String[] { "COLLECTION_ID" },
						new String[] { "COLLECTION_ID" }, 1));
		metaQuery.addJoin(new Join("AutoAppUpdateConfigToCollection", "DeploymentWindowTemplate",
				new String[] { "DEPLOYMENT_TEMPLATE_ID" }, new String[] { "DEPLOYMENT_TEMPLATE_ID" }, 1));

		// Base columns are read through their alias strings on "baseQuery". The third argument is
		// the alias the view's columns, getSpotCriteria and setColumnSort see.
		List<Column> selectColumns = new ArrayList<>();
		selectColumns.add(new Column("baseQuery", "MdAppCatalogToResource.REMARKS", "MdAppCatalogToResource.REMARKS"));
		selectColumns.add(new Column("baseQuery", "MdAppCatalogToResource.INSTALLED_APP_ID",
				"MdAppCatalogToResource.INSTALLED_APP_ID"));
		selectColumns.add(new Column("baseQuery", "MdAppCatalogToResource.PUBLISHED_APP_ID",
				"MdAppCatalogToResource.PUBLISHED_APP_ID"));
		selectColumns.add(new Column("baseQuery", "MdAppCatalogToResource.APPROVED_APP_ID",
				"MdAppCatalogToResource.APPROVED_APP_ID"));
		selectColumns.add(new Column("baseQuery", "MdAppCatalogToResource.APP_GROUP_ID",
				"MdAppCatalogToResource.APP_GROUP_ID"));
		selectColumns.add(new Column("baseQuery", "MdAppCatalogToResource.RESOURCE_ID",
				"MdAppCatalogToResource.RESOURCE_ID"));
		selectColumns.add(
				new Column("baseQuery", "MdAppCatalogToResource.UPDATED_AT", "MdAppCatalogToResource.UPDATED_AT"));
		selectColumns.add(new Column("baseQuery", "MdAppCatalogToResource.STATUS", "MdAppCatalogToResource.STATUS"));
		selectColumns.add(new Column("baseQuery", "ApprovedAppDetails.APP_VERSION", "ApprovedAppDetails.APP_VERSION"));
		selectColumns.add(new Column("baseQuery", "ManagedDevice.RESOURCE_ID", "ManagedDevice.RESOURCE_ID"));
		selectColumns.add(new Column("baseQuery", "ManagedDevice.PLATFORM_TYPE", "ManagedDevice.PLATFORM_TYPE"));
		selectColumns.add(new Column("baseQuery", "ManagedDevice.AGENT_TYPE", "ManagedDevice.AGENT_TYPE"));
		selectColumns.add(new Column("baseQuery", "ManagedDevice.UDID", "ManagedDevice.UDID"));
		selectColumns.add(new Column("baseQuery", "ManagedDevice.REGISTERED_TIME", "ManagedDevice.REGISTERED_TIME"));
		selectColumns.add(new Column("baseQuery", "ManagedDevice.AGENT_VERSION", "ManagedDevice.AGENT_VERSION"));
		selectColumns.add(new Column("baseQuery", "ManagedDevice.MANAGED_STATUS", "ManagedDevice.MANAGED_STATUS"));
		selectColumns.add(
				new Column("baseQuery", "MdAppCatalogToResource.APPROVED_VERSION_STATUS", "MdAppCatalogToResource.APPROVED_VERSION_STATUS"));

		// Exactly one SCOPE source exists. It is the scope table joined here when the base skipped
		// it, otherwise the base's alias column.
		if (isCatalogScopeTableRequired) {
			selectColumns
					.add(new Column("MdAppCatalogToResourceScope", "SCOPE", "MdAppCatalogToResourceScope.SCOPE"));
		} else {
			selectColumns.add(new Column("baseQuery", "MdAppCatalogToResourceScope.SCOPE",
					"MdAppCatalogToResourceScope.SCOPE"));
		}

		// The same either-or choice applies to IS_UPDATE_AVAILABLE, following the complementary
		// flags in this method and getBaseQuery.
		if (isCatalogExtnRequired) {
			selectColumns.add(new Column("MdAppCatalogToResourceExtn", "IS_UPDATE_AVAILABLE",
					"MdAppCatalogToResourceExtn.IS_UPDATE_AVAILABLE"));
		} else {
			selectColumns.add(new Column("baseQuery", "MdAppCatalogToResourceExtn.IS_UPDATE_AVAILABLE",
					"MdAppCatalogToResourceExtn.IS_UPDATE_AVAILABLE"));
		}

		selectColumns.add(new Column("ManagedUserToDevice", "MANAGED_DEVICE_ID",
				"ManagedUserToDevice.MANAGED_DEVICE_ID"));
		selectColumns.add(new Column("ManagedUserToDevice", "MANAGED_USER_ID",
				"ManagedUserToDevice.MANAGED_USER_ID"));
		selectColumns.add(new Column("ManagedUser", "MANAGED_USER_ID", "ManagedUser.MANAGED_USER_ID"));
		selectColumns.add(new Column("ManagedUser", "EMAIL_ADDRESS", "ManagedUser.EMAIL_ADDRESS"));
		selectColumns.add(new Column("UserResource", "RESOURCE_ID", "UserResource.RESOURCE_ID"));
		selectColumns.add(new Column("UserResource", "NAME", "UserResource.NAME"));
		selectColumns.add(new Column("UserResource", "DB_ADDED_TIME", "UserResource.DB_ADDED_TIME"));
		selectColumns.add(new Column("UserResource", "CUSTOMER_ID", "UserResource.CUSTOMER_ID"));
		selectColumns.add(new Column("MdDeviceInfo", "OS_VERSION", "MdDeviceInfo.OS_VERSION"));
		selectColumns.add(
				new Column("MdDeviceInfo", "SUPPLEMENTAL_OSVERSION", "MdDeviceInfo.SUPPLEMENTAL_OSVERSION"));
		selectColumns.add(new Column("MdDeviceInfo", "AVAILABLE_DEVICE_CAPACITY",
				"MdDeviceInfo.AVAILABLE_DEVICE_CAPACITY"));
		selectColumns.add(new Column("MdDeviceInfo", "BUILD_VERSION", "MdDeviceInfo.BUILD_VERSION"));
		selectColumns.add(new Column("MdDeviceInfo", "IMEI", "MdDeviceInfo.IMEI"));
		selectColumns.add(new Column("MdDeviceInfo", "SERIAL_NUMBER", "MdDeviceInfo.SERIAL_NUMBER"));
		selectColumns.add(new Column("MdDeviceInfo", "MODEM_FIRMWARE_VERSION",
				"MdDeviceInfo.MODEM_FIRMWARE_VERSION"));
		selectColumns.add(new Column("MdDeviceInfo", "IS_SUPERVISED", "MdDeviceInfo.IS_SUPERVISED"));
		selectColumns.add(new Column("MdDeviceInfo", "IS_DEVICE_LOCATOR_ENABLED",
				"MdDeviceInfo.IS_DEVICE_LOCATOR_ENABLED"));
		selectColumns.add(new Column("MdDeviceInfo", "IS_ACTIVATION_LOCK_ENABLED",
				"MdDeviceInfo.IS_ACTIVATION_LOCK_ENABLED"));
		selectColumns.add(new Column("MdDeviceInfo", "IS_DND_IN_EFFECT", "MdDeviceInfo.IS_DND_IN_EFFECT"));
		selectColumns.add(new Column("MdDeviceInfo", "IS_ITUNES_ACCOUNT_ACTIVE",
				"MdDeviceInfo.IS_ITUNES_ACCOUNT_ACTIVE"));
		selectColumns
				.add(new Column("MdDeviceInfo", "EAS_DEVICE_IDENTIFIER", "MdDeviceInfo.EAS_DEVICE_IDENTIFIER"));
		selectColumns.add(new Column("MdDeviceInfo", "MODEL_ID", "MdDeviceInfo.MODEL_ID"));
		selectColumns.add(new Column("MdDeviceInfo", "BATTERY_LEVEL", "MdDeviceInfo.BATTERY_LEVEL"));
		selectColumns.add(new Column("MdDeviceInfo", "CELLULAR_TECHNOLOGY", "MdDeviceInfo.CELLULAR_TECHNOLOGY"));
		selectColumns.add(new Column("MdDeviceInfo", "MEID", "MdDeviceInfo.MEID"));
		selectColumns.add(new Column("MdDeviceInfo", "DEVICE_CAPACITY", "MdDeviceInfo.DEVICE_CAPACITY"));
		selectColumns
				.add(new Column("MdDeviceInfo", "USED_DEVICE_SPACE", "MdDeviceInfo.USED_DEVICE_SPACE"));
		selectColumns.add(new Column("MdModelInfo", "MODEL_TYPE", "MdModelInfo.MODEL_TYPE"));
		selectColumns.add(new Column("MdModelInfo", "PRODUCT_NAME", "MdModelInfo.PRODUCT_NAME"));
		selectColumns.add(new Column("MdModelInfo", "MODEL_NAME", "MdModelInfo.MODEL_NAME"));
		selectColumns.add(new Column("MdModelInfo", "MODEL", "MdModelInfo.MODEL"));
		selectColumns.add(new Column("MdNetworkInfo", "BLUETOOTH_MAC", "MdNetworkInfo.BLUETOOTH_MAC"));
		selectColumns.add(
				new Column("MdNetworkInfo", "DATA_ROAMING_ENABLED", "MdNetworkInfo.DATA_ROAMING_ENABLED"));
		selectColumns.add(new Column("MdNetworkInfo", "VOICE_ROAMING_ENABLED",
				"MdNetworkInfo.VOICE_ROAMING_ENABLED"));
		selectColumns.add(new Column("MdNetworkInfo", "WIFI_MAC", "MdNetworkInfo.WIFI_MAC"));
		selectColumns.add(new Column("MdNetworkInfo", "ETHERNET_MACS", "MdNetworkInfo.ETHERNET_MACS"));
		selectColumns.add(new Column("MdNetworkInfo", "IS_PERSONAL_HOTSPOT_ENABLED",
				"MdNetworkInfo.IS_PERSONAL_HOTSPOT_ENABLED"));
		selectColumns.add(new Column("MdSIMInfo", "IMEI", "MdSIMInfo.IMEI"));
		selectColumns.add(new Column("MdSIMInfo", "PHONE_NUMBER", "MdSIMInfo.PHONE_NUMBER"));
		selectColumns.add(
				new Column("MdSIMInfo", "CARRIER_SETTING_VERSION", "MdSIMInfo.CARRIER_SETTING_VERSION"));
		selectColumns.add(new Column("MdSIMInfo", "ICCID", "MdSIMInfo.ICCID"));
		selectColumns.add(new Column("MdSIMInfo", "SUBSCRIBER_CARRIER_NETWORK",
				"MdSIMInfo.SUBSCRIBER_CARRIER_NETWORK"));
		selectColumns.add(new Column("MdSIMInfo", "CURRENT_CARRIER_NETWORK",
				"MdSIMInfo.CURRENT_CARRIER_NETWORK"));
		selectColumns.add(new Column("MdSIMInfo", "CURRENT_MCC", "MdSIMInfo.CURRENT_MCC"));
		selectColumns.add(new Column("MdSIMInfo", "CURRENT_MNC", "MdSIMInfo.CURRENT_MNC"));
		selectColumns.add(new Column("MdSIMInfo", "SUBSCRIBER_MCC", "MdSIMInfo.SUBSCRIBER_MCC"));
		selectColumns.add(new Column("MdSIMInfo", "SUBSCRIBER_MNC", "MdSIMInfo.SUBSCRIBER_MNC"));
		selectColumns.add(new Column("MdSecurityInfo", "HARDWARE_ENCRYPTION_CAPS",
				"MdSecurityInfo.HARDWARE_ENCRYPTION_CAPS"));
		selectColumns.add(new Column("MdSecurityInfo", "PASSCODE_COMPLAINT", "MdSecurityInfo.PASSCODE_COMPLAINT"));
		selectColumns.add(new Column("MdSecurityInfo", "PASSCODE_COMPLAINT_PROFILES",
				"MdSecurityInfo.PASSCODE_COMPLAINT_PROFILES"));
		selectColumns.add(new Column("MdSecurityInfo", "PASSCODE_PRESENT", "MdSecurityInfo.PASSCODE_PRESENT"));
		selectColumns
				.add(new Column("MdSecurityInfo", "STORAGE_ENCRYPTION", "MdSecurityInfo.STORAGE_ENCRYPTION"));
		selectColumns
				.add(new Column("AgentContact", "LAST_CONTACT_TIME", "AgentContact.LAST_CONTACT_TIME"));
		selectColumns.add(
				new Column("InstalledAppDetails", "APP_VERSION", "InstalledAppDetails.APP_VERSION"));
		selectColumns.add(new Column("InstalledAppDetails", "APP_NAME_SHORT_VERSION",
				"InstalledAppDetails.APP_NAME_SHORT_VERSION"));
		selectColumns.add(new Column("ErrorCodeToKBUrl", "ERROR_CODE", "ErrorCodeToKBUrl.ERROR_CODE"));
		selectColumns.add(new Column("ErrorCodeToKBUrl", "KB_URL", "ErrorCodeToKBUrl.KB_URL"));
		// The subquery's lowercase next_execution_time is exposed under the alias
		// AppUpdatePolicy.NEXT_EXECUTION_TIME. In the AFW branch it is a window start time, and in
		// the package branch a schedule's next execution time.
		selectColumns.add(new Column("APP_UPDATE_POLICY", "next_execution_time",
				"AppUpdatePolicy.NEXT_EXECUTION_TIME"));
		selectColumns.add(new Column("Profile", "PROFILE_ID", "Profile.PROFILE_ID"));
		// PROFILE_NAME is exposed under the alias Profile.POLICY_NAME. Searches and consumers of
		// the rows use the alias, not the column name.
		selectColumns.add(new Column("Profile", "PROFILE_NAME", "Profile.POLICY_NAME"));
		selectColumns.add(new Column("DeploymentWindowTemplate", "WINDOW_START_TIME",
				"DeploymentWindowTemplate.WINDOW_START_TIME"));
		selectColumns.add(new Column("DeploymentWindowTemplate", "WINDOW_END_TIME",
				"DeploymentWindowTemplate.WINDOW_END_TIME"));
		selectColumns.add(new Column("DeploymentWindowTemplate", "TIME_ZONE", "DeploymentWindowTemplate.TIME_ZONE"));
		selectColumns
				.add(new Column("PublishedAppDetails", "APP_VERSION", "PublishedAppDetails.APP_VERSION"));
		selectColumns.add(new Column("PublishedAppDetails", "APP_NAME_SHORT_VERSION",
				"PublishedAppDetails.APP_NAME_SHORT_VERSION"));
		// BUNDLE_SIZE comes from the published app but is aliased MdAppDetails.BUNDLE_SIZE, not
		// PublishedAppDetails.
		selectColumns.add(new Column("PublishedAppDetails", "BUNDLE_SIZE", "MdAppDetails.BUNDLE_SIZE"));
		selectColumns.add(new Column("MdAppToCollection", "COLLECTION_ID", "MdAppToCollection.COLLECTION_ID"));
		selectColumns.add(new Column("ManagedDeviceExtn", "NAME", "ManagedDeviceExtn.NAME"));
		selectColumns.add(new Column("ManagedDeviceExtn", "DESCRIPTION", "ManagedDeviceExtn.DESCRIPTION"));
		selectColumns.add(new Column("ManagedDeviceExtn", "ASSET_TAG", "ManagedDeviceExtn.ASSET_TAG"));
		selectColumns.add(new Column("ManagedDeviceExtn", "ASSET_OWNER", "ManagedDeviceExtn.ASSET_OWNER"));
		selectColumns.add(new Column("ManagedDeviceExtn", "OFFICE", "ManagedDeviceExtn.OFFICE"));
		selectColumns.add(new Column("ManagedDeviceExtn", "PURCHASE_DATE", "ManagedDeviceExtn.PURCHASE_DATE"));
		selectColumns.add(new Column("ManagedDeviceExtn", "PURCHASE_ORDER_NUMBER",
				"ManagedDeviceExtn.PURCHASE_ORDER_NUMBER"));
		selectColumns.add(new Column("ManagedDeviceExtn", "PURCHASE_PRICE", "ManagedDeviceExtn.PURCHASE_PRICE"));
		selectColumns.add(new Column("ManagedDeviceExtn", "PURCHASE_TYPE", "ManagedDeviceExtn.PURCHASE_TYPE"));
		selectColumns.add(new Column("ManagedDeviceExtn", "WARRANTY_EXPIRATION_DATE",
				"ManagedDeviceExtn.WARRANTY_EXPIRATION_DATE"));
		selectColumns.add(new Column("ManagedDeviceExtn", "WARRANTY_NUMBER",
				"ManagedDeviceExtn.WARRANTY_NUMBER"));
		selectColumns.add(new Column("ManagedDeviceExtn", "WARRANTY_TYPE", "ManagedDeviceExtn.WARRANTY_TYPE"));
		selectColumns.add(new Column("ManagedDeviceExtn", "BRANCH", "ManagedDeviceExtn.BRANCH"));
		selectColumns.add(new Column("ManagedDeviceExtn", "LOCATION", "ManagedDeviceExtn.LOCATION"));
		selectColumns.add(new Column("ManagedDeviceExtn", "AREA_MANAGER", "ManagedDeviceExtn.AREA_MANAGER"));
		selectColumns.add(new Column("Resource", "RESOURCE_ID", "Resource.RESOURCE_ID"));
		metaQuery.addSelectColumns(selectColumns);
		return metaQuery;
	}

	/**
	 * Builds a single-level equivalent of the nested query. It joins the same app-group-narrowed
	 * catalog derived table directly to the filter tables and the display tables, with no
	 * "baseQuery" layer. getSelectQuery passes it to rearrangeJoins together with the meta query.
	 * For the columns both queries carry, its select aliases repeat getMetaQuery's.
	 */
	@Override
	protected SelectQuery getReferenceQuery(ViewContext viewContext) throws Exception {
		HttpServletRequest request = viewContext.getRequest();
		String groupIdStr = request.getParameter("groupId");
		String isAFWStr = request.getParameter("isAFW");
		String packageIdStr = request.getParameter("packageId");
		String businessStoreIdStr = request.getParameter("businessstore_id");
		String appGroupIdStr = request.getParameter("appGroupId");
		// Both IDs are parsed up front and unconditionally, so this method throws
		// NumberFormatException when either parameter is missing, even if no branch below uses
		// packageId.
		Long packageId = Long.parseLong(packageIdStr);
		Long appGroupId = Long.parseLong(appGroupIdStr);
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("MdAppCatalogToResource"));
		selectQuery.setCriteria(
				new Criteria(Column.getColumn("MdAppCatalogToResource", "APP_GROUP_ID"), appGroupId, 0));
		selectQuery.addSelectColumn(new Column("MdAppCatalogToResource", "RESOURCE_ID"));
		selectQuery.addSelectColumn(new Column("MdAppCatalogToResource", "APP_GROUP_ID"));
		selectQuery.addSelectColumn(new Column("MdAppCatalogToResource", "INSTALLED_APP_ID"));
		selectQuery.addSelectColumn(new Column("MdAppCatalogToResource", "PUBLISHED_APP_ID"));
		selectQuery.addSelectColumn(new Column("MdAppCatalogToResource", "APPROVED_APP_ID"));
		selectQuery.addSelectColumn(new Column("MdAppCatalogToResource", "STATUS"));
		selectQuery.addSelectColumn(new Column("MdAppCatalogToResource", "REMARKS"));
		selectQuery.addSelectColumn(new Column("MdAppCatalogToResource", "UPDATED_AT"));
		selectQuery.addSelectColumn(new Column("MdAppCatalogToResource", "APPROVED_VERSION_STATUS"));
		DerivedTable catalogDT = new DerivedTable("MdAppCatalogToResource", selectQuery);
		SelectQuery referenceQuery = new SelectQueryImpl(catalogDT);

		referenceQuery.addJoin(
				new Join(catalogDT, Table.getTable("MdAppDetails", "PublishedAppDetails"),
						new String[] { "PUBLISHED_APP_ID" }, new String[] { "APP_ID" }, 2));
		referenceQuery.addJoin(
				new Join(catalogDT, Table.getTable("MdAppDetails", "ApprovedAppDetails"),
						new String[] { "APPROVED_APP_ID" }, new String[] { "APP_ID" }, 2));
		// MdAppToCollection keeps its plain name for the published app's collection, as in
		// getMetaQuery. The approved app's collection is aliased ApprovedAppColln and leads to
		// AppGroupCollnHistory, the release-label table.
		referenceQuery.addJoin(
				new Join("MdAppDetails", "MdAppToCollection", new String[] { "APP_ID" }, new String[] { "APP_ID" },
						"PublishedAppDetails", "MdAppToCollection", 2));
		referenceQuery.addJoin(
				new Join("MdAppDetails", "MdAppToCollection", new String[] { "APP_ID" }, new String[] { "APP_ID" },
						"ApprovedAppDetails", "ApprovedAppColln", 2));
		referenceQuery.addJoin(new Join("MdAppToCollection", "AppGroupToCollection", new String[] { "COLLECTION_ID" },
				new String[] { "COLLECTION_ID" }, "ApprovedAppColln", "AppGroupCollnHistory", 2));
		referenceQuery.addJoin(
				new Join(catalogDT, Table.getTable("ManagedDevice"), new String[] { "RESOURCE_ID" },
						new String[] { "RESOURCE_ID" }, 2));

		// Here ManagedDeviceExtn is joined from ManagedDevice by table name, because ManagedDevice
		// is joined directly to the catalog rather than reached through alias columns.
		referenceQuery.addJoin(new Join("ManagedDevice", "ManagedDeviceExtn", new String[] { "RESOURCE_ID" },
				new String[] { "MANAGED_DEVICE_ID" }, 1));

		// Unlike getBaseQuery, the scope table is always joined here with type 1, since SCOPE is
		// always selected below. MdAppCatalogToResourceExtn is not joined in this query.
		referenceQuery.addJoin(
				new Join(catalogDT, Table.getTable("MdAppCatalogToResourceScope"),
						new String[] { "RESOURCE_ID", "APP_GROUP_ID" }, new String[] { "RESOURCE_ID", "APP_GROUP_ID" },
						1));
		// This uses the same groupId test as getBaseQuery and setCriteria, but joins from
		// catalogDT rather than the table-name string.
		if (groupIdStr != null && !groupIdStr.equals("all")) {
			referenceQuery.addJoin(new Join(catalogDT, Table.getTable("CustomGroupMemberRel"),
					new String[] { "RESOURCE_ID" }, new String[] { "MEMBER_RESOURCE_ID" }, 2));

		}

		// Same m1/m2 construction as in getBaseQuery: the latest deployment config per resource
		// and profile for the business store's profile. Here it is joined from the table name
		// MdAppCatalogToResource.
		if (businessStoreIdStr != null) {
			Long businessStoreId = Long.parseLong(businessStoreIdStr);
			Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
			Long profileId = AppsUtil.getInstance().getProfileIdForPackage(packageId, customerId);

			SelectQuery latestDeploymentConfig = new SelectQueryImpl(Table.getTable("MDMResourceToDeploymentConfigs"));

			Criteria businessStoreCriteria = new Criteria(
					new Column("MDMResourceToDeploymentConfigs", "BUSINESSSTORE_ID"), businessStoreId, 0);

			Criteria profileCriteria = new Criteria(new Column("MDMResourceToDeploymentConfigs", "PROFILE_ID"),
					profileId, 0);
			latestDeploymentConfig.setCriteria(businessStoreCriteria.and(profileCriteria));

			List<Column> groupByColumns = new ArrayList<Column>();
			groupByColumns.add(new Column("MDMResourceToDeploymentConfigs", "PROFILE_ID"));
			groupByColumns.add(new Column("MDMResourceToDeploymentConfigs", "RESOURCE_ID"));
			latestDeploymentConfig.setGroupByClause(new GroupByClause(groupByColumns));

			List<Column> latesDepConfigSelCol = new ArrayList<Column>();

			latesDepConfigSelCol.add(new Column("MDMResourceToDeploymentConfigs", "RESOURCE_ID", "m1.resource_id"));
			latesDepConfigSelCol.add(new Column("MDMResourceToDeploymentConfigs", "PROFILE_ID", "m1.profile_id"));

			Column maxAddedTimeCol = new Column("MDMResourceToDeploymentConfigs", "ADDED_TIME").maximum();
			maxAddedTimeCol.setColumnAlias("m1.added_time");
			latesDepConfigSelCol.add(maxAddedTimeCol);
			latestDeploymentConfig.addSelectColumns(latesDepConfigSelCol);
			DerivedTable earlyDeploymentConfigDT = new DerivedTable("m1", latestDeploymentConfig);

			SelectQuery depConfigQuery = new SelectQueryImpl(Table.getTable("MDMResourceToDeploymentConfigs"));
			depConfigQuery.addJoin(new Join(Table.getTable("MDMResourceToDeploymentConfigs"), earlyDeploymentConfigDT,
					new String[] { "RESOURCE_ID", "PROFILE_ID", "ADDED_TIME" },
					new String[] { "m1.resource_id", "m1.profile_id", "m1.added_time" }, 2));

			List<Column> depSelCols = new ArrayList<Column>();
			depSelCols.add(new Column("MDMResourceToDeploymentConfigs", "RESOURCE_ID", "m2.resource_id"));
			depSelCols.add(new Column("MDMResourceToDeploymentConfigs", "PROFILE_ID", "m2.profile_id"));
			depSelCols.add(new Column("MDMResourceToDeploymentConfigs", "BUSINESSSTORE_ID", "m2.businessstore_id"));
			depConfigQuery.addSelectColumns(depSelCols);
			DerivedTable deploymentConfigDT = new DerivedTable("m2", depConfigQuery);
			referenceQuery.addJoin(new Join(Table.getTable("MdAppCatalogToResource"), deploymentConfigDT,
					new String[] { "RESOURCE_ID" }, new String[] { "m2.resource_id" }, 2));
		}

		// The device-side joins start from ManagedDevice by table name and otherwise mirror
		// getMetaQuery's order. The user chain runs through ManagedUserToDevice and ManagedUser to
		// Resource aliased UserResource.
		referenceQuery.addJoin(new Join("ManagedDevice", "ManagedUserToDevice", new String[] { "RESOURCE_ID" },
				new String[] { "MANAGED_DEVICE_ID" }, 2));
		referenceQuery.addJoin(new Join("ManagedDevice", "Resource", new String[] { "RESOURCE_ID" },
				new String[] { "RESOURCE_ID" }, 2));
		referenceQuery.addJoin(new Join("ManagedUserToDevice", "ManagedUser", new String[] { "MANAGED_USER_ID" },
				new String[] { "MANAGED_USER_ID" }, 2));
		referenceQuery.addJoin(new Join("ManagedUser", "Resource", new String[] { "MANAGED_USER_ID" },
				new String[] { "RESOURCE_ID" }, "ManagedUser", "UserResource", 2));

		referenceQuery.addJoin(new Join("ManagedDevice", "MdDeviceInfo", new String[] { "RESOURCE_ID" },
				new String[] { "RESOURCE_ID" }, 1));

		referenceQuery.addJoin(new Join("MdDeviceInfo", "MdModelInfo", new String[] { "MODEL_ID" },
				new String[] { "MODEL_ID" }, 1));

		referenceQuery.addJoin(new Join("ManagedDevice", "MdNetworkInfo", new String[] { "RESOURCE_ID" },
				new String[] { "RESOURCE_ID" }, 1));

		referenceQuery.addJoin(new Join("ManagedDevice", "MdSecurityInfo", new String[] { "RESOURCE_ID" },
				new String[] { "RESOURCE_ID" }, 1));

		Criteria simCriteria = new Criteria(Column.getColumn("MdDeviceInfo", "IMEI"),
				Column.getColumn("MdSIMInfo", "IMEI"), 0)
						.and(new Criteria(Column.getColumn("MdSIMInfo", "SLOT"), 1, 0))
						.and(new Criteria(Column.getColumn("MdDeviceInfo", "RESOURCE_ID"),
								Column.getColumn("MdSIMInfo", "RESOURCE_ID"), 0));
		// The same three-part SIM match as getMetaQuery: IMEI, resource and slot 1. It keeps at
		// most the slot-1 SIM per device row.
		referenceQuery.addJoin(new Join("MdDeviceInfo", "MdSIMInfo", simCriteria, 1));

		referenceQuery.addJoin(new Join("ManagedDevice", "AgentContact", new String[] { "RESOURCE_ID" },
				new String[] { "RESOURCE_ID" }, 1));
		// Installed app details are joined from the catalog's INSTALLED_APP_ID under the alias
		// InstalledAppDetails, with a type 1 join.
		referenceQuery.addJoin(new Join("MdAppCatalogToResource", "MdAppDetails",
				new String[] { "INSTALLED_APP_ID" }, new String[] { "APP_ID" }, "MdAppCatalogToResource",
				"InstalledAppDetails", 1));

		// At this level the catalog's columns carry their own names, so the error-code criterion
		// reads plain RESOURCE_ID on catalogDT rather than the
		// "MdAppCatalogToResource.RESOURCE_ID" alias used on baseQuery.
		Criteria errorCodeCriteria = new Criteria(
				Column.getColumn(catalogDT.getTableAlias(), "RESOURCE_ID"),
				Column.getColumn("MDMCollnToResErrorCode", "RESOURCE_ID"), 0)
						.and(new Criteria(Column.getColumn("MdAppToCollection", "COLLECTION_ID"),
								Column.getColumn("MDMCollnToResErrorCode", "COLLECTION_ID"), 0));
		referenceQuery.addJoin(new Join("MdAppToCollection", "MDMCollnToResErrorCode", errorCodeCriteria, 1));
		referenceQuery.addJoin(new Join("MDMCollnToResErrorCode", "ErrorCodeToKBUrl", new String[] { "ERROR_CODE" },
				new String[] { "ERROR_CODE" }, 1));
		referenceQuery.addJoin(new Join(catalogDT, Table.getTable("MdPackageToAppGroup"),
				new String[] { "APP_GROUP_ID" }, new String[] { "APP_GROUP_ID" }, 2));

		DerivedTable scheduleWindowTimeTable = null;

		// The same two schedule branches as getMetaQuery, chosen by the same isAFW test, so the
		// reference query and the meta query pick the same profile per device.
		if (!MDMStringUtils.isEmpty(isAFWStr) && Boolean.parseBoolean(isAFWStr)) {
			SelectQuery firstWindowSubQuery = new SelectQueryImpl(Table.getTable("RecentProfileForResource"));
			firstWindowSubQuery.addJoin(new Join("RecentProfileForResource", "AutoAppUpdateConfigToCollection",
					new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, 2));
			firstWindowSubQuery.addJoin(
					new Join("AutoAppUpdateConfigToCollection", "DeploymentWindowTemplate",
							new String[] { "DEPLOYMENT_TEMPLATE_ID" }, new String[] { "DEPLOYMENT_TEMPLATE_ID" }, 2));
			firstWindowSubQuery.setCriteria(new Criteria(new Column("RecentProfileForResource", "MARKED_FOR_DELETE"),
					false, 0));
			List<Column> groupByList = new ArrayList<Column>();
			Collections.addAll(groupByList, new Column("RecentProfileForResource", "RESOURCE_ID"));

			GroupByClause groupByClause = new GroupByClause(groupByList);
			firstWindowSubQuery.setGroupByClause(groupByClause);

			firstWindowSubQuery.addSelectColumn(new Column("RecentProfileForResource", "RESOURCE_ID"));
			Column earlyWindow = new Column("DeploymentWindowTemplate", "WINDOW_START_TIME").minimum();
			earlyWindow.setColumnAlias("next_execution_time");
			earlyWindow.setDataType("INTEGER");
			firstWindowSubQuery.addSelectColumn(earlyWindow);
			DerivedTable nextWindowSubQuery = new DerivedTable("NEXT_EXECUTION_TIME_TABLE", firstWindowSubQuery);

			SelectQuery resourceToEarlyWindowSubQuery = new SelectQueryImpl(
					Table.getTable("RecentProfileForResource"));
			resourceToEarlyWindowSubQuery.addJoin(new Join("RecentProfileForResource", "AutoAppUpdateConfigToCollection",
					new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, 2));
			resourceToEarlyWindowSubQuery.addJoin(
					new Join("AutoAppUpdateConfigToCollection", "DeploymentWindowTemplate",
							new String[] { "DEPLOYMENT_TEMPLATE_ID" }, new String[] { "DEPLOYMENT_TEMPLATE_ID" }, 2));

			Criteria resourceCriteria = new Criteria(new Column("RecentProfileForResource", "RESOURCE_ID"),
					new Column("NEXT_EXECUTION_TIME_TABLE", "RESOURCE_ID"), 0);
			Criteria windowTimeCriteria = new Criteria(
					new Column("DeploymentWindowTemplate", "WINDOW_START_TIME"),
					new Column("NEXT_EXECUTION_TIME_TABLE", "next_execution_time"), 0);
			resourceToEarlyWindowSubQuery.addJoin(new Join(Table.getTable("DeploymentWindowTemplate"),
					nextWindowSubQuery, resourceCriteria.and(windowTimeCriteria), 2));

			List<Column> groupByColumns = new ArrayList<Column>();
			groupByColumns.add(new Column("RecentProfileForResource", "RESOURCE_ID"));
			groupByColumns.add(new Column("NEXT_EXECUTION_TIME_TABLE", "next_execution_time"));
			resourceToEarlyWindowSubQuery.setGroupByClause(new GroupByClause(groupByColumns));

			resourceToEarlyWindowSubQuery.setCriteria(new Criteria(
					new Column("RecentProfileForResource", "MARKED_FOR_DELETE"), false, 0));

			resourceToEarlyWindowSubQuery.addSelectColumn(new Column("RecentProfileForResource", "RESOURCE_ID",
					"APP_UPDATE_POLICY.RESOURCE_ID"));
			// Here the plain column already gets the alias profile_id. The alias is set again on
			// the maximum() result, which is the column actually selected.
			Column maxProfileIdColumn = new Column("RecentProfileForResource", "PROFILE_ID", "profile_id");
			maxProfileIdColumn = maxProfileIdColumn.maximum();
			maxProfileIdColumn.setColumnAlias("profile_id");
			resourceToEarlyWindowSubQuery.addSelectColumn(maxProfileIdColumn);

			resourceToEarlyWindowSubQuery
					.addSelectColumn(new Column("NEXT_EXECUTION_TIME_TABLE", "next_execution_time"));

			scheduleWindowTimeTable = new DerivedTable("APP_UPDATE_POLICY", resourceToEarlyWindowSubQuery);
			// A resource-only type 1 join, as in getMetaQuery's AFW branch, but from the table
			// name MdAppCatalogToResource.
			referenceQuery.addJoin(new Join(Table.getTable("MdAppCatalogToResource"), scheduleWindowTimeTable,
					new String[] { "RESOURCE_ID" }, new String[] { "APP_UPDATE_POLICY.RESOURCE_ID" }, 1));
		} else {
			SelectQuery nextWindowSubQuery = new SelectQueryImpl(Table.getTable("RecentProfileForResource"));
			nextWindowSubQuery.addJoin(new Join("RecentProfileForResource", "AutoAppUpdateConfigToCollection",
					new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, 2));
			nextWindowSubQuery.addJoin(new Join("AutoAppUpdateConfigToCollection", "AutoAppUpdatePackageList",
					new String[] { "APP_UPDATE_CONF_ID" }, new String[] { "APP_UPDATE_CONF_ID" }, 2));
			nextWindowSubQuery
					.addJoin(new Join("AutoAppUpdateConfigToCollection", "AppUpdatePolicyCollnToScheduleRepo",
							new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, 2));
			nextWindowSubQuery.addJoin(new Join("AppUpdatePolicyCollnToScheduleRepo", "ScheduleRepository",
					new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, 2));

			Criteria packageCriteria = new Criteria(Column.getColumn("AutoAppUpdatePackageList", "PACKAGE_ID"),
					packageId, 0);
			Criteria exclusionTypeCriteria = new Criteria(
					Column.getColumn("AutoAppUpdatePackageList", "EXCLUSION_TYPE"),
					AppUpdatePolicyConstants.ExclusionType.INCLUDE, 0);
			nextWindowSubQuery.setCriteria(packageCriteria.and(exclusionTypeCriteria));

			List<Column> groupByColumn = new ArrayList<Column>();
			groupByColumn.add(new Column("RecentProfileForResource", "RESOURCE_ID"));
			groupByColumn.add(new Column("AutoAppUpdatePackageList", "PACKAGE_ID"));
			nextWindowSubQuery.setGroupByClause(new GroupByClause(groupByColumn));

			List<Column> selectColumns = new ArrayList<Column>();
			selectColumns.add(new Column("RecentProfileForResource", "RESOURCE_ID"));
			selectColumns.add(new Column("AutoAppUpdatePackageList", "PACKAGE_ID"));

			Column minTimeColumn = new Column("ScheduleRepository", "NEXT_EXECUTION_TIME").minimum();
			minTimeColumn.setColumnAlias("next_execution_time");
			selectColumns.add(minTimeColumn);
			nextWindowSubQuery.addSelectColumns(selectColumns);

			DerivedTable nextWindowSubQueryTable = new DerivedTable("NEXT_EXECUTION_TIME_TABLE", nextWindowSubQuery);

			SelectQuery earlyWindowSubQuery = new SelectQueryImpl(Table.getTable("RecentProfileForResource"));
			earlyWindowSubQuery.addJoin(new Join("RecentProfileForResource", "AutoAppUpdateConfigToCollection",
					new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, 2));
			earlyWindowSubQuery.addJoin(new Join("AutoAppUpdateConfigToCollection", "AutoAppUpdatePackageList",
					new String[] { "APP_UPDATE_CONF_ID" }, new String[] { "APP_UPDATE_CONF_ID" }, 2));
			earlyWindowSubQuery.addJoin(new Join("AutoAppUpdateConfigToCollection", "AppUpdatePolicyCollnToScheduleRepo",
					new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, 2));
			earlyWindowSubQuery.addJoin(new Join("AppUpdatePolicyCollnToScheduleRepo", "ScheduleRepository",
					new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, 2));

			Criteria resourceCriteria = new Criteria(
					Column.getColumn(nextWindowSubQueryTable.getTableAlias(), "RESOURCE_ID"),
					Column.getColumn("RecentProfileForResource", "RESOURCE_ID"), 0);
			Criteria packageJoinCriteria = new Criteria(
					Column.getColumn(nextWindowSubQueryTable.getTableAlias(), "PACKAGE_ID"),
					Column.getColumn("AutoAppUpdatePackageList", "PACKAGE_ID"), 0);
			Criteria nextWindowCriteria = new Criteria(
					Column.getColumn(nextWindowSubQueryTable.getTableAlias(), "next_execution_time"),
					Column.getColumn("ScheduleRepository", "NEXT_EXECUTION_TIME"), 0);
			earlyWindowSubQuery.addJoin(new Join(Table.getTable("ScheduleRepository"), nextWindowSubQueryTable,
					resourceCriteria.and(packageJoinCriteria).and(nextWindowCriteria), 2));

			List<Column> groupByColumns = new ArrayList<Column>();
			groupByColumns.add(new Column("RecentProfileForResource", "RESOURCE_ID"));
			groupByColumns.add(new Column("AutoAppUpdatePackageList", "PACKAGE_ID"));
			groupByColumns.add(new Column("ScheduleRepository", "NEXT_EXECUTION_TIME"));
			earlyWindowSubQuery.setGroupByClause(new GroupByClause(groupByColumns));

			List<Column> finalSelectColumns = new ArrayList<Column>();
			finalSelectColumns.add(new Column("RecentProfileForResource", "RESOURCE_ID"));
			finalSelectColumns.add(new Column("AutoAppUpdatePackageList", "PACKAGE_ID"));

			Column minNextWindowCol = new Column(nextWindowSubQueryTable.getTableAlias(), "next_execution_time")
					.minimum();
			minNextWindowCol.setColumnAlias("next_execution_time");
			finalSelectColumns.add(minNextWindowCol);

			Column maxProfile = new Column("RecentProfileForResource", "PROFILE_ID").maximum();
			maxProfile.setColumnAlias("profile_id");
			finalSelectColumns.add(maxProfile);
			earlyWindowSubQuery.addSelectColumns(finalSelectColumns);

			scheduleWindowTimeTable = new DerivedTable("APP_UPDATE_POLICY", earlyWindowSubQuery);
			// These criteria name the tables MdAppCatalogToResource and MdPackageToAppGroup and
			// use "Table.COLUMN" strings as column names. getMetaQuery instead names the derived
			// table "baseQuery" with the same strings.
			Criteria windowResourceCriteria = new Criteria(
					new Column("MdAppCatalogToResource", "MdAppCatalogToResource.RESOURCE_ID"),
					new Column(scheduleWindowTimeTable.getTableAlias(), "RESOURCE_ID"), 0);
			Criteria windowPackageCriteria = new Criteria(
					new Column("MdPackageToAppGroup", "MdPackageToAppGroup.PACKAGE_ID"),
					new Column(scheduleWindowTimeTable.getTableAlias(), "PACKAGE_ID"), 0);
			referenceQuery.addJoin(new Join(Table.getTable("MdAppCatalogToResource"), scheduleWindowTimeTable,
					windowResourceCriteria.and(windowPackageCriteria), 1));

		}
		referenceQuery.addJoin(new Join(scheduleWindowTimeTable, Table.getTable("Profile"),
				new String[] { "profile_id" }, new String[] { "PROFILE_ID" }, 1));
		referenceQuery.addJoin(
				new Join("Profile", "RecentPubProfileToColln", new String[] { "PROFILE_ID" },
						new String[] { "PROFILE_ID" }, 1));
		referenceQuery.addJoin(
				new Join("RecentPubProfileToColln", "AutoAppUpdateConfigToCollection", new String[] { "COLLECTION_ID" },
						new String[] { "COLLECTION_ID" }, 1));
		referenceQuery.addJoin(new Join("AutoAppUpdateConfigToCollection", "DeploymentWindowTemplate",
				new String[] { "DEPLOYMENT_TEMPLATE_ID" }, new String[] { "DEPLOYMENT_TEMPLATE_ID" }, 1));

		// The select list uses the table-prefixed names as column names. Its aliases match the
		// outer query's aliases, so both queries expose the same result column names for shared
		// columns.
		List<Column> selectColumns = new ArrayList<>();
		selectColumns.add(new Column(catalogDT.getTableAlias(), "MdAppCatalogToResource.REMARKS",
				"MdAppCatalogToResource.REMARKS"));
		selectColumns.add(new Column(catalogDT.getTableAlias(), "MdAppCatalogToResource.INSTALLED_APP_ID",
				"MdAppCatalogToResource.INSTALLED_APP_ID"));
		selectColumns.add(new Column(catalogDT.getTableAlias(), "MdAppCatalogToResource.PUBLISHED_APP_ID",
				"MdAppCatalogToResource.PUBLISHED_APP_ID"));
		selectColumns.add(new Column(catalogDT.getTableAlias(), "MdAppCatalogToResource.APPROVED_APP_ID",
				"MdAppCatalogToResource.APPROVED_APP_ID"));
		selectColumns.add(new Column(catalogDT.getTableAlias(), "MdAppCatalogToResource.APP_GROUP_ID",
				"MdAppCatalogToResource.APP_GROUP_ID"));
		selectColumns.add(new Column(catalogDT.getTableAlias(), "MdAppCatalogToResource.RESOURCE_ID",
				"MdAppCatalogToResource.RESOURCE_ID"));
		selectColumns.add(new Column(catalogDT.getTableAlias(), "MdAppCatalogToResource.UPDATED_AT",
				"MdAppCatalogToResource.UPDATED_AT"));
		selectColumns.add(new Column(catalogDT.getTableAlias(), "MdAppCatalogToResource.STATUS",
				"MdAppCatalogToResource.STATUS"));
		selectColumns.add(
				new Column(catalogDT.getTableAlias(), "MdAppCatalogToResource.APPROVED_VERSION_STATUS", "MdAppCatalogToResource.APPROVED_VERSION_STATUS"));
		selectColumns.add(
				new Column("PublishedAppDetails", "APP_VERSION", "PublishedAppDetails.APP_VERSION"));
		selectColumns.add(new Column("PublishedAppDetails", "APP_NAME_SHORT_VERSION",
				"PublishedAppDetails.APP_NAME_SHORT_VERSION"));
		selectColumns
				.add(new Column("ApprovedAppDetails", "APP_VERSION", "ApprovedAppDetails.APP_VERSION"));
		selectColumns.add(new Column("ManagedDevice", "ManagedDevice.RESOURCE_ID", "ManagedDevice.RESOURCE_ID"));
		selectColumns.add(
				new Column("ManagedDevice", "ManagedDevice.PLATFORM_TYPE", "ManagedDevice.PLATFORM_TYPE"));
		selectColumns.add(new Column("ManagedDevice", "ManagedDevice.AGENT_TYPE", "ManagedDevice.AGENT_TYPE"));
		selectColumns.add(new Column("ManagedDevice", "ManagedDevice.UDID", "ManagedDevice.UDID"));
		selectColumns.add(new Column("ManagedDevice", "ManagedDevice.REGISTERED_TIME",
				"ManagedDevice.REGISTERED_TIME"));
		selectColumns.add(new Column("ManagedDevice", "ManagedDevice.AGENT_VERSION", "ManagedDevice.AGENT_VERSION"));
		selectColumns.add(new Column("ManagedDevice", "ManagedDevice.MANAGED_STATUS", "ManagedDevice.MANAGED_STATUS"));
		selectColumns.add(new Column("MdAppCatalogToResourceScope", "MdAppCatalogToResourceScope.SCOPE",
				"MdAppCatalogToResourceScope.SCOPE"));
		selectColumns.add(new Column("MdAppToCollection", "MdAppToCollection.COLLECTION_ID",
				"MdAppToCollection.COLLECTION_ID"));
		selectColumns.add(new Column("MdAppCatalogToResource", "MdAppCatalogToResource.RESOURCE_ID",
				"MdAppCatalogToResource.RESOURCE_ID"));
		selectColumns.add(new Column("ManagedUserToDevice", "MANAGED_DEVICE_ID",
				"ManagedUserToDevice.MANAGED_DEVICE_ID"));
		selectColumns.add(new Column("ManagedUserToDevice", "MANAGED_USER_ID",
				"ManagedUserToDevice.MANAGED_USER_ID"));
		selectColumns.add(new Column("ManagedUser", "MANAGED_USER_ID", "ManagedUser.MANAGED_USER_ID"));
		selectColumns.add(new Column("ManagedUser", "EMAIL_ADDRESS", "ManagedUser.EMAIL_ADDRESS"));
		selectColumns.add(new Column("UserResource", "RESOURCE_ID", "UserResource.RESOURCE_ID"));
		selectColumns.add(new Column("UserResource", "NAME", "UserResource.NAME"));
		selectColumns.add(new Column("UserResource", "DB_ADDED_TIME", "UserResource.DB_ADDED_TIME"));
		selectColumns.add(new Column("UserResource", "CUSTOMER_ID", "UserResource.CUSTOMER_ID"));
		selectColumns.add(new Column("MdDeviceInfo", "OS_VERSION", "MdDeviceInfo.OS_VERSION"));
		selectColumns.add(
				new Column("MdDeviceInfo", "SUPPLEMENTAL_OSVERSION", "MdDeviceInfo.SUPPLEMENTAL_OSVERSION"));
		selectColumns.add(new Column("MdDeviceInfo", "AVAILABLE_DEVICE_CAPACITY",
				"MdDeviceInfo.AVAILABLE_DEVICE_CAPACITY"));
		selectColumns.add(new Column("MdDeviceInfo", "BUILD_VERSION", "MdDeviceInfo.BUILD_VERSION"));
		selectColumns.add(new Column("MdDeviceInfo", "IMEI", "MdDeviceInfo.IMEI"));
		selectColumns.add(new Column("MdDeviceInfo", "SERIAL_NUMBER", "MdDeviceInfo.SERIAL_NUMBER"));
		selectColumns.add(new Column("MdDeviceInfo", "MODEM_FIRMWARE_VERSION",
				"MdDeviceInfo.MODEM_FIRMWARE_VERSION"));
		selectColumns.add(new Column("MdDeviceInfo", "IS_SUPERVISED", "MdDeviceInfo.IS_SUPERVISED"));
		selectColumns.add(new Column("MdDeviceInfo", "IS_DEVICE_LOCATOR_ENABLED",
				"MdDeviceInfo.IS_DEVICE_LOCATOR_ENABLED"));
		selectColumns.add(new Column("MdDeviceInfo", "IS_ACTIVATION_LOCK_ENABLED",
				"MdDeviceInfo.IS_ACTIVATION_LOCK_ENABLED"));
		selectColumns.add(new Column("MdDeviceInfo", "IS_DND_IN_EFFECT", "MdDeviceInfo.IS_DND_IN_EFFECT"));
		selectColumns.add(new Column("MdDeviceInfo", "IS_ITUNES_ACCOUNT_ACTIVE",
				"MdDeviceInfo.IS_ITUNES_ACCOUNT_ACTIVE"));
		selectColumns
				.add(new Column("MdDeviceInfo", "EAS_DEVICE_IDENTIFIER", "MdDeviceInfo.EAS_DEVICE_IDENTIFIER"));
		selectColumns.add(new Column("MdDeviceInfo", "MODEL_ID", "MdDeviceInfo.MODEL_ID"));
		selectColumns.add(new Column("MdDeviceInfo", "BATTERY_LEVEL", "MdDeviceInfo.BATTERY_LEVEL"));
		selectColumns.add(new Column("MdDeviceInfo", "CELLULAR_TECHNOLOGY", "MdDeviceInfo.CELLULAR_TECHNOLOGY"));
		selectColumns.add(new Column("MdDeviceInfo", "MEID", "MdDeviceInfo.MEID"));
		selectColumns.add(new Column("MdDeviceInfo", "DEVICE_CAPACITY", "MdDeviceInfo.DEVICE_CAPACITY"));
		selectColumns
				.add(new Column("MdDeviceInfo", "USED_DEVICE_SPACE", "MdDeviceInfo.USED_DEVICE_SPACE"));
		selectColumns.add(new Column("MdModelInfo", "MODEL_TYPE", "MdModelInfo.MODEL_TYPE"));
		selectColumns.add(new Column("MdModelInfo", "PRODUCT_NAME", "MdModelInfo.PRODUCT_NAME"));
		selectColumns.add(new Column("MdModelInfo", "MODEL_NAME", "MdModelInfo.MODEL_NAME"));
		selectColumns.add(new Column("MdModelInfo", "MODEL", "MdModelInfo.MODEL"));
		selectColumns.add(new Column("MdNetworkInfo", "BLUETOOTH_MAC", "MdNetworkInfo.BLUETOOTH_MAC"));
		selectColumns.add(
				new Column("MdNetworkInfo", "DATA_ROAMING_ENABLED", "MdNetworkInfo.DATA_ROAMING_ENABLED"));
		selectColumns.add(new Column("MdNetworkInfo", "VOICE_ROAMING_ENABLED",
				"MdNetworkInfo.VOICE_ROAMING_ENABLED"));
		selectColumns.add(new Column("MdNetworkInfo", "WIFI_MAC", "MdNetworkInfo.WIFI_MAC"));
		selectColumns.add(new Column("MdNetworkInfo", "ETHERNET_MACS", "MdNetworkInfo.ETHERNET_MACS"));
		selectColumns.add(new Column("MdNetworkInfo", "IS_PERSONAL_HOTSPOT_ENABLED",
				"MdNetworkInfo.IS_PERSONAL_HOTSPOT_ENABLED"));
		selectColumns.add(new Column("MdSIMInfo", "IMEI", "MdSIMInfo.IMEI"));
		selectColumns.add(new Column("MdSIMInfo", "PHONE_NUMBER", "MdSIMInfo.PHONE_NUMBER"));
		selectColumns.add(
				new Column("MdSIMInfo", "CARRIER_SETTING_VERSION", "MdSIMInfo.CARRIER_SETTING_VERSION"));
		selectColumns.add(new Column("MdSIMInfo", "ICCID", "MdSIMInfo.ICCID"));
		selectColumns.add(new Column("MdSIMInfo", "SUBSCRIBER_CARRIER_NETWORK",
				"MdSIMInfo.SUBSCRIBER_CARRIER_NETWORK"));
		selectColumns.add(new Column("MdSIMInfo", "CURRENT_CARRIER_NETWORK",
				"MdSIMInfo.CURRENT_CARRIER_NETWORK"));
		selectColumns.add(new Column("MdSIMInfo", "CURRENT_MCC", "MdSIMInfo.CURRENT_MCC"));
		selectColumns.add(new Column("MdSIMInfo", "CURRENT_MNC", "MdSIMInfo.CURRENT_MNC"));
		selectColumns.add(new Column("MdSIMInfo", "SUBSCRIBER_MCC", "MdSIMInfo.SUBSCRIBER_MCC"));
		selectColumns.add(new Column("MdSIMInfo", "SUBSCRIBER_MNC", "MdSIMInfo.SUBSCRIBER_MNC"));
		selectColumns.add(new Column("MdSecurityInfo", "HARDWARE_ENCRYPTION_CAPS",
				"MdSecurityInfo.HARDWARE_ENCRYPTION_CAPS"));
		selectColumns.add(new Column("MdSecurityInfo", "PASSCODE_COMPLAINT", "MdSecurityInfo.PASSCODE_COMPLAINT"));
		selectColumns.add(new Column("MdSecurityInfo", "PASSCODE_COMPLAINT_PROFILES",
				"MdSecurityInfo.PASSCODE_COMPLAINT_PROFILES"));
		selectColumns.add(new Column("MdSecurityInfo", "PASSCODE_PRESENT", "MdSecurityInfo.PASSCODE_PRESENT"));
		selectColumns
				.add(new Column("MdSecurityInfo", "STORAGE_ENCRYPTION", "MdSecurityInfo.STORAGE_ENCRYPTION"));
		selectColumns
				.add(new Column("AgentContact", "LAST_CONTACT_TIME", "AgentContact.LAST_CONTACT_TIME"));
		selectColumns.add(
				new Column("InstalledAppDetails", "APP_VERSION", "InstalledAppDetails.APP_VERSION"));
		selectColumns.add(new Column("InstalledAppDetails", "APP_NAME_SHORT_VERSION",
				"InstalledAppDetails.APP_NAME_SHORT_VERSION"));
		selectColumns.add(new Column("ErrorCodeToKBUrl", "ERROR_CODE", "ErrorCodeToKBUrl.ERROR_CODE"));
		selectColumns.add(new Column("ErrorCodeToKBUrl", "KB_URL", "ErrorCodeToKBUrl.KB_URL"));
		selectColumns.add(new Column("APP_UPDATE_POLICY", "next_execution_time",
				"AppUpdatePolicy.NEXT_EXECUTION_TIME"));
		selectColumns.add(new Column("Profile", "PROFILE_ID", "Profile.PROFILE_ID"));
		selectColumns.add(new Column("Profile", "PROFILE_NAME", "Profile.POLICY_NAME"));
		selectColumns.add(new Column("DeploymentWindowTemplate", "WINDOW_START_TIME",
				"DeploymentWindowTemplate.WINDOW_START_TIME"));
		selectColumns.add(new Column("DeploymentWindowTemplate", "WINDOW_END_TIME",
				"DeploymentWindowTemplate.WINDOW_END_TIME"));
		selectColumns.add(new Column("DeploymentWindowTemplate", "TIME_ZONE", "DeploymentWindowTemplate.TIME_ZONE"));
		selectColumns.add(new Column("ManagedDeviceExtn", "NAME", "ManagedDeviceExtn.NAME"));
		selectColumns.add(new Column("ManagedDeviceExtn", "DESCRIPTION", "ManagedDeviceExtn.DESCRIPTION"));
		selectColumns.add(new Column("ManagedDeviceExtn", "ASSET_TAG", "ManagedDeviceExtn.ASSET_TAG"));
		selectColumns.add(new Column("ManagedDeviceExtn", "ASSET_OWNER", "ManagedDeviceExtn.ASSET_OWNER"));
		selectColumns.add(new Column("ManagedDeviceExtn", "OFFICE", "ManagedDeviceExtn.OFFICE"));
		selectColumns.add(new Column("ManagedDeviceExtn", "PURCHASE_DATE", "ManagedDeviceExtn.PURCHASE_DATE"));
		selectColumns.add(new Column("ManagedDeviceExtn", "PURCHASE_ORDER_NUMBER",
				"ManagedDeviceExtn.PURCHASE_ORDER_NUMBER"));
		selectColumns.add(new Column("ManagedDeviceExtn", "PURCHASE_PRICE", "ManagedDeviceExtn.PURCHASE_PRICE"));
		selectColumns.add(new Column("ManagedDeviceExtn", "PURCHASE_TYPE", "ManagedDeviceExtn.PURCHASE_TYPE"));
		selectColumns.add(new Column("ManagedDeviceExtn", "WARRANTY_EXPIRATION_DATE",
				"ManagedDeviceExtn.WARRANTY_EXPIRATION_DATE"));
		selectColumns.add(new Column("ManagedDeviceExtn", "WARRANTY_NUMBER",
				"ManagedDeviceExtn.WARRANTY_NUMBER"));
		selectColumns.add(new Column("ManagedDeviceExtn", "WARRANTY_TYPE", "ManagedDeviceExtn.WARRANTY_TYPE"));
		selectColumns.add(new Column("ManagedDeviceExtn", "BRANCH", "ManagedDeviceExtn.BRANCH"));
		selectColumns.add(new Column("ManagedDeviceExtn", "LOCATION", "ManagedDeviceExtn.LOCATION"));
		selectColumns.add(new Column("ManagedDeviceExtn", "AREA_MANAGER", "ManagedDeviceExtn.AREA_MANAGER"));
		selectColumns.add(new Column("Resource", "RESOURCE_ID", "Resource.RESOURCE_ID"));
		referenceQuery.addSelectColumns(selectColumns);

		return referenceQuery;
	}

	/**
	 * Adds the request filters to the inner query returned by the inherited
	 * getBaseQueryFromMetaQuery, so they narrow catalog rows before the outer joins run. Search
	 * criteria and sorting go on the outer query, where the display aliases exist. Any exception,
	 * such as NumberFormatException from a missing releaseLabelId or packageId, is logged and ends
	 * the method. Criteria not yet added, the inherited criteria and the sort are then all
	 * skipped.
	 */
	@Override
	public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
		HttpServletRequest request = viewCtx.getRequest();
		String installedIn = request.getParameter("installedIn");
		String statusStr = request.getParameter("status");
		String showYetToUpdate = request.getParameter("showYetToUpdate");
		String sReleaseLabelId = request.getParameter("releaseLabelId");
		String packageIdStr = request.getParameter("packageId");
		String groupIdStr = request.getParameter("groupId");
		String showScheduled = request.getParameter("showScheduled");
		try {
			SelectQuery subQuery = getBaseQueryFromMetaQuery(selectQuery);

			// getBaseQuery joins the scope table under a matching test on installedIn (null, "-1",
			// "all"), so the table this criterion names is present. A non-numeric installedIn
			// makes parseInt throw, which ends the method through the catch.
			if ((installedIn != null) && !installedIn.equals("-1") && !installedIn.equals("all")) {
				Integer installedScope = Integer.parseInt(installedIn);
				Criteria scopeCriteria = new Criteria(new Column("MdAppCatalogToResourceScope", "SCOPE"),
						installedScope, 0);
				setCriteria(subQuery, scopeCriteria);
			}

			if ((statusStr != null) && !statusStr.equals("all")) {
				Integer status = Integer.parseInt(statusStr);
				// The status parameter is mapped to a STATUS criterion by
				// getAppInstallationStatusCriteria; "all" or a null value adds no status filter.
				Criteria appInstallationStatusCriteria = getAppInstallationStatusCriteria(status);
				setCriteria(subQuery, appInstallationStatusCriteria);
			}

			// Matches devices whose extn row flags an available update and whose
			// APPROVED_VERSION_STATUS is 1. getBaseQuery joined MdAppCatalogToResourceExtn under
			// the same showYetToUpdate test.
			if ((showYetToUpdate != null) && showYetToUpdate.equalsIgnoreCase("true")) {
				Criteria yetToUpdateCriteria = new Criteria(
						Column.getColumn("MdAppCatalogToResourceExtn", "IS_UPDATE_AVAILABLE"), true, 0)
								.and(new Criteria(Column.getColumn("MdAppCatalogToResource", "APPROVED_VERSION_STATUS"),
										1, 0));
				setCriteria(subQuery, yetToUpdateCriteria);
			}

			// Always applied, so releaseLabelId is required. The criterion targets
			// AppGroupCollnHistory, the alias getBaseQuery joins through the approved app's
			// collection.
			Long releaseLabelId = Long.parseLong(sReleaseLabelId);
			Criteria releaseLabelCriteria = new Criteria(
					new Column("AppGroupCollnHistory", "RELEASE_LABEL_ID"), releaseLabelId, 0);
			setCriteria(subQuery, releaseLabelCriteria);

			// Always applied, on the MdPackageToAppGroup join that getBaseQuery adds
			// unconditionally.
			Long packageId = Long.parseLong(packageIdStr);
			Criteria packageCriteria = new Criteria(new Column("MdPackageToAppGroup", "PACKAGE_ID"), packageId, 0);
			setCriteria(subQuery, packageCriteria);

			// Uses the same test as the CustomGroupMemberRel join in getBaseQuery, so the join and
			// this criterion appear together.
			if (groupIdStr != null && !groupIdStr.equals("all")) {
				Long groupId = Long.parseLong(groupIdStr);
				Criteria groupCriteria = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"),
						groupId, 0);
				setCriteria(subQuery, groupCriteria);
			}
			// Matches an available update with APPROVED_VERSION_STATUS among 2, 4 and 5 under
			// comparator 8, the same comparator getAppInstallationStatusCriteria uses for its
			// value list. If showYetToUpdate is also on, both criteria are ANDed, and a row then
			// needs APPROVED_VERSION_STATUS to be 1 and one of 2, 4 or 5.
			if ((showScheduled != null) && showScheduled.equalsIgnoreCase("true")) {
				Criteria scheduledCriteria = new Criteria(
						new Column("MdAppCatalogToResourceExtn", "IS_UPDATE_AVAILABLE"), true, 0).and(
								new Column("MdAppCatalogToResource", "APPROVED_VERSION_STATUS"),
								new Integer[] { 2, 4, 5 },
								8);
				setCriteria(subQuery, scheduledCriteria);
			}
			// Search runs only when both a search column and a search value are non-empty. It is
			// applied to the outer query, whose aliases the search columns name.
			if ((request.getParameter("SEARCH_COLUMN") != null) && request.getParameter("SEARCH_COLUMN").length() > 0
					&& (request.getParameter("SEARCH_VALUE") != null)
					&& request.getParameter("SEARCH_VALUE").length() > 0) {
				setSearchCriteria(selectQuery, viewCtx);
			}
			// Inherited criteria go to the inner query. The sort is set on the outer query, whose
			// aliases the view's columns name.
			super.setCriteria(subQuery, viewCtx);
			setColumnSort(selectQuery, viewCtx);
		} catch (Exception exception) {
			logger.log(Level.SEVERE, "Exception in AppDeviceViewTRAction setCriteria", exception);
		}
	}

	/**
	 * Turns a status code into a STATUS criterion on the catalog derived table. The caller always
	 * passes a value parsed by Integer.parseInt.
	 */
	private static Criteria getAppInstallationStatusCriteria(Integer status) {
		Criteria appInstallationStatusCriteria = null;
		// The Integer is unboxed for the comparison. Status 0 matches rows whose STATUS is 0, 5 or
		// 6, and any other value matches that exact STATUS. For example, status=0 gives the
		// three-value criterion and status=2 gives STATUS equal to 2.
		if (status == 0) {
			appInstallationStatusCriteria = new Criteria(new Column("MdAppCatalogToResource", "STATUS"),
					new Integer[] { 0, 5, 6 }, 8);
		} else {
			appInstallationStatusCriteria = new Criteria(new Column("MdAppCatalogToResource", "STATUS"), status, 0);
		}
		return appInstallationStatusCriteria;
	}

	/**
	 * The overload that takes a Criteria, called by the overridden setCriteria. It ANDs onto
	 * whatever the query already holds, so the MANAGED_STATUS filter from getBaseQuery and earlier
	 * request filters are kept. A criterion passed twice is ANDed in twice.
	 */
	private void setCriteria(SelectQuery query, Criteria criteria) {
		if (query.getCriteria() != null) {
			query.setCriteria(query.getCriteria().and(criteria));
		} else {
			query.setCriteria(criteria);
		}
	}

	/**
	 * Reads the custom view id from the view configuration's ACTableViewConfig row and rebuilds
	 * the query through getSelectQuery. This override keeps no copy of the result, so each call
	 * builds a new query and switches the customer filter off again.
	 */
	@Override
	protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
		DataObject tableViewDO = viewCtx.getModel().getViewConfiguration();
		Object customViewId = tableViewDO.getFirstValue("ACTableViewConfig", 2);
		return getSelectQuery(customViewId, viewCtx);
	}

	/**
	 * Runs after the model is fetched. It restores the customer filter and publishes the upgrade,
	 * downgrade and distributable flags for packageId and releaseLabelId as the request attribute
	 * TRANSFORMER_PRE_DATA.
	 */
	@Override
	public void postModelFetch(ViewContext viewContext) {
		try {
			// This is the first statement inside the try, so the customer filter is restored even
			// when the parsing or the lookup below fails.
			CustomerInfoThreadLocal.setSkipCustomerFilter("false");
			HttpServletRequest httpServletRequest = viewContext.getRequest();
			String packageIdStr = httpServletRequest.getParameter("packageId");
			String releaseLabelIdStr = httpServletRequest.getParameter("releaseLabelId");
			Long packageId = Long.parseLong(packageIdStr);
			Long releaseLabelId = Long.parseLong(releaseLabelIdStr);
			// The returned JSONObject must contain is_upgrade_available and
			// is_downgrade_available. org.json's get throws for a missing key, which lands in the
			// catch and leaves TRANSFORMER_PRE_DATA unset.
			JSONObject upgradeDowngradeAvailableDetails = AppVersionDBUtil
					.validateIfUpgradeDowngradeAvailableForAppVersion(packageId, releaseLabelId);
			HashMap map = new HashMap();
			map.put("is_upgrade_available", upgradeDowngradeAvailableDetails.get("is_upgrade_available"));
			map.put("is_downgrade_available", upgradeDowngradeAvailableDetails.get("is_downgrade_available"));
			// optBoolean defaults is_distributable to true when the key is absent.
			map.put("is_distributable", upgradeDowngradeAvailableDetails.optBoolean("is_distributable", true));
			viewContext.getRequest().setAttribute("TRANSFORMER_PRE_DATA", map);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception in AppDeviceTRAction post model fetch", ex);
		}
	}

	/**
	 * Builds one criterion per search box and ANDs them, matching each search column name against
	 * the aliases of the given select columns. It returns null when there are no search columns.
	 * In simple search the comparator comes from the column type. In advanced search it comes from
	 * the view state's comparator array at the same index.
	 */
	@Override
	public Criteria getSpotCriteria(ViewContext viewContext, List<Column> columns) throws Exception {
        TableViewState tableViewState = (TableViewState)viewContext.getViewState();
        String[] searchColumns = tableViewState.getSearchColumns();
        if (searchColumns.length == 0) {
            return null;
        }
        int[] comparators = tableViewState.getSearchComparators();
        String[] searchValues = tableViewState.getSearchValues();
        // For example, three search columns with one value become the values [v, "", ""], so
        // searchValues[idx] below stays in range for every column.
        if (searchValues.length < searchColumns.length) {
            // pad missing search values with empty strings
            int filledLength = searchValues.length;
            searchValues = Arrays.copyOf(searchValues, searchColumns.length);
            Arrays.fill(searchValues, filledLength, searchColumns.length, "");
        }
        DataObject viewDataObject = viewContext.getModel().getViewConfiguration();
        // The cast unboxes the Boolean read from the view configuration. It decides whether
        // comparators[idx] or the type-based default is used.
        boolean isAdvancedSearch = (Boolean)viewDataObject.getFirstValue("ACTableViewConfig", "ISADVANCEDSEARCH");
        Map<String, Column> colsMap = new LinkedHashMap<String, Column>();
        // Function-wrapped columns, such as a minimum or maximum, are unwrapped to the plain
        // column beneath. Each is keyed by the select column's lowercased alias, so lookup ignores
        // case. A later column with the same alias replaces an earlier one.
        for (Column column : columns) {
            String alias = column.getColumnAlias().toLowerCase();
            while (column.getFunction() != 0) {
                column = column.getColumn();
            }
            colsMap.put(alias, column);
        }
        {
            int idx = 0;
            Criteria searchCriteria = null;
            for (String searchColumn : searchColumns) {
                // Search column names are matched case-insensitively against the lowercased
                // aliases. For example, "mddeviceinfo.imei" finds the MdDeviceInfo.IMEI column.
                // idx keeps searchValues and comparators aligned with searchColumns.
                Column column2 = colsMap.get(searchColumn.toLowerCase());
                // Outside advanced search, a column of type 12 gets comparator 12 and every other
                // type gets 0.
                int comparator = isAdvancedSearch ? comparators[idx] : (column2.getType() == 12 ? 12 : 0);
                // TableUtil.escapeSpecialCharacters is applied only for type 12 columns with a
                // non-zero comparator. It runs on the whole value before any comma split below, so
                // each piece of a multi-value search is already escaped.
                String value = column2.getType() == 12 && comparator != 0 ? TableUtil.escapeSpecialCharacters(searchValues[idx]) : searchValues[idx];
                if (column2.getType() == 12 && comparator != 0) {
                    Criteria crit = null;
                    // && binds tighter than ||. The name column qualifies only when the
                    // MultiValueSearch feature is on, while the IMEI column always qualifies.
                    // Either one also needs a comma in the value.
                    if ((searchColumn.equalsIgnoreCase("ManagedDeviceExtn.NAME") && MDMFeatureParamsHandler.getInstance().isFeatureEnabled("MultiValueSearch") || searchColumn.equalsIgnoreCase("MdDeviceInfo.IMEI")) && value.contains(",")) {
                        TableViewState ts = (TableViewState)viewContext.getViewState();
                        Boolean isSearchAppended = false;
                        // For example, "A, B,,C" splits to ["A", " B", "", "C"] and is trimmed in
                        // place to ["A", "B", "", "C"]. Empty pieces stay in the array rather than
                        // being removed.
                        String[] valArr = value.split(",");
                        for (int i = 0; i < valArr.length; ++i) {
                            String commaVal = valArr[i].trim();
                            if (commaVal.length() <= 0) continue;
                            isSearchAppended = true;
                            valArr[i] = commaVal;
                        }
                        // When at least one piece is non-empty, all pieces become one criterion
                        // under comparator 8. This box's column and value entries are then set to
                        // empty strings.
                        if (isSearchAppended.booleanValue()) {
                            crit = this.formCriteria(column2, valArr, 8, column2.getType());
                            searchColumns[idx] = "";
                            searchValues[idx] = "";
                        }
                    } else {
                        // A single value, including a comma-free IMEI or name search, uses the
                        // box's own comparator.
                        crit = this.formCriteria(column2, value, comparator, column2.getType());
                    }
                    // Each box's criterion is ANDed onto those before it, so every filled search
                    // box must match.
                    searchCriteria = searchCriteria == null ? crit : searchCriteria.and(crit);
                } else {
                    // Columns of any other type, and comparator 0, use the raw value without
                    // escaping.
                    Criteria crit = this.formCriteria(column2, value, comparator, column2.getType());
                    searchCriteria = searchCriteria == null ? crit : searchCriteria.and(crit);
                }
                ++idx;
            }
            // The AND of the per-box criteria, built in search-column order.
            return searchCriteria;
        }
    }
}
