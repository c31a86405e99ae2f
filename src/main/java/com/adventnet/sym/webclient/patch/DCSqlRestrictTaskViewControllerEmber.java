package com.adventnet.sym.webclient.patch;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.sym.webclient.common.DCEmberSqlViewController;
import com.adventnet.sym.webclient.common.SYMClientUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * SQL views of tasks in the web console that honour the "own tasks only" setting: a user with
 * RESTRICT_USER_TASKS and without Common_Write sees, through the view's SCRITERIA, only the tasks
 * mapped to him (TaskToUserRel).
 */
public class DCSqlRestrictTaskViewControllerEmber extends DCEmberSqlViewController {

    private static final Logger LOGGER = Logger.getLogger(DCSqlRestrictTaskViewControllerEmber.class.getName());

    @Override
    public String getVariableValue(ViewContext viewCtx, String variableName) {
        String value = super.getVariableValue(viewCtx, variableName);
        if (!"SCRITERIA".equals(variableName)) {
            return value;
        }
        HttpServletRequest request = viewCtx.getRequest();
        try {
            if (request != null && !request.isUserInRole("Common_Write") && request.isUserInRole("RESTRICT_USER_TASKS")) {
                Long userID = SYMClientUtil.getCurrentlyLoggedInUserID(request);
                if (userID != null) {
                    value = value + " and TaskToUserRel.USER_ID = " + userID;
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot restrict the tasks of view " + viewCtx.getUniqueId() + " to the user's own", ex);
        }
        return value;
    }
}
