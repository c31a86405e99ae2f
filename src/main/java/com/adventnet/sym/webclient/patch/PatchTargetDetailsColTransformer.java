/*
 * Fills the cells of a patch target-details table. The parent renderer runs first. The column is
 * then picked by comparing its display name with localized messages, and the cell's "VALUE"
 * attribute is overwritten with a status, retry status, timestamp, installed/missing state or
 * installer label. When the request carries an isExport parameter, the status column gets plain
 * text instead of an image tag. Any exception during rendering leaves "--" in the cell. A separate
 * column check hides the installed-by column for collections whose deployment type is 0.
 */
package com.adventnet.sym.webclient.patch;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.config.CollectionUtil;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.adventnet.sym.webclient.common.transformer.NewViewRolecheckerTransformer;
import com.me.dc.patch.ssp.util.PatchSSPUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class PatchTargetDetailsColTransformer extends NewViewRolecheckerTransformer{

		private static Logger out = Logger.getLogger("PatchTargetDetailsColTransformer");
		public void renderHeader(TransformerContext tableContext) {
			out.log(Level.FINE,"Entered into PatchTargetDetailsColTransformer.renderHeader()");
			super.renderHeader(tableContext);
			out.log(Level.FINE,"Finished Executing PatchTargetDetailsColTransformer.renderHeader()");
		}
		
		public void renderCell(TransformerContext tableContext) {
			out.log(Level.FINE,"Entered into PatchTargetDetailsColTransformer.renderCell()");
			try{
				// The parent renders first, so every branch below replaces the value it set; a
				// column matching no branch keeps the parent's value.
				super.renderCell(tableContext);
				Object data = tableContext.getPropertyValue();
				HashMap columnProperties = tableContext.getRenderedAttributes();
				String displyColumn = tableContext.getDisplayName();
										
				ViewContext viewCtx = tableContext.getViewContext();
				HttpServletRequest request = viewCtx.getRequest();
				String isExport = request.getParameter("isExport");
				
				viewCtx.getUniqueId();
				
				// Columns are matched by their localized header text, so a header whose message
				// text changes stops matching its branch here.
				if(I18N.getMsg("dc.common.STATUS").equals(displyColumn))
				{
					String image = (String)tableContext.getAssociatedPropertyValue("ConfigStatusDefn.IMAGE_NAME");
					String label = (String)data;
					if(image == null)
					{
						image = "images/status_yettostart.gif"; 
					}
					if(label == null)
					{
						label = "dc.db.config.status.yet_to_apply";
					}
					label = I18N.getMsg(label);
					String statusvalue = label;
					// With no image or label, a browser view gets the yet-to-start image followed
					// by the localized yet-to-apply text; an export gets only that text.
					if(isExport == null)
					{
						statusvalue = "<img src=\"/"+image+"\"  align=\"absmiddle\" title=\""+label+"\"> "+label;
					}
					columnProperties.put("VALUE", statusvalue);
				}
				else if ( I18N.getMsg("dc.common.RETRY_STATUS").equals(displyColumn)) 
				{
					String retry_status = (String) data;
					if (retry_status != null) {
						retry_status = I18N.getMsg(retry_status);
						columnProperties.put("VALUE", retry_status);
					}else{
						columnProperties.put("VALUE", "--");
					}
				} 
				else if(I18N.getMsg("dc.common.EXECUTED_AT").equals(displyColumn) || I18N.getMsg("dc.patch.xml.Applied_At").equals(displyColumn))
				{
					Object timeStr = data;
					if (timeStr == null)
					{
						columnProperties.put("VALUE", "--");
					} 
					else 
					{
						// The timestamp must be a Long; any other type throws, and the catch below
						// then shows "--".
						long time = (Long) timeStr;
						String formattedDate = SYMClientUtil.getTimeString(time);
						columnProperties.put("VALUE", formattedDate);
					}
				} 
				else if (I18N.getMsg("dc.common.CURRENT_STATUS").equals(displyColumn))
				{
					// A null value, or any status ID other than 201 or 202, is shown as not
					// applicable.
					String status = "dc.db.config.status.not_applicable";
					if (data != null)
					{
						int statusId = (Integer) data;
						if (statusId == 201) 
						{
							status = "dc.common.INSTALLED";
						} 
						else if (statusId == 202) 
						{
							status = "dc.common.MISSING";
						}
					}
					columnProperties.put("VALUE", I18N.getMsg(status));
				} else if (I18N.getMsg("dc.common.installed_by").equals(displyColumn))
				{

					// A missing or non-numeric resourceID parameter throws here, and the catch
					// then puts "--" in the cell.
					Long resourceId =	Long.valueOf(request.getParameter("resourceID"));
					Long patchId = Long.parseLong(tableContext.getAssociatedPropertyValue("InstallPatchConfig.PATCH_ID").toString());
					int status = Integer.parseInt(tableContext.getAssociatedPropertyValue("AppliedConfigHistory.STATUS").toString());
					String userName = PatchSSPUtil.getInstance().getSSPUserName(resourceId,patchId);
					if (userName == null || userName.equals("--"))
					{
						// "Agent" is written only when no self-service user is found and the
						// history status is 7, 17 or 6; otherwise the parent's value stays.
						if (status == 7 || status == 17 || status == 6)
						{
							columnProperties.put("VALUE", "Agent");
						}	
					}
				}
			
	        } catch (Exception ex) {
	            // Whatever failed, the cell falls back to "--" so the row still renders.
	            out.log(Level.WARNING, "Exception occured while rendering cell value for PatchTargetDetailsColTransformer view ");
	            ex.printStackTrace();
	            HashMap columnProperties = tableContext.getRenderedAttributes();
	            columnProperties.put("VALUE", "--");
	        }
		}
		
		@Override
		protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
			ViewContext viewCtx = tableContext.getViewContext();
			HttpServletRequest request = viewCtx.getRequest();
			// collectionID is parsed only for the installed_by column, and only when it is present.
			String displayColumn = tableContext.getDisplayName();
			// A column hidden here returns false at once; every other case is decided by the
			// parent check.
			if(I18N.getMsg("dc.common.installed_by").equals(displayColumn) && request.getParameter("collectionID") != null)
			{
				Long collectionId =	Long.valueOf(request.getParameter("collectionID"));
				if(CollectionUtil.getDeploymentTypeForCollectionId(collectionId) == 0) {
					return false;
				}
			}
        return super.checkIfColumnRendererable(tableContext);
    }
}
