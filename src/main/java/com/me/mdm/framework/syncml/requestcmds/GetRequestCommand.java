/*
 * Marks a Get parsed from a device message; getCommandName gives its tag.
 */
package com.me.mdm.framework.syncml.requestcmds;

import com.me.mdm.framework.syncml.core.SyncMLRequestCommand;

/**
 * The SyncML Get command.
 */
public class GetRequestCommand extends SyncMLRequestCommand {

    @Override
    public String getCommandName() {
        return "Get";
    }
}
