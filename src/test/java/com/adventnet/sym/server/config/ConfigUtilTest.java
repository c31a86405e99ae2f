/*
 * Checks that a credential lookup returns only the configuration collections using it and reports
 * the custom groups that others are targeted at. The test deletes leftovers, builds one DataObject
 * of collections, credential mappings, a filter and a group, adds it, and calls
 * isCredentialUsedInConfigData with output lists it then inspects. The row helper here is also
 * used by TargetBasedConfigHandlerTest.
 */
package com.adventnet.sym.server.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.server.start.ServerStart;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ConfigUtilTest {

    /**
     * The schema is applied once before the class's tests run.
     */
    @BeforeAll
    static void schema() throws Exception {
        ServerStart.applySchema(new File("home"));
    }

    @Test
    void credentialUsagesAreConfigCollectionsWithTheirOwnGroups() throws Exception {
        // 9201 is a plain configuration, 9202 one targeted at custom group 9209, 9203 not a config collection.
        Long[] collections = {9201L, 9202L, 9203L};
        // Deleting leftovers from earlier runs first keeps the add below from meeting existing
        // keys; mappings and links go before the collections they point at.
        DataAccess.delete(new Criteria(Column.getColumn("ConfigDataCredMapping", "CONFIG_DATA_ID"), collections, QueryConstants.IN));
        DataAccess.delete(new Criteria(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"), collections, QueryConstants.IN));
        DataAccess.delete(new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), collections, QueryConstants.IN));
        DataAccess.delete(new Criteria(Column.getColumn("Filter", "FILTER_ID"), 9208L, QueryConstants.EQUAL));
        DataAccess.delete(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), 9209L, QueryConstants.EQUAL));
        DataObject dataObject = DataAccess.constructDataObject();
        for (Long id : collections) {
            // IS_CONFIG_COLLECTION is true for 9201 and 9202 and false only for 9203.
            dataObject.addRow(row("Collection", "COLLECTION_ID", id, "COLLECTION_NAME", "cred-" + id, "COLLECTION_STATE", 0, "IS_CONFIG_COLLECTION", id != 9203L));
            dataObject.addRow(row("CfgDataToCollection", "CONFIG_DATA_ID", id, "COLLECTION_ID", id));
            // All three collections map to the same credential 9200, the one queried below.
            dataObject.addRow(row("ConfigDataCredMapping", "CONFIG_DATA_ID", id, "CREDENTIAL_ID", 9200L));
        }
        dataObject.addRow(row("Filter", "FILTER_ID", 9208L, "FILTER_TYPE", 1));
        // Targets collection 9202 through filter 9208.
        dataObject.addRow(row("FilterToCollection", "FILTER_ID", 9208L, "COLLECTION_ID", 9202L));
        dataObject.addRow(row("Resource", "RESOURCE_ID", 9209L, "NAME", "Credential group", "RESOURCE_TYPE", 101));
        // Links the filter to resource 9209, whose name is what the groups list should receive.
        dataObject.addRow(row("FilterToCustomGroupRel", "FILTER_ID", 9208L, "GROUP_RESOURCE_ID", 9209L));
        DataAccess.add(dataObject);

        List<Long> collIds = new ArrayList<>();
        List<StringBuilder> groups = new ArrayList<>();
        // The third output list is a fresh list that the test does not check.
        ConfigUtil.isCredentialUsedInConfigData(9200L, collIds, new ArrayList<>(), groups);

        // 9202 is left out of the ids even though it is a config collection, and 9203 because it
        // is not one.
        assertEquals(List.of(9201L), collIds);
        assertEquals("[Credential group]", groups.toString());
    }

    /**
     * Takes column names and values in alternating pairs; an odd count ends in an
     * ArrayIndexOutOfBoundsException and a non-String name in a ClassCastException.
     */
    static Row row(String table, Object... columnsAndValues) {
        Row row = new Row(table);
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            row.set((String) columnsAndValues[i], columnsAndValues[i + 1]);
        }
        return row;
    }
}
