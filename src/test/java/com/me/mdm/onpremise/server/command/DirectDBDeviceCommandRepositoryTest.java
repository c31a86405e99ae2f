/*
 * Drives DirectDBDeviceCommandRepository.loadCommandsForDevice through a two-step sequence that
 * SeqCmdTestData builds for a throwaway device. The first load starts with the run QUEUED and the
 * device's queue empty. It must move the run to IN_PROGRESS and cache the first step's command
 * under the device's UDID. A second load, after the queue is emptied again, must set the run to
 * SUSPENDED. The finally block removes the sequence data and the device rows.
 */
package com.me.mdm.onpremise.server.command;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.mdm.server.seqcommands.SeqCmdDBUtil;
import com.me.mdm.server.seqcommands.SeqCmdTestData;
import com.me.server.start.ServerStart;

import java.io.File;

import org.junit.jupiter.api.Test;

/** A device's contact loads the current step of its queued sequence, which it is then given; a step gone from its queue suspends the sequence. */
class DirectDBDeviceCommandRepositoryTest {

    @Test
    void aContactHandsOutTheQueuedStepAndSuspendsAStalledSequence() throws Exception {
        ServerStart.applySchema(new File("home"));
        // nanoTime supplies the collection id, which makes both command UUIDs unique to this run.
        long collection = System.nanoTime();
        SeqCmdTestData data = new SeqCmdTestData("ScepPreCertList;Collection=" + collection, "ScepPostCertList;Collection=" + collection);
        // The UDID embeds the resource id, so the device rows written below belong to this run's
        // sequence data.
        String udid = "seq-test-" + data.resourceId;
        try {
            DataObject device = DataAccess.constructDataObject();
            Row resource = new Row("Resource");
            resource.set("RESOURCE_ID", data.resourceId);
            resource.set("NAME", udid);
            resource.set("RESOURCE_TYPE", 120);
            device.addRow(resource);
            Row managed = new Row("ManagedDevice");
            managed.set("RESOURCE_ID", data.resourceId);
            managed.set("UDID", udid);
            managed.set("PLATFORM_TYPE", 1);
            device.addRow(managed);
            DataAccess.add(device);
            // the sequence waits for its first step to be queued
            DataAccess.delete(new Criteria(Column.getColumn("MdCommandsToDevice", "RESOURCE_ID"), data.resourceId, QueryConstants.EQUAL));
            data.setRun("STATUS", SeqCmdDBUtil.QUEUED);

            DirectDBDeviceCommandRepository repository = new DirectDBDeviceCommandRepository();
            // The cache lookup below uses the same second argument, 1, and must read from this
            // same repository instance.
            repository.loadCommandsForDevice(udid, 1);
            assertEquals(SeqCmdDBUtil.IN_PROGRESS, data.run().get("STATUS"));
            assertEquals("ScepPreCertList;Collection=" + collection, repository.getDeviceCommandFromCache(udid, 1).commandUUID);
            // Index 1 of commandIds must show queued status 3, as read through SeqCmdTestData,
            // once the first load has run.
            assertEquals(3, data.queuedStatus(data.commandIds.get(1)));

            // the step leaves the device's queue with no response: the next contact suspends the sequence
            DataAccess.delete(new Criteria(Column.getColumn("MdCommandsToDevice", "RESOURCE_ID"), data.resourceId, QueryConstants.EQUAL));
            // The same repository instance is reused, so this load runs against whatever the first
            // load left in it.
            repository.loadCommandsForDevice(udid, 1);
            assertEquals(SeqCmdDBUtil.SUSPENDED, data.run().get("STATUS"));
        } finally {
            // The sequence data is removed before the device rows, and this runs even when an
            // assertion fails.
            data.remove();
            DataAccess.delete(new Criteria(Column.getColumn("ManagedDevice", "RESOURCE_ID"), data.resourceId, QueryConstants.EQUAL));
            DataAccess.delete(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), data.resourceId, QueryConstants.EQUAL));
        }
    }
}
