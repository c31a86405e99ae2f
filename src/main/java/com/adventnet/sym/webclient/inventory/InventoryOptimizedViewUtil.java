/*
 * Looks up view IDs and names in the ViewParams table and manages a per-view optimized flag,
 * stored as an inventory parameter keyed OPTIMIZED_VIEW_ plus the view ID. isOptimized reads the
 * flag from a cache first. On a miss it reads the parameter store and fills the cache while
 * holding a shared lock. switchFlow resolves the view name and rewrites the stored flag only when
 * a parameter already exists for that view. It then removes the cache entry under the same lock,
 * so the next isOptimized call reloads the new value. Outcomes are reported as status and remarks
 * entries in the caller's Hashtable.
 */
package com.adventnet.sym.webclient.inventory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.inventory.InvDBUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InventoryOptimizedViewUtil {
    

    private static String classname  = InventoryOptimizedViewUtil.class.getName();

    private static Logger logger = Logger.getLogger(classname);
    
    private static final String OPTIMIZED_VIEW_STR = "OPTIMIZED_VIEW_";
    
    private static final String WILL_BE_REMOVED = "will be removed";

    private static final Object OPTIMIZED_CACHE_LOCK = new Object();
    
    /***Getting View ID for respective view names**/
    public Integer getViewID(String viewName) throws Exception {
        // Stays 0 rather than null when no row matches the name; lookup exceptions propagate to
        // the caller.
        Integer viewID = 0;
        Criteria viewCriteria = new Criteria(new Column("ViewParams", "VIEW_NAME"), viewName, QueryConstants.EQUAL);
        DataObject viewDO = SyMUtil.getPersistence().get("ViewParams", viewCriteria);
        if (viewDO != null && !viewDO.isEmpty()) {
            Row viewRow = viewDO.getFirstRow("ViewParams");
            viewID = (Integer) viewRow.get("VIEW_ID");

        }
        return viewID;
    }
    /***Getting View Name for respective View ID**/
    public String getViewName(String viewID) {
        // Null means no row matched or the lookup threw; switchFlow treats null as a missing view.
        String viewName = null;
        try {
            Criteria viewCriteria = new Criteria(Column.getColumn("ViewParams", "VIEW_ID"), viewID, QueryConstants.EQUAL);
            DataObject viewDO = SyMUtil.getPersistence().get("ViewParams", viewCriteria);
            if (viewDO != null && !viewDO.isEmpty()) {
                Row viewRow = viewDO.getFirstRow("ViewParams");
                viewName = (String) viewRow.get("VIEW_NAME");
            }
        
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred when getting viewName from ViewID : {0}", ex);
        }
        return viewName;
    }

    public boolean isOptimized(int viewID) {

        // For view 42 this gives OPTIMIZED_VIEW_42, the key used for both the parameter store and
        // the cache.
        String optimizedViewID =  OPTIMIZED_VIEW_STR + viewID;

        boolean isOptimized = false;

        Boolean cacheValue = (Boolean) ApiFactoryProvider.getCacheAccessAPI().getCache(optimizedViewID, 2);
        if (cacheValue != null) {
          return cacheValue;
        }

        // Filling the cache and switchFlow's cache removal take this same lock, so a fill and a
        // removal never run at the same time.
        synchronized (OPTIMIZED_CACHE_LOCK) {
            String value = InvDBUtil.getInvParameter(optimizedViewID);
            if (value != null) {
                // A missing parameter and any value other than exactly "true" both give false, and
                // that false is cached as well.
                isOptimized = value.equals("true");
            }

            try {
                ApiFactoryProvider.getCacheAccessAPI().putCache(optimizedViewID, isOptimized, 2);
                logger.log(Level.INFO, "Param {0} is added to cache", optimizedViewID);
            } catch (Exception ex) {
                // A failed put still returns the value just read; the next call simply reads the
                // parameter again.
                logger.log(Level.SEVERE, "Failed to add to cache : {0}", ex);
            }
        }
        return isOptimized;
    }
    
       public Hashtable switchFlow(String viewIDStr, String isOptimizedStr, Hashtable hashtable) {

        String paramKey = OPTIMIZED_VIEW_STR;
        // Looked up before the null checks below, so this query runs even when arguments are
        // missing.
        String viewName = getViewName(viewIDStr);

        if (viewIDStr != null && isOptimizedStr != null && viewName != null) {

            // Any string other than a case-insensitive "true" parses as false, so an unrecognised
            // value returns the view to normal flow.
            boolean isOptimized = Boolean.parseBoolean(isOptimizedStr);
            paramKey = paramKey + viewIDStr;
            
            
            String paramValue = InvDBUtil.getInvParameter(paramKey);

            // Only views that already have an OPTIMIZED_VIEW_ parameter can be switched; this
            // method never creates one.
            if (paramValue != null) {

                if (isOptimized) {
                    InvDBUtil.updateInvParameter(paramKey, String.valueOf(Boolean.TRUE));
                    hashtable.put("status", "success");
                    hashtable.put("remarks", "The view " + viewName + " is now optimized");
                } else {
                    InvDBUtil.updateInvParameter(paramKey, String.valueOf(Boolean.FALSE));
                    hashtable.put("status", "success");
                    hashtable.put("remarks", "The view " + viewName + " has returned to normal flow.");
                }

                try {
                    logger.log(Level.INFO, "Switched flow successfully [VIEW_ID : {0} | VIEW_NAME : {1} | CACHE_KEY : {2} | CACHE_STATUS : {3}]", new Object[]{viewIDStr, viewName, paramKey, WILL_BE_REMOVED});
                    // Removing the key makes the next isOptimized call miss the cache and reread
                    // the updated parameter.
                    synchronized (OPTIMIZED_CACHE_LOCK) {
                        ApiFactoryProvider.getCacheAccessAPI().removeCache(paramKey);
                    }
                    logger.log(Level.INFO, "Cache cleared for key : {0}.", paramKey);
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Failed to remove from cache : {0}", paramKey);
                    // Replaces the success status set above, although the stored parameter has
                    // already been changed.
                    hashtable.put("status", "failure");
                    hashtable.put("remarks", "Failed to remove from cache");
                }
            } else {
                hashtable.put("status", "failure");
                hashtable.put("remarks", "The view " + viewName + " does not support switching flow.");
                logger.log(Level.WARNING, "The requested view {0} does not support switching flow.", new Object[]{viewName});
            }
        } else {

            // In this branch with both arguments present, viewName must be null, so the inner
            // check always holds.
            if (viewIDStr != null && isOptimizedStr != null) {
                if (viewName == null) {
                    hashtable.put("status", "failure");
                    hashtable.put("remarks", "The requested view does not exist.");
                    logger.log(Level.WARNING, "The requested view does not exists, kindly provide correct viewID");
                }
            } else {
                // Reached when the view ID or the requested flag is null.
                hashtable.put("status", "failure");
                hashtable.put("remarks", I18N.getMsg("dc.admin.rebranding.insufficient_data"));
                logger.log(Level.WARNING, "Insufficient data, one or more of required field(s) missing. Please try again..");
            }
        }
        // Returns the same Hashtable the caller passed in, now holding status and remarks.
        return hashtable;
    }
}
