/*
 * Fully qualified class names that InventoryFactoryProvider passes to
 * ImplementationFactory.getImplementationClass: three choices for the inventory data poster and
 * two for the summary generator, so the concrete classes are chosen from strings rather than
 * compile-time references.
 */
package com.adventnet.sym.server.inventory.factory;

public class InventoryFactoryConstants {

  public static final String PROBE_SDP_INV_DATA_POST_IMPL = "com.adventnet.sym.server.inventory.summaryserver.probe.SDPInvDataPostImpl";
  public static final String SUMMARY_SDP_INV_DATA_POST_IMPL = "com.adventnet.sym.server.inventory.summaryserver.summary.SDPInvDataPostImpl";
  public static final String STANDALONE_SDP_INV_DATA_POST_IMPL = "com.adventnet.sym.server.inventory.standalone.SDPInvDataPostImpl";
  
  public static final String SUMMARY_INVSUMMARYGENERATOR = "com.adventnet.sym.server.inventory.summaryserver.summary.InvSummaryGenerator";
  public static final String DC_INVSUMMARYGENERATOR = "com.adventnet.sym.server.inventory.InvSummaryGenerator";
  
}
