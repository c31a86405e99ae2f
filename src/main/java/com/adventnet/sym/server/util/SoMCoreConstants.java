package com.adventnet.sym.server.util;

/**
 * Constants of the scope of management core that SchedulerUtil takes on. None of them is used by
 * this program's code, so the interface holds none.
 */
public interface SoMCoreConstants {
}
