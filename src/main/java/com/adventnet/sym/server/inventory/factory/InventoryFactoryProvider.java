/*
 * Returns the inventory poster and the summary generator by handing the class-name constants to
 * ImplementationFactory and casting its result to the expected type, so callers never name a
 * concrete class.
 */
package com.adventnet.sym.server.inventory.factory;

import com.adventnet.sym.server.inventory.InvSummaryGenerator;
import com.me.ems.framework.server.factory.ImplementationFactory;

public class InventoryFactoryProvider {
    public static ISDPInvDataPost getSDPInvDataPostObject() {
        // The standalone name fills the first, fourth and fifth of the five positions, so only the
        // second (probe) and third (summary) positions select a different class; a returned object
        // of another type fails the cast with ClassCastException.
        return (ISDPInvDataPost) ImplementationFactory.getImplementationClass(InventoryFactoryConstants.STANDALONE_SDP_INV_DATA_POST_IMPL, InventoryFactoryConstants.PROBE_SDP_INV_DATA_POST_IMPL, InventoryFactoryConstants.SUMMARY_SDP_INV_DATA_POST_IMPL, InventoryFactoryConstants.STANDALONE_SDP_INV_DATA_POST_IMPL, InventoryFactoryConstants.STANDALONE_SDP_INV_DATA_POST_IMPL);
    }
    
    public static InvSummaryGenerator getAPIForSummaryGeneration() {
        // The first two of the three names are both the DC generator, so only the third position
        // yields the summary implementation.
        return (InvSummaryGenerator) ImplementationFactory.getImplementationClass(InventoryFactoryConstants.DC_INVSUMMARYGENERATOR, InventoryFactoryConstants.DC_INVSUMMARYGENERATOR, InventoryFactoryConstants.SUMMARY_INVSUMMARYGENERATOR); 
    }
}
