/*
 * Builds the list of document changes that a device agent must apply during one sync, and records
 * which of them need acknowledgement. generateDiff starts up to five background query tasks that
 * share one device-scoped criteria and one request trace. The tasks are: docs to add or update,
 * docs to remove, download URLs, tags and policies. Each task returns models keyed by DOC_MD_ID.
 * Removal entries go into the JSON array first, then add/update entries enriched from the other
 * three maps. The DOC_MD_IDs sent are then either marked applied at once or cached so that a later
 * acknowledgement can be checked against them.
 */
package com.me.mdm.server.doc;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.enroll.MDMEnrollmentUtil;
import com.adventnet.sym.server.mdm.util.JSONUtil;
import com.adventnet.sym.server.mdm.util.MDMStringUtils;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.dmj.core.asynch.AsyncExecReq;
import com.me.dmj.core.asynch.ExecutionService;
import com.me.dmj.core.asynch.ThreadPoolExecutorModel;
import com.me.dmj.core.util.DmjUtil;
import com.me.fdaaa.core.factory.FdaaaFactoryProvider;
import com.me.fdaaa.mdm.FdAaaMdmModule;
import com.me.fdaaa.mdm.doc.FDAAAmdmDocImpl;
import com.me.idps.core.util.DirectoryQueryutil;
import com.me.idps.core.util.IdpsUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static members; the private constructor below keeps it from being instantiated.
 */
final class DocDiffGenerator {

    private DocDiffGenerator() {
    }

    /**
     * Builds the filter shared by the query tasks: rows for this device whose ASSOCIATE flag
     * equals !isForRemoval. For example, deviceID 5, agentLastSyncAt 1000 and isForRemoval false
     * selects device 5's associated rows modified at or after 1000 whose status is not 6.
     */
    private static Criteria generateCriteria(final Long deviceID, final Long agentLastSyncAt, final boolean isForRemoval) {
        Criteria docDiffCriteria = new Criteria(Column.getColumn("DocumentManagedDeviceRel", "MANAGEDDEVICE_ID"), deviceID, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("DocumentManagedDeviceInfo", "ASSOCIATE"), !isForRemoval, QueryConstants.EQUAL));

        // A value of -1 means no earlier sync point, so neither the modification-time bound nor
        // the status-6 exclusion is applied and every associated row for the device matches.
        if (agentLastSyncAt != -1) {
            docDiffCriteria = docDiffCriteria.and(new Criteria(Column.getColumn("DocumentManagedDeviceRel", "MODIFIED_TIME"), agentLastSyncAt, QueryConstants.GREATER_EQUAL)
                    .and(new Criteria(Column.getColumn("DocumentManagedDeviceInfo", "STATUS_ID"), 6, QueryConstants.NOT_EQUAL)));
        }
        return docDiffCriteria;
    }

    // returns -1 when the doc is to be skipped for this sync
    private static int generateStatus(int actualStatus, final boolean associate, final Long agentLastSyncAt) {
        // Maps a row's stored status to the status sent to the agent. When agentLastSyncAt is -1,
        // an associated doc becomes 12 and a dissociated one is skipped. Otherwise a doc at 12 or
        // 200 becomes 8 if dissociated and keeps its status if associated; for example, 200 with
        // associate false gives 8, and 200 with associate true gives 200. Every other status is
        // skipped.
        int newStatus;
        if (agentLastSyncAt == -1) {
            if (!associate) {
                newStatus = -1;
            } else {
                newStatus = 12;
            }
        } else if (actualStatus == 12 || actualStatus == 200) {
            if (!associate) {
                newStatus = 8;
            } else {
                newStatus = actualStatus;
            }
        } else if (actualStatus == 6) {
            // Rows at status 6 are skipped quietly, unlike the other unexpected values in the
            // branch below.
            newStatus = -1;
        } else {
            newStatus = -1;
            // The severe log is the only sign of an unlisted status; the doc is still dropped from
            // this sync through the -1 result.
            DocMgmt.logger.log(Level.SEVERE, "un-expect status:{0}", String.valueOf(actualStatus));
        }
        return newStatus;
    }

    /**
     * Common shell for the query tasks: it holds the shared criteria, and processData wraps each
     * subclass's iProcessData with start and finish logging under the task's request trace.
     */
    private abstract static class BaseDocDiffGenerator<T> extends AsyncExecReq<T> {
        protected final Criteria criteria;

        abstract protected T iProcessData() throws Exception;

        abstract protected String getTaskType();

        protected BaseDocDiffGenerator(Criteria criteria, final String requestTrace) {
            // Each task gets its own executor model built with dynamic use set; the flag passed to
            // the superclass is kept as is.
            super(ThreadPoolExecutorModel.newBuilder().setDynamicUse(true).build(), true);
            setRequestTrace(requestTrace);
            this.criteria = criteria;
        }

        @Override
        public final Boolean isSetOrg() {
            return true;
        }

        /**
         * Final so that every subclass gets the same timing and logging. The real work is
         * delegated to iProcessData, and its result or exception passes through unchanged.
         */
        public final T processData() throws Exception {
            long startTime = 0;
            String taskType = null, requestTrace = null;
            try {
                taskType = getTaskType();
                requestTrace = getRequestTrace();
                DocMgmt.logger.log(Level.INFO, "{0}{1}{2}", new Object[]{requestTrace, System.lineSeparator(), taskType});
                // The timer starts only after the start log line, so the reported duration covers
                // iProcessData alone.
                startTime = System.currentTimeMillis();
                return iProcessData();
            } finally {
                // Runs in finally, so the finished line with its duration is logged even when the
                // query throws.
                DocMgmt.logger.log(Level.INFO, "{0}{1}finished {2} in {3}"
                        , new Object[]{requestTrace, System.lineSeparator(), taskType, MDMUtil.formatDurationMS(System.currentTimeMillis() - startTime)});
            }
        }
    }


    /**
     * Task C: maps each DOC_MD_ID to a download URL for the agent. It first reads the stored
     * LOCATION_PATH, then rewrites it through the FDAAA document module.
     */
    private static class DocDownloadUrlGenerator extends BaseDocDiffGenerator<HashMap<Long, DocDiffModel>> {
        protected DocDownloadUrlGenerator(Criteria criteria, final String parentRequestTrace) {
            // The letter suffix ties this task's log lines to the mismatch exceptions with the
            // same letter in generateDiff.
            super(criteria, parentRequestTrace + "_" + "C");
        }

        @Override
        protected String getTaskType() {
            return "generating download urls";
        }

        @Override
        protected HashMap<Long, DocDiffModel> iProcessData() throws Exception {

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DocumentManagedDeviceRel"));
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumns(Arrays.asList(Column.getColumn("ServerDocDetails", "DOC_ID"),
                    Column.getColumn("ServerDocDetails", "LOCATION_PATH"),
                    Column.getColumn("DocumentManagedDeviceRel", "DOC_ID"),
                    Column.getColumn("DocumentManagedDeviceRel", "DOC_MD_ID")
            ));

            // Both joins are inner, so device relations lacking a DocumentManagedDeviceInfo or
            // ServerDocDetails row never reach the loop.
            selectQuery.addJoin(new Join("DocumentManagedDeviceRel", "DocumentManagedDeviceInfo", new String[]{"DOC_MD_ID"}, new String[]{"DOC_MD_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("DocumentManagedDeviceRel", "ServerDocDetails", new String[]{"DOC_ID"}, new String[]{"DOC_ID"}, Join.INNER_JOIN));

            HashMap<Long, String> dfsFileIdMap = null;
            DocMgmt.logger.log(Level.INFO, "getting agent dwnld urls");
            // One query fetches every needed row; the loop then resolves ServerDocDetails from
            // this DataObject in memory instead of querying again per document.
            final DataObject dataObject = DataAccess.get(selectQuery);
            DocMgmt.logger.log(Level.INFO, "got agent dwnld urls");
            final Iterator<Row> iterator = dataObject.getRows("DocumentManagedDeviceRel");
            if (iterator != null) {
                int iterationCount = 0;
                dfsFileIdMap = new HashMap<>();
                // The base URL and module implementation are looked up once, outside the loop, and
                // reused for the single bulk URL call below.
                final String serverBaseUrl = MDMEnrollmentUtil.getServerBaseURL();
                final FDAAAmdmDocImpl fdaaAmdmDocImpl = (FDAAAmdmDocImpl) FdaaaFactoryProvider.getFDAAAmoduleImpl(FdAaaMdmModule.MDM_DOC_IMPL);
                while (iterator.hasNext()) {
                    final Row docDeviceRelRow = iterator.next();
                    if (docDeviceRelRow != null) {
                        // Rows missing a DOC_ID, a ServerDocDetails row or a location path are
                        // logged and left out of the map. generateDiff then fails for such a
                        // DOC_MD_ID when it is also in the add/update set.
                        Long docId = (Long) docDeviceRelRow.get("DOC_ID");
                        Long docMdId = (Long) docDeviceRelRow.get("DOC_MD_ID");
                        if (docId != null) {
                            Row serverDocDetailsRow = dataObject.getRow("ServerDocDetails", new Criteria(Column.getColumn("ServerDocDetails", "DOC_ID"), docId, QueryConstants.EQUAL));
                            if (serverDocDetailsRow != null) {
                                String docLocationPath = (String) serverDocDetailsRow.get("LOCATION_PATH");
                                if (docLocationPath != null) {
                                    // Keyed by DOC_MD_ID, so several device relations for one
                                    // document each get an entry, even though they may share the
                                    // same path value.
                                    dfsFileIdMap.put(docMdId, docLocationPath);
                                } else {
                                    DocMgmt.logger.log(Level.SEVERE
                                            , "selectQuery:{0}, docDeviceRelRow:{1}, serverDocDetailsRow:{2}, docLocationPath is null"
                                            , new Object[]{selectQuery, docDeviceRelRow, serverDocDetailsRow});
                                }
                            } else {
                                DocMgmt.logger.log(Level.SEVERE
                                        , "selectQuery:{0}, docDeviceRelRow:{1}, serverDocDetailsRow is null"
                                        , new Object[]{selectQuery, docDeviceRelRow});
                            }
                        } else {
                            DocMgmt.logger.log(Level.SEVERE
                                    , "selectQuery:{0}, docId is null, docDeviceRelRow:{1}"
                                    , new Object[]{selectQuery, docDeviceRelRow});
                        }
                    } else {
                        DocMgmt.logger.log(Level.SEVERE, "selectQuery:{0}, docDeviceRelRow is null", selectQuery);
                    }
                    // Counts every row seen, including skipped ones, so a positive count does not
                    // promise that the map has entries.
                    iterationCount++;
                }
                DocMgmt.logger.log(Level.SEVERE, "prelim iterationCount:{0}", iterationCount);
                if (iterationCount > 0) {
                    // The values view is passed directly, so duplicate paths from different
                    // DOC_MD_IDs are handed over as they appear in the map.
                    final Collection<String> filePaths = dfsFileIdMap.values();
                    long startTime = System.currentTimeMillis();
                    DocMgmt.logger.log(Level.SEVERE, "filePaths size:{0} ... getting revised dwnld urls", filePaths.size());
                    // The result maps each original path to its revised URL. All DOC_MD_IDs that
                    // share a path therefore receive the same revised URL.
                    final HashMap<String, String> revisedFilePaths = fdaaAmdmDocImpl.getAgentDownloadUrl(serverBaseUrl, filePaths, dataObject);
                    long endTime = System.currentTimeMillis();
                    DocMgmt.logger.log(Level.SEVERE, "revisedPaths size:{0} ... got revised dwnld urls in {1}"
                            , new Object[]{revisedFilePaths.size(), DmjUtil.formatDurationMS(endTime - startTime)});
                    // setValue changes values in place during iteration, which HashMap allows
                    // because the key set is untouched. A path with no revision keeps its raw
                    // location path, with only a warning logged.
                    for (final Map.Entry<Long, String> entry : dfsFileIdMap.entrySet()) {
                        final String filePath = entry.getValue();
                        final String revisedFilePath = revisedFilePaths.getOrDefault(filePath, null);
                        if (revisedFilePath != null) {
                            entry.setValue(revisedFilePath);
                        } else {
                            DocMgmt.logger.log(Level.WARNING, "revisedFilePath is null for {0}", filePath);
                        }
                    }
                }
                DocMgmt.logger.log(Level.SEVERE, "done with iterationCount:{0}", iterationCount);
            }

            // Returns null, not an empty map, when nothing resolved; generateDiff treats null and
            // empty the same way.
            if (dfsFileIdMap != null && !dfsFileIdMap.isEmpty()) {
                final HashMap<Long, DocDiffModel> docDiffModels = new HashMap<>();
                for (final Map.Entry<Long, String> entry : dfsFileIdMap.entrySet()) {
                    final Long docMdId = entry.getKey();
                    final String dwnldUrl = entry.getValue();
                    final DocDiffModel docDiffModel = DocDiffModel.newBuilder().setDocMdId(docMdId).setAgentDwnldUrl(dwnldUrl)
                            .build();
                    docDiffModels.put(docMdId, docDiffModel);
                }
                return docDiffModels;
            }
            return null;
        }
    }

    /**
     * Task D: collects the tag names of each document under its DOC_MD_ID for the device rows
     * matched by the shared criteria.
     */
    private static class DocsTagGenerator extends BaseDocDiffGenerator<HashMap<Long, DocDiffModel>> {
        protected DocsTagGenerator(Criteria criteria, final String parentRequestTrace) {
            super(criteria, parentRequestTrace + "_" + "D");
        }

        @Override
        protected String getTaskType() {
            return "fetching tags";
        }

        @Override
        protected HashMap<Long, DocDiffModel> iProcessData() throws Exception {

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DocumentDetails"));
            // The added condition keeps only tag relations whose MODIFIED_TIME is at or after the
            // document's UPDATED_TIME. Tags linked before the document's last update are therefore
            // left out.
            selectQuery.setCriteria(criteria.and(new Criteria(
                    Column.getColumn("DocumentDetails", "UPDATED_TIME")
                    , Column.getColumn("DocumentTagRel", "MODIFIED_TIME"), QueryConstants.LESS_EQUAL)
            ));
            selectQuery.addSelectColumns(Arrays.asList(Column.getColumn("DocumentTags", "TAG_ID")
                    , Column.getColumn("DocumentTags", "TAG_NAME")
                    , Column.getColumn("DocumentTagRel", "TAG_ID")
                    , Column.getColumn("DocumentTagRel", "DOC_ID")
                    , Column.getColumn("DocumentManagedDeviceRel", "DOC_ID")
                    , Column.getColumn("DocumentManagedDeviceRel", "DOC_MD_ID")
            ));

            // All joins are inner, so a document with no qualifying tag relation yields no rows at
            // all. generateDiff then falls back to an empty tag array.
            selectQuery.addJoin(new Join("DocumentDetails", "DocumentTagRel", new String[]{"DOC_ID"}, new String[]{"DOC_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("DocumentTagRel", "DocumentTags", new String[]{"TAG_ID"}, new String[]{"TAG_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("DocumentDetails", "DocumentManagedDeviceRel", new String[]{"DOC_ID"}, new String[]{"DOC_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("DocumentManagedDeviceRel", "DocumentManagedDeviceInfo", new String[]{"DOC_MD_ID"}, new String[]{"DOC_MD_ID"}, Join.INNER_JOIN));

            final DataObject dataObject = DataAccess.get(selectQuery);
            Iterator<Row> iterator = dataObject.getRows("DocumentManagedDeviceRel");
            if (iterator != null) {
                final HashMap<Long, DocDiffModel> docDiffModels = new HashMap<>();
                while (iterator.hasNext()) {
                    final Row docDeviceRelRow = iterator.next();
                    final Long docId = (Long) docDeviceRelRow.get("DOC_ID");
                    final Long docMdId = (Long) docDeviceRelRow.get("DOC_MD_ID");
                    // Tags are looked up by DOC_ID, so every DOC_MD_ID of the same document gets
                    // the same tag list.
                    final Iterator<Row> docTagRelItr = dataObject.getRows("DocumentTagRel", new Criteria(Column.getColumn("DocumentTagRel", "DOC_ID"), docId, QueryConstants.EQUAL));
                    if (docTagRelItr != null) {
                        DocDiffModel.Builder docDiffModelBuilder = DocDiffModel.newBuilder();
                        docDiffModelBuilder.setDocMdId(docMdId);
                        while (docTagRelItr.hasNext()) {
                            final Row docTagRelRow = docTagRelItr.next();
                            final Long tagId = (Long) docTagRelRow.get("TAG_ID");
                            // Resolves each tag relation to its name in the fetched DocumentTags
                            // rows; a tag id that appears under several documents is shared among
                            // them.
                            final Row docTagRow = dataObject.getRow("DocumentTags", new Criteria(Column.getColumn("DocumentTags", "TAG_ID"), tagId, QueryConstants.EQUAL));
                            final String tagName = (String) docTagRow.get("TAG_NAME");
                            docDiffModelBuilder.addTag(tagName);
                        }
                        List<String> tags = docDiffModelBuilder.getTags();
                        // Models are stored only when at least one tag was found, so a missing key
                        // in the result means no tags.
                        if ((tags != null && !tags.isEmpty())) {
                            final DocDiffModel docDiffModel = docDiffModelBuilder.build();
                            docDiffModels.put(docMdId, docDiffModel);
                        }
                    }
                }
                return docDiffModels;
            }
            return null;
        }
    }

    /**
     * Task E: attaches to each DOC_MD_ID the deployment policy settings and config name and
     * description under which the document was assigned to this device.
     */
    private static class DocsPolicyGenerator extends BaseDocDiffGenerator<HashMap<Long, DocDiffModel>> {
        /**
         * The device id filters DocumentPolicyResourceRel both in the join and in the per-row
         * lookup, because the shared criteria only constrains DocumentManagedDeviceRel.
         */
        private final Long deviceID;

        protected DocsPolicyGenerator(Criteria criteria, final Long deviceID, final String parentRequestTrace) {
            super(criteria, parentRequestTrace + "_" + "E");
            this.deviceID = deviceID;
        }

        @Override
        protected String getTaskType() {
            return "fetching policies";
        }

        @Override
        protected HashMap<Long, DocDiffModel> iProcessData() throws Exception {

            final Criteria docPolicyResRelCri = new Criteria(Column.getColumn("DocumentPolicyResourceRel", "RESOURCE_ID"), deviceID, QueryConstants.EQUAL);
            // The join condition matches policy rows to device rows on DOC_ID and requires both
            // sides to belong to this device, so policies assigned to other resources never join
            // in.
            final Criteria docPolicyResRelJoinCri = docPolicyResRelCri.and(new Criteria(Column.getColumn("DocumentManagedDeviceRel", "MANAGEDDEVICE_ID"), deviceID, QueryConstants.EQUAL))
                    .and(new Criteria(Column.getColumn("DocumentManagedDeviceRel", "DOC_ID"), Column.getColumn("DocumentPolicyResourceRel", "DOC_ID"), QueryConstants.EQUAL));

            final SelectQuery docDiffQuery = new SelectQueryImpl(Table.getTable("DocumentManagedDeviceRel"));
            // The resource filter is also added to the WHERE clause, on top of the shared
            // criteria, so only this device's policy rows are returned.
            docDiffQuery.setCriteria(criteria.and(docPolicyResRelCri));
            docDiffQuery.addSelectColumns(Arrays.asList(
                    Column.getColumn("DocumentManagedDeviceRel", "DOC_ID"),
                    Column.getColumn("DocumentManagedDeviceRel", "DOC_MD_ID"),
                    Column.getColumn("DocumentPolicyResourceRel", "DOC_ID"),
                    Column.getColumn("DocumentPolicyResourceRel", "RESOURCE_ID"),
                    Column.getColumn("DocumentPolicyResourceRel", "DEPLOYMENT_POLICY_ID"),
                    Column.getColumn("CMDeploymentPolicy", "DEPLOYMENT_POLICY_ID"),
                    Column.getColumn("CMDeploymentPolicy", "AUTO_DOWNLOAD"),
                    Column.getColumn("CMDeploymentPolicy", "DOCUMENT_SHARE"),
                    Column.getColumn("CMDeploymentPolicy", "CLIP_RESTRICT"),
                    Column.getColumn("CMDeploymentPolicy", "DOCUMENT_DELETE"),
                    Column.getColumn("CMDeploymentPolicy", "SCREENSHOT_RESTRICT"),
                    Column.getColumn("CMDeploymentPolicy", "REQUIRE_PASSWORD"),
                    Column.getColumn("DeploymentPolicy", "DEPLOYMENT_POLICY_ID"),
                    Column.getColumn("DeploymentPolicy", "DEPLOYMENT_CONFIG_ID"),
                    Column.getColumn("DeploymentConfig", "DEPLOYMENT_CONFIG_ID"),
                    Column.getColumn("DeploymentConfig", "DEPLOYMENT_CONFIG_NAME"),
                    Column.getColumn("DeploymentConfig", "DEPLOYMENT_CONFIG_DESCRIPTION")
            ));

            docDiffQuery.addJoin(new Join("DocumentManagedDeviceRel", "DocumentManagedDeviceInfo", new String[]{"DOC_MD_ID"}, new String[]{"DOC_MD_ID"}, Join.INNER_JOIN));
            docDiffQuery.addJoin(new Join("DocumentManagedDeviceRel", "DocumentPolicyResourceRel", docPolicyResRelJoinCri, Join.INNER_JOIN));
            // Every join in the policy chain is inner, so a document lacking any link in the chain
            // is absent from the result and gets an empty policy object in generateDiff.
            docDiffQuery.addJoin(new Join("DocumentPolicyResourceRel", "CMDeploymentPolicy", new String[]{"DEPLOYMENT_POLICY_ID"}, new String[]{"DEPLOYMENT_POLICY_ID"}, Join.INNER_JOIN));
            docDiffQuery.addJoin(new Join("CMDeploymentPolicy", "DeploymentPolicy", new String[]{"DEPLOYMENT_POLICY_ID"}, new String[]{"DEPLOYMENT_POLICY_ID"}, Join.INNER_JOIN));
            docDiffQuery.addJoin(new Join("DeploymentPolicy", "DeploymentConfig", new String[]{"DEPLOYMENT_CONFIG_ID"}, new String[]{"DEPLOYMENT_CONFIG_ID"}, Join.INNER_JOIN));

            final DataObject dataObject = DataAccess.get(docDiffQuery);
            final Iterator<Row> iterator = dataObject.getRows("DocumentManagedDeviceRel");
            if (iterator != null) {
                final HashMap<Long, DocDiffModel> docDiffModels = new HashMap<>();
                while (iterator.hasNext()) {
                    final Row docDeviceRelRow = iterator.next();
                    final Long docId = (Long) docDeviceRelRow.get("DOC_ID");
                    final Long docMdId = (Long) docDeviceRelRow.get("DOC_MD_ID");
                    // Picks the policy row for this document and device from the fetched rows;
                    // with several matches only the row getRow returns is used.
                    final Row docPolicyResourceRow = dataObject.getRow("DocumentPolicyResourceRel",
                            new Criteria(Column.getColumn("DocumentPolicyResourceRel", "DOC_ID"), docId, QueryConstants.EQUAL)
                                    .and(new Criteria(Column.getColumn("DocumentPolicyResourceRel", "RESOURCE_ID"), deviceID, QueryConstants.EQUAL))
                    );
                    final Long deploymentPolicyId = (Long) docPolicyResourceRow.get("DEPLOYMENT_POLICY_ID");
                    final Row cmDeploymentPolicyRow = dataObject.getRow("CMDeploymentPolicy", new Criteria(Column.getColumn("CMDeploymentPolicy", "DEPLOYMENT_POLICY_ID"), deploymentPolicyId, QueryConstants.EQUAL));
                    // These values are read as Integer objects and passed to the builder without
                    // null checks or conversion.
                    final Integer autoDownload = (Integer) cmDeploymentPolicyRow.get("AUTO_DOWNLOAD");
                    final Integer documentShare = (Integer) cmDeploymentPolicyRow.get("DOCUMENT_SHARE");
                    final Integer clipRestrict = (Integer) cmDeploymentPolicyRow.get("CLIP_RESTRICT");
                    final Integer documentDelete = (Integer) cmDeploymentPolicyRow.get("DOCUMENT_DELETE");
                    final Integer screenshotRestrict = (Integer) cmDeploymentPolicyRow.get("SCREENSHOT_RESTRICT");
                    final Integer requiredPassword = (Integer) cmDeploymentPolicyRow.get("REQUIRE_PASSWORD");
                    // Walks from the policy to its deployment config to fetch the display name and
                    // description sent with the settings.
                    final Row deploymentPolicyRow = dataObject.getRow("DeploymentPolicy", new Criteria(Column.getColumn("DeploymentPolicy", "DEPLOYMENT_POLICY_ID"), deploymentPolicyId, QueryConstants.EQUAL));
                    final Long deploymentConfigId = (Long) deploymentPolicyRow.get("DEPLOYMENT_CONFIG_ID");
                    final Row deploymentConfigRow = dataObject.getRow("DeploymentConfig", new Criteria(Column.getColumn("DeploymentConfig", "DEPLOYMENT_CONFIG_ID"), deploymentConfigId, QueryConstants.EQUAL));
                    final String configName = (String) deploymentConfigRow.get("DEPLOYMENT_CONFIG_NAME");
                    final String configDescription = (String) deploymentConfigRow.get("DEPLOYMENT_CONFIG_DESCRIPTION");
                    final DocPolicyModel docPolicyModel = DocPolicyModel.newBuilder()
                            .setAutoDownload(autoDownload)
                            .setDocumentShare(documentShare)
                            .setClipRestrict(clipRestrict)
                            .setDocumentDelete(documentDelete)
                            .setScreenshotRestrict(screenshotRestrict)
                            .setRequirePassword(requiredPassword)
                            .setConfigName(configName)
                            .setConfigDescription(configDescription).setDeploymentPolicyId(deploymentPolicyId)
                            .build();
                    // The model carries only the DOC_MD_ID and the policy; generateDiff checks the
                    // id again before using it.
                    final DocDiffModel docDiffModel = DocDiffModel.newBuilder().setDocMdId(docMdId).setDocPolicy(docPolicyModel).build();
                    // if there are duplicate policies for the same row, the last one wins here
                    docDiffModels.put(docMdId, docDiffModel);
                }
                return docDiffModels;
            }
            return null;
        }
    }


    /**
     * Task A: finds dissociated documents the agent still needs to remove. It is only created when
     * an earlier sync point exists.
     */
    private static class ToBeRemovedDocsDiffGenerator extends BaseDocDiffGenerator<HashMap<Long, DocDiffModel>> {
        private final Long agentLastSyncAt;

        protected ToBeRemovedDocsDiffGenerator(final Criteria criteria, final Long agentLastSyncAt, final String parentRequestTrace) {
            // agentLastSyncAt is kept so that generateStatus can apply the same sync-point rules
            // here as in the add/update task.
            super(criteria, parentRequestTrace + "_" + "A");
            this.agentLastSyncAt = agentLastSyncAt;
        }

        @Override
        protected String getTaskType() {
            return "fetching docs to be removed";
        }

        @Override
        protected HashMap<Long, DocDiffModel> iProcessData() throws Exception {
            final SelectQuery docDiffQuery = new SelectQueryImpl(Table.getTable("DocumentManagedDeviceRel"));
            docDiffQuery.setCriteria(criteria);
            docDiffQuery.addSelectColumns(Arrays.asList(
                    Column.getColumn("DocumentManagedDeviceRel", "DOC_ID"),
                    Column.getColumn("DocumentManagedDeviceRel", "DOC_MD_ID"),
                    Column.getColumn("DocumentManagedDeviceInfo", "STATUS_ID"),
                    Column.getColumn("DocumentManagedDeviceInfo", "ASSOCIATE"),
                    Column.getColumn("DocumentManagedDeviceInfo", "DOC_MD_ID")
            ));

            // An inner join on DOC_MD_ID pairs each device relation with its status and
            // association flag.
            docDiffQuery.addJoin(new Join("DocumentManagedDeviceRel", "DocumentManagedDeviceInfo", new String[]{"DOC_MD_ID"}, new String[]{"DOC_MD_ID"}, Join.INNER_JOIN));
            final DataObject dataObject = DataAccess.get(docDiffQuery);
            final Iterator<Row> iterator = dataObject.getRows("DocumentManagedDeviceRel");
            if (iterator != null) {
                final HashMap<Long, DocDiffModel> docDiffModels = new HashMap<>();
                while (iterator.hasNext()) {
                    final Row docDeviceRelRow = iterator.next();
                    final Long docId = (Long) docDeviceRelRow.get("DOC_ID");
                    final Long docMdId = (Long) docDeviceRelRow.get("DOC_MD_ID");
                    // The info row is found by DOC_MD_ID in the fetched rows and unboxed directly,
                    // so STATUS_ID and ASSOCIATE must be present.
                    final Row docDeviceInfoRow = dataObject.getRow("DocumentManagedDeviceInfo", new Criteria(Column.getColumn("DocumentManagedDeviceInfo", "DOC_MD_ID"), docMdId, QueryConstants.EQUAL));
                    final int actualStatus = (Integer) docDeviceInfoRow.get("STATUS_ID");
                    final boolean associate = (boolean) docDeviceInfoRow.get("ASSOCIATE");

                    // Only status 8 is sent, meaning a row that was at 12 or 200 and is now
                    // dissociated. For example, stored status 200 with associate false gives 8 and
                    // the row is included; every other outcome is logged and skipped.
                    int computedStatus = generateStatus(actualStatus, associate, agentLastSyncAt);
                    if (computedStatus == 8) {
                        final DocDiffModel docDiffModel = DocDiffModel.newBuilder()
                                .setDocId(docId).setDocMdId(docMdId).setStatus(computedStatus).build();
                        docDiffModels.put(docMdId, docDiffModel);
                    } else {
                        DocMgmt.logger.log(Level.INFO
                                , "docId:{0}, docMdId:{1}, agentLastSyncAt:{2}, being skipped for associate:{3}, actual status:{4}, computed status:{5}"
                                , new Object[]{String.valueOf(docId), String.valueOf(docMdId)
                                        , String.valueOf(agentLastSyncAt), associate, actualStatus, computedStatus});
                    }

                }
                return docDiffModels;
            }
            return null;
        }
    }

    /**
     * Task B: builds the full description of each associated document the agent should add or
     * keep, with name, type, size, checksum and association time.
     */
    private static class ToBeAddedOrUpdatedDocsDiffGenerator extends BaseDocDiffGenerator<HashMap<Long, DocDiffModel>> {
        private final Long agentLastSyncAt;

        protected ToBeAddedOrUpdatedDocsDiffGenerator(final Criteria criteria, final Long agentLastSyncAt, final String parentRequestTrace) {
            super(criteria, parentRequestTrace + "_" + "B");
            this.agentLastSyncAt = agentLastSyncAt;
        }

        @Override
        protected String getTaskType() {
            return "fetchings docs to be added or updated";
        }

        @Override
        protected HashMap<Long, DocDiffModel> iProcessData() throws Exception {
            // The query starts from DocumentDetails, so every returned relation already has the
            // document's metadata on hand.
            final SelectQuery docDiffQuery = new SelectQueryImpl(Table.getTable("DocumentDetails"));
            docDiffQuery.setCriteria(criteria);
            docDiffQuery.addSelectColumns(Arrays.asList(
                    Column.getColumn("DocumentDetails", "SIZE"),
                    Column.getColumn("DocumentDetails", "DOC_ID"),
                    Column.getColumn("DocumentDetails", "DOC_NAME"),
                    Column.getColumn("DocumentDetails", "DOC_TYPE"),
                    Column.getColumn("DocumentDetails", "MIME_TYPE"),
                    Column.getColumn("DocumentDetails", "REPOSITORY_TYPE"),
                    Column.getColumn("ServerDocDetails", "DOC_ID"),
                    Column.getColumn("ServerDocDetails", "CHECKSUM"),
                    Column.getColumn("DocumentManagedDeviceRel", "DOC_ID"),
                    Column.getColumn("DocumentManagedDeviceRel", "DOC_MD_ID"),
                    Column.getColumn("DocumentManagedDeviceInfo", "DOC_MD_ID"),
                    Column.getColumn("DocumentManagedDeviceInfo", "ASSOCIATE"),
                    Column.getColumn("DocumentManagedDeviceInfo", "STATUS_ID"),
                    Column.getColumn("DocumentManagedDeviceInfo", "ASSOCIATED_AT")
            ));

            docDiffQuery.addJoin(new Join("DocumentDetails", "DocumentManagedDeviceRel", new String[]{"DOC_ID"}, new String[]{"DOC_ID"}, Join.INNER_JOIN));
            docDiffQuery.addJoin(new Join("DocumentManagedDeviceRel", "DocumentManagedDeviceInfo", new String[]{"DOC_MD_ID"}, new String[]{"DOC_MD_ID"}, Join.INNER_JOIN));
            // ServerDocDetails is a left join, so documents without a server copy still come back
            // from the query.
            docDiffQuery.addJoin(new Join("DocumentDetails", "ServerDocDetails", new String[]{"DOC_ID"}, new String[]{"DOC_ID"}, Join.LEFT_JOIN));

            final DataObject dataObject = DataAccess.get(docDiffQuery);
            final Iterator<Row> iterator = dataObject.getRows("DocumentManagedDeviceRel");
            if (iterator != null) {
                final HashMap<Long, DocDiffModel> docDiffModels = new HashMap<>();
                while (iterator.hasNext()) {
                    final Row docDeviceRelRow = iterator.next();
                    final Long docId = (Long) docDeviceRelRow.get("DOC_ID");
                    final Long docMdId = (Long) docDeviceRelRow.get("DOC_MD_ID");
                    final Row docDeviceInfoRow = dataObject.getRow("DocumentManagedDeviceInfo", new Criteria(Column.getColumn("DocumentManagedDeviceInfo", "DOC_MD_ID"), docMdId, QueryConstants.EQUAL));
                    final int actualStatus = (Integer) docDeviceInfoRow.get("STATUS_ID");
                    final boolean associate = (boolean) docDeviceInfoRow.get("ASSOCIATE");
                    final Long distributedTIme = (Long) docDeviceInfoRow.get("ASSOCIATED_AT");
                    // On a first sync (-1) every associated row becomes 12. Later syncs pass 12
                    // and 200 through, and anything else is skipped.
                    int computedStatus = generateStatus(actualStatus, associate, agentLastSyncAt);
                    // Only these two statuses are sent; the models are keyed by DOC_MD_ID and
                    // drive the main loop in generateDiff.
                    if (computedStatus == 12 || computedStatus == 200) {
                        final Row docRow = dataObject.getRow("DocumentDetails", new Criteria(Column.getColumn("DocumentDetails", "DOC_ID"), docId, QueryConstants.EQUAL));
                        final Long size = (Long) docRow.get("SIZE");
                        final String name = (String) docRow.get("DOC_NAME");
                        final int docType = (Integer) docRow.get("DOC_TYPE");
                        // String.valueOf turns a missing MIME type into the text "null" instead of
                        // a null value.
                        final String mimeType = String.valueOf(docRow.get("MIME_TYPE"));
                        final int repoType = (Integer) docRow.get("REPOSITORY_TYPE");
                        // The extension comes from the document type. The "NA" marker becomes an
                        // empty suffix, so a name "report" with type-derived ".pdf" gives
                        // "report.pdf", while an unknown type leaves plain "report".
                        String docExtension = DocMgmtDataHandler.getDocExtention(docType);
                        if ((docExtension.equals("NA"))) {
                            docExtension = "";
                        }
                        final String docFileName = name + docExtension;
                        final Row serverDocRow = dataObject.getRow("ServerDocDetails", new Criteria(Column.getColumn("ServerDocDetails", "DOC_ID"), docId, QueryConstants.EQUAL));
                        String checkSum = (String) serverDocRow.get("CHECKSUM");
                        // An empty or missing checksum is replaced with "---", so the field is
                        // never empty in the response.
                        if (MDMStringUtils.isEmpty(checkSum)) {
                            checkSum = "---";
                        }
                        final DocDiffModel docDiffModel = DocDiffModel.newBuilder()
                                .setStatus(computedStatus).setDocId(docId).setDocMdId(docMdId)
                                .setSize(size).setName(docFileName)
                                .setDocType(docType).setMimeType(mimeType)
                                .setRepoType(repoType).setCheckSum(checkSum).setDistributedTime(distributedTIme)
                                .build();
                        docDiffModels.put(docMdId, docDiffModel);
                    } else {
                        DocMgmt.logger.log(Level.INFO
                                , "docId:{0}, docMdId:{1}, agentLastSyncAt:{2}, being skipped for associate:{3}, actual status:{4}, computed status:{5}"
                                , new Object[]{String.valueOf(docId), String.valueOf(docMdId)
                                        , String.valueOf(agentLastSyncAt), associate, actualStatus, computedStatus});
                    }
                }
                return docDiffModels;
            }
            return null;
        }
    }

    /**
     * Builds a unique label for one sync request from the thread id, request time, a random UUID,
     * the device and the last sync point. The label prefixes every log line of the request and its
     * tasks.
     */
    private static String generateRequestTrace(final Long requestedAt, final Long deviceID, final Long agentLastSyncAt) {

        // Each number is converted with String.valueOf first, because MessageFormat would
        // otherwise apply locale grouping and print 123456 as 123,456.
        final String requestTrace = MessageFormat.format("ART_{0}_{1}_{2}_{3}_{4}"
                , String.valueOf(Thread.currentThread().getId())
                , String.valueOf(requestedAt)
                , UUID.randomUUID().toString()
                , String.valueOf(deviceID)
                , String.valueOf(agentLastSyncAt));

        DocMgmt.logger.log(Level.INFO, "produced requestTrace:{0}", requestTrace);
        return requestTrace;
    }

    /**
     * Every document sent goes through this helper, so the ack list and the response array stay in
     * step one to one.
     */
    private static void addToJsonAr(final JSONArray agentResponse, final JSONObject curDocDetails
            , final List<Long> authorizedDocMDidsForAck, final Long docMdId, final String requestTrace) {
        // Whatever is added here is what later gets marked applied or cached for acknowledgement.
        authorizedDocMDidsForAck.add(docMdId);
        DocMgmt.logger.log(Level.INFO, "{0}{1}{2}"
                , new Object[]{requestTrace, System.lineSeparator(), IdpsUtil.getPrettyJSON(curDocDetails)});
        agentResponse.put(curDocDetails);
    }

    /**
     * Writes the fields shared by removal and add/update entries, all as strings; the computed
     * status goes under "Task".
     */
    private static void addCommonDetails(final JSONObject jsonObject, final Long docId, final Long docMdId, final int status) {
        jsonObject.put("DOC_ID", String.valueOf(docId));
        jsonObject.put("Task", String.valueOf(status));
        jsonObject.put("DOC_MD_ID", String.valueOf(docMdId));
    }

    /**
     * Runs the whole diff for one device sync. It starts the query tasks, builds the response with
     * removals first, then add/update entries, and finally marks the sent rows or caches them for
     * acknowledgement. Any mismatched or missing DOC_MD_ID throws a RuntimeException, which aborts
     * the whole response.
     */
    static JSONArray generateDiff(final Long deviceID, final Long agentLastSyncAt, final Long syncRequstTime
            , final boolean ackSupported) throws Exception {
        final JSONArray agentResponse = new JSONArray();
        final List<Long> authorizedDocMDidsForAck = new ArrayList<>();
        final List<Long> docList = new ArrayList<>();
        final String requestTrace = generateRequestTrace(syncRequstTime, deviceID, agentLastSyncAt);
        // One criteria for associated rows is shared by the add/update, URL, tag and policy tasks,
        // so they all see the same set of device rows.
        final Criteria criteria = generateCriteria(deviceID, agentLastSyncAt, false);

        // Removals are only computed against an earlier sync point; on a first sync the agent just
        // receives the full associated set.
        final boolean generatedToBeRemovedDocs = (agentLastSyncAt != null && agentLastSyncAt != -1);

        final DocDownloadUrlGenerator docDownloadUrlGeneratorTask = new DocDownloadUrlGenerator(criteria, requestTrace);
        final DocsTagGenerator docsTagGeneratorTask = new DocsTagGenerator(criteria, requestTrace);
        final DocsPolicyGenerator docsPolicyGeneratorTask = new DocsPolicyGenerator(criteria, deviceID, requestTrace);
        final ToBeAddedOrUpdatedDocsDiffGenerator toBeAorUdocsDiffGeneratorTask = new ToBeAddedOrUpdatedDocsDiffGenerator(criteria, agentLastSyncAt, requestTrace);
        ToBeRemovedDocsDiffGenerator toBeRemovedDocsDiffGeneratorTask = null;

        // The four tasks run concurrently; their results are collected only when first needed
        // further down.
        ExecutionService.executeAsynchronously(docDownloadUrlGeneratorTask);
        ExecutionService.executeAsynchronously(docsTagGeneratorTask);
        ExecutionService.executeAsynchronously(docsPolicyGeneratorTask);
        ExecutionService.executeAsynchronously(toBeAorUdocsDiffGeneratorTask);

        if (generatedToBeRemovedDocs) {
            // Removal uses its own criteria with ASSOCIATE false, so its rows never overlap the
            // associated rows used by the other tasks.
            final Criteria removeDocCriteria = generateCriteria(deviceID, agentLastSyncAt, true);
            toBeRemovedDocsDiffGeneratorTask = new ToBeRemovedDocsDiffGenerator(removeDocCriteria, agentLastSyncAt, requestTrace);
            ExecutionService.executeAsynchronously(toBeRemovedDocsDiffGeneratorTask);
            // The removal result is collected before any add/update work, which puts removal
            // entries at the front of the response array.
            final HashMap<Long, DocDiffModel> toBeRemovedDocDiffModels = toBeRemovedDocsDiffGeneratorTask.getResult();

            for (final Map.Entry<Long, DocDiffModel> entry : toBeRemovedDocDiffModels.entrySet()) {
                final Long docMdId = entry.getKey();
                final DocDiffModel docDiffModel = entry.getValue();
                // Checks that the model's DOC_MD_ID agrees with its map key; a mismatch throws and
                // discards the whole diff.
                boolean isValidA = docDiffModel.validateDocMdId(docMdId);
                if (isValidA) {
                    JSONObject curDocDetails = new JSONObject();
                    final Long docId = docDiffModel.getDocId();
                    addCommonDetails(curDocDetails, docId, docMdId, docDiffModel.getStatus());
                    // docList collects DOC_IDs of every entry sent and is later handed to the
                    // summary revision.
                    docList.add(docId);
                    addToJsonAr(agentResponse, curDocDetails, authorizedDocMDidsForAck, docMdId, requestTrace);
                } else {
                    throw new RuntimeException("mismatched docMdIdA");
                }
            }
        }


        // Shared fallbacks for documents without tags or policy; the tag fallback is the string
        // "[]", not an array.
        final JSONArray emptyJsonArray = new JSONArray();
        final JSONObject emptyJsonObject = new JSONObject();
        final String emptyJsonArStr = emptyJsonArray.toString();

        HashMap<Long, DocDiffModel> docTagDocDiffModels = null;
        HashMap<Long, DocDiffModel> docPolicyDocDiffModels = null;
        HashMap<Long, DocDiffModel> docDwnldUrlDocDiffModels = null;
        // Every add/update entry must be enriched, so this map drives the rest of the loop.
        final HashMap<Long, DocDiffModel> toBeAddedOrUpdatedDocDiffModels = toBeAorUdocsDiffGeneratorTask.getResult();
        for (final Map.Entry<Long, DocDiffModel> entry : toBeAddedOrUpdatedDocDiffModels.entrySet()) {
            final Long docMdId = entry.getKey();
            final DocDiffModel docDiffModel = entry.getValue();
            boolean isValidB = docDiffModel.validateDocMdId(docMdId);
            if (isValidB) {
                JSONObject curDocDetails = new JSONObject();
                final Long docId = docDiffModel.getDocId();
                addCommonDetails(curDocDetails, docId, docMdId, docDiffModel.getStatus());
                docList.add(docId);
                curDocDetails.put("DOC_NAME", docDiffModel.getName());
                curDocDetails.put("MIME_TYPE", docDiffModel.getMimeType());
                curDocDetails.put("Checksum", docDiffModel.getCheckSum());
                curDocDetails.put("SIZE", String.valueOf(docDiffModel.getSize()));
                curDocDetails.put("DOC_TYPE", String.valueOf(docDiffModel.getDocType()));
                curDocDetails.put("REPOSITORY_TYPE", String.valueOf(docDiffModel.getRepoType()));
                curDocDetails.put("DISTRIBUTED_TIME", String.valueOf(docDiffModel.getDistributedTime()));

                // The URL result is fetched on the first document only and reused. When there is
                // nothing to add or update, this result is never collected; the same holds for the
                // tag and policy results below.
                if (docDwnldUrlDocDiffModels == null) {
                    docDwnldUrlDocDiffModels = docDownloadUrlGeneratorTask.getResult();
                }

                // A download URL is mandatory: an add/update document absent from the URL map
                // throws instead of being sent without a location.
                if (docDwnldUrlDocDiffModels != null && !docDwnldUrlDocDiffModels.isEmpty() && docDwnldUrlDocDiffModels.containsKey(docMdId)) {
                    final DocDiffModel agentDownloadUrlDocDiffModel = docDwnldUrlDocDiffModels.get(docMdId);

                    boolean isValidC = agentDownloadUrlDocDiffModel.validateDocMdId(docMdId);
                    if (isValidC) {
                        // The key is stored upper-cased; this entry carries the revised agent URL,
                        // not the stored server path.
                        curDocDetails.put("LOCATION_PATH".toUpperCase(), agentDownloadUrlDocDiffModel.getAgentDwnldUrl());
                        // tag
                        if (docTagDocDiffModels == null) {
                            docTagDocDiffModels = docsTagGeneratorTask.getResult();
                        }
                        // Tags are optional. Documents without an entry get "[]", and present tags
                        // are sent as the string form of a JSON array.
                        if (docTagDocDiffModels != null && !docTagDocDiffModels.isEmpty() && docTagDocDiffModels.containsKey(docMdId)) {
                            final DocDiffModel tagDocDiffModel = docTagDocDiffModels.get(docMdId);
                            boolean isValidD = tagDocDiffModel.validateDocMdId(docMdId);
                            if (isValidD) {
                                final List<String> tagNames = tagDocDiffModel.getTags();
                                final JSONArray tagNamesAr = JSONUtil.getInstance().convertListToJSONArray(tagNames);
                                curDocDetails.put("TAG_NAME", tagNamesAr.toString());
                            } else {
                                throw new RuntimeException("mismatched docMdIdD");
                            }
                        } else {
                            curDocDetails.put("TAG_NAME", emptyJsonArStr);
                        }


                        // policy
                        if (docPolicyDocDiffModels == null) {
                            docPolicyDocDiffModels = docsPolicyGeneratorTask.getResult();
                        }

                        // Policy is optional. Documents without an entry get an empty JSON object
                        // under "policy".
                        if (docPolicyDocDiffModels != null && !docPolicyDocDiffModels.isEmpty() && docPolicyDocDiffModels.containsKey(docMdId)) {
                            final DocDiffModel policyDocDiffModel = docPolicyDocDiffModels.get(docMdId);
                            boolean isValidE = policyDocDiffModel.validateDocMdId(docMdId);
                            if (isValidE) {
                                final DocPolicyModel docPolicyModel = policyDocDiffModel.getDocPolicy();
                                curDocDetails.put("policy", docPolicyModel.toJson());
                            } else {
                                throw new RuntimeException("mismatched docMdIdE");
                            }
                        } else {
                            curDocDetails.put("policy", emptyJsonObject);
                        }

                        addToJsonAr(agentResponse, curDocDetails, authorizedDocMDidsForAck, docMdId, requestTrace);
                    } else {
                        throw new RuntimeException("mismatched docMdIdC");
                    }
                } else {
                    // Reached when the URL task returned null or empty, or skipped this DOC_MD_ID
                    // for a missing path or server row.
                    throw new RuntimeException("docMdId missing from dwnld urls");
                }
            } else {
                throw new RuntimeException("mismatched docMdIdB");
            }
        }
        DocMgmt.logger.log(Level.INFO, "{0}{1}{2} docs being sent", new Object[]{requestTrace, System.lineSeparator(), agentResponse.length()});

        // The removal task slot holds null when no removal pass ran.
        ExecutionService.printSlowestTaskDetails(DocMgmt.logger, new AsyncExecReq[]{docDownloadUrlGeneratorTask
                , docsTagGeneratorTask
                , docsPolicyGeneratorTask
                , toBeAorUdocsDiffGeneratorTask
                , toBeRemovedDocsDiffGeneratorTask});

        // Without acknowledgement support, every sent row is marked applied immediately instead of
        // waiting for the agent to confirm.
        if (!ackSupported) {
            DocMgmt.logger.log(Level.INFO, "deviceID : {0}, agentLastSyncAt {1} at {2} marking as success without ack", new Object[]{deviceID, agentLastSyncAt, syncRequstTime});

            final UpdateQuery updateQuery = new UpdateQueryImpl("DocumentManagedDeviceInfo");
            // Updates exactly the DOC_MD_IDs placed in the response, both removals and
            // add/updates.
            updateQuery.setCriteria(new Criteria(Column.getColumn("DocumentManagedDeviceInfo", "DOC_MD_ID"), authorizedDocMDidsForAck.toArray(new Long[0]), QueryConstants.IN));
            updateQuery.setUpdateColumn("AGENT_APPLIED_TIME", syncRequstTime);
            // Sent rows move to status 6, which the criteria then excludes on later incremental
            // syncs.
            updateQuery.setUpdateColumn("STATUS_ID", 6);
            final int numRowsUpdated = DirectoryQueryutil.executeUpdateQuery(updateQuery, false);
            DocMgmt.logger.log(Level.INFO, "deviceID : {0}, agentLastSyncAt {1} at {2} marked{3} as success without ack", new Object[]{deviceID, agentLastSyncAt, syncRequstTime, numRowsUpdated});

            // The document summary is refreshed only on this path, after the status update.
            DocSummaryHandler.reviseDocSummary(docList);
        } else {
            // With acknowledgement support, the sent DOC_MD_IDs are cached under a key built from
            // the device and request time. A later acknowledgement can then be checked against
            // exactly what was sent; the 900 passed here matches the 15 minutes named in the log.
            if (!authorizedDocMDidsForAck.isEmpty()) {
                DocMgmt.logger.log(Level.INFO, "deviceID : {0}, agentLastSyncAt {1} at {2}. authorizing {3} for ack to happen within 15 minutes"
                        , new Object[]{String.valueOf(deviceID), String.valueOf(agentLastSyncAt), syncRequstTime, Arrays.toString(authorizedDocMDidsForAck.toArray(new Long[0]))});
                final String ackKey = DocMgmtDataHandler.getAckCacheKey(deviceID, syncRequstTime);
                ApiFactoryProvider.getCacheAccessAPI().putCache(ackKey, authorizedDocMDidsForAck, 2, 900);
            }
        }
        // Duration is measured from syncRequstTime, so it includes any time before this method was
        // entered.
        DocMgmt.logger.log(Level.INFO, "{0}{1}{2} docs sent in {3} ", new Object[]{requestTrace, System.lineSeparator(), agentResponse.length(), MDMUtil.formatDurationMS(System.currentTimeMillis() - syncRequstTime)});
        return agentResponse;
    }
}
