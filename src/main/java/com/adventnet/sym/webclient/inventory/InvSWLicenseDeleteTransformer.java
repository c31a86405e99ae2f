/*
 * Post-processes the software license table so that the checkbox column is empty in exports.
 * Header and cell rendering both let the parent render first. Each then matches the column by its
 * localized checkbox label and clears VALUE whenever the isExport parameter is present, whatever
 * its value.
 */
package com.adventnet.sym.webclient.inventory;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class InvSWLicenseDeleteTransformer extends InventoryTransformer {

  public static String className = InvSWLicenseDeleteTransformer.class.getName();

  /**
   * Public, static and shared by all instances; receives the warnings logged by renderCell.
   */
  public static Logger out = Logger.getLogger(className);

  public InvSWLicenseDeleteTransformer() {
  }

  public void renderHeader(TransformerContext tableContext) {
    super.renderHeader(tableContext);

    ViewContext viewContext = tableContext.getViewContext();
    HttpServletRequest request = viewContext.getRequest();

    String isExport = request.getParameter("isExport");
    HashMap headerProperties = (HashMap) tableContext.getRenderedAttributes();

    String displayName = tableContext.getDisplayName();

    if (displayName.equals(I18N.getMsg("dc.common.CHECKBOX_COLUMN"))) {

      // Presence alone counts, so an isExport value of "false" still blanks the header.
      if (isExport != null) {
        headerProperties.put("VALUE", "");
      }
    }
  }

  public void renderCell(TransformerContext tableContext) {
    try {
      super.renderCell(tableContext);

      ViewContext viewContext = tableContext.getViewContext();
      HttpServletRequest request = viewContext.getRequest();


      String isExport = request.getParameter("isExport");

      HashMap columnProperties = (HashMap) tableContext.getRenderedAttributes();

      String displyColumn = tableContext.getDisplayName();

      // Each cell needs both the license details id and the software id. If either associated
      // value is missing, toString throws and the catch block shows "--" for that cell.
      tableContext.getAssociatedPropertyValue("InvSWLicenseDetails.LICENSE_DETAILS_ID").toString();
      tableContext.getAssociatedPropertyValue("InvSW.SOFTWARE_ID").toString();


      if ((I18N.getMsg("dc.common.CHECKBOX_COLUMN")).equals(displyColumn)) {

        if (isExport != null) {
          columnProperties.put("VALUE", "");
        }
      }
    } catch (Exception ex) {
      out.log(Level.WARNING, "Inventory Management : Exception occured while rendering cell value for inventory softwares view ", ex);
      HashMap columnProperties = (HashMap) tableContext.getRenderedAttributes();
      // Replaces any value the parent set, for every column and not only the checkbox column.
      columnProperties.put("VALUE", "--");
    }
  }
}
