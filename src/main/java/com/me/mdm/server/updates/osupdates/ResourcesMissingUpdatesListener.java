/*
 * Callback receiving a customer's list of resource IDs with missing updates.
 */
package com.me.mdm.server.updates.osupdates;

import java.util.ArrayList;

public interface ResourcesMissingUpdatesListener
{
    void processResourcesWithMissingUpdates(ArrayList<Long> resourceList, Long customerID);
}
