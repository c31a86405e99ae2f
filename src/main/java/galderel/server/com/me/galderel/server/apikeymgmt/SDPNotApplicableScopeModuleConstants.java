/*
 * Pairs each product code string with a set of module names, which notApplicableScopeModules
 * returns as a map. The codes and sets are public static fields, so the map and its callers share
 * them.
 */
package galderel.server.com.me.galderel.server.apikeymgmt;

import com.me.ems.onpremise.apikeymgmt.api.v1.model.NotApplicableScopeModuleConstants;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class SDPNotApplicableScopeModuleConstants implements NotApplicableScopeModuleConstants {

    public static String RAPProductCode = "RAP";
    public static String PMPProductCode = "PMP";

    public static String ACPProductCode = "ACP";
    public static String DCPProductCode = "DCP";
    public static String VMPProductCode = "VMP";

    public static HashSet<String> RAP = new HashSet<>() {{
        add("SWDeployment");
        add("Inventory");
        add("Configurations");
    }};

    /**
     * Holds the RAP names plus RemoteControl.
     */
    public static HashSet<String> PMP = new HashSet<>() {{
        add("SWDeployment");
        add("Inventory");
        add("Configurations");
        add("RemoteControl");
    }};


    @Override
    public Map<String, HashSet<String>> notApplicableScopeModules() {
        // Each call builds a new map, but its values are the static sets themselves, so changing a
        // returned set changes RAP or PMP for every later caller.
        return new HashMap<>() {{
            put(RAPProductCode, RAP);
            put(PMPProductCode, PMP);

            // ACP, DCP and VMP point to the same PMP set instance, so all four codes share one set
            // of four names.
            put(ACPProductCode, PMP);
            put(DCPProductCode, PMP);
            put(VMPProductCode, PMP);
        }};
    }
}
