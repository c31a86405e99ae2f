package com.me.galderel.server.mesolutions.util.factory;

import com.me.ems.framework.server.factory.ImplementationFactory;

/**
 * Hands out the server-specific part of the help desk integration. The tree holds the standalone
 * server's implementation only, so it is named for every kind of server.
 */
public class SolutionFactoryProvider {

    public static final String STANDALONE_SOLUTION_UTIL_IMPL = "com.me.galderel.server.mesolutions.util.standalone.SolutionUtilStandaloneImpl";

    private static SolutionUtilImplAPI solutionUtilImpl = null;

    public static synchronized SolutionUtilImplAPI getSolutionUtilImplObject() {
        if (solutionUtilImpl == null) {
            solutionUtilImpl = (SolutionUtilImplAPI) ImplementationFactory.getImplementationClass(STANDALONE_SOLUTION_UTIL_IMPL,
                    STANDALONE_SOLUTION_UTIL_IMPL, STANDALONE_SOLUTION_UTIL_IMPL);
        }
        return solutionUtilImpl;
    }
}
