/*
 * Marks a Delete parsed from a device message; getCommandName gives the tag it is read from.
 */
package com.me.mdm.framework.syncml.requestcmds;

import com.me.mdm.framework.syncml.core.SyncMLRequestCommand;

/**
 * The SyncML Delete command.
 */
public class DeleteRequestCommand extends SyncMLRequestCommand {

    @Override
    public String getCommandName() {
        return "Delete";
    }
}
