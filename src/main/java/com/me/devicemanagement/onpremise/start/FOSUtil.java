package com.me.devicemanagement.onpremise.start;

import com.me.devicemanagement.onpremise.server.fos.FosUtil;

import java.util.Properties;

/**
 * The start's view of failover: whether this server is set up as one of the two failover nodes.
 */
public class FOSUtil {

    private FOSUtil() {
    }

    /** Whether failover is configured: conf/fos.conf names this node (ipaddr) and its peer (peerIP), as FosUtil reads them. */
    public static boolean isFosFileConfigured() {
        Properties ips = FosUtil.getCurrentAndPeerIP();
        return !ips.getProperty("currentIP", "").isEmpty() && !ips.getProperty("peerIP", "").isEmpty();
    }
}
