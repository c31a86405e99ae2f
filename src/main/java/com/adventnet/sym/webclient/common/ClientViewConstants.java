/*
 * Holds the names of the applicable, missing, installed, latest and supported patch views as
 * shared string constants.
 */
package com.adventnet.sym.webclient.common;

public class ClientViewConstants {
    public static final String APP_PATCH_VIEW_NAME = "ApplicablePatchView";
    public static final String MISS_PATCH_VIEW_NAME = "MissingPatchView";
    public static final String INST_PATCH_VIEW_NAME = "InstalledPatchView";
    public static final String LATEST_PATCH_VIEW_NAME = "LatestPatchesView";
    public static final String ALL_SUPP_PATCH_VIEW_NAME = "SupportedPatchesView";
}
