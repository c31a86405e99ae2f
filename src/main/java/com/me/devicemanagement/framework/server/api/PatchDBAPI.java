package com.me.devicemanagement.framework.server.api;

/**
 * The product's patch database, as the framework's callers reach it.
 */
public interface PatchDBAPI {

    /** Brings the patch and vulnerability definitions up to date now (a sync with the update server). */
    void updateDBSync();

    /** Limits the view of the distribution servers' domain exceptions (DSDomainExceptionList) to what the user may see. */
    void setDomainExceptionListViewCriteria(com.adventnet.ds.query.SelectQuery selectQuery, com.adventnet.client.view.web.ViewContext viewCtx);
}
