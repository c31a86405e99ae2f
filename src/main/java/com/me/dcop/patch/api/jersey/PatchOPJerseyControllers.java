/*
 * Gathers the patch management JAX-RS controller classes into one set and returns it from a single
 * static method. Each call builds a new set of eleven classes, so one caller changing it does not
 * affect another. The class cannot be instantiated.
 */
package com.me.dcop.patch.api.jersey;

import com.me.dcop.patch.api.v1.controller.PatchDownloadController;
import com.me.dcop.patch.api.v1.controller.PatchInternalController;
import com.me.dcop.patch.api.v1.controller.PatchSettingsController;
import com.me.dcop.patch.api.v1.controller.PatchesController;
import com.me.uems.patch_mgmt.cleanup_settings.onpremise.download_window.api.v1.controller.DownloadWindowController;
import com.me.uems.patch_mgmt.deployment.manual_deployment.onpremise.api.v1.controller.ManualDeploymentController;
import com.me.uems.patch_mgmt.downloads.onpremise.offlinemeta.api.v1.controller.LinuxOfflineMetaController;
import com.me.uems.patch_mgmt.patch_database_settings.onpremise.api.v1.controller.PatchDatabaseSettingsController;
import com.me.uems.patch_mgmt.redhat_settings.onpremise.api.v1.controller.RedhatSettingsController;
import com.me.uems.patch_mgmt.suse_settings.onpremise.api.v1.controller.SuseNominationController;
import com.me.uems.patch_mgmt.sync.onpremise.api.v1.controller.PatchSyncController;

import java.util.HashSet;
import java.util.Set;

public class PatchOPJerseyControllers {

	/**
	 * A private constructor keeps the static method as the only way in.
	 */
	private PatchOPJerseyControllers() {
	}

	public static Set<Class<?>> patchJerseyControllers() {

		// A HashSet keeps no order, so the order of the adds below means nothing, and adding a
		// class twice leaves a single entry.
		Set<Class<?>> hashSet = new HashSet<Class<?>>();

		hashSet.add(PatchDownloadController.class);
		hashSet.add(PatchInternalController.class);
		hashSet.add(PatchSettingsController.class);
		hashSet.add(PatchesController.class);
		hashSet.add(RedhatSettingsController.class);
		hashSet.add(SuseNominationController.class);
		hashSet.add(LinuxOfflineMetaController.class);
		hashSet.add(PatchDatabaseSettingsController.class);
		hashSet.add(ManualDeploymentController.class);
		hashSet.add(PatchSyncController.class);
		hashSet.add(DownloadWindowController.class);

		return hashSet;
	}
}
