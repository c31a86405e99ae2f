/*
 * Builds, for one page and view, the map of lite filters shown together with their selectable
 * values. The DCLiteFilterToView rows for that page and view are read in ascending DISPLAY_ORDER.
 * For each row, the class named in FETCH_CLASS produces the filter for the user and the request
 * parameters. A fetcher is created on first use of its class name and then reused from a shared
 * cache by every later call.
 */
package com.me.dc.common.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dc.common.api.v1.model.DCLiteFilter;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.MultivaluedMap;

/**
 * The lite filters of the pages' views: DCLiteFilterToView names, for a page and view, each filter
 * (FILTER_NAME) in its DISPLAY_ORDER and the module class that reads its values (FETCH_CLASS, a
 * DCLiteFilterFetchValue).
 */
public class DCLiteFilterService {

    private static Logger logger = Logger.getLogger(DCLiteFilterService.class.getName());

    private static DCLiteFilterService liteFilterService = null;

    /**
     * This map is keyed by the FETCH_CLASS text and holds one instance per class for the life of
     * the singleton, shared across threads.
     */
    private final Map<String, DCLiteFilterFetchValue> fetchers = new ConcurrentHashMap<>();

    /**
     * The instance is created lazily, and the method is synchronized so that concurrent first
     * callers get the same instance.
     */
    public static synchronized DCLiteFilterService getInstance() {
        if (liteFilterService == null) {
            liteFilterService = new DCLiteFilterService();
        }
        return liteFilterService;
    }

    /**
     * The filters of the page's view with the values the user may choose, keyed by filter name in
     * display order. A filter whose values cannot be read is left out.
     */
    public Map<String, DCLiteFilter> getApplicableFiltersForPage(Long pageID, Long viewID, DCUser dcUser, MultivaluedMap paramMap) {
        // Insertion order follows the query's sort, so callers see filters in DISPLAY_ORDER. A
        // repeated FILTER_NAME replaces the earlier value but keeps its first position.
        Map<String, DCLiteFilter> filters = new LinkedHashMap<>();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("DCLiteFilterToView"));
            query.addSelectColumn(Column.getColumn("DCLiteFilterToView", "*"));
            query.setCriteria(new Criteria(Column.getColumn("DCLiteFilterToView", "PAGE_ID"), pageID, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("DCLiteFilterToView", "VIEW_ID"), viewID, QueryConstants.EQUAL)));
            query.addSortColumn(new SortColumn(Column.getColumn("DCLiteFilterToView", "DISPLAY_ORDER"), true));
            DataObject filterDO = SyMUtil.getPersistence().get(query);
            Iterator rows = filterDO.getRows("DCLiteFilterToView");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                String filterName = (String) row.get("FILTER_NAME");
                // This try covers one filter only: a missing class, a class that is not a
                // DCLiteFilterFetchValue, or a fetcher error drops just that filter.
                try {
                    DCLiteFilter filter = getFetcher((String) row.get("FETCH_CLASS")).fetchValuesForFilter(filterName, dcUser, paramMap);
                    if (filter != null) {
                        filters.put(filterName, filter);
                    }
                } catch (Exception ex) {
                    logger.log(Level.WARNING, "Cannot read the values of the filter " + filterName, ex);
                }
            }
        } catch (Exception ex) {
            // When the query itself fails, the caller gets an empty map, not an exception.
            logger.log(Level.WARNING, "Cannot read the filters of page " + pageID + " view " + viewID, ex);
        }
        return filters;
    }

    private DCLiteFilterFetchValue getFetcher(String className) throws Exception {
        DCLiteFilterFetchValue fetcher = fetchers.get(className);
        if (fetcher == null) {
            // The named class needs a no-argument constructor that reflection can call.
            fetcher = (DCLiteFilterFetchValue) Class.forName(className).getDeclaredConstructor().newInstance();
            fetchers.put(className, fetcher);
        }
        return fetcher;
    }
}
