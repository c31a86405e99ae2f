/*
 * Sends requests to a ServiceNow instance through a new ServiceNowRestAPI built from the server
 * details, and turns the outcome into strings that callers inspect. The JSON path,
 * connectToDataSource, sends a GET or a POST and maps HTTP status codes to fixed tokens. The SOAP
 * path, postDataToServiceNow, writes the message out as UTF-8 XML and returns the raw response
 * body; on an exception it returns a JSON error object instead, and may first clear and repost a
 * computer's inventory. The overloads without server details fetch them from ServiceNowUtil and
 * then delegate.
 */
package com.adventnet.sym.server.integration.servicenow.util;

import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.integration.servicenow.ServiceNowInvDataHandler;
import com.adventnet.sym.server.integration.servicenow.rest.ServiceNowRestAPI;
import com.me.dc.integration.core.rest.HTTPMethod;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import javax.xml.soap.SOAPMessage;

import org.json.JSONObject;

/**
 *Service class to connect to the ServiceNow DataSource.
 */
public class ServiceNowRequestPost {

    private static Logger logger = Logger.getLogger("ServiceNowIntegrationLogger");
    private String sourceClass = "ServiceNowRequestPost";

    /**
     * Returns a new instance on each call rather than a shared one; no request state is kept
     * between calls.
     */
    public static ServiceNowRequestPost getInstance() {
        return new ServiceNowRequestPost();
    }

    public String connectToDataSource(String uri, final JSONObject data,
                                            String apiMethod) throws Exception {
        return connectToDataSource(ServiceNowUtil.getInstance().getServerDetails(), uri, data, apiMethod);
    }

    public String connectToDataSource(final HashMap<String, String> serverDetails, final String uri, final JSONObject data,
                                            String apiMethod) throws IOException {
        final String sourceMethod = "postDataToDataSource";
        // Starts at 0 so that if executeRequest throws, the catch block matches none of the known
        // codes and falls to its last branch.
        int responseCode = 0;
        String jsonString;
        ServiceNowRestAPI serviceNowRestAPI = new ServiceNowRestAPI(serverDetails);
        try {
            String baseURL = serverDetails.get("baseURL");
            // Built only for the log line; setApiURL receives just the relative uri.
            StringBuilder requestURL = new StringBuilder(baseURL).append(uri);
            SyMLogger.info(logger, sourceClass, sourceMethod, "Going to connect to the following uri " + requestURL.toString());
            serviceNowRestAPI.setApiURL(uri);
            Properties prop = new Properties();
            prop.put("Content-type", "application/json");
            serviceNowRestAPI.setHeaders(prop);
            // Only "GET" and "POST" set a request method, and data is sent only for POST, so a GET
            // ignores it. A null apiMethod throws here, and the catch block's inner catch then
            // returns the exception text.
            if (apiMethod.equals("GET")) {
                serviceNowRestAPI.setRequestMethod(HTTPMethod.GET);
            } else if (apiMethod.equals("POST")){
                // String.valueOf turns a null data object into the body text "null".
                jsonString = String.valueOf(data);
                serviceNowRestAPI.setPostData(jsonString);
                serviceNowRestAPI.setRequestMethod(HTTPMethod.POST);
            }
            responseCode = serviceNowRestAPI.executeRequest();
            // 201 counts as success, and so does 200 for a GET. Callers match on
            // these tokens: "Success " plus body, "Forbidden", "Unauthorized",
            // "invalidStagingTable", "instanceHibernate", and "failure" plus body with no space.
            if (responseCode == 201 || (responseCode == 200 && apiMethod.equals("GET"))) {
                StringBuilder response = new StringBuilder();
                response.append(serviceNowRestAPI.getResponseObject().toString());
                return "Success " + response.toString();
            } else if (responseCode == 403 ){
                return "Forbidden";
            } else if (responseCode == 401){
                return "Unauthorized";
            } else if (responseCode == 400){
                return "invalidStagingTable";
            } else {
                StringBuilder response = new StringBuilder();
                response.append(serviceNowRestAPI.getResponseObject().toString());
                // A non-success body containing the ServiceNow hibernation page text is reported
                // as "instanceHibernate" instead of the raw page.
                if(response.toString().contains("Instance Hibernating page")){
                    return "instanceHibernate";
                }
                // For example, a 500 whose body is {"error":"x"} returns failure{"error":"x"},
                // with no space after the token.
                return "failure" + response.toString();
            }
        } catch (Exception e) {
            // responseCode is already set here if the failure came after executeRequest, for
            // example while reading the response. The tokens differ from the try block: success is
            // a bare "Success" with no body, 401 gives lowercase "unauthorized", and other codes
            // return the raw body with no "failure" prefix.
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while posting data to servicenow DataSource", e);
            try {
                StringBuilder stringBuilder = new StringBuilder();
                if(responseCode==201 || (responseCode == 200 && apiMethod.equals("GET"))){
                    stringBuilder.append("Success");
                } else if (responseCode == 403 ){
                    return "Forbidden";
                } else if(responseCode==401){
                    stringBuilder.append("unauthorized");
                } else {
                    stringBuilder.append(serviceNowRestAPI.getResponseObject().toString());
                    SyMLogger.info(logger, sourceClass, sourceMethod, "Error code from servicenow " + stringBuilder.toString());
                }
                return stringBuilder.toString();
            } catch (Exception ex) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while constructing error response..", ex);
                // A second failure while reading the response is returned as text rather than
                // thrown.
                return ex.toString();
            }
        }
    }

    public String postDataToServiceNow(String apiUrl, SOAPMessage soapMessage,boolean isInvalidSoapData) throws Exception {
        return postDataToServiceNow(ServiceNowUtil.getInstance().getServerDetails(), apiUrl, soapMessage, isInvalidSoapData);
    }

    public String postDataToServiceNow(final HashMap<String, String> serverDetails, String apiUrl,SOAPMessage soapMessage, boolean isInvalidSoapData) throws Exception {
        // Passes a null resourceId, which is used only by the missing-record recovery branch
        // below.
        return postDataToServiceNow(serverDetails, null, apiUrl, soapMessage , isInvalidSoapData);
    }

    public String postDataToServiceNow(final HashMap<String, String> serverDetails, Long resourceId, String apiUrl,SOAPMessage soapMessage , boolean isInvalidSoapData) throws Exception {
        final String sourceMethod = "postDataToServiceNow";
        ServiceNowRestAPI serviceNowRestAPI = new ServiceNowRestAPI(serverDetails);
        int responseCode = 0;
        try {
            String baseURL = serverDetails.get("baseURL");
            StringBuilder requestURL = new StringBuilder(baseURL).append(apiUrl);
            SyMLogger.info(logger, sourceClass, sourceMethod, "Going to connect to the following uri " + requestURL.toString());
            serviceNowRestAPI.setApiURL(apiUrl);
            Properties prop = new Properties();
            // The charset in this header matches the UTF-8 encoding used below when the SOAP
            // message is turned into a string.
            prop.put("Content-type", "text/xml; charset=\"UTF-8\"");
            serviceNowRestAPI.setRequestMethod(HTTPMethod.POST);
            serviceNowRestAPI.setHeaders(prop);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // writeTo writes the whole SOAP message into memory so it can be logged and sent as a
            // string body.
            soapMessage.writeTo(byteArrayOutputStream);
            String soapMsg = byteArrayOutputStream.toString("UTF-8");
            SyMLogger.info(logger, sourceClass, sourceMethod, "Going to post the following content to ServiceNow \t"+soapMsg);
            SyMLogger.info(logger, sourceClass, sourceMethod, "Successfully connected to the uri");
            serviceNowRestAPI.setPostData(soapMsg);
            // The status code is not checked on this path: any response that does not throw
            // returns its raw body. The code is stored so the catch block can detect 401.
            responseCode = serviceNowRestAPI.executeRequest();
            String response = serviceNowRestAPI.getResponseObject().toString();
            SyMLogger.info(logger, sourceClass, sourceMethod, "Response received from servicenow is \t"+response);
            return response;
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while posting data to servicenow ", e);
            try {
                JSONObject errorObject = new JSONObject();
                JSONObject errorResponse = new JSONObject();
                // Comparing the code as a string has the same effect as responseCode == 401 and
                // yields {"errorResponse":{"errorCode":401}}.
                if ("401".equalsIgnoreCase(Integer.toString(responseCode))) {
                    errorResponse.put("errorCode",responseCode);
                    errorObject.put("errorResponse",errorResponse);
                }else {
                    String response = serviceNowRestAPI.getResponseObject().toString();
                    if (response != null) {
                        SyMLogger.info(logger, sourceClass, sourceMethod, "Error code from servicenow " + response.toString());
                        // The body is parsed, and only a top-level "Fault" object's faultstring
                        // decides which error, if any, is reported.
                        JSONObject parsedJSONObj = ServiceNowResponseParser.getInstance().processResponse(response.toString());
                        JSONObject jsonObject = parsedJSONObj.optJSONObject("Fault");
                        if(jsonObject!=null) {
                            String errorString = jsonObject.optString("faultstring");
                            if (errorString.contains("Insufficient rights for creating new records")) {
                                errorResponse.put("errorString", "User successfully authenticated but does not have access to create, modify and delete records using SOAP model.");
                                errorObject.put("errorResponse", errorResponse);
                            }else if(errorString.contains("Unsupported action: insertMultiple")) {
                                errorResponse.put("errorString", errorString);
                                errorObject.put("errorResponse", errorResponse);
                            } else if (errorString.contains("Web service update called for a missing record") && apiUrl.contains("cmdb_ci_computer")) {
                                if(isInvalidSoapData) {
                                    errorResponse.put("errorString", errorString);
                                    errorObject.put("errorResponse", errorResponse);
                                }else {
                                    SyMLogger.info(logger, sourceClass, sourceMethod, "Records in the ServiceNow datbase is removed for the resource, so going to remove the data from DesktopCentral database and try posting the data as new one...");
                                    List list = new ArrayList();
                                    list.add(resourceId);
                                    ServiceNowInvDataHandler serviceNowInvDataHandler = ServiceNowInvDataHandler.getInstance();
                                    serviceNowInvDataHandler.deleteServiceNowDataInDC(list);
                                    serviceNowInvDataHandler.postInventoryDataForResource(serverDetails, resourceId, null, new JSONObject(), -1);
                                }
                            }
                        }
                    }
                }
                // Returns "{}" whenever no handled case matched, for example a fault string other
                // than the three checked above, or a response with no Fault object.
                return errorObject.toString();
            } catch (Exception ex) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while constructing error response..", ex);
                // Unlike connectToDataSource, a failure while building the error response is
                // rethrown to the caller.
                throw ex;
            }
        }
    }
}
