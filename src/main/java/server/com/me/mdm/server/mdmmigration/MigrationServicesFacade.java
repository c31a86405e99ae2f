package server.com.me.mdm.server.mdmmigration;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.me.mdm.api.APIUtil;
import com.me.mdm.mdmmigration.APIServiceDataHandler;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The migration API's services: the API services a migration can come from, the fetches of a
 * config and the summary of what has been fetched. Fetching from the other MDM's API is that
 * outside party's service, which this server does not reach: a fetch is recorded as failed with a
 * remark saying so, and the data taken in through the migration update API
 * (MDMMigrationUtil) is what the answers show.
 */
public class MigrationServicesFacade {

    private static final Logger LOGGER = Logger.getLogger("MDMMigrationLogger");

    public static final String OUTSIDE_SERVICE_REMARKS = "The other MDM's API service is an outside service that this server does not call; add its data through the migration update API";

    /** The API services (MDMMigrationAPIServices); empty while the table is. */
    public JSONObject getAPIServices() throws DataAccessException {
        JSONArray services = new JSONArray();
        Iterator rows = DataAccess.get("MDMMigrationAPIServices", (Criteria) null).getRows("MDMMigrationAPIServices");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            JSONObject service = new JSONObject();
            service.put("service_id", row.get("SERVICE_ID"));
            service.put("service_name", row.get("SERVICE_NAME"));
            services.put(service);
        }
        JSONObject response = new JSONObject();
        response.put("services", services);
        return response;
    }

    /** Records the fetch (e.g. FETCH_DEVICES) of the customer's config: refused, as it needs the outside service. */
    public void processMigrationRequest(JSONObject request, String action, Long configId) throws Exception {
        Long customerId = APIUtil.getCustomerID(request);
        APIServiceDataHandler dataHandler = new APIServiceDataHandler();
        dataHandler.getMigrationConfig(configId, customerId);
        LOGGER.log(Level.INFO, "Migration request {0} for config {1} refused: outside service", new Object[]{action, configId});
        dataHandler.updateMigrationStatus(configId, action, APIServiceDataHandler.STATUS_FAILED, OUTSIDE_SERVICE_REMARKS);
    }

    /** The organizations kept for the config named in the path, with the fetch's status. */
    public JSONObject getAllOrganizations(JSONObject request) throws Exception {
        Long configId = APIUtil.getResourceID(request, "fetchorganization_id");
        processMigrationRequest(request, "FETCH_ORGANIZATIONS", configId);
        APIServiceDataHandler dataHandler = new APIServiceDataHandler();
        JSONObject response = dataHandler.getMigrationStatus(configId, APIUtil.getCustomerID(request));
        response.put("organizations", dataHandler.getMigrationData("MDMMigrationOrganizations", configId));
        return response;
    }

    /** For each config of the customer (or the one in the path): the counts of what is kept and the fetches' status. */
    public JSONObject getMigrationSummary(JSONObject request) throws Exception {
        Long customerId = APIUtil.getCustomerID(request);
        Long configId = APIUtil.getResourceID(request, "summary_id");
        Criteria criteria = new Criteria(Column.getColumn("MDMMigrationConfig", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
        if (configId != null && configId != -1L) {
            criteria = criteria.and(new Criteria(Column.getColumn("MDMMigrationConfig", "CONFIG_ID"), configId, QueryConstants.EQUAL));
        }
        APIServiceDataHandler dataHandler = new APIServiceDataHandler();
        JSONArray configs = new JSONArray();
        Iterator rows = DataAccess.get("MDMMigrationConfig", criteria).getRows("MDMMigrationConfig");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            Long id = (Long) row.get("CONFIG_ID");
            JSONObject summary = dataHandler.getMigrationStatus(id, customerId);
            summary.put("service_id", row.get("SERVICE_ID"));
            summary.put("devices_count", dataHandler.getMigrationData("MDMMigrationDevices", id).length());
            summary.put("groups_count", dataHandler.getMigrationData("MDMMigrationGroups", id).length());
            summary.put("organizations_count", dataHandler.getMigrationData("MDMMigrationOrganizations", id).length());
            configs.put(summary);
        }
        JSONObject response = new JSONObject();
        response.put("configs", configs);
        return response;
    }
}
