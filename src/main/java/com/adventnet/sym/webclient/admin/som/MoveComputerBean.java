package com.adventnet.sym.webclient.admin.som;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.BranchOfficeUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Moves computers from their remote office to another one (BranchMemberResourceRel). While a move
 * runs, its computers are held in memory as having a pending agent move; the task that moves them
 * clears them once the move is done.
 */
public class MoveComputerBean {

    private static final Logger LOGGER = Logger.getLogger("WANLogger");

    private static final Set<Long> AGENT_MOVE_TASKS = Collections.synchronizedSet(new HashSet<Long>());

    /** Makes the target office the remote office of each of the computers (resource ids). */
    public static void MovetoOtherRemoteOffice(List resList, Long targetRemOffID, Long userID) throws Exception {
        if (BranchOfficeUtil.getBranchNameFromBranchId(targetRemOffID) == null) {
            throw new Exception("No remote office " + targetRemOffID);
        }
        for (Object resource : resList) {
            AGENT_MOVE_TASKS.add(Long.valueOf(String.valueOf(resource)));
        }
        DataObject dataObject = SyMUtil.getPersistence().get("BranchMemberResourceRel",
                new Criteria(Column.getColumn("BranchMemberResourceRel", "RESOURCE_ID"), resList.toArray(), QueryConstants.IN));
        Set<Long> mapped = new HashSet<Long>();
        Iterator rows = dataObject.getRows("BranchMemberResourceRel");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            row.set("BRANCH_OFFICE_ID", targetRemOffID);
            dataObject.updateRow(row);
            mapped.add((Long) row.get("RESOURCE_ID"));
        }
        for (Object resource : resList) {
            Long resourceID = Long.valueOf(String.valueOf(resource));
            if (!mapped.contains(resourceID)) {
                Row row = new Row("BranchMemberResourceRel");
                row.set("RESOURCE_ID", resourceID);
                row.set("BRANCH_OFFICE_ID", targetRemOffID);
                dataObject.addRow(row);
            }
        }
        SyMUtil.getPersistence().update(dataObject);
        LOGGER.log(Level.INFO, "Computers {0} moved to remote office {1} by user {2}", new Object[]{resList, targetRemOffID, userID});
    }

    /** Forgets the pending agent move of each of the computers. */
    public static void clearAgentMoveTaskFromMemory(List resList) {
        for (Object resource : resList) {
            AGENT_MOVE_TASKS.remove(Long.valueOf(String.valueOf(resource)));
        }
    }
}
