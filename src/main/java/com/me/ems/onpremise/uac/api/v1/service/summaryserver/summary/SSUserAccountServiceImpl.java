package com.me.ems.onpremise.uac.api.v1.service.summaryserver.summary;

import com.me.ems.summaryserver.factory.ProbeMgmtFactoryProvider;

import java.util.Map;

/**
 * User accounts on a summary server, whose users are scoped to its probe servers.
 */
public class SSUserAccountServiceImpl {

    /** The ids of every probe of the summary server, as text; none when the probes cannot be read. */
    public static String[] getAllProbeIds() {
        Map probeDetails = ProbeMgmtFactoryProvider.getProbeDetailsAPI().getAllProbeDetails();
        if (probeDetails == null) {
            return new String[0];
        }
        String[] probeIds = new String[probeDetails.size()];
        int index = 0;
        for (Object probeId : probeDetails.keySet()) {
            probeIds[index++] = String.valueOf(probeId);
        }
        return probeIds;
    }
}
