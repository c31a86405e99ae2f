/*
 * Supplies a table template with the ViewContext of its view, creating it when the template does
 * not already keep one. The template must hold the "viewName" and "CONNECTION" params and build
 * the request wrapper. The created context carries that connection as transient state and the
 * view's request parameters as its "_D_RP" state.
 */
package com.me.ems.report.pdf.itext.template.dataprovider;

import com.adventnet.client.util.pdf.PDFUtil;
import com.adventnet.client.view.web.HttpReqWrapper;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.me.ems.report.pdf.PDFException;
import com.me.ems.report.pdf.PDFViewContext;
import com.me.ems.report.pdf.itext.template.MickeyTableTemplate;
import com.me.ems.report.pdf.template.dataprovider.TemplateDataProvider;

import java.sql.Connection;
import java.util.HashMap;

/**
 * Supplies the ViewContext of the view named by the table template's "viewName" param, fetched
 * with the template's request parameters on the connection the template opened. A ViewContext
 * already kept on the template is reused.
 */
public class MickeyTableDataProvider extends TemplateDataProvider {

    @Override
    public Object fetchModel(PDFViewContext viewContext, HashMap templateConfig) throws PDFException {
        // Casts its template, so this provider works only for MickeyTableTemplate nodes.
        MickeyTableTemplate tableTemplate = (MickeyTableTemplate) this.getPdfTemplate();
        ViewContext vc = (ViewContext) tableTemplate.getTemplateParam("viewContext");
        String viewName = (String) tableTemplate.getTemplateParam("viewName");
        // A ViewContext kept as the "viewContext" param skips the whole setup, including the
        // connection and parameter steps.
        if (vc == null) {
            try {
                HttpReqWrapper httpReqWrapper = tableTemplate.getRequestWrapper(viewName);
                vc = PDFUtil.getViewCtx(httpReqWrapper, viewName);
                // The template's connection travels with the context as the transient state
                // "CONNECTION".
                vc.setTransientState("CONNECTION", (Connection) tableTemplate.getTemplateParam("CONNECTION"));
                // The parameters come from the view's configuration together with the template's
                // request wrapper.
                String params = WebViewAPI.getParamsForView(vc.getModel().getViewConfiguration(), httpReqWrapper);
                vc.setStateOrURLStateParam("_D_RP", params, true);
            } catch (Exception e) {
                throw new PDFException("Exception in getting table data for view name" + viewName, e);
            }
        }
        return vc;
    }
}
