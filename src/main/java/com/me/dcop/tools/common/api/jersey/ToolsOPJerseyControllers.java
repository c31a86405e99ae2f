/*
 * Gathers the JAX-RS resource classes of the on-premise tools features into one set, so a Jersey
 * application setup can take them as a group. The class is a static holder. Its private
 * constructor blocks instances, and its one static method builds a new HashSet on each call. A
 * caller may therefore change the returned set without affecting later calls, and iteration order
 * is not kept.
 */
package com.me.dcop.tools.common.api.jersey;

import com.me.dcop.tools.common.api.v1.controller.RAPAddonController;
import com.me.dcop.tools.common.api.v1.controller.RAPToolsOnPremiseController;
import com.me.dcop.tools.common.api.v1.controller.ToolsOnPremiseController;
import com.me.dcop.tools.remotecontrol.api.v1.controller.RDSOnPremiseController;
import com.me.dcop.tools.systemmanager.api.v1.controller.CommandPromptController;
import com.me.dcop.tools.systemmanager.api.v1.controller.EventviewerController;
import com.me.dcop.tools.systemmanager.api.v1.controller.FileManagerController;
import com.me.dcop.tools.systemmanager.api.v1.controller.GroupsController;
import com.me.dcop.tools.systemmanager.api.v1.controller.RegistryController;
import com.me.dcop.tools.systemmanager.api.v1.controller.ServicesController;
import com.me.dcop.tools.systemmanager.api.v1.controller.SharesController;
import com.me.dcop.tools.systemmanager.api.v1.controller.SystemManagerOnPremiseController;
import com.me.dcop.tools.systemmanager.api.v1.controller.TaskManagerController;

import java.util.HashSet;
import java.util.Set;

/**
 * Collects the Jersey controller classes of the Tools on-Premise features.
 */
public class ToolsOPJerseyControllers {
	
	/**
	 * Private, so the class is reached only through its static method.
	 */
	private ToolsOPJerseyControllers() {
	}
	
	/**
	 * Returns a fresh set on every call; adding the same class twice would still leave a single
	 * entry.
	 */
	public static Set<Class<?>> toolsJerseyControllers(){
		Set<Class<?>> controllerSet = new HashSet<>();
		controllerSet.add(RAPToolsOnPremiseController.class);
		controllerSet.add(RAPAddonController.class);
		controllerSet.add(ToolsOnPremiseController.class);
		controllerSet.add(RDSOnPremiseController.class);
		controllerSet.add(SystemManagerOnPremiseController.class);

		// Per-feature system manager controllers, listed after the top-level product controllers
		// above.
		controllerSet.add(CommandPromptController.class);
		controllerSet.add(EventviewerController.class);
		controllerSet.add(FileManagerController.class);
		controllerSet.add(GroupsController.class);
		controllerSet.add(RegistryController.class);
		controllerSet.add(ServicesController.class);
		controllerSet.add(SharesController.class);
		controllerSet.add(TaskManagerController.class);

		return controllerSet;
	}
	
}
