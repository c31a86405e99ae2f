package com.me.mdm.server.profiles;

import java.util.List;

/**
 * Tells on which devices a whole collection cannot apply, and marks it so for them.
 */
public interface MDMCollectionNotApplicableListener {

    List<Long> getNotApplicableDeviceList(List resourceList, Long collectionId, List configIds, long customerId);

    void setNotApplicableStatus(List resourceList, Long collnId);
}
