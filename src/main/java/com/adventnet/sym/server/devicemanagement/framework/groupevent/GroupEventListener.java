package com.adventnet.sym.server.devicemanagement.framework.groupevent;

import java.util.List;

/**
 * A module's listener of a group event: a set of members (devices, branches) asked to do an action,
 * each reporting back when done.
 */
public interface GroupEventListener {

    /** One member of the group event completed the action. */
    void onActionCompleted(GroupEventProperties groupEventProperties);

    /** Every member of the group event completed the action. */
    void onGroupEventCompleted(GroupEventProperties groupEventProperties);

    /** The group event's time ran out before every member completed. */
    void onGroupEventTimeOut(GroupEventProperties groupEventProperties);

    /** The action was cleared; these group events were still waiting. */
    void onActionCleaned(List<GroupEventProperties> groupEventPropertiesList);
}
