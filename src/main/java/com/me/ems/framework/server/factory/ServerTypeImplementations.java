/*
 * Holds one implementation class name per deployment mode, plus a cached instance that
 * ImplementationFactory.getStaticImplementationClass fills lazily. The fields are package-private
 * so that the factory, in the same package, can read them and write the cache.
 */
package com.me.ems.framework.server.factory;

public class ServerTypeImplementations<T> {

    String standaloneClassName;
    String probeClassName;
    String summaryClassName;
    String cloudProbeClassName;
    String cloudSummaryClassName;
    /**
     * Starts as null and is set on the first getStaticImplementationClass call outside app-account
     * modes.
     */
    T implementationObject;

    public ServerTypeImplementations() {
    }

    /**
     * The cloud probe and cloud summary names default to the probe and summary names.
     */
    public ServerTypeImplementations(String standaloneClassName, String probeClassName,
            String summaryClassName) {
        this.standaloneClassName = standaloneClassName;
        this.probeClassName = probeClassName;
        this.cloudProbeClassName = probeClassName;
        this.summaryClassName = summaryClassName;
        this.cloudSummaryClassName = summaryClassName;
    }

    public ServerTypeImplementations(String standaloneClassName, String probeClassName,
            String summaryClassName, String cloudProbeClassName, String cloudSummaryClassName) {
        this.standaloneClassName = standaloneClassName;
        this.cloudProbeClassName = cloudProbeClassName;
        this.cloudSummaryClassName = cloudSummaryClassName;
        this.summaryClassName = summaryClassName;
        this.probeClassName = probeClassName;
    }
}
