/*
 * Stores download windows as rows of the DownloadWindowDetails table, one row per window holding
 * its days of week, start time and end time. Writes go through DataAccess directly. Reads prefer
 * the window list that DownloadUtil.getWindowProps returns and fall back to the table only when
 * that list is null. One unfiltered select, built by downloadWindowQuery, serves both counting and
 * listing. DownloadSettingsApiImpl.setDownloadWindows drives the write path, choosing between an
 * in-place update and a clear-then-add.
 */
package com.me.uems.patch_mgmt.cleanup_settings.onpremise.download_window.api.v1.dao;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.patch.util.DownloadUtil;
import com.adventnet.sym.server.patch.util.PatchConfigUtil;
import com.adventnet.sym.server.patch.util.PatchDownloadUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.patch.api.v1.model.settings.cleanupSettings.DownloadWindow;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class DownloadWindowDaoImpl implements DownloadWindowDao {

    private PatchDownloadUtil patchDownloadUtil;
    
    public DownloadWindowDaoImpl() {
        patchDownloadUtil = PatchDownloadUtil.getInstance();
    }


    /**
     * Collects every window into one DataObject and commits them in a single DataAccess.add, so an
     * empty list adds no rows.
     */
    @Override
    public void addDownloadWindows(List<DownloadWindow> downloadWindows) throws Exception {

        DataObject dataObject = SyMUtil.getPersistence().constructDataObject();

        for(DownloadWindow downloadWindow : downloadWindows) {
            Row downloadWindowRow = new Row("DownloadWindowDetails");

            downloadWindowRow.set("WINDOW_DAY_OF_WEEK", downloadWindow.getDaysOfWeek());
            downloadWindowRow.set("WINDOW_START_TIME", downloadWindow.getWindowStartTime());
            downloadWindowRow.set("WINDOW_END_TIME", downloadWindow.getWindowEndTime());
            dataObject.addRow(downloadWindowRow);
        }
        DataAccess.add(dataObject);
    }

    /**
     * No criteria narrows this query, so the new values are not aimed at one particular row.
     * setDownloadWindows only calls it when the table holds exactly one row and exactly one window
     * is given.
     */
    @Override
    public void updateDownload(DownloadWindow downloadWindow) throws Exception {
        UpdateQuery query = new UpdateQueryImpl("DownloadWindowDetails");
        query.setUpdateColumn("WINDOW_DAY_OF_WEEK", downloadWindow.getDaysOfWeek());
        query.setUpdateColumn("WINDOW_START_TIME", downloadWindow.getWindowStartTime());
        query.setUpdateColumn("WINDOW_END_TIME", downloadWindow.getWindowEndTime());
        DataAccess.update(query);
    }

    @Override
    public int getDownloadWindowCount() throws Exception {
		// getCount runs the unfiltered select, so this counts every stored window.
		return new PatchConfigUtil().getCount(downloadWindowQuery());
    }

    /**
     * The table is queried up front, but its rows are read only when getWindowProps returns null,
     * and a non-null empty list gives an empty result. Each cached Hashtable must hold String
     * values under the same column names as the table.
     */
    @Override
    public List<DownloadWindow> getDownloadWindows() throws Exception {

        List<DownloadWindow> downloadWindows = new ArrayList<DownloadWindow>();
        SelectQuery query = downloadWindowQuery();
        DataObject dataObject = DataAccess.get(query);
		ArrayList downloadWindowsProp = new DownloadUtil().getWindowProps();
        String windowDayofWeek = "1,2,3,4,5,6,7",windowStartTime ="00:00",  windowEndTime ="23:59";
        Iterator itr;
         if(downloadWindowsProp != null){
			Hashtable downloadWindowCache;
			ArrayList<Hashtable> downloadWindowsCacheList = downloadWindowsProp;
	
			Iterator<Hashtable> iterator = downloadWindowsCacheList.iterator();
			while(iterator.hasNext()) {
				downloadWindowCache = iterator.next();
	
				windowDayofWeek =(String) downloadWindowCache.get("WINDOW_DAY_OF_WEEK");
	
				windowStartTime =(String) downloadWindowCache.get("WINDOW_START_TIME");
				windowEndTime =(String) downloadWindowCache.get("WINDOW_END_TIME");
				DownloadWindow downloadWindow = new DownloadWindow();
				downloadWindow.setDaysOfWeek(windowDayofWeek);
				downloadWindow.setWindowStartTime(windowStartTime);
				downloadWindow.setWindowEndTime(windowEndTime);
				downloadWindows.add(downloadWindow);
			}
		 } else if((downloadWindowsProp == null || downloadWindows.size() == 0)) {
                itr = dataObject.getRows("DownloadWindowDetails");
			
			while(itr.hasNext()) {
				Row windowRow = (Row) itr.next();
				windowDayofWeek = (String)windowRow.get("WINDOW_DAY_OF_WEEK");
				windowStartTime = (String)windowRow.get("WINDOW_START_TIME");
				windowEndTime = (String)windowRow.get("WINDOW_END_TIME");
				DownloadWindow downloadWindow = new DownloadWindow();
				downloadWindow.setDaysOfWeek(windowDayofWeek);
				downloadWindow.setWindowStartTime(windowStartTime);
				downloadWindow.setWindowEndTime(windowEndTime);
				downloadWindows.add(downloadWindow);
			}
        }
        return downloadWindows;
    }

    /**
     * The null Criteria leaves the delete unfiltered over DownloadWindowDetails.
     * setDownloadWindows relies on this to clear the old windows before adding the new set.
     */
    @Override
    public void truncateDownloadWindow() throws Exception {
        Criteria criteria = null;
        DataAccess.delete("DownloadWindowDetails", criteria);
    }

	/**
	 * Selects every column with no criteria.
	 */
	private SelectQuery downloadWindowQuery() throws Exception {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DownloadWindowDetails"));
		selectQuery.addSelectColumn(Column.getColumn("DownloadWindowDetails", "*"));
		selectQuery.setCriteria(null);
		return selectQuery;
	}

}
