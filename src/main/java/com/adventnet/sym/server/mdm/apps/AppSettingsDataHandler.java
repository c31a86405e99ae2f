package com.adventnet.sym.server.mdm.apps;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.QueryConstants;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * The filters that the app views take from their request.
 */
public class AppSettingsDataHandler {

    private static final Logger LOGGER = Logger.getLogger("MDMAppMgmtLogger");

    private static AppSettingsDataHandler handler = null;

    public static synchronized AppSettingsDataHandler getInstance() {
        if (handler == null) {
            handler = new AppSettingsDataHandler();
        }
        return handler;
    }

    /**
     * Narrows the devices of a query over ManagedDevice to the platform of the request's platform
     * parameter (ManagedDevice.PLATFORM_TYPE); a missing parameter, "0" or "all" (any case) leaves
     * the query as it is. The filter is ANDed onto the query's criteria.
     */
    public void setOnViewFilterCriteria(SelectQuery query, HttpServletRequest request, String viewName) {
        String platform = request == null ? null : request.getParameter("platform");
        if (platform == null || platform.equalsIgnoreCase("0") || platform.equalsIgnoreCase("all")) {
            return;
        }
        Criteria platformCriteria = new Criteria(new Column("ManagedDevice", "PLATFORM_TYPE"), Integer.parseInt(platform), QueryConstants.EQUAL);
        Criteria criteria = query.getCriteria();
        query.setCriteria(criteria == null ? platformCriteria : criteria.and(platformCriteria));
        LOGGER.log(Level.FINE, "View {0} filtered on platform {1}", new Object[]{viewName, platform});
    }
}
