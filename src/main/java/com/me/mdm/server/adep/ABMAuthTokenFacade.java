package com.me.mdm.server.adep;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.files.FileFacade;
import com.me.mdm.server.enrollment.api.model.enrollmenttemplate.DEPTokenUploadModel;
import com.me.mdm.server.enrollment.api.model.enrollmenttemplate.EnrollmentTemplateModel;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.PrivateKey;
import java.time.OffsetDateTime;
import java.util.Base64;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Apple Business Manager server tokens of the customers (DEPTokenDetails). A DEP template gets a
 * token record when it is made; the administrator downloads its public key
 * (AppleDEPCertificateHandler), and uploads the server token ABM gives: an S/MIME message
 * encrypted for that key whose text holds, between "-----BEGIN MESSAGE-----" and
 * "-----END MESSAGE-----", the OAuth credentials of the ABM server (consumer_key, consumer_secret,
 * access_token, access_secret, access_token_expiry). The credentials are kept encrypted.
 */
public class ABMAuthTokenFacade {

    private static final Logger LOGGER = Logger.getLogger("MDMEnrollment");

    /** Adds a token record, not yet uploaded, for the customer: server_id. */
    public static JSONObject createTokenId(Long customerId) throws Exception {
        Row row = new Row("DEPTokenDetails");
        row.set("CUSTOMER_ID", customerId);
        row.set("CREATED_TIME", System.currentTimeMillis());
        DataObject dataObject = MDMUtil.getPersistence().constructDataObject();
        dataObject.addRow(row);
        dataObject = MDMUtil.getPersistence().add(dataObject);
        JSONObject response = new JSONObject();
        response.put("server_id", dataObject.getFirstValue("DEPTokenDetails", "DEP_TOKEN_ID"));
        return response;
    }

    private static DataObject getTokenDO(Long tokenId, Long customerId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("DEPTokenDetails", "DEP_TOKEN_ID"), tokenId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("DEPTokenDetails", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
        return MDMUtil.getPersistence().get("DEPTokenDetails", criteria);
    }

    /** COM0008 unless the customer has the token. */
    public static void validateIfDepTokenExists(Long tokenId, Long customerId) throws Exception {
        if (tokenId == null || getTokenDO(tokenId, customerId).isEmpty()) {
            throw new APIHTTPException("COM0008", tokenId);
        }
    }

    /** The addresses notified about the token: server_id and email (a list); COM0008 for another customer's token. */
    public static JSONObject getNotifyEmailAddr(Long tokenId, Long customerId) throws Exception {
        DataObject dataObject = getTokenDO(tokenId, customerId);
        if (dataObject.isEmpty()) {
            throw new APIHTTPException("COM0008", tokenId);
        }
        String emails = (String) dataObject.getFirstValue("DEPTokenDetails", "NOTIFY_EMAIL");
        JSONArray emailArray = new JSONArray();
        if (emails != null && !emails.isEmpty()) {
            for (String email : emails.split(",")) {
                emailArray.put(email.trim());
            }
        }
        JSONObject response = new JSONObject();
        response.put("server_id", tokenId);
        response.put("email", emailArray);
        return response;
    }

    /**
     * Takes the server token uploaded for the model's DEP template (abm_token_upload: file_id and the
     * addresses to notify): it is decrypted with the token's private key and its credentials kept.
     * Gives server_id, access_token_expiry_date and addedNewToken (whether the token had none before).
     */
    public static JSONObject saveDEPToken(EnrollmentTemplateModel enrollTemplateModel) throws Exception {
        Long customerId = enrollTemplateModel.getCustomerId();
        Long tokenId = DEPEnrollmentUtil.getDEPTokenIDForTemplateID(enrollTemplateModel.getTemplateId());
        validateIfDepTokenExists(tokenId, customerId);
        DEPTokenUploadModel upload = enrollTemplateModel.getDEPUploadToken();
        if (upload.getFileId() == null) {
            throw new APIHTTPException("COM0005", new Object[]{"file_id"});
        }
        byte[] tokenFile = Files.readAllBytes(Paths.get(FileFacade.getInstance().getLocalPathForFileID(upload.getFileId())));
        PrivateKey privateKey = AppleDEPCertificateHandler.getInstance().getDEPTokenPrivateKey(customerId, tokenId);
        if (privateKey == null) {
            throw new APIHTTPException("COM0014");
        }
        JSONObject credentials;
        try {
            credentials = decryptServerToken(tokenFile, privateKey);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "The uploaded ABM server token can't be read with the key of token " + tokenId, ex);
            throw new APIHTTPException("COM0014");
        }
        DataObject dataObject = getTokenDO(tokenId, customerId);
        Row row = dataObject.getFirstRow("DEPTokenDetails");
        boolean addedNewToken = row.get("UPLOADED_TIME") == null;
        row.set("CONSUMER_KEY", encrypt(credentials.optString("consumer_key", null)));
        row.set("CONSUMER_SECRET", encrypt(credentials.optString("consumer_secret", null)));
        row.set("ACCESS_TOKEN", encrypt(credentials.optString("access_token", null)));
        row.set("ACCESS_SECRET", encrypt(credentials.optString("access_secret", null)));
        String expiry = credentials.optString("access_token_expiry", null);
        Long expiryTime = expiry == null ? null : OffsetDateTime.parse(expiry.replace(' ', 'T')).toInstant().toEpochMilli();
        row.set("ACCESS_TOKEN_EXPIRY_DATE", expiryTime);
        row.set("UPLOADED_TIME", System.currentTimeMillis());
        if (upload.getEmail() != null) {
            row.set("NOTIFY_EMAIL", String.join(",", upload.getEmail()));
        }
        dataObject.updateRow(row);
        MDMUtil.getPersistence().update(dataObject);
        LOGGER.log(Level.INFO, "ABM server token {0} of customer {1} uploaded", new Object[]{tokenId, customerId});
        JSONObject response = new JSONObject();
        response.put("server_id", tokenId);
        response.put("access_token_expiry_date", expiryTime);
        response.put("addedNewToken", addedNewToken);
        return response;
    }

    /** The credentials of an ABM server token file (S/MIME, enveloped for the token's key). */
    static JSONObject decryptServerToken(byte[] tokenFile, PrivateKey privateKey) throws Exception {
        String message = new String(tokenFile, StandardCharsets.US_ASCII).replace("\r\n", "\n");
        int bodyStart = message.indexOf("\n\n");
        String body = bodyStart < 0 ? message : message.substring(bodyStart + 2);
        CMSEnvelopedData envelopedData = new CMSEnvelopedData(Base64.getMimeDecoder().decode(body.trim()));
        Collection<RecipientInformation> recipients = envelopedData.getRecipientInfos().getRecipients();
        byte[] content = recipients.iterator().next().getContent(new JceKeyTransEnvelopedRecipient(privateKey));
        String text = new String(content, StandardCharsets.UTF_8);
        int begin = text.indexOf("-----BEGIN MESSAGE-----");
        int end = text.indexOf("-----END MESSAGE-----");
        if (begin < 0 || end < begin) {
            throw new Exception("The server token holds no message");
        }
        return new JSONObject(text.substring(begin + "-----BEGIN MESSAGE-----".length(), end).trim());
    }

    private static String encrypt(String value) {
        return value == null ? null : ApiFactoryProvider.getCryptoAPI().encrypt(value);
    }

    /**
     * Removes the server token of the model's DEP template: its record, its key pair and its tie to
     * the template. Gives an empty object, or error when the customer has no such token.
     */
    public static JSONObject removeDEPToken(EnrollmentTemplateModel enrollTemplateModel) throws Exception {
        Long customerId = enrollTemplateModel.getCustomerId();
        Long tokenId = DEPEnrollmentUtil.getDEPTokenIDForTemplateID(enrollTemplateModel.getTemplateId());
        JSONObject response = new JSONObject();
        if (tokenId == null || getTokenDO(tokenId, customerId).isEmpty()) {
            response.put("error", "No ABM server token for the template");
            return response;
        }
        Criteria tokenCri = new Criteria(Column.getColumn("DEPTokenDetails", "DEP_TOKEN_ID"), tokenId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("DEPTokenDetails", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
        MDMUtil.getPersistence().delete(tokenCri);
        AppleDEPCertificateHandler.getInstance().deleteDEPTokenKeys(customerId, tokenId);
        LOGGER.log(Level.INFO, "ABM server token {0} of customer {1} removed", new Object[]{tokenId, customerId});
        return response;
    }
}
