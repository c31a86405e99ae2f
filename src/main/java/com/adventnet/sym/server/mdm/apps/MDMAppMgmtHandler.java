package com.adventnet.sym.server.mdm.apps;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.mdm.server.apps.AppFacade;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;

/**
 * App management: where the server keeps the app packages it distributes.
 */
public class MDMAppMgmtHandler {

    /** The model types (MdModelInfo.MODEL_TYPE) iOS apps are distributed to: 1 iPhone, 2 iPad. */
    public static final java.util.List<Integer> IOS_APP_DISTRIBUTION_ALLOWED_MODELS = java.util.Collections.unmodifiableList(java.util.Arrays.asList(1, 2));

    private static MDMAppMgmtHandler handler = null;

    public static synchronized MDMAppMgmtHandler getInstance() {
        if (handler == null) {
            handler = new MDMAppMgmtHandler();
        }
        return handler;
    }

    /** The app repository: {server home}/mdm/apprepository. */
    public String getAppRepositoryBaseFolderPath() {
        return ApiFactoryProvider.getUtilAccessAPI().getServerHome() + File.separator + "mdm" + File.separator + "apprepository";
    }
    /**
     * The app version of the package under the release label: its MdAppDetails columns with its
     * APP_GROUP_ID, COLLECTION_ID and RELEASE_LABEL_ID and, when it has a configuration template,
     * APP_CONFIG_TEMPLATE_ID. Empty when the package has no app under the label.
     */
    public HashMap getAppDetailsMap(Long packageId, Long releaseLabelId) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("MdPackageToAppGroup"));
        query.addJoin(new Join("MdPackageToAppGroup", "AppGroupToCollection", new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AppGroupToCollection", "MdAppToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("MdAppToCollection", "MdAppDetails", new String[]{"APP_ID"}, new String[]{"APP_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("MdAppDetails", "ManagedAppConfiguration", new String[]{"APP_ID"}, new String[]{"APP_ID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn(null, "*"));
        query.setCriteria(new Criteria(Column.getColumn("MdPackageToAppGroup", "PACKAGE_ID"), packageId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("AppGroupToCollection", "RELEASE_LABEL_ID"), releaseLabelId, QueryConstants.EQUAL)));
        DataObject dataObject = SyMUtil.getPersistence().get(query);
        HashMap appDetails = new HashMap();
        Row app = dataObject.getRow("MdAppDetails");
        if (app == null) {
            return appDetails;
        }
        Row collection = dataObject.getFirstRow("AppGroupToCollection");
        appDetails.put("PACKAGE_ID", packageId);
        appDetails.put("APP_GROUP_ID", collection.get("APP_GROUP_ID"));
        appDetails.put("COLLECTION_ID", collection.get("COLLECTION_ID"));
        appDetails.put("RELEASE_LABEL_ID", collection.get("RELEASE_LABEL_ID"));
        for (Object column : app.getColumns()) {
            appDetails.put(column, app.get((String) column));
        }
        Row template = dataObject.getRow("ManagedAppConfiguration", new Criteria(Column.getColumn("ManagedAppConfiguration", "APP_ID"), app.get("APP_ID"), QueryConstants.EQUAL));
        if (template != null) {
            appDetails.put("APP_CONFIG_TEMPLATE_ID", template.get("APP_CONFIG_TEMPLATE_ID"));
        }
        return appDetails;
    }

    /**
     * Adds the app of the details (upper-case keys as AppFacade.addApp reads them: IDENTIFIER,
     * PLATFORM_TYPE, CUSTOMER_ID, APP_NAME, APP_VERSION, APP_FILE_LOC...) to the customer's app
     * repository, or a new version of it when the customer already has the package.
     */
    public JSONObject addOrUpdatePackageInRepository(JSONObject appDetails) throws Exception {
        JSONObject request = new JSONObject().put("msg_header", new JSONObject().put("filters", new JSONObject())).put("msg_body", appDetails);
        Long packageId = AppsUtil.getInstance().getPackageId(appDetails.optString("IDENTIFIER", null), appDetails.getInt("PLATFORM_TYPE"), appDetails.getLong("CUSTOMER_ID"));
        if (packageId == null || packageId == -1L) {
            return new AppFacade().addApp(request);
        }
        request.getJSONObject("msg_header").put("resource_identifier", new JSONObject().put("app_id", packageId));
        return new AppFacade().updateApp(request);
    }
}
