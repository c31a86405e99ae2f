package com.me.dc.server.addons.listener;

/**
 * Told when the set of computers covered by the free edition of an add-on changes.
 */
public interface FreeAddOnsComputerListener {

    void computersModified(Long[] resourceIds);
}
