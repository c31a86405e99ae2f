/*
 * Runs the access-rule editor on a two-line file. A second grant for the same host and user adds
 * no line, and a revoke by host removes every line for that host while the other lines keep their
 * order.
 */
package com.me.devicemanagement.onpremise.server.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Remote access to the bundled database: grant once per host and user, revoke every line of the host. */
class PgsqlHbaConfUtilTest {

    @TempDir
    Path dir;

    @Test
    void grantAndRevokeEditOnlyTheHostsLines() throws Exception {
        Path hba = dir.resolve("pg_hba.conf");
        Files.write(hba, List.of("# local access", "host    all    all    127.0.0.1/32    md5"));
        PgsqlHbaConfUtil util = new PgsqlHbaConfUtil(hba.toString());

        util.grantAccessForHost("10.0.0.5", "medc");
        util.grantAccessForHost("10.0.0.5", "medc");
        util.grantAccessForHost("10.0.0.5");
        util.grantAccessForHost("0.0.0.0/0", "medc");
        List<String> lines = Files.readAllLines(hba);
        assertEquals(5, lines.size());
        // A bare address gets /32 appended, while the CIDR range keeps its own prefix, as the
        // final list shows.
        assertEquals("host    all    medc    10.0.0.5/32    md5", lines.get(2));

        util.revokeAccessForHost("10.0.0.5");
        assertEquals(List.of("# local access", "host    all    all    127.0.0.1/32    md5", "host    all    medc    0.0.0.0/0    md5"), Files.readAllLines(hba));
    }
}
