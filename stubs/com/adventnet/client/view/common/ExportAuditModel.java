// Stand-in for the maker's view framework: what an export of a view audits.
package com.adventnet.client.view.common;

import com.adventnet.client.view.web.ViewContext;

public class ExportAuditModel {

    private final ViewContext viewContext;

    public ExportAuditModel(ViewContext viewContext) {
        this.viewContext = viewContext;
    }

    public ViewContext getViewContext() {
        return viewContext;
    }
}
