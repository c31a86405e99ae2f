/*
 * Tests that PostgresCorruptionDetectionUtil notes corruption messages in logs/corruptionInfo.json
 * under server.home, one entry per kind in the current array, and that clearing index corruption
 * removes only that entry. Each test gets a fresh temporary home, with server.home set before it
 * and restored after it.
 */
package com.me.devicemanagement.onpremise.server.troubleshooter.postgres;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Database errors that tell of corruption are noted for the home page; maintenance clears the index kind. */
class PostgresCorruptionDetectionUtilTest {

    @TempDir
    Path home;
    private String savedHome;

    @BeforeEach
    void setUp() {
        savedHome = System.getProperty("server.home");
        System.setProperty("server.home", home.toString());
    }

    @AfterEach
    void tearDown() {
        if (savedHome == null) {
            System.clearProperty("server.home");
        } else {
            System.setProperty("server.home", savedHome);
        }
    }

    private JSONArray current() throws Exception {
        // Reads the current array from the file the utility writes; it throws if no file was
        // written.
        return new JSONObject(Files.readString(home.resolve("logs/corruptionInfo.json"))).getJSONArray("current");
    }

    @Test
    void corruptionIsNotedOnceAKindAndIndexCorruptionIsCleared() throws Exception {
        PostgresCorruptionDetectionUtil util = PostgresCorruptionDetectionUtil.getInstance();
        // A duplicate-key error is not corruption and adds no entry.
        util.checkForCorruption("ERROR: duplicate key value violates unique constraint \"pk\"");
        util.checkForCorruption("ERROR: index \"resource_pk\" contains unexpected zero page at block 12");
        // A second index error on another index adds no second entry, because entries are kept one
        // per kind.
        util.checkForCorruption("ERROR: index \"other_idx\" contains unexpected zero page at block 3");
        util.checkForCorruption("ERROR: invalid page in block 7 of relation base/16384/16385");
        JSONArray current = current();
        // Two kinds: id 1 from the index errors and id 2 from the invalid page, in that order.
        assertEquals(2, current.length());
        assertEquals(1, current.getJSONObject(0).getInt("id"));
        assertEquals(2, current.getJSONObject(1).getInt("id"));

        util.clearIndexCorruptionProps();
        current = current();
        assertEquals(1, current.length());
        // Only id 2 remains, so ids belong to kinds and are not renumbered after a removal.
        assertEquals(2, current.getJSONObject(0).getInt("id"));
    }
}
