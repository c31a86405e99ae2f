/*
 * Applies the schema, marks UpdatesCheckerTask as "started" the way a console-started check does,
 * then runs DCUpdatesCheckerTask on the current thread with empty properties and expects the
 * marker to read "success".
 */
package com.me.galderel.server.admin.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.me.devicemanagement.framework.server.util.UpdatesParamUtil;
import com.me.server.start.ServerStart;

import java.io.File;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class DCUpdatesCheckerTaskTest {

    @Test
    void aCheckStartedFromTheConsoleIsMarkedDone() throws Exception {
        // CheckForUpdatesUtil.reInvokeTask marks the task "started" and waits for it to finish the check
        ServerStart.applySchema(new File("home"));
        UpdatesParamUtil.updateUpdParams("UpdatesCheckerTask", "started");
        // executeTask runs in this thread, so the marker is final when it returns.
        new DCUpdatesCheckerTask().executeTask(new Properties());
        assertEquals("success", UpdatesParamUtil.getUpdParameter("UpdatesCheckerTask"));
    }
}
