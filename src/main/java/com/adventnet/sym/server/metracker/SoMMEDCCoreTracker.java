package com.adventnet.sym.server.metracker;

/**
 * The scope-of-management part of the core tracker keys. MEDCCoreTracker and every tracker that
 * implements it inherit from here; no key of this part is read by the trackers in this tree, so
 * it declares none.
 */
public interface SoMMEDCCoreTracker {
}
