/*
 * Stores two filters for one collection and reads them back through FilterUtil. setUp applies the
 * schema, clears filters left on the collection, then adds a custom group filter whose domains are
 * component values and a domain filter naming its domain on the Filter row. The tests read the
 * domain list and the filters per collection; clean runs again after all tests and deletes every
 * filter linked to the collection through FilterHandlerCore.
 */
package com.adventnet.sym.server.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.server.start.ServerStart;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The filters stored for a collection, read back through FilterUtil. */
class FilterUtilTest {

    /**
     * Both collection ids are only used as FilterToCollection values; EMPTY_COLLECTION never gets
     * a filter.
     */
    private static final long COLLECTION = 912345001L;
    private static final long EMPTY_COLLECTION = 912345002L;

    @BeforeAll
    static void setUp() throws Exception {
        // server.home points at the same "home" directory the schema is applied from.
        System.setProperty("server.home", new File("home").getAbsolutePath());
        ServerStart.applySchema(new File("home"));
        // Filters left by an earlier run would raise the counts the tests expect.
        clean();
        // A custom group filter whose domains are listed in a type 2 expression.
        addFilter(8, null, 2, new String[]{"CORP", "SALES"});
        // A domain filter, which names its domain on the Filter row.
        addFilter(1, "HR", 1, new String[0]);
    }

    /**
     * Builds one filter chain in a single DataObject: filter, expression, component expression,
     * one value row per entry in values, and the link to COLLECTION. Each child takes its parent's
     * id read from the parent row before the add, so the rows stay linked when they are added
     * together.
     */
    private static void addFilter(int type, String domain, int expressionType, String[] values) throws Exception {
        DataObject filterDO = DataAccess.constructDataObject();
        Row filterRow = new Row("Filter");
        filterRow.set("FILTER_TYPE", type);
        filterRow.set("DOMAIN_NETBIOS_NAME", domain);
        filterDO.addRow(filterRow);
        Row exprRow = new Row("FilterExpression");
        exprRow.set("FILTER_ID", filterRow.get("FILTER_ID"));
        exprRow.set("FILTER_EXPRESSION_TYPE", expressionType);
        filterDO.addRow(exprRow);
        Row compRow = new Row("FilterComponentExpr");
        compRow.set("FILTER_EXPRESSION_ID", exprRow.get("FILTER_EXPRESSION_ID"));
        compRow.set("FILTER_CLASS_ID", 1);
        compRow.set("IS_EXCLUDE", false);
        filterDO.addRow(compRow);
        // An empty values array adds no value rows, as for the domain filter.
        for (String value : values) {
            Row valueRow = new Row("FilterComponentValue");
            valueRow.set("FILTER_COMP_EXPR_ID", compRow.get("FILTER_COMP_EXPR_ID"));
            valueRow.set("FILTER_COMP_VALUE", value);
            // The same text goes into the value, ID and DOMAIN_NAME columns.
            valueRow.set("ID", value);
            valueRow.set("DOMAIN_NAME", value);
            filterDO.addRow(valueRow);
        }
        Row relRow = new Row("FilterToCollection");
        relRow.set("FILTER_ID", filterRow.get("FILTER_ID"));
        relRow.set("COLLECTION_ID", COLLECTION);
        filterDO.addRow(relRow);
        DataAccess.add(filterDO);
    }

    @AfterAll
    static void clean() throws Exception {
        // Reads the links of COLLECTION only; filters linked to other collections are left alone.
        DataObject relDO = DataAccess.get("FilterToCollection",
                new Criteria(Column.getColumn("FilterToCollection", "COLLECTION_ID"), COLLECTION, QueryConstants.EQUAL));
        Iterator rows = relDO.getRows("FilterToCollection");
        while (rows.hasNext()) {
            // Deletes by each linked filter id through the handler rather than row by row.
            FilterHandlerCore.getInstance().deleteFilter((Long) ((Row) rows.next()).get("FILTER_ID"));
        }
    }

    @Test
    void domainsOfTheCollectionFilters() throws Exception {
        // Expected: CORP and SALES from the custom group filter's values, HR from the domain
        // filter's row, three in all.
        List domains = FilterUtil.getDomainList(COLLECTION);
        assertEquals(3, domains.size());
        assertTrue(domains.containsAll(Arrays.asList("CORP", "SALES", "HR")));
    }

    @Test
    void filtersOfSeveralCollectionsStayInTheirOrder() throws Exception {
        // The empty collection is asked for first, so its empty list must come back at index 0.
        List<List> filters = FilterUtil.getFilters(Arrays.asList(EMPTY_COLLECTION, COLLECTION));
        assertEquals(2, filters.size());
        assertTrue(filters.get(0).isEmpty());
        // Both stored filters come back for COLLECTION, each as its own DataObject.
        assertEquals(2, filters.get(1).size());
        for (Object filter : filters.get(1)) {
            DataObject filterDO = (DataObject) filter;
            assertTrue(filterDO.containsTable("FilterComponentExpr"));
            // The id is read as a Number so either a Long or an Integer value passes.
            assertEquals(COLLECTION, ((Number) filterDO.getFirstValue("FilterToCollection", "COLLECTION_ID")).longValue());
        }
    }
}
