package com.adventnet.sym.server.admin;

/**
 * The scope of management as the core modules see it; the product's {@link SoMHandler} is it.
 */
public abstract class SoMCoreHandler {

    public static SoMCoreHandler getInstance() {
        return SoMHandler.getInstance();
    }

    /** Whether the customer's managed domain of that name is an Active Directory domain. */
    public abstract boolean isADDomain(String domainName, Long customerID);
}
