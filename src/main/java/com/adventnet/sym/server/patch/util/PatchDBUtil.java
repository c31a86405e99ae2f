/*
 * Builds query objects and SQL text for the patch status tables, copies rows from a derived select
 * into a target table with a database-specific upsert, and works out which newly added patches
 * count as approved for a customer. upsertToOriginalTable renders a SelectQuery to SQL and passes
 * it as the source table to upsertMssqlOriginalTable or upsertPostgresOriginalTable. Those methods
 * read the target's primary key and columns from metadata, fill an SQLProvider template, and run
 * it on a connection they open and close themselves. getLatestPatches combines
 * getLatestPatchJoinQuery, getLatestPatchDefaultCriteria and getPlatformLatestTimeCriteria, which
 * reads per-platform release times through getReleaseTime. updateLastReleaseTime writes the same
 * release-time parameters that getReleaseTime reads. No method reads or writes instance fields, so
 * the instances getInstance returns are interchangeable.
 */
package com.adventnet.sym.server.patch.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.patch.epm.EPMCriteriaProvider;
import com.adventnet.sym.server.patch.epm.EPMDataProvider;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.sql.SQLProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.DMIAMEncoder;
import com.me.uems.patch_mgmt.common.factory.PatchAPIFactoryProvider;
import com.me.uems.patch_mgmt.patch_database_settings.util.PatchDBHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PatchDBUtil {
    /**
     * Shared by name with other code using the same logger name; the latest-patch and release-time
     * methods log here, while the query builders and upserts use the class logger below.
     */
    private static final Logger PM_LOGGER =  Logger.getLogger("PatchManagementLogger");
    private static final Logger logger = Logger.getLogger(PatchDBUtil.class.getName());

    /**
     * Returns a new instance of PatchDBUtil
     */
    public static PatchDBUtil getInstance () {
        // A new object on each call; with no instance state this costs only the allocation, and
        // callers may keep or drop it freely.
        PatchDBUtil patchDBUtil = new PatchDBUtil ();
        return patchDBUtil;
    }

    /**
     * Returns the SQL Query to be used to update the PatchClientScanStatus Table
     */
    public UpdateQuery getUpdatePatchClientScanStatusSQL(String remarks, String remarksArgs) throws Exception {
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl("PatchClientScanStatus");
            updateQuery.setUpdateColumn("SCAN_STATUS", 0);
            updateQuery.setUpdateColumn("SCAN_STATUS_ID", 226);
            updateQuery.setUpdateColumn("REMARKS", remarks);
            updateQuery.setUpdateColumn("REMARKS_ARGS", remarksArgs);
            // The timestamp is read when the query object is built, not when it runs, so a query
            // held and executed later carries the earlier time.
            updateQuery.setUpdateColumn("DB_UPDATED_TIME", System.currentTimeMillis());
            // Only rows whose SCAN_STATUS_ID is 227 are changed; rows at any other id keep their
            // status and remarks.
            updateQuery.setCriteria(new Criteria(Column.getColumn("PatchClientScanStatus", "SCAN_STATUS_ID"), 227, QueryConstants.EQUAL));
            return updateQuery;
        } catch (final Exception e) {
            // Every builder in this class logs at SEVERE and rethrows the same exception, so the
            // caller still sees the failure after it is logged here.
            logger.log(Level.SEVERE, "Exception occurred while obtaining SQL String..", e);
            throw e; // rethrowing
        }
    }

    /**
     * Takes no arguments, so the update reaches every CollectionStatus row whose STATUS is 13,
     * moving it to 15 with DB_UPDATED_TIME set when the query is built.
     */
    public UpdateQuery getUpdateCollectionStatusSQL() throws Exception {
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl("CollectionStatus");
            updateQuery.setUpdateColumn("STATUS", 15);
            updateQuery.setUpdateColumn("DB_UPDATED_TIME", System.currentTimeMillis());
            updateQuery.setCriteria(new Criteria(Column.getColumn("CollectionStatus", "STATUS"), 13, QueryConstants.EQUAL));
            return updateQuery;
        } catch (final Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while obtaining SQL String..", e);
            throw e; // rethrowing
        }
    }

    /**
     * Returns the query counting the patches of the given collection whose customer patch status
     * was updated at or after the creation of the collection
     */
    public SelectQuery getCollectionToPatchSQLForTG(Long customerId, Long collId, boolean isApprovedPatch) throws Exception {
        try {
            // The alias "ctp" is used by every later join and criterion, so the base table must
            // keep it.
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CollectionToPatch", "ctp"));

            // SELECT COUNT(*)
            final Column column = Column.getColumn(null, "*").count();
            column.setColumnAlias("COUNT");
            selectQuery.addSelectColumn(column);

            // addJoin for PMPatchLocation
            Criteria pmpatchJoinCrit = new Criteria(Column.getColumn("ctp", "PATCHID"), Column.getColumn("PMPatchLocation", "PATCHID"), QueryConstants.EQUAL);
            // COUNT(*) counts joined rows, so a patch adds one for each PMPatchLocation row that
            // passes LANGUAGEID IN (0, 1) here and TYPE 0 in the WHERE clause.
            pmpatchJoinCrit = pmpatchJoinCrit.and(new Criteria(Column.getColumn("PMPatchLocation","LANGUAGEID"),new Integer[]{0,1},QueryConstants.IN));
            final Join pmpatchlocationJoin = new Join(Table.getTable("CollectionToPatch", "ctp"), Table.getTable("PMPatchLocation", "PMPatchLocation"), pmpatchJoinCrit, Join.INNER_JOIN);
            selectQuery.addJoin(pmpatchlocationJoin);

//          addJoin for CustomerPatchStatus and the associated Custom Join Criteria
            final Criteria joinCrit1 = new Criteria(Column.getColumn("ctp", "PATCHID"), Column.getColumn("cps", "PATCH_ID"), QueryConstants.EQUAL);
            final Criteria joinCrit2 = new Criteria(Column.getColumn("cps", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
            // The customer filter sits in the ON clause, so only that customer's status rows are
            // joined; crit3 below compares cps.UPDATED_TIME, so a ctp row with no status row for
            // the customer cannot pass the WHERE clause.
            selectQuery.addJoin(new Join(Table.getTable("CollectionToPatch", "ctp"), Table.getTable("CustomerPatchStatus", "cps"), joinCrit1.and(joinCrit2), Join.LEFT_JOIN));

//          Add join from "CollectionToPatch" table to "Collection" table
            final Criteria joinCrit3 = new Criteria(Column.getColumn("ctp", "COLLECTION_ID"), Column.getColumn("coll", "COLLECTION_ID"), QueryConstants.EQUAL);
            // The join supplies coll.CREATION_TIME, which crit3 compares against the status update
            // time.
            selectQuery.addJoin(new Join(Table.getTable("CollectionToPatch", "ctp"), Table.getTable("Collection", "coll"), joinCrit3, Join.LEFT_JOIN));

//          Add Selection from CustomerPatchStatus
            final Integer statusID = isApprovedPatch? 211: null;
            final Criteria crit1 = new Criteria(Column.getColumn("cps", "STATUS_ID"), statusID, QueryConstants.EQUAL);
            final Criteria crit2 = new Criteria(Column.getColumn("ctp", "COLLECTION_ID"), collId, QueryConstants.EQUAL);
            // Keeps a patch only if its status changed at or after the collection was created:
            // with CREATION_TIME 1000, an UPDATED_TIME of 1000 counts and 999 does not.
            final Criteria crit3 = new Criteria(Column.getColumn("cps", "UPDATED_TIME"), Column.getColumn("coll", "CREATION_TIME"), QueryConstants.GREATER_EQUAL);
            final Criteria pmpatchLocationCrit = new Criteria(Column.getColumn("PMPatchLocation", "TYPE"), 0, QueryConstants.EQUAL);
            selectQuery.setCriteria(crit1.and(crit2).and(crit3).and(pmpatchLocationCrit));
            return selectQuery;
        } catch (final Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while obtaining SQL String..", e);
            throw e; // rethrowing
        }
    }

    /**
     * Returns the SQL Query to be used to populate the CustomerPatchStatus Table
     */
    public String getInsertCustomerPatchStatusSQL(Long customerID, Long user_id) throws Exception {
        // The result is SQL text, not a query that has run. Its six columns are, in order, the
        // customer id, PATCHID, the text "Approved", 211, the build-time clock and the user id,
        // which gives one candidate status row per patch for an INSERT that takes columns in this
        // order.
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Patch"));
            List<Column> colList = new ArrayList<Column>();
            // A DUMMY_COL function carries a literal value as a select column; setDataType tells
            // the SQL generator how to type that literal.
            Column col1 = Column.createFunction("DUMMY_COL", new Object[]{customerID});
            col1.setDataType("BIGINT");
            colList.add(col1);
            colList.add(Column.getColumn("Patch", "PATCHID"));
            Column col2 = Column.createFunction("DUMMY_COL", new Object[]{"Approved"});
            col2.setDataType("CHAR");
            colList.add(col2);
            Column col3 = Column.createFunction("DUMMY_COL", new Object[]{211});
            col3.setDataType("INTEGER");
            colList.add(col3);
            // The clock is read once while building, so every generated row gets the same
            // timestamp.
            Column col4 = Column.createFunction("DUMMY_COL", new Object[]{System.currentTimeMillis()});
            col4.setDataType("BIGINT");
            colList.add(col4);
            Column col5 = Column.createFunction("DUMMY_COL", new Object[]{user_id});
            col5.setDataType("BIGINT");
            colList.add(col5);
            selectQuery.addSelectColumns(colList);

            // Together with the left join to derived table "a", this keeps only patches that have
            // no CustomerPatchStatus row for this customer. Example: if patch 5 already has a row
            // for customer 1, it is left out when customerID is 1 but kept for customer 2 if
            // customer 2 has no row for it.
            Criteria criteria = new Criteria(Column.getColumn("a", "PATCH_ID"), null, QueryConstants.EQUAL);

            // The derived table reads all customers' status rows; the customer filter is applied
            // in the join condition at the left join, not inside this subquery.
            SelectQuery subQuery = new SelectQueryImpl(Table.getTable("CustomerPatchStatus"));
            subQuery.addSelectColumn(Column.getColumn("CustomerPatchStatus", "*"));
            DerivedTable dtab = new DerivedTable("a", subQuery);

            // When the provider returns a criterion, PMPatchType is inner-joined and the criterion
            // is ANDed into the WHERE clause, so patches without a PMPatchType row drop out; when
            // it returns null, neither the join nor the extra filter is added.
            final Criteria patchDBSettingsCrit = EPMCriteriaProvider.getInstance().setPatchDBCriteriaForPatch(null);
            if(patchDBSettingsCrit!=null)
            {
            	selectQuery.addJoin(new Join("Patch", "PMPatchType", new String[]
            			{
                                "PATCHID"
            	      }, new String[]
            	    	{
            		  "PATCHID"
            		    }
            	, Join.INNER_JOIN));
            	
            	criteria = criteria.and(patchDBSettingsCrit);
            }
            Criteria joinCrit1 = new Criteria(Column.getColumn("Patch", "PATCHID"), Column.getColumn("a", "PATCH_ID"), QueryConstants.EQUAL);
            Criteria joinCrit2 = new Criteria(Column.getColumn("a", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
            selectQuery.addJoin(new Join(Table.getTable("Patch"), dtab, joinCrit1.and(joinCrit2), Join.LEFT_JOIN));

            selectQuery.setCriteria(criteria);

            // RelationalAPI renders the query as SQL text for the active database; nothing runs
            // here.
            String sql = RelationalAPI.getInstance().getSelectSQL(selectQuery);
            return sql;
        } catch (final Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while obtaining SQL String..", e);
            throw e; // rethrowing
        }
    }

    /**
     * Selects SupercededInstallPatchStatus rows whose (RESOURCE_ID, PATCH_ID) pair is missing from
     * InstallPatchStatus and whose patch passes the superseded test below, returned as SQL text.
     */
    public String getPatchInsertInstallPatchStatusDataSQL() throws Exception {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SupercededInstallPatchStatus", "sips"));
            selectQuery.addSelectColumn(Column.getColumn("sips", "*"));
            // The inner join drops any row whose PATCH_ID has no Patch row, before the superseded
            // test is applied.
            selectQuery.addJoin(new Join(Table.getTable("SupercededInstallPatchStatus", "sips"), Table.getTable("Patch"), new String[]{"PATCH_ID"}, new String[]{"PATCHID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join(Table.getTable("SupercededInstallPatchStatus", "sips"), Table.getTable("InstallPatchStatus"), new String[]{"RESOURCE_ID", "PATCH_ID"}, new String[]{"RESOURCE_ID", "PATCH_ID"}, Join.LEFT_JOIN));
            // After the left join, both key columns being null means InstallPatchStatus has no row
            // for that resource and patch.
            selectQuery.setCriteria(new Criteria(Column.getColumn("InstallPatchStatus", "RESOURCE_ID"), null, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("InstallPatchStatus", "PATCH_ID"), null, QueryConstants.EQUAL)));
            Criteria patchSupercedCrit = new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"), 0, QueryConstants.EQUAL);
            if (PatchDBHandler.isSupersededPatchesExtensionSupported()) {
                final Join patchDetailsJoin = new Join("Patch", "PatchDetails", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN);
                selectQuery.addJoin(patchDetailsJoin);
                // The WHERE clause becomes the missing-row test AND (ISSUPERCEDED = 0 OR
                // RELEASEDTIME greater than the configured value). The PatchDetails inner join,
                // present only in this branch, also drops patches that have no details row.
                selectQuery.setCriteria(selectQuery.getCriteria().and(patchSupercedCrit.or(new Criteria(new Column("PatchDetails", "RELEASEDTIME"), Long.valueOf(PatchDBHandler.getSupersededMonthsInMills()), QueryConstants.GREATER_THAN))));
            } else {
                selectQuery.setCriteria(selectQuery.getCriteria().and(patchSupercedCrit));
            }
            String sql = RelationalAPI.getInstance().getSelectSQL(selectQuery);
            return sql;
        } catch (final Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while obtaining SQL String..", e);
            throw e; // rethrowing
        }
    }

    /**
     * Selects InstallPatchStatus rows whose pair is missing from SupercededInstallPatchStatus and
     * whose patch is superseded, in a fixed order of ten columns. The consumer of this SQL depends
     * on that column order.
     */
    public String getPatchInsertSupercededInstallPatchStatusDataSQL() throws Exception {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InstallPatchStatus", "ips"));
            selectQuery.addSelectColumn(Column.getColumn("ips", "RESOURCE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ips", "PATCH_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ips", "DEPLOY_STATUS"));
            selectQuery.addSelectColumn(Column.getColumn("ips", "DEPLOY_STATUS_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ips", "REMARKS"));
            selectQuery.addSelectColumn(Column.getColumn("ips", "REMARKS_ARGS"));
            selectQuery.addSelectColumn(Column.getColumn("ips", "INSTALLED_TIME"));
            selectQuery.addSelectColumn(Column.getColumn("ips", "ERROR_CODE"));
            selectQuery.addSelectColumn(Column.getColumn("ips", "UPDATED_TIME"));
            selectQuery.addSelectColumn(Column.getColumn("ips", "COLLECTION_ID"));
            selectQuery.addJoin(new Join(Table.getTable("InstallPatchStatus", "ips"), Table.getTable("Patch"), new String[]{"PATCH_ID"}, new String[]{"PATCHID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join(Table.getTable("InstallPatchStatus", "ips"), Table.getTable("SupercededInstallPatchStatus"), new String[]{"RESOURCE_ID", "PATCH_ID"}, new String[]{"RESOURCE_ID", "PATCH_ID"}, Join.LEFT_JOIN));
            selectQuery.setCriteria(new Criteria(Column.getColumn("SupercededInstallPatchStatus", "RESOURCE_ID"), null, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("SupercededInstallPatchStatus", "PATCH_ID"), null, QueryConstants.EQUAL)));
            // NOT_EQUAL 0 is the exact opposite of the ISSUPERCEDED = 0 test in the previous
            // method, so with the extension off the two selects split patches by this flag.
            Criteria patchSupercedCrit = new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"), 0, QueryConstants.NOT_EQUAL);
            if (PatchDBHandler.isSupersededPatchesExtensionSupported()) {
                final Join patchDetailsJoin = new Join("Patch", "PatchDetails", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN);
                selectQuery.addJoin(patchDetailsJoin);
                // With the extension on, a row must pass both the handler's older-than-extension
                // criterion and the superseded flag.
                selectQuery.setCriteria(selectQuery.getCriteria().and(PatchDBHandler.getCriForSupersededPatchesOlderThanExtensionMonth()).and(patchSupercedCrit));
            } else {
                selectQuery.setCriteria(selectQuery.getCriteria().and(patchSupercedCrit));
            }
            String sql = RelationalAPI.getInstance().getSelectSQL(selectQuery);
            return sql;
        } catch (final Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while obtaining SQL String..", e);
            throw e; // rethrowing
        }
    }

    /**
     * Returns the SQL Query that is used to obtain the data (Resource ID) to be shown in the
     * Patch View for a given Custom Group
     */
    public SelectQuery getPatchViewFilterHandlerSQL(Criteria cgCrit, String tableAliasName) throws Exception {
        try {
            // Returns one RESOURCE_ID row per computer and group pairing, so a computer in two
            // groups appears twice; left joins keep computers with no group unless cgCrit requires
            // group columns.
            final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ManagedComputer"));

            //	Left join on CustomGroupMemberRel table
            final Join cgMemRel = new Join("ManagedComputer", "CustomGroupMemberRel", new String[]{"RESOURCE_ID"}, new String[]{"MEMBER_RESOURCE_ID"}, Join.LEFT_JOIN);

            //	Left join between CustomGroupMemberRel and Resource tables
            final Join resRel = new Join("CustomGroupMemberRel", "Resource", new String[]{"GROUP_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, "CustomGroupMemberRel", tableAliasName, Join.LEFT_JOIN);

            selectQuery.addJoin(cgMemRel);
            selectQuery.addJoin(resRel);
            selectQuery.addSelectColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID"));
            selectQuery.setCriteria(cgCrit);
            return selectQuery;
        } catch (final Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while obtaining SQL String..", e);
            throw e; // rethrowing
        }
    }

    /**
     * Closes the DataSet and Connection objects as per the input
     */
    public void closeDBConnections(final DataSet dataSet, final Connection connection) {
        // The DataSet is closed before the Connection. An exception from dataSet.close() jumps to
        // the catch, so connection.close() is not reached in that case, and the exception is only
        // printed, not thrown.
        try {
            if (dataSet != null) {
                dataSet.close();
            }
            if (connection != null) {
                connection.close();
            }
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Deletes ScopeAffPatchStatus rows in the given scopes whose (SUMMARY_SCOPE_ID, PATCH_ID) pair
     * has no ScopeAffSystemCount row. Example: a status row for scope 7 and patch 10 is removed
     * when the count table has no (7, 10) row.
     */
    public DeleteQuery getPatchDeleteScopeAffPatchStatusSummarySQL(Long[] scopeId) throws Exception {
        try {

            DeleteQuery deleteQuery = new DeleteQueryImpl("ScopeAffPatchStatus");
            deleteQuery.addJoin(new Join("ScopeAffPatchStatus", "ScopeAffSystemCount", new String[]{"SUMMARY_SCOPE_ID", "PATCH_ID"}, new String[]{"SUMMARY_SCOPE_ID", "PATCH_ID"}, Join.LEFT_JOIN));
            Criteria criteria = new Criteria(Column.getColumn("ScopeAffPatchStatus", "SUMMARY_SCOPE_ID"), scopeId, QueryConstants.IN);
            criteria = criteria.and(new Criteria(Column.getColumn("ScopeAffSystemCount", "SUMMARY_SCOPE_ID"), null, QueryConstants.EQUAL));
            deleteQuery.setCriteria(criteria);

            // The SQL is rendered only to be logged; the caller runs the returned DeleteQuery.
            String sql = RelationalAPI.getInstance().getDeleteSQL(deleteQuery);
            logger.log(Level.INFO, "PatchDeleteScopeAffPatchStatusSummarySQL: {0}", sql);
            return deleteQuery;
        } catch (final Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while obtaining SQL String..", e);
            throw e; // rethrowing
        }
    }

    /**
     * Produces, per ScopeAffSystemCount row in the given scopes, PATCH_ID, SUMMARY_SCOPE_ID, a
     * text PATCH_STATUS and a numeric STATUS_ID, plus STATUS_VERSION on mssql, shaped as the
     * source for the ScopeAffPatchStatus upsert.
     */
    public SelectQuery getPatchInsertScopeAffPatchStatusSQL(Long[] scopeId, Long systemCurrentTime) throws Exception {
        try {

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ScopeAffSystemCount"));

            CaseExpression caseExpression = new CaseExpression("STATUS_ID");
            caseExpression.setDataType("INTEGER");

            Column missingIdCol = Column.createFunction("DUMMY_COL", new Object[]{202});
            missingIdCol.setDataType("INTEGER");
            Column installedIdCol = Column.createFunction("DUMMY_COL", new Object[]{201});
            installedIdCol.setDataType("INTEGER");
            Column partialIdCol = Column.createFunction("DUMMY_COL", new Object[]{203});
            partialIdCol.setDataType("INTEGER");
            Column unknownIdCol = Column.createFunction("DUMMY_COL", new Object[]{"Unknown"});
            unknownIdCol.setDataType("INTEGER");

            // The first matching WHEN wins. Traces: MISSING 5 of SCANNED 5 gives 202; INSTALLED 5
            // of 5 gives 201; MISSING 2 and INSTALLED 3 gives 203; MISSING 0, INSTALLED 2, SCANNED
            // 5 gives 204. With all three at 0, MISSING equals SCANNED, so 202 wins.
            caseExpression.addWhen(new Criteria(Column.getColumn("ScopeAffSystemCount", "MISSING_SYSTEM"), Column.getColumn("ScopeAffSystemCount", "SCANNED_SYSTEM"), QueryConstants.EQUAL), 202);
            caseExpression.addWhen(new Criteria(Column.getColumn("ScopeAffSystemCount", "INSTALLED_SYSTEM"), Column.getColumn("ScopeAffSystemCount", "SCANNED_SYSTEM"), QueryConstants.EQUAL), 201);
            // The same partialCriteria object feeds both CASE expressions, so the text and numeric
            // status always come from the same branch: 202 with Missing, 201 with Installed, 203
            // with Partial, 204 with Unknown.
            Criteria partialCriteria = new Criteria(Column.getColumn("ScopeAffSystemCount", "MISSING_SYSTEM"), 0, QueryConstants.NOT_EQUAL);
            partialCriteria = partialCriteria.and(Column.getColumn("ScopeAffSystemCount", "INSTALLED_SYSTEM"), 0, QueryConstants.NOT_EQUAL);
            caseExpression.addWhen(partialCriteria, 203);
            caseExpression.elseVal(204);

            CaseExpression caseExpression1 = new CaseExpression("PATCH_STATUS");
            caseExpression1.setDataType("CHAR");
            
            // These words must match the quoted forms that both upsert methods rewrite for
            // ScopeAffPatchStatus, so a change to a word here needs the matching change in those
            // replace calls.
            Column missingCol = Column.createFunction("DUMMY_COL", new Object[]{"Missing"});
            missingCol.setDataType("CHAR");
            Column installedCol = Column.createFunction("DUMMY_COL", new Object[]{"Installed"});
            installedCol.setDataType("CHAR");
            Column partialCol = Column.createFunction("DUMMY_COL", new Object[]{"Partial"});
            partialCol.setDataType("CHAR");
            Column unknownCol = Column.createFunction("DUMMY_COL", new Object[]{"Unknown"});
            unknownCol.setDataType("CHAR");

            caseExpression1.addWhen(new Criteria(Column.getColumn("ScopeAffSystemCount", "MISSING_SYSTEM"), Column.getColumn("ScopeAffSystemCount", "SCANNED_SYSTEM"), QueryConstants.EQUAL), missingCol);
            caseExpression1.addWhen(new Criteria(Column.getColumn("ScopeAffSystemCount", "INSTALLED_SYSTEM"), Column.getColumn("ScopeAffSystemCount", "SCANNED_SYSTEM"), QueryConstants.EQUAL), installedCol);
            caseExpression1.addWhen(partialCriteria, partialCol);
            caseExpression1.elseVal(unknownCol);

            selectQuery.addSelectColumn(Column.getColumn("ScopeAffSystemCount", "PATCH_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ScopeAffSystemCount", "SUMMARY_SCOPE_ID"));
            // Output order is PATCH_ID, SUMMARY_SCOPE_ID, PATCH_STATUS, STATUS_ID; each CASE's
            // constructor argument names its output column.
            selectQuery.addSelectColumn(caseExpression1);
            selectQuery.addSelectColumn(caseExpression);

            //addStatus Version if DB is mssql so we have to update the system current time
            if (DBUtil.getActiveDBName().equalsIgnoreCase("mssql")) {
                // On other databases the query has only four columns; the PostgreSQL upsert for
                // this table sets %CURRENT_TIME% from its own clock instead.
                Column statusVersionColumn = Column.createFunction("DUMMY_COL", new Object[]{systemCurrentTime});
                statusVersionColumn.setColumnAlias("STATUS_VERSION");
                statusVersionColumn.setDataType("BIGINT");
                selectQuery.addSelectColumn(statusVersionColumn);
            }

            Criteria criteria = new Criteria(Column.getColumn("ScopeAffSystemCount", "SUMMARY_SCOPE_ID"), scopeId, QueryConstants.IN);
            selectQuery.setCriteria(criteria);

            // The SQL is rendered only for the log line; the SelectQuery itself is returned.
            String sql = RelationalAPI.getInstance().getSelectSQL(selectQuery);
            logger.log(Level.INFO, "getPatchInsertScopeAffPatchStatusSQL: " + sql);
            return selectQuery;
        } catch (final Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while obtaining SQL String..", e);
            throw e; // rethrowing
        }
    }

    /**
     * Upserts the rows of tempTable into table on PostgreSQL
     */
    public void upsertPostgresOriginalTable(String table, String tempTable) throws Exception {
        Connection connection = null;
        final String sourceMethod = "upsertPostgresOriginalTable";

        try {
            final TableDefinition tDef = MetaDataUtil.getTableDefinitionByName(table);
            // The key and column lists come from metadata looked up with the raw table name,
            // before the name is encoded below.
            final List primaryKeysList = tDef.getPrimaryKey().getColumnList();
            String placeHolderValue = "";
            String primaryKey = "";
            final int cntOfPrimaryKeys = primaryKeysList.size();

            //Currently set to handle composite primary keys
            if (cntOfPrimaryKeys > 1) {
                for (int index = 0; index < cntOfPrimaryKeys; index++) {
                    primaryKey = (String) tDef.getPrimaryKey().getColumnList().get(index);

                    placeHolderValue += primaryKey;
                    if ((index + 1) != cntOfPrimaryKeys) {
                        placeHolderValue += ",";
                    }
                }
            } else {
                primaryKey = (String) tDef.getPrimaryKey().getColumnList().get(0);
                placeHolderValue += primaryKey;
            }
            final List columnList = tDef.getColumnNames();
            final Properties variableProps = new Properties();

            /**
             * Encoding for table names and primary keys
             */
            table=DMIAMEncoder.encodeSQLForNonPatternContext(table);
            tempTable=DMIAMEncoder.encodeSQLForNonPatternContext(tempTable);
            // The whole comma list is encoded as one string here, whereas the mssql method encodes
            // each key separately.
            placeHolderValue=DMIAMEncoder.encodeSQLForNonPatternContext(placeHolderValue);

            variableProps.setProperty("%TABLE_NAME%", table);
            variableProps.setProperty("%TEMP_TABLE_NAME%", tempTable);
            variableProps.setProperty("%PRIMARY_KEY%", placeHolderValue);
            String cols = " ";
            String sql;
            // ScopeAffPatchStatus uses its own template and gets %CURRENT_TIME% from the clock at
            // run time; every other table uses template 33001 with no time property.
            if (table.equalsIgnoreCase("ScopeAffPatchStatus")) {

                long current_time=System.currentTimeMillis();
                variableProps.setProperty("%CURRENT_TIME%", String.valueOf(current_time));
                sql = SQLProvider.getInstance().getSQLString(PatchConstants.SCOPEAFFPATCHSTATUS_SQL_ID, variableProps);
            } else {
                sql = SQLProvider.getInstance().getSQLString(33001, variableProps);
            }
            String currCol;
            // Builds an update list over every column, keys included, where EXCLUDED is
            // PostgreSQL's name for the row proposed for insertion. Columns A and B give " A =
            // EXCLUDED.A,B = EXCLUDED.B;", with the leading space taken from the initial value of
            // cols.
            for (int index = 0; index < columnList.size(); index++) {

                currCol = columnList.get(index).toString();
                /**
                 * Encoding for column values
                 */
                currCol=DMIAMEncoder.encodeSQLForNonPatternContext(currCol);
                cols += currCol + " = EXCLUDED." + currCol;
                if ((index + 1) != columnList.size()) {
                    cols += ",";
                } else {
                    cols += ";";
                }
            }
            // The assignment list is added to the end of the template text, so the template's
            // output must be directly followed by the update assignments.
            sql += cols;
            //ScopeAffPatchStatus status values come over-quoted in the generated SQL, so they are unquoted here
            if (table.equalsIgnoreCase("ScopeAffPatchStatus")) {
                // These are plain text replacements over the whole statement and apply only to the
                // four status words that getPatchInsertScopeAffPatchStatusSQL emits.
                sql = sql.replace("''''Missing''''", "'Missing'");
                sql = sql.replace("''''Installed''''", "'Installed'");
                sql = sql.replace("''''Partial''''", "'Partial'");
                sql = sql.replace("''''Unknown''''", "'Unknown'");
            }
            final RelationalAPI relationalAPI = RelationalAPI.getInstance();
            // A connection is taken per call and closed in the finally block whether the statement
            // succeeds or fails.
            connection = relationalAPI.getConnection();
            logger.log(Level.FINE, "Going to execute the query for table {0} : {1}", new Object[]{table, sql});

            // Try-with-resources closes the statement before the finally block closes the
            // connection.
            try (PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
                preparedStatement.execute();
            }
            logger.log(Level.INFO, "Executed {0}  query successfully for table {1}..", new Object[]{sourceMethod, table});
        } catch (final Exception e) {
            logger.log(Level.WARNING, "Exception in upsertPostgresOriginalTable for table: {0} due to {1} ", new Object[]{table, e});
            // The original exception is rethrown; a failure in connection.close() afterwards is
            // only logged, so it does not replace this exception.
            throw e;
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    logger.log(Level.WARNING, "Unable to close connection while updating {0} table for upsertPostgresOriginalTable due to {1}", new Object[]{table, e});
                }
            }
        }
    }

    public void upsertMssqlOriginalTable(String table, String tempTable) throws Exception {
        Connection connection = null;
        try {

            final String sourceMethod = "upsertMssqlOriginalTable";
            final TableDefinition tDef = MetaDataUtil.getTableDefinitionByName(table);
            final List primaryKeysList = tDef.getPrimaryKey().getColumnList();
            final int cntOfPrimaryKeys = primaryKeysList.size();
            String placeHolderValue = "";
            String primaryKey = "";

            // Currently set to handle composite primary keys
            if (cntOfPrimaryKeys > 1) {
                for (int index = 0; index < cntOfPrimaryKeys; index++) {
                    primaryKey = (String) tDef.getPrimaryKey().getColumnList().get(index);
                    primaryKey=DMIAMEncoder.encodeSQLForNonPatternContext(primaryKey);
                    // Each key becomes a quoted match between source alias s and target alias t,
                    // joined by " and ". Keys A and B give s."A" = t."A" and s."B" = t."B".
                    placeHolderValue += "s.\""+primaryKey+"\" = t.\""+primaryKey+"\"";
                    if ((index + 1) != cntOfPrimaryKeys) {
                        placeHolderValue += " and ";
                    }
                }
            } else {
                primaryKey = (String) tDef.getPrimaryKey().getColumnList().get(0);
                primaryKey=DMIAMEncoder.encodeSQLForNonPatternContext(primaryKey);
                placeHolderValue += "s.\""+primaryKey+"\" = t.\""+primaryKey+"\"";
            }
            final List columnList = tDef.getColumnNames();
            final Properties variableProps = new Properties();

            /**
             * Encoding for table names
             */
            table=DMIAMEncoder.encodeSQLForNonPatternContext(table);
            tempTable=DMIAMEncoder.encodeSQLForNonPatternContext(tempTable);
            variableProps.setProperty("%TABLE_NAME%", table);
            variableProps.setProperty("%TEMP_TABLE_NAME%", tempTable);
            variableProps.setProperty("%PRIMARY_KEY%", placeHolderValue);

            String cols = " ";
            String currCol;
            String COL_HEADERS = "";
            String SOURCE_COL_HEADERS = "";
            // One pass builds three parallel lists. Columns A and B give %COL_MAPPING% ' t."A" =
            // s."A",t."B" = s."B" ', %COL_HEADERS% '"A","B"' and %SOURCE_COL_HEADERS%
            // 's."A",s."B"'.
            for (int index = 0; index < columnList.size(); index++) {

                currCol = columnList.get(index).toString();
                logger.log(Level.FINE, "Current column name: {0} ", columnList.get(index));
                /**
                 * Encoding for column names
                 */
                currCol=DMIAMEncoder.encodeSQLForNonPatternContext(currCol);
                cols += "t.\"" + currCol + "\" = s.\"" + currCol + "\"";
                COL_HEADERS += "\"" + currCol + "\"";
                SOURCE_COL_HEADERS += "s.\"" + currCol + "\"";
                if ((index + 1) != columnList.size()) {
                    cols += ",";
                    COL_HEADERS += ",";
                    SOURCE_COL_HEADERS += ",";
                } else {
                    cols += " ";
                }
            }
            variableProps.setProperty("%COL_MAPPING%", cols);
            variableProps.setProperty("%COL_HEADERS%", COL_HEADERS);
            variableProps.setProperty("%SOURCE_COL_HEADERS%", SOURCE_COL_HEADERS);
            // Unlike the PostgreSQL method, all tables use template 33001 here,
            // ScopeAffPatchStatus included, and no %CURRENT_TIME% property is set.
            String sql = SQLProvider.getInstance().getSQLString(33001, variableProps);

            if (table.equalsIgnoreCase("ScopeAffPatchStatus")) {
                sql = sql.replace("''''Missing''''", "'Missing'");
                sql = sql.replace("''''Installed''''", "'Installed'");
                sql = sql.replace("''''Partial''''", "'Partial'");
                sql = sql.replace("''''Unknown''''", "'Unknown'");
            }
            final RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            // On this path the full statement is logged at INFO, where the PostgreSQL method logs
            // it at FINE.
            logger.log(Level.INFO, "Going to execute the query for table {0} : {1}", new Object[]{table, sql});

            try (final PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
                preparedStatement.execute();
            }
            logger.log(Level.INFO, "Executed {0}  query successfully for table {1}..", new Object[]{sourceMethod, table});
            logger.log(Level.INFO, "Successfully merged to target table: {0}", table);

        } catch (final Exception e) {
            logger.log(Level.WARNING, "Exception in upsertMssqlOriginalTable for table: {0} due to {1} ", new Object[]{table, e});
            throw e;
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    logger.log(Level.WARNING, "Unable to close connection while updating {0} table for upsertMssqlOriginalTable due to {1}", new Object[]{table, e});
                }
            }
        }
    }

    /**
     * The select is inlined as the temp table: "( sql )" on mssql, and "( sql ) AS tableName" on
     * postgres, which gives the derived table the target's name. Any other database name does
     * nothing. Exceptions are logged and rethrown as unchecked exceptions.
     */
    public void upsertToOriginalTable(String tableName, SelectQuery selectQuery) {
        try {
            if (DBUtil.getActiveDBName().equalsIgnoreCase("mssql")) {
                // The source is the rendered select text itself, and it is passed through
                // encodeSQLForNonPatternContext as tempTable inside the upsert method before being
                // substituted.
                final String derivedQueryString = "( " + RelationalAPI.getInstance().getSelectSQL(selectQuery) + " )";
                upsertMssqlOriginalTable(tableName, derivedQueryString);
            } else if (DBUtil.getActiveDBName().equalsIgnoreCase("postgres")) {
                final String derivedQueryString = "( " + RelationalAPI.getInstance().getSelectSQL(selectQuery) + " ) AS " + tableName;
                upsertPostgresOriginalTable(tableName, derivedQueryString);
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Unable to perform UPSERT due to ", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Finds one row with the highest sortColumn value, within derivedQueryCriteria when it is
     * given, and sets DB_UPDATED_TIME to db_updated_time + 1 on rows of the table joined to it
     * whose selectColumn matches. Example: db_updated_time 1000 writes 1001. A null
     * db_updated_time throws NullPointerException when it is unboxed for the addition.
     */
    public void performSSUpsertSyncHandling(String tableName, String selectColumn, String joinColumn, String sortColumn, Criteria derivedQueryCriteria, Long db_updated_time) throws Exception {
        final Persistence persistence = SyMUtil.getPersistence();
        final SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        if (derivedQueryCriteria != null) {
            query.setCriteria(derivedQueryCriteria);
        }
        query.addSortColumn(new SortColumn(Column.getColumn(tableName, sortColumn), false)); // false - descending order
        query.addSelectColumn(new Column(tableName, selectColumn));
        final Range range = new Range(0, 1);	// 	1 - This is the no of records you need.
        query.setRange(range);
        String derivedTableName = "ONE_ROW";
        // The derived table is named "ONE_ROW", and the update criterion below refers to its
        // columns by that name.
        final DerivedTable derivedTable = new DerivedTable(derivedTableName, query);
        final UpdateQuery updateQuery = new UpdateQueryImpl(tableName);
        updateQuery.addJoin(new Join(Table.getTable(tableName), derivedTable, new String[]{joinColumn}, new String[]{joinColumn}, Join.INNER_JOIN));
        updateQuery.setUpdateColumn("DB_UPDATED_TIME", db_updated_time + 1l);
        // Every table row whose selectColumn equals the chosen row's value is updated, so rows
        // sharing that value are all updated.
        updateQuery.setCriteria(new Criteria(new Column(tableName, selectColumn), new Column(derivedTableName, selectColumn), QueryConstants.EQUAL));
        logger.log(Level.FINE, "Update Query for {0} DB_UPDATED_IME: {1}", new Object[]{tableName, RelationalAPI.getInstance().getUpdateSQL(updateQuery)});
        // The update runs immediately through persistence; any failure goes to the caller, since
        // this method does not catch.
        persistence.update(updateQuery);
    }

    /**
     * This method is used to get the latest patches
     *
     * @param customerId
     * @req platformDetailsMap - Platform details map with its release time
     * @req newPatchIdList - List of patch which is going to added newly
     * @return - HashMap with below details
     *			1.	approved patch
     *			2.	unapproved patch
     *
     */
    public HashMap getLatestPatches(final Long customerId, final HashMap platformDetailsMap, ArrayList newPatchIdList) {
        // Returns "unapproved", plus "approved" only when the query found rows; if the query finds
        // nothing, no "approved" key is present even with manual approval off. Example: new ids
        // [1,2,3] with rows 1→211 and 2→212 give approved {1}, plus 3 when manual approval is off,
        // and unapproved {3}. On any exception the map is returned as filled so far.
        final HashMap patchIdDetails = new HashMap();
        try {

            // Removals work on a clone, so the caller's list is not changed.
            ArrayList newPatchIdListClone = (ArrayList) newPatchIdList.clone();
            final Set platformSet = platformDetailsMap.keySet();
            // The map keys are treated as Integer platform ids; a key of another type makes
            // toArray throw ArrayStoreException.
            Integer[] platformArr = (Integer[]) platformSet.toArray(new Integer[0]);
            final boolean isManualApprovalEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(customerId, "PATCH_APPROVAL");
            final Criteria releaseTimePlatformCriteria = getPlatformLatestTimeCriteria(platformDetailsMap);

            final Criteria patchIdJoinCriteria = new Criteria(Column.getColumn("Patch", "PATCHID"), Column.getColumn("CustomerPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);
            final Criteria customerIdJoinCriteria = new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);

            final SelectQuery selectQuery = getLatestPatchJoinQuery();
            selectQuery.addJoin(new Join("Patch", "CustomerPatchStatus", patchIdJoinCriteria.and(customerIdJoinCriteria), Join.INNER_JOIN));

            Criteria latestPatchDefaultCriteria = getLatestPatchDefaultCriteria();
            final Criteria platformCriteria = new Criteria(Column.getColumn("PMPatchType", "PLATFORM_ID"), platformArr, QueryConstants.IN);
            Criteria ApprovedDeclinedCerit = new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"), new Integer[]{211, 212}, QueryConstants.IN);
            // The value stored under platform key 3 is read as a flavor id; a missing value or 0
            // adds no flavor filter.
            Integer flavorId = (Integer) platformDetailsMap.get(3);
            if (flavorId != null && flavorId != 0) {
                selectQuery.addJoin(new Join("Patch", "PatchToFlavor", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.LEFT_JOIN));
                final Criteria flourCriteria = new Criteria(Column.getColumn("PatchToFlavor", "FLAVORID"), flavorId, QueryConstants.EQUAL);
                latestPatchDefaultCriteria = latestPatchDefaultCriteria.and(flourCriteria);
            }
            selectQuery.setCriteria(platformCriteria.and(releaseTimePlatformCriteria).and(latestPatchDefaultCriteria).and(ApprovedDeclinedCerit));
            selectQuery.addSelectColumn(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"));
            selectQuery.addSelectColumn(Column.getColumn("CustomerPatchStatus", "PATCH_ID"));
            selectQuery.addSelectColumn(Column.getColumn("CustomerPatchStatus", "STATUS"));
            selectQuery.addSelectColumn(Column.getColumn("CustomerPatchStatus", "STATUS_ID"));
            // getLatestPatchJoinQuery adds PatchDetails.PATCHID as its only column; removing it
            // leaves the four CustomerPatchStatus columns read below.
            selectQuery.removeSelectColumn(Column.getColumn("PatchDetails", "PATCHID"));
            String latestPatchQuery = RelationalAPI.getInstance().getSelectSQL(selectQuery);
            PM_LOGGER.log(Level.INFO, "getLatestPatches Query..." + latestPatchQuery);
            final DataObject newPatchesDO = ApiFactory.getEPMPersistence().get(selectQuery);
            final HashSet unapprovedPatchIdSet = new HashSet();
            if (newPatchesDO != null && !newPatchesDO.isEmpty()) {
                final Iterator it = newPatchesDO.getRows("CustomerPatchStatus");
                final HashSet approvedPatchIdSet = new HashSet();
                while (it.hasNext()) {
                    final Row newPatchRow = (Row) it.next();
                    final Long patchId = (Long) newPatchRow.get("PATCH_ID");
                    final Integer statusId = (Integer) newPatchRow.get("STATUS_ID");
                    // The query keeps only STATUS_ID 211 or 212, so each row takes one of these
                    // branches and unboxing never meets null. remove(Object) is used because
                    // patchId is a Long, which removes the first equal element.
                    if (statusId == 211) {        // approved
                        approvedPatchIdSet.add(patchId);
                        newPatchIdListClone.remove(patchId);
                    } else if (statusId == 212) { // declined
                        newPatchIdListClone.remove(patchId);
                    }
                }
                // With manual approval off, every new patch the query did not mark as approved or
                // declined is added to the approved set.
                if (!isManualApprovalEnabled) {
                    approvedPatchIdSet.addAll(newPatchIdListClone);
                    patchIdDetails.put("approved", approvedPatchIdSet);
                } else {
                    patchIdDetails.put("approved", approvedPatchIdSet);
                }
                PM_LOGGER.log(Level.INFO, "getLatestPatches - Approved patches :: {0} size :: {1}", new Object[]{approvedPatchIdSet.toString(), approvedPatchIdSet.size()});
            }
            unapprovedPatchIdSet.addAll(newPatchIdListClone);
            PM_LOGGER.log(Level.INFO, "getLatestPatches - Not approved patches :: {0} size :: {1}", new Object[]{unapprovedPatchIdSet.toString(), unapprovedPatchIdSet.size()});
            patchIdDetails.put("unapproved", unapprovedPatchIdSet);
        } catch (final Exception e) {
            PM_LOGGER.log(Level.SEVERE, "Error while fetching the latest patches  " + e);
        }
        return patchIdDetails;
    }

    /**
     * This method is used to get the Platform LatestTime Criteria Patches
     *
     * @param platformDetailsMap
     * @return Criteria
     */
    public Criteria getPlatformLatestTimeCriteria(final HashMap platformDetailsMap) {
        // Only the map keys are used. Keys 1 and 2 with release times 100 and 200 give
        // (PLATFORM_ID = 1 AND UPDATED > 100) OR (PLATFORM_ID = 2 AND UPDATED > 200). An empty map
        // returns null.
        final Set platformSet = platformDetailsMap.keySet();
        Criteria releaseTimePlatformCriteria = null;
        for (final Object platformKey : platformSet) {
            final Integer platform = (Integer) platformKey;
            final Long lastReleaseTime = getReleaseTime(platform);
            PM_LOGGER.info("Platform id " + platform + " Release time " + lastReleaseTime);
            final Criteria platformCriteria = new Criteria(Column.getColumn("PMPatchType", "PLATFORM_ID"), platform, QueryConstants.EQUAL);
            final Criteria releaseTimeCriteria = new Criteria(Column.getColumn("PatchDetails", "UPDATED"), lastReleaseTime, QueryConstants.GREATER_THAN);
            if (releaseTimePlatformCriteria == null) {
                releaseTimePlatformCriteria = platformCriteria.and(releaseTimeCriteria);
            } else {
                releaseTimePlatformCriteria = releaseTimePlatformCriteria.or(platformCriteria.and(releaseTimeCriteria));
            }
        }
        return releaseTimePlatformCriteria;
    }

    /**
     * This method is used to get the Latest Patch QueryJoin
     *
     * @return SelectQuery
     */
    public SelectQuery getLatestPatchJoinQuery() {
        // The inner joins drop patches lacking a PatchDetails or PMPatchType row; the
        // PatchDetails.PATCHID column only keeps the select non-empty until callers add their own
        // columns.
        final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Patch"));
        selectQuery.addJoin(new Join("Patch", "PatchDetails", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("Patch", "PMPatchType", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN));
        selectQuery.addSelectColumn(Column.getColumn("PatchDetails", "PATCHID"));
        return selectQuery;
    }

    /**
     * This method is used to get the Latest Patch Default Criteria
     *
     * @return Criteria
     */
    public Criteria getLatestPatchDefaultCriteria() {
        // A patch passes only if its PMPatchType STATUS is among PatchUtil's supported types and
        // its ISSUPERCEDED flag is 0.
        final Criteria supportedPatchCriteria = new Criteria(Column.getColumn("PMPatchType", "STATUS"), PatchUtil.getInstance().SupportedPatchTypes(), QueryConstants.IN);
        final Criteria supercedCriteria = new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"), 0, QueryConstants.EQUAL);
        final Criteria finalCriteria = supportedPatchCriteria.and(supercedCriteria);
        return finalCriteria;
    }

    public Long getReleaseTime(Integer platformId) {
        String paramValue = "WINDOWS_LAST_RELEASE_TIME";
        // 2 maps to the Mac parameter, 3 to the Linux one, and any other id, 1 included, to the
        // Windows one. A null platformId throws when it is unboxed for the comparison.
        if (platformId == 2) {
            paramValue = "MAC_LAST_RELEASE_TIME";
        } else if (platformId == 3) {
            paramValue = "LINUX_LAST_RELEASE_TIME";
        }
        Long lastTime = 0l;
        String lastReleaseTime = PatchAPIFactoryProvider.getPatchDBSyncApi().getLastReleaseTime(paramValue);
        // With no stored value the result is 0, so the release-time criterion becomes UPDATED > 0;
        // a non-numeric value throws NumberFormatException to the caller.
        if(lastReleaseTime!= null)
        {
        	lastTime=Long.parseLong(lastReleaseTime);
        }
        return lastTime;
    }

    public void updateLastReleaseTime(List syncList) {
        for (int i = 0; i < syncList.size(); i++) {
            final Properties props = (Properties) syncList.get(i);
            // Each Properties entry needs numeric "platform" and "flavorId"; a parse failure
            // happens outside the try, so it ends the whole loop rather than skipping one entry.
            int platform = Integer.parseInt(props.getProperty("platform"));
            int flavorId = Integer.parseInt(props.getProperty("flavorId"));
            String paramName = "WINDOWS_LAST_RELEASE_TIME";
            if (platform == 2) {
                paramName = "MAC_LAST_RELEASE_TIME";
            } else if (platform == 3) {
                paramName = "LINUX_LAST_RELEASE_TIME";
            }
            Long lastReleasedTime = null;
            try {
                Criteria cri1 = new Criteria(new Column("PMPatchType", "PLATFORM_ID"), platform, QueryConstants.EQUAL);
                // The flavor filter is added only for platform 3 with a nonzero flavor id, which
                // matches how getLatestPatches reads a flavor for that platform.
                if (platform == 3 && flavorId != 0) {
                    final Criteria flavorCrit = new Criteria(new Column("PatchToFlavor", "FLAVORID"), flavorId, QueryConstants.EQUAL);
                    cri1 = cri1.and(flavorCrit);
                }		
                lastReleasedTime = (Long) PatchUtil.getInstance().getMaxOfValue(EPMDataProvider.getInstance().getPatchDetailsMaxQuery(), "PatchDetails", "UPDATED", cri1);
                // The maximum UPDATED value is stored as text under the same parameter
                // getReleaseTime reads. If getMaxOfValue returns null, toString throws, the
                // exception is logged at INFO, and the stored value stays as it was.
                PatchAPIFactoryProvider.getPatchDBSyncApi().setLastReleaseTime(paramName, lastReleasedTime.toString());
            } catch (final Exception ex) {
                PM_LOGGER.log(Level.INFO, "Error while updating the last release time" + ex.getMessage(), ex);
            }
        }
    }

    public static Long getDeployTemplateMappedForTask(Long taskId) {
        // -1 is returned when the task has no template row or when the lookup throws; the
        // exception is logged at INFO and not rethrown.
        Long tempId = -1l;
        try {
            DataObject taskToTemplateDO = getTaskToTemplateDO(taskId);
            if (!taskToTemplateDO.isEmpty()) {
                // getRow returns one APDTaskToDeployTemplate row, so only one TEMPLATE_ID is read
                // even if the task has several rows.
                Row deployTemplateRow = taskToTemplateDO.getRow("APDTaskToDeployTemplate");
                tempId = (Long) deployTemplateRow.get("TEMPLATE_ID");
            }
        } catch (Exception ee) {
            logger.log(Level.INFO, "Exception occurred ", ee);
        }
        return tempId;
    }

    public static DataObject getTaskToTemplateDO(Long taskId) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("APDTaskToDeployTemplate", "TASK_ID"), taskId, QueryConstants.EQUAL);
        // This SyMUtil is named in full because the imported SyMUtil is a different class with the
        // same simple name; exceptions from the lookup go to the caller.
        DataObject templateDO = com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().get("APDTaskToDeployTemplate", crit);
        return templateDO;
    }
}
