/*
 * Builds one sequence for the tests: the sequence command, a Collection row, one step row per
 * command UUID with a 1-based CMD_ORDER, and a run row that puts one resource at the first step,
 * which is also queued for it. Tests then read or edit that run through run and setRun, check the
 * queue with queuedStatus, and call remove at the end, which deletes what was added here plus the
 * CollnToResources rows of the resource.
 */
package com.me.mdm.server.seqcommands;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.command.DeviceCommandRepository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Stores a sequence and a device's run of it for the tests, and removes them afterwards. */
public class SeqCmdTestData {

    /**
     * Both ids are nanoTime readings, so each instance gets its own resource and collection and
     * repeated runs do not share rows.
     */
    public final Long resourceId = System.nanoTime();
    public final Long collectionId = System.nanoTime();
    public final Long sequenceId;
    /**
     * Index 0 is the sequence command, then the steps in their given order, so get(1) is the first
     * step.
     */
    public final List<Long> commandIds = new ArrayList<>();

    /** A sequence "InstallProfile;Collection=c" of the steps (command UUIDs, in order); the device is at the first, in its queue. */
    public SeqCmdTestData(String... stepUUIDs) throws Exception {
        DeviceCommandRepository repository = DeviceCommandRepository.getInstance();
        // The sequence's UUID embeds collectionId, the same id the Collection row below gets.
        sequenceId = repository.addCommand("InstallProfile;Collection=" + collectionId);
        commandIds.add(sequenceId);
        DataObject stepsDO = DataAccess.constructDataObject();
        Row collection = new Row("Collection");
        collection.set("COLLECTION_ID", collectionId);
        collection.set("COLLECTION_NAME", "sequence-" + collectionId);
        stepsDO.addRow(collection);
        for (int i = 0; i < stepUUIDs.length; i++) {
            Long commandId = repository.addCommand(stepUUIDs[i]);
            commandIds.add(commandId);
            Row step = new Row("MdSequentialCommands");
            step.set("SEQUENTIAL_COMMAND_ID", sequenceId);
            step.set("COMMAND_ID", commandId);
            // CMD_ORDER counts from 1: steps "a" and "b" get orders 1 and 2.
            step.set("CMD_ORDER", i + 1);
            stepsDO.addRow(step);
        }
        DataAccess.add(stepsDO);
        Row run = new Row("MdSequentialCommandToResource");
        run.set("RESOURCE_ID", resourceId);
        run.set("SEQUENTIAL_COMMAND_ID", sequenceId);
        // Needs at least one step: with none, commandIds holds only the sequence and get(1) throws
        // IndexOutOfBoundsException.
        run.set("CURRENT_COMMAND_ID", commandIds.get(1));
        run.set("STATUS", SeqCmdDBUtil.IN_PROGRESS);
        run.set("RETRY_COUNT", 0);
        DataObject runDO = DataAccess.constructDataObject();
        runDO.addRow(run);
        DataAccess.add(runDO);
        // The first step is queued for the resource as well, so queuedStatus(commandIds.get(1))
        // has a row from the start.
        repository.assignCommandToDevices(commandIds.get(1), Arrays.asList(resourceId));
    }

    /**
     * The resource's run row as stored now; read fresh on every call, so it shows changes the code
     * under test made.
     */
    public Row run() throws Exception {
        return DataAccess.get("MdSequentialCommandToResource", new Criteria(Column.getColumn("MdSequentialCommandToResource", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL)).getFirstRow("MdSequentialCommandToResource");
    }

    /**
     * Reads the run row, sets one column and writes it back, e.g. setRun("RETRY_COUNT", 3) before
     * calling the code under test.
     */
    public void setRun(String column, Object value) throws Exception {
        DataObject runDO = DataAccess.get("MdSequentialCommandToResource", new Criteria(Column.getColumn("MdSequentialCommandToResource", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
        Row run = runDO.getFirstRow("MdSequentialCommandToResource");
        run.set(column, value);
        runDO.updateRow(run);
        DataAccess.update(runDO);
    }

    /** The RESOURCE_COMMAND_STATUS of the command in the device's queue; null when it is not queued. */
    public Object queuedStatus(Long commandId) throws Exception {
        DataObject queued = DataAccess.get("MdCommandsToDevice", new Criteria(Column.getColumn("MdCommandsToDevice", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("MdCommandsToDevice", "COMMAND_ID"), commandId, QueryConstants.EQUAL)));
        return queued.isEmpty() ? null : queued.getFirstValue("MdCommandsToDevice", "RESOURCE_COMMAND_STATUS");
    }

    public void remove() throws Exception {
        DataAccess.delete(new Criteria(Column.getColumn("MdSequentialCommandToResource", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
        DataAccess.delete(new Criteria(Column.getColumn("MdSequentialCommands", "SEQUENTIAL_COMMAND_ID"), sequenceId, QueryConstants.EQUAL));
        DataAccess.delete(new Criteria(Column.getColumn("MdCommandsToDevice", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
        DataAccess.delete(new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
        DataAccess.delete(new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
        // The commands are deleted last, after every row above that names them;
        // commandIds.toArray() puts the sequence and all steps into one IN list.
        DataAccess.delete(new Criteria(Column.getColumn("MdCommands", "COMMAND_ID"), commandIds.toArray(), QueryConstants.IN));
    }
}
