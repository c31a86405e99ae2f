/*
 * Loads the filters attached to a collection and turns target type names into filter components.
 * getFilters reads the collection's FilterToCollection rows and fetches each filter's tree through
 * getFilter, which left-joins Filter down FILTER_JOINS. It then adds the relation row and, through
 * addCGRelRow, the custom-group rows to that same DataObject. getFilterType answers a narrower
 * question with one inner-joined query. Both exclude readers go through readExcludeConf, which
 * rereads conf/filter-exclude.conf on every call.
 */
package com.adventnet.sym.server.filter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads the filters of collections (Filter with its expressions, components, values and
 * parameters) and builds filter components.
 */
public class FilterUtilCore {

    private static Logger logger = Logger.getLogger(FilterUtilCore.class.getName());

    /** The child tables of a filter, each joined to the one before it. */
    private static final String[][] FILTER_JOINS = {
        {"Filter", "FilterExpression", "FILTER_ID"},
        {"FilterExpression", "FilterComponentExpr", "FILTER_EXPRESSION_ID"},
        {"FilterComponentExpr", "FilterComponentValue", "FILTER_COMP_EXPR_ID"},
        {"FilterComponentExpr", "FilterComponentParams", "FILTER_COMP_EXPR_ID"},
        {"FilterComponentValue", "FilterCompValueParams", "FILTER_COMP_VALUE_ID"},
    };

    protected FilterUtilCore() {
    }

    /** The filter DataObjects of the collection (FilterToCollection), each with its relation row. */
    public static List getFilters(Long collectionId) throws SyMException {
        List filterList = new ArrayList();
        try {
            // One query returns every relation row of the collection; a collection with none
            // yields an empty list.
            DataObject relDO = DataAccess.get("FilterToCollection",
                    new Criteria(Column.getColumn("FilterToCollection", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
            Iterator rows = relDO.getRows("FilterToCollection");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                DataObject filterDO = getFilter((Long) row.get("FILTER_ID"));
                // The FilterToCollection row is added to the filter's DataObject, so the result
                // holds the link to the collection as well as the filter tree.
                filterDO.addRow(row);
                filterDO = addCGRelRow(filterDO);
                filterList.add(filterDO);
            }
        } catch (DataAccessException ex) {
            logger.log(Level.SEVERE, "Error while retrieving filters for collection id: " + collectionId, ex);
            // The partial list is dropped: the DataAccessException is logged and then rethrown,
            // wrapped as SyMException 1001.
            throw new SyMException(1001, ex);
        }
        return filterList;
    }

    /** The Filter row with its expressions, components, values and parameters. */
    public static DataObject getFilter(Long filterId) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Filter"));
        // Left joins keep the Filter row when a level below it has no rows, so a filter with no
        // expressions still comes back. Each join matches the same-named column on both tables.
        for (String[] join : FILTER_JOINS) {
            query.addJoin(new Join(join[0], join[1], new String[]{join[2]}, new String[]{join[2]}, Join.LEFT_JOIN));
        }
        // A null table with * selects the columns of every joined table, so all child levels land
        // in the one DataObject.
        query.addSelectColumn(Column.getColumn(null, "*"));
        query.setCriteria(new Criteria(Column.getColumn("Filter", "FILTER_ID"), filterId, QueryConstants.EQUAL));
        return DataAccess.get(query);
    }

    /** Adds the filter's FilterToCustomGroupRel rows to the filter DataObject and returns it. */
    public static DataObject addCGRelRow(DataObject filterDO) throws DataAccessException {
        Row filterRow = filterDO.getFirstRow("Filter");
        // An id with no Filter row leaves the DataObject unchanged and skips the custom-group
        // query.
        if (filterRow == null) {
            return filterDO;
        }
        DataObject cgRelDO = DataAccess.get("FilterToCustomGroupRel",
                new Criteria(Column.getColumn("FilterToCustomGroupRel", "FILTER_ID"), filterRow.get("FILTER_ID"), QueryConstants.EQUAL));
        Iterator rows = cgRelDO.getRows("FilterToCustomGroupRel");
        while (rows.hasNext()) {
            filterDO.addRow((Row) rows.next());
        }
        return filterDO;
    }

    /** Filter.FILTER_TYPE of the collection's first filter; null when it has no filter. */
    public static Integer getFilterType(Long collectionId) throws SyMException {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("FilterToCollection"));
            // This is an inner join, so relation rows whose filter row is absent are dropped
            // before the emptiness check.
            query.addJoin(new Join("FilterToCollection", "Filter", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(new Criteria(Column.getColumn("FilterToCollection", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
            DataObject dataObject = DataAccess.get(query);
            if (dataObject.isEmpty()) {
                return null;
            }
            // No sort order is set, so when there are several filters the type comes from
            // whichever Filter row the DataObject lists first.
            return (Integer) dataObject.getFirstValue("Filter", "FILTER_TYPE");
        } catch (DataAccessException ex) {
            throw new SyMException(1001, ex);
        }
    }

    /**
     * A component for a target named by its type ("Domain", "Site", "Organizational Unit", "Group",
     * "User", "IP Address", "Computer", "wgComputer", "IP Range", "CustomGroup", "Branch"): value,
     * distinguished name (or id) and namespace (domain).
     */
    public static FilterComponent createFilterComponent(String type, String value, String valueDN, String nameSpace) {
        // An unrecognised or null type gives class 0 rather than an error. The three strings are
        // stored as passed.
        FilterComponent fct = new FilterComponent(getFilterClassForType(type));
        fct.setProperty("FILTER_COMP_VALUE", value);
        fct.setProperty("DN", valueDN);
        fct.setProperty("NAMESPACE", nameSpace);
        return fct;
    }

    /** Filter class of a target type name; 0 for a name not known. */
    public static int getFilterClassForType(String type) {
        // Null is handled first because toLowerCase below would fail on it.
        if (type == null) {
            return 0;
        }
        // Matching ignores case. "wgComputer" lowers to "wgcomputer" and gives 9, the same as
        // "Computer"; "wgUser" likewise shares 7 with "User".
        switch (type.toLowerCase()) {
            case "domain":
                return 1;
            case "site":
                return 2;
            case "organizational unit":
                return 3;
            case "group":
                return 4;
            case "user":
            case "wguser":
                return 7;
            case "ip address":
                return 8;
            case "computer":
            case "wgcomputer":
                return 9;
            case "customgroup":
                return 16;
            case "ip range":
                return 18;
            case "branch":
                return 52;
            default:
                return 0;
        }
    }

    /**
     * The exclude items read from conf/filter-exclude.conf (lines "type.id=label"): item id to
     * Properties with TYPE and LABEL.
     */
    public static Hashtable getExcludePropertiesHash() {
        Hashtable excludeHash = new Hashtable();
        Properties conf = readExcludeConf();
        for (String key : conf.stringPropertyNames()) {
            // The key is split at the first dot, so the type cannot hold a dot but the id can. For
            // example, "computer.123=Lab PCs" gives id 123 with TYPE computer and LABEL Lab PCs.
            int dot = key.indexOf('.');
            // Keys with no dot (index -1) or a leading dot (index 0) are skipped.
            if (dot <= 0) {
                continue;
            }
            Properties itemProps = new Properties();
            itemProps.put("TYPE", key.substring(0, dot));
            itemProps.put("LABEL", conf.getProperty(key));
            // Ids are the table's keys, so the same id under two types keeps only one entry. The
            // order in which property names are iterated decides which one stays.
            excludeHash.put(key.substring(dot + 1), itemProps);
        }
        return excludeHash;
    }

    /** The ids of the exclude items of the given type, in order. */
    public static List getExclueList(String type) {
        List excludeList = new ArrayList();
        Properties conf = readExcludeConf();
        for (String key : conf.stringPropertyNames()) {
            // Keys are matched by the prefix type plus a dot: type "computer" takes "computer.123"
            // as "123" but not "computers.5".
            if (key.startsWith(type + ".")) {
                excludeList.add(key.substring(type.length() + 1));
            }
        }
        // The sort compares strings, so "10" comes before "9".
        Collections.sort(excludeList);
        return excludeList;
    }

    private static Properties readExcludeConf() {
        Properties conf = new Properties();
        // The path is resolved under the server.home system property, or under the working
        // directory when that property is unset.
        File file = new File(System.getProperty("server.home", "."), "conf" + File.separator + "filter-exclude.conf");
        // A missing file yields empty Properties, so both callers return empty results.
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                conf.load(in);
            } catch (Exception ex) {
                logger.log(Level.WARNING, "Exception while reading " + file, ex);
            }
        }
        return conf;
    }
}
