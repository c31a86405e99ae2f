/*
 * A PDF template that adds no behaviour of its own: render passes the model straight to its
 * parent.
 */
package com.me.dcop.securitysettings.template;

import com.me.ems.report.pdf.itext.template.PDFiTextTemplate;

public class CopyRightTemplate extends PDFiTextTemplate {
    
    @Override
    public void render(Object model) throws Exception {
        super.render(model);
    }
}
