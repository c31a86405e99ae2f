/*
 * Exercises the Apple declarative management server parts against the database. These are client
 * capability reports, the status-subscription declaration built from them, custom configuration
 * declarations served from deployed collections, the declaration-items manifest with its
 * activation tokens, and the status endpoint that records capabilities. Capability reports go
 * through DeclarativeManagementClientCapabilitiesResponse, and declarations are read back with
 * DDMConfigurationsRequestHandler.processConfigurationDeclarations for a path and a resource. A
 * custom declaration is wired from Collection, Profile, ConfigData, ConfigDataItem,
 * PayloadTypeDetails, CfgDataToCollection, RecentProfileForResource and CollnToResources rows, and
 * its collection's APPLIED_TIME is expected back as its ServerToken. Tests either clear the rows
 * of a fixed resource id first or use a nanoTime-unique UDID.
 */
package com.me.mdm.server.ios.declarativeMgmt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.command.DeviceCommandRepository;
import com.me.mdm.server.ios.declarativeMgmt.activation.DDMActivationRequestHandler;
import com.me.mdm.server.ios.declarativeMgmt.configuration.DDMConfigurationsRequestHandler;
import com.me.mdm.server.ios.declarativeMgmt.configuration.DDMDeclarationItemsRequestEndpoint;
import com.me.mdm.server.ios.declarativeMgmt.response.AppleDeclarativeManagementResponseProcessor;
import com.me.mdm.server.ios.declarativeMgmt.response.DeclarativeManagementClientCapabilitiesResponse;
import com.me.mdm.server.util.MDMFeatureParamsHandler;
import com.me.server.start.ServerStart;
import com.me.server.start.TestUsers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Base64;
import java.util.HashMap;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class DeclarativeManagementHandlerTest {

    /**
     * Resource shared by report and statusDeclaration. The first test clears its capabilities and
     * queued commands before using it.
     */
    private static final long RESOURCE = 8901L;

    /**
     * Sends a capability report for RESOURCE that names the given status items.
     */
    private static void report(String... statusItems) throws Exception {
        JSONObject supportedPayloads = new JSONObject()
                .put("declarations", new JSONObject().put("configurations", new JSONArray().put("com.apple.configuration.management.status-subscriptions")))
                .put("status-items", new JSONArray(statusItems));
        JSONObject params = new JSONObject().put("RESOURCE_ID", RESOURCE).put("UDID", "ddm-test-udid")
                .put("message", new JSONObject().put("supported-payloads", supportedPayloads));
        new DeclarativeManagementClientCapabilitiesResponse().processQueuedCommand(params);
    }

    /**
     * Fetches the default status configuration for RESOURCE, whose StatusItems are expected to
     * follow the last report.
     */
    private static JSONObject statusDeclaration() {
        return DDMConfigurationsRequestHandler.processConfigurationDeclarations("/mdm/declaration/configuration/DEFAULT_STATUS_CONFIG_0", RESOURCE);
    }

    @Test
    void reportedCapabilitiesShapeTheStatusDeclarationAndItsToken() throws Exception {
        ServerStart.applySchema(new File("home"));
        DataAccess.delete(new Criteria(Column.getColumn("DeviceToDDMClientCapabilities", "MANAGED_DEVICE_ID"), RESOURCE, QueryConstants.EQUAL));
        DataAccess.delete(new Criteria(Column.getColumn("MdCommandsToDevice", "RESOURCE_ID"), RESOURCE, QueryConstants.EQUAL));

        // unknown.item is reported on purpose. The declaration checked below keeps only the two
        // known items, in reported order.
        report("device.model.family", "mdm.app", "unknown.item");
        // The first report of a device queues a sync of its declarations.
        Long syncCommand = DeviceCommandRepository.getInstance().getCommandID("SyncDeclarativeManagement");
        // The sync command is looked up by its id for RESOURCE; the earlier delete of
        // MdCommandsToDevice makes any row found here come from this report.
        assertFalse(DataAccess.get("MdCommandsToDevice", new Criteria(Column.getColumn("MdCommandsToDevice", "RESOURCE_ID"), RESOURCE, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("MdCommandsToDevice", "COMMAND_ID"), syncCommand, QueryConstants.EQUAL))).isEmpty());

        JSONObject first = statusDeclaration();
        JSONArray items = first.getJSONObject("Payload").getJSONArray("StatusItems");
        // The count is 2, not 3, because the unknown item was dropped.
        assertEquals(2, items.length());
        assertEquals("device.model.family", items.getJSONObject(0).getString("Name"));
        assertEquals("mdm.app", items.getJSONObject(1).getString("Name"));

        // The second report swaps unknown.item for passcode.is-present.
        report("device.model.family", "mdm.app", "passcode.is-present");
        JSONObject second = statusDeclaration();
        // All three items are now kept, and the ServerToken must differ from the first
        // declaration's.
        assertEquals(3, second.getJSONObject("Payload").getJSONArray("StatusItems").length());
        assertNotEquals(first.getString("ServerToken"), second.getString("ServerToken"));
    }

    @Test
    void customDeclarationDeployedToTheDeviceIsServedAtItsEndpoint() throws Exception {
        ServerStart.applySchema(new File("home"));
        // Fixed resource and collection ids are removed first. The payload identifier gets a
        // nanoTime suffix, so the Profile row inserted on each run has an identifier no earlier
        // run used.
        long resource = 8902L;
        long collection = 88902L;
        String identifier = "com.example.ddm.passcode." + System.nanoTime();
        // Link rows are deleted before CfgDataToCollection and the Collection they point at.
        DataAccess.delete(new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"), resource, QueryConstants.EQUAL));
        DataAccess.delete(new Criteria(Column.getColumn("RecentProfileForResource", "RESOURCE_ID"), resource, QueryConstants.EQUAL));
        DataAccess.delete(new Criteria(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"), collection, QueryConstants.EQUAL));
        DataAccess.delete(new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), collection, QueryConstants.EQUAL));
        // All rows go into one DataObject. Later rows take ids such as CONFIG_DATA_ID and
        // PROFILE_ID from the earlier Row objects before the add, and these links are what the
        // served declaration is found through.
        DataObject dataObject = DataAccess.constructDataObject();
        Row collectionRow = new Row("Collection");
        collectionRow.set("COLLECTION_ID", collection);
        collectionRow.set("COLLECTION_NAME", "DDM passcode");
        dataObject.addRow(collectionRow);
        Row profile = new Row("Profile");
        profile.set("PROFILE_NAME", "DDM passcode");
        profile.set("PROFILE_PAYLOAD_IDENTIFIER", identifier);
        dataObject.addRow(profile);
        Row configData = new Row("ConfigData");
        configData.set("CONFIG_ID", 1);
        dataObject.addRow(configData);
        Row item = new Row("ConfigDataItem");
        item.set("CONFIG_DATA_ID", configData.get("CONFIG_DATA_ID"));
        dataObject.addRow(item);
        Row payload = new Row("PayloadTypeDetails");
        payload.set("CONFIG_DATA_ITEM_ID", item.get("CONFIG_DATA_ITEM_ID"));
        // The payload type comes back as the declaration's Type and PAYLOAD_DATA as its Payload,
        // as asserted below.
        payload.set("PAYLOAD_TYPE", "com.apple.configuration.passcode.settings");
        payload.set("PAYLOAD_DATA", "{\"MinimumLength\": 6}");
        dataObject.addRow(payload);
        Row cfgToCollection = new Row("CfgDataToCollection");
        cfgToCollection.set("CONFIG_DATA_ID", configData.get("CONFIG_DATA_ID"));
        cfgToCollection.set("COLLECTION_ID", collection);
        dataObject.addRow(cfgToCollection);
        Row recent = new Row("RecentProfileForResource");
        recent.set("RESOURCE_ID", resource);
        recent.set("PROFILE_ID", profile.get("PROFILE_ID"));
        recent.set("COLLECTION_ID", collection);
        // MARKED_FOR_DELETE false keeps the profile in force on the resource; the third test sets
        // it to true to take a declaration away.
        recent.set("MARKED_FOR_DELETE", false);
        dataObject.addRow(recent);
        Row applied = new Row("CollnToResources");
        applied.set("COLLECTION_ID", collection);
        applied.set("RESOURCE_ID", resource);
        // This APPLIED_TIME is expected back as the declaration's ServerToken, in string form.
        applied.set("APPLIED_TIME", 1700000000000L);
        dataObject.addRow(applied);
        DataAccess.add(dataObject);

        // The path ends with the profile's payload identifier, which selects the declaration.
        JSONObject declaration = DDMConfigurationsRequestHandler.processConfigurationDeclarations("/mdm/declaration/configuration/" + identifier, resource);
        assertEquals(identifier, declaration.getString("Identifier"));
        assertEquals("1700000000000", declaration.getString("ServerToken"));
        assertEquals("com.apple.configuration.passcode.settings", declaration.getString("Type"));
        assertEquals(6, declaration.getJSONObject("Payload").getInt("MinimumLength"));
        // Another device does not get the declaration.
        assertTrue(DDMConfigurationsRequestHandler.processConfigurationDeclarations("/mdm/declaration/configuration/" + identifier, resource + 1).isEmpty());
    }

    /** A custom declaration deployed to the resource at the applied time; answers its collection. */
    private static long customDeclaration(Connection c, long resource, long appliedTime) throws Exception {
        // The collection is inserted first so that its generated id can make the profile's payload
        // identifier unique on every call.
        long collection = TestUsers.id(c, "INSERT INTO Collection (COLLECTION_NAME) VALUES ('DDM') RETURNING COLLECTION_ID");
        long profile = TestUsers.id(c, "INSERT INTO Profile (PROFILE_NAME, PROFILE_PAYLOAD_IDENTIFIER) VALUES ('DDM', ?) RETURNING PROFILE_ID", "com.example.ddm." + collection);
        long configData = TestUsers.id(c, "INSERT INTO ConfigData (CONFIG_ID) VALUES (1) RETURNING CONFIG_DATA_ID");
        long item = TestUsers.id(c, "INSERT INTO ConfigDataItem (CONFIG_DATA_ID) VALUES (?) RETURNING CONFIG_DATA_ITEM_ID", configData);
        // No PAYLOAD_DATA is stored here, because the test using this helper compares only tokens.
        TestUsers.id(c, "INSERT INTO PayloadTypeDetails (CONFIG_DATA_ITEM_ID, PAYLOAD_TYPE) VALUES (?, 'com.apple.configuration.passcode.settings') RETURNING CONFIG_DATA_ITEM_ID", item);
        TestUsers.id(c, "INSERT INTO CfgDataToCollection (CONFIG_DATA_ID, COLLECTION_ID) VALUES (?, ?) RETURNING COLLECTION_ID", configData, collection);
        TestUsers.id(c, "INSERT INTO RecentProfileForResource (RESOURCE_ID, PROFILE_ID, COLLECTION_ID, MARKED_FOR_DELETE) VALUES (?, ?, ?, false) RETURNING RESOURCE_ID", resource, profile, collection);
        // Each call passes its own APPLIED_TIME, so two declarations on one resource carry
        // different times.
        TestUsers.id(c, "INSERT INTO CollnToResources (COLLECTION_ID, RESOURCE_ID, APPLIED_TIME) VALUES (?, ?, ?) RETURNING RESOURCE_ID", collection, resource, appliedTime);
        return collection;
    }

    /**
     * Parses the string the declaration-items endpoint returns for the resource into JSON.
     */
    private static JSONObject manifest(long resource) {
        return new JSONObject(new DDMDeclarationItemsRequestEndpoint().getDDMResponseData("/declaration-items", "ddm-udid", resource, null));
    }

    /**
     * Token of the first activation listed in the manifest.
     */
    private static String activationToken(JSONObject manifest) {
        return manifest.getJSONObject("Declarations").getJSONArray("Activations").getJSONObject(0).getString("ServerToken");
    }

    @Test
    void removingAnOlderCustomDeclarationChangesTheTokensTheManifestAndActivationAgreeOn() throws Exception {
        ServerStart.applySchema(new File("home"));
        // Fixed resource whose deployment rows are cleared, so only the two declarations created
        // below are present.
        long resource = 8903L;
        DataAccess.delete(new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"), resource, QueryConstants.EQUAL));
        DataAccess.delete(new Criteria(Column.getColumn("RecentProfileForResource", "RESOURCE_ID"), resource, QueryConstants.EQUAL));
        long older;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // The older declaration is applied 1000 ms before the second, and only the older one
            // is marked for delete later.
            older = customDeclaration(c, resource, 1700000000000L);
            customDeclaration(c, resource, 1700000001000L);
        }
        // EnableDDMCustomConfig is on for this test only; finally sets it back to false even when
        // an assertion fails.
        MDMFeatureParamsHandler.updateMDMFeatureParameter("EnableDDMCustomConfig", true);
        try {
            JSONObject before = manifest(resource);
            // Before the change, the activation served at DEFAULT_ACT_0 must carry the same
            // ServerToken the manifest lists for it.
            assertEquals(activationToken(before), DDMActivationRequestHandler.getInstance().processActivationDeclarations("declaration/activation/DEFAULT_ACT_0", resource).getString("ServerToken"));
            try (Connection c = RelationalAPI.getInstance().getConnection()) {
                // Marking the older collection for delete is the removal under test. The UPDATE
                // has a RETURNING clause so TestUsers.id can run it.
                TestUsers.id(c, "UPDATE RecentProfileForResource SET MARKED_FOR_DELETE = true WHERE RESOURCE_ID = ? AND COLLECTION_ID = ? RETURNING RESOURCE_ID", resource, older);
            }
            JSONObject after = manifest(resource);
            // The manifest's DeclarationsToken must change once a declaration is marked for
            // delete.
            assertNotEquals(before.getString("DeclarationsToken"), after.getString("DeclarationsToken"));
            // After the change, the manifest and the activation must still agree on the token.
            assertEquals(activationToken(after), DDMActivationRequestHandler.getInstance().processActivationDeclarations("declaration/activation/DEFAULT_ACT_0", resource).getString("ServerToken"));
        } finally {
            MDMFeatureParamsHandler.updateMDMFeatureParameter("EnableDDMCustomConfig", false);
        }
    }

    @Test
    void statusReportOfTheDeviceRecordsItsClientCapabilities() throws Exception {
        ServerStart.applySchema(new File("home"));
        // nanoTime makes the UDID unique, so the new device can be told apart from rows of earlier
        // runs without clearing them.
        String udid = "ddm-status-" + System.nanoTime();
        DataObject dataObject = DataAccess.constructDataObject();
        Row resource = new Row("Resource");
        resource.set("NAME", udid);
        resource.set("RESOURCE_TYPE", 120);
        resource.set("CUSTOMER_ID", 1L);
        dataObject.addRow(resource);
        Row device = new Row("ManagedDevice");
        device.set("RESOURCE_ID", resource.get("RESOURCE_ID"));
        device.set("UDID", udid);
        device.set("PLATFORM_TYPE", 1);
        device.set("MANAGED_STATUS", 2);
        dataObject.addRow(device);
        dataObject = DataAccess.add(dataObject);
        // The generated RESOURCE_ID is read back from the added object; capabilities are counted
        // under this id.
        Long resourceId = (Long) dataObject.getFirstValue("ManagedDevice", "RESOURCE_ID");

        JSONObject capabilities = new JSONObject().put("supported-payloads", new JSONObject()
                .put("status-items", new JSONArray().put("device.model.family").put("passcode.is-present")));
        // The status report nests the capabilities under StatusItems, management,
        // client-capabilities, with two status items.
        JSONObject report = new JSONObject().put("StatusItems", new JSONObject()
                .put("management", new JSONObject().put("client-capabilities", capabilities)));
        HashMap<String, Object> plist = new HashMap<>();
        plist.put("Endpoint", "status");
        plist.put("UDID", udid);
        // Data carries the report JSON as Base64 of its UTF-8 bytes.
        plist.put("Data", Base64.getEncoder().encodeToString(report.toString().getBytes(StandardCharsets.UTF_8)));
        // Every response method returns null; the test checks only the database, not the response.
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{HttpServletResponse.class}, (proxy, method, args) -> null);
        AppleDeclarativeManagementResponseProcessor.getInstance().processDDMRequest(response, plist);

        // Two rows are expected, one per reported status item.
        assertEquals(2, DataAccess.get("DeviceToDDMClientCapabilities",
                new Criteria(Column.getColumn("DeviceToDDMClientCapabilities", "MANAGED_DEVICE_ID"), resourceId, QueryConstants.EQUAL)).size("DeviceToDDMClientCapabilities"));
    }
}
