/*
 * Adjusts the displayed value of inventory system detail table cells after the default rendering.
 * Device driver problem codes and remarks become localized working or error text, and failing
 * drivers get a knowledge-base link payload outside exports. The cell's original value, read
 * before those changes, is then mapped from true, false, Degraded or OK to localized labels, and
 * locked-out users get red highlighting in the web view. Any exception leaves the cell showing --.
 */
package com.adventnet.sym.webclient.inventory;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.common.ErrorCodeHandler;
import com.me.devicemanagement.framework.server.util.I18NUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class InventorySystemDetailsTransformer extends DefaultTransformer {

    static String className = InventorySystemDetailsTransformer.class.getName();
    static Logger out = Logger.getLogger(className);

    @Override
    public void renderCell(TransformerContext tableContext) {
        out.log(Level.FINE, "Entered into InventorySystemDetailsTransformer.renderCell()");
        try {
            // The default renderer runs first and fills the rendered attributes that this method
            // then rewrites in place.
            super.renderCell(tableContext);
            ViewContext viewContext = tableContext.getViewContext();
            HttpServletRequest request = viewContext.getRequest();
            // isExport is null for normal page views; when it is present, HTML spans and link
            // payloads are left out so exported values stay plain text.
            String isExport = request.getParameter("isExport");
            HashMap columnProperties = tableContext.getRenderedAttributes();
            String displyColumn = tableContext.getDisplayName();
            String columnalais = tableContext.getPropertyName();
            String renderedVal = "";
            out.log(Level.FINE, "Render Cell For Column : " + displyColumn);
            // val keeps the value as the default renderer left it; later tests use it even after
            // VALUE is replaced, and a null here makes val.equalsIgnoreCase throw, which the catch
            // turns into --.
            String val = (String) columnProperties.get("VALUE");
            if (columnalais.equalsIgnoreCase("InvDeviceDriver.PROBLEM_CODE")) {
                String status = I18N.getMsg("dc.inv.driver.WORKING");
                String fullVal = (String) columnProperties.get("VALUE");
                // Only the string 0 counts as working; any other code, such as 5, gives the
                // not-working label.
                if (!(fullVal.equalsIgnoreCase("0"))) {
                    status = I18N.getMsg("dc.inv.driver.NOT_WORKING");
                }
                columnProperties.put("VALUE", status);
            } else if (columnalais.equalsIgnoreCase("InvDeviceDriver.REMARKS")) {
                String remarks = I18N.getMsg("dc.inv.driver.DEVICE_WORKING_PROPERLY");
                String fullVal = (String) columnProperties.get("VALUE");
                if (!(fullVal.equalsIgnoreCase("0"))) {
                    // Non-zero codes are formatted into the error-code message by
                    // I18NUtil.transformRemarks, using the raw code.
                    remarks = I18NUtil.transformRemarks("dc.inv.driver.ERROR_CODE", fullVal);
                }
                if(isExport == null && !(fullVal.equalsIgnoreCase("0"))) {
                    // The link payload is added only for failing drivers in the web view, with its
                    // URL taken from ErrorCodeHandler for key 14010L.
                    String kbURL = ErrorCodeHandler.getInstance().getKBURL(14010L);
                    JSONObject payload = new JSONObject();
                    JSONObject link = new JSONObject();
                    link.put("url", kbURL);
                    payload.put("link", link);
                    columnProperties.put("PAYLOAD", payload);
                }
                columnProperties.put("VALUE", remarks);
            }
            // These tests use val, so a remarks cell whose original value was 0 matches none of
            // them and keeps the remark set above.
            if (val.equalsIgnoreCase("true")) {
                columnProperties.put("VALUE", I18N.getMsg("dc.common.YES"));
                if (columnalais.equalsIgnoreCase("InvSystemUsers.IS_LOCKOUT")) {
                    columnProperties.put("VALUE", I18N.getMsg("dc.inventory.status.db.Locked"));
                    // fullVal is read after VALUE was set to the locked label, so it holds that
                    // label; the trimmed value is preferred when present, and only one of the two
                    // is wrapped.
                    String trimmedVal = (String) columnProperties.get("TRIMMED_VALUE");
                    String fullVal = (String) columnProperties.get("VALUE");
                    // Highlighting is skipped in the InvSystemUsersDetails view, where the plain
                    // locked label stays.
                    if (trimmedVal != null && !"InvSystemUsersDetails".equals(viewName)) {
                        if(isExport==null){
                            trimmedVal = "<span class=\"bodytextred\" >" + trimmedVal + "</span>";
                        }
                        columnProperties.put("TRIMMED_VALUE", trimmedVal);
                    } else if (fullVal != null && !"InvSystemUsersDetails".equals(viewName)) {
                        if(isExport==null){
                            fullVal = "<span class=\"bodytextred\" >" + fullVal + "</span>";
                        }
                        columnProperties.put("VALUE", fullVal);
                    }

                }
            } else if (val.equalsIgnoreCase("false")) {
                columnProperties.put("VALUE", I18N.getMsg("dc.common.NO"));
            } else if (val.equalsIgnoreCase("Degraded")) {
                columnProperties.put("VALUE", I18N.getMsg("dc.common.DISABLED"));
            } else if (val.equalsIgnoreCase("OK")) {
                columnProperties.put("VALUE", I18N.getMsg("dc.wc.inv.common.Active"));
            }
        } catch (Exception ex) {
            out.log(Level.WARNING, "Inventory Management : Exception occured while rendering cell value for inventory system details view ");
            ex.printStackTrace();
            // The attributes map is fetched again because the one from the try block is out of
            // scope here.
            HashMap columnProperties = tableContext.getRenderedAttributes();
            columnProperties.put("VALUE", "--");
        }
    }
}
