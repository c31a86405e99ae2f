/*
 * Builds an OS update status query and gives it the device command's own UUID, so the device's
 * reply can be matched to this command.
 */
package com.me.mdm.server.command.ios.QueryGenerator;

import com.adventnet.sym.server.mdm.command.CommandQueryCreator;
import com.adventnet.sym.server.mdm.command.DeviceCommand;
import com.adventnet.sym.server.mdm.ios.payload.IOSCommandPayload;
import com.adventnet.sym.server.mdm.ios.payload.PayloadHandler;

import java.util.HashMap;

public class PatchMgmtOsUpdateStatusQueryGenerator implements CommandQueryCreator {

    @Override
    public String createCmdQuery(DeviceCommand deviceCommand, String strUDID,Long resourceID, HashMap requestMap) throws Exception {
        IOSCommandPayload cmdPayload = PayloadHandler.createOSUpdateStatusCommand();
        // The UUID is put into the payload dictionary, not the command dictionary. It replaces
        // whatever UUID the builder may have set.
        cmdPayload.getPayloadDict().put("CommandUUID", deviceCommand.commandUUID);
        return cmdPayload.toString();
    }

}
