// Stand-in for the maker's view framework: how exports of views are masked and protected.
package com.adventnet.client.view.common;

import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.Properties;

public class ExportUtils {

    /** Column alias to redact type (for example MASK) of the view's PIIRedactConfig rows. */
    public static Properties getExportMaskingConfig(DataObject viewConfiguration) throws Exception {
        Properties config = new Properties();
        String viewName = (String) viewConfiguration.getFirstValue("ViewConfiguration", "VIEWNAME");
        SelectQuery query = new SelectQueryImpl(Table.getTable("PIIRedactConfig"));
        query.addSelectColumn(Column.getColumn("PIIRedactConfig", "*"));
        query.setCriteria(new Criteria(Column.getColumn("PIIRedactConfig", "VIEWNAME"), WebViewAPI.getViewNameNo(viewName), QueryConstants.EQUAL));
        DataObject rows = DataAccess.get(query);
        Iterator it = rows.getRows("PIIRedactConfig");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            config.setProperty((String) row.get("COLUMNALIAS"), String.valueOf(row.get("REDACT_TYPE")));
        }
        return config;
    }

    /** Exports are written without a password here: no export password is set up. */
    public static boolean isExportPasswordProtected() {
        return false;
    }
}
