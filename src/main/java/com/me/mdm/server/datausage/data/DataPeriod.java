package com.me.mdm.server.datausage.data;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.util.MDMUtil;

/**
 * The span a data usage figure covers (a DataTrackingPeriods row): start and end, in epoch
 * milliseconds.
 */
public class DataPeriod {

    public Long startTime;

    public Long endTime;

    public Long periodID;

    /**
     * The PERIOD_ID of the period with this start and end, adding the period when it is not
     * stored yet.
     */
    public Long getAndAddUVH() throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("DataTrackingPeriods", "PERIOD_START_TIME"), startTime, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("DataTrackingPeriods", "PERIOD_END_TIME"), endTime, QueryConstants.EQUAL));
        DataObject dataObject = MDMUtil.getPersistence().get("DataTrackingPeriods", criteria);
        if (dataObject.isEmpty()) {
            Row row = new Row("DataTrackingPeriods");
            row.set("PERIOD_START_TIME", startTime);
            row.set("PERIOD_END_TIME", endTime);
            dataObject.addRow(row);
            dataObject = MDMUtil.getPersistence().add(dataObject);
        }
        periodID = (Long) dataObject.getFirstValue("DataTrackingPeriods", "PERIOD_ID");
        return periodID;
    }

    public Long getStartTime() {
        return startTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    public Long getPeriodID() {
        return periodID;
    }
}
