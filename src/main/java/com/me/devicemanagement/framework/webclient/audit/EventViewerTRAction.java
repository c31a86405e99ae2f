package com.me.devicemanagement.framework.webclient.audit;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.me.devicemanagement.framework.server.util.DateTimeUtil;

/**
 * The action log (event viewer) views' date filter. A custom range is given as two dates in
 * {@link #dateFormat}, read in the logged-in user's time zone; the range covers both days
 * completely.
 */
public class EventViewerTRAction {

    /** The format of the dates of a custom range, for example 2024-03-31. */
    public static final String dateFormat = "yyyy-MM-dd";

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    /**
     * The criteria on the time column (for example EventLog.EVENT_TIMESTAMP) for the days from
     * startDate to endDate, both in dateFormat and both included.
     *
     * @throws IllegalArgumentException when a date is not in dateFormat
     */
    public static Criteria getTimeRangeCriteria(String tableName, String columnName, String startDate, String endDate) {
        Long start = DateTimeUtil.dateInLonginUserTimeZone(startDate.trim(), dateFormat);
        Long end = DateTimeUtil.dateInLonginUserTimeZone(endDate.trim(), dateFormat);
        if (start == null || end == null) {
            throw new IllegalArgumentException("Dates must be given as " + dateFormat);
        }
        end = end + DAY_MILLIS - 1;
        return new Criteria(Column.getColumn(tableName, columnName), start, QueryConstants.GREATER_EQUAL)
                .and(new Criteria(Column.getColumn(tableName, columnName), end, QueryConstants.LESS_EQUAL));
    }
}
