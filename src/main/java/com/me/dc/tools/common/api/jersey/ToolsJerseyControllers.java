/*
 * Collects the tools module's JAX-RS resource classes and several request filters into one set of
 * classes. The static method builds a new HashSet on each call. It adds the controllers for
 * announcements, chat, RAP, general tools, remote desktop, remote shutdown, system manager, system
 * tools and Wake-on-LAN, along with the filters named alongside them. The class holds no state and
 * cannot be instantiated.
 */
package com.me.dc.tools.common.api.jersey;

import com.me.dc.tools.announcement.api.v1.controller.AnnouncementController;
import com.me.dc.tools.chat.api.filters.ChatAuthorizationFilter;
import com.me.dc.tools.chat.api.v1.controller.ChatController;
import com.me.dc.tools.common.api.filters.RAPAuthorizationFilter;
import com.me.dc.tools.common.api.v1.controller.RAPToolsController;
import com.me.dc.tools.common.api.v1.controller.ToolsController;
import com.me.dc.tools.common.api.v1.controller.ToolsHomepageController;
import com.me.dc.tools.common.api.v1.controller.ToolsWSController;
import com.me.dc.tools.remotecontrol.api.filters.RDSPrivilegedUserFilter;
import com.me.dc.tools.remotecontrol.api.v1.controller.RDSController;
import com.me.dc.tools.shutdown.api.filters.RemoteShutdownAuthorizationFilter;
import com.me.dc.tools.shutdown.api.v1.controller.RemoteShutdownController;
import com.me.dc.tools.systemmanager.api.filters.SystemManagerAuthorizationFilter;
import com.me.dc.tools.systemmanager.api.v1.controller.SystemManagerController;
import com.me.dc.tools.systemtools.api.v1.controller.SystemToolsController;
import com.me.dc.tools.wakeonlan.api.filters.WakeOnLanAuthorizationFilter;
import com.me.dc.tools.wakeonlan.api.v1.controller.WakeOnLanController;

import java.util.HashSet;
import java.util.Set;

public class ToolsJerseyControllers {
	
    /**
     * The private constructor means the class is used only through its static method.
     */
    private ToolsJerseyControllers() {
    	
    }

    /**
     * Returns a fresh mutable set on each call, so a caller that adds or removes classes does not
     * affect later calls. HashSet iteration order carries no meaning, so no registration order can
     * be read from it.
     */
    public static Set<Class<?>> toolsJerseyControllers() {

        final Set<Class<?>> toolsJerseyControllers =  new HashSet<>();
        
        toolsJerseyControllers.add(AnnouncementController.class);
        // Filters sit in the same set as controllers. RAPAuthorizationFilter, for example, is a
        // @Provider request filter name-bound to NotRAPProfessionalEdition, so it applies only to
        // resources marked with that annotation.
        toolsJerseyControllers.add(ChatAuthorizationFilter.class);
        toolsJerseyControllers.add(ChatController.class);
        toolsJerseyControllers.add(RAPAuthorizationFilter.class);
        toolsJerseyControllers.add(RAPToolsController.class);
        toolsJerseyControllers.add(ToolsController.class);
        toolsJerseyControllers.add(ToolsWSController.class);
        toolsJerseyControllers.add(ToolsHomepageController.class);
        toolsJerseyControllers.add(RDSPrivilegedUserFilter.class);
        toolsJerseyControllers.add(RDSController.class);
        toolsJerseyControllers.add(RemoteShutdownAuthorizationFilter.class);
        toolsJerseyControllers.add(RemoteShutdownController.class);
        toolsJerseyControllers.add(SystemManagerAuthorizationFilter.class);
        toolsJerseyControllers.add(SystemManagerController.class);
        toolsJerseyControllers.add(SystemToolsController.class);
        toolsJerseyControllers.add(WakeOnLanAuthorizationFilter.class);
        toolsJerseyControllers.add(WakeOnLanController.class);
        
        return toolsJerseyControllers;
        
    }
}
