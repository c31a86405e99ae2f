/*
 * Renders select, update and delete queries into SQL text through RelationalAPI, then masks one
 * registered tag string in that text before it is logged. The tag is shared static state, set once
 * through setEcTag; until then, queries come back unmasked.
 */
package com.me.devicemanagement.framework.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;

/**
 * Helper API to avoid encryption key logging.
 *
 */
public class EncKeyMaskingUtil
{
    private static String ecTag = null;

    public static String getSQLQueryForLogging(SelectQuery query) throws Exception
    {
        final String sqlQuery = RelationalAPI.getInstance().getSelectSQL(query);
        return getStringQueryForLogging(sqlQuery);
    }

    public static String getSQLQueryForLogging(UpdateQuery query) throws Exception
    {
        final String sqlQuery = RelationalAPI.getInstance().getUpdateSQL(query);
        return getStringQueryForLogging(sqlQuery);
    }

    public static String getSQLQueryForLogging(DeleteQuery query) throws Exception
    {
        final String sqlQuery = RelationalAPI.getInstance().getDeleteSQL(query);
        return getStringQueryForLogging(sqlQuery);
    }

    public static String getStringQueryForLogging(String query)
    {
        // Every occurrence of the tag is replaced, so with tag K the text "x=K and y=K" becomes
        // "x=***** and y=*****".
        if (ecTag != null)
        {
            return query.replace(ecTag, "*****");
        }
        return query;
    }

    public static void setEcTag(String tag)
    {
        // Only the first non-null tag sticks and later calls are ignored, while a null argument
        // leaves the slot open for a later tag.
        if (ecTag == null)
        {
            ecTag = tag;
        }
    }
}
