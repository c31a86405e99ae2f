/*
 * Builds an iOS EraseDevice command whose ReturnToService dictionary lets a wiped device rejoin
 * Wi-Fi and, optionally, re-enroll on its own. Wipe options saved for the resource decide whether
 * the data plan is kept, which profile collection supplies the Wi-Fi settings and whether an MDM
 * enrollment profile is embedded. When one is embedded, a fresh enrollment request is created
 * first. Its id is then written into the command UUID and into MdDeviceWipeOptions, and its signed
 * mobileconfig goes into the dictionary. The stored install profile of the collection is then
 * filtered, filled with variables and secrets, signed, and added as Wi-Fi profile data.
 */
package com.me.mdm.server.command.ios.QueryGenerator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.mdm.certificates.integrations.certificateauthority.ThirdPartyCAUtil;
import com.adventnet.sym.server.mdm.certificates.integrations.certificateauthority.zerotrust.ZeroTrustAPIHandler;
import com.adventnet.sym.server.mdm.command.CommandQueryCreator;
import com.adventnet.sym.server.mdm.command.DeviceCommand;
import com.adventnet.sym.server.mdm.command.DynamicVariableHandler;
import com.adventnet.sym.server.mdm.config.ProfileHandler;
import com.adventnet.sym.server.mdm.config.ProfileUtil;
import com.adventnet.sym.server.mdm.core.ManagedDeviceHandler;
import com.adventnet.sym.server.mdm.enroll.MDMEnrollmentUtil;
import com.adventnet.sym.server.mdm.group.MDMGroupHandler;
import com.adventnet.sym.server.mdm.ios.ReturnToServiceHandler;
import com.adventnet.sym.server.mdm.ios.payload.IOSCommandPayload;
import com.adventnet.sym.server.mdm.ios.payload.PayloadHandler;
import com.adventnet.sym.server.mdm.ios.payload.PayloadSigningFactory;
import com.adventnet.sym.server.mdm.security.RemoteWipeHandler;
import com.dd.plist.Base64;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DMSecurityUtil;
import com.me.mdm.server.dep.AdminEnrollmentHandler;
import com.me.mdm.server.deploy.MDMMetaDataUtil;
import com.me.mdm.server.enrollment.MDMEnrollmentRequestHandler;
import com.me.mdm.server.enrollment.ios.IOSMobileConfigHandler;
import com.me.mdm.server.factory.MDMApiFactoryProvider;
import com.me.mdm.server.security.profile.ApplePayloadSecretFieldsHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Plugs into the command framework as a CommandQueryCreator. It keeps no state between calls apart
 * from the shared logger.
 */
public class ReturnToServiceQueryGenerator implements CommandQueryCreator
{
    
    /**
     * Shares the enrollment logger, so RTS messages appear alongside other enrollment logs.
     */
    public static Logger logger = Logger.getLogger("MDMEnrollment");
    /**
     * Returns the serialized command payload for one device. strUDID is used only for dynamic
     * variable substitution, and requestMap is not read.
     */
    @Override
    public String createCmdQuery(DeviceCommand deviceCommand, String strUDID, Long resourceID,HashMap requestMap) throws Exception {

        IOSCommandPayload commandPayload = new IOSCommandPayload();

        // Return to Service is not a command of its own; its settings ride inside the erase
        // request's command dictionary.
        commandPayload.getCommandDict().put("RequestType", "EraseDevice");

        // Placeholder UUID, replaced at the Erid step below whenever an MDM profile is embedded,
        // so the response can be tied back to the new enrollment request.
        commandPayload.getPayloadDict().put("CommandUUID", "ReturnToService");

        Long customerID = CustomerInfoUtil.getInstance().getCustomerIDForResID(resourceID);

        // Each option has a fallback: eSIM retention defaults to false and the profile requirement
        // to true. optLong yields 0 when no collection id is stored.
        JSONObject remoteWipeObject = new RemoteWipeHandler().getWipeOptionData(resourceID);
        Boolean preserveDataPlan = remoteWipeObject.optBoolean("WIPE_BUT_RETAIN_ESIM", false);
        Long collectionId = remoteWipeObject.optLong("RTS_COLLECTION_ID");
        Boolean isMdmProfileRequired = remoteWipeObject.optBoolean("RTS_IS_MDM_PROFILE_REQUIRED", true);

        // The key is added only when true, so an absent key leaves the device's default behaviour
        // in place.
        if (preserveDataPlan) {
            commandPayload.getCommandDict().put("PreserveDataPlan", true);
        }

        // Any failure is logged and rethrown, so no partial payload is returned. Database writes
        // made before the failure, such as the new enrollment request and the wipe-options update,
        // are not undone here.
        try
        {

        NSDictionary rtsDict = new NSDictionary();

        rtsDict.put("Enabled", true);

            String encodedMobileConfig = null;
            Long newEnrollmentRequestId = null;
            // When false, no enrollment request is made, the CommandUUID stays plain,
            // RTS_ENROLL_REQUEST_ID is left untouched and MDMProfileData is omitted.
            if(isMdmProfileRequired)
            {

                // Inner joins require the device's info, model, enrollment request, managed user
                // and resource rows to exist. Left joins keep devices that have no enrollment
                // template.
                SelectQuery sq = new SelectQueryImpl(Table.getTable("ManagedDevice"));
                sq.addJoin(new Join("ManagedDevice", "MdDeviceInfo", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
                sq.addJoin(new Join("MdDeviceInfo", "MdModelInfo", new String[]{"MODEL_ID"}, new String[]{"MODEL_ID"}, Join.INNER_JOIN));
                sq.addJoin(new Join("ManagedDevice", "DeviceEnrollmentRequest", new String[]{"UDID"}, new String[]{"UDID"}, Join.INNER_JOIN));
                sq.addJoin(new Join("DeviceEnrollmentRequest", "EnrollmentTemplateToRequest", new String[]{"ENROLLMENT_REQUEST_ID"}, new String[]{"ENROLLMENT_REQUEST_ID"}, Join.LEFT_JOIN));
                sq.addJoin(new Join("EnrollmentTemplateToRequest", "EnrollmentTemplate", new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, Join.LEFT_JOIN));
                sq.addJoin(new Join("DeviceEnrollmentRequest","ManagedUser",new String[]{"MANAGED_USER_ID"},new String[]{"MANAGED_USER_ID"},Join.INNER_JOIN));
                sq.addJoin(new Join("ManagedUser","Resource",new String[]{"MANAGED_USER_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));

                sq.addSelectColumn(Column.getColumn("ManagedDevice", "RESOURCE_ID"));
                sq.addSelectColumn(Column.getColumn("ManagedDevice", "UDID"));
                sq.addSelectColumn(Column.getColumn("MdDeviceInfo", "RESOURCE_ID"));
                sq.addSelectColumn(Column.getColumn("MdDeviceInfo", "SERIAL_NUMBER"));
                sq.addSelectColumn(Column.getColumn("EnrollmentTemplate", "TEMPLATE_ID"));
                sq.addSelectColumn(Column.getColumn("EnrollmentTemplate", "TEMPLATE_TOKEN"));
                sq.addSelectColumn(Column.getColumn("DeviceEnrollmentRequest","*"));
                sq.addSelectColumn(Column.getColumn("MdModelInfo","MODEL_ID"));
                sq.addSelectColumn(Column.getColumn("MdModelInfo", "MODEL_TYPE"));
                sq.addSelectColumn(Column.getColumn("ManagedUser","*"));
                sq.addSelectColumn(Column.getColumn("Resource","*"));

                Criteria resIdCrit = new Criteria(Column.getColumn("ManagedDevice", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
                // Matches only enrollment requests whose REQUEST_STATUS equals 3 for this
                // resource.
                Criteria eridStatusCrit = new Criteria(Column.getColumn("DeviceEnrollmentRequest", "REQUEST_STATUS"), Integer.valueOf(3), QueryConstants.EQUAL);

                sq.setCriteria(resIdCrit.and(eridStatusCrit));

                DataObject DO = DataAccess.get(sq);

                // A template row means the device came in through a template. In that case the new
                // request and profile come from the provisioning message handler instead of being
                // built locally.
                if(DO.getRow("EnrollmentTemplate")!= null) {
                    JSONObject requestJSON = new JSONObject();
                    requestJSON.put("MsgRequestType", "DEPDeviceProvisioning");
                    requestJSON.put("DevicePlatform", "ios");
                    JSONObject msgRequest = new JSONObject();
                    msgRequest.put("SerialNumber", DO.getFirstValue("MdDeviceInfo", "SERIAL_NUMBER"));
                    msgRequest.put("UDID", DO.getFirstValue("ManagedDevice", "UDID"));
                    msgRequest.put("TemplateToken", DO.getFirstValue("EnrollmentTemplate", "TEMPLATE_TOKEN"));
                    requestJSON.put("MsgRequest", msgRequest);

                    // Both the mobileconfig content and the new request id come from the
                    // MessageResponse object. The content is used as an already encoded string.
                    JSONObject msgResponse = new AdminEnrollmentHandler().processMessage("", "", requestJSON).getJSONObject("MessageResponse");

                    encodedMobileConfig = (String) msgResponse.get("MobileConfigContent");

                    newEnrollmentRequestId = msgResponse.getLong("ENROLLMENT_REQUEST_ID");
                }
                else{
                    // Builds a new enrollment request that copies the existing one's user,
                    // ownership, platform, enrollment type and UDID.
                    Long managedUserId = DO.getRow("DeviceEnrollmentRequest").getLong("MANAGED_USER_ID");
                    // Placeholder stored when the managed user has no email address.
                    String managedUserEmail = "--";
                    if(DO.getRow("ManagedUser") != null && DO.getRow("ManagedUser").getString("EMAIL_ADDRESS") != null){
                         managedUserEmail = DO.getRow("ManagedUser").getString("EMAIL_ADDRESS");
                    }
                    Boolean isSelfEnroll = DO.getRow("DeviceEnrollmentRequest").getBoolean("IS_SELF_ENROLLMENT");
                    Integer ownedBy = DO.getRow("DeviceEnrollmentRequest").getInt("OWNED_BY");
                    Integer platform = DO.getRow("DeviceEnrollmentRequest").getInt("PLATFORM_TYPE");
                    Long userId = DO.getRow("DeviceEnrollmentRequest").getLong("USER_ID");
                    Integer enrollType = DO.getRow("DeviceEnrollmentRequest").getInt("ENROLLMENT_TYPE");
                    String udid = DO.getRow("DeviceEnrollmentRequest").getString("UDID");
                    String userDomain = DO.getRow("Resource").getString("DOMAIN_NETBIOS_NAME");
                    String userName = DO.getRow("Resource").getString("NAME");

                    // Groups are looked up by customer, platform and ownership, so the new request
                    // joins the same default self-enroll groups a fresh enrollment would.
                    List<Long> defaultMDMGroupIds = MDMGroupHandler.getInstance().getDefaultMDMSelfEnrollGroupId(customerID, platform, ownedBy);

                    Properties enrollProp = MDMEnrollmentUtil.buildEnrollmentProperties(userDomain, userName, defaultMDMGroupIds, managedUserEmail, String.valueOf(ownedBy),customerID, true, String.valueOf(platform), true);

                    enrollProp.put("MANAGED_USER_ID", managedUserId);
                    enrollProp.put("REQUESTED_TIME", System.currentTimeMillis());
                    // The new request starts with REQUEST_STATUS 1, unlike the status 3 filter
                    // used to find the old one.
                    enrollProp.put("REQUEST_STATUS", 1);
                    if (userId != null) {
                        enrollProp.put("USER_ID", userId);
                    }

                    enrollProp.put("ENROLLMENT_TYPE", enrollType);
                    enrollProp.put("UDID", udid);
                    enrollProp.put("MANAGED_USER_ID", managedUserId);
                    // Turns off the invitation flag, since the device re-enrolls from the embedded
                    // profile.
                    enrollProp.put("sendInvitation", false);

                    // The self-enrollment marker is set only when the old request had it.
                    if(isSelfEnroll){
                        enrollProp.put("isSelfEnroll", true);
                    }
                    // The returned properties carry the generated ENROLLMENT_REQUEST_ID, which
                    // both the mobileconfig and the later update need.
                    Properties requestProperties = MDMEnrollmentRequestHandler.addEnrollmentRequest(enrollProp);
                    newEnrollmentRequestId = (Long)requestProperties.get("ENROLLMENT_REQUEST_ID");

                    // The mobileconfig is generated for the new request id, using the device's
                    // model type from the query.
                    byte[] mobileConfigBytes = IOSMobileConfigHandler.generateMobileConfig(newEnrollmentRequestId,(Integer)DO.getFirstValue("MdModelInfo","MODEL_TYPE"),5);
                    //Signing Profile
                    mobileConfigBytes = PayloadSigningFactory.getEnrollmentSigning().signPayload(new String(mobileConfigBytes, StandardCharsets.UTF_8));
                    // Encoding to Base64 gives both branches the same string form. The NSData
                    // string constructor decodes it back to raw bytes when MDMProfileData is set.
                    encodedMobileConfig = Base64.encodeBytes(mobileConfigBytes);

                }
                logger.log(Level.FINE, "ReturnToService enrollment request id : {0}", new Object[]{newEnrollmentRequestId});

            // For example, request id 123 yields the UUID "ReturnToService;Erid=123".
            commandPayload.getPayloadDict().put("CommandUUID", "ReturnToService;Erid="+newEnrollmentRequestId);
            // Records the new request id against this device's wipe options. The template branch
            // yields a null id if the response lacks one, and getLong would throw first.
            UpdateQuery updateErid = new UpdateQueryImpl("MdDeviceWipeOptions");
            updateErid.setCriteria(new Criteria(Column.getColumn("MdDeviceWipeOptions","RESOURCE_ID"),resourceID,QueryConstants.EQUAL));
            updateErid.setUpdateColumn("RTS_ENROLL_REQUEST_ID",newEnrollmentRequestId);
            DataAccess.update(updateErid);

                rtsDict.put("MDMProfileData", new NSData(encodedMobileConfig));


            }


            // The path has the form parent/<customer and collection relative
            // dir>/install_profile.xml. A collection id of 0 still produces a path.
            String profileRepoParentDir = MDMApiFactoryProvider.getMDMUtilAPI().getCustomerDataParentPath();

            String profileFullPath = profileRepoParentDir + File.separator + MDMMetaDataUtil.mdmProfileRelativeDirPath(customerID, collectionId) + File.separator + "install_profile.xml";

            String cacheName = MDMMetaDataUtil.getFileCanonicalPath(profileFullPath);

            // Reads from the cache first and falls back to reading the file only on a cache miss.
            String fileData = (String) ApiFactoryProvider.getCacheAccessAPI().getCache(cacheName, 2);
            if (fileData == null) {
                fileData = ApiFactoryProvider.getFileAccessAPI().readFileIntoString(profileFullPath);
            }
            // The stored file is a command plist whose Command.Payload entry holds the
            // configuration profile bytes. Those bytes are decoded as UTF-8 and parsed a second
            // time.
            NSDictionary root = (NSDictionary) DMSecurityUtil.parsePropertyList(new ByteArrayInputStream(fileData.getBytes(StandardCharsets.UTF_8)));
            NSDictionary cmdDict = (NSDictionary) root.objectForKey("Command");
            String payloadContent = new String(((NSData) cmdDict.objectForKey("Payload")).bytes(), "UTF-8");
            NSDictionary configuration = (NSDictionary) DMSecurityUtil.parsePropertyList(payloadContent.getBytes(StandardCharsets.UTF_8));
            // Keeps only the payload types allowed for RTS Wi-Fi, then sets auto-join on what
            // remains, before serializing back to XML.
            configuration = PayloadHandler.filterConfigurationPayloadsByPayloadType(configuration, new ReturnToServiceHandler().getAllowedPayloadListInRTSWiFiProfile());
            configuration = new ReturnToServiceHandler().setAutoJoinInWifiProfile(configuration);
            payloadContent = configuration.toXMLPropertyList();

            // Device variables are substituted before secrets, and both happen before the
            // certificate placeholders below are checked.
            payloadContent = DynamicVariableHandler.replaceDynamicVariables(payloadContent, strUDID);
            payloadContent = ApplePayloadSecretFieldsHandler.getInstance().replaceAllPayloadSecrets(payloadContent, customerID, resourceID);

            // A SCEP challenge placeholder takes precedence; ZeroTrust values are looked up only
            // when no challenge placeholder is present.
            if (payloadContent.contains("%challenge_password%")) {
                payloadContent = ThirdPartyCAUtil.replaceScepChallengePasswords(payloadContent, resourceID);

            }
            else if(payloadContent.contains("%zerotrust_password%"))
            {
                // ZeroTrust credentials are requested for the user associated with the
                // collection's profile.
                Long profileID = new ProfileHandler().getProfileIDFromCollectionID(collectionId);
                JSONObject associatedUserJSON = ProfileUtil.getInstance().getAssociatedUserForProfile(profileID);
                Long associatedUserID = (Long) associatedUserJSON.opt("UserID");
                // With no associated user, or a response code other than 200, the ZeroTrust
                // placeholders stay in the payload as they are.
                if(associatedUserID != null)
                {
                    JSONObject scepDetails = ZeroTrustAPIHandler.getInstance().getSANandPasswordFromZeroTrust(resourceID, associatedUserID);
                    if(scepDetails.getInt("http_response_code") == 200)
                    {
                        payloadContent = DynamicVariableHandler.replaceDynamicVariable(payloadContent, "%zerotrust_password%", scepDetails.getString("ZEROTRUST_PASSWORD"));
                        payloadContent = DynamicVariableHandler.replaceDynamicVariable(payloadContent, "%zerotrust_san%", scepDetails.getString("ZEROTRUST_SAN"));
                    }
                }
            }

            // The Wi-Fi profile is signed with the same enrollment signer as the MDM profile
            // before it is embedded.
            rtsDict.put("WiFiProfileData", new NSData(PayloadSigningFactory.getEnrollmentSigning().signPayload(payloadContent)));

        // The dictionary is attached only after every part has been built, so a failure above
        // leaves no half-built ReturnToService entry.
        commandPayload.getCommandDict().put("ReturnToService",rtsDict);

            // Updates the device's remarks only after the payload has been assembled without
            // error.
            ManagedDeviceHandler.getInstance().updateManagedRemarks(Arrays.asList(resourceID), "mdm.managed.return_to_service.remark");

        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "Exception in forming RTS dict", e);
            throw e;
        }


        // The string form of the payload is what the caller sends to the device.
        return commandPayload.toString();
    }

}
