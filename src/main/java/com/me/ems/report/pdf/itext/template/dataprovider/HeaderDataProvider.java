/*
 * Builds the PDF header model: the customer's logo path, found from the customerID in the PDF
 * meta, and a product link picked by which product check passes.
 */
package com.me.ems.report.pdf.itext.template.dataprovider;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.me.ems.report.pdf.PDFException;
import com.me.ems.report.pdf.PDFViewContext;
import com.me.ems.report.pdf.template.dataprovider.TemplateDataProvider;

import java.util.HashMap;

public class HeaderDataProvider extends TemplateDataProvider {

    public Object fetchModel(PDFViewContext viewContext, HashMap templateConfig) throws PDFException {
        HashMap headerModel = new HashMap();
        HashMap meta = viewContext.getPdfMeta();
        Long customerID = (Long) meta.get("customerID");
        String logoPath = CustomerInfoUtil.getInstance().getLogoPath(customerID);
        String imagePath = "images/login_logo.gif";
        String url = "";

        // The VMP check comes before PMP, so VMP wins if both hold; when neither holds, the
        // default link is used.
        if(CustomerInfoUtil.isVMPProduct())
        {
        	url = "https://www.vendor.example/vulnerability-management/";
        }
        else if(CustomerInfoUtil.isPMPProduct())
        {
        	url = "https://www.vendor.example/patch-management/";
        }
        else
        {
        	url = "https://www.vendor.example/products/desktop-central/";
        }
        
        // The model's imagePath is the logo path returned by CustomerInfoUtil for this customer.
        headerModel.put("imagePath", logoPath);
        headerModel.put("url", url); //No i18n

        return headerModel;
    }
}
