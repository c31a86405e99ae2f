/*
 * When computers stop being managed, deletes the stored certificate sync details for each event's
 * resource ID, in array order; a null event array is ignored.
 */
package com.me.dc.server.security.certificate;

import com.adventnet.sym.server.admin.AbstractSoMListenerImpl;
import com.me.devicemanagement.framework.server.admin.SoMEvent;
import com.me.devicemanagement.framework.server.util.SecurityUtil;

public class QueuedCertificateSoMListener extends AbstractSoMListenerImpl {
    public void computersNotManaged(SoMEvent[] somEventArr) {
        if (somEventArr != null) {
            for (SoMEvent event : somEventArr) {
                long resourceID = event.resourceID;
                SecurityUtil.deleteCertificateSyncDetails(resourceID);
            }
        }
    }
}
