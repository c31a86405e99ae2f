// Stands in for the maker's update manager patch installer, a host program that is not rebuilt: this
// build installs no patches, so none is ever installed already.
package com.adventnet.tools.update.installer;

import java.util.ArrayList;

public class ApplyPatch {

    public ApplyPatch(ArrayList contexts, String installDir, String patchVersion, Object listener, boolean gui, Object extra) {
    }

    public boolean isPatchAlreadyInstalled() {
        return false;
    }
}
