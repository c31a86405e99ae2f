/*
 * Implements RedhatSettingsAPI by passing both calls, with their arguments unchanged, to the
 * RedHatPatchUtil singleton, and returns its results or lets any exception from the copy
 * propagate.
 */
package com.me.uems.patch_mgmt.redhat_settings.onpremise.factory;

import com.me.uems.patch_mgmt.redhat_settings.factory.RedhatSettingsAPI;
import com.me.uems.patch_mgmt.redhat_settings.onpremise.util.RedHatPatchUtil;

public class RedhatSettingsAPIImpl implements RedhatSettingsAPI {
	@Override
	public boolean isSettingEnabled() {
		return RedHatPatchUtil.getInstance().isSettingEnabled();
	}

	@Override
	public boolean copyToInternetServerUpdateDBFolder(String sourcePath, String destinationPath, boolean isFile) throws Exception {
		return RedHatPatchUtil.getInstance().copyToInternetServerUpdateDBFolder(sourcePath, destinationPath, isFile);
	}
}
