/*
 * Abstract base for request processors that adds nothing to GoogleMgmtInterface.
 */
package com.me.mdm.googlemgmt;

import com.me.mdm.googlemgmt.Interface.GoogleMgmtInterface;

public abstract class BaseMgmtRequestProcessor implements GoogleMgmtInterface {

}
