package com.me.ems.framework.uac.handler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The modules' user operation implementations, registered by class name while the modules start; a
 * class is held once.
 */
public class UserOperationsHandler {

    private static final UserOperationsHandler INSTANCE = new UserOperationsHandler();

    private static final List<String> IMPL_CLASS_NAMES = new CopyOnWriteArrayList<>();

    public static UserOperationsHandler getInstance() {
        return INSTANCE;
    }

    public static void registerUserOperationsImpl(String className) {
        ((CopyOnWriteArrayList<String>) IMPL_CLASS_NAMES).addIfAbsent(className);
    }

    public static void deregisterUserOperationsImpl(String className) {
        IMPL_CLASS_NAMES.remove(className);
    }

    /** A copy of the registered class names, in the order registered. */
    public static List<String> getUserOperationsImplClassNames() {
        return new ArrayList<>(IMPL_CLASS_NAMES);
    }
}
