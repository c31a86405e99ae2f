/*
 * A PDF template whose element is an image loaded from the current customer's logo path.
 */
package com.me.dcop.securitysettings.template;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.lowagie.text.Image;
import com.me.ems.report.pdf.itext.template.PDFiTextTemplate;

public class TitleImageTemplate extends PDFiTextTemplate {

    @Override
    public void init() throws Exception {
        // If Image.getInstance cannot load the path, the exception leaves init and setElement is
        // never called.
        Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
        String productLogoPath = CustomerInfoUtil.getInstance().getLogoPath(customerID);
        Image image = Image.getInstance(productLogoPath);
        this.setElement(image);
    }
}
