package com.me.idps.core.factory;

import com.adventnet.sym.winaccess.ADAccessProvider;

/**
 * The directory access of each directory kind. Active Directory (2) is reached through the server's AD access
 * provider, whose answer on the domain's controller decides; no other kind is known here.
 */
public class IdpsFactoryProvider {

    public static final int ACTIVE_DIRECTORY = 2;

    public static IdpsAccessAPI getIdpsAccessAPI(int directoryType) {
        if (directoryType != ACTIVE_DIRECTORY) {
            throw new IllegalArgumentException("No directory access for the kind " + directoryType);
        }
        return domainModel -> domainModel != null
                && Boolean.parseBoolean(ADAccessProvider.getInstance().getDCStatus(domainModel.getName()).getProperty("status"));
    }
}
