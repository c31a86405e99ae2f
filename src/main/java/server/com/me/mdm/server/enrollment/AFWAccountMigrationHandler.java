package server.com.me.mdm.server.enrollment;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.server.apps.android.afw.GoogleForWorkSettings;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import server.com.me.mdm.server.enrollment.api.model.AFWMigrationModel;

/**
 * Moves a customer's managed Google Play (AFW) account from one server to another: the settings row
 * (GoogleForWorkSettings, service type AFW) goes out as a JSON file, and a file of that form is taken in
 * for a customer that has no account yet. The business store id belongs to the server it was made on,
 * so it is neither sent nor taken in.
 */
public class AFWAccountMigrationHandler {

    private static final Logger LOGGER = Logger.getLogger("MDMGoogleMgmtLogger");

    private static final String TABLE = "GoogleForWorkSettings";

    private static final String[] COLUMNS = {"ESA_EMAIL_ID", "ESA_CREDENTIAL_JSON_PATH", "DOMAIN_ADMIN_EMAIL_ID", "ENTERPRISE_ID",
            "ENTERPRISE_TYPE", "OAUTH_TYPE"};

    /**
     * The uploaded file must hold a JSON object naming the enterprise (COM0005 otherwise).
     */
    public void validateFileContent(AFWMigrationModel afwMigrationModel) {
        if (afwMigrationModel != null && afwMigrationModel.getJsonData() == null && afwMigrationModel.getFileId() != null) {
            try {
                afwMigrationModel.setJsonData(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(com.me.mdm.files.FileFacade.getInstance().getLocalPathForFileID(afwMigrationModel.getFileId()))));
            } catch (Exception ex) {
                throw new APIHTTPException("COM0005", new Object[]{"file_id"});
            }
        }
        byte[] data = afwMigrationModel == null ? null : afwMigrationModel.getJsonData();
        if (data == null || data.length == 0) {
            throw new APIHTTPException("COM0005", new Object[]{"file"});
        }
        JSONObject json;
        try {
            json = convertToJsonObj(data);
        } catch (Exception ex) {
            throw new APIHTTPException("COM0005", new Object[]{"file"});
        }
        if (json.optString("ENTERPRISE_ID", "").isEmpty()) {
            throw new APIHTTPException("COM0005", new Object[]{"ENTERPRISE_ID"});
        }
    }

    /**
     * The file's JSON object. The download writes it as a JSON string, so a quoted file is decoded once
     * first.
     */
    public JSONObject convertToJsonObj(byte[] data) throws Exception {
        String text = new String(data, java.nio.charset.StandardCharsets.UTF_8).trim();
        if (text.startsWith("\"")) {
            text = new ObjectMapper().readValue(text, String.class);
        }
        return new JSONObject(text);
    }

    /**
     * Stores the account for the customer.
     */
    public void migrateAfwData(JSONObject afwCredentialJson, Long customerId, Long userId) throws Exception {
        Row row = new Row(TABLE);
        row.set("CUSTOMER_ID", customerId);
        row.set("SERVICE_TYPE", GoogleForWorkSettings.SERVICE_TYPE_AFW);
        for (String column : COLUMNS) {
            if (afwCredentialJson.has(column) && !afwCredentialJson.isNull(column)) {
                Object value = afwCredentialJson.get(column);
                row.set(column, column.equals("ENTERPRISE_TYPE") || column.equals("OAUTH_TYPE") ? Integer.valueOf(String.valueOf(value)) : String.valueOf(value));
            }
        }
        DataObject dataObject = new WritableDataObject();
        dataObject.addRow(row);
        DataAccess.add(dataObject);
        LOGGER.log(Level.INFO, "AFW account {0} taken in for customer {1} by user {2}", new Object[]{afwCredentialJson.opt("ENTERPRISE_ID"), customerId, userId});
    }

    /**
     * The customer's AFW settings (empty when there are none).
     */
    public DataObject processAfwConfig(Long customerId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn(TABLE, "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn(TABLE, "SERVICE_TYPE"), GoogleForWorkSettings.SERVICE_TYPE_AFW, QueryConstants.EQUAL));
        return DataAccess.get(TABLE, criteria);
    }

    /**
     * The settings as the file holds them; empty when the customer has no account.
     */
    public JSONObject constructAFWConfigJSON(DataObject afwDo) throws Exception {
        JSONObject config = new JSONObject();
        if (afwDo == null || afwDo.isEmpty()) {
            return config;
        }
        Row row = afwDo.getRow(TABLE);
        for (String column : COLUMNS) {
            Object value = row.get(column);
            if (value != null) {
                config.put(column, value);
            }
        }
        return config;
    }
}
