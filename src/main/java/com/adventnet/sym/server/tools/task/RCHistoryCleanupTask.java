/*
 * Deletes remote-control history older than the number of days held in the maintain_event_log
 * parameter. executeTask finds the connection IDs whose viewer start time falls before the cutoff
 * and builds an IN criteria from them. It passes that criteria, with the wider report query from
 * getSelectQuery, to the backup utility, then deletes the connection rows and their recorded
 * files. A failed row delete discards the backup just written, and any other exception is logged
 * so the run still reaches its completion log line.
 */
package com.adventnet.sym.server.tools.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.tools.RDSUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.framework.server.util.BackUpUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RCHistoryCleanupTask implements SchedulerExecutionInterface{
	
	public static final String TASK_NAME = "RCHistoryCleanup";
	private Logger logger = Logger.getLogger("RDSLogger");
	public void executeTask(Properties taskProps) {
		Long startTime = System.currentTimeMillis();
		logger.log(Level.INFO,"********** RCHistory Cleanup Task is invoked at {0} **********",startTime);
		try {
			String noOfDays = SyMUtil.getSyMParameter("maintain_event_log");
			// A null, empty or "-1" value turns the cleanup off and only the start and end are
			// logged; any other non-numeric value makes parseInt throw, which the outer catch
			// logs.
			if(noOfDays!=null && !"".equals(noOfDays) && !"-1".equals(noOfDays)){
				int days = Integer.parseInt(noOfDays); 
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(startTime);
				// Stepping back by calendar days keeps the time of day: with 7 days and a start on
				// 3 April at 10:00, the cutoff is 27 March at 10:00.
				cal.add(Calendar.DATE, -1 * days);
				long deletionTime = cal.getTime().getTime();
		        SelectQuery query = new SelectQueryImpl(Table.getTable("RCHistoryConnection"));
		        // Both joins exist so the criteria can reach RCHistoryViewer.START_TIME, while
		        // only two connection columns are selected.
		        query.addJoin(new Join("RCHistoryConnection", "RCHistoryResource", new String[]{"CONNECTION_ID"}, new String[]{"CONNECTION_ID"}, Join.LEFT_JOIN));
		        query.addJoin(new Join("RCHistoryResource", "RCHistoryViewer", new String[]{"HISTORY_ID"}, new String[]{"HISTORY_ID"}, Join.LEFT_JOIN));
		        // 7: less than
		        Criteria criteria = new Criteria(Column.getColumn("RCHistoryViewer", "START_TIME"), deletionTime, QueryConstants.LESS_THAN);
		        query.addSelectColumn(Column.getColumn("RCHistoryConnection", "CONNECTION_ID"));
		        query.addSelectColumn(Column.getColumn("RCHistoryConnection", "FILE_PATH"));
		        query.setCriteria(criteria);
				DataObject dataObject = SyMUtil.getPersistence().get(query);
				ArrayList tempList = new ArrayList();
				ArrayList fileList = new ArrayList();
				logger.log(Level.FINE, "The dataObject of the RCHistory is {0}", dataObject);
				Iterator ite = dataObject.getRows("RCHistoryConnection");
				while(ite.hasNext()){
					Row r = (Row)ite.next();
					// Every matching connection ID is queued for row deletion, including those
					// whose FILE_PATH is the "--" marker; those get no file entry, so fileList can
					// be shorter than tempList.
					tempList.add((Long)r.get("CONNECTION_ID"));
					String filePath = (String) r.get("FILE_PATH");
					if(!filePath.equals("--")){
						fileList.add(filePath);
					}
				}
				// 8: in
				Criteria delCrit = new Criteria(Column.getColumn("RCHistoryConnection", "CONNECTION_ID"), tempList.toArray(), QueryConstants.IN);
				logger.log(Level.FINE, "The criteria of the RCHistory to be deleted is {0}", delCrit);
				// The backup query selects the readable history columns but is narrowed by the
				// same IN criteria as the delete, so it covers the rows about to be removed.
				SelectQuery querybackUp = getSelectQuery();
				querybackUp.setCriteria(delCrit);
				logger.log(Level.INFO,"EventLog BackUp selectQuery:{0}",querybackUp);
				BackUpUtil dcCleanBackUp =ApiFactoryProvider.getBackUpUtil();
				// The backup runs before the delete; the returned name is used only if the delete
				// fails.
				String filename = dcCleanBackUp.executeBackUp("RCHistory","RCHistoryConnection",querybackUp,delCrit,false);
				try{	
					DataAccess.delete("RCHistoryConnection", delCrit);
					            // Files are removed only after the rows are deleted; if
					            // DataAccess.delete throws, this line is skipped and the files
					            // stay on disk.
					            RDSUtil.deleteFiles(fileList,tempList,false);
					logger.log(Level.INFO,"RCHistory entries beyond {0} days has been deleted", days);
				}catch(DataAccessException e){
				logger.log(Level.WARNING,"Error while Deleting RCHistory Clean Up..{0}", e);	
			                // A non-empty name means a backup was written for a delete that did
			                // not complete, so deleteRecentFile removes it.
			                if(!filename.equals("")){
			                          dcCleanBackUp.deleteRecentFile();
			                }

			   }

			}
		} catch (Exception ex) {
			logger.log(Level.WARNING,"Caught exception while executing RCHistory Cleanup Task.",ex);
		}
		Long endTime = System.currentTimeMillis();
		logger.log(Level.INFO,"********** RCHistory Cleanup Task is completed at {0} **********",endTime);
	}
	/**
	 * Builds the query without a criteria, so callers must set one, as executeTask does with the
	 * IN criteria. Each column is aliased to its own name, and rows are sorted by CONNECTION_ID
	 * descending.
	 */
	public SelectQuery getSelectQuery() {
		
		SelectQuery querybackUp = new SelectQueryImpl(Table.getTable("RCHistoryConnection"));
        querybackUp.addJoin(new Join("RCHistoryConnection", "RCHistoryResource", new String[]{"CONNECTION_ID"}, new String[]{"CONNECTION_ID"}, Join.LEFT_JOIN));
        querybackUp.addJoin(new Join("RCHistoryResource", "RCHistoryViewer", new String[]{"HISTORY_ID"}, new String[]{"HISTORY_ID"}, Join.LEFT_JOIN));
        querybackUp.addSelectColumn(Column.getColumn("RCHistoryResource", "COMPUTER_NAME",  "COMPUTER_NAME"));
        querybackUp.addSelectColumn(Column.getColumn("RCHistoryResource", "LOGON_USER_NAME","LOGON_USER_NAME"));
        querybackUp.addSelectColumn(Column.getColumn("RCHistoryViewer", "VIEWER_IP", "VIEWER_IP"));
        querybackUp.addSelectColumn(Column.getColumn("RCHistoryViewer", "START_TIME", "START_TIME"));
        querybackUp.addSelectColumn(Column.getColumn("RCHistoryViewer", "END_TIME", "END_TIME"));
        querybackUp.addSelectColumn(Column.getColumn("RCHistoryViewer", "TIME_DURATION", "TIME_DURATION"));
		querybackUp.addSelectColumn(Column.getColumn("RCHistoryResource","DOMAIN_NETBIOS_NAME","DOMAIN_NETBIOS_NAME"));
		querybackUp.addSelectColumn(Column.getColumn("RCHistoryResource","USER_CONFIRMATION_STATUS","USER_CONFIRMATION_STATUS"));
        querybackUp.addSelectColumn(Column.getColumn("RCHistoryConnection", "CONNECTION_ID", "CONNECTION_ID"));
		SortColumn sortColumn = new SortColumn(Column.getColumn("RCHistoryConnection","CONNECTION_ID"), false);
		querybackUp.addSortColumn(sortColumn);

    	return querybackUp;
	}
	@Override
	public String toString() {
		return "RCHistoryCleanupTask";
	}
}
