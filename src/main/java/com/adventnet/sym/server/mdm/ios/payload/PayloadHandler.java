package com.adventnet.sym.server.mdm.ios.payload;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.mdm.ios.payload.transform.DO2IOSESIMPolicy;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds the Apple MDM commands the server sends (one IOSCommandPayload each) and reads and
 * filters stored command and profile files.
 */
public class PayloadHandler {

    private static final Logger LOGGER = Logger.getLogger("MDMConfigLogger");

    /** A command of the request type, with a fresh "RequestType;uuid" command UUID. */
    public static IOSCommandPayload createCommandPayload(String requestType) {
        IOSCommandPayload commandPayload = new IOSCommandPayload();
        commandPayload.setRequestType(requestType);
        return commandPayload;
    }

    /** A Settings command that sets the device's host name (macOS). */
    public static IOSCommandPayload createHostNameCommand(String hostName) {
        return createSettingsCommand("HostName", "HostName", hostName);
    }

    /** A Settings command that sets the device's name. */
    public static IOSCommandPayload createDeviceNameCommand(String deviceName) {
        return createSettingsCommand("DeviceName", "DeviceName", deviceName);
    }

    /** A Settings command that sets the organization shown on the device. */
    public static IOSCommandPayload createOrganizationSettingCommand(String orgName) {
        NSDictionary organizationInfo = new NSDictionary();
        organizationInfo.put("OrganizationName", orgName);
        return createSettingsCommand("OrganizationInfo", "OrganizationInfo", organizationInfo);
    }

    private static IOSCommandPayload createSettingsCommand(String item, String key, Object value) {
        IOSCommandPayload commandPayload = createCommandPayload("Settings");
        NSDictionary setting = new NSDictionary();
        setting.put("Item", item);
        setting.put(key, value);
        commandPayload.getCommandDict().put("Settings", new NSArray(new NSObject[]{setting}));
        commandPayload.setCommandUUID(item, false);
        return commandPayload;
    }

    /** An OSUpdateStatus query. */
    public static IOSCommandPayload createOSUpdateStatusCommand() {
        return createCommandPayload("OSUpdateStatus");
    }

    /** A CertificateList query (all certificates, not only managed ones) before SCEP profiles are installed. */
    public static IOSCommandPayload createScepPreCertListCommand(String commandUUID) {
        return createCertificateListCommand(commandUUID);
    }

    /** A CertificateList query after SCEP profiles are installed. */
    public static IOSCommandPayload createScepPostCertListCommand(String commandUUID) {
        return createCertificateListCommand(commandUUID);
    }

    private static IOSCommandPayload createCertificateListCommand(String commandUUID) {
        IOSCommandPayload commandPayload = createCommandPayload("CertificateList");
        commandPayload.getCommandDict().put("ManagedOnly", false);
        commandPayload.setCommandUUID(commandUUID, false);
        return commandPayload;
    }

    /** A RemoveProfile command for the profile with the payload identifier, under the given command UUID. */
    public static IOSCommandPayload createRemoveUserInstalledProfileCommand(String commandUUID, String payloadIdentifier) {
        IOSCommandPayload commandPayload = createCommandPayload("RemoveProfile");
        commandPayload.getCommandDict().put("Identifier", payloadIdentifier);
        commandPayload.setCommandUUID(commandUUID, false);
        return commandPayload;
    }

    /**
     * A RemoveProfile command for the profile of the collection (its PROFILE_PAYLOAD_IDENTIFIER),
     * e.g. to lift an OS update restriction.
     */
    public static IOSCommandPayload createRemoveOSUpdateRestrictionCommand(Long collectionID) {
        IOSCommandPayload commandPayload = createCommandPayload("RemoveProfile");
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ProfileToCollection"));
            query.addJoin(new Join("ProfileToCollection", "Profile", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("Profile", "PROFILE_ID"));
            query.addSelectColumn(Column.getColumn("Profile", "PROFILE_PAYLOAD_IDENTIFIER"));
            query.setCriteria(new Criteria(Column.getColumn("ProfileToCollection", "COLLECTION_ID"), collectionID, QueryConstants.EQUAL));
            DataObject dataObject = MDMUtil.getPersistence().get(query);
            if (!dataObject.isEmpty()) {
                commandPayload.getCommandDict().put("Identifier", (String) dataObject.getFirstValue("Profile", "PROFILE_PAYLOAD_IDENTIFIER"));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Cannot find the profile of collection " + collectionID, e);
            return null;
        }
        commandPayload.setCommandUUID("RemoveRestrictOSUpdate;Collection=" + collectionID, false);
        return commandPayload;
    }

    /** The text of a stored command or profile file; null when it cannot be read. */
    public static String readProfileFromFile(String profilePath) {
        try {
            return ApiFactoryProvider.getFileAccessAPI().readFileIntoString(profilePath);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Cannot read the profile file " + profilePath, e);
            return null;
        }
    }

    /**
     * The configuration profile with only the payloads (PayloadContent entries) whose PayloadType is
     * in the allowed list.
     */
    public static NSDictionary filterConfigurationPayloadsByPayloadType(NSDictionary configuration, List allowedPayloadTypes) {
        NSObject content = configuration.objectForKey("PayloadContent");
        if (content instanceof NSArray) {
            List<NSObject> kept = new ArrayList<>();
            for (NSObject payload : ((NSArray) content).getArray()) {
                if (payload instanceof NSDictionary) {
                    NSObject type = ((NSDictionary) payload).objectForKey("PayloadType");
                    if (type != null && allowedPayloadTypes.contains(type.toString())) {
                        kept.add(payload);
                    }
                }
            }
            configuration.put("PayloadContent", new NSArray(kept.toArray(new NSObject[0])));
        }
        return configuration;
    }

    /**
     * Writes a RefreshCellularPlans command for the collection's eSIM server (from the eSIM policy
     * of the configuration data objects) to the file and returns its command UUID.
     */
    public static String generateRefreshCellularPlansCommand(Long collectionId, List configDoList, String filePath) throws Exception {
        IOSCommandPayload commandPayload = createCommandPayload("RefreshCellularPlans");
        commandPayload.getCommandDict().put("eSIMServerURL", new DO2IOSESIMPolicy().getESimServerUrlFromDOList(configDoList));
        String commandUUID = "RefreshCellularPlans;Collection=" + collectionId;
        commandPayload.setCommandUUID(commandUUID, false);
        ApiFactoryProvider.getFileAccessAPI().writeFile(filePath, commandPayload.toString().getBytes(StandardCharsets.UTF_8));
        return commandUUID;
    }

    /**
     * The lock screen message of the device sent again with its own values: the stored InstallProfile
     * command (install_profile.xml) of the collection applied to the device that holds the lock screen
     * message configuration (CONFIG_ID 522, 567 on macOS, as BeanClassFactoryProvider names it), with the
     * device's dynamic variables filled in the profile and the given command UUID; null when no such
     * collection is applied to the device or its file cannot be read.
     */
    public static String createLockScreenCommand(Long resourceID, String commandUUID, String strUDID) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("RecentProfileForResource"));
            query.addJoin(new Join("RecentProfileForResource", "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("RecentProfileForResource", "*"));
            query.setCriteria(new Criteria(Column.getColumn("RecentProfileForResource", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("RecentProfileForResource", "MARKED_FOR_DELETE"), Boolean.FALSE, QueryConstants.EQUAL))
                    .and(new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), new Integer[]{522, 567}, QueryConstants.IN)));
            DataObject dataObject = MDMUtil.getPersistence().get(query);
            if (dataObject.isEmpty()) {
                LOGGER.log(Level.INFO, "No lock screen message is applied to the device {0}", resourceID);
                return null;
            }
            Long collectionId = (Long) dataObject.getFirstValue("RecentProfileForResource", "COLLECTION_ID");
            Long customerId = com.me.devicemanagement.framework.server.customer.CustomerInfoUtil.getInstance().getCustomerIDForResID(resourceID);
            String profilePath = com.me.mdm.server.factory.MDMApiFactoryProvider.getMDMUtilAPI().getCustomerDataParentPath() + java.io.File.separator
                    + com.me.mdm.server.deploy.MDMMetaDataUtil.mdmProfileRelativeDirPath(customerId, collectionId) + java.io.File.separator + "install_profile.xml";
            String fileData = readProfileFromFile(profilePath);
            if (fileData == null) {
                return null;
            }
            NSDictionary root = (NSDictionary) com.me.devicemanagement.framework.server.util.DMSecurityUtil.parsePropertyList(fileData.getBytes(StandardCharsets.UTF_8));
            NSDictionary commandDict = (NSDictionary) root.objectForKey("Command");
            String payloadContent = new String(((com.dd.plist.NSData) commandDict.objectForKey("Payload")).bytes(), StandardCharsets.UTF_8);
            payloadContent = com.adventnet.sym.server.mdm.command.DynamicVariableHandler.replaceDynamicVariables(payloadContent, strUDID);
            commandDict.put("Payload", new com.dd.plist.NSData(payloadContent.getBytes(StandardCharsets.UTF_8)));
            root.put("CommandUUID", commandUUID);
            return root.toXMLPropertyList();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Cannot build the lock screen command of the device " + resourceID, e);
            return null;
        }
    }
}
