/*
 * Reads per-resource status for configuration collections from the database and keeps a
 * per-configuration target summary. Each lookup builds a SelectQuery over CollnToResources, joined
 * either to Resource or to CfgDataToCollection and UpdatedConfigHistory, filtered by
 * COLLECTION_ID, and runs it through SyMUtil.getPersistence() to collect RESOURCE_ID values, with
 * STATUS where needed. getHistoryResources reads UpdatedConfigHistory directly by CONFIG_DATA_ID.
 * updateConfigTargetSummary gathers six counts from StatusUtil, then either updates the existing
 * TargetStatusSummary row for the configuration or inserts a new one. The methods are static and
 * share only the logger and class name used in log calls.
 */
package com.adventnet.sym.server.status;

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
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.config.ConfigUtil;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

public class CollectionStatusUtil {

	/**
	 * All methods log through this one named logger, passing className and their own methodName to
	 * SyMLogger.
	 */
	private static Logger logger = Logger.getLogger( "CollectionStatusLogger" );
	private static String className = "CollectionStatusUtil";

	/** This method will return list of target resources for given collection,
	 *  restricted to the resource type of the given configuration.
	 */
	public static List getTargetResources ( Long cfgDataId,  Long collectionId ) throws Exception {
		String methodName = "getTargetResources";

		// Stays empty, and is returned empty, when the collection has no resources of the matching
		// type.
		List tgtRes = new ArrayList();

		try {
			String baseTableName = "CollnToResources";

			// Getting All target resources of given collection
			Table baseTable = Table.getTable ( baseTableName );
			SelectQuery query = new SelectQueryImpl ( baseTable );
			// All CollnToResources columns are selected, but only RESOURCE_ID is read from the
			// result rows.
			query.addSelectColumn ( Column.getColumn ( baseTableName, "*" ) );

			// Adding to Join resource table for resource type verification
			query.addJoin ( new Join ( baseTableName, "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN ) );

			// The collection filter is ANDed below with the resource-type filter on the joined
			// Resource table, so a row must satisfy both.
			Column collnIdCol = Column.getColumn ( baseTableName, "COLLECTION_ID" );
			Criteria criteria = new Criteria ( collnIdCol, collectionId, QueryConstants.EQUAL );

			// Restricting the resources with given resource type
			Integer cfgType = ConfigUtil.getConfigType ( cfgDataId );
			// RESOURCE_TYPE must equal the type ConfigUtil reports for cfgDataId, so if a
			// collection holds resources of two types, only those of the configuration's type are
			// returned.
			Column colCfgTy = Column.getColumn ( "Resource", "RESOURCE_TYPE" );
			Criteria criCfgTy = new Criteria ( colCfgTy, cfgType, QueryConstants.EQUAL );

			criteria = criteria.and ( criCfgTy );
			query.setCriteria ( criteria );

			DataObject resultDO = SyMUtil.getPersistence().get ( query );
			if ( ! resultDO.isEmpty() ) {
				// Only base-table rows are iterated; the joined Resource rows serve purely as a
				// filter.
				Iterator rows =  resultDO.getRows ( baseTableName );
				while ( rows.hasNext() ) {
					Row row = ( Row ) rows.next();
					tgtRes.add ( row.get ( "RESOURCE_ID" ) );
				}
			}

		} catch ( DataAccessException ex ) {
			SyMLogger.error( logger, className, methodName, "Caught exception while retreving target resources for config data id: " + cfgDataId, ex );
			// Both catch branches log the same message and rethrow wrapped in SyMException with
			// code 1001, so callers never see the raw persistence exception.
			throw new SyMException( 1001, ex );
		} catch (Exception ex) {
			SyMLogger.error( logger, className, methodName, "Caught exception while retreving target resources for config data id: " + cfgDataId, ex );
			throw new SyMException( 1001, ex );
		}

		return tgtRes;
	}

	/** This method will return resource vs status for a collection's target resources
	 * that have an entry in the config history of the collection's configurations.
	 */
	public static Hashtable getTargetResourceIdVsStatus( Long collectionId ) throws Exception {
		String methodName = "getTargetResourceIdVsStatus";

		// Hashtable rejects null keys and values, so a row with a null STATUS makes put throw
		// NullPointerException, which the catch below rethrows as SyMException.
		Hashtable ResIdsVsStatus = new Hashtable();

		try {
			String baseTableName = "CollnToResources";

			Table baseTable = Table.getTable ( baseTableName );
			SelectQuery query = new SelectQueryImpl ( baseTable );

			query.addSelectColumn ( Column.getColumn ( baseTableName, "COLLECTION_ID" ) );
			query.addSelectColumn ( Column.getColumn ( baseTableName, "RESOURCE_ID" ) );
			query.addSelectColumn ( Column.getColumn ( baseTableName, "STATUS" ) );

			// One joined row is produced per configuration attached to the collection.
			query.addJoin ( new Join ( baseTableName, "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN ) );

			// The history join matches on both configuration id and resource id, so a resource
			// survives only if UpdatedConfigHistory has an entry pairing it with one of the
			// collection's configurations.
			Criteria joinCrit = new Criteria ( Column.getColumn ( "CfgDataToCollection", "CONFIG_DATA_ID" ), Column.getColumn ( "UpdatedConfigHistory", "CONFIG_DATA_ID" ), QueryConstants.EQUAL );
			Criteria joinCritRid = new Criteria ( Column.getColumn ( "CollnToResources", "RESOURCE_ID" ), Column.getColumn ( "UpdatedConfigHistory", "RESOURCE_ID" ), QueryConstants.EQUAL );
			joinCrit = joinCrit.and(joinCritRid);
			// Being an inner join, this drops every target resource with no matching history
			// entry; that is how "status received" is decided.
			query.addJoin ( new Join ( "CfgDataToCollection", "UpdatedConfigHistory", joinCrit, Join.INNER_JOIN ) );


			Column collnIdCol = Column.getColumn ( baseTableName, "COLLECTION_ID" );
			Criteria criteria = new Criteria ( collnIdCol, collectionId, QueryConstants.EQUAL );

			query.setCriteria ( criteria );

			DataObject resultDO = SyMUtil.getPersistence().get ( query );
			// Logs the whole result object at debug level, which can be large for big collections.
			SyMLogger.debug( logger, className, methodName, "ResultDO: {0}", new Object[]{ resultDO } );
			if ( ! resultDO.isEmpty() ) {
				Iterator rows =  resultDO.getRows ( baseTableName );
				while ( rows.hasNext() ) {
					Row row = ( Row ) rows.next();
					// If the same RESOURCE_ID comes back more than once, the later put replaces
					// the earlier STATUS.
					ResIdsVsStatus.put( row.get ( "RESOURCE_ID" ), row.get ( "STATUS" ) );
				}
			}
		} catch (Exception ex) {
			SyMLogger.error( logger, className, methodName,
							"Caught exception while retreving target resources with status for collection id: " + collectionId, ex );
			throw new SyMException( 1001, ex );
		}

		return ResIdsVsStatus;
	}

	/** This method will return count of status received for collection's target resources.
	*/
	public static Integer getStatusReceivedResourceCount( Long collectionId ) {
		String methodName = "getStatusReceivedResourceCount";

		// Returned unchanged as 0 when the query fails, because the catch below logs and does not
		// rethrow.
		Integer statusCount = 0;

		try {
			String baseTableName = "CollnToResources";

			Table baseTable = Table.getTable ( baseTableName );
			SelectQuery query = new SelectQueryImpl ( baseTable );

			// The COUNT is taken over the joined rows, so a resource matched through two
			// configurations of the collection contributes 2, not 1.
			query.addSelectColumn ( Column.getColumn ( baseTableName, "RESOURCE_ID" ).count() );

			query.addJoin ( new Join ( baseTableName, "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN ) );

			Criteria joinCrit = new Criteria ( Column.getColumn ( "CfgDataToCollection", "CONFIG_DATA_ID" ), Column.getColumn ( "UpdatedConfigHistory", "CONFIG_DATA_ID" ), QueryConstants.EQUAL );
			Criteria joinCritRid = new Criteria ( Column.getColumn ( "CollnToResources", "RESOURCE_ID" ), Column.getColumn ( "UpdatedConfigHistory", "RESOURCE_ID" ), QueryConstants.EQUAL );
			joinCrit = joinCrit.and(joinCritRid);
			// Uses the same join chain as getTargetResourceIdVsStatus, so this count covers the
			// same rows that method turns into map entries.
			query.addJoin ( new Join ( "CfgDataToCollection", "UpdatedConfigHistory", joinCrit, Join.INNER_JOIN ) );

			Column collnIdCol = Column.getColumn ( baseTableName, "COLLECTION_ID" );
			Criteria criteria = new Criteria ( collnIdCol, collectionId, QueryConstants.EQUAL );

			query.setCriteria ( criteria );

			// DBUtil runs the count query and returns the counted value as the result.
			statusCount = DBUtil.getRecordCount( query );

		}
		catch (Exception ex) {
			// Failure is reported as a warning with the collection id, followed by an error entry
			// carrying the stack trace.
			SyMLogger.warning( logger, className, methodName,
			                   "Caught exception while retreving target resources with status for collection id: {0}", collectionId );
			SyMLogger.error( logger, className, methodName, "Exception : ", ex );
		}

		return statusCount;
	}

	/** This method will return list of resources in the config history for given config data id.
	 */
	public static List getHistoryResources ( Long cfgDataId ) throws Exception {
		String methodName = "getHistoryResources";

		// Returned empty when no history rows exist for cfgDataId.
		List histRes = new ArrayList();

		try {
			Column col = Column.getColumn ( "UpdatedConfigHistory", "CONFIG_DATA_ID" );
			Criteria criteria = new Criteria ( col, cfgDataId, QueryConstants.EQUAL );

			// A single-table fetch with no join; every history row for the configuration adds an
			// entry, so duplicates are kept.
			DataObject resultDO = SyMUtil.getPersistence().get ( "UpdatedConfigHistory", criteria );
			if ( ! resultDO.isEmpty() ) {
				Iterator rows =  resultDO.getRows ( "UpdatedConfigHistory" );
				while ( rows.hasNext() ) {
					Row row = ( Row ) rows.next();
					histRes.add ( row.get ( "RESOURCE_ID" ) );
				}
			}

		} catch ( DataAccessException ex ) {
			SyMLogger.error( logger, className, methodName, "Caught exception while retreving history resources for config data id: " + cfgDataId, ex );
			// Unlike getTargetResources, the original exception is rethrown unwrapped after
			// logging.
			throw ex;
		} catch (Exception ex) {
			SyMLogger.error( logger, className, methodName, "Caught exception while retreving history resources for config data id: " + cfgDataId, ex );
			throw ex;
		}

		return histRes;
	}

	/** updates the count value for each type of status of the target resources of a configuration under summary
	 * @param configDataId config data id of the configuration.
	 */
	public static void updateConfigTargetSummary ( Long configDataId ) throws SyMException {
		String methodName = "updateConfigTargetSummary";

		// All six counts are gathered before the summary table is touched, so a failure in any
		// count throws before any row is written and leaves the existing summary unchanged.
		try {
			// get total resources count
			int totalTgt = StatusUtil.getTargetResourcesCount( configDataId );
			// get success resources count
			int successTgt = StatusUtil.getAppliedResourcesCount( configDataId, new Integer( 6 ) );
			// get failure resources count
			int failureTgt = StatusUtil.getAppliedResourcesCount( configDataId, new Integer( 7 ) );
			// get unmatched resources count
			int unmatchedTgt = StatusUtil.getAppliedResourcesCount( configDataId, new Integer( 8 ) );
			// get inactive resources count
			int inactiveTgt = StatusUtil.getInactiveResourcesCount( configDataId );
			// get pending resources count
			int pendingTgt = StatusUtil.getPendingResourcesCount( configDataId );

			// update or add the summary row in TargetStatusSummary table
			String targetTblName = "TargetStatusSummary";
			// The summary table is keyed by CONFIG_DATA_ID; this criteria finds the
			// configuration's existing row, if any.
			Column col = Column.getColumn ( targetTblName, "CONFIG_DATA_ID" );
			Criteria criteria = new Criteria ( col, configDataId, QueryConstants.EQUAL );

			DataObject configTargetDO = SyMUtil.getPersistence().get ( targetTblName, criteria );
			if ( ! configTargetDO.isEmpty() ) {
				// Only the first matching row is rewritten; any further rows for the same
				// configuration are left as they were.
				Row configTargetRow=configTargetDO.getFirstRow( targetTblName );
				configTargetRow.set( "TOTAL_TARGET", new Integer( totalTgt ) );
				configTargetRow.set( "SUCCESS_TARGET", new Integer( successTgt ) );
				configTargetRow.set( "FAILURE_TARGET", new Integer( failureTgt ) );
				configTargetRow.set( "UNMATCHED_TARGET", new Integer( unmatchedTgt ) );
				configTargetRow.set( "INACTIVE_TARGET", new Integer( inactiveTgt ) );
				configTargetRow.set( "PENDING_TARGET", new Integer( pendingTgt ) );
				// updateRow marks the row as changed inside the DataObject; the update call that
				// follows writes that change to the database.
				configTargetDO.updateRow( configTargetRow );
				SyMUtil.getPersistence().update ( configTargetDO );
			} else {
				// CONFIG_DATA_ID is set only on this insert path, because an existing row already
				// carries it.
				configTargetDO = SyMUtil.getPersistence().constructDataObject();
				Row configTargetRow = new Row( targetTblName );
				configTargetRow.set( "CONFIG_DATA_ID", configDataId );
				configTargetRow.set( "TOTAL_TARGET", new Integer( totalTgt ) );
				configTargetRow.set( "SUCCESS_TARGET", new Integer( successTgt ) );
				configTargetRow.set( "FAILURE_TARGET", new Integer( failureTgt ) );
				configTargetRow.set( "UNMATCHED_TARGET", new Integer( unmatchedTgt ) );
				configTargetRow.set( "INACTIVE_TARGET", new Integer( inactiveTgt ) );
				configTargetRow.set( "PENDING_TARGET", new Integer( pendingTgt ) );
				configTargetDO.addRow( configTargetRow );
				SyMUtil.getPersistence().add ( configTargetDO );
			}

		} catch ( Exception ex2 ) {
			String errMsg = "Caught exception while updating target summary for config data id: " + configDataId;
			SyMLogger.error( logger, className, methodName, errMsg, ex2 );
			// Wraps the failure with code 1001 and the same message that was logged, so callers
			// get the configuration id in the exception text.
			throw new SyMException( 1001, errMsg, ex2 );
		}
	}
}
