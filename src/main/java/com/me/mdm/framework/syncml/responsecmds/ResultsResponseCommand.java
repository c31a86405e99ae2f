package com.me.mdm.framework.syncml.responsecmds;

import com.me.mdm.framework.syncml.core.SyncMLResponseCommand;

/**
 * The SyncML Results command: the values of the nodes a Get asked for, one item each.
 */
public class ResultsResponseCommand extends SyncMLResponseCommand {
}
