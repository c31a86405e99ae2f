/*
 * Returns, as a string, the command that PayloadHandler.createScepPreCertListCommand builds from
 * the device command's UUID; the UDID, resource ID and request map are not used.
 */
package com.me.mdm.server.command.ios.QueryGenerator;

import com.adventnet.sym.server.mdm.command.CommandQueryCreator;
import com.adventnet.sym.server.mdm.command.DeviceCommand;
import com.adventnet.sym.server.mdm.ios.payload.PayloadHandler;

import java.util.HashMap;

public class ScepPreCertListCmdQueryGenerator implements CommandQueryCreator {
    @Override
    public String createCmdQuery(DeviceCommand deviceCommand, String strUDID, Long resourceID, HashMap requestMap) throws Exception {
        return PayloadHandler.createScepPreCertListCommand(deviceCommand.commandUUID).toString();
    }
}
