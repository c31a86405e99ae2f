package com.me.mdm.server.tracker;

import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.server.mdm.core.ManagedDeviceHandler;

import java.sql.Types;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The usage trackers' queries by name. Each is a one-row count query over the tables this tree holds; each
 * selected column is one tracked figure, named by its alias. A name whose tables the tree does not hold
 * (EREmailInvitationFailure, InvitationEnrollmentSettings, OnBoardingRule, MigrationSummary,
 * EnrollmentRequestStatusTracker) or whose figures no column of them records gives no query (null), which the
 * tracker executor skips. Each call builds a fresh query, as the executor may modify the query it runs.
 */
public class MDMCoreQuery {

    private static final Logger LOGGER = Logger.getLogger("METrackLog");

    /** ManagedDevice.PLATFORM_TYPE of iOS, Android and Windows devices. */
    private static final int IOS = 1;
    private static final int ANDROID = 2;
    private static final int WINDOWS = 3;

    /** ManagedDevice.OWNED_BY of corporate and personal devices. */
    private static final int CORPORATE = 1;
    private static final int PERSONAL = 2;

    /** ManagedUser.STATUS of a deleted (trashed) user. */
    private static final int USER_DELETED = 11;

    public static MDMCoreQuery mdmCoreQuery = new MDMCoreQuery();

    public static MDMCoreQuery getInstance() {
        return mdmCoreQuery;
    }

    /** The query of the name; null when there is none for it. */
    public SelectQuery getMDMQueryMap(String queryName) {
        switch (queryName) {
            case "MANAGED_DEVICE_QUERY":
                return managedDeviceQuery();
            case "DEVICE_WITHOUT_REQUEST_TRACKING_QUERY":
                return deviceWithoutRequestQuery();
            case "USER_IN_TRASH_COUNT":
                return userInTrashQuery();
            case "ENROLMENT_TEMPLATE_QUERY":
                return countQuery(new SelectQueryImpl(Table.getTable("EnrollmentTemplate")), "EnrollmentTemplate", "TEMPLATE_ID", "enrollment_template_count");
            case "DEVICE_ENROLLED_THROUGH_TEMPLATE_QUERY":
                return deviceEnrolledThroughTemplateQuery();
            case "USER_ENROLLMENT_DOMAIN_STATUS":
                return userEnrollmentDomainQuery();
            case "DEVICE_OS_SUMMARY_QUERY":
                return osSummaryQuery();
            case "DEPROVISION_TRACKING_QUERY":
                return deprovisionQuery();
            case "PENDING_OS_QUERY":
                return pendingOSUpdateQuery();
            case "MTD_INTEGRATION_DETAILS":
                return countQuery(new SelectQueryImpl(Table.getTable("MTDIntegration")), "MTDIntegration", "MTD_INTEGRATION_ID", "mtd_integration_count");
            default:
                LOGGER.log(Level.FINE, "No tracking query for {0} over the tables this server holds", queryName);
                return null;
        }
    }

    /** The managed devices: in all, per platform and per ownership. */
    private SelectQuery managedDeviceQuery() {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedDevice"));
        Criteria managed = new Criteria(Column.getColumn("ManagedDevice", "MANAGED_STATUS"), ManagedDeviceHandler.MANAGED, QueryConstants.EQUAL);
        query.addSelectColumn(conditionalCount("managed_device_count", managed));
        query.addSelectColumn(conditionalCount("managed_ios_device_count", managed.and(column("ManagedDevice", "PLATFORM_TYPE", IOS))));
        query.addSelectColumn(conditionalCount("managed_android_device_count", managed.and(column("ManagedDevice", "PLATFORM_TYPE", ANDROID))));
        query.addSelectColumn(conditionalCount("managed_windows_device_count", managed.and(column("ManagedDevice", "PLATFORM_TYPE", WINDOWS))));
        query.addSelectColumn(conditionalCount("managed_corporate_device_count", managed.and(column("ManagedDevice", "OWNED_BY", CORPORATE))));
        query.addSelectColumn(conditionalCount("managed_personal_device_count", managed.and(column("ManagedDevice", "OWNED_BY", PERSONAL))));
        return query;
    }

    /** The devices that no enrollment request is joined to. */
    private SelectQuery deviceWithoutRequestQuery() {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedDevice"));
        query.addJoin(new Join("ManagedDevice", "EnrollmentRequestToDevice", new String[]{"RESOURCE_ID"}, new String[]{"MANAGED_DEVICE_ID"}, Join.LEFT_JOIN));
        query.addSelectColumn(conditionalCount("device_without_request_count",
                new Criteria(Column.getColumn("EnrollmentRequestToDevice", "ENROLLMENT_REQUEST_ID"), null, QueryConstants.EQUAL)));
        return query;
    }

    /** The users in trash (deleted). */
    private SelectQuery userInTrashQuery() {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedUser"));
        query.addSelectColumn(conditionalCount("user_in_trash_count", column("ManagedUser", "STATUS", USER_DELETED)));
        return query;
    }

    /** The devices enrolled through an enrollment template. */
    private SelectQuery deviceEnrolledThroughTemplateQuery() {
        SelectQuery query = new SelectQueryImpl(Table.getTable("EnrollmentTemplateToRequest"));
        query.addJoin(new Join("EnrollmentTemplateToRequest", "EnrollmentRequestToDevice", new String[]{"ENROLLMENT_REQUEST_ID"}, new String[]{"ENROLLMENT_REQUEST_ID"}, Join.INNER_JOIN));
        Column count = Column.getColumn("EnrollmentRequestToDevice", "MANAGED_DEVICE_ID").distinct().count();
        count.setColumnAlias("device_enrolled_through_template_count");
        query.addSelectColumn(count);
        return query;
    }

    /** The Apple user enrollment domains: in all and verified. */
    private SelectQuery userEnrollmentDomainQuery() {
        SelectQuery query = countQuery(new SelectQueryImpl(Table.getTable("AppleUserEnrollmentTemplateDomains")), "AppleUserEnrollmentTemplateDomains",
                "APPLE_USER_ENROLLMENT_TEMPLATE_DOMAINS_ID", "user_enrollment_domain_count");
        query.addSelectColumn(conditionalCount("user_enrollment_verified_domain_count", column("AppleUserEnrollmentTemplateDomains", "IS_VERIFIED", Boolean.TRUE)));
        return query;
    }

    /** The managed devices that reported their OS, and the number of distinct OS versions among them. */
    private SelectQuery osSummaryQuery() {
        SelectQuery query = new SelectQueryImpl(Table.getTable("MdDeviceInfo"));
        query.addJoin(new Join("MdDeviceInfo", "ManagedDevice", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.setCriteria(column("ManagedDevice", "MANAGED_STATUS", ManagedDeviceHandler.MANAGED));
        Column devices = Column.getColumn("MdDeviceInfo", "RESOURCE_ID").count();
        devices.setColumnAlias("os_reported_device_count");
        query.addSelectColumn(devices);
        Column versions = Column.getColumn("MdDeviceInfo", "OS_VERSION").distinct().count();
        versions.setColumnAlias("distinct_os_version_count");
        query.addSelectColumn(versions);
        return query;
    }

    /** The devices deprovisioned, and those of them whose wipe is still pending. */
    private SelectQuery deprovisionQuery() {
        SelectQuery query = countQuery(new SelectQueryImpl(Table.getTable("DeprovisionHistory")), "DeprovisionHistory", "DEPROVISION_HISTORY_ID", "deprovision_count");
        query.addSelectColumn(conditionalCount("deprovision_wipe_pending_count", column("DeprovisionHistory", "WIPE_PENDING", Boolean.TRUE)));
        return query;
    }

    /** The devices that have an OS update available. */
    private SelectQuery pendingOSUpdateQuery() {
        SelectQuery query = new SelectQueryImpl(Table.getTable("DeviceAvailableOSUpdates"));
        Column devices = Column.getColumn("DeviceAvailableOSUpdates", "RESOURCE_ID").distinct().count();
        devices.setColumnAlias("pending_os_update_device_count");
        query.addSelectColumn(devices);
        return query;
    }

    private static SelectQuery countQuery(SelectQuery query, String table, String column, String alias) {
        Column count = Column.getColumn(table, column).count();
        count.setColumnAlias(alias);
        query.addSelectColumn(count);
        return query;
    }

    private static Criteria column(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
    }

    /** COUNT(CASE WHEN criteria THEN 1 END) under the alias: the rows that meet the criteria. */
    private static Column conditionalCount(String alias, Criteria criteria) {
        CaseExpression expression = new CaseExpression(alias);
        expression.addWhen(criteria, 1);
        Column count = expression.count();
        count.setColumnAlias(alias);
        count.setType(Types.BIGINT);
        count.setDataType("BIGINT");
        return count;
    }
}
