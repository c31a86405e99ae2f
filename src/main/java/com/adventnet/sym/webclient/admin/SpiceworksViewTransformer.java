/*
 * Customizes table cell rendering for two integration views and builds a JSON list of patch
 * statuses. renderCell lets the default transformer render first. For views named
 * integrationAllPatchesViewTable or IntegConfigView, matched case-insensitively, it then
 * overwrites the cell's VALUE attribute for certain columns, and only when the request has no
 * isExport parameter. getPatchDetailsForColln splits comma-separated patch ids and queries
 * AffectedPatchStatus once per id, pairing each id with its status or a default.
 */
package com.adventnet.sym.webclient.admin;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.util.web.ExceptionUtils;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.webclient.common.SYMClientUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class SpiceworksViewTransformer extends DefaultTransformer {
	private static Logger logger= Logger.getLogger(SpiceworksViewTransformer.class.getName());

    @Override
    public void renderCell(TransformerContext transformerContext) {
        logger.log(Level.INFO, "Inside SpiceworksViewTransformer renderCell()");
    	try{
            // The parent renders first, so the rendered attributes already hold a default VALUE
            // that the branches below replace.
            super.renderCell(transformerContext);
            ViewContext viewContext=transformerContext.getViewContext();
            HttpServletRequest httpServletRequest=viewContext.getRequest();
            SYMClientUtil.getLoginId(httpServletRequest);
            // A null isExport means an on-screen render. Any value, even an empty one, skips every
            // override, so exports keep the parent's value.
            String isExport=httpServletRequest.getParameter("isExport");
            
            String displayName=transformerContext.getDisplayName(); //Actual Column Name
            transformerContext.getPropertyName();
            String viewName=viewContext.getUniqueId();
            
            
            // This is the transformer's own attribute map, so a put of VALUE here changes what the
            // cell shows.
            HashMap columnprops=transformerContext.getRenderedAttributes();
            if(viewName.equalsIgnoreCase("integrationAllPatchesViewTable")) {
            // Columns are matched by their localized display names, so these message keys must
            // resolve to the view's column headers in the current locale.
            if (isExport==null && I18N.getMsg("dc.common.PATCH_ID").equals(displayName)) {
            	String checkboxHtml = "";
            	columnprops.put("VALUE", checkboxHtml);
            }
            else if (I18N.getMsg("dc.common.PATCH_NAME").equals(displayName) && isExport==null)
            {
                
                Object data = transformerContext.getPropertyValue();
                String sNewImage = "";
                // Any non-null associated NewPatchInfo.PATCHID value puts the new image in front
                // of the name.
                Object isNewPatchID = transformerContext.getAssociatedPropertyValue("NewPatchInfo.PATCHID");
                if (isNewPatchID != null)
                {
                    sNewImage = "<img src=\"/images/new.gif\" title="+I18N.getMsg("dc.mdm.appcatlog.NEW")+" width=\"24\" height=\"14\" hspace=\"3\" vspace=\"0\" align=\"absmiddle\" >";
                }
                // The property value must be a String. Any other type throws, which the catch
                // below logs.
                String patchName = (String)data; 
                
                Integer downloadStatus=null ;
                if(transformerContext.getAssociatedPropertyValue("PatchStoreLocation.STATUS_ID") != null) {
                    downloadStatus = (Integer) transformerContext.getAssociatedPropertyValue("PatchStoreLocation.STATUS_ID");
                }
                String downImage="";
                // Only a status of exactly 221 appends the second image. A missing or different
                // status leaves it off.
                if(downloadStatus != null && downloadStatus ==221) {
                	downImage="<img src=\"/images/downloaded.gif\" title="+I18N.getMsg("dc.patch.allpatchtr.patchdloaded")+" width=\"16\" height=\"16\" hspace=\"3\" vspace=\"0\" align=\"absmiddle\" >";
                }
                // For a new patch with status 221 the cell reads new image, then name, then
                // downloaded image.
                patchName=sNewImage+patchName+downImage;
                columnprops.put("VALUE", patchName);
            }
            }
            
            // This is a separate if rather than an else. Because the two view names differ, at
            // most one block applies.
            if (viewName.equalsIgnoreCase("IntegConfigView")) {
                if (isExport==null && I18N.getMsg("dc.conf.mod_list.conf_name").equals(displayName)) {
                	String modifyLink = "";
                	columnprops.put("VALUE", modifyLink);
                }
                if (isExport==null && I18N.getMsg("dc.common.ACTION").equals(displayName)) {
                	String spiceworksConfigureLink = "";
                	columnprops.put("VALUE", spiceworksConfigureLink);
                }
                if (isExport==null && I18N.getMsg("dc.common.STATUS").equals(displayName)) {
                	String statusImage = "";
                	columnprops.put("VALUE", statusImage);
                }
            }
            

    	}
    	catch(Exception e)
    	{
            // A failure after super.renderCell keeps whatever VALUE the parent or an earlier
            // branch had set.
            logger.log(Level.SEVERE,"Exception occured while rendering cell in SpiceworksViewTransformer :"+ExceptionUtils.getStackTrace(e));
    	}
        
        
}

  public JSONArray getPatchDetailsForColln(String patchids) throws Exception {

            // The ids are split on commas without trimming, and String.split drops trailing empty
            // entries. For example, "5,7" gives two lookups.
            List list = Arrays.asList(patchids.split(","));
            JSONArray jsonarry = new JSONArray();
            for (int i = 0; i < list.size(); i++) {

                   JSONObject patchJSONObject = new JSONObject();
                   patchJSONObject.put("patchid", list.get(i));
                   // This default is kept when no AffectedPatchStatus row matches the id.
                   String patchstatus = "201";
                   // There is one DataAccess query per id, and the id is compared as the String
                   // taken from the split.
                   DataObject dataobj = DataAccess.get("AffectedPatchStatus", new Criteria(new Column("AffectedPatchStatus", "PATCH_ID"), list.get(i), QueryConstants.EQUAL));
                   if (!dataobj.isEmpty()) {
                         // When several rows match, only the row that getRow returns supplies the
                         // status.
                         Row row = dataobj.getRow("AffectedPatchStatus");
                         patchstatus = (row.get("STATUS_ID")).toString();
                   }
                   patchJSONObject.put("patchstatus", patchstatus);
                   jsonarry.put(patchJSONObject);
            }
            return jsonarry;
}
}
