package com.me.mdm.server.profiles;

import java.util.List;

/**
 * Tells on which devices a configuration of a collection cannot apply, and marks it so for them.
 */
public interface MDMConfigNotApplicableListener {

    List<Long> getNotApplicableDeviceList(MDMConfigNotApplicable configNotApplicable);

    void setNotApplicableStatus(List resourceIDList, Long collnId);
}
