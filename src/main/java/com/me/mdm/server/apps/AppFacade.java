package com.me.mdm.server.apps;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.server.apps.android.afw.GoogleForWorkSettings;
import com.me.mdm.server.apps.multiversion.AppVersionDBUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app repository as the app API requests see it: an app (app_id, a PACKAGE_ID of MdPackage)
 * and its versions, one per release label (AppReleaseLabel) it is distributed in
 * (AppGroupToCollection of the package's app group, MdAppToCollection, MdAppDetails).
 */
public class AppFacade {

    private static final Logger LOGGER = Logger.getLogger("MDMAppMgmtLogger");

    /**
     * Refuses (COM0008) an app that is not one of the customer's.
     */
    public void validateIfAppFound(Long packageId, Long customerId) throws APIHTTPException {
        boolean found;
        try {
            found = !DataAccess.get("MdPackage", new Criteria(Column.getColumn("MdPackage", "PACKAGE_ID"), packageId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("MdPackage", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL))).isEmpty();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while validating app " + packageId, ex);
            throw new APIHTTPException("COM0004");
        }
        if (!found) {
            throw new APIHTTPException("COM0008", new Object[]{"app_id - " + packageId});
        }
    }

    /**
     * Refuses (COM0008) a release label that is not one of the customer's.
     */
    public void validateIfReleaseLabelFound(Long labelId, Long customerId) throws APIHTTPException {
        boolean found;
        try {
            found = !DataAccess.get("AppReleaseLabel", new Criteria(Column.getColumn("AppReleaseLabel", "RELEASE_LABEL_ID"), labelId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("AppReleaseLabel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL))).isEmpty();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while validating release label " + labelId, ex);
            throw new APIHTTPException("COM0004");
        }
        if (!found) {
            throw new APIHTTPException("COM0008", new Object[]{"label_id - " + labelId});
        }
    }

    /**
     * The versions of the request's app (resource app_id) above the one in the release label
     * given as the label_id filter: {"app_versions": [{release_label_id, release_label_name,
     * app_id, app_name, app_version}]}, highest first.
     */
    public JSONObject getHigherVersionApps(JSONObject request) throws APIHTTPException {
        return getVersionsComparedToLabel(request, true);
    }

    /**
     * The versions of the request's app below the one in the label_id release label, highest
     * first, in the same form as getHigherVersionApps.
     */
    public JSONObject getLowerVersionApps(JSONObject request) throws APIHTTPException {
        return getVersionsComparedToLabel(request, false);
    }

    /**
     * The request's customer (filters.customer_id) with pfw_configured (managed Google Play set
     * up) and vpp_configured (an Apple volume purchase token added).
     */
    public JSONObject getAppRepositoryStatus(JSONObject request) throws Exception {
        Long customerId = getFilters(request).getLong("customer_id");
        JSONObject status = new JSONObject();
        status.put("pfw_configured", GoogleForWorkSettings.isAFWSettingsConfigured(customerId));
        SelectQuery query = new SelectQueryImpl(Table.getTable("MdBusinessStoreToVppRel"));
        query.addJoin(new Join("MdBusinessStoreToVppRel", "Resource", new String[]{"BUSINESSSTORE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("MdBusinessStoreToVppRel", "*"));
        query.setCriteria(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
        status.put("vpp_configured", !DataAccess.get(query).isEmpty());
        return status;
    }

    private JSONObject getVersionsComparedToLabel(JSONObject request, boolean higher) throws APIHTTPException {
        JSONObject filters = getFilters(request);
        JSONObject resource = request.getJSONObject("msg_header").optJSONObject("resource_identifier");
        if (resource == null || !resource.has("app_id")) {
            throw new APIHTTPException("COM0005", new Object[]{"app_id"});
        }
        if (!filters.has("label_id")) {
            throw new APIHTTPException("COM0005", new Object[]{"label_id"});
        }
        Long packageId = resource.getLong("app_id");
        Long labelId = filters.getLong("label_id");
        Long customerId = filters.optLong("customer_id");
        validateIfAppFound(packageId, customerId);
        validateIfReleaseLabelFound(labelId, customerId);
        try {
            List<JSONObject> versions = AppVersionDBUtil.getAppVersions(packageId);
            String labelVersion = null;
            for (JSONObject version : versions) {
                if (labelId.equals(version.optLong("release_label_id"))) {
                    labelVersion = version.optString("app_version");
                }
            }
            if (labelVersion == null) {
                throw new APIHTTPException("COM0008", new Object[]{"app_id - " + packageId + " in label_id - " + labelId});
            }
            IOSAppVersionChecker checker = new IOSAppVersionChecker();
            List<JSONObject> selected = new ArrayList<>();
            for (JSONObject version : versions) {
                String appVersion = version.optString("app_version");
                if (higher ? checker.isVersionNumberGreater(appVersion, labelVersion) : checker.isVersionNumberGreater(labelVersion, appVersion)) {
                    selected.add(version);
                }
            }
            selected.sort((a, b) -> checker.isVersionNumberGreater(a.optString("app_version"), b.optString("app_version")) ? -1
                    : checker.isVersionNumberGreater(b.optString("app_version"), a.optString("app_version")) ? 1 : 0);
            JSONObject response = new JSONObject();
            response.put("app_versions", new JSONArray(selected));
            return response;
        } catch (APIHTTPException ex) {
            throw ex;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while reading the versions of app " + packageId, ex);
            throw new APIHTTPException("COM0004");
        }
    }

    private JSONObject getFilters(JSONObject request) {
        JSONObject header = request.optJSONObject("msg_header");
        JSONObject filters = header == null ? null : header.optJSONObject("filters");
        return filters == null ? new JSONObject() : filters;
    }
}
