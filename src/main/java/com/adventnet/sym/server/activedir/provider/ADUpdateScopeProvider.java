package com.adventnet.sym.server.activedir.provider;

import com.adventnet.persistence.DataAccessException;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.List;

/**
 * The domains kept up to date from Active Directory, as the SoM listeners use them: the report module's scope
 * (com.me.dc.reports.core.ADUpdateScopeProvider), with its database failures given as SyMException.
 */
public class ADUpdateScopeProvider {

    private static ADUpdateScopeProvider instance = null;

    public static synchronized ADUpdateScopeProvider getInstance() {
        if (instance == null) {
            instance = new ADUpdateScopeProvider();
        }
        return instance;
    }

    public void addOrUpdateADUpdateScope(String domainName, int updateType, boolean isScheduledUpdateEnabled) throws SyMException {
        try {
            com.me.dc.reports.core.ADUpdateScopeProvider.getInstance().addOrUpdateADUpdateScope(domainName, updateType, isScheduledUpdateEnabled);
        } catch (DataAccessException ex) {
            throw new SyMException(1001, ex);
        }
    }

    public List getDomainNamesFromADUpdateScope(boolean onlyScheduledUpdateEnabled) throws SyMException {
        try {
            return com.me.dc.reports.core.ADUpdateScopeProvider.getInstance().getDomainNamesFromADUpdateScope(onlyScheduledUpdateEnabled);
        } catch (DataAccessException ex) {
            throw new SyMException(1001, ex);
        }
    }
}
