/*
 * Builds Apple ACME certificate payloads from the AcmeConfiguration rows of a data object, one
 * payload per row. createPayload reads each row's columns, then turns the stored codes and strings
 * into payload values with the private helpers: placeholder client identifiers, comma-separated
 * extended key usages, key size codes, an LDAP-style subject string, and a JSON map of subject
 * alternative names. If reading rows raises a DataAccessException, the error is logged and the
 * payloads built before it are still returned.
 */
package com.adventnet.sym.server.mdm.ios.payload.transform;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.ios.payload.AppleAcmePayload;
import com.adventnet.sym.server.mdm.ios.payload.IOSPayload;
import com.adventnet.sym.server.mdm.util.MDMStringUtils;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSSet;
import com.dd.plist.NSString;
import com.me.mdm.server.security.profile.PayloadSecretFieldsHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.apache.commons.collections.map.MultiValueMap;
import org.json.JSONArray;
import org.json.JSONObject;

public class DO2AppleAcmePayload implements DO2Payload {

    private static final Logger LOGGER = Logger.getLogger("MDMConfigLogger");

    @Override
    public IOSPayload[] createPayload(DataObject dataObject) {
        List<AppleAcmePayload> appleAcmePayloads = new ArrayList<>();
        try {
            Iterator iterator = dataObject.getRows("AcmeConfiguration");
            while (iterator.hasNext()) {
                Row acmeConfigRow = (Row) iterator.next();
                Long acmeConfigId = (Long) acmeConfigRow.get("ACME_CONFIG_ID");
                String directoryUrl = (String) acmeConfigRow.get("DIRECTORY_URL");
                String extendedKeyUsage = (String) acmeConfigRow.get("EXTENDED_KEY_USAGE");
                // The Boolean and Integer columns are unboxed directly, so each row must hold
                // non-null values for them, as it must for the directory URL and client identifier
                // used below.
                boolean isHardwareBound = (Boolean) acmeConfigRow.get("IS_HARDWARE_BOUND");
                String clientIdentifier = (String) acmeConfigRow.get("CLIENT_IDENTIFIER");
                int keyType = (Integer) acmeConfigRow.get("KEY_TYPE");
                int keySize = (Integer) acmeConfigRow.get("KEY_SIZE");
                int keyUsage = (Integer) acmeConfigRow.get("KEY_USAGE");
                String subject = (String) acmeConfigRow.get("SUBJECT");
                String subjectAlternativeName = (String) acmeConfigRow.get("SUBJECT_ALTERNATIVE_NAME");
                boolean isAttest = (Boolean) acmeConfigRow.get("IS_ATTEST");

                AppleAcmePayload appleAcmePayload = new AppleAcmePayload(1, "MDM","com.mdm.mobile.ACME","ACME Configuration",acmeConfigId);
                appleAcmePayload.setDirectoryUrl(directoryUrl.trim());
                appleAcmePayload.setClientIdentifier(getClientIdentifier(clientIdentifier, acmeConfigId));
                appleAcmePayload.setExtendedKeyUsage(getExtendedKeyUsage(extendedKeyUsage));
                appleAcmePayload.setHardwareBound(isHardwareBound);
                // Key type code 0 means RSA, and any other code falls through to the
                // elliptic-curve type.
                appleAcmePayload.setKeyType(keyType==0 ? "RSA" : "ECSECPrimeRandom");
                appleAcmePayload.setKeySize(getKeySize(keySize));
                if(!MDMStringUtils.isEmpty(subject)) {
                    appleAcmePayload.setSubject(getSubject(subject));
                }
                // A literal "null" string is treated the same as an absent value, so no
                // subjectAltName is set.
                if(!MDMStringUtils.isEmpty(subjectAlternativeName) && !subjectAlternativeName.equals("null")) {
                    appleAcmePayload.setSubjectAltName(getSubjectAlternativeName(subjectAlternativeName));
                }
                appleAcmePayload.setKeyUsage(keyUsage);
                appleAcmePayload.setAttest(isAttest);

                appleAcmePayloads.add(appleAcmePayload);
            }
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while creating Acme payload from the data object ", e);
        }
        // When there are no rows, or the first read fails, this returns an empty array rather than
        // null.
        return appleAcmePayloads.toArray(new IOSPayload[0]);
    }

    /**
     * Only the exact placeholder "%clientIdentifier%", in any letter case, is replaced by the
     * identifier PayloadSecretFieldsHandler builds for this configuration id; any other value is
     * sent as stored.
     */
    private String getClientIdentifier(String clientIdentifier, Long acmeConfigId){
        if(clientIdentifier.equalsIgnoreCase("%clientIdentifier%")){
            return PayloadSecretFieldsHandler.getInstance().constructPayloadAcmeClientIdentifier(acmeConfigId);
        }
        return clientIdentifier;
    }

    /**
     * Groups the subject's RDNs by attribute type and emits one inner array per type, holding a
     * key/value set for each value of that type. For example, "CN=a,O=x,O=y" gives one entry for
     * CN and one two-element entry for O. If the subject cannot be parsed, the error is logged and
     * the map stays empty, so an empty array is returned.
     */
    private NSArray getSubject(String subject) {
        MultiValueMap map = new MultiValueMap();
        try {
            LdapName subjectValue = new LdapName(subject);
            List<Rdn> rdnList = subjectValue.getRdns();
            for (Rdn rdn : rdnList) {
                // MultiValueMap appends repeated types to a list instead of overwriting them,
                // which keeps multi-valued attributes such as several O values together.
                map.put(rdn.getType(), rdn.getValue().toString());
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while processing subject for ACME payload", e);
        }

        // The outer array is sized by the number of distinct types and filled in key-set order.
        NSArray subjectOID = new NSArray(map.keySet().size());

        Set<String> rdnKeys = map.keySet();
        int i = 0;
        for(String key: rdnKeys){
            List<String> valueList = (List) map.get(key);
            NSArray rdnValueArr = new NSArray(valueList.size());
            int j = 0;
            for(String rdnValue : valueList){
                // E and DC are sent as their OIDs
                key = (key.equalsIgnoreCase("E")) ? "1.2.840.113549.1.9.1" : key;
                key = (key.equalsIgnoreCase("DC")) ? "0.9.2342.19200300.100.1.25" : key;
                NSSet rdnKeyValueSet = new NSSet();
                rdnKeyValueSet.addObject(new NSString(key));
                rdnKeyValueSet.addObject(new NSString(rdnValue));
                rdnValueArr.setValue(j++, rdnKeyValueSet);
            }

            subjectOID.setValue(i++, rdnValueArr);
        }

        return subjectOID;
    }

    /**
     * Maps the stored size code to a bit length. Codes 0 to 2 give 1024, 2048 and 4096, and codes
     * 3 to 6 give the elliptic-curve sizes 192, 256, 384 and 521. Any other code returns -1.
     */
    private int getKeySize(int keySize){
        if(keySize==0){
            return 1024;
        }
        else if(keySize==1){
            return 2048;
        }
        else if(keySize==2){
            return 4096;
        }
        else if(keySize==3){
            return 192;
        }
        else if(keySize==4){
            return 256;
        }
        else if(keySize==5){
            return 384;
        }
        else if(keySize==6){
            return 521;
        }
        return -1;
    }

    /**
     * Splits on commas and trims each entry, so "a, b" becomes the array ["a", "b"]; an empty or
     * missing value gives an empty array.
     */
    private NSArray getExtendedKeyUsage(String extendedKeyUsage){
        if(MDMStringUtils.isEmpty(extendedKeyUsage)){
            return new NSArray(0);
        }
        String[] extendedKeyUsages = extendedKeyUsage.split(",");
        NSArray extendedKeyUsagesArr = new NSArray(extendedKeyUsages.length);
        for(int i=0;i<extendedKeyUsages.length;i++){
            extendedKeyUsagesArr.setValue(i, extendedKeyUsages[i].trim());
        }
        return extendedKeyUsagesArr;
    }

    /**
     * Expects a JSON object whose values are arrays of strings. A one-element array is stored as a
     * single string and a longer one as an array. An empty array becomes an empty array. Keys
     * whose value is not an array are skipped.
     */
    private NSDictionary getSubjectAlternativeName(String subjectAlternativeNameValue){
        JSONObject subjectAltNameJson = new JSONObject(subjectAlternativeNameValue);
        Iterator<String> keys = subjectAltNameJson.keys();
        NSDictionary subjectAltName = new NSDictionary();
        while(keys.hasNext()) {
            String key = keys.next();
            String payloadKey = getSanPayloadKey(key);
            JSONArray sanValues = subjectAltNameJson.optJSONArray(key);
            if (sanValues != null) {
                if (sanValues.length() == 1) {
                    // The cast requires string elements; other JSON types throw a
                    // ClassCastException, which is not caught here.
                    NSString sanValue = new NSString((String) sanValues.get(0));
                    subjectAltName.put(payloadKey, sanValue);
                } else {
                    NSArray sanValuesArr = new NSArray(sanValues.length());
                    for (int i = 0; i < sanValues.length(); i++) {
                        NSString sanValue = new NSString((String) sanValues.get(i));
                        sanValuesArr.setValue(i, sanValue);
                    }
                    subjectAltName.put(payloadKey, sanValuesArr);
                }
            }
        }
        return subjectAltName;
    }

    /**
     * Matches the input key without regard to letter case and returns the ACME payload's spelling
     * of that SAN type, or null for any other key.
     */
    private static String getSanPayloadKey(String key) {
        if (key.equalsIgnoreCase("rfc822Name")) {
            return "rfc822Name";
        } else if (key.equalsIgnoreCase("dns")) {
            return "dNSName";
        } else if (key.equalsIgnoreCase("uri")) {
            return "uniformResourceIdentifier";
        } else if (key.equalsIgnoreCase("ntp")) {
            return "ntPrincipalName";
        }
        return null;
    }
}
