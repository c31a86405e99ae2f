package com.adventnet.sym.server.mdm.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Profile lookups: a profile's platform (Profile.PLATFORM_TYPE) and the groups it is assigned to
 * (RecentProfileForGroup rows not marked for delete, named by the group's Resource NAME).
 */
public class ProfileUtil
{
    private static ProfileUtil profileUtil = null;

    /**
     * The payloads (by config id) that are offered only while a feature parameter allows them, with
     * that parameter; filled by loadAllowedPayloads when the util is made.
     */
    protected final Map<Integer, String> allowedPayloads = new HashMap<Integer, String>();

    public ProfileUtil()
    {
        loadAllowedPayloads();
    }

    /** Adds the payloads that a feature parameter allows; none in the base product. */
    protected void loadAllowedPayloads()
    {
    }

    public static synchronized ProfileUtil getInstance()
    {
        if (profileUtil == null) {
            profileUtil = new ProfileUtil();
        }
        return profileUtil;
    }

    /** The PLATFORM_TYPE of the profile; -1 when there is no such profile. */
    public int getPlatformType(Long profileId) throws DataAccessException
    {
        DataObject profileDO = DataAccess.get("Profile", new Criteria(Column.getColumn("Profile", "PROFILE_ID"), profileId, QueryConstants.EQUAL));
        if (profileDO.isEmpty()) {
            return -1;
        }
        Object platformType = profileDO.getFirstValue("Profile", "PLATFORM_TYPE");
        return platformType == null ? -1 : ((Number) platformType).intValue();
    }

    /** Group id to group name for every group the profile is currently assigned to. */
    public Map<Long, String> getGroupsAssignedForProfile(Long profileId) throws DataAccessException
    {
        Map<Long, String> groups = new HashMap<Long, String>();
        SelectQuery query = new SelectQueryImpl(Table.getTable("RecentProfileForGroup"));
        query.addJoin(new Join("RecentProfileForGroup", "Resource", new String[] { "GROUP_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
        query.addSelectColumn(Column.getColumn("Resource", "NAME"));
        query.setCriteria(new Criteria(Column.getColumn("RecentProfileForGroup", "PROFILE_ID"), profileId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("RecentProfileForGroup", "MARKED_FOR_DELETE"), Boolean.FALSE, QueryConstants.EQUAL)));
        DataObject groupDO = DataAccess.get(query);
        Iterator rows = groupDO.getRows("Resource");
        while (rows.hasNext()) {
            Row groupRow = (Row) rows.next();
            groups.put((Long) groupRow.get("RESOURCE_ID"), (String) groupRow.get("NAME"));
        }
        return groups;
    }
    /** The groups (distinct ids) the profiles are currently assigned to. */
    public java.util.List<Long> getGroupsWithAssociatedProfileIds(java.util.List<Long> profileIds) throws DataAccessException
    {
        java.util.List<Long> groupIds = new java.util.ArrayList<Long>();
        DataObject groupDO = DataAccess.get("RecentProfileForGroup", new Criteria(Column.getColumn("RecentProfileForGroup", "PROFILE_ID"), profileIds.toArray(), QueryConstants.IN)
                .and(new Criteria(Column.getColumn("RecentProfileForGroup", "MARKED_FOR_DELETE"), Boolean.FALSE, QueryConstants.EQUAL)));
        Iterator rows = groupDO.getRows("RecentProfileForGroup");
        while (rows.hasNext()) {
            Long groupId = (Long) ((Row) rows.next()).get("GROUP_ID");
            if (!groupIds.contains(groupId)) {
                groupIds.add(groupId);
            }
        }
        return groupIds;
    }

    /**
     * The user the profile is associated with: the user who last modified it (Profile.LAST_MODIFIED_BY,
     * the one user column a profile row carries), as {"UserID": id}; empty when the profile has none.
     */
    public org.json.JSONObject getAssociatedUserForProfile(Long profileId) throws Exception
    {
        org.json.JSONObject associatedUser = new org.json.JSONObject();
        DataObject profileDO = DataAccess.get("Profile", new Criteria(Column.getColumn("Profile", "PROFILE_ID"), profileId, QueryConstants.EQUAL));
        if (!profileDO.isEmpty()) {
            Object userId = profileDO.getFirstValue("Profile", "LAST_MODIFIED_BY");
            if (userId != null) {
                associatedUser.put("UserID", ((Number) userId).longValue());
            }
        }
        return associatedUser;
    }

    /** The name with the characters that a file name cannot hold (\\ / : * ? " < > |) replaced by "_". */
    public String replaceSplCharsInProfileName(String profileName)
    {
        return profileName == null ? null : profileName.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    /**
     * Folder of a custom profile's files: mdm/profiles/{customer}/{profile type folder}/{config data
     * item}, relative to the server home, or absolute (under server.home) when asked.
     */
    public String getCustomProfileFullPath(Long customerId, String folderName, Long configDataItemId, boolean absolute)
    {
        String relative = "mdm" + java.io.File.separator + "profiles" + java.io.File.separator + customerId + java.io.File.separator + folderName
                + java.io.File.separator + configDataItemId;
        return absolute ? System.getProperty("server.home", ".") + java.io.File.separator + relative : relative;
    }

    /**
     * The customer's profile repository folder (customer data folder/{customer}/profiles), where
     * the collections' profile files and shared profile data such as fonts are kept.
     */
    public String getProfileRepoDataDir(Long customerId)
    {
        return com.me.mdm.server.factory.MDMApiFactoryProvider.getMDMUtilAPI().getCustomerDataParentPath() + java.io.File.separator
                + customerId + java.io.File.separator + "profiles";
    }

    /**
     * The command that applies (action 1) or removes (action 2) a profile of the type: data
     * profiles (8) and app configurations (10) have their own commands, the others
     * InstallProfile / RemoveProfile.
     */
    public String getProfileCommand(int profileType, int action)
    {
        String suffix;
        switch (profileType) {
            case 8:
                suffix = "DataProfile";
                break;
            case 10:
                suffix = "ApplicationConfiguration";
                break;
            default:
                suffix = "Profile";
        }
        return (action == 2 ? "Remove" : "Install") + suffix;
    }

    /**
     * Folder of a collection's policy files of one kind (e.g. "ringtone"):
     * {customer profile repository}/{collection}/{kind}, absolute.
     */
    public static String getMDMPolicyFolderPath(Long collectionId, String kind) throws DataAccessException
    {
        return com.me.mdm.server.factory.MDMApiFactoryProvider.getMDMUtilAPI().getCustomerDataParentPath() + java.io.File.separator
                + getMDMPolicyFileDBPath(collectionId, kind);
    }

    /**
     * The same folder as getMDMPolicyFolderPath, as it is stored in the policy's data: relative to
     * the customer data folder ({customer}/profiles/{collection}/{kind}), the form deleteProfileFile takes.
     */
    public static String getMDMPolicyFileDBPath(Long collectionId, String kind) throws DataAccessException
    {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ProfileToCollection"));
        query.addJoin(new Join("ProfileToCollection", "ProfileToCustomerRel", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("ProfileToCustomerRel", "*"));
        query.addSelectColumn(Column.getColumn("ProfileToCollection", "*"));
        query.setCriteria(new Criteria(Column.getColumn("ProfileToCollection", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
        DataObject dataObject = DataAccess.get(query);
        if (dataObject.isEmpty()) {
            throw new DataAccessException("No profile found for the collection " + collectionId);
        }
        Long customerId = (Long) dataObject.getFirstValue("ProfileToCustomerRel", "CUSTOMER_ID");
        return customerId + java.io.File.separator + "profiles" + java.io.File.separator + collectionId + java.io.File.separator + kind;
    }

    /**
     * Copies an uploaded file into a policy folder (made when missing) under the given name; false
     * when the copy fails.
     */
    public boolean uploadProfileFile(String sourceFilePath, String folderPath, String fileName)
    {
        com.me.devicemanagement.framework.server.fileaccess.FileAccessAPI fileAccess = com.me.devicemanagement.framework.server.factory.ApiFactoryProvider.getFileAccessAPI();
        if (!fileAccess.isDirectory(folderPath)) {
            fileAccess.createDirectory(folderPath);
        }
        return fileAccess.copyFile(sourceFilePath, folderPath + java.io.File.separator + fileName);
    }

    /** Deletes a profile's file (a path under the customer data folder, or absolute). */
    public boolean deleteProfileFile(String filePath) throws java.io.IOException
    {
        java.io.File file = new java.io.File(filePath);
        if (!file.isAbsolute()) {
            filePath = com.me.mdm.server.factory.MDMApiFactoryProvider.getMDMUtilAPI().getCustomerDataParentPath() + java.io.File.separator + filePath;
        }
        return com.me.devicemanagement.framework.server.factory.ApiFactoryProvider.getFileAccessAPI().deleteFile(filePath);
    }

    /**
     * The Android collections by the scope of their profile (Profile.SCOPE, 0 when unset): 0 the
     * profiles for devices managed through the product's agent, 3 those for Google-managed devices.
     */
    public java.util.Map<Integer, java.util.List<Long>> getCollnIdsBasedOnScopeForAndroid(java.util.List collectionIds) throws DataAccessException
    {
        java.util.Map<Integer, java.util.List<Long>> byScope = new java.util.HashMap<Integer, java.util.List<Long>>();
        if (collectionIds == null || collectionIds.isEmpty()) {
            return byScope;
        }
        com.adventnet.ds.query.SelectQuery query = new com.adventnet.ds.query.SelectQueryImpl(com.adventnet.ds.query.Table.getTable("ProfileToCollection"));
        query.addJoin(new com.adventnet.ds.query.Join("ProfileToCollection", "Profile", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, com.adventnet.ds.query.Join.INNER_JOIN));
        query.addSelectColumn(com.adventnet.ds.query.Column.getColumn("ProfileToCollection", "*"));
        query.addSelectColumn(com.adventnet.ds.query.Column.getColumn("Profile", "PROFILE_ID"));
        query.addSelectColumn(com.adventnet.ds.query.Column.getColumn("Profile", "SCOPE"));
        query.setCriteria(new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("ProfileToCollection", "COLLECTION_ID"), collectionIds.toArray(), QueryConstants.IN));
        DataObject dataObject = com.adventnet.sym.server.mdm.util.MDMUtil.getPersistence().get(query);
        java.util.Map<Long, Integer> profileScope = new java.util.HashMap<Long, Integer>();
        java.util.Iterator profiles = dataObject.getRows("Profile");
        while (profiles.hasNext()) {
            com.adventnet.persistence.Row profile = (com.adventnet.persistence.Row) profiles.next();
            Object scope = profile.get("SCOPE");
            profileScope.put((Long) profile.get("PROFILE_ID"), scope == null ? 0 : ((Number) scope).intValue());
        }
        java.util.Iterator rows = dataObject.getRows("ProfileToCollection");
        while (rows.hasNext()) {
            com.adventnet.persistence.Row row = (com.adventnet.persistence.Row) rows.next();
            Integer scope = profileScope.getOrDefault((Long) row.get("PROFILE_ID"), 0);
            byScope.computeIfAbsent(scope, key -> new java.util.ArrayList<Long>()).add((Long) row.get("COLLECTION_ID"));
        }
        return byScope;
    }
}
