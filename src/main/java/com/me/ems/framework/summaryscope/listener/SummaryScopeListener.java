package com.me.ems.framework.summaryscope.listener;

/**
 * Told of the changes of the summary scopes, through
 * {@link com.me.ems.framework.summaryscope.utils.SummaryScopeUtil#invokeSummaryScopeListeners}.
 */
public interface SummaryScopeListener {

    void scopeAdded(SummaryScopeEvent summaryScopeEvent);

    void scopeModified(SummaryScopeEvent summaryScopeEvent);

    void scopeDeleted(SummaryScopeEvent summaryScopeEvent);

    void invokeSummaryForAllManaged(SummaryScopeEvent summaryScopeEvent);
}
