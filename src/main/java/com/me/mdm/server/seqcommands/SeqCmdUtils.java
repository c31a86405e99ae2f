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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Puts the devices' sequential commands in their command queues and takes out the sequences of
 * profile installs that a newer install or a removal replaces. A profile install's sequence is the
 * one of the command "InstallProfile;Collection=&lt;collection&gt;" (see SeqCmdDBUtil); while no
 * sequence is stored these methods do nothing.
 */
public class SeqCmdUtils {

    private static final Logger LOGGER = Logger.getLogger("MDMSeqCmdLogger");

    /**
     * Hands the current step of each of the device's queued sequences, whose retry time (if any)
     * has come, to the device's command queue; a sequence that has not started gets its first step,
     * and one without steps is completed.
     */
    public static void loadSequentialCommandsForDevice(Long resourceId) throws Exception {
        SeqCmdDBUtil dbUtil = SeqCmdDBUtil.getInstance();
        DataObject seqDO = dbUtil.getResourceSequences(resourceId, SeqCmdDBUtil.QUEUED);
        if (seqDO.isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        boolean changed = false;
        Iterator<Row> rows = seqDO.getRows(SeqCmdDBUtil.RESOURCE_SEQ);
        while (rows.hasNext()) {
            Row row = rows.next();
            Object nextAttemptAt = row.get("NEXT_ATTEMPT_AT");
            if (nextAttemptAt != null && ((Number) nextAttemptAt).longValue() > now) {
                continue;
            }
            Long commandId = (Long) row.get("CURRENT_COMMAND_ID");
            if (commandId == null) {
                List<Long> steps = dbUtil.getSteps((Long) row.get("SEQUENTIAL_COMMAND_ID"));
                commandId = steps.isEmpty() ? null : steps.get(0);
            }
            if (commandId == null) {
                row.set("STATUS", SeqCmdDBUtil.COMPLETED);
            } else {
                DeviceCommandRepository.getInstance().assignCommandToDevices(commandId, Arrays.asList(resourceId));
                row.set("CURRENT_COMMAND_ID", commandId);
                row.set("STATUS", SeqCmdDBUtil.IN_PROGRESS);
            }
            row.set("UPDATED_AT", now);
            seqDO.updateRow(row);
            changed = true;
            LOGGER.log(Level.INFO, "Sequence {0} of resource {1}: step {2} queued", new Object[]{row.get("SEQUENTIAL_COMMAND_ID"), resourceId, commandId});
        }
        if (changed) {
            DataAccess.update(seqDO);
        }
    }

    /** Removes the devices' profile install sequences of the collections. */
    public static void removeSeqInstallProfileCmd(List resourceList, List collectionList) throws Exception {
        if (collectionList == null) {
            return;
        }
        List<Long> sequentialCommandIds = new ArrayList<>();
        for (Object collectionId : collectionList) {
            Long commandId = DeviceCommandRepository.getInstance().getCommandID("InstallProfile;Collection=" + collectionId);
            if (commandId != null) {
                sequentialCommandIds.add(commandId);
            }
        }
        SeqCmdDBUtil.getInstance().removeSequencesForResources(resourceList, sequentialCommandIds);
    }

    /**
     * Removes the devices' profile install sequences of the other collections (versions) of each
     * profile of the map (profile to the collection now installed), from ProfileToCollection.
     */
    public static void removeEarlierVersionSeqProfileCommand(List resourceList, Map<Long, Long> profileCollectionMap) throws Exception {
        List<Long> earlierCollections = new ArrayList<>();
        for (Map.Entry<Long, Long> profileCollection : profileCollectionMap.entrySet()) {
            Criteria criteria = new Criteria(Column.getColumn("ProfileToCollection", "PROFILE_ID"), profileCollection.getKey(), QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("ProfileToCollection", "COLLECTION_ID"), profileCollection.getValue(), QueryConstants.NOT_EQUAL));
            Iterator<Row> rows = DataAccess.get("ProfileToCollection", criteria).getRows("ProfileToCollection");
            while (rows.hasNext()) {
                earlierCollections.add((Long) rows.next().get("COLLECTION_ID"));
            }
        }
        if (!earlierCollections.isEmpty()) {
            removeSeqInstallProfileCmd(resourceList, earlierCollections);
        }
    }
}
