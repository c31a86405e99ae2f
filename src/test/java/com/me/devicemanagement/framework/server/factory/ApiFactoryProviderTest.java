/*
 * Checks how ApiFactoryProvider maps configuration keys to implementation instances. The file and
 * cache getters return FileAccessImpl and CacheAccessImpl, repeated calls give the same object,
 * and an unknown or null key gives null. ProductClassLoader resolves a key to one class name or to
 * an array of them. An unknown key yields null from the multi-class lookup but a
 * NotSupportedException from the single-class one.
 */
package com.me.devicemanagement.framework.server.factory;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.devicemanagement.framework.server.cache.CacheAccessImpl;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessImpl;
import com.me.devicemanagement.framework.server.util.ProductClassLoader;

import javax.transaction.NotSupportedException;

import org.junit.jupiter.api.Test;

class ApiFactoryProviderTest {

    @Test
    void handsOutTheConfiguredImplementationOnceMade() {
        assertTrue(ApiFactoryProvider.getFileAccessAPI() instanceof FileAccessImpl);
        // Two calls returning the same object means the instance is made once and then reused.
        assertSame(ApiFactoryProvider.getFileAccessAPI(), ApiFactoryProvider.getFileAccessAPI());
        // the cache facade of the framework takes the same instance by its key
        assertSame(ApiFactoryProvider.getCacheAccessAPI(), ApiFactoryProvider.getImplClassInstance("DM_CACHE_ACCESS_API_CLASS"));
        assertTrue(ApiFactoryProvider.getCacheAccessAPI() instanceof CacheAccessImpl);
    }

    @Test
    void keyWithoutImplementationGivesNull() {
        assertNull(ApiFactoryProvider.getImplClassInstance("NO_SUCH_IMPLEMENTATION_KEY"));
        // A null key is treated like an unknown one, not as an error.
        assertNull(ApiFactoryProvider.getImplClassInstance(null));
    }

    @Test
    void productClassLoaderNamesOneOrManyClasses() throws Exception {
        assertEquals("com.me.devicemanagement.framework.server.fileaccess.FileAccessImpl",
                ProductClassLoader.getSingleImplProductClass("DM_FILE_ACCESS_API_CLASS"));
        assertArrayEquals(new String[]{"com.me.galderel.server.task.GaldeRelGlobalWeeklyTask"},
                ProductClassLoader.getMultiImplProductClass("DC_GLOBALWEEKLYTASK_CLASS"));
        // The two lookups differ on an unknown key: the multi-class one returns null, while the
        // single-class one below throws.
        assertNull(ProductClassLoader.getMultiImplProductClass("NO_SUCH_IMPLEMENTATION_KEY"));
        assertThrows(NotSupportedException.class, () -> ProductClassLoader.getSingleImplProductClass("NO_SUCH_IMPLEMENTATION_KEY"));
    }
}
