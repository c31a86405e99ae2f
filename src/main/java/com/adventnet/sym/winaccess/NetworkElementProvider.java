package com.adventnet.sym.winaccess;

/**
 * One element of the Windows network as it is browsed (WinAccessProvider.addNEChildren): its name,
 * its path from the domain, its type (the browse rank: network, domain, computer, share, folder,
 * file) and whether it has children to expand.
 */
public class NetworkElementProvider {

    public String name;

    public String path;

    public int type;

    public boolean hasChildren;
}
