package com.me.ems.summaryserver.common.probeadministration;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.container.ContainerRequestContext;

/**
 * The probe servers of a summary server setup: on the summary server, the probes it collects from; on a
 * probe, the probe itself and the summary server it reports to.
 */
public interface ProbeDetailsAPI {

    /** Every probe, by probe id, with its details (PROBE_NAME and the like). */
    HashMap getAllProbeDetails();

    /** The ids of the probes that are installed and active. */
    List getActiveProbeIds();

    /** This probe's id. */
    long getCurrentProbeID();

    /** This probe's details (PROBE_NAME and the like). */
    Map getCurrentProbeServerDetail();

    /** The base URL of the summary server this probe reports to, ending with a slash. */
    String getSummaryServerBaseURL();

    /** Whether the request to this probe comes from its summary server. */
    boolean isValidProbeRequest(ContainerRequestContext requestContext);

    /** Whether the request to this summary server comes from one of its probes. */
    boolean isValidSummaryRequest(ContainerRequestContext requestContext);
}
