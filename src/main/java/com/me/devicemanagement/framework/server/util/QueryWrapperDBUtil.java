package com.me.devicemanagement.framework.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Queries over a long list of values: the values are split into IN criteria of at most MAX_IN_VALUES each, and
 * the rows matching any of them are read into one DataObject.
 */
public class QueryWrapperDBUtil {

    private static final int MAX_IN_VALUES = 1000;

    private static QueryWrapperDBUtil queryWrapperDBUtil = null;

    public static synchronized QueryWrapperDBUtil getInstance() {
        if (queryWrapperDBUtil == null) {
            queryWrapperDBUtil = new QueryWrapperDBUtil();
        }
        return queryWrapperDBUtil;
    }

    public static List<Criteria> getInCriteriaList(Column column, Set values) {
        return getInCriteriaList(column, values, true);
    }

    /**
     * IN criteria of the column that together cover the values, each over at most MAX_IN_VALUES of them; none
     * for no values.
     */
    public static List<Criteria> getInCriteriaList(Column column, Set values, boolean caseSensitive) {
        List<Criteria> criteriaList = new ArrayList<>();
        List<Object> part = new ArrayList<>();
        Iterator iterator = values.iterator();
        while (iterator.hasNext()) {
            part.add(iterator.next());
            if (part.size() == MAX_IN_VALUES || !iterator.hasNext()) {
                criteriaList.add(new Criteria(column, part.toArray(), QueryConstants.IN, caseSensitive));
                part = new ArrayList<>();
            }
        }
        return criteriaList;
    }

    /**
     * The rows of the table that match any of the criteria, in one DataObject (empty for no criteria).
     */
    public static DataObject getDataObject(String tableName, List<Criteria> criteriaList) throws DataAccessException {
        DataObject dataObject = DataAccess.constructDataObject();
        for (Criteria criteria : criteriaList) {
            dataObject.merge(SyMUtil.getPersistence().get(tableName, criteria));
        }
        return dataObject;
    }
}
