package com.me.idps.core.factory;

import com.me.idps.core.model.DomainModel;

/**
 * Access to the directory of one kind (IdpsFactoryProvider.getIdpsAccessAPI).
 */
public interface IdpsAccessAPI {

    boolean isADDomainReachable(DomainModel domainModel) throws Exception;
}
