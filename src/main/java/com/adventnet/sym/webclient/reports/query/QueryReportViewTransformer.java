/*
 * Shows the "Action" column of a query report table only to request users holding at least one of
 * Common_Write, Report_Admin, PatchMgmt_Write or VulnerabilityMgmt_Write, while every other column
 * uses the parent's rule.
 */
package com.adventnet.sym.webclient.reports.query;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;

import javax.servlet.http.HttpServletRequest;

public class QueryReportViewTransformer extends DefaultTransformer {

  @Override
	protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception { 
    ViewContext vc = tableContext.getViewContext();
    HttpServletRequest request = vc.getRequest();
    String columnAlias = tableContext.getPropertyName();
 		// The alias match is exact and case-sensitive.
 		if(columnAlias.equals("Action")) {
      if(request.isUserInRole("Common_Write") ||  request.isUserInRole("Report_Admin") || request.isUserInRole("PatchMgmt_Write") || request.isUserInRole("VulnerabilityMgmt_Write")){
        return true;
      }
      return false;
    }
    return super.checkIfColumnRendererable(tableContext);
  }
}
