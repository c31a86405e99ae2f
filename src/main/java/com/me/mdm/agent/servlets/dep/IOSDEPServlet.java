package com.me.mdm.agent.servlets.dep;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.server.mdm.enroll.MDMEnrollmentConstants;
import com.adventnet.sym.server.mdm.util.MDMStringUtils;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.me.mdm.agent.handlers.DeviceRequest;
import com.me.mdm.core.enrollment.EnrollmentTemplateHandler;
import com.me.mdm.server.dep.AdminEnrollmentHandler;
import com.me.mdm.webclient.filter.UserAuthenticatedRequestServlet;

import java.io.IOException;
import java.io.OutputStream;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.json.JSONObject;

/**
 * The enrollment of Apple devices through an automated device enrollment template: during setup the device
 * POSTs its machine information (a property list signed as CMS signed data: UDID, SERIAL, PRODUCT, OS_VERSION)
 * to the enrollment URL of the template (templateToken parameter) and gets its signed MDM profile
 * (application/x-apple-aspen-config), made by the admin enrollment handler (DEPDeviceProvisioning) for a new
 * enrollment request of the template. A request of no active template, an unsigned or wrongly signed body, or a
 * refused provisioning is answered 403.
 * The signature is checked against the certificate the content carries; the tree holds no Apple device CA to
 * check that certificate's chain against.
 */
public class IOSDEPServlet extends UserAuthenticatedRequestServlet {

    protected Logger logger = Logger.getLogger("MDMEnrollment");

    /** The request's Authorization header; null when it sends none. */
    protected String getAuthorization(HttpServletRequest request) {
        return request.getHeader("Authorization");
    }

    /** True when the request's template token (templateToken of the JSON) names an active enrollment template. */
    public boolean authenticate(HttpServletRequest request, HttpServletResponse response, JSONObject requestJSON) throws Exception {
        String templateToken = requestJSON.optString("templateToken", null);
        Long templateId = EnrollmentTemplateHandler.getTemplateIDForTemplateToken(templateToken);
        return templateId != null && isActiveTemplate(templateId);
    }

    private boolean isActiveTemplate(Long templateId) throws Exception {
        Object status = MDMUtil.getPersistence().get("EnrollmentTemplate",
                new Criteria(Column.getColumn("EnrollmentTemplate", "TEMPLATE_ID"), templateId, QueryConstants.EQUAL))
                .getFirstValue("EnrollmentTemplate", "STATUS");
        return String.valueOf(MDMEnrollmentConstants.EnrollmentTemplateConstants.ACTIVE).equals(String.valueOf(status));
    }

    /**
     * The property list the CMS signed data carries ("NSDictionary") and the device's product name ("product": the
     * PRODUCT it names, else the given default). Throws when the data is not signed content, lists no signer, or a
     * signature of it does not verify.
     */
    protected Map<String, Object> getNsDictionaryFromSignedContent(byte[] signedContent, HttpServletRequest request, HttpServletResponse response, String productName) throws Exception {
        CMSSignedData signedData = new CMSSignedData(signedContent);
        if (signedData.getSignedContent() == null) {
            throw new Exception("The request carries no signed content");
        }
        if (signedData.getSignerInfos().getSigners().isEmpty()) {
            throw new Exception("The signed content lists no signer");
        }
        for (SignerInformation signer : signedData.getSignerInfos().getSigners()) {
            Collection<X509CertificateHolder> certificates = signedData.getCertificates().getMatches(signer.getSID());
            if (certificates.isEmpty()) {
                throw new Exception("The signed content carries no certificate of its signer");
            }
            X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(certificates.iterator().next());
            if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate))) {
                throw new Exception("The signature of the content does not verify");
            }
        }
        NSObject content = PropertyListParser.parse((byte[]) signedData.getSignedContent().getContent());
        if (!(content instanceof NSDictionary)) {
            throw new Exception("The signed content is no dictionary");
        }
        NSDictionary dictionary = (NSDictionary) content;
        Map<String, Object> extracted = new HashMap<String, Object>();
        extracted.put("NSDictionary", dictionary);
        extracted.put("product", dictionary.containsKey("PRODUCT") ? dictionary.objectForKey("PRODUCT").toString() : productName);
        return extracted;
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response, DeviceRequest deviceRequest) throws ServletException, IOException {
        String templateToken = request.getParameter("templateToken");
        try {
            JSONObject requestJSON = new JSONObject();
            requestJSON.put("templateToken", templateToken);
            if (!authenticate(request, response, requestJSON)) {
                logger.log(Level.WARNING, "Automated enrollment refused: no active template for the token {0}", templateToken);
                response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                return;
            }
            Map<String, Object> extracted = getNsDictionaryFromSignedContent(deviceRequest.deviceRequestDatabytes, request, response, "iPhone");
            NSDictionary machineInfo = (NSDictionary) extracted.get("NSDictionary");
            JSONObject msgRequest = new JSONObject();
            msgRequest.put("TemplateToken", templateToken);
            msgRequest.put("UDID", valueOf(machineInfo, "UDID"));
            msgRequest.put("SerialNumber", valueOf(machineInfo, "SERIAL"));
            msgRequest.put("Product", extracted.get("product"));
            String osVersion = valueOf(machineInfo, "OS_VERSION");
            if (!MDMStringUtils.isEmpty(osVersion)) {
                msgRequest.put("OSVersion", Integer.parseInt(osVersion.split("\\.")[0].trim()));
            }
            JSONObject message = new JSONObject();
            message.put("MsgRequestType", "DEPDeviceProvisioning");
            message.put("DevicePlatform", "ios");
            message.put("MsgRequest", msgRequest);
            JSONObject answer = new AdminEnrollmentHandler().processMessage(request.getRemoteAddr(), request.getHeader("User-Agent"), message);
            byte[] profile = Base64.getDecoder().decode(answer.getJSONObject("MessageResponse").getString("MobileConfigContent"));
            response.setContentType("application/x-apple-aspen-config");
            response.setStatus(HttpServletResponse.SC_OK);
            OutputStream outputStream = response.getOutputStream();
            outputStream.write(profile);
            outputStream.close();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Automated enrollment of the template " + templateToken + " failed", e);
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        }
    }

    private static String valueOf(NSDictionary dictionary, String key) {
        NSObject value = dictionary.objectForKey(key);
        return value == null ? null : value.toString();
    }
}
