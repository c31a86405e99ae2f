/*
 * An optional holder for old and new license objects whose defaults store nothing: each getter
 * returns null and each setter discards its argument until an implementer overrides them.
 */
package com.me.devicemanagement.framework.license.core;

import com.me.devicemanagement.framework.server.license.License;

public interface LicenseHolder
{
    default License getOldLicenseObject() {
        return null;
    }
    
     default void setOldLicenseObject(License oldLicenseObject) {
    }
    
    default License getNewLicenseObject() {
        return null;
    }
    
    default void setNewLicenseObject(License newLicenseObject) {
    }
}
