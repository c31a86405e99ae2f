/*
 * Response model returned by PatchesController.getWinFPDetails: a list of version strings, the
 * target system IDs and a map of per-version details keyed by string. Each VersionDetails entry
 * holds patch IDs, a help document URL and a declined-patches flag. All fields stay null, or false
 * for the flag, until a setter runs.
 */
package com.me.dc.patch.api.v1.model.patch;

import java.util.HashMap;
import java.util.List;

public class WinFeatureUpdateDetails {

    private List<String> versions;
    private List<Long> targetSystems;
    /**
     * Keys are strings, each mapped to one VersionDetails entry.
     */
    private HashMap<String, VersionDetails> versionDetails;

    public List<String> getVersions() {
        return versions;
    }

    public void setVersions(List<String> versions) {
        this.versions = versions;
    }

    public List<Long> getTargetSystems() {
        return targetSystems;
    }

    public void setTargetSystems(List<Long> targetSystems) {
        this.targetSystems = targetSystems;
    }

    public HashMap<String, VersionDetails> getVersionDetails() {
        return versionDetails;
    }

    public void setVersionDetails(HashMap<String, VersionDetails> versionDetails) {
        this.versionDetails = versionDetails;
    }

    /**
     * Static nested class, so entries can be built without an outer instance.
     */
    public static class VersionDetails {

        private List<Long> patches;
        private String helpDocURL;
        private boolean hasDeclinedPatches;

        public List<Long> getPatches() {
            return patches;
        }

        public void setPatches(List<Long> patches) {
            this.patches = patches;
        }

        public String getHelpDocURL() {
            return helpDocURL;
        }

        public void setHelpDocURL(String helpDocURL) {
            this.helpDocURL = helpDocURL;
        }

        /**
         * With the JavaBeans "is" prefix for booleans, this getter maps to the property name
         * "hasDeclinedPatches".
         */
        public boolean isHasDeclinedPatches() {
            return hasDeclinedPatches;
        }

        public void setHasDeclinedPatches(boolean hasDeclinedPatches) {
            this.hasDeclinedPatches = hasDeclinedPatches;
        }
    }

}
