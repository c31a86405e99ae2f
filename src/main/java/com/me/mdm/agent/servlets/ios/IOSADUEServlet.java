/*
 * Serves Apple account-driven user enrollment for iOS devices in two steps. A GET carrying
 * templateToken, user-identifier and encapiKey is prechecked, then redirected to an authorization
 * URL obtained by sending an ADUEWebViewSolicitation message to AdminEnrollmentHandler. A POST
 * carries the signed device request: the product is read from it, self-enrollment restrictions for
 * that model are checked, and the Bearer token is verified. An empty token gets a 401 challenge
 * that points at the redirect endpoint, while a verified one gets an MDM profile built for the
 * decoded erid and then signed. PUT, and exceptions caught in the request handlers, end in 403.
 */
package com.me.mdm.agent.servlets.ios;

import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.sym.server.mdm.inv.MDMInvDataPopulator;
import com.adventnet.sym.server.mdm.ios.payload.PayloadSigningFactory;
import com.adventnet.sym.server.mdm.util.MDMStringUtils;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.dd.plist.NSDictionary;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.mdm.agent.handlers.DeviceRequest;
import com.me.mdm.agent.servlets.dep.IOSDEPServlet;
import com.me.mdm.core.enrollment.AppleAccountDrivenUserEnrollmentHandler;
import com.me.mdm.server.dep.AdminEnrollmentHandler;
import com.me.mdm.server.enrollment.EnrollRestrictionHandler;
import com.me.mdm.server.enrollment.ios.IOSMobileConfigHandler;
import com.me.mdm.server.factory.MDMApiFactoryProvider;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.UriBuilder;

import org.apache.commons.codec.binary.Hex;
import org.json.JSONObject;

public class IOSADUEServlet extends IOSDEPServlet {

    /**
     * Enrollment-flow errors go to the MDMEnrollment logger, while authenticate and the
     * restriction block in doPost write to the inherited logger.
     */
    private final Logger mdmEnrollmentLogger = Logger.getLogger("MDMEnrollment");
    /**
     * A single handler instance serves both the GET precheck and the POST token verification for
     * every request this servlet handles.
     */
    private final AppleAccountDrivenUserEnrollmentHandler appleUserEnrollmentHandler = new AppleAccountDrivenUserEnrollmentHandler();

    /**
     * Removes every occurrence of the word Bearer and trims the result, so "Bearer abc123" becomes
     * "abc123". A null header value passes through as null.
     */
    @Override
    protected String getAuthorization(HttpServletRequest request) {
        String authorization = super.getAuthorization(request);
        if (authorization == null) {
            return null;
        }
        return authorization.replace("Bearer", "").trim();
    }

    /**
     * Returns false only when the token is empty. Otherwise it either returns true or throws, so a
     * token that fails verification reaches doPost as an exception, which ends in 403 rather than
     * a 401 challenge.
     */
    @Override
    public boolean authenticate(HttpServletRequest request, HttpServletResponse response, JSONObject requestJSON) throws Exception {
        try {
            boolean isAuthenticated = false;
            String authorization = getAuthorization(request);
            // getString throws when the key is absent, and doPost's put with a null templateToken
            // leaves the key out, so a POST without that parameter ends in 403.
            String templateToken = requestJSON.getString("templateToken");
            if (MDMStringUtils.isEmpty(authorization)) {
                logger.log(Level.WARNING, "Authorization token is Empty for templateToken :{0} ", templateToken);
                return false;
            }
            // The token is decoded into a parameter map; sendAuthenticateResponse builds the same
            // hex form of a query string, and doPost later reads erid from this decoding.
            Map<String, String> hexStringDecode = MDMUtil.extractQueryParamsFromHexString(authorization);

            try {
                appleUserEnrollmentHandler.verifyDeviceForAccountDrivenUserEnrollment(hexStringDecode, templateToken);
                isAuthenticated = true;
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception occured");
                throw e;
            }
            return isAuthenticated;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error occured in IOSADUEServlet", e);
            throw e;
        }
    }

    /**
     * The user-identifier parameter carries the managed Apple ID and must look like an email
     * address. All three parameters must be non-empty, or the request is refused.
     */
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response, DeviceRequest deviceRequest) {
        String templateToken = request.getParameter("templateToken");
        String managedAppleId = request.getParameter("user-identifier");
        String encapiKey = request.getParameter("encapiKey");
        try {
            if (MDMUtil.isStringEmpty(templateToken) || MDMUtil.isStringEmpty(encapiKey) || MDMUtil.isStringEmpty(managedAppleId) || !MDMUtil.isValidEmail(managedAppleId)) {
                mdmEnrollmentLogger.log(Level.WARNING, "The Parameters received from Client was invlaid templateToken : {0}, encapiKey : {1}, managedAppleId : {2}", new Object[]{templateToken, encapiKey, managedAppleId});
                // This exception exists only to reach the catch below, which answers 403.
                throw new Exception("The required params are not received");
            }
            // The precheck runs before any redirect is sent, so a failing check leaves the
            // response free to be set to 403.
            appleUserEnrollmentHandler.doPreCheckForAccountDrivenUserEnrollment(managedAppleId, templateToken);
            redirectToSelfEnrollADAuthPage(request, response, templateToken, encapiKey, managedAppleId);
        } catch (Exception e) {
            mdmEnrollmentLogger.log(Level.SEVERE, "Error Eccoured in doGet of Account Driven User Enrollment", e);
            response.setStatus(403);
        }
    }

    /**
     * PUT is refused with 403 without reading the request body.
     */
    @Override
    public void doPut(HttpServletRequest request, HttpServletResponse response, DeviceRequest deviceRequest) {
        mdmEnrollmentLogger.log(Level.WARNING, "PUT-> not Configured For IOSADUEServlet");
        response.setStatus(403);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response, DeviceRequest deviceRequest) {
        // These query parameters are packed into JSON only because authenticate reads the template
        // token from a JSON object.
        JSONObject requestJSON = new JSONObject();
        String templateToken = request.getParameter("templateToken");
        String encapiKey = request.getParameter("encapiKey");
        requestJSON.put("templateToken", templateToken);
        requestJSON.put("encapiKey", encapiKey);

        try {
            // The OS version is fixed at 16 and passed unchanged to generateMobileConfig.
            int osVersion = 16;
            String productName = "iPhone";
            Map<String, Object> extractedDataFromRequest = getNsDictionaryFromSignedContent(deviceRequest.deviceRequestDatabytes, request, response, productName);
            // The product name is taken from the parsed NSDictionary's PRODUCT first, then from
            // the map's product entry, and finally from the default "iPhone". For example, a map
            // product with no dictionary PRODUCT leaves the map value in place.
            if (extractedDataFromRequest.containsKey("product")) {
                productName = (String) extractedDataFromRequest.get("product");
            }
            // The parsed result must contain an NSDictionary entry; without one, the containsKey
            // call throws and the catch answers 403.
            NSDictionary nsDictionary = (NSDictionary) extractedDataFromRequest.get("NSDictionary");
            if (nsDictionary.containsKey("PRODUCT")) {
                productName = nsDictionary.objectForKey("PRODUCT").toString();
            }
            EnrollRestrictionHandler enrollRestrictionHandler = new EnrollRestrictionHandler();
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            int modelType = MDMInvDataPopulator.getModelType(productName);
            // Platform type 1 is iOS
            boolean isSelfEnrollmentBlockedForModelPlatform = enrollRestrictionHandler.isSelfEnrollmentBlockedForModelPlatform(customerId, modelType, 1);
            // The restriction check runs before authentication, so a blocked model gets 403 even
            // when it presents a valid token and never receives a 401 challenge.
            if (isSelfEnrollmentBlockedForModelPlatform) {
                logger.log(Level.INFO, "Blocking Apple Device: self enroll not allowed for {0} with encapiKey : {1} and templateToken : {2}", new Object[]{modelType, encapiKey, templateToken});
                response.setStatus(403);
                return;
            }
            boolean isAuthenticated = authenticate(request, response, requestJSON);
            // Reached only for an empty token. The 401 response tells the device where to
            // authenticate before it retries.
            if (!isAuthenticated) {
                sendAuthenticateResponse(response, templateToken, encapiKey);
                return;
            }
            // The header is read and decoded again here, because authenticate returns only a
            // boolean.
            String authorization = getAuthorization(request);
            Map<String, String> decodedParams = MDMUtil.extractQueryParamsFromHexString(authorization);
            // A missing erid makes Long.valueOf throw NumberFormatException, which ends in 403.
            long erid = Long.valueOf(decodedParams.get("erid"));
            byte[] mdmProfile = IOSMobileConfigHandler.generateMobileConfig(erid, MDMInvDataPopulator.getModelType(productName), osVersion);
            // The generated profile bytes are read as UTF-8 text for signing, and the signed bytes
            // replace the unsigned ones.
            mdmProfile = PayloadSigningFactory.getEnrollmentSigning().signPayload(new String(mdmProfile, StandardCharsets.UTF_8));
            // This MIME type marks the body as an Apple configuration profile.
            response.setContentType("application/x-apple-aspen-config");
            response.setStatus(HttpServletResponse.SC_OK);
            OutputStream outputStream = response.getOutputStream();
            outputStream.write(mdmProfile);
            outputStream.close();
            String remarks = "MDM Profile Delivered for Apple Account Driven User Enrollment with template Token " + templateToken + " encapiKey " + encapiKey;
            // The audit entry is written only after the profile has been fully written and the
            // stream closed.
            SecurityOneLineLogger.log("ENROLLMENT", "MDM_PAYLOAD_DELIVERED_SUCCESSFULLY", remarks, Level.INFO);
        } catch (Exception e) {
            mdmEnrollmentLogger.log(Level.SEVERE, e.getMessage() + ". Exception Occured, Received encapiKey : {0}, templateToken : {1}", new Object[]{encapiKey, templateToken});
            mdmEnrollmentLogger.log(Level.SEVERE, "Exception Occured in" + this.getClass(), e);
            response.setStatus(403);
        }
    }

    /**
     * Builds a URL of the form server base, then
     * /mdm/client/v0/enroll/accountdrivenuserenrollmentredirect, then one segment. The segment is
     * the hex encoding of "templateToken=T&encapiKey=K", so template token t1 and key k give the
     * hex of "templateToken=t1&encapiKey=k". getBytes here uses the platform default charset.
     */
    private void sendAuthenticateResponse(HttpServletResponse httpServletResponse, String templateToken, String encapiKey) {
        try {
            UriBuilder uriBuilder = UriBuilder.fromUri(MDMApiFactoryProvider.getMDMUtilAPI().getServerURLOnTomcatPortForClientAuthSetup());
            uriBuilder.path("/mdm/client/v0/enroll");
            uriBuilder.path("accountdrivenuserenrollmentredirect");
            uriBuilder.path(Hex.encodeHexString(("templateToken=" + templateToken + "&encapiKey=" + encapiKey).getBytes()));
            httpServletResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            // The device reads the URL from this Bearer challenge with method apple-as-web.
            httpServletResponse.setHeader("WWW-Authenticate", "Bearer method=\"apple-as-web\", url=\"" + uriBuilder.build().toString() + "\"");
        } catch (Exception e) {
            mdmEnrollmentLogger.log(Level.SEVERE, "Exception Occured while gettingADAuthEndpoint", e);
        }
    }

    /**
     * Sends the solicitation message and redirects the browser to the authorization URL in the
     * answer. Any exception goes back to doGet.
     */
    private void redirectToSelfEnrollADAuthPage(HttpServletRequest request, HttpServletResponse response, String templateToken, String encapiKey, String managedAppleId) throws Exception {
        JSONObject msgRequestJson = new JSONObject();
        JSONObject msgJson = new JSONObject();
        // The template token is stored under three key spellings, so readers of any of those keys
        // get the same value. Template type 13 goes with the isAccountDrivenUserEnrollment flag.
        msgJson.put("isAccountDrivenUserEnrollment", true);
        msgJson.put("TemplateToken", templateToken);
        msgJson.put("TEMPLATE_TOKEN", templateToken);
        msgJson.put("TEMPLATE_TYPE", 13);
        msgJson.put("templateToken", templateToken);
        msgJson.put("managedAppleId", managedAppleId);
        msgJson.put("encapiKey", encapiKey);

        msgRequestJson.put("Message", msgJson);
        msgRequestJson.put("MsgRequestType", "ADUEWebViewSolicitation");

        // The client IP and user agent come from the security wrapper, not the raw request, and
        // are passed along with the message.
        SecurityRequestWrapper srw = MDMUtil.getInstance().getSecurityRequestWrapper(request);
        String ip = srw.getRemoteUserIPAddr();
        String userAgentStr = srw.getUserAgent().toString();
        AdminEnrollmentHandler adminEnrollmentHandler = new AdminEnrollmentHandler();
        // The authorization URL comes in the MessageResponse of the answer; an answer without one
        // (a refused solicitation) throws, and doGet answers 403.
        msgJson = adminEnrollmentHandler.processMessage(ip, userAgentStr, msgRequestJson).getJSONObject("MessageResponse");
        // The cast requires the AutherzationURL value to be a String, and sendRedirect answers
        // with a 302 to that URL.
        response.sendRedirect((String) msgJson.get("AutherzationURL"));
    }
}
