package com.adventnet.sym.server.mesolutions.util;

import com.me.dc.server.factory.DCApiFactoryProvider;

/**
 * The product's entry to its help desk and asset integrations: the SolutionUtilAPI implementation
 * that the product names (DC_SOLUTION_UTIL_CLASS_NAME), made and initialised by DCApiFactoryProvider.
 */
public class SolutionUtil {

    public static SolutionUtilAPI getInstance() {
        return DCApiFactoryProvider.getSolutionUtilAPI();
    }

    /** Drops the implementation, so the next getInstance makes it again from the stored settings. */
    public static synchronized void reInitializeObject() {
        DCApiFactoryProvider.solutionUtilAPI = null;
    }
}
