/*
 * Reports through the exit code whether the server is up: it exits with status 1 when running,
 * otherwise main simply returns.
 */
package com.me.devicemanagement.onpremise.webclient.admin.certificate.manual;

import com.me.devicemanagement.onpremise.start.util.CheckServerStatus;

class CheckServerRunning {
    public static void main(final String[] args) throws Exception {
        if (CheckServerStatus.isServerRunning()) {
            System.exit(1);
        }
    }
}
