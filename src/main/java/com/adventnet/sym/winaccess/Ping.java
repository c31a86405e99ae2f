/*
 * Checks whether a host answers by running the system ping command once and reading its output
 * until the stream ends, the process exits or three minutes pass. The public entry point goes
 * through a retry loop into execPing, which returns true only if the command exits with code 0 and
 * its output contains reply text. Any exception is logged and treated as no reply.
 */
package com.adventnet.sym.winaccess;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Ping {

    /**
     * Zero retries means the loop in ping(host, retries) makes exactly one attempt.
     */
    public static boolean ping(String host) {
        return ping(host, 0);
    }

    private static boolean execPing(String host) {
        // The -n 1 option sends a single echo request, so each attempt waits for at most one
        // reply.
        String cmd[] = {"ping", "-n", "1", host};
        try {
            ProcessBuilder builder = new ProcessBuilder(cmd);
            Process p = builder.start();

            InputStreamReader tst = new InputStreamReader(p.getInputStream());
            int c = 0;
            StringBuffer stdout = new StringBuffer();
            boolean finished = false;
            boolean returnValue = false;
            int exitValue = -1;
            try {
                // This first read blocks until output arrives or the stream ends, and an empty
                // stream skips the loop.
                c = tst.read();
                if (c != -1) {
                    stdout.append((char) c);
                }
                long l = System.currentTimeMillis();
                while (c != -1) {
                    // With nothing buffered, exitValue() throws IllegalThreadStateException while
                    // the process still runs, and a normal return means it has exited, which ends
                    // the read.
                    if (!tst.ready()) {
                        try {
                            p.exitValue();
                            break;
                        } catch (IllegalThreadStateException itse) {
                            try {
                                Thread.sleep(100L);
                                // Elapsed time counts from the first read, and past 180,000 ms the
                                // process is destroyed and reading stops.
                                if (System.currentTimeMillis() - l > (180 *
                                        1000L)) {
                                    finished = true;
                                    if (p != null) {
                                        p.destroy();
                                    }
                                    break;
                                }
                            } catch (InterruptedException ex) {
                            }
                        }
                    } else {
                        c = tst.read();
                        if (c != -1) stdout.append((char) c);
                        if (System.currentTimeMillis() - l > (180 * 1000L)) {
                            finished = true;
                            if (p != null) {
                                p.destroy();
                            }
                            break;
                        }
                    }
                }
            } catch (IOException ex) {
                Logger.getLogger(Ping.class.getName()).log(Level.SEVERE, "Exception while executing ping request", ex);
                finished = true;
            } finally {
                // Every path sets this flag, so the wait loop below sleeps 100 ms once and then
                // exits.
                finished = true;
                try {
                    tst.close();
                } catch (IOException e) {
                }
                p.destroy();
            }
            // A zero exit code alone is not enough, because success also needs the reply text
            // checked below.
            exitValue = p.exitValue();
            if (exitValue == 0) {
                returnValue = true;
            }
            do {
                try {
                    Thread.sleep(100L);
                } catch (Exception ex) {
                }
            } while (!finished);
            Logger.getLogger(Ping.class.getName()).log(Level.FINE, "Ping replay : " + stdout.toString());
            if (returnValue && exitValue == 0) {
                String reply = stdout.toString();
                // A successful reply contains "Reply from <address>: bytes=..."
                if (reply.indexOf("Reply from") != -1 && reply.indexOf("bytes=") != -1) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            Logger.getLogger(Ping.class.getName()).log(Level.SEVERE, "Exception while executing ping request", e);
            return false;
        }
    }

    /**
     * The loop makes retries + 1 attempts and stops at the first success, so retries 2 means up to
     * three ping processes.
     */
    private static boolean ping(String host, int retries) {
        for (int i = 0; i < (retries + 1); i++) {
            if (execPing(host)) {
                return true;
            }
        }
        return false;
    }

}
