/*
 * Supplies the ViewContext that a table template in the self-service portal PDF renders. If the
 * template already holds a viewContext parameter, that context is returned unchanged. Otherwise a
 * request wrapper from the SSPMickeyTableTemplate gets the report filters and view-specific sort
 * parameters, and a new context is built for the named view. The shared PDF data map also records
 * whether the normal ROI summary has been rendered, so the order of calls changes the output.
 */
package com.me.dc.softwaredeployment.reports.pdf.template.dataprovider;

import com.adventnet.client.util.pdf.PDFUtil;
import com.adventnet.client.view.web.HttpReqWrapper;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.me.dc.softwaredeployment.core.SSPUsageReportUtils;
import com.me.dc.softwaredeployment.reports.pdf.template.SSPMickeyTableTemplate;
import com.me.ems.report.pdf.PDFException;
import com.me.ems.report.pdf.PDFViewContext;
import com.me.ems.report.pdf.template.dataprovider.TemplateDataProvider;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class SSPMickeyTableDataProvider extends TemplateDataProvider {

    /**
     * The template must be an SSPMickeyTableTemplate, and the viewName parameter must be set
     * whenever a new context is built.
     */
    @Override   
    public Object fetchModel(PDFViewContext context, HashMap templateConfig) throws PDFException {
        ViewContext vc = (ViewContext) getPdfTemplate().getTemplateParam("viewContext");
        String viewName = (String) getPdfTemplate().getTemplateParam("viewName");
        // Filters are applied only when a new context is built, not to a supplied one.
        if (vc == null) {
            try {
                SSPMickeyTableTemplate tableTemplate = (SSPMickeyTableTemplate) getPdfTemplate();
                HttpReqWrapper httpReqWrapper = tableTemplate.getRequestWrapper(viewName);
                HashMap pdfData = context.getPdfData();
                String roFilter = pdfData.containsKey("roFilter") ? (String) pdfData.get("roFilter") : null;
                // Both filter strings are passed on as raw strings; parsing happens in the view.
                String durationFilter = pdfData.containsKey("durationFilter") ? (String) pdfData.get("durationFilter") : null;

                if (roFilter != null) {
                    httpReqWrapper.setParameter("roFilter", roFilter);
                }
                if (durationFilter != null) {
                    httpReqWrapper.setParameter("durationFilter",durationFilter);
                }
                if(pdfData.containsKey("packageID")){
                    httpReqWrapper.setParameter("packageID", pdfData.get("packageID").toString());
                }
                if(viewName.equalsIgnoreCase("SSPRoiSummary")){
                    if(pdfData.containsKey("roiSortColumn")) httpReqWrapper.setParameter("roiSortColumn", pdfData.get("roiSortColumn").toString());
                    if(pdfData.containsKey("roiSortOrder")) httpReqWrapper.setParameter("roiSortOrder", pdfData.get("roiSortOrder").toString());
                    // The first SSPRoiSummary call takes the else branch and renders the
                    // non-extended view. Later calls see the flag and request the extended view
                    // only if showRemoteOfficeGraphsView parses as true.
                    if(pdfData.containsKey("isRoiNormalViewAdded")){
                        boolean showRemoteOfficeGraphsView = pdfData.containsKey("showRemoteOfficeGraphsView") ? Boolean.parseBoolean(pdfData.get("showRemoteOfficeGraphsView").toString()) : false;
                        if(showRemoteOfficeGraphsView){
                            httpReqWrapper.setParameter("isExtended", "true");
                        }
                    }else{
                        // Marks the normal ROI view as rendered in the shared PDF data map and
                        // stores the map back on the context, so the next SSPRoiSummary table
                        // takes the other branch.
                        pdfData.put("isRoiNormalViewAdded","true");
                        httpReqWrapper.setParameter("isExtended",  "false");
                        context.setPdfData(pdfData);
                    }
                }else if(viewName.equalsIgnoreCase("SSPUserInstallationSummary")){
                    // The value is expected to already be a String and is cast without conversion.
                    if(pdfData.containsKey("isUserInstallationFilterAscending")) httpReqWrapper.setParameter("isAscending", (String)pdfData.get("isUserInstallationFilterAscending"));
                }else if(viewName.equalsIgnoreCase("SSPPackageInstallationSummary")){
                    if(pdfData.containsKey("isPackageInstallationFilterAscending")) httpReqWrapper.setParameter("isAscending", (String)pdfData.get("isPackageInstallationFilterAscending"));
                }
                vc = PDFUtil.getViewCtx(httpReqWrapper, viewName);
                // The new context uses the database connection passed in as a template parameter.
                vc.setTransientState("CONNECTION", (Connection) getPdfTemplate().getTemplateParam("CONNECTION"));
                String params = WebViewAPI.getParamsForView(vc.getModel().getViewConfiguration(), httpReqWrapper);
                // Computes the view's parameters from its configuration and the prepared request,
                // then stores them under "_D_RP".
                vc.setStateOrURLStateParam("_D_RP", params, true);

            } catch (Exception e) {
                // Wraps any failure, naming the view that could not be prepared.
                throw new PDFException("Exception in getting table data for view name" + viewName,e);
            }
        }
        return vc;
    }

    private int countOfRemoteOffice(final HashMap pdfData, long customerId, long loginId) {
        SSPUsageReportUtils sspUsageReportUtils = new SSPUsageReportUtils();
        int remoteOfficeCount = 0;
        if (pdfData.containsKey("roFilter")) {
            String roFilter = (String) pdfData.get("roFilter");
            List roList = new ArrayList<>(Arrays.asList(roFilter.replaceAll("(^(\\s*?\\,+)+\\s?)|(^\\s+)|(\\s+$)|((\\s*?\\,+)+\\s?$)", "").split(",")));
            remoteOfficeCount = roList.size();
        } else {
            remoteOfficeCount = sspUsageReportUtils.getRemoteOfficeInfoForUser(customerId, loginId).size();
        }
        return remoteOfficeCount;
    }

}
