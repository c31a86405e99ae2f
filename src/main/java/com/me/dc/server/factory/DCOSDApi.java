/*
 * Declares OSD operations on top of those inherited from SoMOSDApi: client certificate storage,
 * OSD resource and deployment ids, server info, secure-communication tracking, and hooks for
 * managed-computer events and customer deletion. Many methods are scoped by a customer id, and
 * certificate records are keyed by client id together with customer id.
 */
package com.me.dc.server.factory;

import com.me.devicemanagement.framework.server.admin.SoMEvent;

import javax.servlet.http.HttpServletRequest;

public interface DCOSDApi extends SoMOSDApi{
    int credentialStatusInOSD(Long customerId) throws Exception;

    void addOrUpdateOSDServerInfo(Long customerId) throws Exception;

    boolean isSecureCommunicationEnabledInOSD() throws Exception;

    Long addOSDBootResource(String resourceId, Long customerId, Long osdResourceId, Long osdDeploymenId) throws Exception;

    boolean isClientCertificateIssued(Long clientId, Long customerId) throws Exception;

    /**
     * Unlike its neighbours, this method declares no checked exception, so an implementation
     * cannot throw one and must handle such failures itself.
     */
    String getIssuedClientCertificate(Long clientId, Long customerId);

    void addOrUpdateClientCertificateDetails(Long clientId,Long customerId,String certificate,String privateKey) throws Exception;

    void updateClientCertificateSerialNumber(Long clientId,Long customerId,String serialNumber);

    String getClientCertificateConstants(String constantKey);

    Long getOsdResourceID(String osdResourceId,String resourceName,Long customerId) throws Exception;

    Long getOsdDeploymentID(String name,Long customerId) throws Exception;

    Long addOSDResource(String name,String description,Long customerId,Long osdResourceId) throws Exception;

    void regenerateOSDROConfig();

    void updateOSDCommunicationMETrack(boolean isDMEnabledTrack, int trackingType, int isEnabledOrIsEnforced, long customerId, long deviceId, long classId) throws Exception;

    void updateTCEnabledOrEnforcedStatus();

    void handleComputersManagedEvent(SoMEvent[] soMEvents);

    void customerDeletionPreHandling(Long customerId);

    void customerDeletionFailedHandling(Long customerId);

    boolean isExcludedOSDAPI(HttpServletRequest request);
}
