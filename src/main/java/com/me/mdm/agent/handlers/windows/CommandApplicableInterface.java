package com.me.mdm.agent.handlers.windows;

import java.util.List;

/**
 * Decides, for a kind of Windows device, which settings of a command do not apply to it: the SyncML items
 * (their target URIs) to take out of the command before it is sent.
 */
public interface CommandApplicableInterface {

    List getRemovalList();
}
