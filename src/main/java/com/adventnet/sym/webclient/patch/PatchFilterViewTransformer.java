/*
 * Renders the cells of patch list views: after the parent transformer fills the default
 * attributes, renderCell picks a patch id from whichever associated column is present. It then
 * matches the column's localized display name against message keys and writes a VALUE into the
 * rendered attributes. For the HTML page that VALUE carries icons and filter links, and for an
 * export request it is plain text. checkIfColumnRendererable hides columns based on the request
 * parameters patchStatus, taskId and isExport and on the direct-download setting, then defers to
 * the parent. Any exception during cell rendering turns the cell into "--".
 */
package com.adventnet.sym.webclient.patch;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.webclient.common.transformer.NewViewRolecheckerTransformer;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class PatchFilterViewTransformer extends NewViewRolecheckerTransformer {
	
	private static final Logger out = Logger.getLogger(PatchFilterViewTransformer.class.getName());

	/**
	 * Header rendering comes from the parent transformer, wrapped in FINE-level entry and exit
	 * logging.
	 */
	public void renderHeader(TransformerContext tableContext) {
		out.log(Level.FINE,"Entered into PatchFilterViewTransformer.renderHeader()");
		super.renderHeader(tableContext);
		ViewContext viewCtx           = tableContext.getViewContext();
		HttpServletRequest request    				    = viewCtx.getRequest();
		request.getParameter("isExport");
		tableContext.getRenderedAttributes();
		tableContext.getDisplayName();
		viewCtx.getUniqueId();
		out.log(Level.FINE,"Finished Executing PatchFilterViewTransformer.renderHeader()");
	}
		
	/**
	 * The parent renderCell runs first and fills the default rendered attributes; the branches
	 * below only overwrite VALUE for columns they recognise, so any other column keeps the
	 * parent's output.
	 */
	public void renderCell(TransformerContext tableContext)
	{
		out.log(Level.FINE,"Entered into PatchFilterViewTransformer.renderCell()");
		
		try{
				ViewContext viewCtx = tableContext.getViewContext();
				viewCtx.getUniqueId();
				super.renderCell(tableContext);
				HttpServletRequest request    = viewCtx.getRequest();
				Object data                   = tableContext.getPropertyValue();
				HashMap columnProperties      = tableContext.getRenderedAttributes();
				String displyColumn           = tableContext.getDisplayName();
				String pageType               = request.getParameter("isExport");
				// The patch id is the first non-null of saps.PATCH_ID, p.PATCHID, ctp.PATCHID and
				// InstallPatchConfig.PATCH_ID, so the same transformer serves views that select
				// the id under any of these aliases.
				String patchid = null;

                        	if(tableContext.getAssociatedPropertyValue( "saps.PATCH_ID"  )!=null)
                                	patchid=tableContext.getAssociatedPropertyValue( "saps.PATCH_ID"  ).toString();
                        	else if(tableContext.getAssociatedPropertyValue( "p.PATCHID"  ) != null) 
                                	patchid=tableContext.getAssociatedPropertyValue( "p.PATCHID"  ).toString();
			 	else if(tableContext.getAssociatedPropertyValue( "ctp.PATCHID"  ) != null) 
                                	patchid=tableContext.getAssociatedPropertyValue( "ctp.PATCHID"  ).toString();
			 	else if(tableContext.getAssociatedPropertyValue( "InstallPatchConfig.PATCH_ID" ) != null) 
                                	patchid=tableContext.getAssociatedPropertyValue( "InstallPatchConfig.PATCH_ID"  ).toString();

				// Columns are matched against translated text from I18N.getMsg, so the view's
				// display name must equal the message in the current locale for a branch to apply.
				if (I18N.getMsg("dc.common.SEVERITY").equals(displyColumn)) {
					String severityValue = (String) tableContext.getAssociatedPropertyValue("s.I18N");
					severityValue = I18N.getMsg(severityValue);
					String value = severityValue;
					String imageName = (String) tableContext
							.getAssociatedPropertyValue("s.NAME");
					 // The lowercased s.NAME becomes the icon file name; for example "Critical"
					 // yields /images/critical.gif. A null s.NAME throws here and the catch block
					 // shows "--".
					 imageName = imageName.toLowerCase();
					// pageType is null only when no isExport parameter was sent; any value, even
					// "false", produces plain text without markup.
					if (pageType == null) {
						value = "<img src=\"/images/" + imageName
								+ ".gif\"  width=\"10\" height=\"10\" hspace=\"3\" vspace=\"0\" >" + severityValue;
					}
					columnProperties.put("VALUE", value);
				} else if (I18N.getMsg("dc.common.REBOOT").equals(displyColumn)) {
					columnProperties.put("VALUE",PatchTransformUtil
							.getInstance().getReboot(data));
				} 
				else if(I18N.getMsg("dc.common.APPROVE_STATUS").equals(displyColumn)){
					// Defaults used when data is null: the not-approved message key and the
					// unapproved icon. Otherwise data is itself the message key, and the icon
					// comes from csd.IMAGE_NAME, then ApproveStatusDefn.IMAGE_NAME, keeping the
					// default if both are null.
					String approveStatusString= "desktopcentral.patch.not_approved";
					String deployImage="/images/unapproved_icon.gif";
					if(data!=null){
						approveStatusString =(String)data;
						if(tableContext.getAssociatedPropertyValue(
								"csd.IMAGE_NAME")!=null)										
							deployImage=(( String )tableContext
									.getAssociatedPropertyValue(
											"csd.IMAGE_NAME"));
						else if( tableContext
								.getAssociatedPropertyValue(
										"ApproveStatusDefn.IMAGE_NAME")!=null )							
							deployImage= ((String)tableContext
									.getAssociatedPropertyValue(
											"ApproveStatusDefn.IMAGE_NAME"));					
					}					
					String nonHtmlstr=I18N.getMsg(approveStatusString);
					String val=nonHtmlstr;
					if (pageType == null) {						
						StringBuffer buff = new StringBuffer();
						buff.append("<img src='");
						buff.append(deployImage);
						buff.append("'  align='absmiddle'>&nbsp;&nbsp;");
						buff.append(nonHtmlstr);
						val=buff.toString();
					}		
					columnProperties.put("VALUE",val);
				}
				else if (I18N.getMsg("dc.common.MISSING_SYSTEMS").equals(displyColumn)) {
					String value = "0";
					if (data != null)
						value = data.toString();
					// A non-numeric count makes parseInt throw, which the catch turns into "--". A
					// zero count stays plain "0"; for example, data 3 on the HTML page becomes a
					// link calling applyPatchFilter with the patch id and 'missing', showing 3.
					if (Integer.parseInt(value) != 0) {
						if (pageType == null) {
							value = "<a href=\"javascript:applyPatchFilter('"+patchid+"', 'missing');\">" + value + "</a>";
						}
					}
					columnProperties.put("VALUE", value);
				}
				else if (I18N.getMsg("dc.common.INSTALLED_SYSTEMS").equals(displyColumn)) {
					String value = "0";
					if (data != null)
						value = data.toString();
					if (Integer.parseInt(value) != 0) {
						if (pageType == null) {
							value = "<a href=\"javascript:applyPatchFilter('"+patchid+"', 'installed');\">" + value + "</a>";
						}
					}
					columnProperties.put("VALUE", value);
				} else if (I18N.getMsg("dc.common.FAILED_SYSTEMS").equals(displyColumn)){
					String value = "0";
					if (data != null)
						value = data.toString();
					if (Integer.parseInt(value) != 0) {
						if (pageType == null) {
							// Failed counts get the same link as missing and installed, with the
							// number also wrapped in the bodyboldred span.
							value = "<a href=\"javascript:applyPatchFilter('"+patchid+"', 'failed');\"><span class=\"bodyboldred\">" + value + "</span></a>";
						}
					}
					columnProperties.put("VALUE", value);
				} 
				else if (I18N.getMsg("dc.mdm.device_mgmt.platform").equals(displyColumn) && pageType == null) {
						String value  = data.toString();
						// Any platform other than Mac or Linux, compared ignoring case, gets the
						// Windows icon.
						String imageURL = "/images/windows.png";
						if(value.equalsIgnoreCase(("Mac"))){
							imageURL= "/images/mac_icon.png";
						}
						else if(value.equalsIgnoreCase(("Linux"))){
							imageURL= "/images/linux_icon.png";
						}
						value = "<img src='"+imageURL+"'>&nbsp;" + value;
						columnProperties.put("VALUE",value);
				} 
				else if (I18N.getMsg("dc.common.DOWNLOAD_STATUS").equals(displyColumn)) {
					String downloadStatus="dc.patch.patchviews.Not_yetdownloaded";
					String imageURL = "/images/yettodownload.png";
					// When data is present, the message key comes from psdn.LABEL and the icon
					// from psdn.IMAGE_NAME; otherwise the not-yet-downloaded key and icon are
					// used.
					if(data!=null){
						Integer downloadStatusId =( Integer ) tableContext.getAssociatedPropertyValue("psl.STATUS_ID");
						downloadStatus =(( String )tableContext.getAssociatedPropertyValue("psdn.LABEL"));
						imageURL = (( String )tableContext.getAssociatedPropertyValue("psdn.IMAGE_NAME"));
					}
					String nonHtmlString=I18N.getMsg(downloadStatus );
					String val=nonHtmlString;
					if (pageType == null) {
							StringBuffer buff = new StringBuffer();
							buff.append("<img src='");
							buff.append(imageURL);
							buff.append("'>&nbsp;&nbsp;");
							buff.append(nonHtmlString);	
							val=buff.toString();					
					}				
					columnProperties.put("VALUE",val);
				} 
				else if (I18N.getMsg("dc.common.UNINSTALL_STATUS").equals(displyColumn)) {
					// Only the presence of data matters here: any non-null value shows the
					// supported message.
					if(data!=null){
						columnProperties.put("VALUE",I18N.getMsg("dc.common.SUPPORTED"));	
					} else {
						columnProperties.put("VALUE",I18N.getMsg("dc.common.NOT_SUPPORTED"));	
					}					
				} 

		}
		catch(Exception ex)
		{
			out.log(Level.WARNING,"Exception occured while rendering cell value for all patches view ");
			ex.printStackTrace();
			HashMap columnProperties=tableContext.getRenderedAttributes();
			columnProperties.put("VALUE","--");
		}
	}
	
	/**
	 * Returning false hides the column. The checks run in order, and only when none of them
	 * applies does the parent's role check decide.
	 */
	protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception
	{
		ViewContext viewCtx         = tableContext.getViewContext();
		HttpServletRequest request  = viewCtx.getRequest();
		String patchStatus          = request.getParameter("patchStatus");
		String taskId               = request.getParameter("taskId");
		String displyColumn         = tableContext.getDisplayName();		
		// The patchStatus values are compared case-sensitively: "Available" hides the checkbox and
		// remarks columns, and "Missing" hides installation time.
		if(patchStatus!=null && patchStatus.equals("Available") && ( (I18N.getMsg("dc.common.CHECKBOX_COLUMN").equals(displyColumn)) || (I18N.getMsg("dc.common.REMARKS").equals(displyColumn)) ) )
		{
			return false;
		}
		
		if(patchStatus!=null && patchStatus.equals("Missing") && (I18N.getMsg("dc.common.INSTALLATION_TIME").equals(displyColumn)) )
		{
			return false;
		}
		
		// Any taskId parameter, whatever its value, hides the approval status column.
		if(taskId!=null && (I18N.getMsg("dc.common.APPROVE_STATUS").equals(displyColumn)) )
		{
			return false;
		}
		String pageType             = request.getParameter("isExport");
		// On export the checkbox column is hidden, and here the name is compared ignoring case,
		// unlike the other checks.
		if(pageType != null && displyColumn.equalsIgnoreCase(I18N.getMsg("dc.common.CHECKBOX_COLUMN")) )
		{
			return false;
		}
        // The download status column is hidden whenever PatchUtil reports
        // isDSDirectDownloadEnabled, regardless of request parameters.
        if (I18N.getMsg("dc.common.DOWNLOAD_STATUS").equals( displyColumn )  && PatchUtil.getInstance().isDSDirectDownloadEnabled()  ) {
            return false;
        }
		return super.checkIfColumnRendererable(tableContext);
        
	}
}
