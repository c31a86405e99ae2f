/*
 * Serves stored credential data over HTTP. GET returns the synchronised root domain credentials
 * for one customer, but only after SoMUtil accepts the customer, resource and branch IDs. POST
 * reads a JSON body and chooses a lookup by credential ID, credential UUID, BIOS password UUIDs or
 * network-device UUID lists, each scoped to the body's customerId. A branch that finds data prints
 * JSON straight to the response writer, and a branch that fails leaves an error string in
 * responseString. Both handlers end with validateAndWriteResponse, which writes only a non-empty
 * string, so a successful lookup gets nothing appended after its JSON.
 */
package com.adventnet.sym.webclient.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.json.Do2JsonConverter;
import com.adventnet.sym.server.admin.ConfigCredentialsHandler;
import com.adventnet.sym.server.admin.DCCredentialManager;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.vulnerability.core.NetworkDevicesUtil;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.uems.patch_mgmt.bios.utils.PatchBIOSCredentialManagerUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccessPermissionServlet extends HttpServlet {

    
    String className = AccessPermissionServlet.class.getName();
    private Logger logger = Logger.getLogger(className);
    
    /**
     * Serves only actionToCall=getAllSynchDomainDetails, matched case-insensitively. Any other
     * value, or none at all, yields "error:invalid input".
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) 
        throws ServletException, IOException {

        String actionToCall = request.getParameter("actionToCall");
        String responseString = "";
        try {
            
            if(actionToCall == null || actionToCall.equalsIgnoreCase("") || !actionToCall.equalsIgnoreCase("getAllSynchDomainDetails")){
                responseString = "error:invalid input";
            } else {
                String custId = request.getParameter("customerId");
                String dsBranchIdentifier = request.getParameter("dsBranchIdentifier");
                String resId = request.getParameter("ResourceID");

                // All three parameters must be non-empty. If any one is missing, responseString
                // stays empty and validateAndWriteResponse writes nothing, so the client gets an
                // empty body rather than an error string.
                if(custId != null && !custId.equalsIgnoreCase("") && dsBranchIdentifier != null
                        && !dsBranchIdentifier.equalsIgnoreCase("") && resId != null && !resId.equalsIgnoreCase("")){
                    
                    // Long.parseLong throws NumberFormatException on non-numeric input such as
                    // customerId=abc. The catch below turns that into "error:exception". A false
                    // result from the DS check gives "error:invalid input" instead.
                    boolean status = SoMUtil.getInstance().isValidRequestFromDS(Long.parseLong(custId),Long.parseLong(resId), Long.parseLong(dsBranchIdentifier));
                    if(status) {
                        Criteria custCrit = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), custId, QueryConstants.EQUAL);
                        // ANDs the customer match with IS_ROOT = 1, so only root rows of
                        // ManagedDomainCredentialRel for this customer are selected.
                        Criteria is_root = custCrit.and( new Criteria(Column.getColumn("ManagedDomainCredentialRel", "IS_ROOT"), 1, QueryConstants.EQUAL));
                        
                        // The criteria and the parsed customer ID go to SoMUtil, and its JSON is
                        // sent back as a single string.
                        JSONObject domResponse = SoMUtil.getInstance().getAllSynchDomainCredentials(is_root,Long.parseLong(custId));
                        responseString = domResponse.toString();
                        
                    } else {
                        responseString = "error:invalid input";
                    }
                } 
            }
         } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while getting data or creating response: ",e);
            responseString = "error:exception";
         } 
         // Runs on every path, including after an exception, so the error string set in the catch
         // still reaches the client.
         validateAndWriteResponse(responseString, response);
    }
    
    /**
     * Reads the whole body as JSON and dispatches on the identifiers it carries. A uuid or
     * credentialUUIDs value selects the UUID branch. Otherwise id or credentialIds selects the ID
     * branch, which also needs the CREDENTIAL_ID_ALLOWED parameter. Within each branch, requestSrc
     * picks the lookup service.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) 
        throws ServletException, IOException {
        Reader reader = null;
        String responseString = "";
        try {
            byte[] data = null;
            int length = 1;
           
            reader = new SYMClientUtil().getProperEncodedReader(request, reader);
            int read = 0;
            char[] chBuf = new char[500];

            StringBuilder strBuilder = new StringBuilder();

            // Reads in 500-character chunks until read returns -1. Only the first `read`
            // characters of each chunk are appended, so a short final chunk adds no stale
            // characters from the previous fill.
            while ((read = reader.read(chBuf)) > -1) {
                strBuilder.append(chBuf, 0, read);
            }

            // An empty or non-JSON body throws JSONException, which the first catch turns into
            // "error:invalid request".
            JSONObject json = new JSONObject(strBuilder.toString());
            // A missing customerId defaults to "0", which the customer check below rejects. A
            // non-numeric value such as "x" makes Long.valueOf throw, and the general catch
            // returns "error:exception".
            Long customerId = Long.valueOf(json.optString("customerId","0"));
            // ANDed into each Credential-table IN query below, so IDs or UUIDs that belong to
            // another customer match no rows.
            Criteria customerCrit = new Criteria(Column.getColumn("Credential", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
            // 0 stands for "no single ID given"; it is tested together with credentialIds.
            Long id = json.optLong("id",0);
            JSONArray credIdArr = json.optJSONArray("credentialIds");
            // "--" marks an absent scalar uuid and is what the branch test compares against.
            String uuid = json.optString("uuid","--");
            JSONArray credUUIDArr = json.optJSONArray("credentialUUIDs");

            String ipAddr = request.getRemoteHost();
            logger.log(Level.INFO,"Received request from : "+ipAddr);
            
            // Left null when absent. A null or unrecognised value falls through to the single id
            // or single uuid lookup in each branch.
            String requestSrc = json.optString("requestSrc",null);
            
            if(customerId!= 0){
                // UUID input takes precedence. The ID branch runs only when uuid is "--" and
                // credentialUUIDs is absent. For example, a body with id=5 and uuid="abc" goes to
                // the UUID branch.
                if(uuid.equals("--") && credUUIDArr==null){
                    if(id == 0 && credIdArr==null){
                        logger.log(Level.INFO,"invalid request -> No credentialUUID and CredentialID present.");
                        responseString = "error:invalid request";
                    } else{
                        // ID lookups run only when this parameter equals exactly "true",
                        // case-sensitively. Null or any other value skips them.
                        String isCredentialIDAllowedStr = SyMUtil.getSyMParameter("CREDENTIAL_ID_ALLOWED");
                        if(isCredentialIDAllowedStr != null && isCredentialIDAllowedStr.equals("true")) {
                            DataObject credentialData = null;
                            // Each credentialIds element goes through optString and then
                            // Long.valueOf, so both "12" and 12 resolve to 12. A non-numeric entry
                            // throws, and the request ends with "error:exception".
                            if(requestSrc != null && requestSrc.equalsIgnoreCase("credentialManager") && credIdArr!=null){
                                logger.log(Level.INFO,"credentialM ids asked on request were "+credIdArr.toString(4));
                                Long[] credIDLongArr = new Long[credIdArr.length()];
                                for (int i=0;i<credIdArr.length();i++){
                                    credIDLongArr[i] = Long.valueOf(credIdArr.optString(i));
                                }
                                credentialData = new DCCredentialManager().getCredentialDO(new Criteria(Column.getColumn("Credential", "CREDENTIAL_ID"),credIDLongArr, QueryConstants.IN).and(customerCrit));
                                // On a hit the DataObject is converted to JSON and printed
                                // directly. responseString stays empty, so
                                // validateAndWriteResponse adds nothing after it.
                                if(!credentialData.isEmpty()){
                                    String jsonOutput = Do2JsonConverter.getJsonString(credentialData);
                                    PrintWriter outBuff = response.getWriter();
                                    outBuff.print(jsonOutput);
                                }else{
                                    logger.log(Level.INFO,"no credentials present for this id : "+credIdArr.toString(4)+" ; for customer : "+customerId);
                                    responseString = "error:invalid id";
                                }
                                
                            }
                            else if(requestSrc != null && requestSrc.equalsIgnoreCase("credentialManagerWithDomain") && credIdArr!=null){
                                logger.log(Level.INFO,"credentialMD ids asked on request were "+credIdArr.toString(4));
                                Long[] credIDLongArr = new Long[credIdArr.length()];
                                for (int i=0;i<credIdArr.length();i++){
                                    // Unlike the credentialManager branch, optLong turns a
                                    // non-numeric element into 0 instead of throwing. For example,
                                    // ["7","x"] queries IDs 7 and 0.
                                    credIDLongArr[i] = credIdArr.optLong(i);
                                }
                                Criteria credentialIdCrit = new Criteria(Column.getColumn("Credential", "CREDENTIAL_ID"),credIDLongArr, QueryConstants.IN).and(customerCrit);
                                JSONObject credentialDetails =new DCCredentialManager().getCredetialDetails(credentialIdCrit);
                                // An empty JSONObject from the details lookup counts as "no
                                // match".
                                if(credentialDetails.length()!=0){
                                    String jsonOutput = credentialDetails.toString();
                                    PrintWriter outBuff = response.getWriter();
                                    outBuff.print(jsonOutput);
                                }
                                else{
                                    logger.log(Level.INFO,"no credentials present for this id : "+credIdArr.toString(4)+" ; for customer : "+customerId);
                                    responseString = "error:invalid id";
                                }
                            }
                            else{
                                // Reached for any other requestSrc, or when credentialIds is
                                // missing. The customer is passed to the handler directly instead
                                // of through customerCrit. A body with credentialIds but no
                                // requestSrc arrives here with id 0.
                                logger.log(Level.INFO,"credential id asked on request were "+id);
                                credentialData = ConfigCredentialsHandler.getInstance().getCredentialDataObject(customerId, id);
                                // A null result and an empty result both give "error:invalid id".
                                if(credentialData!=null && !credentialData.isEmpty()){
                                    String jsonOutput = Do2JsonConverter.getJsonString(credentialData);
                                    PrintWriter outBuff = response.getWriter();
                                    outBuff.print(jsonOutput);
                                }else{
                                    logger.log(Level.INFO,"no credentials present for this id : "+id+" ; for customer : "+customerId);
                                    responseString = "error:invalid id";
                                }
                            }
                        } else{
                            // Only a log line is written here. responseString stays empty, so the
                            // response body is empty.
                            logger.log(Level.INFO,"invalid request -> credentialUUID not present.");
                        }
                    }
                }else{
                
                    // Starts null. The network-device sub-branch uses this null to know which list
                    // produced the first result.
                    DataObject credentialData = null;
                    if (requestSrc != null && requestSrc.equalsIgnoreCase("credentialManager") && credUUIDArr!=null) {

                        logger.log(Level.INFO,"credentialM uuids asked on request were "+credUUIDArr.toString(4));
                        String[] credUUIDStrArr = new String[credUUIDArr.length()];
                        for (int i=0;i<credUUIDArr.length();i++){
                            // optString turns every element into its string form, so numeric
                            // entries still match as UUID text.
                            credUUIDStrArr[i] = credUUIDArr.optString(i);
                        }
                        credentialData = new DCCredentialManager().getCredentialDO(new Criteria(Column.getColumn("Credential", "CREDENTIAL_UUID"),credUUIDStrArr, QueryConstants.IN).and(customerCrit));
                        if(!credentialData.isEmpty()){
                            String jsonOutput = Do2JsonConverter.getJsonString(credentialData);
                            PrintWriter outBuff = response.getWriter();
                            outBuff.print(jsonOutput);
                        }else{
                            logger.log(Level.INFO,"no credentials present for this uuid : "+uuid+" ; for customer : "+customerId);
                            responseString = "error:invalid id";
                        }
                    } else if (requestSrc != null && requestSrc.equalsIgnoreCase("credentialManagerWithDomain") && credUUIDArr!=null) {

                        logger.log(Level.INFO,"credentialMD uuids asked on request were "+credUUIDArr.toString(4));
                        String[] credUUIDStrArr = new String[credUUIDArr.length()];
                        for (int i=0;i<credUUIDArr.length();i++){
                            credUUIDStrArr[i] = credUUIDArr.optString(i);
                        }
                        Criteria credentialUUIDCrit = new Criteria(Column.getColumn("Credential", "CREDENTIAL_UUID"),credUUIDStrArr, QueryConstants.IN).and(customerCrit);
                        JSONObject credentialDetails = new DCCredentialManager().getCredetialDetails(credentialUUIDCrit);
                        if(credentialDetails.length()!=0){
                            String jsonOutput = credentialDetails.toString();
                            PrintWriter outBuff = response.getWriter();
                            outBuff.print(jsonOutput);
                        }else{
                            logger.log(Level.INFO,"no credentials present for this uuid : "+credUUIDArr.toString(4)+" ; for customer : "+customerId);
                            responseString = "error:invalid id";
                        }
                    } else if (requestSrc != null && requestSrc.equalsIgnoreCase("BIOSPasswordCredentialManager") && credUUIDArr!=null) {

                        logger.log(Level.INFO,"{0} :: credentialMD uuids asked on request were: {1}",new Object[]{"BIOSPasswordCredentialManager",credUUIDArr.toString(4)});

                        String[] credUUIDStrArr = new String[credUUIDArr.length()];
                        for (int i=0;i<credUUIDArr.length();i++){
                            credUUIDStrArr[i] = credUUIDArr.optString(i);
                        }

                        // ResourceID comes from the request's query parameters, not from the JSON
                        // body. If the parameter is missing, Long.valueOf(null) throws
                        // NumberFormatException and the client gets "error:exception".
                        Long resourceId = Long.valueOf(request.getParameter("ResourceID"));

                        // An empty UUID array or a resource ID of -1 skips the lookup and returns
                        // "error:invalid id".
                        if(credUUIDArr.length() > 0 && resourceId!=-1)
                        {
                            // The BIOS lookup gets the resource, the customer and the UUIDs
                            // directly; customerCrit is not used here.
                            JSONObject credentialDetails = new PatchBIOSCredentialManagerUtil().getBIOSPasswordCredentialsForAgent(resourceId, customerId, credUUIDStrArr);
                            if(credentialDetails.length()!=0){
                                String jsonOutput = credentialDetails.toString();
                                PrintWriter outBuff = response.getWriter();
                                outBuff.print(jsonOutput);
                            }
                            else{
                                logger.log(Level.INFO,"no credentials present for this data : {0} ; for resourceID : {1}",new Object[]{credUUIDArr.toString(),resourceId});
                                responseString = "error:invalid id";
                            }
                        }
                        else
                        {
                            logger.log(Level.INFO,"No data present in the array for resourceID: {0}, customerID: {1}",new Object[]{resourceId,customerId});
                            responseString = "error:invalid id";
                        }
                    }
                    else if(NetworkDevicesUtil.getInstance().isNetworkDevicesEnabled() && (requestSrc != null && requestSrc.equalsIgnoreCase("NetworkDevicesCredentialManager"))){

                        JSONArray snmpv1v2CredUUIdArr = json.optJSONArray("snmpv1v2CredentialUUIds");
                        JSONArray snmpv3CredUUIdArr = json.optJSONArray("snmpv3CredentialUUIds");
                        JSONArray sshCredUUIdArr = json.optJSONArray("sshCredentialUUIds");

                        // Each of the three lists is optional, and a list that was not sent is
                        // skipped.
                        if (snmpv1v2CredUUIdArr != null) {
                            String[] snmpv1v2CredIDStrArr = new String[snmpv1v2CredUUIdArr.length()];
                            for (int i = 0; i < snmpv1v2CredUUIdArr.length(); i++) {
                                snmpv1v2CredIDStrArr[i] = snmpv1v2CredUUIdArr.optString(i);
                            }
                            credentialData = NetworkDevicesUtil.getInstance().
                                                getNetworkDevicesSNMPV1V2CredentialDO(new Criteria(
                                                    Column.getColumn("SnmpV1V2CredentialDetails",
                                                    "CREDENTIAL_UUID"),
                                                snmpv1v2CredIDStrArr, QueryConstants.IN));
                        }

                        if (snmpv3CredUUIdArr != null) {
                            String[] snmpv3CredIDStrArr = new String[snmpv3CredUUIdArr.length()];
                            for (int i = 0; i < snmpv3CredUUIdArr.length(); i++) {
                                snmpv3CredIDStrArr[i] = snmpv3CredUUIdArr.optString(i);
                            }
                            // The first list that is present supplies the base DataObject, and
                            // later ones are appended to it, so one JSON output holds every
                            // credential type asked for. For example, with only snmpv3 and ssh
                            // lists, the SNMPv3 result is the base and the SSH result is appended.
                            if (credentialData == null) {
                                credentialData = NetworkDevicesUtil.getInstance().
                                                    getNetworkDevicesSNMPV3CredentialDO(
                                                        new Criteria(Column.getColumn("SnmpV3CredentialDetails",
                                                        "CREDENTIAL_UUID"), snmpv3CredIDStrArr,
                                                    QueryConstants.IN));
                            } else {
                                credentialData.append(NetworkDevicesUtil.getInstance().
                                                            getNetworkDevicesSNMPV3CredentialDO(
                                                                new Criteria(Column.getColumn("SnmpV3CredentialDetails",
                                                                "CREDENTIAL_UUID"),
                                                            snmpv3CredIDStrArr, QueryConstants.IN)));
                            }
                        }

                        if (sshCredUUIdArr != null) {
                            String[] sshCredIDStrArr = new String[sshCredUUIdArr.length()];
                            for (int i = 0; i < sshCredUUIdArr.length(); i++) {
                                sshCredIDStrArr[i] = sshCredUUIdArr.optString(i);
                            }
                            if (credentialData == null) {
                                credentialData = NetworkDevicesUtil.getInstance().
                                                    getNetworkDevicesSSHCredentialDO(
                                                        new Criteria(Column.getColumn("SSHCredentialDetails",
                                                        "CREDENTIAL_UUID"),
                                                    sshCredIDStrArr, QueryConstants.IN));
                            } else {
                                credentialData.append(NetworkDevicesUtil.getInstance().
                                                        getNetworkDevicesSSHCredentialDO(
                                                            new Criteria(Column.getColumn("SSHCredentialDetails",
                                                            "CREDENTIAL_UUID"), sshCredIDStrArr,
                                                        QueryConstants.IN)));
                            }
                        }
                        
                        // credentialData is still null when none of the three lists was sent,
                        // which yields "error:invalid id".
                        if(credentialData != null && !credentialData.isEmpty()){
                            String jsonOutput = Do2JsonConverter.getJsonString(credentialData);
                            PrintWriter outBuff = response.getWriter();
                            outBuff.print(jsonOutput);
                        }else{
                            logger.log(Level.INFO,"no network device credentials present for this id : "+id+" ; for customer : "+customerId);
                            responseString = "error:invalid id";
                        }
                    }else{
                        // With credentialUUIDs and an unmatched requestSrc, uuid may still be
                        // "--", and that sentinel is what gets looked up.
                        logger.log(Level.INFO,"credential uuid asked on request were "+uuid);
                        credentialData = ConfigCredentialsHandler.getInstance().getCredentialDataObjectUsingUUID(customerId, uuid);
                        if(credentialData!=null && !credentialData.isEmpty()){
                            String jsonOutput = Do2JsonConverter.getJsonString(credentialData);
                            PrintWriter outBuff = response.getWriter();
                            outBuff.print(jsonOutput);
                        }else{
                            logger.log(Level.INFO,"no credentials present for this uuid : "+uuid+" ; for customer : "+customerId);
                            responseString = "error:invalid id";
                        }
                    }
                }
            }else{
                logger.log(Level.INFO,"invalid request -> No customerId present.");
                responseString = "error:invalid request";
            }
        } catch (JSONException je) {
            logger.log(Level.WARNING, "Could not parse request : "+reader, je);
            responseString = "error:invalid request";

        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while getting data or creating response "+reader,e);
            responseString = "error:exception";
        } 
        
        validateAndWriteResponse(responseString, response);
    }
    
    /**
     * Writes responseString only when it is non-empty. setContentLength takes the character count,
     * for example 15 for "error:exception". Write failures are only logged.
     */
    private void validateAndWriteResponse(String responseString, HttpServletResponse response) {
        if(!responseString.equals("") && response!=null) {
        PrintWriter outBuff = null;
            try {
                response.setContentLength(responseString.length());
                outBuff = response.getWriter();
                outBuff.print(responseString);
            }
            catch(Exception er) {
                logger.log(Level.WARNING,"Error occoured while creating error response",er);
            }
        }
    }
}
