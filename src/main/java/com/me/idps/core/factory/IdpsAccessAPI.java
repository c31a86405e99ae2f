package com.me.idps.core.factory;

import com.me.idps.core.model.DomainModel;

/**
 * Access to the directory of one kind (IdpsFactoryProvider.getIdpsAccessAPI).
 */
public interface IdpsAccessAPI {

    boolean isADDomainReachable(DomainModel domainModel) throws Exception;

    /** The kind of OAuth sign-in of the directory (IdpsFactoryProvider.getOauthImpl). */
    int getOAuthType();
}
