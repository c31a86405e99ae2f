/*
 * Formats cells of the remote-office patch summary table. renderCell first lets the role-checking
 * superclass render the cell. Then, for non-export requests with a non-null count, it turns each
 * positive count into a link: the column name picks a LINK target and a viewType or status that go
 * into a JSON payload together with the branch id, branch name and count. Counts of zero or less
 * are written back as VALUE. checkIfColumnRendererable hides the customer name column unless
 * CustomerInfoUtil reports MSP mode, and otherwise defers to the superclass.
 */
package com.adventnet.sym.webclient.patch;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.webclient.common.transformer.NewViewRolecheckerTransformer;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class ROSummaryTransformer extends NewViewRolecheckerTransformer
  {
    private static final Logger out = Logger.getLogger(ROSummaryTransformer.class.getName());
    public void renderCell(TransformerContext tableContext)
      {
        out.log(Level.FINE,"Entered into ROSummaryTransformer.renderCell()");
        try
          {
            // The superclass renders first, so the LINK, PAYLOAD and VALUE entries put below
            // override or add to its attributes.
            super.renderCell(tableContext);
            
            ViewContext viewContext = tableContext.getViewContext();
            HttpServletRequest request = viewContext.getRequest();
            String columnalais = tableContext.getPropertyName();
            Object data = tableContext.getPropertyValue();
            HashMap columnProperties = tableContext.getRenderedAttributes();
            String isExport = request.getParameter("isExport");
            
            // The presence of isExport, with any value, skips link building, so exported cells
            // keep the superclass rendering.
            if(isExport == null && data != null ){
              // If the value is not an Integer, the cast throws and the catch below logs it,
              // leaving the cell as the superclass rendered it.
              int count =  (int) data;
              if(count > 0){
                String link = "";
                Long branchId = (Long)tableContext.getAssociatedPropertyValue("BranchOfficeDetails.BRANCH_OFFICE_ID");
                String branchName = (String)tableContext.getAssociatedPropertyValue("BranchOfficeDetails.BRANCH_OFFICE_NAME");
                JSONObject payload = new JSONObject();
                // String.valueOf turns a missing branch id into the text "null" rather than
                // failing.
                payload.put("branchId",String.valueOf(branchId));
                payload.put("branchName",branchName);
                payload.put("count",count);
                // The four system-count columns carry a viewType, and the three patch-count
                // columns carry a status and share the patch-details link. An unlisted column
                // still gets a PAYLOAD but no LINK. For example, HEALTHY_COUNT 7 at branch 12
                // gives {branchId:"12", branchName, count:7, viewType:"healthy"}.
                if("ScopePatchReports.TOTAL_SYSTEMS".equals(columnalais)){
                  payload.put("viewType","managed");
                  columnProperties.put("LINK", "remote-office-patch-summary.managed-systems");
                }else if("ScopePatchReports.HIGHLY_VULNERABLE_COUNT".equals(columnalais)){
                  payload.put("viewType","highlyVul");
                  columnProperties.put("LINK", "remote-office-patch-summary.highly-vulnerable");
                }
                else if("ScopePatchReports.MODERATE_VULNERABLE_COUNT".equals(columnalais)){
                  payload.put("viewType","vul");
                  columnProperties.put("LINK", "remote-office-patch-summary.vulnerable-systems");
                }else if("ScopePatchReports.HEALTHY_COUNT".equals(columnalais)){
                  payload.put("viewType","healthy");
                  columnProperties.put("LINK", "remote-office-patch-summary.healthy-systems");
                }else if("ScopePatchReports.APPLICABLE_PATCHES".equals(columnalais)){
                  payload.put("status","applicable");
                  columnProperties.put("LINK", "remote-office-patch-summary.patch-details");
                }else if("ScopePatchReports.MISSING_PATCHES".equals(columnalais)){
                  payload.put("status","missing");
                  columnProperties.put("LINK", "remote-office-patch-summary.patch-details");
                }else if("ScopePatchReports.INSTALLED_PATCHES".equals(columnalais)){
                  payload.put("status","installed");
                  columnProperties.put("LINK", "remote-office-patch-summary.patch-details");
                }
                columnProperties.put("PAYLOAD", payload);
              }else{
                // A count of zero or less is written as a plain VALUE with no link or payload.
                columnProperties.put("VALUE", count);
              }
            }
          }
        catch (Exception ex)
          {
            out.log(Level.SEVERE,"Exception in ROSummaryTransformer",ex);
          }
      }
    @Override
      protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception
      {
        // On non-MSP setups, only the CustomerInfo.CUSTOMER_NAME column is refused; all other
        // columns, and all columns on MSP setups, go to the superclass check.
        String columnalais = tableContext.getPropertyName();
        
        boolean isMsp = CustomerInfoUtil.getInstance().isMSP();
        if(!isMsp && "CustomerInfo.CUSTOMER_NAME".equals(columnalais)){
          return false;
        }
        
        return super.checkIfColumnRendererable(tableContext);
      }
  }
