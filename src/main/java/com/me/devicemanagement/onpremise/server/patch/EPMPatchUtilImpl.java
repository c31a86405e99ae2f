package com.me.devicemanagement.onpremise.server.patch;

import com.adventnet.sym.server.patch.epm.EPMPatchUtil;

/**
 * The on-premise server's patch settings: the patch crawler's parameters (table
 * PatchCrawlerParams), read through the server's EPMPatchUtil.
 */
public class EPMPatchUtilImpl {

    /** The crawler parameter's value, or null when it is not set. */
    public String getPatchCrawlerParamsValue(String paramName) {
        return EPMPatchUtil.getInstance().getPatchCrawlerParamsValue(paramName);
    }

    /** The User-Agent set for the patch downloads (crawler parameter USER_AGENT); null when none is set. */
    public String getUserAgent() {
        return getPatchCrawlerParamsValue("USER_AGENT");
    }
}
