package com.me.devicemanagement.framework.server.api;

import java.util.Map;

/**
 * Tracks how an evaluating (trial) customer uses the product's modules, and gives the evaluation details
 * shown to it.
 */
public interface EvaluatorAPI {

    /** Counts one use of the module's feature, kept only while the server runs on a trial licence. */
    void addOrIncrementClickCountForTrialUsers(String moduleName, String key);

    /** Counts that many uses of the module's feature, kept only while the server runs on a trial licence. */
    void addOrIncrementClickCountForTrialUsers(String moduleName, String key, int count);

    /** Counts one on-demand action of the module. */
    void addOrIncrementOnDemandActionsCount(String moduleName, String key);

    /** The evaluation details of a promoted licence; empty when there are none. */
    Map getEvaluationDetails();
}
