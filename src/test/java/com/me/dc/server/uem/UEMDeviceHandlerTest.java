package com.me.dc.server.uem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.server.start.ServerStart;

import java.io.File;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class UEMDeviceHandlerTest {

    @BeforeAll
    static void mapping() throws Exception {
        ServerStart.applySchema(new File("home"));
        DataAccess.delete(new Criteria(Column.getColumn("ComputerToDeviceMapping", "RESOURCE_ID"), new Long[]{8101L, 8102L}, 8));
        DataObject dataObject = DataAccess.constructDataObject();
        Row row = new Row("ComputerToDeviceMapping");
        row.set("RESOURCE_ID", 8101L);
        row.set("DEVICE_ID", 9101L);
        row.set("SERVICETAG", "SN-8101");
        dataObject.addRow(row);
        DataAccess.add(dataObject);
    }

    @Test
    void removedGroupMembersGiveOnlyTheDevicesOfMappedComputers() {
        // UEMCGListernerImpl passes every removed member; only computers managed as devices have one.
        assertEquals(Arrays.asList(9101L), UEMDeviceHandler.getDeviceIdFromResouceId(new Long[]{8101L, 8102L}));
        assertEquals(8101L, UEMDeviceHandler.getResourceIdFromDeviceId(9101L));
        assertNull(UEMDeviceHandler.getResourceIdFromDeviceId(9102L));
    }
}
