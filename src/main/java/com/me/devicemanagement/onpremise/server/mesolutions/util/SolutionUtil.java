package com.me.devicemanagement.onpremise.server.mesolutions.util;

import com.me.dc.server.factory.DCApiFactoryProvider;

/**
 * The on-premise server's help desk and asset integrations: the shared integration settings of
 * com.adventnet.sym.server.mesolutions.util.SolutionUtil, reached through the implementation the product
 * names (DCApiFactoryProvider), which extends this class.
 */
public abstract class SolutionUtil extends com.adventnet.sym.server.mesolutions.util.SolutionUtil {

    public static SolutionUtil getInstance() {
        return (SolutionUtil) DCApiFactoryProvider.getSolutionUtilAPI();
    }
}
