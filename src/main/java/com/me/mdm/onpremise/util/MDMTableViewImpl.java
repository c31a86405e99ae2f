package com.me.mdm.onpremise.util;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.me.mdm.server.factory.MDMTableViewAPI;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

/**
 * What the MDM views read from the request of the view: the export flag (isExport) and the values of an
 * encoded parameter the view depends on.
 */
public class MDMTableViewImpl implements MDMTableViewAPI {

    /** The isExport parameter of the view's request; null when the view is not exported. */
    @Override
    public String getIsExport(TransformerContext transformerContext) {
        HttpServletRequest request = transformerContext.getRequest();
        if (request == null && transformerContext.getViewContext() != null) {
            request = transformerContext.getViewContext().getRequest();
        }
        return request == null ? null : request.getParameter("isExport");
    }

    /** The URL-decoded values of the request parameter named; null when the request has none. */
    @Override
    public String[] getViewCtxEncodedParamValues(ViewContext viewContext, String dependentEncodedParam) {
        HttpServletRequest request = viewContext.getRequest();
        String[] values = request == null ? null : request.getParameterValues(dependentEncodedParam);
        if (values == null) {
            return null;
        }
        String[] decoded = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            decoded[i] = values[i] == null ? null : URLDecoder.decode(values[i], StandardCharsets.UTF_8);
        }
        return decoded;
    }
}
