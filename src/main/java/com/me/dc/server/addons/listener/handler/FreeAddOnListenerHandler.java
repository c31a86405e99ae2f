/*
 * Keeps a registry of listeners that are told when computers change, and calls each registered
 * listener in turn with the affected resource IDs when invokeFreeAddOnListeners runs.
 */
package com.me.dc.server.addons.listener.handler;

import com.me.dc.server.addons.listener.FreeAddOnsComputerListener;

import java.util.ArrayList;
import java.util.ListIterator;

public class FreeAddOnListenerHandler {

    /**
     * Static, so every handler instance shares one list; duplicates are kept, so a listener added
     * twice is called twice.
     */
    private static ArrayList<FreeAddOnsComputerListener> addOnsComputerListeners = new ArrayList<>();

    public void addFreeAddOnListener(FreeAddOnsComputerListener addOnsComputerListener) {
        addOnsComputerListeners.add(addOnsComputerListener);
    }

    public void removeFreeAddOnListener(FreeAddOnsComputerListener addOnsComputerListener) {
        addOnsComputerListeners.remove(addOnsComputerListener);
    }

    public void invokeFreeAddOnListeners(Long[] resourceIDs) {
        ListIterator listIterator = addOnsComputerListeners.listIterator();
        while (listIterator.hasNext()) {
            FreeAddOnsComputerListener addOnsComputerListener = (FreeAddOnsComputerListener) listIterator.next();
            addOnsComputerListener.computersModified(resourceIDs);
        }
    }
}
