/*
 * Contract for checking a setting and copying a package file, optionally zipped, into a folder.
 */
package com.me.uems.patch_mgmt.redhat_settings.factory;

public interface RedhatSettingsAPI {
    public boolean isSettingEnabled();
    public boolean copyToInternetServerUpdateDBFolder(String fileName, String packageName, boolean zip) throws Exception;
}
