package com.me.mdm.server.seqcommands.ios;

import com.adventnet.sym.server.mdm.command.DeviceCommandRepository;
import com.me.mdm.server.seqcommands.SeqCmdDBUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sequential command helpers for Apple devices.
 */
public class IOSSeqCmdUtil {

    private static final Logger LOGGER = Logger.getLogger("MDMSeqCmdLogger");
    private static IOSSeqCmdUtil instance = null;

    public static synchronized IOSSeqCmdUtil getInstance() {
        if (instance == null) {
            instance = new IOSSeqCmdUtil();
        }
        return instance;
    }

    /**
     * Removes the device's runs of the sequences that have the command as a step, with the step each
     * was at in the device's command queue, so that a step whose response could not be processed
     * leaves no sequence waiting for it. Failures are logged: the callers call this from their
     * own error handling.
     */
    public void removeSeqCommandForResource(Long resourceID, String commandUUID) {
        try {
            Long commandId = DeviceCommandRepository.getInstance().getCommandID(commandUUID);
            if (commandId == null) {
                return;
            }
            List resourceList = new ArrayList();
            resourceList.add(resourceID);
            SeqCmdDBUtil dbUtil = SeqCmdDBUtil.getInstance();
            dbUtil.removeSequencesForResources(resourceList, dbUtil.getSequencesWithStep(commandId));
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Cannot remove the sequences of command " + commandUUID + " for resource " + resourceID, ex);
        }
    }
}
