/*
 * Accepts, for each deployment mode, either a class name or a settings key, and tells them apart
 * by pattern. A value with an underscore and no dot is treated as a key and resolved through
 * getImplClassName, while anything else is stored as a class name. For example, "A_B" is a key,
 * and "a.b.C_D" is a class name because it contains a dot. Every argument must be non-null, since
 * checkForKey calls contains on it.
 */
package com.me.ems.framework.server.factory;

@Deprecated
public class ServerTypeFactoryImplementationTemp<T> extends ServerTypeFactoryImplementation<T> {

    private static final String UNDERSCORE = "_";
    private static final String DOT = ".";

    public ServerTypeFactoryImplementationTemp(String standaloneClassNameOrKey,
            String probeClassNameOrKey, String summaryClassNameOrKey) {
        // The probe and summary values also fill the cloud probe and cloud summary slots.
        this(standaloneClassNameOrKey, probeClassNameOrKey, summaryClassNameOrKey,
                probeClassNameOrKey, summaryClassNameOrKey);
    }

    public ServerTypeFactoryImplementationTemp(String standaloneClassNameOrKey,
            String probeClassNameOrKey, String summaryClassNameOrKey,
            String cloudProbeClassNameOrKey, String cloudSummaryClassNameOrKey) {
        // The fields are set directly because this constructor runs only the superclass's
        // no-argument constructor, which leaves them all unset.
        this.standaloneClassName = getClassName(standaloneClassNameOrKey);
        this.probeClassName = getClassName(probeClassNameOrKey);
        this.summaryClassName = getClassName(summaryClassNameOrKey);
        this.cloudProbeClassName = getClassName(cloudProbeClassNameOrKey);
        this.cloudSummaryClassName = getClassName(cloudSummaryClassNameOrKey);
    }

    private static String getClassName(String ClassNameOrKey) {
        return checkForKey(ClassNameOrKey) ? getImplClassName(ClassNameOrKey) : ClassNameOrKey;
    }

    private static boolean checkForKey(String ClassNameOrKey) {
        return ClassNameOrKey.contains(UNDERSCORE) && !ClassNameOrKey.contains(DOT);
    }
}
