package com.me.dc.server.factory;

import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.exception.SyMException;

/**
 * The tools (remote control, system manager ...) as the scope of management uses them.
 */
public interface ToolsApi {

    DataObject getRDSSettingsAsDOFromCache(Long resourceId, Long customerId) throws Exception;

    boolean startRDSService(String strNetBIOSName,String computerName, Long userID) throws SyMException;

    void addOrUpdateRDSUserLoginCache(String stringXML);

    boolean isRAPAddonApplicable();

    int getAddonStatus();

    boolean isCGUsedInAnnouncement(Long customGroupId);
}
