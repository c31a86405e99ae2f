/*
 * Turns the extensible single sign-on policy held in a DataObject into an iOS payload.
 * createPayload reads the first ExtensibleSSOPolicy row for the scalar settings. It then uses that
 * row's EXTENSIBLE_SSO_POLICY_ID to collect two lists from linked tables in the same DataObject:
 * host or URL strings via ExtensibleSSOHostsAndUrls and its details table, and denied identifiers
 * via ExtensibleSSODeniedBundleIdentifiers and MdAppGroupDetails. Both helpers only read rows
 * already present in the DataObject. Any exception along the way yields an empty payload array
 * rather than a partial payload.
 */
package com.adventnet.sym.server.mdm.ios.payload.transform;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.ios.payload.ExtensibleSSOPolicyPayload;
import com.adventnet.sym.server.mdm.ios.payload.IOSPayload;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DO2ExtensibleSSOPolicyPayload implements DO2Payload {

    /**
     * The logger name is the class's string form, which carries the "class " prefix before the
     * qualified name.
     */
    private static final Logger logger = Logger.getLogger(String.valueOf(DO2ExtensibleSSOPolicyPayload.class));

    /**
     * Only the first policy row is used. On success the returned array has exactly one element,
     * and on failure it has none.
     */
    @Override
    public IOSPayload[] createPayload(DataObject dataObject) {
        List<String> hostsAndUrls;
        List<String> deniedBundleIdentifiers;
        try {
            Row extensibleSSOPolicyRow = dataObject.getFirstRow("ExtensibleSSOPolicy");

            // The payload type string is Apple's Extensible Single Sign-On payload type.
            ExtensibleSSOPolicyPayload extensibleSSOPolicyPayload = new ExtensibleSSOPolicyPayload(1,"MDM", "com.apple.extensiblesso","Extensible Single Sign-On");

            // TYPE is passed both to setType and to setHostsOrUrls, so the host list is handed
            // over together with its policy type.
            Integer type = (Integer) extensibleSSOPolicyRow.get("TYPE");
            // These three columns go through String.valueOf while the others are cast, so they
            // accept any stored value type.
            String teamIdentifier = String.valueOf(extensibleSSOPolicyRow.get("TEAM_IDENTIFIER"));
            String extensionIdentifier = String.valueOf(extensibleSSOPolicyRow.get("EXTENSION_IDENTIFIER"));
            String extensionData = String.valueOf(extensibleSSOPolicyRow.get("EXTENSION_DATA"));
            String realm = (String) extensibleSSOPolicyRow.get("REALM");
            String registrationToken = (String) extensibleSSOPolicyRow.get("REGISTRATION_TOKEN");
            Integer screenLockedBehavior = (Integer) extensibleSSOPolicyRow.get("SCREEN_LOCKED_BEHAVIOR");
            Integer authenticationMethod = (Integer) extensibleSSOPolicyRow.get("AUTHENTICATION_METHOD");


            // The policy id is read as a Long and unboxed into the helpers' long parameters. Both
            // lists follow row order and are empty when no linked rows exist.
            hostsAndUrls = getHostsOrUrlsFromDO(dataObject,(Long)extensibleSSOPolicyRow.get("EXTENSIBLE_SSO_POLICY_ID"));
            deniedBundleIdentifiers=getDeniedBundleIdentifiersFromDO(dataObject,(Long)extensibleSSOPolicyRow.get("EXTENSIBLE_SSO_POLICY_ID"));

            extensibleSSOPolicyPayload.setType(type);
            extensibleSSOPolicyPayload.setTeamIdentifier(teamIdentifier);
            extensibleSSOPolicyPayload.setExtensionIdentifier(extensionIdentifier);
            extensibleSSOPolicyPayload.setExtensionData(extensionData);
            extensibleSSOPolicyPayload.setRealm(realm);
            extensibleSSOPolicyPayload.setRegistrationToken(registrationToken);
            extensibleSSOPolicyPayload.setAuthenticationMethod(authenticationMethod);
            extensibleSSOPolicyPayload.setScreenLockBehavior(screenLockedBehavior);
            extensibleSSOPolicyPayload.setHostsOrUrls(type,hostsAndUrls);
            extensibleSSOPolicyPayload.setDeniedBundleIdentifiers(deniedBundleIdentifiers);

            return new IOSPayload[]{extensibleSSOPolicyPayload};

        } catch (Exception e) {
            logger.severe("Exception Occured while Publishing Profile for Payload-type:extensiblessopolicy");
            logger.log(Level.SEVERE, e.toString(), e);
            return new IOSPayload[]{};
        }
    }

    /**
     * Performs an in-memory join. For each link row of this policy, the details row with the same
     * HOSTS_AND_URLS_ID is looked up and its HOSTS_AND_URLS value is added. For example, link rows
     * with ids 5 and 7 give a two-element list holding the texts of details rows 5 and 7, in link
     * order.
     */
    private List<String> getHostsOrUrlsFromDO(DataObject dataObject,long extensibleSSOPolicyId) throws DataAccessException {

        List<String> hostsAndUrls = new LinkedList<>();
        // 0 is the equality comparator
        Iterator extensibleSSOHostsAndUrlsIterator = dataObject.getRows("ExtensibleSSOHostsAndUrls", new Criteria(new Column("ExtensibleSSOHostsAndUrls", "EXTENSIBLE_SSO_POLICY_ID"), Long.valueOf(extensibleSSOPolicyId), QueryConstants.EQUAL));

        while(extensibleSSOHostsAndUrlsIterator.hasNext()) {

            Row extensibleSSOHostsAndUrlsRow = (Row) extensibleSSOHostsAndUrlsIterator.next();

            Object hostsAndUrlsId = extensibleSSOHostsAndUrlsRow.get("HOSTS_AND_URLS_ID");

            // getRow yields a single row, so only one details row contributes per link row.
            Row extensibleSSOHostsAndUrlsDetailsRow = dataObject.getRow("ExtensibleSSOHostsAndUrlsDetails", new Criteria(new Column("ExtensibleSSOHostsAndUrlsDetails", "HOSTS_AND_URLS_ID"), hostsAndUrlsId, QueryConstants.EQUAL));

            hostsAndUrls.add(String.valueOf(extensibleSSOHostsAndUrlsDetailsRow.get("HOSTS_AND_URLS")));
        }

        return hostsAndUrls;
    }

    /**
     * Uses the same join pattern as the hosts lookup. Each entry's APP_GROUP_ID is mapped to the
     * IDENTIFIER of the matching MdAppGroupDetails row, and that value is passed on as a denied
     * bundle identifier.
     */
    private List<String> getDeniedBundleIdentifiersFromDO(DataObject dataObject, long extensibleSSOPolicyId) throws DataAccessException {

        List<String> deniedBundleIdentifiers = new LinkedList<>();
        Iterator extensibleSSODeniedBundleIdentifiersIterator = dataObject.getRows("ExtensibleSSODeniedBundleIdentifiers", new Criteria(new Column("ExtensibleSSODeniedBundleIdentifiers", "EXTENSIBLE_SSO_POLICY_ID"), Long.valueOf(extensibleSSOPolicyId), QueryConstants.EQUAL));

        while(extensibleSSODeniedBundleIdentifiersIterator.hasNext()) {

            Row extensibleSSODeniedBundleIdentifierRow = (Row) extensibleSSODeniedBundleIdentifiersIterator.next();

            Object appGroupId = extensibleSSODeniedBundleIdentifierRow.get("APP_GROUP_ID");

            Row mdAppGroupDetailsTableRow = dataObject.getRow("MdAppGroupDetails", new Criteria(new Column("MdAppGroupDetails", "APP_GROUP_ID"), appGroupId, QueryConstants.EQUAL));

            deniedBundleIdentifiers.add(String.valueOf(mdAppGroupDetailsTableRow.get("IDENTIFIER")));
        }

        return deniedBundleIdentifiers;
    }
}
