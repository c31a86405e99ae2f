// Stand-in for a commercial SSH client library, handing the work on to JSch (com.github.mwiede:jsch, served): copies a file to the server over SCP.
package com.sshtools.scp;

import com.jcraft.jsch.ChannelExec;
import com.maverick.ssh2.Ssh2Client;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class ScpClient {

    private final Ssh2Client client;

    public ScpClient(Ssh2Client client) {
        this.client = client;
    }

    /** Sends the local file to the remote path (a file, or a folder to put it in); folders are not sent. */
    public void put(String localFile, String remotePath, boolean recursive) throws Exception {
        File file = new File(localFile);
        if (!file.isFile()) {
            throw new IOException("Not a file: " + localFile);
        }
        ChannelExec channel = (ChannelExec) client.getSession().openChannel("exec");
        channel.setCommand("scp -t '" + remotePath.replace("'", "'\\''") + "'");
        try (OutputStream out = channel.getOutputStream(); InputStream in = channel.getInputStream()) {
            channel.connect();
            checkAck(in);
            out.write(("C0644 " + file.length() + " " + file.getName() + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            checkAck(in);
            try (InputStream data = new FileInputStream(file)) {
                data.transferTo(out);
            }
            out.write(0);
            out.flush();
            checkAck(in);
        } finally {
            channel.disconnect();
        }
    }

    /** The remote side answers 0 for success, else 1 or 2 followed by a message line. */
    private static void checkAck(InputStream in) throws IOException {
        int status = in.read();
        if (status == 0) {
            return;
        }
        StringBuilder message = new StringBuilder();
        for (int c; (c = in.read()) != -1 && c != '\n'; ) {
            message.append((char) c);
        }
        throw new IOException("scp failed: " + (status == -1 ? "connection closed" : message));
    }
}
