/*
 * Checks DeletionFramework.forTable on criteria templates. A single wildcard criteria must come
 * back naming the target table, with its column name, value and comparator unchanged. In a joined
 * criteria, only the wildcard side is rewritten.
 */
package com.me.devicemanagement.framework.server.deletionfw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import org.junit.jupiter.api.Test;

/** A criteria written for table "*" is moved onto each table it deletes from; real tables are kept. */
class DeletionFrameworkTest {

    @Test
    void wildcardColumnsMoveOntoTheTable() {
        Criteria template = new Criteria(new Column("*", "TECH_ID"), 7L, QueryConstants.EQUAL);
        Criteria moved = DeletionFramework.forTable(template, "InvTechSWSummary");
        assertEquals("InvTechSWSummary", moved.getColumn().getTableAlias());
        assertEquals("TECH_ID", moved.getColumn().getColumnName());
        assertEquals(7L, moved.getValue());
        assertEquals(QueryConstants.EQUAL, moved.getComparator());
    }

    @Test
    void joinedCriteriaAreMovedOnBothSidesAndRealTablesKept() {
        Criteria fixed = new Criteria(Column.getColumn("Other", "X"), 1, QueryConstants.EQUAL);
        // and(fixed) makes the wildcard criteria the left side and the criteria on table Other the
        // right side.
        Criteria template = new Criteria(new Column("*", "TECH_ID"), 7L, QueryConstants.EQUAL).and(fixed);
        Criteria moved = DeletionFramework.forTable(template, "T1");
        assertEquals("T1", moved.getLeftCriteria().getColumn().getTableAlias());
        // assertSame, not assertEquals: the right side must be the very instance passed in, not a
        // copy.
        assertSame(fixed, moved.getRightCriteria());
    }
}
