/*
 * Answers the app API requests for one customer's app repository. It checks that an app or release
 * label belongs to the customer, lists an app's versions above or below the one a release label
 * holds, and reports whether managed Google Play and Apple volume purchasing are set up. It also
 * adds apps and app versions. Requests are read from msg_header (resource_identifier, filters) and
 * msg_body through getFilters, getBody, getCustomerId and opt. addApp writes the package, app
 * group and profile rows, and updateApp finds them for an existing package; both then hand over to
 * addAppVersion, which writes the version's rows and links them to a release label. Database
 * failures become COM0004, while APIHTTPExceptions raised on the way pass through unchanged.
 */
package com.me.mdm.server.apps;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.mdm.apps.AppsUtil;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.files.upload.FileUploadManager;
import com.me.mdm.server.apps.android.afw.GoogleForWorkSettings;
import com.me.mdm.server.apps.multiversion.AppVersionDBUtil;
import com.me.mdm.server.profiles.ProfileFacade;

import java.util.ArrayList;
import java.util.Iterator;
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

    /**
     * The methods log failures here before answering COM0004.
     */
    private static final Logger LOGGER = Logger.getLogger("MDMAppMgmtLogger");

    /**
     * Refuses (COM0008) an app that is not one of the customer's.
     */
    public void validateIfAppFound(Long packageId, Long customerId) throws APIHTTPException {
        boolean found;
        try {
            // One lookup uses both the package id and the customer id, so an app that exists for
            // another customer is reported as not found, just like an unknown id.
            found = !DataAccess.get("MdPackage", new Criteria(Column.getColumn("MdPackage", "PACKAGE_ID"), packageId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("MdPackage", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL))).isEmpty();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while validating app " + packageId, ex);
            // A failing lookup answers COM0004, so a database error is never mistaken for a
            // missing app.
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
            // Same check as validateIfAppFound, on AppReleaseLabel: a label of another customer
            // counts as not found.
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
        // customer_id must be in the filters; getFilters never returns null, so getLong throws
        // when the key is missing.
        Long customerId = getFilters(request).getLong("customer_id");
        JSONObject status = new JSONObject();
        status.put("pfw_configured", GoogleForWorkSettings.isAFWSettingsConfigured(customerId));
        // Volume purchasing counts as configured when at least one MdBusinessStoreToVppRel row has
        // a BUSINESSSTORE_ID that is a Resource of the customer; the join to Resource supplies the
        // customer.
        SelectQuery query = new SelectQueryImpl(Table.getTable("MdBusinessStoreToVppRel"));
        query.addJoin(new Join("MdBusinessStoreToVppRel", "Resource", new String[]{"BUSINESSSTORE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("MdBusinessStoreToVppRel", "*"));
        query.setCriteria(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
        // There is no COM0004 mapping here: a failing query reaches the caller as the raw
        // exception.
        status.put("vpp_configured", !DataAccess.get(query).isEmpty());
        return status;
    }

    /**
     * Shared body of getHigherVersionApps and getLowerVersionApps; higher chooses which side of
     * the comparison the label's version takes. Example: versions 1.0 in label A, 2.0 in label B
     * and 3.0 in label C, with label_id B, give [3.0] when higher and [1.0] when lower. A version
     * equal to the label's, including the label's own, is in neither list.
     */
    private JSONObject getVersionsComparedToLabel(JSONObject request, boolean higher) throws APIHTTPException {
        JSONObject filters = getFilters(request);
        // msg_header must be present, since getJSONObject throws without it; a missing
        // resource_identifier or app_id answers COM0005.
        JSONObject resource = request.getJSONObject("msg_header").optJSONObject("resource_identifier");
        if (resource == null || !resource.has("app_id")) {
            throw new APIHTTPException("COM0005", new Object[]{"app_id"});
        }
        if (!filters.has("label_id")) {
            throw new APIHTTPException("COM0005", new Object[]{"label_id"});
        }
        Long packageId = resource.getLong("app_id");
        Long labelId = filters.getLong("label_id");
        // customer_id is optional here: optLong gives 0 when it is absent, and both checks then
        // run with 0.
        Long customerId = filters.optLong("customer_id");
        // Both ownership checks run before any version is read.
        validateIfAppFound(packageId, customerId);
        validateIfReleaseLabelFound(labelId, customerId);
        try {
            List<JSONObject> versions = AppVersionDBUtil.getAppVersions(packageId);
            String labelVersion = null;
            // Finds the label's version; if several versions carry the label, the last one in the
            // list wins.
            for (JSONObject version : versions) {
                if (labelId.equals(version.optLong("release_label_id"))) {
                    labelVersion = version.optString("app_version");
                }
            }
            // The app and the label both exist, but the app has no version in that label.
            if (labelVersion == null) {
                throw new APIHTTPException("COM0008", new Object[]{"app_id - " + packageId + " in label_id - " + labelId});
            }
            IOSAppVersionChecker checker = new IOSAppVersionChecker();
            List<JSONObject> selected = new ArrayList<>();
            for (JSONObject version : versions) {
                String appVersion = version.optString("app_version");
                // The label's version is the right operand when looking higher and the left
                // operand when looking lower, so one strict greater-than test serves both
                // directions.
                if (higher ? checker.isVersionNumberGreater(appVersion, labelVersion) : checker.isVersionNumberGreater(labelVersion, appVersion)) {
                    selected.add(version);
                }
            }
            // Sorts descending by isVersionNumberGreater: -1 puts a before b when a is greater.
            // Versions where neither is greater compare equal and keep their list order, since
            // List.sort is stable.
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

    /**
     * Never returns null: a missing msg_header or filters gives an empty object, so callers can
     * use has and opt directly.
     */
    private JSONObject getFilters(JSONObject request) {
        JSONObject header = request.optJSONObject("msg_header");
        JSONObject filters = header == null ? null : header.optJSONObject("filters");
        return filters == null ? new JSONObject() : filters;
    }

    /** PROFILE_TYPE of the profile that distributes an app. */
    private static final int APP_PROFILE_TYPE = 2;

    /**
     * Adds an app to the request's customer's (filters.customer_id) app repository from the
     * request's msg_body (keys in either case): app_name, bundle_identifier (or identifier),
     * platform_type, app_version, app_name_short_version, app_type (the package type; 2, an
     * enterprise app, when absent), its file (app_file, an uploaded file id, or app_file_loc) and
     * its configuration form (app_config_template.APP_CONFIG_FORM). The app gets its package, app
     * group, first version and the app profile (PROFILE_TYPE 2) that distributes it, in the
     * release label label_id (filters) or else the customer's approved one (AppVersionDBUtil's
     * rule: its oldest label; none when it has none). COM0005 without name, identifier or
     * platform, COM0009 when the customer has the app already. Answers app_id (the package),
     * app_group_id, app_version_id (the version's APP_ID), collection_id, profile_id and
     * release_label_id.
     */
    public JSONObject addApp(JSONObject request) throws APIHTTPException {
        JSONObject body = getBody(request);
        Long customerId = getCustomerId(request, body);
        // bundle_identifier wins over identifier, each looked up in lower then upper case.
        // identifier is cast, so it is expected as a string; bundle_identifier may be any value
        // and goes through its string form.
        String identifier = opt(body, "bundle_identifier") != null ? String.valueOf(opt(body, "bundle_identifier")) : (String) opt(body, "identifier");
        Object platform = opt(body, "platform_type");
        if (opt(body, "app_name") == null || identifier == null || platform == null) {
            throw new APIHTTPException("COM0005", new Object[]{"app_name, bundle_identifier, platform_type"});
        }
        // platform_type may come as a number or a numeric string; both are parsed from their
        // string form.
        int platformType = Integer.parseInt(String.valueOf(platform));
        // getPackageId answers -1 when the customer has no package with this identifier on this
        // platform; any other value means the app exists, so adding it again is refused.
        if (AppsUtil.getInstance().getPackageId(identifier, platformType, customerId) != -1L) {
            throw new APIHTTPException("COM0009");
        }
        try {
            // All five rows go into one DataObject and are written by the single DataAccess.add
            // below; the link rows take their keys from the package, group and profile rows of the
            // same object.
            DataObject dataObject = new WritableDataObject();
            Row packageRow = new Row("MdPackage");
            packageRow.set("CUSTOMER_ID", customerId);
            packageRow.set("PLATFORM_TYPE", platformType);
            dataObject.addRow(packageRow);
            Row groupRow = new Row("MdAppGroupDetails");
            groupRow.set("CUSTOMER_ID", customerId);
            groupRow.set("GROUP_DISPLAY_NAME", String.valueOf(opt(body, "app_name")));
            groupRow.set("IDENTIFIER", identifier);
            groupRow.set("PLATFORM_TYPE", platformType);
            dataObject.addRow(groupRow);
            Row packageToGroup = new Row("MdPackageToAppGroup");
            packageToGroup.set("PACKAGE_ID", packageRow.get("PACKAGE_ID"));
            packageToGroup.set("APP_GROUP_ID", groupRow.get("APP_GROUP_ID"));
            // Package type precedence is app_type, then package_type, then 2. Example: a body with
            // APP_TYPE "3" and no app_type gives 3 through opt's upper-case lookup.
            packageToGroup.set("PACKAGE_TYPE", opt(body, "app_type") != null ? Integer.valueOf(String.valueOf(opt(body, "app_type"))) : opt(body, "package_type") != null ? Integer.valueOf(String.valueOf(opt(body, "package_type"))) : 2);
            packageToGroup.set("IS_PURCHASED_FROM_PORTAL", Boolean.FALSE);
            dataObject.addRow(packageToGroup);
            Row profileRow = new Row("Profile");
            profileRow.set("PROFILE_NAME", String.valueOf(opt(body, "app_name")));
            profileRow.set("PROFILE_TYPE", APP_PROFILE_TYPE);
            profileRow.set("PLATFORM_TYPE", platformType);
            profileRow.set("IS_MOVED_TO_TRASH", Boolean.FALSE);
            // user_id is optional; opt on the filters gives null when it is absent.
            profileRow.set("LAST_MODIFIED_BY", getFilters(request).opt("user_id"));
            dataObject.addRow(profileRow);
            Row profileCustomer = new Row("ProfileToCustomerRel");
            profileCustomer.set("PROFILE_ID", profileRow.get("PROFILE_ID"));
            profileCustomer.set("CUSTOMER_ID", customerId);
            dataObject.addRow(profileCustomer);
            // The keys passed on to addAppVersion and used by the rollback are read from the rows
            // after this add.
            DataAccess.add(dataObject);
            try {
                return addAppVersion(request, body, customerId, (Long) packageRow.get("PACKAGE_ID"), (Long) groupRow.get("APP_GROUP_ID"), (Long) profileRow.get("PROFILE_ID"));
            } catch (Exception ex) {
                DataAccess.delete("MdPackageToAppGroup", new Criteria(Column.getColumn("MdPackageToAppGroup", "PACKAGE_ID"), packageRow.get("PACKAGE_ID"), QueryConstants.EQUAL));
                DataAccess.delete("ProfileToCustomerRel", new Criteria(Column.getColumn("ProfileToCustomerRel", "PROFILE_ID"), profileRow.get("PROFILE_ID"), QueryConstants.EQUAL));
                DataAccess.delete("Profile", new Criteria(Column.getColumn("Profile", "PROFILE_ID"), profileRow.get("PROFILE_ID"), QueryConstants.EQUAL));
                DataAccess.delete("MdAppGroupDetails", new Criteria(Column.getColumn("MdAppGroupDetails", "APP_GROUP_ID"), groupRow.get("APP_GROUP_ID"), QueryConstants.EQUAL));
                DataAccess.delete("MdPackage", new Criteria(Column.getColumn("MdPackage", "PACKAGE_ID"), packageRow.get("PACKAGE_ID"), QueryConstants.EQUAL));
                throw ex;
            }
        } catch (APIHTTPException ex) {
            throw ex;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while adding the app " + identifier, ex);
            throw new APIHTTPException("COM0004");
        }
    }

    /**
     * Adds a new version of the customer's app (resource or filters app_id, the package; COM0008
     * when it is not the customer's) from the request's msg_body as addApp reads it: the
     * version takes the place of the one the release label (label_id, or the approved one) had
     * and becomes the current collection of the app's profile. Answers as addApp.
     */
    public JSONObject updateApp(JSONObject request) throws APIHTTPException {
        JSONObject body = getBody(request);
        Long customerId = getCustomerId(request, body);
        // app_id comes from resource_identifier, else from the filters; it is -1 when neither has
        // it, and validateIfAppFound then checks it like any other id.
        JSONObject resource = request.optJSONObject("msg_header") == null ? null : request.getJSONObject("msg_header").optJSONObject("resource_identifier");
        Long packageId = resource != null && resource.has("app_id") ? resource.getLong("app_id") : getFilters(request).optLong("app_id", -1L);
        validateIfAppFound(packageId, customerId);
        try {
            // The LEFT JOINs keep the package row even when its app group has no collection or the
            // collection has no profile; the check below turns a missing profile into COM0008.
            SelectQuery query = new SelectQueryImpl(Table.getTable("MdPackageToAppGroup"));
            query.addJoin(new Join("MdPackageToAppGroup", "AppGroupToCollection", new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("AppGroupToCollection", "ProfileToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.LEFT_JOIN));
            query.addSelectColumn(Column.getColumn("MdPackageToAppGroup", "*"));
            query.addSelectColumn(Column.getColumn("AppGroupToCollection", "*"));
            query.addSelectColumn(Column.getColumn("ProfileToCollection", "*"));
            query.setCriteria(new Criteria(Column.getColumn("MdPackageToAppGroup", "PACKAGE_ID"), packageId, QueryConstants.EQUAL));
            DataObject dataObject = DataAccess.get(query);
            // The first MdPackageToAppGroup value and the first ProfileToCollection row are taken;
            // with several collections in different labels, whichever row comes first supplies the
            // profile.
            Long appGroupId = (Long) dataObject.getFirstValue("MdPackageToAppGroup", "APP_GROUP_ID");
            Row profileRow = dataObject.getRow("ProfileToCollection");
            if (profileRow == null) {
                throw new APIHTTPException("COM0008", new Object[]{"app_id - " + packageId});
            }
            return addAppVersion(request, body, customerId, packageId, appGroupId, (Long) profileRow.get("PROFILE_ID"));
        } catch (APIHTTPException ex) {
            throw ex;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while updating the app " + packageId, ex);
            throw new APIHTTPException("COM0004");
        }
    }

    /**
     * The version of the body as the app group's version in the release label: its app
     * (MdAppDetails), collection, file and configuration form; the collection is the app
     * profile's current one.
     */
    private JSONObject addAppVersion(JSONObject request, JSONObject body, Long customerId, Long packageId, Long appGroupId, Long profileId) throws Exception {
        // label_id from the filters wins; otherwise the approved label is used, which is null when
        // the customer has no label at all.
        Long labelId = getFilters(request).has("label_id") ? getFilters(request).getLong("label_id") : getApprovedLabel(customerId);
        // app_file_loc is used as given; an uploaded app_file, when present, replaces it with the
        // stored file's path, and an unknown upload id answers COM0008.
        String fileLocation = opt(body, "app_file_loc") == null ? null : String.valueOf(opt(body, "app_file_loc"));
        if (opt(body, "app_file") != null) {
            JSONObject file = FileUploadManager.getFileDetails(Long.valueOf(String.valueOf(opt(body, "app_file"))), customerId);
            if (file == null || !file.has("file_path")) {
                throw new APIHTTPException("COM0008", new Object[]{"app_file - " + opt(body, "app_file")});
            }
            fileLocation = file.getString("file_path");
        }
        // Removes the group's current link to this label so the label ends up holding only the new
        // version of this group. With no label nothing is deleted, and the new link carries a null
        // label.
        if (labelId != null) {
            DataAccess.delete("AppGroupToCollection", new Criteria(Column.getColumn("AppGroupToCollection", "APP_GROUP_ID"), appGroupId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("AppGroupToCollection", "RELEASE_LABEL_ID"), labelId, QueryConstants.EQUAL)));
        }
        // One timestamp serves as both the collection's creation time and its modification time.
        long now = System.currentTimeMillis();
        DataObject dataObject = new WritableDataObject();
        Row appRow = new Row("MdAppDetails");
        // A missing app_name, app_version or app_name_short_version is stored as null; an update
        // body without app_name also gives the collection a null name.
        appRow.set("APP_NAME", opt(body, "app_name") == null ? null : String.valueOf(opt(body, "app_name")));
        appRow.set("APP_VERSION", opt(body, "app_version") == null ? null : String.valueOf(opt(body, "app_version")));
        appRow.set("APP_NAME_SHORT_VERSION", opt(body, "app_name_short_version") == null ? null : String.valueOf(opt(body, "app_name_short_version")));
        // Identifier and platform are copied from the app group and package rows, not the body, so
        // an update keeps the app's own values.
        appRow.set("IDENTIFIER", DataAccess.get("MdAppGroupDetails", new Criteria(Column.getColumn("MdAppGroupDetails", "APP_GROUP_ID"), appGroupId, QueryConstants.EQUAL)).getFirstValue("MdAppGroupDetails", "IDENTIFIER"));
        appRow.set("PLATFORM_TYPE", DataAccess.get("MdPackage", new Criteria(Column.getColumn("MdPackage", "PACKAGE_ID"), packageId, QueryConstants.EQUAL)).getFirstValue("MdPackage", "PLATFORM_TYPE"));
        dataObject.addRow(appRow);
        Row appToGroup = new Row("MdAppToGroupRel");
        appToGroup.set("APP_ID", appRow.get("APP_ID"));
        appToGroup.set("APP_GROUP_ID", appGroupId);
        dataObject.addRow(appToGroup);
        Row collection = new Row("Collection");
        collection.set("COLLECTION_NAME", appRow.get("APP_NAME"));
        collection.set("CREATION_TIME", now);
        collection.set("MODIFIED_TIME", now);
        dataObject.addRow(collection);
        Row groupToCollection = new Row("AppGroupToCollection");
        groupToCollection.set("APP_GROUP_ID", appGroupId);
        groupToCollection.set("COLLECTION_ID", collection.get("COLLECTION_ID"));
        groupToCollection.set("RELEASE_LABEL_ID", labelId);
        dataObject.addRow(groupToCollection);
        Row appToCollection = new Row("MdAppToCollection");
        appToCollection.set("APP_ID", appRow.get("APP_ID"));
        appToCollection.set("COLLECTION_ID", collection.get("COLLECTION_ID"));
        dataObject.addRow(appToCollection);
        // Ties the package, group, new app and its file location together; the location is null
        // when neither app_file nor app_file_loc was given.
        Row appData = new Row("MdPackageToAppData");
        appData.set("PACKAGE_ID", packageId);
        appData.set("APP_GROUP_ID", appGroupId);
        appData.set("APP_ID", appRow.get("APP_ID"));
        appData.set("APP_FILE_LOC", fileLocation);
        dataObject.addRow(appData);
        Object template = opt(body, "app_config_template");
        // The template is parsed from its string form, so it may arrive as a JSON object or as
        // JSON text. A row is written only when it has APP_CONFIG_FORM, which is stored as text.
        JSONObject templateJSON = template == null ? null : new JSONObject(String.valueOf(template));
        if (templateJSON != null && templateJSON.has("APP_CONFIG_FORM")) {
            Row templateRow = new Row("ManagedAppConfiguration");
            templateRow.set("APP_ID", appRow.get("APP_ID"));
            templateRow.set("APP_CONFIG_FORM", templateJSON.get("APP_CONFIG_FORM").toString());
            dataObject.addRow(templateRow);
        }
        // The rows built so far are passed, with the profile, to
        // ProfileFacade.addRecentProfileCollection, whose result is answered as collection_id.
        Long collectionId = ProfileFacade.addRecentProfileCollection(dataObject, profileId, customerId);

        JSONObject response = new JSONObject();
        response.put("app_id", packageId);
        response.put("app_group_id", appGroupId);
        response.put("app_version_id", appRow.get("APP_ID"));
        response.put("collection_id", collectionId);
        response.put("profile_id", profileId);
        // release_label_id is left out of the answer when no label was used.
        if (labelId != null) {
            response.put("release_label_id", labelId);
        }
        LOGGER.log(Level.INFO, "App version {0} of package {1} added in collection {2}", new Object[]{appRow.get("APP_VERSION"), packageId, collectionId});
        return response;
    }

    /**
     * The customer's approved release label: its oldest (lowest RELEASE_LABEL_ID); null when it
     * has none.
     */
    private Long getApprovedLabel(Long customerId) throws Exception {
        Long labelId = null;
        Iterator<Row> rows = DataAccess.get("AppReleaseLabel", new Criteria(Column.getColumn("AppReleaseLabel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)).getRows("AppReleaseLabel");
        while (rows.hasNext()) {
            Long id = (Long) rows.next().get("RELEASE_LABEL_ID");
            // Keeps the smallest id. Example: labels 7, 3 and 12 give 3, and no rows leave null.
            if (labelId == null || id < labelId) {
                labelId = id;
            }
        }
        return labelId;
    }

    private JSONObject getBody(JSONObject request) throws APIHTTPException {
        JSONObject body = request.optJSONObject("msg_body");
        // A request without msg_body answers COM0006 before anything else is read.
        if (body == null) {
            throw new APIHTTPException("COM0006");
        }
        return body;
    }

    private Long getCustomerId(JSONObject request, JSONObject body) throws APIHTTPException {
        // The filters' customer_id takes precedence over the body's. The body's value goes through
        // its string form, so 42 and "42" give the same id.
        if (getFilters(request).has("customer_id")) {
            return getFilters(request).getLong("customer_id");
        }
        Object customer = opt(body, "customer_id");
        if (customer == null) {
            throw new APIHTTPException("COM0005", new Object[]{"customer_id"});
        }
        return Long.valueOf(String.valueOf(customer));
    }

    /**
     * The body's value of the key, given in lower or upper case; null when absent.
     */
    private Object opt(JSONObject body, String key) {
        Object value = body.opt(key);
        if (value == null) {
            // The upper-case key is built with the English locale, so the lookup does not depend
            // on the server's locale; for example, app_name is retried as APP_NAME. Keys in mixed
            // case are not found.
            value = body.opt(key.toUpperCase(java.util.Locale.ENGLISH));
        }
        // An explicit JSON null counts as absent, so callers only need to check for null.
        return value == JSONObject.NULL ? null : value;
    }
}
