/*
 * Registers empty marker classes under two providers and checks that MDMApplicationLoader serves
 * the union of the sets supplied for MDMAPI and nothing registered under EMSAPI. The loader is a
 * shared singleton, so these registrations stay in it for the rest of the run.
 */
package com.me.ems.framework.common.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.mdm.api.common.MDMApplicationLoader;
import com.me.mdm.server.jersey.MDMProvider;

import java.util.Set;

import org.junit.jupiter.api.Test;

/** The services register controllers per provider; each provider's JAX-RS Application serves its own. */
class JerseyControllerLoaderTest {

    /**
     * The marker classes carry no annotations; registration only needs distinct Class objects.
     */
    static class FirstController {
    }

    static class SecondController {
    }

    static class FrameworkController {
    }

    @Test
    void applicationServesTheControllersRegisteredForItsProviderOnly() {
        JerseyControllerLoader loader = JerseyControllerLoader.getInstance();
        // Two suppliers for one provider are merged: FirstController comes from both and appears
        // once in the served set.
        loader.addControllerClasses(MDMProvider.MDMAPI, () -> Set.of(FirstController.class),
                () -> Set.of(FirstController.class, SecondController.class));
        loader.addControllerClasses(JerseyControllerLoader.FWProvider.EMSAPI, () -> Set.of(FrameworkController.class));

        Set<Class<?>> served = new MDMApplicationLoader().getClasses();

        assertTrue(served.containsAll(Set.of(FirstController.class, SecondController.class)));
        assertFalse(served.contains(FrameworkController.class));
    }
}
