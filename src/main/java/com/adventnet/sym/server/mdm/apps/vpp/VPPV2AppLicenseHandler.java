/*
 * Subclasses VPPAppLicenseHandler without adding or overriding anything.
 */
package com.adventnet.sym.server.mdm.apps.vpp;

public class VPPV2AppLicenseHandler extends VPPAppLicenseHandler {

}
