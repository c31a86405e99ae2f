/*
 * Adjusts how the remote-control performance tables are drawn: the header and cell hooks first let
 * the parent transformer render, then overwrite the rendered VALUE attribute. The branch name and
 * header changes apply only to the RCPerformanceView and SSRCPerformanceView views. The mapping of
 * stored compression and color quality integer codes to localized labels applies in any view. A
 * column check hides those two settings columns in RemoteOfficeView when the request is for the
 * PMP edition.
 */
package com.adventnet.sym.webclient.tools;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.adventnet.sym.webclient.utils.TransformerUtils;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class RdsPerformanceTransformer extends ToolsTransformer {

	private static Logger logger= Logger.getLogger("RDSLogger");
	
	public void renderHeader(TransformerContext tableContext) {
	       logger.log(Level.FINE, "Entered into RdsPerformanceTransformer.renderHeader()");
	    // The parent renders first so that the rendered attributes exist before VALUE is
	    // overwritten below.
	    super.renderHeader(tableContext);
	    String uniqueId = tableContext.getViewContext().getUniqueId();
        ViewContext viewCtx      = (ViewContext)tableContext.getViewContext();
        HttpServletRequest request = viewCtx.getRequest();
        String isExport = request.getParameter("isExport");

        // Changes headers only when the request has no isExport parameter at all, and only for the
        // two performance views, whose ids are matched without regard to case.
        if(isExport == null && (uniqueId.equalsIgnoreCase("RCPerformanceView")||uniqueId.equalsIgnoreCase("SSRCPerformanceView"))) {
            HashMap headerProperties    = tableContext.getRenderedAttributes();
            String displayName = tableContext.getDisplayName();
            // Columns are recognised by comparing the display name with the localized message
            // text, so a match depends on the current locale's strings; VALUE is then set to that
            // same display name.
            if(displayName.equals(I18N.getMsg("dc.rds.common.COMPRESSION")))
            {
            	headerProperties.put("VALUE", displayName);
            }
            else if(displayName.equals(I18N.getMsg("dc.rds.common.COLOR_QUALITY")))
            {
            	headerProperties.put("VALUE", displayName);
            }
            
        }
        logger.log(Level.FINE, "Finished Executing RdsPerformanceTransformer.renderHeader()");
	}
	
	public void renderCell(TransformerContext tableContext) {
		try{

			// The parent's output comes first, so each put below replaces the VALUE it set.
			super.renderCell(tableContext);
			String uniqueId = tableContext.getViewContext().getUniqueId();
			logger.log(Level.FINE,"RdsPerformanceTransformer : The View Name is : {0}",uniqueId);
			HashMap columnProperties = tableContext.getRenderedAttributes();
			String columnalais = tableContext.getPropertyName();
			logger.log(Level.FINE,"RdsPerformanceTransformer : Columnalais : {0}",columnalais);
			
			// The branch name replaces the cell value only in the two performance views; in other
			// views the parent's value stays.
			if(((uniqueId.equalsIgnoreCase("RCPerformanceView")||uniqueId.equalsIgnoreCase("SSRCPerformanceView")) && columnalais.equals("BranchOfficeDetails.BRANCH_OFFICE_NAME")))
			{
				String branchName =(String) tableContext.getAssociatedPropertyValue("BranchOfficeDetails.BRANCH_OFFICE_NAME");
				logger.log(Level.FINE,"RdsPerformanceTransformer : Branch Name Value is : {0}",branchName);
				columnProperties.put("VALUE", branchName);
			}
			 
			if(columnalais.equals("RCPerformanceSettings.COMPRESSION_TYPE"))
			{
				// The value is cast to Integer and unboxed in the comparisons, so a null throws a
				// NullPointerException, which the catch below logs. Code 1 shows the Best label, 0
				// shows Fast, and any other code keeps the parent's VALUE.
				Integer compression =(Integer) tableContext.getAssociatedPropertyValue("RCPerformanceSettings.COMPRESSION_TYPE");
				logger.log(Level.FINE,"RdsPerformanceTransformer : Compression Type is : {0}",compression);
				if(compression == 1)
				{
					columnProperties.put("VALUE", I18N.getMsg("desktopcentral.admin.rdsSettings.Best"));
				}
				else if(compression == 0)
				{
					columnProperties.put("VALUE", I18N.getMsg("desktopcentral.admin.rdsSettings.Fast"));
				}

			}
			else if(columnalais.equals("RCPerformanceSettings.COLORQUALITY_TYPE"))
			{
				Integer colorQuality =(Integer) tableContext.getAssociatedPropertyValue("RCPerformanceSettings.COLORQUALITY_TYPE");
				logger.log(Level.FINE,"RdsPerformanceTransformer : ColorQuality is : {0}",colorQuality);

				// Maps 4, 8, 16 and 24 to the low, medium, high and true-colour labels; for
				// example 16 shows the high label, while any other code leaves VALUE unchanged.
				if(colorQuality == 4)
				{
					columnProperties.put("VALUE", I18N.getMsg("dc.common.LOW"));
				}
				else if(colorQuality == 8)
				{
					columnProperties.put("VALUE", I18N.getMsg("dc.rc.rdsperfTran.medium"));
				}
				else if(colorQuality == 16)
				{
					columnProperties.put("VALUE", I18N.getMsg("dc.rc.rdsperfTran.high"));
				}
				else if(colorQuality == 24)
				{
					columnProperties.put("VALUE", I18N.getMsg("dc.rc.rdsperfTran.trueColor"));
				}


			}
		}
		catch(Exception ex)
		{
			// The exception is logged at WARNING and not rethrown, so the cell keeps whatever
			// VALUE had been put before the failure.
			logger.log(Level.WARNING,"Exception occured while rendering cell value ..  {0}",ex);
			
		}

	}
	@Override
	protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
		ViewContext viewCtx = (ViewContext) tableContext.getViewContext();
		HttpServletRequest request = viewCtx.getRequest();
		boolean isPMP = TransformerUtils.isPMP(request);
		String displyColumn = tableContext.getDisplayName();
		String viewName = viewCtx.getUniqueId();
		// Both settings columns are hidden only when the view is RemoteOfficeView and
		// TransformerUtils.isPMP reports true; the columns are matched by localized display name.
		if (viewName.equals("RemoteOfficeView") && isPMP && (displyColumn.equals(I18N.getMsg("dc.rds.common.COMPRESSION")) ||displyColumn.equals(I18N.getMsg("dc.rds.common.COLOR_QUALITY")))) {
			return false;
		} 
		// Every other column and view falls back to the parent's visibility rule.
		return super.checkIfColumnRendererable(tableContext);
	}

}
