package com.me.uems.dashboard.core.handler;

import com.me.uems.dashboard.api.v1.model.helpermodel.DashCardBean;

import java.io.InputStream;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hooks a module attaches to one dashboard: hiding cards, removing cards and moving or resizing
 * them. The handler of each dashboard is named in dashboard-handlers.properties beside this class.
 */
public interface DashboardHandler {

    String HANDLERS_FILE = "dashboard-handlers.properties"; //No I18N

    /**
     * A new instance of the handler named for the dashboard, or null when the dashboard has none
     * or the handler cannot be created.
     */
    static DashboardHandler getImplClass(String dashboardName) {
        Logger logger = Logger.getLogger(DashboardHandler.class.getName());
        try (InputStream in = DashboardHandler.class.getResourceAsStream(HANDLERS_FILE)) {
            Properties handlers = new Properties();
            if (in != null) {
                handlers.load(in);
            }
            String className = dashboardName == null ? null : handlers.getProperty(dashboardName);
            if (className == null || className.trim().isEmpty()) {
                return null;
            }
            return (DashboardHandler) Class.forName(className.trim()).getDeclaredConstructor().newInstance();
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Cannot create the dashboard handler for " + dashboardName, ex);
            return null;
        }
    }

    /** True when the card must not be formed on this dashboard. */
    default boolean skipHiddenCardFormation(Long cardId) {
        return false;
    }

    /** Removes, in place, the cards the current user must not see. */
    default void filterCardBeans(List<DashCardBean> cardBeans, String dashboardName) {
    }

    /** Changes the position, size or data of one card. */
    default void customizeCardBean(String dashboardName, DashCardBean cardBean) {
    }
}
