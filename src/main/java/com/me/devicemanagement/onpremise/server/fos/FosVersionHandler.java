/*
 * Gives the framework's version check the product version and build number from the product
 * properties, and reports every database version as compatible.
 */
package com.me.devicemanagement.onpremise.server.fos;

import com.adventnet.mfw.VersionHandler;
import com.me.devicemanagement.framework.server.util.SyMUtil;

public class FosVersionHandler implements VersionHandler {

    @Override
    public String getCurrentVersion() {
        return SyMUtil.getProductProperty("productversion");
    }

    @Override
    public boolean isCompatible(String dbVersion) {
        return true;
    }

    @Override
    public long getCurrentBuildNumber() {
        // A missing or non-numeric buildnumber makes this throw NumberFormatException.
        return new Long(SyMUtil.getProductProperty("buildnumber"));
    }

}
