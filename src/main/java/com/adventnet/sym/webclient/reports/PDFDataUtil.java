package com.adventnet.sym.webclient.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * What a report's PDF is made of: the view a tool (report view id) stands for, in ViewParams.
 */
public class PDFDataUtil {

    private static Logger out = Logger.getLogger("PDFLogger");

    private PDFDataUtil() {
    }

    /** The view of the report: VIEW_NAME and TITLE (the title's message key) of ViewParams; empty when no view has the id. */
    public static Hashtable getViewDetails(int viewID) {
        Hashtable details = new Hashtable();
        try {
            DataObject viewDO = SyMUtil.getPersistence().get("ViewParams", new Criteria(Column.getColumn("ViewParams", "VIEW_ID"), viewID, QueryConstants.EQUAL));
            if (!viewDO.isEmpty()) {
                Object viewName = viewDO.getFirstValue("ViewParams", "VIEW_NAME");
                Object title = viewDO.getFirstValue("ViewParams", "TITLE");
                details.put("VIEW_NAME", viewName);
                if (title != null) {
                    details.put("TITLE", title);
                }
            }
        } catch (Exception ex) {
            out.log(Level.WARNING, "The view of report " + viewID + " cannot be read", ex);
        }
        return details;
    }

    /** The name of the report's file (without extension): its view's name, else "Report-" and the id. */
    public static String getDesignFileName(int viewID) {
        Object viewName = getViewDetails(viewID).get("VIEW_NAME");
        return viewName != null ? String.valueOf(viewName) : "Report-" + viewID;
    }
}
