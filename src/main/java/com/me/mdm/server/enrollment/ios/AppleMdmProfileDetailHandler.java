/*
 * Carries the server address a device request arrived on through the device information response,
 * and later stores it. includeAppleMdmProfileDetail takes host, port, path and query string from
 * the servlet request. It writes them, with the enrollment request id, into the QueryResponses
 * dictionary of the plist. persistAppleMdmProfileDetail reads those same keys back from such a
 * plist and passes them to the DAO, so the key names in both methods must stay in step.
 */
package com.me.mdm.server.enrollment.ios;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.sym.server.mdm.PlistWrapper;
import com.dd.plist.NSDictionary;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class AppleMdmProfileDetailHandler {
    
    private static final Logger LOGGER = Logger.getLogger("MDMEnrollment");
    
    private AppleMdmProfileDetailHandler() {
    }

    /**
     * On any exception, such as input that is not a plist or has no QueryResponses dictionary,
     * logs with the UDID and returns strData unchanged. The response still goes out, just without
     * the added keys.
     */
    public static String includeAppleMdmProfileDetail(HttpServletRequest request, long enrollmentRequestId, String strUDID, String strData) {
        try
        {
            String serverFqdn = request.getServerName();
            int serverPort = request.getServerPort();
            String serverUrlPath = request.getRequestURI();
            String queryParams = request.getQueryString();

            NSDictionary rootDict = (NSDictionary) PlistWrapper.parsePropertyList(strData);
            NSDictionary queryResponses = (NSDictionary) rootDict.objectForKey("QueryResponses");
            queryResponses.put("ENROLLMENT_REQUEST_ID", enrollmentRequestId);
            queryResponses.put("SERVER_FQDN", serverFqdn);
            queryResponses.put("SERVER_PORT", serverPort);
            queryResponses.put("SERVER_URL_PATH", serverUrlPath);
            queryResponses.put("QUERY_PARAMS", queryParams);

            return rootDict.toXMLPropertyList();
        }
        catch(Exception e) {
            LOGGER.log(Level.SEVERE, e, () -> "Exception while setting Apple MDM Profile Detail to DeviceInformation response: " + strUDID);
        }
        
        return strData;
    }
    
    /**
     * Only DataAccessException is caught here. A missing SERVER_PORT or ENROLLMENT_REQUEST_ID
     * makes the parse calls receive null and throw NumberFormatException, which reaches the
     * caller.
     */
    public static void persistAppleMdmProfileDetail(String strData) {
        try
        {
            NSDictionary queryResponses = PlistWrapper.getDictForKey("QueryResponses", strData);
            HashMap hsmap = PlistWrapper.getHashFromDict(queryResponses);
            Object serverFqdn = hsmap.getOrDefault("SERVER_FQDN", null);
            // Expects the map to hold these values as strings, for example "443" becoming 443. Any
            // other type throws ClassCastException.
            int serverPort = Integer.parseInt((String)hsmap.getOrDefault("SERVER_PORT", null));
            Object serverUrlPath = hsmap.getOrDefault("SERVER_URL_PATH", null);
            Object queryParams = hsmap.getOrDefault("QUERY_PARAMS", null);
            Long enrollmentRequestId = Long.parseLong((String)hsmap.getOrDefault("ENROLLMENT_REQUEST_ID", null));
            
            // A record missing any of host, path or query parameters is skipped without logging.
            // Only these fields and the port are set, while the check-in path and managed Apple ID
            // are left to the builder.
            if(serverFqdn != null && serverUrlPath != null && queryParams != null) {
                AppleMdmProfileDetail appleMdmProfileDetail = new AppleMdmProfileDetail.Builder(enrollmentRequestId)
                        .setServerFqdn((String) serverFqdn)
                        .setServerPort(serverPort)
                        .setServerUrlPath((String) serverUrlPath)
                        .setUrlQueryParams((String) queryParams)
                        .build();

                AppleMdmProfileDetailDAO.addOrUpdateAppleMdmProfileDetail(appleMdmProfileDetail);
            }
        }
        catch(DataAccessException e) {
            LOGGER.log(Level.SEVERE, e, () -> "Exception while persisting Apple MDM Profile Details: " + strData);
        }
    }
}
