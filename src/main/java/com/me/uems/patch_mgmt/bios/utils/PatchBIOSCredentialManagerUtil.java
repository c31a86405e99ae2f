/*
 * Looks up, saves and checks BIOS password credentials, which are credential rows of type 303
 * scoped to one customer. getBIOSPasswordCredentialsForAgent keeps only the requested UUIDs that
 * PatchBIOSUtils reports as mapped for the customer. It passes those to getBIOSCredentials, which
 * fetches the active matching rows from CredentialManager and tags the result with a STATUS_CODE.
 * addOrUpdateBiosCredentials builds a Properties set for one of two CredentialManager calls, and
 * isValidCredential checks that a credential ID belongs to a customer. Every method catches its
 * own exceptions and turns them into a failure JSON, an empty map or FALSE.
 */
package com.me.uems.patch_mgmt.bios.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.admin.CredentialManager;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import static com.me.uems.patch_mgmt.bios.constant.PatchBIOSCredentialsConstant.CREDENTIAL_ID;
import static com.me.uems.patch_mgmt.bios.constant.PatchBIOSCredentialsConstant.CREDENTIAL_NAME;
import static com.me.uems.patch_mgmt.bios.constant.PatchBIOSCredentialsConstant.CREDENTIAL_PASSWORD;
import static com.me.uems.patch_mgmt.bios.constant.PatchBIOSCredentialsConstant.CREDENTIAL_TYPE;
import static com.me.uems.patch_mgmt.bios.constant.PatchBIOSCredentialsConstant.CUSTOMER_ID;
import static com.me.uems.patch_mgmt.bios.constant.PatchBIOSCredentialsConstant.DESCRIPTION;
import static com.me.uems.patch_mgmt.bios.constant.PatchBIOSCredentialsConstant.USERNAME;

/**
 * Fetches, adds and updates BIOS password credentials through the credential manager.
 */
public class PatchBIOSCredentialManagerUtil {
    private static final String CLASS_NAME = "PatchBIOSCredentialHandlerUtil";
    private static Logger logger = Logger.getLogger("PatchManagementLogger");
    /**
     * resourceID is only logged and plays no part in the result. A null array fails in the loop
     * and is caught, producing a JSON with "operation" and "message" keys rather than the
     * STATUS_CODE keys that getBIOSCredentials uses.
     */
    public JSONObject getBIOSPasswordCredentialsForAgent(Long resourceID,Long customerID, String[] credentialUUIDArr){
        String methodName ="getBIOSPasswordCredentials";
        JSONObject responseJSON = new JSONObject();
        try {
            logger.log(Level.INFO, "{0} :: Credential Requested for resourceID: {1}, customerID: {2}",new Object[]{methodName,resourceID,customerID});
            List<String> validCredentialUUID = new ArrayList<>();
            PatchBIOSUtils patchBIOSUtils = new PatchBIOSUtils();
            // UUIDs that are not mapped are dropped without notice, and duplicates pass through
            // unchanged.
            for(String credentialUUID : credentialUUIDArr){
                if(patchBIOSUtils.checkCGToCredentialMapped(customerID,credentialUUID)){
                    validCredentialUUID.add(credentialUUID);
                }
            }
            // Errors inside getBIOSCredentials do not reach the catch below, because that method
            // reports them as a STATUS_CODE 500 JSON instead of throwing.
            responseJSON = new PatchBIOSCredentialManagerUtil().getBIOSCredentials(validCredentialUUID,customerID);
        } catch (Exception e) {
            logger.log(Level.SEVERE,"{0} :: Error while getting bios credential {1}",new Object[]{methodName,e});
            responseJSON.put("operation","failure");
            responseJSON.put("message","Error while getting bios password");
        }
        return responseJSON;
    }

    public JSONObject getBIOSCredentials(List<String> credentialUUIDs,Long customerID){
        String methodName = "getBIOSCredentialFromCredentialManager";
        try {
            // All four conditions must hold. For example, customer 5 with UUIDs [a, b] matches
            // only rows that have customer 5, type 303, status 1 and UUID a or b.
            Criteria credentialCriteria = new Criteria(Column.getColumn("Credential","CUSTOMER_ID"),customerID,QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("Credential","CREDENTIAL_TYPE"),303,QueryConstants.EQUAL))
                    .and(new Criteria(Column.getColumn("Credential","CRD_STATUS"),1,QueryConstants.EQUAL))
                    .and(new Criteria(Column.getColumn("Credential","CREDENTIAL_UUID"),credentialUUIDs.toArray(),QueryConstants.IN));
            JSONObject jsonObject = new CredentialManager().getCredentialJSON(credentialCriteria);
            // The 200 is added to whatever the credential manager returned, even a result with no
            // credentials.
            jsonObject.put("STATUS_CODE",200);
            return jsonObject;
        } catch (Exception e) {
            logger.log(Level.SEVERE,"{0} :: Error while getting bios credential from credential manager :: {1}",new Object[]{methodName,e});
            JSONObject resJSON = new JSONObject();
            // Callers tell success from failure by STATUS_CODE alone, since this JSON carries no
            // credential data.
            resJSON.put("STATUS_CODE",500);
            resJSON.put("STATUS_MSG","Server Internal Error");
            return resJSON;
        }
    }

    /**
     * A true addData calls addOrUpdateCredentialDetails and a false one calls
     * updateCredentialUsingCredentialID. A null addData fails on unboxing, and a null crdName or
     * customerID fails in Properties.put, which rejects null values. Each of these is caught and
     * returns an empty map.
     */
    public HashMap addOrUpdateBiosCredentials(Long credentialID, String crdName, String crdPassword , Long customerID,String remarks, Boolean addData){
        String methodName = "addOrUpdateBiosCredentials";
        try {
            HashMap credResponse;
            Properties crdProps = new Properties();
            // A null credentialID or password leaves its key out entirely, because Properties
            // cannot hold null values.
            if(credentialID!=null) crdProps.put(CREDENTIAL_ID,credentialID);
            crdProps.put(CREDENTIAL_NAME, crdName);
            if(crdPassword!=null) crdProps.put(CREDENTIAL_PASSWORD, crdPassword);
            crdProps.put(CUSTOMER_ID, customerID);
            // Every BIOS credential is stored with the fixed username "--".
            crdProps.put(USERNAME, "--");
            // The type is stored here as the string "303", while the lookup criteria compare it as
            // the integer 303.
            crdProps.put(CREDENTIAL_TYPE, String.valueOf(303));
            crdProps.put(DESCRIPTION, (remarks==null)? "":remarks);
            if(addData){
                credResponse = new CredentialManager().addOrUpdateCredentialDetails(crdProps);
            }else{
                credResponse = new CredentialManager().updateCredentialUsingCredentialID(crdProps);
            }
            logger.log(Level.INFO," {0} :: Successfully added/updated BIOS Cred for :: {1}",new Object[]{methodName,crdName});
            return credResponse;
        } catch (Exception e) {
            logger.log(Level.SEVERE,"{0} :: Error while getting bios credential from credential manager :: {1}",new Object[]{methodName,e});
            // An empty map is the only failure signal the caller receives.
            return new HashMap();
        }
    }

    /**
     * Returns TRUE only when some Credential row matches both the ID and the customer. Unlike
     * getBIOSCredentials, it does not filter on type or status.
     */
    public Boolean isValidCredential(Long credentialID, Long customerID){
        String methodName = "isValidCredential";
        try {
            if(credentialID == null || customerID == null) return Boolean.FALSE;
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Credential"));
            selectQuery.addSelectColumn(new Column("Credential", "CREDENTIAL_ID"));
            Criteria credCriteria = new Criteria(Column.getColumn("Credential", "CREDENTIAL_ID"), credentialID, QueryConstants.EQUAL);
            Criteria custCriteria = new Criteria(Column.getColumn("Credential", "CUSTOMER_ID"),customerID , QueryConstants.EQUAL);
            selectQuery.setCriteria(credCriteria.and(custCriteria));
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if(dataObject!=null && !dataObject.isEmpty()){
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        } catch (Exception e) {
            logger.log(Level.SEVERE,"{0} :: Error while checking if the credential is valid :: {1}",new Object[]{methodName,e});
        }
        // Reached only after an exception, so a failed query reads the same as an unknown
        // credential.
        return Boolean.FALSE;

    }
}
