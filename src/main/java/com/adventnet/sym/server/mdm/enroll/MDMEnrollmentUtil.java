package com.adventnet.sym.server.mdm.enroll;

import com.adventnet.sym.server.mdm.core.ManagedDeviceHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.mdm.server.factory.MDMApiFactoryProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Enrollment helpers: the server address devices enroll against and the mobile licence limit.
 */
public class MDMEnrollmentUtil {

    private static final Logger LOGGER = Logger.getLogger("MDMEnrollment");

    /**
     * The properties of a new enrollment request for the user (domain, name, email) of the customer, as
     * MDMEnrollmentRequestHandler.addEnrollmentRequest takes them: OWNED_BY, PLATFORM_TYPE, the customer's
     * invitation AUTH_MODE, sendInvitation, and isSelfEnroll (false when the admin makes the request), with the
     * groups the device is to join (GROUP_RESOURCE_ID) beside them.
     */
    public static Properties buildEnrollmentProperties(String userDomain, String userName, List<Long> groupIds, String emailAddress, String ownedBy,
            Long customerId, boolean sendInvitation, String platformType, boolean byAdmin) throws Exception {
        Properties properties = new Properties();
        if (userDomain != null) {
            properties.put("DOMAIN_NETBIOS_NAME", userDomain);
        }
        if (userName != null) {
            properties.put("NAME", userName);
        }
        if (emailAddress != null) {
            properties.put("EMAIL_ADDRESS", emailAddress);
        }
        properties.put("CUSTOMER_ID", customerId);
        properties.put("OWNED_BY", Integer.valueOf(ownedBy.trim()));
        properties.put("PLATFORM_TYPE", Integer.valueOf(platformType.trim()));
        properties.put("AUTH_MODE", com.me.mdm.server.enrollment.EnrollmentSettingsHandler.getInstance().getInvitationEnrollmentSettings(customerId).getInt("AUTH_MODE"));
        properties.put("GROUP_RESOURCE_ID", groupIds == null ? new ArrayList<Long>() : new ArrayList<Long>(groupIds));
        properties.put("sendInvitation", sendInvitation);
        properties.put("isSelfEnroll", String.valueOf(!byAdmin));
        return properties;
    }

    /** The https base address of this server, as devices reach it. */
    public static String getServerBaseURL() throws Exception {
        return MDMApiFactoryProvider.getMDMUtilAPI().getHttpsServerBaseUrl();
    }

    /** Whether a mail server is set up to send enrollment and alert mails. */
    public static boolean isMailServerConfigured() {
        return ApiFactoryProvider.getMailSettingAPI().isMailServerConfigured();
    }

    /** Managed devices of the customer, or of every customer when customerId is null. */
    public static int getEnrolledDeviceCount(Long customerId) {
        if (customerId == null) {
            return ManagedDeviceHandler.getInstance().getManagedDeviceCount();
        }
        return ManagedDeviceHandler.getInstance().getManagedDeviceCountForCustomer(customerId);
    }

    /**
     * True when no more devices may be enrolled: the licence (or its mobile count) cannot be read, or
     * the managed devices already fill it. An "unlimited" licence never reaches its limit.
     */
    public static boolean isLicenseLimitReached(Long customerId) {
        String licensed;
        try {
            licensed = LicenseProvider.getInstance().getNoOfMobileDevicesManaged();
        } catch (RuntimeException e) {
            LOGGER.log(Level.WARNING, "mobile device count of the licence cannot be read", e);
            return true;
        }
        if (licensed == null || licensed.trim().isEmpty()) {
            return true;
        }
        if (licensed.equalsIgnoreCase("unlimited")) {
            return false;
        }
        try {
            return ManagedDeviceHandler.getInstance().getManagedDeviceCount() >= Integer.parseInt(licensed.trim());
        } catch (NumberFormatException e) {
            LOGGER.log(Level.WARNING, "mobile device count of the licence is not a number: {0}", licensed);
            return true;
        }
    }

    /** The list's values joined with ";", or null for a null or empty list. */
    public static String getSemiColanSeperatedString(List list) {
        if (list == null || list.isEmpty()) {
            return null;
        }
        StringBuilder joined = new StringBuilder();
        for (Object value : list) {
            if (joined.length() > 0) {
                joined.append(";");
            }
            joined.append(value);
        }
        return joined.toString();
    }

    /** Whether an APNs certificate is uploaded, without which Apple devices cannot be managed. */
    public static boolean isAPNsConfigured() {
        return com.adventnet.sym.server.mdm.util.MDMUtil.getAPNSCertificateDetails().get("CERTIFICATE_FILE_NAME") != null;
    }

    /** Whether a NAT address (the server's address outside the network) is saved. */
    public static boolean isNATConfigured() {
        java.util.Properties natProps = ApiFactoryProvider.getServerSettingsAPI().getNATConfigurationProperties();
        return natProps != null && natProps.get("NAT_ADDRESS") != null && !natProps.get("NAT_ADDRESS").toString().trim().isEmpty();
    }

    /** The enrollment requests of the customer's users still waiting for their device (REQUEST_STATUS 1). */
    public static int getYetToEnrollRequestCount(Long customerId) {
        try {
            com.adventnet.ds.query.SelectQuery query = new com.adventnet.ds.query.SelectQueryImpl(com.adventnet.ds.query.Table.getTable("DeviceEnrollmentRequest"));
            query.addJoin(new com.adventnet.ds.query.Join("DeviceEnrollmentRequest", "Resource", new String[]{"MANAGED_USER_ID"}, new String[]{"RESOURCE_ID"}, com.adventnet.ds.query.Join.INNER_JOIN));
            query.addSelectColumn(com.adventnet.ds.query.Column.getColumn("DeviceEnrollmentRequest", "ENROLLMENT_REQUEST_ID"));
            query.addSelectColumn(com.adventnet.ds.query.Column.getColumn("Resource", "RESOURCE_ID"));
            query.setCriteria(new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("DeviceEnrollmentRequest", "REQUEST_STATUS"), 1, com.adventnet.ds.query.QueryConstants.EQUAL)
                    .and(new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("Resource", "CUSTOMER_ID"), customerId, com.adventnet.ds.query.QueryConstants.EQUAL)));
            return Math.max(0, com.adventnet.sym.server.mdm.util.MDMUtil.getPersistence().get(query).size("DeviceEnrollmentRequest"));
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot count the pending enrollment requests of customer " + customerId, e);
            return 0;
        }
    }

    /** The enrollment request the managed device enrolled through (EnrollmentRequestToDevice); null when none. */
    public static Long getEnrollRequestIDFromManagedDeviceID(Long managedDeviceId) {
        try {
            com.adventnet.persistence.DataObject dataObject = com.adventnet.sym.server.mdm.util.MDMUtil.getPersistence().get("EnrollmentRequestToDevice",
                    new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("EnrollmentRequestToDevice", "MANAGED_DEVICE_ID"), managedDeviceId, com.adventnet.ds.query.QueryConstants.EQUAL));
            return dataObject.isEmpty() ? null : (Long) dataObject.getFirstValue("EnrollmentRequestToDevice", "ENROLLMENT_REQUEST_ID");
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot read the enrollment request of device " + managedDeviceId, e);
            return null;
        }
    }

    /**
     * Answers an enrollment page request that cannot go on with the enrollment error page (403): the
     * link has expired when the request carries isJwtTokenExpired, else the request is not valid.
     */
    public static void loadErrorPage(javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response, String userAgent) throws java.io.IOException {
        boolean expired = Boolean.TRUE.equals(request.getAttribute("isJwtTokenExpired"));
        LOGGER.log(Level.INFO, "Enrollment error page for {0} (expired link: {1}, user agent: {2})", new Object[]{request.getRequestURI(), expired, userAgent});
        if (response.isCommitted()) {
            return;
        }
        response.setStatus(javax.servlet.http.HttpServletResponse.SC_FORBIDDEN);
        response.setContentType("text/html;charset=UTF-8");
        String message = expired ? "The enrollment link has expired. Ask your administrator for a new one."
                : "The enrollment request is not valid. Ask your administrator for a new enrollment link.";
        response.getWriter().write("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>Enrollment</title></head><body><p>" + message + "</p></body></html>");
        response.getWriter().flush();
    }

    /**
     * Whether the admin enrollment template type has a bulk user-assignment CSV import: it has an
     * admin enrollment handler and that handler names an operation for the import.
     */
    public static boolean isBulkAssignCSVOperationSupportedForTemplateType(Integer templateType) {
        com.me.mdm.server.enrollment.admin.BaseAdminEnrollmentHandler handler = com.me.mdm.server.enrollment.admin.BaseAdminEnrollmentHandler.getInstance(templateType);
        return handler != null && handler.getOperationLabelForTemplate() != null;
    }

    /** The user-assignment CSV imports (their processors in com.me.mdm.server.enrollment.adminenroll). */
    private static final String[] ASSIGN_USER_OPERATIONS = {"AndroidQR_AssignUser", "AndroidZeroTouch_AssignUser", "WindowsModernMgmt_AssignUser"};

    /** Deletes the customer's imported user-assignment rows of every user-assignment import (the operations' Info tables). */
    public static void clearAssignUserImportInfoDetails(Long customerID) {
        for (String operation : ASSIGN_USER_OPERATIONS) {
            try {
                com.adventnet.persistence.DataAccess.delete(new com.adventnet.ds.query.Criteria(
                        com.adventnet.ds.query.Column.getColumn(operation + "Info", "CUSTOMER_ID"), customerID, com.adventnet.ds.query.QueryConstants.EQUAL));
            } catch (Exception ex) {
                LOGGER.log(Level.WARNING, "Cannot clear the " + operation + " import of customer " + customerID, ex);
            }
        }
    }
}
