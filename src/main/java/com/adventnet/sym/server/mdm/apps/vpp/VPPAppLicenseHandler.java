package com.adventnet.sym.server.mdm.apps.vpp;

/**
 * The app license handling of the VPP apps, original (V1) API; VPPV2AppLicenseHandler is the V2
 * form. No member of it is called in this program.
 */
public class VPPAppLicenseHandler {
}
