/*
 * Supplies the audit event details recorded when a view is exported. They are a fixed event ID of
 * 307, the remarks key with the selected PII column as its argument, and the customer ID taken
 * from the exporting request.
 */
package com.adventnet.sym.webclient.reports;

import com.adventnet.client.view.common.ExportAuditModel;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.sym.webclient.admin.MSPWebClientUtil;
import com.me.devicemanagement.framework.webclient.export.ExportAuditUtils;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

public class DCExportAuditUtils extends ExportAuditUtils {

    @Override
    public HashMap<String, Object> getEventDetails(String selectedPIIColumn, int export_type, ExportAuditModel auditModel) {
        ViewContext viewCtx = auditModel.getViewContext();
        HttpServletRequest request = viewCtx.getRequest();
        // The customer comes from the HTTP request of the view being exported, so the audit model
        // must carry a view context with a request.
        long custId = MSPWebClientUtil.getCustomerID(request);
        HashMap values = new HashMap();
        values.put("event_id", 307);
        values.put("resMap", null);
        values.put("remarks", "dc.gdpr.audit.remarks");
        values.put("remarks_arg", selectedPIIColumn);
        values.put("customer_id", custId);
        return values;
    }

}
