package com.me.mdm.server.apps.blacklist;

/**
 * Values shared by the app blocklist jobs.
 */
public class BlacklistAppHandler {

    /**
     * The platforms whose devices a blocklist is distributed to, each with its own resource list
     * and collections in a distribution chunk (ResourceList&lt;platform&gt;,
     * ProfileCollection&lt;platform&gt;): 1 Apple, 2 Android, 3 Windows, 4 Chrome. A platform
     * without entries in a chunk is skipped.
     */
    public static final int[] platforms = {1, 2, 3, 4};
}
