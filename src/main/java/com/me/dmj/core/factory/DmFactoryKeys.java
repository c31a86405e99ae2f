package com.me.dmj.core.factory;

import com.me.dmj.core.util.DmjUtil;

/**
 * The implementations the framework hands out through {@link DmFactoryProvider}.
 */
public class DmFactoryKeys {

    private static final DmFactoryKeys INSTANCE = new DmFactoryKeys();

    /** The framework's utilities (a DmjUtilApi). */
    public final Class<?> utilApi = DmjUtil.class;

    public static DmFactoryKeys getInstance() {
        return INSTANCE;
    }
}
