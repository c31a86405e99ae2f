/*
 * Renders cells of inventory scan views by adjusting values that InventoryTransformer has already
 * produced. checkIfColumnRendererable hides the checkbox column on export. renderCell lets the
 * parent render first, then uses the column alias to replace VALUE or add a PAYLOAD for remarks,
 * computer name links, scan status and scan type. Which row values are read depends on the view's
 * unique ID. Any exception during rendering leaves the cell showing "--".
 */
package com.adventnet.sym.webclient.inventory;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import com.me.devicemanagement.framework.server.util.UrlReplacementUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class InventoryScanColumnTransformer extends InventoryTransformer
{

    static String className = InventoryScanColumnTransformer.class.getName();
    static Logger out = Logger.getLogger(className);

    @Override
  public void renderHeader(TransformerContext tableContext)
  {
    out.log(Level.FINE, "Entered into InventoryScanColumnTransformer.renderHeader()");
    super.renderHeader(tableContext);
    out.log(Level.FINE, "Finished Executing InventoryScanColumnTransformer.renderHeader()");
  }


  @Override
  protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception
  {
    ViewContext vc = tableContext.getViewContext();
    HttpServletRequest request = vc.getRequest();
    String columnalias = tableContext.getPropertyName();
    String isExport = request.getParameter("isExport");
    // The checkbox column is hidden only when isExport equals "true", ignoring case; all other
    // columns defer to the parent's check.
    if (columnalias.equalsIgnoreCase("checkbox"))
    {
      return (isExport == null || !isExport.equalsIgnoreCase("true"));
    }
    return super.checkIfColumnRendererable(tableContext);
  }
  @Override
  public void renderCell(TransformerContext tableContext)
  {
    out.log(Level.FINE, "Entered into InventoryScanColumnTransformer.renderCell()");
    try {
     // The parent renders first so that the assignments below override its VALUE in the shared
     // rendered-attributes map.
     super.renderCell(tableContext);
    ViewContext vc = tableContext.getViewContext();
    HttpServletRequest request = vc.getRequest();
    String isExport =  request.getParameter("isExport"); 
    String viewID = vc.getUniqueId();
    HashMap columnProperties = tableContext.getRenderedAttributes();
    String resourceID = "";
    Integer agentStatus = 0;
    Integer scanStatus = 0;
    String remarks = "";
    String domain = "";
    String compName = "";
    Integer scanType = 0;
    // For InvSystemsWithProhSWDetails, only the resource ID is read, from ManagedComputer, so
    // agent status, scan status, remarks and scan type keep their defaults of 0 or empty. A null
    // resource ID throws on toString, and the cell falls back to "--".
    if(viewID.equalsIgnoreCase("InvSystemsWithProhSWDetails")){
       resourceID = tableContext.getAssociatedPropertyValue("ManagedComputer.RESOURCE_ID").toString();
    }
    else{
         resourceID = tableContext.getAssociatedPropertyValue("Resource.RESOURCE_ID").toString();
         agentStatus = (Integer)tableContext.getAssociatedPropertyValue("ManagedComputer.INSTALLATION_STATUS");
         scanStatus = (Integer)tableContext.getAssociatedPropertyValue("InvClientScanStatus.SCAN_STATUS");
         remarks = (String)tableContext.getAssociatedPropertyValue("InvClientScanStatus.REMARKS");
         domain = (String)tableContext.getAssociatedPropertyValue("Resource.DOMAIN_NETBIOS_NAME");
         compName = (String)tableContext.getAssociatedPropertyValue("Resource.NAME");
         scanType = (Integer)tableContext.getAssociatedPropertyValue("AuditDetails.AUDIT_TYPE");
    }
    String displyColumn  = tableContext.getDisplayName();
    out.log(Level.FINE, "Render Cell For Computer : "+resourceID+" and Column : "+displyColumn);
    String columnalais = tableContext.getPropertyName();
    // Remarks are shown through transformRemarks. The KB link is rewritten by UrlReplacementUtil
    // only when present and is sent in the payload under kbURL.
    if (columnalais.equals("InvClientScanStatus.REMARKS"))
    {
        String kbURL = (String) tableContext.getAssociatedPropertyValue("ErrorCodeToKBUrl.KB_URL");
        
        if(kbURL != null){
          kbURL = UrlReplacementUtil.replaceUrlAndAppendTrackCode(kbURL);
        }
          
        String val = I18NUtil.transformRemarks(remarks,null);
        JSONObject payload = new JSONObject();
        payload.put("kbURL", kbURL);
        columnProperties.put("PAYLOAD", payload);
        columnProperties.put("VALUE", val);
    }
    if (columnalais.equals("Resource.NAME")) {
        String url = "";
        // A missing isExport means on-screen rendering, where only InvScanSystems and
        // InvComputersBySW get a link to the computer route. When isExport is present, with any
        // value, every view gets that same link.
        if(isExport==null) {
            if(viewID.equalsIgnoreCase("InvScanSystems") || viewID.equalsIgnoreCase("InvComputersBySW")) {
              Object data = tableContext.getPropertyValue();
              JSONObject payload = new JSONObject();
              JSONObject link = new JSONObject();
              link.put("route", "dc.inventory.computers.computer");
              link.put("urlParams", resourceID);
              payload.put("link", link);
              SYMClientUtil.renderResourceActionEmber(tableContext, columnProperties, data, resourceID, payload);
            }
        }
           
        else {
              Object data = tableContext.getPropertyValue();
              JSONObject payload = new JSONObject();
              JSONObject link = new JSONObject();
              link.put("route", "dc.inventory.computers.computer");
              link.put("urlParams", resourceID);
              payload.put("link", link);
              SYMClientUtil.renderResourceActionEmber(tableContext, columnProperties, data, resourceID, payload);
             }            
       
    }
     if(columnalais.equals("InvClientScanStatus.SCAN_STATUS")){
         // Status text is mapped only when isExport is present; on screen, the parent's rendering
         // stays. The switch unboxes scanStatus, so a null status throws and the cell shows "--".
         if(isExport!=null){
                String status = "";
                // Codes 1 and 5 both read as in progress, and an unlisted code leaves the value as
                // an empty string.
                switch(scanStatus){
                    case -1: status = I18N.getMsg("dc.common.NOT_DONE");
                            break;
                    case 0: status = I18N.getMsg("dc.common.FAILED");
                            break;
                    case 1: status = I18N.getMsg("dc.common.IN_PROGRESS");
                            break;
                    case 5: status = I18N.getMsg("dc.common.IN_PROGRESS");
                            break;
                    case 2: status = I18N.getMsg("dc.common.SUCCESS");
                            break;
                    case 3: status = I18N.getMsg("dc.common.INITIATED");
                            break;
                    case 4: status = I18N.getMsg("dc.common.AGENT_CONNECTION_FAILED");
                            break;
                   default:
                              break;

                }
                columnProperties.put("VALUE", status);
         }
     }
      if(columnalais.equals("AuditDetails.AUDIT_TYPE")){
         // A null audit type shows "--". A value of 2 means scheduled and 3 means notify, while 1
         // or any other number reads as on-demand; this includes the default 0 used for
         // InvSystemsWithProhSWDetails.
         String type = "--";
             if(scanType!=null){
                   if(scanType==1){
                     type=I18N.getMsg("dc.common.SCAN_ONDEMAND");
                   }else if(scanType==2){
                     type=I18N.getMsg("dc.common.SCAN_SCHEDULED");
                   }else if(scanType==3){
                     type=I18N.getMsg("dc.common.SCAN_NOTIFY");
                   }else{
                     type=I18N.getMsg("dc.common.SCAN_ONDEMAND");
                   }
             }
            columnProperties.put("VALUE", type);
      }
}
    catch(Exception ex){
          out.log(Level.WARNING, "Inventory Management : Exception occured while rendering cell value for inventory scan view ");
          ex.printStackTrace();
          // The fallback writes to the same rendered-attributes map, so "--" replaces whatever
          // value was set before the failure.
          HashMap columnProperties = tableContext.getRenderedAttributes();
          columnProperties.put("VALUE", "--");
    }
  
   
  
  }
}
