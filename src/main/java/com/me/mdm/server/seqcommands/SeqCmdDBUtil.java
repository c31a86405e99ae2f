package com.me.mdm.server.seqcommands;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The database side of the sequential commands. A sequence is the ordered list of commands
 * (MdSequentialCommands: COMMAND_ID by CMD_ORDER) that stands for one command, e.g.
 * "InstallProfile;Collection=42", whose COMMAND_ID is the SEQUENTIAL_COMMAND_ID. A device's run of
 * a sequence is a MdSequentialCommandToResource row: the step it is at (CURRENT_COMMAND_ID, none yet
 * means the first step), its STATUS, the parameters its steps hand on (COMMAND_SCOPE_PARAMS, a JSON
 * object), and the retries of the current step (RETRY_COUNT, NEXT_ATTEMPT_AT).
 * Nothing in this tree adds sequences yet: while these tables are empty every method does nothing.
 */
public class SeqCmdDBUtil {

    /** The current step waits to be put in the device's command queue (from NEXT_ATTEMPT_AT on, when set). */
    public static final int QUEUED = 1;
    /** The current step is in the device's command queue; the sequence waits for its response. */
    public static final int IN_PROGRESS = 2;
    /** The current step left the device's command queue without a response that moves the sequence on. */
    public static final int SUSPENDED = 3;
    public static final int COMPLETED = 4;
    public static final int FAILED = 5;

    static final String STEPS = "MdSequentialCommands";
    static final String RESOURCE_SEQ = "MdSequentialCommandToResource";

    private static final Logger LOGGER = Logger.getLogger("MDMSeqCmdLogger");
    private static SeqCmdDBUtil instance = null;

    public static synchronized SeqCmdDBUtil getInstance() {
        if (instance == null) {
            instance = new SeqCmdDBUtil();
        }
        return instance;
    }

    /**
     * Suspends the device's sequences that wait for the response of a command that is no longer in
     * the device's command queue (MdCommandsToDevice): no response can move them on.
     */
    public void suspendAnyStallingSequentialCommandsForResource(Long resourceId) throws Exception {
        DataObject seqDO = getResourceSequences(resourceId, IN_PROGRESS);
        boolean changed = false;
        Iterator<Row> rows = seqDO.getRows(RESOURCE_SEQ);
        while (rows.hasNext()) {
            Row row = rows.next();
            Long commandId = (Long) row.get("CURRENT_COMMAND_ID");
            Criteria queued = new Criteria(Column.getColumn("MdCommandsToDevice", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("MdCommandsToDevice", "COMMAND_ID"), commandId, QueryConstants.EQUAL));
            if (DataAccess.get("MdCommandsToDevice", queued).isEmpty()) {
                row.set("STATUS", SUSPENDED);
                row.set("UPDATED_AT", System.currentTimeMillis());
                seqDO.updateRow(row);
                changed = true;
                LOGGER.log(Level.INFO, "Sequence {0} of resource {1} suspended: command {2} is no longer queued", new Object[]{row.get("SEQUENTIAL_COMMAND_ID"), resourceId, commandId});
            }
        }
        if (changed) {
            DataAccess.update(seqDO);
        }
    }

    /** The device's sequences in the status, as MdSequentialCommandToResource rows in a DataObject. */
    DataObject getResourceSequences(Long resourceId, int status) throws Exception {
        return DataAccess.get(RESOURCE_SEQ, new Criteria(Column.getColumn(RESOURCE_SEQ, "RESOURCE_ID"), resourceId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn(RESOURCE_SEQ, "STATUS"), status, QueryConstants.EQUAL)));
    }

    /** The device's running (queued or in progress) sequences whose current step is the command. */
    DataObject getRunningSequencesAtCommand(Long resourceId, Long commandId) throws Exception {
        return DataAccess.get(RESOURCE_SEQ, new Criteria(Column.getColumn(RESOURCE_SEQ, "RESOURCE_ID"), resourceId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn(RESOURCE_SEQ, "CURRENT_COMMAND_ID"), commandId, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn(RESOURCE_SEQ, "STATUS"), new Integer[]{QUEUED, IN_PROGRESS}, QueryConstants.IN)));
    }

    /** The COMMAND_IDs of the sequence's steps, in CMD_ORDER (steps of the same order by COMMAND_ID). */
    List<Long> getSteps(Long sequentialCommandId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable(STEPS));
        query.addSelectColumn(Column.getColumn(STEPS, "*"));
        query.setCriteria(new Criteria(Column.getColumn(STEPS, "SEQUENTIAL_COMMAND_ID"), sequentialCommandId, QueryConstants.EQUAL));
        query.addSortColumn(new SortColumn(Column.getColumn(STEPS, "CMD_ORDER"), true));
        query.addSortColumn(new SortColumn(Column.getColumn(STEPS, "COMMAND_ID"), true));
        List<Long> steps = new ArrayList<>();
        Iterator<Row> rows = DataAccess.get(query).getRows(STEPS);
        while (rows.hasNext()) {
            steps.add((Long) rows.next().get("COMMAND_ID"));
        }
        return steps;
    }

    /** The step after the command in the sequence; null after the last step or for a command not in it. */
    Long getNextStep(Long sequentialCommandId, Long commandId) throws Exception {
        List<Long> steps = getSteps(sequentialCommandId);
        int index = steps.indexOf(commandId);
        return (index < 0 || index + 1 >= steps.size()) ? null : steps.get(index + 1);
    }

    /** The sequences (SEQUENTIAL_COMMAND_IDs) that have the command as a step. */
    public List<Long> getSequencesWithStep(Long commandId) throws Exception {
        List<Long> sequences = new ArrayList<>();
        Iterator<Row> rows = DataAccess.get(STEPS, new Criteria(Column.getColumn(STEPS, "COMMAND_ID"), commandId, QueryConstants.EQUAL)).getRows(STEPS);
        while (rows.hasNext()) {
            sequences.add((Long) rows.next().get("SEQUENTIAL_COMMAND_ID"));
        }
        return sequences;
    }

    /**
     * Removes the devices' runs of the sequences, and takes the step each run was at out of the
     * device's command queue.
     */
    public void removeSequencesForResources(List resourceList, List<Long> sequentialCommandIds) throws Exception {
        if (resourceList == null || resourceList.isEmpty() || sequentialCommandIds == null || sequentialCommandIds.isEmpty()) {
            return;
        }
        Criteria criteria = new Criteria(Column.getColumn(RESOURCE_SEQ, "RESOURCE_ID"), resourceList.toArray(), QueryConstants.IN)
                .and(new Criteria(Column.getColumn(RESOURCE_SEQ, "SEQUENTIAL_COMMAND_ID"), sequentialCommandIds.toArray(), QueryConstants.IN));
        DataObject seqDO = DataAccess.get(RESOURCE_SEQ, criteria);
        Iterator<Row> rows = seqDO.getRows(RESOURCE_SEQ);
        while (rows.hasNext()) {
            Row row = rows.next();
            Long commandId = (Long) row.get("CURRENT_COMMAND_ID");
            if (commandId != null) {
                removeCommandFromDevice((Long) row.get("RESOURCE_ID"), commandId);
            }
        }
        if (!seqDO.isEmpty()) {
            DataAccess.delete(criteria);
            LOGGER.log(Level.INFO, "Sequences {0} removed for resources {1}", new Object[]{sequentialCommandIds, resourceList});
        }
    }

    /** Takes the command out of the device's command queue. */
    void removeCommandFromDevice(Long resourceId, Long commandId) throws Exception {
        DataAccess.delete(new Criteria(Column.getColumn("MdCommandsToDevice", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("MdCommandsToDevice", "COMMAND_ID"), commandId, QueryConstants.EQUAL)));
    }
}
