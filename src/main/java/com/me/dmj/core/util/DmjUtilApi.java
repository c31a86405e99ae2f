package com.me.dmj.core.util;

import java.util.Set;

public interface DmjUtilApi {
    /**
     * The framework's own JAX-RS classes (filters and providers) that every application registers.
     */
    Set<Class<?>> getDmjJerseyControllers();
}
