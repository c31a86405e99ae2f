// Stand-in for the maker's persistence framework (connection pool figures); no registry serves it.
package com.adventnet.ds;

import com.adventnet.db.api.RelationalAPI;
import com.zoho.cp.TraceInfo;

import java.util.TreeSet;

public class DSUtil {
    private DSUtil() {
    }

    /** The connections handed out and not given back for at least the given number of seconds, oldest first. */
    public static TreeSet<TraceInfo> getInUseTraceInfo(long seconds) {
        TreeSet<TraceInfo> set = new TreeSet<>();
        long limit = System.currentTimeMillis() - seconds * 1000L;
        for (TraceInfo t : RelationalAPI.getInstance().getInUseConnections()) {
            if (t.getOpenedAt() <= limit) {
                set.add(t);
            }
        }
        return set;
    }

    public static int getInUseConnectionCount(long seconds) {
        return getInUseTraceInfo(seconds).size();
    }
}
