package com.me.devicemanagement.framework.server.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.util.UrlReplacementUtil;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The knowledge-base article of a product error code (table ErrorCode: ERROR_ID, KB_URL,
 * SHORT_DESC).
 */
public class ErrorCodeHandler {

    private static final Logger LOGGER = Logger.getLogger(ErrorCodeHandler.class.getName());
    private static final ErrorCodeHandler INSTANCE = new ErrorCodeHandler();
    /** What getKBURL gives when the code has no article. */
    public static final String NO_URL = "--";

    public static ErrorCodeHandler getInstance() {
        return INSTANCE;
    }

    public String getKBURL(int errorCode) {
        return getKBURL((long) errorCode);
    }

    /**
     * The article's URL, its placeholders filled and the tracking code appended
     * (UrlReplacementUtil); "--" when the code has none or it cannot be read.
     */
    public String getKBURL(long errorCode) {
        try {
            DataObject dobj = SyMUtil.getPersistence().get("ErrorCode", new Criteria(Column.getColumn("ErrorCode", "ERROR_ID"), errorCode, QueryConstants.EQUAL));
            Object url = dobj == null || dobj.isEmpty() ? null : dobj.getFirstValue("ErrorCode", "KB_URL");
            if (url != null && !url.toString().trim().isEmpty()) {
                return UrlReplacementUtil.replaceUrlAndAppendTrackCode(url.toString().trim());
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot read the article of error code " + errorCode, ex);
        }
        return NO_URL;
    }

    /** The code's short description; null when none is kept. */
    public String getShortDescription(long errorCode) {
        try {
            DataObject dobj = SyMUtil.getPersistence().get("ErrorCode", new Criteria(Column.getColumn("ErrorCode", "ERROR_ID"), errorCode, QueryConstants.EQUAL));
            return dobj == null || dobj.isEmpty() ? null : (String) dobj.getFirstValue("ErrorCode", "SHORT_DESC");
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot read the description of error code " + errorCode, ex);
            return null;
        }
    }
}
