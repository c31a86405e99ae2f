/*
 * Pulls Chrome policy schemas page by page from the Google Chrome Policy API and stores them as
 * per-category JSON array files, one directory per profile scope, while recording each category as
 * a template row linked to the customer. initialize must run first to set the context, business
 * store id and customer id. sync then marks the sync in progress, loads the exclusion list and the
 * customer's existing template rows, and loops over pages. On each page it filters the schemas,
 * groups them into per-scope category maps, writes or appends the files, updates the in-memory
 * rows and clears the maps. The rows are persisted once, after the last page, and the status is
 * set to Completed.
 */
package com.me.mdm.chrome.agent.templatesSync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.util.MDMStringUtils;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.google.chromepolicy.v1.model.GoogleChromePolicyVersionsV1ListPolicySchemasResponse;
import com.google.chromepolicy.v1.model.GoogleChromePolicyVersionsV1PolicySchema;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.webclient.common.FileUploadUtil;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.chrome.agent.Context;
import com.me.mdm.chrome.agent.GoogleChromeAPIWrapper;
import com.me.mdm.chrome.agent.UserContext;
import com.me.mdm.chrome.agent.enrollment.ChromeEnrollmentUtil;
import com.me.mdm.core.security.MDMSecurityException;
import com.me.mdm.files.FileFacade;
import com.me.mdm.server.factory.MDMApiFactoryProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.apache.tika.io.FilenameUtils;
import org.json.JSONObject;

public class ChromeTemplatesSyncHandler {
    private static Logger logger = Logger.getLogger("MDMChromeAgentLogger");

    //  HashSet to maintain the processed categories. Used to get the category Json Arrays in the file.
    private HashSet<String> categoryWiseDevice = new HashSet<String>();
    private HashSet<String> categoryWiseUser = new HashSet<String>();
    private HashSet<String> categoryWiseKIOSK = new HashSet<String>();
    private HashSet<String> categoryWiseManagedGuest = new HashSet<String>();

    //  Category-wise policy schema contents of the current page, per profile scope
    private HashMap<String, StringBuilder> kioskCategory = new HashMap<String, StringBuilder>();
    private HashMap<String, StringBuilder> managedGuestCategory = new HashMap<String, StringBuilder>();
    private HashMap<String, StringBuilder> deviceCategory = new HashMap<String, StringBuilder>();
    private HashMap<String, StringBuilder> userCategory = new HashMap<String, StringBuilder>();

    /**
     * Holds lowercased exclusion entries read from the configuration file. Entries that match only
     * a schema name are removed after their first hit, so the list can shrink during a sync.
     */
    private List<String> blacklistedschemas = new LinkedList<String>();
    /**
     * Working set of this customer's ChromeProfileTemplate and TemplatesToCustomerMapping rows.
     * Rows are added or changed here on every page, but the database sees them only at the single
     * update after the paging loop.
     */
    private DataObject existingTemplateDetailsDO = null;
    /**
     * Null for the first request, then set from each response. An empty or null token ends the
     * paging loop.
     */
    private String nextPageToken = null;
    private Long businessStoreId = null;
    private Long customerId = null;
    private Context context = null;

    /**
     * Values are read through toString, so the JSON may hold the ids either as numbers or as
     * numeric strings. Returns this so a caller can chain sync directly after it.
     */
    public ChromeTemplatesSyncHandler initialize(JSONObject jsonobject) throws Exception {
        this.context = new UserContext(null, jsonobject);
        this.businessStoreId = Long.parseLong(jsonobject.get("BUSINESSSTORE_ID").toString());
        this.customerId = Long.parseLong(jsonobject.get("CUSTOMER_ID").toString());
        return this;
    }


    /**
     * If any step throws, the exception is logged and rethrown before the persistence update and
     * the Completed status. Files already written for earlier pages remain on disk.
     */
    public void sync() throws Exception {

        try {
            ChromeEnrollmentUtil.getInstance().addOrUpdateChromeIntegrationSyncStatus(businessStoreId,customerId,"ChromeTemplateSync","InProgress",null,null,null);

            loadBlacklistedPolicySchema(blacklistedschemas);
            loadExistingTemplateDetailsDataObject();
            // A do-while loop, so at least one page is always requested, even when no token exists
            // yet.
            do{
                GoogleChromePolicyVersionsV1ListPolicySchemasResponse resp = GoogleChromeAPIWrapper.getEnterprisepolicySchema(context,nextPageToken);
                processPolicySchemasToMap(resp.getPolicySchemas());
                // Files are written before the maps are cleared. Later pages append to files
                // written earlier in the same run, so each page contributes its own slice of every
                // category.
                writePolicySchemasToFiles();
                nextPageToken = resp.getNextPageToken();
                // Only the content maps are emptied. The categoryWise sets keep their titles
                // across pages, and writeCategoryWiseDataToFile relies on them to choose append
                // over overwrite.
                clearAllCategoryMap();
            } while((nextPageToken != null) && (!nextPageToken.isEmpty()));
            
            MDMUtil.getPersistence().update(existingTemplateDetailsDO);
            ChromeEnrollmentUtil.getInstance().addOrUpdateChromeIntegrationSyncStatus(businessStoreId,customerId,"ChromeTemplateSync","Completed",null,null,System.currentTimeMillis());
            
        } catch (Exception e) {
            logger.log(Level.SEVERE,"exception in chrome template sync {0}",e);
            throw e;
        }
    }

    private void processPolicySchemasToMap(List<GoogleChromePolicyVersionsV1PolicySchema> policySchemaList) {

        for (GoogleChromePolicyVersionsV1PolicySchema policySchema : policySchemaList) {

            if(!checkPolicySchemaInBlacklist(policySchema))
            {
                // When no scope matches, electCategoryMap returns a new map that no field refers
                // to, so the schema is silently dropped.
                HashMap categoryMap = electCategoryMap(policySchema);
                addPolicySchemaToHashmap(policySchema,categoryMap);

            }

        }
    }

    private Boolean checkPolicySchemaInBlacklist(GoogleChromePolicyVersionsV1PolicySchema policySchema) {

        String policySchemaName = policySchema.getSchemaName();
        String categoryTitle = policySchema.getCategoryTitle();
        String apiLifeCycleStage = policySchema.getPolicyApiLifecycle().getPolicyApiLifecycleStage();

        // Deprecated schemas are excluded before the list is consulted, whatever the list
        // contains.
        if(apiLifeCycleStage.equals("API_DEPRECATED"))
        {
            return true;
        }
         Iterator<String> iter = blacklistedschemas.iterator();


        while (iter.hasNext()) {
            String str = iter.next();

            // Entries were lowercased at load and are compared, ignoring case, with the schema
            // name and its category title. An entry matching a category title is kept, so it
            // excludes every schema of that category; one matching only a schema name is removed.
            if (str.equalsIgnoreCase(policySchemaName) || (str.equalsIgnoreCase(categoryTitle) )) {
                if (!str.equalsIgnoreCase(categoryTitle)) {
                    iter.remove();
                }
                return true;
            }
        }



        return false;
    }

    /**
     * The checks run in order and the first match wins. Only "kiosk" is matched
     * case-insensitively, so a name containing both "kiosk" and "chrome.devices" goes to the kiosk
     * map. Network schemas are split by whether the name also contains "devices" or "users"; a
     * network schema matching neither is dropped.
     */
    private HashMap electCategoryMap(GoogleChromePolicyVersionsV1PolicySchema policySchema) {

        String policySchemaName = policySchema.getSchemaName();
        HashMap categoryMap = new HashMap<>();

        if (policySchemaName.toLowerCase().contains("kiosk")) {
            categoryMap = kioskCategory;
        } else if (policySchemaName.contains("managedguest")) {
            categoryMap = managedGuestCategory;
        } else if (policySchemaName.contains("chrome.devices")) {
            categoryMap = deviceCategory;
        } else if (policySchemaName.contains("chrome.users")) {
            categoryMap = userCategory;
        } else if (policySchemaName.contains("chrome.networks")) {
            if (policySchemaName.contains("devices")) {
                categoryMap = deviceCategory;
            } else if (policySchemaName.contains("users")) {
                categoryMap = userCategory;
            }
        }
        return categoryMap;
    }

    /**
     * Schemas are keyed by category title, and their string forms are joined by commas without
     * brackets. For example, schemas A and B titled "Printing" give the value "A,B". The
     * surrounding brackets are added when the file is written.
     */
    private void addPolicySchemaToHashmap(GoogleChromePolicyVersionsV1PolicySchema policySchema,HashMap<String, StringBuilder> categoryMap) {


        String content = policySchema.toString();
        String categoryName = policySchema.getCategoryTitle();

        StringBuilder existingContents = null;

        if (categoryMap.containsKey(categoryName)) {

            existingContents = categoryMap.get(categoryName);
            existingContents.append(",").append(content);
            categoryMap.put(categoryName, existingContents);

        } else {

            StringBuilder contentBuilder = new StringBuilder();
            contentBuilder.append(content);
            categoryMap.put(categoryName,contentBuilder);
        }


    }

    /**
     * The file is one comma-separated list. Each piece is lowercased and kept as it stands,
     * including any surrounding spaces or line breaks. A missing file leaves the list empty.
     */
    private void loadBlacklistedPolicySchema(List blacklistedschemas) throws IOException {
        String path = ApiFactoryProvider.getUtilAccessAPI().getServerHome() + File.separator + "conf"
                + File.separator + "MDMConfiguration" + File.separator + "chromeprofileblacklist.txt";
        File f = new File(path);
        if(f.exists()) {
            try (InputStream is = new FileInputStream(path)) {
                String jsonTxt = IOUtils.toString(is, "UTF-8");
                String[] blacklistArray = jsonTxt.split(",");
                for (String element : blacklistArray) {
                    blacklistedschemas.add(element.toLowerCase());
                }
            }
        }
    }

    /**
     * For every scope that has content on this page, each category is written and its template row
     * updated. A category whose title fails validation gets a null path.
     */
    private void writePolicySchemasToFiles() {
        HashMap<Integer, HashMap<String, StringBuilder>> profileScopesToCategoryMap = getCategoryMaps();
            for (Map.Entry<Integer, HashMap<String, StringBuilder>> policyScopeMap : profileScopesToCategoryMap.entrySet()) {
                Integer profileScope = policyScopeMap.getKey();
                HashSet categoryHashset = getCategoryHashSet(profileScope);            //Elects the CAtegory set based on policy scope

                HashMap<String, StringBuilder> categoryHashmap = policyScopeMap.getValue();

                for (Map.Entry<String, StringBuilder> category : categoryHashmap.entrySet()) {

                    String filePath = writeCategoryWiseDataToFile(category.getKey(), category.getValue(), categoryHashset, getProfileScopeStr(profileScope));           //Writes the policy schema based on category
                    // The row lookup uses the raw category key, while the file name uses the
                    // cleaned title.
                    updateExistingCategoryDO(category.getKey(), profileScope, filePath);
                }
            }

    }

    /**
     * Scope codes are 0 for devices, 2 for users, 4 for managed guest and 5 for kiosk. Any other
     * code gets a fresh empty set, so its categories are never appended to.
     */
    private HashSet getCategoryHashSet (Integer profileScope) {
        HashSet hashSet = new HashSet();
        switch (profileScope) {
            case 0:
                hashSet = categoryWiseDevice;
                break;
            case 2:
                hashSet = categoryWiseUser;
                break;
            case 4:
                hashSet = categoryWiseManagedGuest;
                break;
            case 5:
                hashSet = categoryWiseKIOSK;
                break;
        }
        return hashSet;
    }

    /**
     * Only scopes with content on the current page are returned. The keys use the same codes as
     * getCategoryHashSet.
     */
    private HashMap getCategoryMaps() {
        HashMap<Integer, HashMap<String, StringBuilder>> hashMapList = new HashMap<>();
        if(kioskCategory.size() > 0) {
            hashMapList.put(5, kioskCategory);
        }
        if(managedGuestCategory.size() > 0) {
            hashMapList.put(4, managedGuestCategory);
        }
        if(deviceCategory.size() > 0) {
            hashMapList.put(0, deviceCategory);
        }
        if(userCategory.size() > 0) {
            hashMapList.put(2, userCategory);
        }
        return hashMapList;
    }

    /**
     * The returned string becomes the scope's directory name. Code 0 and any unknown code both map
     * to "Devices".
     */
    private String getProfileScopeStr(Integer profileScope) {
        String profileScope_Str = "";
        switch (profileScope) {
            case 2:
                profileScope_Str = "Users";
                break;
            case 4:
                profileScope_Str = "ManagedGuest";
                break;
            case 5:
                profileScope_Str = "KIOSK";
                break;
            default:
                profileScope_Str = "Devices";
                break;
        }
        return profileScope_Str;
    }

    /**
     * Returns the written path, or null when the title is rejected. For example, "Printing
     * Settings" under scope 0 passes and is written to
     * <repository>/Devices/Printing_Settings.json.
     */
    private String writeCategoryWiseDataToFile(String categoryTitle,StringBuilder categoryContent,HashSet<String> categoryWiseData,String profileScope)
    {

        try {
            //Must have fewer than 200 characters
            //Alphabets and spaces only
            if(categoryTitle.length() >= 200)
            {
                return null;
            }

            // Meta characters are stripped after the length check, so the 200 limit applies to the
            // unstripped title.
            categoryTitle = new MDMStringUtils().removeMetaCharacter(categoryTitle);

            // Titles containing digits, punctuation or other characters are rejected. No file is
            // written for them, and their template row gets no path.
            if(!categoryTitle.matches("^[a-zA-Z ]+$"))
            {
                return null;
            }


            String path = MDMApiFactoryProvider.getMDMUtilAPI().getCustomerDataBasePath("chromeprofilerepository") + File.separator + profileScope + File.separator
                    + categoryTitle.replaceAll(" ", "_") + ".json";

            if(FileUploadUtil.hasVulnerabilityInFileName(FilenameUtils.getName(path))) {
                throw new MDMSecurityException("VULNERABLE_FILENAME",getClass().getName()+".writeCategoryWiseDataToFile");
            }
            if(!FileFacade.getInstance().testForPathTraversal(path))
            {
                logger.log(Level.WARNING, "Attack Attempt, input file name was {0}",path);
                throw new MDMSecurityException("PATH_TRAVERSAL",getClass().getName()+".--");
            }



            // Content is appended only when this title was already written in the current run and
            // the file still exists. The first write of a run overwrites any file left by an
            // earlier sync.
            if (categoryWiseData.contains(categoryTitle) && ApiFactoryProvider.getFileAccessAPI().isFileExists(path)) {
                String existingContent = ApiFactoryProvider.getFileAccessAPI().readFileIntoString(path);

                StringBuilder buildContent = new StringBuilder();
                buildContent.append(existingContent);
                // Drops the last character, expected to be the closing bracket. For example, an
                // existing "[A]" plus "B" becomes "[A,B]". This assumes the file ends exactly with
                // "]".
                buildContent.deleteCharAt(buildContent.length() - 1);

                categoryContent = buildContent.append(",").append(categoryContent).append("]");

            } else {

                // The first write of a category in this run wraps the joined schemas, turning
                // "A,B" into "[A,B]".
                categoryContent.insert(0, "[").append("]");
            }
                ApiFactoryProvider.getFileAccessAPI().writeFile(path, categoryContent.toString().getBytes());

                logger.log(Level.INFO, "Category File Written Successfully {0}", categoryTitle);

                // The cleaned title is recorded, which matches the form checked by contains on
                // later pages.
                categoryWiseData.add(categoryTitle);
                return path;
        } catch (Exception e) {

            // Any failure, including the filename and path checks, is rethrown as COM0004, which
            // ends the whole sync.
            logger.log(Level.SEVERE, "Exception occurred while segregating categorywise data {0}", e);
            throw new APIHTTPException("COM0004", e);
        }
    }

    /**
     * A row is matched by template name and scope. A new row also gets a mapping row tying it to
     * this customer. An existing row keeps its stored path when filePath is null.
     */
    private void updateExistingCategoryDO(String categoryTitle,Integer profileScope,String filePath) {

        try{
            Criteria templateNameCri = new Criteria(new Column("ChromeProfileTemplate", "TEMPLATE_NAME"), categoryTitle, QueryConstants.EQUAL);
            Criteria scopeCri = new Criteria(new Column("ChromeProfileTemplate", "PROFILE_SCOPE"), profileScope, QueryConstants.EQUAL);
            Row row = existingTemplateDetailsDO.getRow("ChromeProfileTemplate", templateNameCri.and(scopeCri));
            if (row == null) {
                row = new Row("ChromeProfileTemplate");
                row.set("TEMPLATE_NAME", categoryTitle);
                row.set("PROFILE_SCOPE", profileScope);
                existingTemplateDetailsDO.addRow(row);
                if(filePath != null) {
                    row.set("TEMPLATE_FILE_PATH", filePath);
                }

                Row esaRow = new Row("TemplatesToCustomerMapping");
                // The mapping row takes TEMPLATE_ID from the newly added template row, so both
                // rows land in the same DataObject.
                esaRow.set("TEMPLATE_ID", row.get("TEMPLATE_ID"));
                esaRow.set("CUSTOMER_ID",customerId);
                existingTemplateDetailsDO.addRow(esaRow);
            }
            else {
                if(filePath != null) {
                    row.set("TEMPLATE_FILE_PATH", filePath);
                    existingTemplateDetailsDO.updateRow(row);
                }
            }

            logger.log(Level.INFO, "updated existing DataObject");
        }
        catch (Exception e) {

            logger.log(Level.SEVERE, "Exception occurred while inserpdating existing DataObject for CHROMEPROFILETEMPLATE", e);
            throw new APIHTTPException("COM0004", e);
        }
    }

    /**
     * The inner join on the customer mapping loads only templates already linked to this customer.
     * Templates of other customers are not seen, so this customer gets its own new rows for them.
     */
    private void loadExistingTemplateDetailsDataObject() {

        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ChromeProfileTemplate"));
            Join join = new Join("ChromeProfileTemplate", "TemplatesToCustomerMapping", new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, Join.INNER_JOIN);
            selectQuery.addJoin(join);
            selectQuery.setCriteria(new Criteria(new Column("TemplatesToCustomerMapping", "CUSTOMER_ID"), this.customerId, QueryConstants.EQUAL));
            selectQuery.addSelectColumn(new Column("ChromeProfileTemplate", "*"));
            selectQuery.addSelectColumn(new Column("TemplatesToCustomerMapping", "*"));

            DataObject dataObject = MDMUtil.getPersistence().get(selectQuery);
            existingTemplateDetailsDO = dataObject;
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception occurred while loadExistingTemplateDetails", e);
            throw new APIHTTPException("COM0004", e);
        }
    }

    /**
     * Only the page-level content maps are cleared, not the category sets.
     */
    private void clearAllCategoryMap() {
        kioskCategory.clear();
        managedGuestCategory.clear();
        deviceCategory.clear();
        userCategory.clear();
    }

    /**
     * A value below 0 means no previous sync, and the method always allows an update. Otherwise
     * whole days are counted by integer division and must strictly exceed the configured interval.
     * With an interval of 7, 7.9 days gives 7 and returns false, while 8 days returns true. A
     * missing property makes Integer.parseInt throw a NumberFormatException.
     */
    public Boolean canUpdate(Long lastModifiedTime) throws Exception{
        Boolean res = false;
        if(lastModifiedTime > -1) {
            Long currentTime = System.currentTimeMillis();
            int lastUpdateInDays = (int) ((currentTime - lastModifiedTime) / (1000 * 60 * 60 * 24));
            if (lastUpdateInDays > Integer.parseInt(MDMUtil.getInstance().getMDMApplicationProperties().getProperty("chrome_template_creation_interval"))) {
                res = true;
            }
        }
        else
        {
            res = true;
        }
        return res;
    }

}
