/*
 * Gathers the enrollment module's tracking queries for the metrics framework. Each small accessor
 * fetches a prebuilt SelectQuery from the shared MDMCoreQuery instance by a string key and does no
 * other work. getModuleVsQuery then groups these queries under group names, pairs each group with
 * a list of table names, and wraps all groups under the enrollment module name. getModuleVsQuery
 * is the method that fills the MEModuleQueryTrackerProvider contract; the other accessors only
 * feed it.
 */
package com.me.mdm.server.metracker;

import com.adventnet.ds.query.SelectQuery;
import com.me.devicemanagement.framework.server.metrack.MEModuleQueryTrackerProvider;
import com.me.devicemanagement.framework.server.metrack.METrackGroupToQueryGenerator;
import com.me.devicemanagement.framework.server.metrack.METrackModuleToGroupGenerator;
import com.me.mdm.server.tracker.MDMCoreQuery;

import java.util.Arrays;

/**
 * Extending MEMDMTrackerConstants lets the nested Group and Module constants be named without
 * qualification in getModuleVsQuery.
 */
public class MDMEnrollmentTrackerImpl extends MEMDMTrackerConstants implements MEModuleQueryTrackerProvider
{

    /**
     * Each accessor's key string must match a key held in MDMCoreQuery's query map, so renaming a
     * key there means changing it here too.
     */
    public SelectQuery managedDeviceQuery()
    {
        return MDMCoreQuery.getInstance().getMDMQueryMap("MANAGED_DEVICE_QUERY");
    }


    /**
     * Despite the status wording in the method name, this returns the in-stock/retire tracking
     * query, which sits second in the managed-device group.
     */
    public SelectQuery getManagedDeviceStatusQuery()
    {
        return MDMCoreQuery.getInstance().getMDMQueryMap("IN_STOCK_RETIRE_TRACKING_QUERY");
    }

    public SelectQuery deprovisionStatusTrackingQuery()
    {
        return MDMCoreQuery.getInstance().getMDMQueryMap("DEPROVISION_RETIRED_DURATION_TRACKING_QUERY");
    }


    /**
     * Only the yet-to-enroll failure count goes into the managed-device group; the total failure
     * count below has its own invitation bounce group.
     */
    public SelectQuery emailInvitationYetToEnrollFailureCount()
    {
        return MDMCoreQuery.getInstance().getMDMQueryMap("ER_EMAIL_INVITE_YET_TO_ENROLL_FAILURE_COUNT_QUERY");
    }

    public SelectQuery emailInvitationTotalFailureCount()
    {
        return MDMCoreQuery.getInstance().getMDMQueryMap("ER_EMAIL_INVITE_TOTAL_FAILURE_COUNT_QUERY");
    }


    public SelectQuery enrollmentSettingsQuery()
    {
        return MDMCoreQuery.getInstance().getMDMQueryMap("ENROLMENT_SETTINGS_QUERY");
    }


    public SelectQuery getdeprovisionTrackingQuery()
    {
        return MDMCoreQuery.getInstance().getMDMQueryMap("DEPROVISION_TRACKING_QUERY");
    }


    public SelectQuery getUserInTrashQuery()
    {
        return MDMCoreQuery.getInstance().getMDMQueryMap("USER_IN_TRASH_COUNT");
    }

    public SelectQuery getEnrollmentTemplateData(){
        return MDMCoreQuery.getInstance().getMDMQueryMap("ENROLMENT_TEMPLATE_QUERY");
    }

    public SelectQuery getEmmEnrollmentTemplateData()
    {
        return MDMCoreQuery.getInstance().getMDMQueryMap("EMM_ENROLMENT_TEMPLATE_QUERY");
    }
    public SelectQuery getEmmDeviceEnrolledData()
    {
        return MDMCoreQuery.getInstance().getMDMQueryMap("DEVICE_ENROLLED_THROUGH_TEMPLATE_QUERY");
    }

    public SelectQuery getDeviceEnrolledThroughMulTechQuery()
    {
        return MDMCoreQuery.getInstance().getMDMQueryMap("DEVICE_ENROLLED_THROUGH_MUL_ENROLLTEMP_QUERY");
    }

    public SelectQuery getCountOfMulTechHaveMulTempAccess()
    {
        return MDMCoreQuery.getInstance().getMDMQueryMap("MUL_TECH_WITH_MUL_TEMPLATE_QUERY");
    }

    public SelectQuery getAppleUserEnrollmentDeviceCount()
    {
        // This device count belongs to the enrollment template group, not the Apple user
        // enrollment group, which holds only the domain status query.
        return MDMCoreQuery.getInstance().getMDMQueryMap("USER_ENROLLMENT_DEVICE_COUNT");

    }
    public SelectQuery getAppleUserEnrollmentDeviceStatusCount()
    {
        return MDMCoreQuery.getInstance().getMDMQueryMap("USER_ENROLLMENT_DOMAIN_STATUS");

    }
    public SelectQuery migrationQuery() {
       return  MDMCoreQuery.getInstance().getMDMQueryMap("MIGRATION_SUMMARY_COUNT");

     }

    public SelectQuery getSelectQueryForNumberOfDevicesHasMoreThanOneMAID(){
        // Unlike the other accessors, this one reads the static mdmCoreQuery field directly rather
        // than calling getInstance(), so it relies on that field already holding the instance.
        return MDMCoreQuery.mdmCoreQuery.getMDMQueryMap("MD_WITH_COMMON_MAID");
    }

    public SelectQuery selfEnrollmentLimitQuery(){
        return  MDMCoreQuery.getInstance().getMDMQueryMap("SELF_ENROLL_LIMIT_TRACKING_QUERY");
    }
    
    public SelectQuery deviceWithoutRequestTracking(){
        return MDMCoreQuery.getInstance().getMDMQueryMap("DEVICE_WITHOUT_REQUEST_TRACKING_QUERY");
    }
    
    public SelectQuery getEnrollReqStatusTrackingData()
    {
        return MDMCoreQuery.getInstance().getMDMQueryMap("ENROLLMENT_REQ_STATUS_QUERY");
    }

    /**
     * Every call builds new group objects and fetches each query again through the accessors, so
     * no state is kept between calls.
     */
    @Override
    public METrackModuleToGroupGenerator getModuleVsQuery()
    {


        // This group pairs three tables with six queries: managed device, in-stock/retire status,
        // deprovision duration, yet-to-enroll failures, devices sharing a MAID, and devices
        // without a request.
        METrackGroupToQueryGenerator inStockRetireAndManagedDeviceFeatureGroup = METrackGroupToQueryGenerator
                .newBuilder()
                .setGroupName(
                        Group.IN_STOCK_RETIRE_TRACKING_AND_MANAGED_DEVICE_FEATURE
                                .getGroupName())
                .setTableList(Arrays.asList(
                         "DeviceEnrollmentRequest",
                        "ManagedDevice",
                        "EnrollmentRequestToDevice"))
                .setSelectQueryList(Arrays.asList(managedDeviceQuery(),  getManagedDeviceStatusQuery(),
                        deprovisionStatusTrackingQuery(), emailInvitationYetToEnrollFailureCount(), getSelectQueryForNumberOfDevicesHasMoreThanOneMAID(), 
                        deviceWithoutRequestTracking()))
                .build();

        // Holds the single total-failure query, tied only to the invitation failure table.
        METrackGroupToQueryGenerator invitationBounceGroup = METrackGroupToQueryGenerator
                .newBuilder()
                .setGroupName(
                        Group.INVITATION_BOUNCE
                                .getGroupName())
                .setTableList(Arrays.asList("EREmailInvitationFailure"))
                .setSelectQueryList(Arrays.asList(emailInvitationTotalFailureCount()))
                .build();


        METrackGroupToQueryGenerator enrollmentSettingsGroup = METrackGroupToQueryGenerator
                .newBuilder()
                .setGroupName(
                        Group.ENROLLMENT_SETTINGS
                                .getGroupName())
                .setTableList(Arrays.asList("InvitationEnrollmentSettings"))
                .setSelectQueryList(Arrays.asList(enrollmentSettingsQuery()))
                .build();

        // Deprovision history gets its own group, separate from the deprovision duration query
        // placed in the managed-device group.
        METrackGroupToQueryGenerator deprovisionTrackingGroup = METrackGroupToQueryGenerator
                .newBuilder()
                .setGroupName(
                        Group.DEPROVISION_TRACKING
                                .getGroupName())
                .setTableList(Arrays.asList("DeprovisionHistory"))
                .setSelectQueryList(Arrays.asList(getdeprovisionTrackingQuery()))
                .build();

        // The AD users group tracks only the count of users in trash, read against the ManagedUser
        // table.
        METrackGroupToQueryGenerator ADUsersGroup = METrackGroupToQueryGenerator
                .newBuilder()
                .setGroupName(
                        Group.AD_USERS
                                .getGroupName())
                .setTableList(Arrays.asList("ManagedUser"))
                .setSelectQueryList(Arrays.asList(getUserInTrashQuery()))
                .build();

        // The spaces inside Arrays.asList have no effect; this list holds one query.
        METrackGroupToQueryGenerator appleUserEnrollmentGroup = METrackGroupToQueryGenerator
                .newBuilder()
                .setGroupName(
                        Group.APPLE_USER_ENROLLMENT
                                .getGroupName())
                .setTableList(Arrays.asList("AppleUserEnrollmentTemplateDomains"))
                .setSelectQueryList(Arrays.asList( getAppleUserEnrollmentDeviceStatusCount()))
                .build();

        // The largest list after the managed-device group: six template-related queries over three
        // tables, including the Apple user enrollment device count.
        METrackGroupToQueryGenerator enrollmentTemplateGroup = METrackGroupToQueryGenerator
                .newBuilder()
                .setGroupName(
                        Group.ENROLLMENTTEMPLATE_GROUP
                                .getGroupName())
                .setTableList(Arrays.asList("EnrollmentTemplate","EnrollmentTemplateToRequest", "OnBoardingRule"))
                .setSelectQueryList(Arrays.asList(getEnrollmentTemplateData(), getEmmEnrollmentTemplateData(), getEmmDeviceEnrolledData(), getDeviceEnrolledThroughMulTechQuery(), getCountOfMulTechHaveMulTempAccess(), getAppleUserEnrollmentDeviceCount()))
                .build();

        METrackGroupToQueryGenerator migrationSummaryCountGroup = METrackGroupToQueryGenerator
                .newBuilder()
                .setGroupName(
                        Group.MIGRATION_SUMMARY_COUNT
                                .getGroupName())
                .setTableList(Arrays.asList("MigrationSummary"))
                .setSelectQueryList(Arrays.asList( migrationQuery()))
                .build();
        
        // Qualifying Group with MEMDMTrackerConstants names the same nested type that the other
        // groups reach unqualified through inheritance.
        METrackGroupToQueryGenerator customerparamGroup = METrackGroupToQueryGenerator
                .newBuilder()
                .setGroupName(
                        MEMDMTrackerConstants.Group.CUSTOMER_PARAM
                                .getGroupName())
                .setTableList(Arrays.asList("CustomerParams"))
                .setSelectQueryList(Arrays.asList(selfEnrollmentLimitQuery()))
                .build();
        
        // Enrollment request status data is tracked against its own status tracker table.
        METrackGroupToQueryGenerator enrollReqStatusTrackerGrp = METrackGroupToQueryGenerator
                .newBuilder()
                .setGroupName(
                        Group.ENROLL_REQ_STATUS_TRACKING_DATA
                                .getGroupName())
                .setTableList(Arrays.asList("EnrollmentRequestStatusTracker"))
                .setSelectQueryList(Arrays.asList( getEnrollReqStatusTrackingData()))
                .build();

        // All ten groups built above are listed here, but in a different order from their
        // construction, so the position of a group in this list does not follow the order of the
        // code above.
        METrackModuleToGroupGenerator enrollmentModuleToGroupGenerator = METrackModuleToGroupGenerator
                .newBuilder()
                .setModuleName(Module.ENROLLMENT_MODULE.getModuleName())
                .setModuleQueryModel(Arrays.asList(inStockRetireAndManagedDeviceFeatureGroup, invitationBounceGroup,
                		ADUsersGroup, enrollmentTemplateGroup, enrollmentSettingsGroup, appleUserEnrollmentGroup, deprovisionTrackingGroup,migrationSummaryCountGroup,customerparamGroup, enrollReqStatusTrackerGrp))
                .build();

        // The caller receives a freshly built generator on each invocation, carrying the
        // enrollment module name and the ten groups.
        return enrollmentModuleToGroupGenerator;
    }

}
