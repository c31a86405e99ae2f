// Stands in for the maker's update manager patch description (a patch's inf.xml): its version and the
// contexts (sub-products) it applies to.
package com.adventnet.tools.update;

import java.util.Hashtable;

public class XmlData {

    private final String patchVersion;
    private final Hashtable<String, String> contextTable;

    public XmlData(String patchVersion, Hashtable<String, String> contextTable) {
        this.patchVersion = patchVersion;
        this.contextTable = contextTable;
    }

    public String getPatchVersion() {
        return patchVersion;
    }

    /** The contexts the patch applies to, by name. */
    public Hashtable getContextTable() {
        return contextTable;
    }
}
