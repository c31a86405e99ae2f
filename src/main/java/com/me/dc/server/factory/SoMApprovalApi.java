package com.me.dc.server.factory;

/**
 * Approval details that only a summary (cloud) account keeps; handed out by
 * DCApiFactoryProvider.getSoMApprovalApi() under the key SOM_APPROVAL_API.
 */
public interface SoMApprovalApi {

    boolean isSummaryAppAccountCloud();

    String getNameForZaaid(Long zaaid_prmry);
}
