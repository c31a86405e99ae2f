package com.me.dc.server.addons.utils;

import com.manageengine.meagent.exception.MEAgentException;

/**
 * Common helpers of the security modules.
 */
public interface SMPCommonUtilAPI {

    void generateAddonComponentMetaFiles() throws MEAgentException;
}
