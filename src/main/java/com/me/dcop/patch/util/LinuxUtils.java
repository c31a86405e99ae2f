/*
 * Finds Linux packages installed on inventoried computers whose OS flavor has no supported patch
 * of the same name and has not been reported before, then posts them as one remote form record
 * split into up to five size-bounded JSON chunks. LinuxNonSecurityPackagesList drives the flow: it
 * maps OS family IDs to flavor IDs, reads installed packages per flavor from inventory, reads
 * supported patch names per flavor, loads the already-sent record from a checksum-protected file,
 * and diffs them. inventoryPackageDetails must run before supportedLinuxPatchDetails, because it
 * fills the shared availableFlavors list that the later query filters on. After a successful post,
 * the sent record is rewritten to file and its SHA-256 checksum is stored as a patch DB parameter,
 * so the next read can verify it.
 */
package com.me.dcop.patch.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.me.devicemanagement.framework.server.consents.ConsentStatusUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.metracker.METrackParamManager;
import com.me.devicemanagement.framework.server.util.ChecksumProvider;
import com.me.devicemanagement.framework.server.util.CreatorUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class LinuxUtils {
    /**
     * Used both in the instance path fields and when building the sent-details file path, so the
     * paths follow the host file system.
     */
    private static final String SEPARATOR = File.separator;
    private final String sysBaseDir = ApiFactoryProvider.getUtilAccessAPI().getServerHome();
    /**
     * Directory of the sent-details file; saveSendSoftwareDetails creates it on demand before
     * writing.
     */
    private final String folderPath = sysBaseDir + SEPARATOR + "conf" + SEPARATOR + "PatchManagement" + SEPARATOR + "LinuxPackageDetails";
    private static Logger logger = Logger.getLogger("PatchManagementLogger");
    /**
     * Flavor IDs seen in inventory rows, filled by inventoryPackageDetails and read by
     * supportedLinuxPatchDetails as its IN filter. It is never cleared, so repeated runs on the
     * same instance keep adding to it.
     */
    List<Long> availableFlavors = new ArrayList<Long>();

    /**
     * The order of steps matters: inventory first (fills availableFlavors), then supported
     * patches, then the sent record, then the diff. The sent record is only saved if the post
     * succeeds, so a failed post leaves the file unchanged and the same packages are found again
     * on the next run.
     */
    public void LinuxNonSecurityPackagesList() {
        try {
            // getting os family details
            HashMap<Long, Long> osFamilyDetails = getOSFamilyDetails();
            // An empty map means no OS family rows were read (or the query failed), so there are
            // no flavors to resolve and nothing to report.
            if (osFamilyDetails.isEmpty()) {
                logger.log(Level.INFO, "osFamilyDetails is empty so skipping the process");
                return;
            }
            // file holding the previously sent software details
            String filePath = folderPath + SEPARATOR + "PatchLinuxSupportSoftware.txt";
            // getting linux software details
            Map<String, Set<Long>> linuxPackageDetails = inventoryPackageDetails(osFamilyDetails);
            // supported Software Details
            Map<String, Set<Long>> supportedPatchNames = supportedLinuxPatchDetails();
            // to get the latest sent software details
            Map<String, String> sendPackageDetails = readSendSoftwareDetails(filePath);
            // find diff
            Map<String, Set<Long>> diffPackageDetails = packageDiffFinder(linuxPackageDetails, supportedPatchNames, sendPackageDetails);

            // Nothing new to report, so no post is made and the sent-details file is left
            // unchanged.
            if (diffPackageDetails.isEmpty()) {
                logger.log(Level.INFO, "No diff data available for Linux Packages so exit the process");
                return;
            }

            // Five slots, matching the five Packages_Field columns; a slot left null is later sent
            // as an empty JSON object.
            String[] allSoftwareDetails = new String[5];
            // Running character count of the slot being filled, used to keep each slot at or under
            // 50000 characters.
            int length = 0;
            int softwareDetailsIndex = 0;
            // preparing the json request body
            for (Map.Entry<String, Set<Long>> entry : diffPackageDetails.entrySet()) {
                String softwareName = entry.getKey();
                // A Set toString such as "[3, 5]" becomes "3,5"; brackets and whitespace are
                // removed.
                String flavor = entry.getValue().toString().replaceAll("[\\[\\]\\s+]", "");
                // The 6 covers the four quotes, the colon and the separating comma around each
                // entry. For example, "vim" with flavors "3,5" adds 3 + 3 + 6 = 12.
                length = length + softwareName.length() + flavor.length() + 6;
                // When an entry would push the current slot past 50000, it moves to the next slot
                // and the count restarts with that entry's own size. This only happens while index
                // is below 4.
                if (length > 50000 && softwareDetailsIndex < 4) {
                    softwareDetailsIndex++;
                    length = softwareName.length() + flavor.length() + 6;
                }
                // Reached once the fifth slot overflows, or when a single entry is larger than
                // 50000 by itself. The loop stops, so the remaining entries are neither posted nor
                // recorded as sent, and they show up in the diff again next run.
                if (length > 50000) {
                    break;
                }
                // The first entry in a slot has no leading comma. Later entries are appended as
                // ,"name":"flavors", so braces added later make a JSON object of name to
                // comma-separated flavor IDs.
                allSoftwareDetails[softwareDetailsIndex] = allSoftwareDetails[softwareDetailsIndex] == null ? "\"" + softwareName + "\"" + ':' + "\"" + flavor + "\"" : allSoftwareDetails[softwareDetailsIndex] + ",\"" + softwareName + "\"" + ':' + "\"" + flavor + "\"";
                // send software details
                if (sendPackageDetails.containsKey(softwareName)) {
                    // Appends the new flavors to those already recorded, for example "3" plus "7"
                    // gives "3,7". This is the comma-separated form that packageDiffFinder splits
                    // back into numbers.
                    flavor = sendPackageDetails.get(softwareName) + "," + flavor;
                    sendPackageDetails.put(softwareName, flavor);
                } else {
                    sendPackageDetails.put(softwareName, flavor);
                }
            }
            // field names and values are zipped into a record by CreatorUtil
            List<String> fieldList = new ArrayList<>();
            // Field names are paired by position with the values list below: the track id first,
            // then the five chunk slots in order. Reordering either list breaks the pairing.
            fieldList.add("metrackid");
            fieldList.add("Packages_Field1");
            fieldList.add("Packages_Field2");
            fieldList.add("Packages_Field3");
            fieldList.add("Packages_Field4");
            fieldList.add("Packages_Field5");

            List<Object> softwareDetailsValueList = new ArrayList<>();
            // The first value belongs to the metrackid field.
            softwareDetailsValueList.add(METrackParamManager.getMEDCTrackId());
            // Exactly five chunk values follow, one per slot, with "{}" standing for an unused
            // slot.
            for (String softwareDetailsValue : allSoftwareDetails) {
                if (softwareDetailsValue == null) {
                    softwareDetailsValueList.add("{}");
                } else {
                    softwareDetailsValueList.add("{"+softwareDetailsValue+"}");
                }
            }

            // Saving only on success keeps the file in line with what the remote form actually
            // received.
            if (postDataToCreator(softwareDetailsValueList, fieldList)){
                saveSendSoftwareDetails(sendPackageDetails, filePath);
            }

        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occurred in LinuxNonSecurityPackagesList " + e);
        }
    }

    /**
     * Returns OS family ID to flavor ID for each OSFamily row matched by the ID filter. On a query
     * failure, whatever was collected before the error is returned, which may be empty.
     */
    public static HashMap<Long, Long> getOSFamilyDetails() {
        HashMap<Long, Long> osFamilyDetails = new HashMap<>();
        try {
            SelectQuery osFamilyQuery = new SelectQueryImpl(Table.getTable("OSFamily"));
            osFamilyQuery.addSelectColumn(Column.getColumn("OSFamily", "OSFAMILY_ID"));
            osFamilyQuery.addSelectColumn(Column.getColumn("OSFamily", "OSFLAVOR_ID"));
            osFamilyQuery.setCriteria(new Criteria(Column.getColumn("OSFamily", "OSFAMILY_ID"), '0', QueryConstants.GREATER_THAN));
            DataObject osFamilyDataObject = SyMUtil.getPersistence().get(osFamilyQuery);
            // A null or empty result leaves the map empty, and the caller then skips the whole
            // run.
            if (osFamilyDataObject != null && !osFamilyDataObject.isEmpty()) {
                Iterator osFlavorIterator = osFamilyDataObject.getRows("OSFamily");
                while (osFlavorIterator.hasNext()) {
                    Row rowValue = (Row) osFlavorIterator.next();
                    // If two rows share a family ID, the later one overwrites the earlier.
                    osFamilyDetails.put((Long) rowValue.get("OSFAMILY_ID"), (Long) rowValue.get("OSFLAVOR_ID"));
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception occurred while getting OS family Details ", ex);
        }
        return osFamilyDetails;
    }

    // method to validate checksum
    public static boolean validateCheckSum(String filePath) {
        // Returns true only when the file exists and its SHA-256 matches the checksum stored in
        // the patch DB. A mismatch deletes the file, so the next save starts a fresh record.
        boolean isCheckSumValid = false;
        try {
            File verifyFile = new File(filePath);
            // A missing file is normal on the first run; the caller then treats nothing as sent.
            if (!verifyFile.exists()) {
                logger.log(Level.INFO, "File Not Available file Path :" + filePath);
                return isCheckSumValid;
            }
            String fileChecksum = PatchUtil.getPatchDBParameter("LINUX_PACKAGE_DETAILS_CHECKSUM", "--");
            if (fileChecksum == "--") {
                verifyFile.delete();
                logger.log(Level.INFO, "LINUX_PACKAGE_DETAILS_CHECKSUM not available in DB");
                return isCheckSumValid;
            }

            // Compares the file's SHA-256 digest against the stored value, which
            // saveSendSoftwareDetails writes after each save.
            boolean validateFile = ChecksumProvider.getInstance().ValidateFileCheckSum(filePath, fileChecksum, "SHA256");
            if (validateFile) {
                logger.log(Level.INFO, "Checksum validation success for file : " + filePath);
                return true;
            } else {
                // Deleting the file means every package is treated as unsent on the next run, so
                // all of them are reported again.
                verifyFile.delete();
                logger.log(Level.INFO, "Checksum Value mismatch for file :" + filePath);
                return isCheckSumValid;
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while validating checksum for file : " + filePath, e);
        }
        return isCheckSumValid;
    }

    // logic to find packages that are not in supported list and not in the list of send
    // software details
    public static Map<String, Set<Long>> packageDiffFinder(Map<String, Set<Long>> linuxPackageDetails, Map<String, Set<Long>> supportedPatchNames, Map<String, String> sendPackageDetails) {
        // For each installed package, the baseline is its supported flavors plus previously sent
        // flavors. With an empty baseline all its flavors are reported; otherwise only flavors
        // outside it are. For example, installed {3,7}, supported {3} and sent "5" gives {7};
        // installed {3,5} gives nothing. A parse error is caught and the partial map is returned.
        Map<String, Set<Long>> diffPackageDetails = new HashMap<>();
        try {
            for (String packageName : linuxPackageDetails.keySet()) {
                Set<Long> diffFlavorList = new HashSet<>();
                Set<Long> packageFlavorsList = linuxPackageDetails.get(packageName);
                Set<Long> availableFlavorsList = new HashSet<>();
                if (supportedPatchNames.containsKey(packageName)) {
                    // This is the same set object held in supportedPatchNames, so the sent flavors
                    // added below also end up in the caller's supported map.
                    availableFlavorsList = supportedPatchNames.get(packageName);
                }
                if (sendPackageDetails.containsKey(packageName)) {
                    String[] sendFlavors = sendPackageDetails.get(packageName).split(",");
                    for (String s : sendFlavors) {
                        // Each sent entry is the comma-separated list written by
                        // LinuxNonSecurityPackagesList; trim tolerates spaces around the IDs.
                        availableFlavorsList.add(Long.parseLong(s.trim()));
                    }
                }

                if (!availableFlavorsList.isEmpty()) {
                    // finding the flavors that are not in both supported list and sent flavor list
                    for (Long flavors : packageFlavorsList) {
                        if (!availableFlavorsList.contains(flavors)) {
                            diffFlavorList.add(flavors);
                        }
                    }
                    if (!diffFlavorList.isEmpty()) {
                        diffPackageDetails.put(packageName, diffFlavorList);
                    }
                } else {
                    // The package's own inventory set is stored as is, so the diff map shares it
                    // with linuxPackageDetails.
                    diffPackageDetails.put(packageName, packageFlavorsList);
                }

            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occurred while finding diff for packages ", e);
        }
        return diffPackageDetails;
    }

    /**
     * Builds one JSON record from the paired field and value lists and posts it to the named
     * application form. Returns the boolean result of creatorDataPost, or false if the post
     * throws.
     */
    private static boolean postDataToCreator(List<Object> valuesList, List<String> fieldList) {
        Boolean returnStatusCode = false;
        String formName = "LinuxSWPackages";
        String APPLICATION_NAME = "desktop-central-request-support-form";
        String OWNER_NAME = "desktopcentral1";
        Map<String, String> apiProps = new HashMap<String, String>();
        apiProps.put("zcOwnerName", OWNER_NAME);
        apiProps.put("appLinkName", APPLICATION_NAME);
        apiProps.put("formLinkName", formName);
        List<JSONObject> formData = new ArrayList<JSONObject>();
        // zipListsToMap pairs names and values by position, so both lists must have the same order
        // and length.
        JSONObject formRecord = new JSONObject(CreatorUtil.zipListsToMap(fieldList,valuesList));
        formData.add(formRecord);

        try{
            CreatorUtil creatorUtil = new CreatorUtil();
            creatorUtil.setMultiRecordFormData(formData);
            // The second argument is passed as 1 for the single record in formData.
            returnStatusCode = creatorUtil.creatorDataPost(apiProps, 1);
            logger.log(Level.INFO, "Status code while posting data to creator : " + creatorUtil.getReturnCode());
        }
        catch (Exception e) {
            logger.log(Level.WARNING, "Exception occurred in postDataToCreator ", e);
        }
        return returnStatusCode;
    }

    /**
     * Returns the recorded map of package name to comma-separated flavor IDs. The result is empty
     * when the file is missing, fails checksum validation, or cannot be parsed.
     */
    public static Map<String, String> readSendSoftwareDetails(String filePath) {
        Map<String, String> sendSoftwareDetails = new HashMap<>();
        try {
            // Validation runs before reading, so a file altered after the last save is deleted
            // rather than trusted as the sent record.
            if (!validateCheckSum(filePath)) {
                logger.log(Level.INFO, "Checksum validation failed / File Not available in path: " + filePath);
                return sendSoftwareDetails;
            }

            BufferedReader br = new BufferedReader(new FileReader(filePath));
            String packageDetails;
            ObjectMapper mapper = new ObjectMapper();
            // Each line is parsed as a JSON object and merged in. A key that appears on several
            // lines keeps its last value; saveSendSoftwareDetails writes everything as one line.
            while ((packageDetails = br.readLine()) != null) {
                sendSoftwareDetails.putAll((Map) mapper.readValue(packageDetails, HashMap.class));
            }
            br.close();

        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occurred while read Send Software Details ", e);
        }
        return sendSoftwareDetails;
    }

    /**
     * Overwrites the file with the whole map as a single JSON line, then stores its SHA-256
     * checksum as a patch DB parameter. If the write fails after the file is truncated, the stored
     * checksum no longer matches and the next read deletes the file.
     */
    public void saveSendSoftwareDetails(Map<String, String> sendPackageDetails, String filePath) {

        try {
            ObjectMapper objectMapper = new ObjectMapper();
            String sendSoftwareDetailsJSON = objectMapper.writeValueAsString(sendPackageDetails);

            // Creates the LinuxPackageDetails folder on first use so that FileWriter can create
            // the file.
            File checkFolderExist = new File(folderPath);
            if (!checkFolderExist.exists()) {
                checkFolderExist.mkdirs();
            }

            FileWriter sendSoftwareDetailsFile = new FileWriter(filePath);
            sendSoftwareDetailsFile.write(sendSoftwareDetailsJSON);
            sendSoftwareDetailsFile.write("\n");
            sendSoftwareDetailsFile.close();
            // creating checksum
            String sendSoftwareDetailFileChecksum = ChecksumProvider.getInstance().GetSHA256CheckSum(filePath);
            // adding checksum to DB
            PatchUtil.getInstance().setPatchDBParam("LINUX_PACKAGE_DETAILS_CHECKSUM", String.valueOf(sendSoftwareDetailFileChecksum));

        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occurred while save Send Software Details ", e);
        }
    }

    /**
     * Returns package name to the set of flavor IDs it is installed on, for in-use software on
     * computers whose OS family is a key of osFamilyDetails. As a side effect it adds every flavor
     * seen to availableFlavors. On a query failure it returns what was read so far.
     */
    public Map<String, Set<Long>> inventoryPackageDetails(HashMap<Long, Long> osFamilyDetails) {
        Map<String, Set<Long>> packageDetails = new HashMap<>();
        RelationalAPI relapi = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet dataSet = null;
        try {
            // filter for adding OSFamily_IDs
            Set<Long> osFamilyIDset = osFamilyDetails.keySet();
            // These IDs become the IN filter, which limits inventory to the OS families returned
            // by getOSFamilyDetails.
            Long osFamilyIDs[] = osFamilyIDset.toArray(new Long[0]);

            Table invSWTable = new Table("InvSW");
            SelectQuery packageDetailsQuery = new SelectQueryImpl(invSWTable);
            packageDetailsQuery.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_NAME"));

            Table invSWInstalledTable = new Table("InvSWInstalled");
            // The inner query reduces installed-software rows to distinct software ID and OS
            // family pairs, so a package installed on many computers of one family counts once.
            SelectQuery invswInstalledQuery = new SelectQueryImpl(invSWInstalledTable);
            invswInstalledQuery.addSelectColumn(Column.getColumn("InvSWInstalled", "SOFTWARE_ID"));
            invswInstalledQuery.addSelectColumn(Column.getColumn("Computer", "OSFAMILY_ID"));

            Criteria joinCriteria = new Criteria(Column.getColumn("Computer", "RESOURCE_ID"), Column.getColumn("InvSWInstalled", "COMPUTER_ID"), QueryConstants.EQUAL);

            // added OsFamily_ID filter // only for LINUX OS
            joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("Computer", "OSFAMILY_ID"), osFamilyIDs, QueryConstants.IN));
            Join join = new Join("InvSWInstalled", "Computer", joinCriteria, Join.INNER_JOIN);
            invswInstalledQuery.addJoin(join);

            Column softwareIDCol = Column.getColumn("InvSWInstalled", "SOFTWARE_ID");
            Column osFamilyCol = Column.getColumn("Computer", "OSFAMILY_ID");
            List grpList1 = new ArrayList();
            grpList1.add(softwareIDCol);
            grpList1.add(osFamilyCol);
            GroupByClause softwareIDGroupBy = new GroupByClause(grpList1);
            invswInstalledQuery.setGroupByClause(softwareIDGroupBy);

            // The derived table is joined back to InvSW on the software ID to turn the IDs into
            // software names.
            DerivedTable invswInstalledSubQuery = new DerivedTable("invswInstalledList", invswInstalledQuery);
            packageDetailsQuery.addJoin(new Join(Table.getTable("InvSW"), invswInstalledSubQuery, new String[]{"SOFTWARE_ID"}, new String[]{"software_id"}, Join.INNER_JOIN));

            // added OSFamily_ID select column
            packageDetailsQuery.addSelectColumn(new Column("invswInstalledList", "OSFAMILY_ID", "OSFAMILY_ID"));

            // Only software marked in use is counted.
            Criteria packageDetailsInUseCri = new Criteria(Column.getColumn("InvSW", "IS_IN_USE"), true, QueryConstants.EQUAL);
            packageDetailsQuery.setCriteria(packageDetailsInUseCri);

            // added OSFamily_ID group column
            Column softwareNameCol = Column.getColumn("InvSW", "SOFTWARE_NAME");
            Column osFlavorCol = Column.getColumn("invswInstalledList", "OSFAMILY_ID");
            List grpList2 = new ArrayList();
            grpList2.add(softwareNameCol);
            grpList2.add(osFlavorCol);

            GroupByClause packageDetailsGroupBy = new GroupByClause(grpList2);
            packageDetailsQuery.setGroupByClause(packageDetailsGroupBy);

            // added OSFamily_ID sort column
            packageDetailsQuery.addSortColumn(new SortColumn(Column.getColumn("invswInstalledList", "OSFAMILY_ID"), true));

            // One connection is reused across all pages and closed in the finally block.
            conn = relapi.getConnection();
            // Pages of 5000 rows are read until a page returns fewer rows than that. For example,
            // 12000 rows take offsets 0, 5000 and 10000, and the last page of 2000 ends the loop.
            int batchSize = 5000;
            int offset = 0;
            Boolean breakCondition = true;
            do {
                // This is the same query object, not a copy; setRange replaces its range on each
                // pass.
                SelectQuery packageDetailsRangeQuery = packageDetailsQuery;
                packageDetailsRangeQuery.setRange(new Range(offset, batchSize));
                if (dataSet != null) {
                    dataSet.close();
                    dataSet = null;
                }
                // The previous page's dataset is closed just above, so only one result set is open
                // on the connection at a time.
                dataSet = relapi.executeQuery(packageDetailsRangeQuery, conn);
                int iteration = 0;
                while (dataSet.next()) {
                    // SOFTWARE_NAME column
                    String packageName = dataSet.getValue("SOFTWARE_NAME").toString();
                    // OS family ID column
                    Long packageFlavor = Long.parseLong(dataSet.getValue("OSFAMILY_ID").toString());
                    // map the OS family id to its flavor id
                    packageFlavor = osFamilyDetails.get(packageFlavor);
                    // The list check keeps availableFlavors free of duplicate IDs.
                    if (!availableFlavors.contains(packageFlavor)){
                        availableFlavors.add(packageFlavor);
                    }
                    // Removing the architecture suffix merges, for example, "libc6:amd64" and
                    // "libc6:i386" into "libc6", so its flavors combine under one name that can
                    // match patch names.
                    packageName = packageName.replaceAll(":amd64", "").replaceAll(":i386", "");
                    packageDetails.computeIfAbsent(packageName, k -> new HashSet<>()).add(packageFlavor);

                    iteration++;
                }
                offset += batchSize;
                // A short page means the end of the result set; a full page leads to another query
                // at the next offset.
                if (iteration == 0 || iteration < batchSize) {
                    breakCondition = false;
                }
            } while (dataSet != null & breakCondition);

        } catch (Exception e) {
            logger.log(Level.INFO, "Exception occurred while getting linux package names from inventory", e);
        } finally {
            try {
                if (dataSet != null) {
                    dataSet.close();
                }
            } catch (Exception e) {
                logger.log(Level.WARNING, "Exception while closing dataset", e);
            }
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
                logger.log(Level.WARNING, "Exception while closing connection", e);
            }
        }
        return packageDetails;
    }

    /**
     * Returns supported patch package name to the set of flavor IDs it has a patch for, limited to
     * the flavors in availableFlavors. Each patch file name is cut down to its package name so it
     * can be compared with inventory names.
     */
    public Map<String, Set<Long>> supportedLinuxPatchDetails() {
        Map<String, Set<Long>> supportedPatchDetails = new HashMap<>();
        RelationalAPI relapi = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet dataSet = null;
        try {
            Table patchTable = new Table("Patch");
            SelectQuery supportedPatchesListQuery = new SelectQueryImpl(patchTable);
            supportedPatchesListQuery.addSelectColumn(Column.getColumn("Patch", "PATCHNAME"));

            // The inner join on PMPatchType keeps only patches of type 1.
            Criteria joinCriteria1 = new Criteria(Column.getColumn("PMPatchType", "PATCHID"), Column.getColumn("Patch", "PATCHID"), QueryConstants.EQUAL);
            joinCriteria1 = joinCriteria1.and(new Criteria(Column.getColumn("PMPatchType", "TYPE"), 1, QueryConstants.EQUAL));
            supportedPatchesListQuery.addJoin(new Join("Patch", "PMPatchType", joinCriteria1, Join.INNER_JOIN));

            // added package flavor filter // only for LINUX OS
            Criteria joinCriteria2 = new Criteria(Column.getColumn("PatchToFlavor", "PATCHID"), Column.getColumn("Patch", "PATCHID"), QueryConstants.EQUAL);
            // Depends on availableFlavors already being filled by inventoryPackageDetails in the
            // same instance.
            joinCriteria2 = joinCriteria2.and(new Criteria(Column.getColumn("PatchToFlavor", "FLAVORID"), availableFlavors.toArray(), QueryConstants.IN));
            supportedPatchesListQuery.addJoin(new Join("Patch", "PatchToFlavor", joinCriteria2, Join.INNER_JOIN));

            // added package flavor select column
            supportedPatchesListQuery.addSelectColumn(Column.getColumn("PatchToFlavor", "FLAVORID"));
            // Sorting by patch name gives the paged reads a fixed row order.
            supportedPatchesListQuery.addSortColumn(new SortColumn("Patch", "PATCHNAME", true));

            conn = relapi.getConnection();
            int batchSize = 5000;
            int offset = 0;
            Boolean breakCondition = true;
            do {
                SelectQuery supportedPatchesListRangeQuery = supportedPatchesListQuery;
                supportedPatchesListRangeQuery.setRange(new Range(offset, batchSize));
                if (dataSet != null) {
                    dataSet.close();
                    dataSet = null;
                }
                dataSet = relapi.executeQuery(supportedPatchesListRangeQuery, conn);
                int iteration = 0;
                while (dataSet.next()) {
                    // column 1 - PATCHNAME
                    String supportedPatchName = dataSet.getValue(1).toString();

                    // added flavor value
                    Long patchFlavor = Long.parseLong(dataSet.getValue(2).toString());
                    // The delimiter depends on the package format: Debian files separate name,
                    // version and architecture with underscores, and RPM files separate the
                    // version fields with hyphens.
                    String delimiter = "";
                    if (supportedPatchName.endsWith(".deb")) {
                        delimiter = "_";
                    } else if (supportedPatchName.endsWith(".rpm")) {
                        delimiter = "-";
                    }

                    // drop the version and architecture parts to get the package name
                    String[] splitPatchName = supportedPatchName.split(delimiter);
                    if (splitPatchName.length > 1) {
                        // Drops the last two fields. For example, "vim_8.2_amd64.deb" gives "vim",
                        // and "vim-enhanced-8.2-1.x86_64.rpm" gives "vim-enhanced".
                        splitPatchName = Arrays.copyOfRange(splitPatchName, 0, splitPatchName.length - 2);
                    }
                    // Rejoining with the same delimiter keeps hyphens or underscores that are part
                    // of the name itself.
                    supportedPatchName = String.join(delimiter, splitPatchName);
                    // Several versions of the same package collapse onto one name, and their
                    // flavors combine in its set.
                    supportedPatchDetails.computeIfAbsent(supportedPatchName, k -> new HashSet<>()).add(patchFlavor);
                    iteration++;
                }
                offset += batchSize;
                if (iteration == 0 || iteration < batchSize) {
                    breakCondition = false;
                }
            } while (dataSet != null & breakCondition);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while getting supported linux patch names", e);
        } finally {
            try {
                if (dataSet != null) {
                    dataSet.close();
                }
            } catch (Exception e) {
                logger.log(Level.WARNING, "Exception while closing dataset", e);

            }
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
                logger.log(Level.WARNING, "Exception while closing connection", e);
            }
        }
        return supportedPatchDetails;
    }

    /**
     * You can call the value returned from this method as a result of compulsion of the user for self-consent.
     * Depending on value, you decide how to proceed with the requested action.
     * 
     * @param consentID
     * @return true : If the user has accepted consent
     *         false : Otherwise
     */
    public static boolean checkConsentStatus (Long consentID) {
        // Any status other than the given-consent value leaves this false.
        boolean result = false;
        try {
    	    int consentStatus = ConsentStatusUtil.getConsentStatus(consentID);
            if(consentStatus == 3) { //Consent Given
                result = true;
            }
        }
        catch (Exception e) {
            //default false if consent status cannot be read
        }
		return result;
    }
}
