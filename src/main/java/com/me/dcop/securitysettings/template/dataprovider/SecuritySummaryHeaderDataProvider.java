package com.me.dcop.securitysettings.template.dataprovider;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.me.ems.report.pdf.PDFException;
import com.me.ems.report.pdf.PDFViewContext;
import com.me.ems.report.pdf.template.dataprovider.TemplateDataProvider;

import java.util.HashMap;

/**
 * Supplies only the logo path for the page header. The customer comes from the PDF meta, not the
 * current context. "customerID" must be a Long or absent.
 */
public class SecuritySummaryHeaderDataProvider extends TemplateDataProvider {

    @Override
    public Object fetchModel(PDFViewContext viewContext, HashMap templateConfig) throws PDFException {
        HashMap headerModel = new HashMap();
        HashMap meta = viewContext.getPdfMeta();
        Long customerID = (Long) meta.get("customerID");
        String productLogoPath = CustomerInfoUtil.getInstance().getLogoPath(customerID);
        headerModel.put("imgPath",productLogoPath);
        return headerModel;
    }

}
