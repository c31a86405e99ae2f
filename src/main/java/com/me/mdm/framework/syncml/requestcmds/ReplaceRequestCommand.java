/*
 * Marks a Replace parsed from a device message; getCommandName gives the tag it is read from.
 */
package com.me.mdm.framework.syncml.requestcmds;

import com.me.mdm.framework.syncml.core.SyncMLRequestCommand;

/**
 * The SyncML Replace command.
 */
public class ReplaceRequestCommand extends SyncMLRequestCommand {

    @Override
    public String getCommandName() {
        return "Replace";
    }
}
