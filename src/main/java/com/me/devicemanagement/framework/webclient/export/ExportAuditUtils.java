package com.me.devicemanagement.framework.webclient.export;

import com.adventnet.client.view.common.ExportAuditModel;

import java.util.HashMap;

/**
 * The audit of a view export that shows personal data: each product says which event log entry records it
 * (event_id, resMap, remarks, remarks_arg, customer_id).
 */
public abstract class ExportAuditUtils {

    /** The event log entry of an export of the view (auditModel) that shows the personal data columns. */
    public abstract HashMap<String, Object> getEventDetails(String selectedPIIColumn, int exportType, ExportAuditModel auditModel);
}
