/*
 * Builds search suggestions from a numeric column id passed in params. It asks CGUtilApiImpl for
 * that column's values filtered by searchString. Each value is wrapped in a Properties holding
 * dataValue and a 1-based dataId. Any failure, including non-numeric params, is logged and returns
 * null.
 */
package com.adventnet.sym.server.admin;

import com.me.devicemanagement.framework.server.search.SuggestQueryIfc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CriteriaGroupSuggestionQuery implements SuggestQueryIfc {

    private static String className = CriteriaGroupSuggestionQuery.class.getName();
    private static Logger logger = Logger.getLogger(className);

    @Override
    public List getSuggestData(String searchString, String params) {
        try {
            // A null or non-numeric params throws NumberFormatException, which the catch turns
            // into null.
            Long colid = Long.valueOf(params);
            ArrayList colList = new CGUtilApiImpl().getCusQueryList(colid, null, searchString, null, "CHAR");
            Iterator colItr = colList.iterator();
            List dataList = new ArrayList();
            int i = 0;
            while (colItr.hasNext()) {
                Properties dataProperty = new Properties();
                String dataValue = (String) colItr.next();
                dataProperty.put("dataValue", dataValue);   //NO I18N
                // The pre-increment numbers entries 1, 2, 3 in list order. These ids are
                // positions, not database keys.
                dataProperty.put("dataId", ++i);   //NO I18N
                dataList.add(dataProperty);
            }
            return dataList;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while taking Criteria Members list with search string : " + searchString + " and params : " + params, ex);//NO I18N
            return null;
        }
    }
}
