package com.me.mdm.server.task;

import static org.junit.jupiter.api.Assertions.assertNull;

import com.me.mdm.server.factory.MDMApiFactoryProvider;
import com.me.server.start.ServerStart;

import java.io.File;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * The Android agent secrets task keeps nothing unless the secrets service gave every secret: with the service out
 * of reach, the agent's secrets stay unset.
 */
class AndroidAgentSecretsUpdateHandlerTaskTest {

    @Test
    void noSecretIsStoredWithoutTheWholeSet() throws Exception {
        ServerStart.applySchema(new File("home"));
        new AndroidAgentSecretsUpdateHandlerTask().executeTask(new Properties());
        assertNull(MDMApiFactoryProvider.getSecureKeyProviderAPI().getSecret("Play_Integrity_Decrypt"));
        assertNull(MDMApiFactoryProvider.getSecureKeyProviderAPI().getSecret("Play_Integrity_Verify"));
    }
}
