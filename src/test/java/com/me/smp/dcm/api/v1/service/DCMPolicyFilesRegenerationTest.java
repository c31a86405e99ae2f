/*
 * Drives ConfigXMLRegenerationTask end to end. It inserts a published device policy for the
 * default customer with one file shadow and credential, sets the isDCPFilesNeedToGenerate
 * parameter and runs the task. It then checks the policy's MODIFIED_TIME, its JSON file, the meta
 * file and the cleared parameter. The finally block undoes the parameter and rows, deletes the
 * policy file, puts back the meta file's earlier bytes or deletes it, and removes any directories
 * the run created.
 */
package com.me.smp.dcm.api.v1.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.sym.server.credentialuuid.task.ConfigXMLRegenerationTask;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.server.start.ServerStart;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Comparator;
import java.util.Properties;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * The configuration regeneration task, with the device control files marked for regeneration after
 * the credential migration: each published device policy that keeps file shadows with a credential
 * gets a newer MODIFIED_TIME and its policy file rewritten, the policy meta file lists it, and the
 * mark is cleared.
 */
class DCMPolicyFilesRegenerationTest {

    /**
     * Same base scheme as the tracker tests, with 8.1 trillion as base; only B+1 to B+3 are used.
     */
    private static final long B = System.nanoTime() % 1_000_000_000L * 100 + 8_100_000_000_000L;

    private static void sql(String statement, Object... params) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = connection.prepareStatement(statement)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ps.execute();
        }
    }

    /**
     * Returns -1 when the policy row is gone, so the assertion reports a mismatch instead of
     * throwing.
     */
    private static long modifiedTime(long policyId) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = connection.prepareStatement("SELECT MODIFIED_TIME FROM Policy WHERE POLICY_ID = ?")) {
            ps.setLong(1, policyId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : -1;
            }
        }
    }

    @Test
    void devicePolicyFilesAreRegenerated() throws Exception {
        ServerStart.applySchema(new File("home"));
        Long customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
        File policyDir = new File(DCMetaDataUtil.getInstance().getClientDataDir(customerId), DCMetaDataUtil.DEVICE_POLICY_DIR_NAME);
        File policyFile = new File(policyDir, (B + 1) + ".json");
        File metaFile = new File(policyDir, DCMetaDataUtil.getInstance().getMetaDataFileNameForKey(DCMBeanProcessService.POLICY_META_DATA_KEY));
        // Held so the meta file can be restored byte for byte afterwards; null means it did not
        // exist.
        byte[] earlierMeta = metaFile.exists() ? Files.readAllBytes(metaFile.toPath()) : null;
        File firstNewDir = null;
        // Walks up from policyDir while directories are missing and stops at the topmost missing
        // one. If only policyDir is missing, firstNewDir is policyDir; if its parent is missing
        // too, it is the parent; if policyDir exists, it stays null.
        for (File dir = policyDir; dir != null && !dir.exists(); dir = dir.getParentFile()) {
            firstNewDir = dir;
        }
        try {
            // MODIFIED_TIME starts at a fixed 5000, so the later check knows the exact expected
            // value.
            sql("INSERT INTO Policy (POLICY_ID, POLICY_NAME, POLICY_TYPE, PLATFORM_ID, STATUS, IS_DELETED, MODIFIED_TIME) VALUES (?, ?, 'Device', 1, 2, FALSE, 5000)", B + 1, "dcp " + B);
            sql("INSERT INTO PolicyToCustomerRel (POLICY_ID, CUSTOMER_ID) VALUES (?, ?)", B + 1, customerId);
            sql("INSERT INTO PolicyToFileShadowRel (POLICY_FILESHADOW_ID, POLICY_ID) VALUES (?, ?)", B + 2, B + 1);
            // The credential uuid is the text the regenerated policy file is checked for.
            sql("INSERT INTO PolicyToCredentialRel (POLICY_FILESHADOW_ID, CREDENTIAL_ID, CREDENTIAL_UUID) VALUES (?, ?, ?)", B + 2, B + 3, "uuid-" + B);
            SyMUtil.updateSyMParameter("isDCPFilesNeedToGenerate", "true");

            new ConfigXMLRegenerationTask().executeTask(new Properties());

            // The task is expected to move MODIFIED_TIME from 5000 to 6000.
            assertEquals(6000L, modifiedTime(B + 1));
            assertTrue(new String(Files.readAllBytes(policyFile.toPath())).contains("uuid-" + B));
            // The meta file must name the new policy id, B+1.
            assertTrue(new String(Files.readAllBytes(metaFile.toPath())).contains(String.valueOf(B + 1)));
            // The task is expected to clear the mark by removing the parameter.
            assertNull(SyMUtil.getSyMParameter("isDCPFilesNeedToGenerate"));
        } finally {
            SyMUtil.deleteSyMParameter("isDCPFilesNeedToGenerate");
            sql("DELETE FROM PolicyToCredentialRel WHERE POLICY_FILESHADOW_ID = ?", B + 2);
            sql("DELETE FROM PolicyToFileShadowRel WHERE POLICY_FILESHADOW_ID = ?", B + 2);
            sql("DELETE FROM PolicyToCustomerRel WHERE POLICY_ID = ?", B + 1);
            sql("DELETE FROM Policy WHERE POLICY_ID = ?", B + 1);
            policyFile.delete();
            if (earlierMeta != null) {
                Files.write(metaFile.toPath(), earlierMeta);
            } else {
                metaFile.delete();
            }
            if (firstNewDir != null && firstNewDir.exists()) {
                // Reverse lexical order sorts a child path before its parent, so files and
                // subdirectories are deleted before the directories that hold them.
                try (Stream<Path> created = Files.walk(firstNewDir.toPath())) {
                    created.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
                }
            }
        }
    }
}
