package com.me.uems.patch_mgmt.deployment.troubleshooting.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQuery;
import com.adventnet.ds.query.UnionQueryImpl;
import com.adventnet.sym.server.patch.util.PatchUtil;
import java.util.Arrays;
import java.util.function.UnaryOperator;
import java.util.logging.Level;
import java.util.logging.Logger;

// Builds the select queries used to find patch download and DS replication failures, and the
// union subquery of applicable patches that those queries rely on.
public class DeploymentTroubleshootingUtil {

    private static final Logger logger = Logger.getLogger("PatchManagementLogger");

    /**
     * Returns a query of the distinct RESOURCE_IDs in the collection that have an
     * AffectedPatchStatus row with STATUS_ID 202 for an applicable patch, and a download failure
     * for that patch or one of its dependencies. Any exception is logged and gives null, so
     * callers must handle null.
     */
    public SelectQuery getSelectQueryForPatchDownloadFailure(long collectionId, boolean isApd, long customerID) {

        SelectQuery selectQuery = null;
        try {

            String applicableAlias = "Applicable_Patches";
            String patchId = "patch.PATCH_ID_1";
            String dependencyPatch = "patch.DEPENDENCYPATCH_ID_1";
            String failedPatch = "Failed_Patch";
            String languageId = "LANGUAGE_ID_1";


            selectQuery = new SelectQueryImpl(Table.getTable("CollnToResources"));

            Criteria criAPSJoin = new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"), Column.getColumn("AffectedPatchStatus", "RESOURCE_ID"), 0);
            Criteria collIdCri = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), collectionId, 0);
            Criteria missingCri = new Criteria(Column.getColumn("AffectedPatchStatus", "STATUS_ID"), 202, 0);

            Join apsjoin = new Join("CollnToResources", "AffectedPatchStatus", collIdCri.and(criAPSJoin).and(missingCri), 2);
            selectQuery.addJoin(apsjoin);

            // "Applicable_Patches" with "patch.PATCH_ID_1" and "patch.DEPENDENCYPATCH_ID_1" must
            // stay equal to the aliases getPatchSubQuery gives its select columns, or these joins
            // name columns the derived table does not have.
            DerivedTable derivedTable = new DerivedTable(applicableAlias, getPatchSubQuery(collectionId, isApd, customerID));

            // Each affected patch joins every derived row with the same PATCH_ID_1: one row for
            // the patch itself and one per dependency. For patch 10 that depends on 11, the rows
            // are (10,10) and (10,11), so the next join checks locations for both 10 and 11.
            Join derJoin = new Join(Table.getTable("AffectedPatchStatus"), derivedTable, new String[]{"PATCH_ID"}, new String[]{patchId}, 2);
            selectQuery.addJoin(derJoin);

            // The supersede extension is keyed on AffectedPatchStatus.PATCH_ID here, the affected
            // patch itself. It is added after that table's join because it refers to it.
            SupersedeUtil.joinSupersedeExtension(selectQuery, "AffectedPatchStatus", "PATCH_ID", UnaryOperator.identity());

            Join pmplJoin = new Join(derivedTable, Table.getTable("PMPatchLocation"), new String[]{dependencyPatch}, new String[]{"PATCHID"}, 2);
            selectQuery.addJoin(pmplJoin);

            Criteria criteriaForPatch = new Criteria(
                    Column.getColumn("PMPatchLocation", "PATCHID"),
                    Column.getColumn("PatchToDepFiles", "PATCHID"),
                    0
            );
            Criteria criteriaForLanguageIdJoin = new Criteria(
                    Column.getColumn("PMPatchLocation", "LANGUAGEID"),
                    Column.getColumn("PatchToDepFiles", "LANGUAGEID"),
                    0
            );
            Join pdfJoin = new Join("PMPatchLocation", "PatchToDepFiles", criteriaForPatch.and(criteriaForLanguageIdJoin), 1);
            selectQuery.addJoin(pdfJoin);

            Join joinPSL  = new Join("PMPatchLocation", "PatchStoreLocation", new String[]{"PATCHID", "LANGUAGEID"}, new String[]{"PATCHID", "LANGUAGEID"}, 1);
            selectQuery.addJoin(joinPSL);

            Join joinFSL = new Join("PatchToDepFiles", "FileStoreLocation", new String[]{"FILE_ID"}, new String[]{"FILE_ID"}, 1);
            selectQuery.addJoin(joinFSL);

            Join updJoin = new Join("PMPatchLocation", "UploadedPatchDetails", new String[]{"PATCHID", "LANGUAGEID"}, new String[]{"PATCH_ID", "LANGUAGEID"}, 1);
            selectQuery.addJoin(updJoin);

            // A location whose LANGUAGEID is 0 passes for every resource. Any other language must
            // equal the resource's own PatchMgmtOSInfo language. For a resource with language 5,
            // locations in 5 and 0 are kept and one in 7 is dropped.
            Criteria criForPMOSINFO = new Criteria(Column.getColumn("PMPatchLocation", "LANGUAGEID"), Column.getColumn("PatchMgmtOSInfo", "LANGUAGEID"), 0);
            criForPMOSINFO = criForPMOSINFO.or(new Criteria(Column.getColumn("PMPatchLocation", "LANGUAGEID"), 0, 0));
            Criteria resIdJoin = new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"), Column.getColumn("PatchMgmtOSInfo", "RESOURCE_ID"), 0);
            Join joinForPMOSINFO = new Join("PMPatchLocation", "PatchMgmtOSInfo", criForPMOSINFO.and(resIdJoin), 2);
            selectQuery.addJoin(joinForPMOSINFO);

            // Three alternatives flag a resource: the store location has STATUS_ID 223 with no
            // UploadedPatchDetails row, an UploadedPatchDetails row exists with STATUS_ID 223, or
            // a dependency file row exists and its FileStoreLocation has STATUS_ID 223. The null
            // test on PATCH_ID tells a missing uploaded-details row from a present one.
            Criteria patchDowload = new Criteria(Column.getColumn("PatchStoreLocation", "STATUS_ID"), 223, 0);
            patchDowload = patchDowload.and(new Criteria(Column.getColumn("UploadedPatchDetails", "PATCH_ID"), null, 0));
            Criteria criUPDFailed = new Criteria(Column.getColumn("UploadedPatchDetails", "PATCH_ID"), null, 1);
            criUPDFailed = criUPDFailed.and(new Criteria(Column.getColumn("UploadedPatchDetails", "STATUS_ID"), 223, 0));
            Criteria criFDF = new Criteria(Column.getColumn("PatchToDepFiles", "PATCHID"), null, 1);
            criFDF = criFDF.and(new Criteria(Column.getColumn("FileStoreLocation", "STATUS_ID"), 223, 0));
            selectQuery.setCriteria(patchDowload.or(criUPDFailed).or(criFDF));

            // Grouping by RESOURCE_ID alone makes each resource appear once, however many patches,
            // dependencies or files match.
            selectQuery.addSelectColumn(Column.getColumn("CollnToResources", "RESOURCE_ID"));
            GroupByClause groupByClause = new GroupByClause(Arrays.asList(new Column[]{Column.getColumn("CollnToResources", "RESOURCE_ID")}));
            selectQuery.setGroupByClause(groupByClause);

            // Rendering the SQL for this log line runs inside the try, so if it throws, the method
            // returns null even though the query was built.
            logger.log(Level.FINEST,"getSelectQueryForPatchDownloadFailure SelectQuery : {0} " , new Object[]{RelationalAPI.getInstance().getSelectSQL(selectQuery)});

            return selectQuery;
        } catch (Exception e) {
            logger.log(Level.INFO, "Select Query : ", selectQuery);
            logger.log(Level.WARNING, "Exception in getSelectQueryForPatchDownloadFailure : ", e);
        }
        return null;
    }

    /**
     * Returns the distinct RESOURCE_IDs in the collection whose branch office server has a
     * replication row for this collection, and whose branch download status for an applicable
     * patch or its files shows a failure. Any exception is logged and gives null.
     */
    public SelectQuery getSelectQueryForDsReplicationFailure(long collectionId, boolean isApd, long customerID) {

        SelectQuery selectQuery = null;
        try {

            String applicableAlias = "Applicable_Patches";
            String patchId = "patch.PATCH_ID_1";
            String dependencyPatch = "patch.DEPENDENCYPATCH_ID_1";
            String failedPatch = "Failed_Patch";
            String languageId = "LANGUAGE_ID_1";

            DerivedTable derivedTable = new DerivedTable(applicableAlias, getPatchSubQuery(collectionId, isApd, customerID));

            selectQuery = new SelectQueryImpl(Table.getTable("CollnToResources"));

            Criteria bmrTOCtrJoinCri = new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"), Column.getColumn("BranchMemberResourceRel", "RESOURCE_ID"), 0);
            Criteria criCollId = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), collectionId, 0);
            Join joinForBMR = new Join("CollnToResources", "BranchMemberResourceRel", criCollId.and(bmrTOCtrJoinCri), 2);
            selectQuery.addJoin(joinForBMR);

            Join joinDIS = new Join("BranchMemberResourceRel", "DisServerDetails", new String[]{"BRANCH_OFFICE_ID"},  new String[]{"BRANCH_OFFICE_ID"}, 2);
            selectQuery.addJoin(joinDIS);

            Criteria ctrToApsJoinCri = new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"), Column.getColumn("AffectedPatchStatus", "RESOURCE_ID"), 0);
            Criteria apsMissingCri = new Criteria(Column.getColumn("AffectedPatchStatus", "STATUS_ID"), 202, 0);
            Join ctrToApsJoin = new Join("CollnToResources", "AffectedPatchStatus", ctrToApsJoinCri.and(apsMissingCri), 2);
            selectQuery.addJoin(ctrToApsJoin);

            Join apsToApplicablePatchJoin = new Join(Table.getTable("AffectedPatchStatus"), derivedTable, new String[]{"PATCH_ID"}, new String[]{patchId}, 2);
            selectQuery.addJoin(apsToApplicablePatchJoin);

            Join pmplJoin = new Join(derivedTable, Table.getTable("PMPatchLocation"), new String[]{dependencyPatch}, new String[]{"PATCHID"}, 2);
            selectQuery.addJoin(pmplJoin);

            // Keyed on PMPatchLocation.PATCHID, so here the extension applies to dependency
            // patches as well as the affected patch.
            SupersedeUtil.joinSupersedeExtension(selectQuery, "PMPatchLocation", "PATCHID", UnaryOperator.identity());

            Criteria criteriaForPatch = new Criteria(Column.getColumn("PMPatchLocation", "PATCHID"), Column.getColumn("PatchToDepFiles", "PATCHID"), 0);
            Criteria criteriaForLanguageIdJoin = new Criteria(Column.getColumn("PMPatchLocation", "LANGUAGEID"), Column.getColumn("PatchToDepFiles", "LANGUAGEID"), 0);
            Join pdfJoin = new Join("PMPatchLocation", "PatchToDepFiles", criteriaForPatch.and(criteriaForLanguageIdJoin), 1);
            selectQuery.addJoin(pdfJoin);


            // Branch download status is matched per patch, per language and per the resource's own
            // branch office, so another office's status never applies.
            Criteria criteriaBODSJoin = new Criteria(Column.getColumn("PMPatchLocation", "PATCHID"), Column.getColumn("BODownloadStatus", "PATCHID"), 0);
            criteriaBODSJoin = criteriaBODSJoin.and(new Criteria(Column.getColumn("PMPatchLocation", "LANGUAGEID"), Column.getColumn("BODownloadStatus", "LANGUAGEID"), 0));
            Criteria bojoinCri = new Criteria(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"), Column.getColumn("BODownloadStatus", "BRANCH_OFFICE_ID"), 0);
            Join bodsJoin = new Join("PMPatchLocation", "BODownloadStatus", criteriaBODSJoin.and(bojoinCri), 1);
            selectQuery.addJoin(bodsJoin);

            Criteria bofdsJoinCri = new Criteria(Column.getColumn("PatchToDepFiles", "FILE_ID"), Column.getColumn("BOFileDownloadStatus", "FILE_ID"), 0);
            bofdsJoinCri = bofdsJoinCri.and(new Criteria(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"), Column.getColumn("BOFileDownloadStatus", "BRANCH_OFFICE_ID"), 0));
            Join joinBOFS = new Join("PatchToDepFiles", "BOFileDownloadStatus", bofdsJoinCri, 1);
            selectQuery.addJoin(joinBOFS);

            // The replication row must belong both to the branch office's distribution server and
            // to this same collection.
            Criteria forCollTORep = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), Column.getColumn("DSToCollnReplicationRel", "COLLECTION_ID"), 0);
            Criteria joinCriForDSTOCOLLRep = new Criteria(Column.getColumn("DisServerDetails", "RESOURCE_ID"), Column.getColumn("DSToCollnReplicationRel", "DS_RESOURCE_ID"), 0);
            Join joinForDSTOCOLLREP = new Join("DisServerDetails", "DSToCollnReplicationRel", joinCriForDSTOCOLLRep.and(forCollTORep), 2);
            selectQuery.addJoin(joinForDSTOCOLLREP);

            Criteria criForPMOSINFO = new Criteria(Column.getColumn("PMPatchLocation", "LANGUAGEID"), Column.getColumn("PatchMgmtOSInfo", "LANGUAGEID"), 0);
            criForPMOSINFO = criForPMOSINFO.or(new Criteria(Column.getColumn("PMPatchLocation", "LANGUAGEID"), 0, 0));
            Criteria resIdJoin = new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"), Column.getColumn("PatchMgmtOSInfo", "RESOURCE_ID"), 0);
            Join joinForPMOSINFO = new Join("PMPatchLocation", "PatchMgmtOSInfo", criForPMOSINFO.and(resIdJoin), 2);
            selectQuery.addJoin(joinForPMOSINFO);

            Criteria criFailed = new Criteria(Column.getColumn("BODownloadStatus", "STATUS_ID"), 223, 0);
            // The setting is read each time the query is built, so the same collection can give a
            // different query after it changes.
            if(!PatchUtil.getInstance().isDSDirectDownloadEnabled()){
                // The store location is looked up by the affected patch's id, but with the
                // dependency location's language. So for a dependency row it is the affected
                // patch's store location that gets tested.
                Criteria criForPatchIdJoin = new Criteria(Column.getColumn("AffectedPatchStatus", "PATCH_ID"), Column.getColumn("PatchStoreLocation", "PATCHID"), 0);
                Criteria criForLangIdJoin = new Criteria(Column.getColumn("PMPatchLocation", "LANGUAGEID"), Column.getColumn("PatchStoreLocation", "LANGUAGEID"), 0);
                Join joinPSL = new Join("AffectedPatchStatus", "PatchStoreLocation", criForPatchIdJoin.and(criForLangIdJoin), 2);
                selectQuery.addJoin(joinPSL);

                Join joinForFSL = new Join("PatchToDepFiles", "FileStoreLocation", new String[]{"FILE_ID"}, new String[]{"FILE_ID"}, 1);
                selectQuery.addJoin(joinForFSL);

                Join joinUPD = new Join("PatchStoreLocation", "UploadedPatchDetails", new String[]{"PATCHID", "LANGUAGEID"}, new String[]{"PATCH_ID", "LANGUAGEID"}, 1);
                selectQuery.addJoin(joinUPD);

                // Taken together, this branch yields (BODownloadStatus 223 and (PatchStoreLocation
                // 221, or PatchStoreLocation 223 with an UploadedPatchDetails row at 221)) or (a
                // dependency file row with FileStoreLocation 221 and BOFileDownloadStatus 223).
                Criteria criPDF = new Criteria(Column.getColumn("PatchStoreLocation", "STATUS_ID"), 223, 0);
                Criteria updCri = new Criteria(Column.getColumn("UploadedPatchDetails", "PATCH_ID"), null, 1);
                updCri = updCri.and(new Criteria(Column.getColumn("UploadedPatchDetails", "STATUS_ID"), 221, 0));
                criPDF = criPDF.and(updCri);
                Criteria pslDownlStatus = new Criteria(Column.getColumn("PatchStoreLocation", "STATUS_ID"), 221, 0);
                pslDownlStatus = pslDownlStatus.or(criPDF);
                criFailed = criFailed.and(pslDownlStatus);
                Criteria criForPTDF = new Criteria(Column.getColumn("PatchToDepFiles", "FILE_ID"), null, 1);
                Criteria fslDownloadStatus = new Criteria(Column.getColumn("FileStoreLocation", "STATUS_ID"), 221, 0);
                fslDownloadStatus = fslDownloadStatus.and(new Criteria(Column.getColumn("BOFileDownloadStatus", "STATUS_ID"), 223, 0));
                fslDownloadStatus = criForPTDF.and(fslDownloadStatus);
                criFailed = criFailed.or(fslDownloadStatus);
            }else{
                Criteria criForPTDF = new Criteria(Column.getColumn("PatchToDepFiles", "FILE_ID"), null, 1);
                criForPTDF = criForPTDF.and(new Criteria(Column.getColumn("BOFileDownloadStatus", "STATUS_ID"), 223, 0));
                criFailed = criFailed.or(criForPTDF);
            }

            selectQuery.setCriteria(criFailed);
            selectQuery.addSelectColumn(Column.getColumn("CollnToResources", "RESOURCE_ID"));

            GroupByClause groupByClause = new GroupByClause(Arrays.asList(new Column[]{Column.getColumn("CollnToResources", "RESOURCE_ID")}));
            selectQuery.setGroupByClause(groupByClause);

            return selectQuery;
        } catch (Exception e) {
            logger.log(Level.INFO, "Select Query : ", selectQuery);
            logger.log(Level.WARNING, "Exception While Constructing Replication Failure Query : ", e);
        }
        return null;
    }

    /**
     * Builds the union behind the derived table. The first select maps each patch to itself and
     * the second maps it to each of its dependencies, both under the patchId and dependencyPatch
     * aliases. With isAPD, patches come from CollectionToPatch; otherwise they come from the
     * collection's InstallPatchConfig rows. Exceptions reach the caller, which turns them into
     * null.
     */
    public UnionQuery getPatchSubQuery(long collectionId, boolean isAPD, long customerID) throws Exception {
        String applicableAlias = "Applicable_Patches";
        String patchId = "patch.PATCH_ID_1";
        String dependencyPatch = "patch.DEPENDENCYPATCH_ID_1";
        String failedPatch = "Failed_Patch";
        String languageId = "LANGUAGE_ID_1";

            if(isAPD) {
                SelectQuery subQuery1 = new SelectQueryImpl(Table.getTable("CollectionToPatch"));

                // Reused in subQuery2's join, so both halves of the union are limited to the same
                // collection.
                Criteria collectionIdCri = new Criteria(Column.getColumn("CollectionToPatch", "COLLECTION_ID"), collectionId, 0);
                Criteria patchJoinCri = new Criteria(Column.getColumn("CollectionToPatch", "PATCHID"), Column.getColumn("Patch", "PATCHID"), 0);
                Join patchJoin = new Join("CollectionToPatch", "Patch", collectionIdCri.and(patchJoinCri), 2);
                subQuery1.addJoin(patchJoin);

                subQuery1.addSelectColumns(Arrays.asList(new Column[]{
                        Column.getColumn("Patch", "PATCHID", patchId),
                        Column.getColumn("Patch", "PATCHID", dependencyPatch)
                }));

                SelectQuery subQuery2 = new SelectQueryImpl(Table.getTable("CollectionToPatch"));

                Criteria patchDepJoinCri = new Criteria(Column.getColumn("CollectionToPatch", "PATCHID"), Column.getColumn("PatchDependencies", "PATCHID"), 0);
                Join pdJoin = new Join("CollectionToPatch", "PatchDependencies", collectionIdCri.and(patchDepJoinCri), 2);
                subQuery2.addJoin(pdJoin);

                // The approval join is added to subQuery1 only; dependency rows from subQuery2 are
                // not filtered by CustomerPatchStatus.
                boolean isManualApprovalEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(customerID, "PATCH_APPROVAL");
                if (isManualApprovalEnabled) {
                    Criteria critForJoinCPS = new Criteria(Column.getColumn("CollectionToPatch", "PATCHID"), Column.getColumn("CustomerPatchStatus", "PATCH_ID"), 0);
                    Criteria criForApproved = new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"), 211, 0);
                    Criteria custIDCri = new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"), customerID, 0);
                    Join joinForCPS = new Join("CollectionToPatch", "CustomerPatchStatus", critForJoinCPS.and(criForApproved).and(custIDCri), 2);
                    subQuery1.addJoin(joinForCPS);
                }

                subQuery2.addSelectColumns(Arrays.asList(new Column[]{
                        Column.getColumn("PatchDependencies", "PATCHID", patchId),
                        Column.getColumn("PatchDependencies", "DEPENDENCYPATCHID", dependencyPatch)
                }));
                return new UnionQueryImpl(subQuery1, subQuery2, true);
            }

            SelectQuery subQuery1 = new SelectQueryImpl(Table.getTable("CfgDataToCollection"));

            Criteria collectionIdCri = new Criteria(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"), collectionId, 0);
            Criteria collnToConfigIDMappingCri = new Criteria(Column.getColumn("CfgDataToCollection", "CONFIG_DATA_ID"), Column.getColumn("InstallPatchConfig", "CONFIG_DATA_ID"), 0);

            subQuery1.addJoin(new Join("CfgDataToCollection", "InstallPatchConfig", collectionIdCri.and(collnToConfigIDMappingCri), 2));

            Join patchJoin = new Join("InstallPatchConfig", "Patch", new String[]{"PATCH_ID"}, new String[]{"PATCHID"}, 2);
            subQuery1.addJoin(patchJoin);

            subQuery1.addSelectColumns(Arrays.asList(new Column[]{
                    Column.getColumn("Patch", "PATCHID", patchId),
                    Column.getColumn("Patch", "PATCHID", dependencyPatch)
            }));

            SelectQuery subQuery2 = new SelectQueryImpl(Table.getTable("CfgDataToCollection"));

            // Uses the same criteria objects as subQuery1, so both halves start from the same
            // configurations of this collection.
            subQuery2.addJoin(new Join("CfgDataToCollection", "InstallPatchConfig", collectionIdCri.and(collnToConfigIDMappingCri), 2));

            Join patchDesJoin = new Join("InstallPatchConfig", "PatchDependencies", new String[]{"PATCH_ID"}, new String[]{"PATCHID"}, 2);
            subQuery2.addJoin(patchDesJoin);

            subQuery2.addSelectColumns(Arrays.asList(new Column[]{
                    Column.getColumn("PatchDependencies", "PATCHID", patchId),
                    Column.getColumn("PatchDependencies", "DEPENDENCYPATCHID", dependencyPatch)
            }));

            return new UnionQueryImpl(subQuery1, subQuery2, true);
    }


}
