/*
 * Stores one ScheduletaskToCollection row linking task 5101 to collection 6101. It then checks
 * that ConfigurationUtilCore.getScheduleTaskIdFromCollectionId returns that task for collection
 * 6101 and null for collection 6102, which has no row.
 */
package com.me.dc.configuration.api.v1.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.server.start.ServerStart;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ConfigurationUtilCoreTest {

    @BeforeAll
    static void schema() throws Exception {
        ServerStart.applySchema(new File("home"));
    }

    @Test
    void collectionAnswersForTheTaskScheduledForIt() throws Exception {
        // The row SchedulerUtil.addorUpdateScheduleTaskToCollection writes; AsynWOLTask and the
        // patch tasks remove that schedule through this lookup.
        DataAccess.delete(new Criteria(Column.getColumn("ScheduletaskToCollection", "COLLECTION_ID"), new Long[]{6101L, 6102L}, QueryConstants.IN));
        // The delete above clears both collection IDs first. A row left by an earlier run can then
        // neither clash with this insert nor give 6102 a task.
        DataObject dataObject = DataAccess.constructDataObject();
        Row row = new Row("ScheduletaskToCollection");
        row.set("SCHEDULE_TASK_ID", 5101L);
        row.set("COLLECTION_ID", 6101L);
        dataObject.addRow(row);
        DataAccess.add(dataObject);

        assertEquals(5101L, new ConfigurationUtilCore().getScheduleTaskIdFromCollectionId(6101L));
        assertNull(new ConfigurationUtilCore().getScheduleTaskIdFromCollectionId(6102L));
    }
}
