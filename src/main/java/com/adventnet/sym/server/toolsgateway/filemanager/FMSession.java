package com.adventnet.sym.server.toolsgateway.filemanager;

import com.adventnet.sym.server.toolsgateway.util.ToolSession;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A remote file manager session of a computer, held by the tools gateway. While a file is
 * downloaded from the computer, the gateway puts its chunks on the byte array queue and the
 * download servlet takes them off; the session knows the file's name and size and whether the
 * transfer is over.
 */
public class FMSession extends ToolSession {

    private static final Logger LOGGER = Logger.getLogger("ToolsGatewayLogger");

    private final LinkedBlockingQueue<byte[]> byteArrayQueue = new LinkedBlockingQueue<byte[]>();
    private volatile boolean fileTransferCompleted = false;
    private String fileName;
    private Long fileSize = 0L;
    private String conErrorTrackParam;

    public FMSession(String sessionId) {
        super(sessionId);
    }

    public LinkedBlockingQueue<byte[]> getByteArrayQueue() {
        return byteArrayQueue;
    }

    public boolean isFileTransferCompleted() {
        return fileTransferCompleted;
    }

    public void setFileTransferCompleted(boolean fileTransferCompleted) {
        this.fileTransferCompleted = fileTransferCompleted;
    }

    /** A new transfer starts: the file's name and size, nothing received yet. */
    public void startFileTransfer(String fileName, Long fileSize) {
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.fileTransferCompleted = false;
        byteArrayQueue.clear();
    }

    /** The transfer is over; the file's name and size are forgotten. */
    public void endFileTransfer() {
        LOGGER.log(Level.INFO, "Session {0} : file transfer of {1} ended", new Object[]{sessionId, fileName});
        this.fileName = null;
        this.fileSize = 0L;
    }

    public String getFileName() {
        return fileName;
    }

    public Long getFileSize() {
        return fileSize;
    }

    /** The usage tracking parameter of the connection error the session ended with. */
    public String getConErrorTrackParam() {
        return conErrorTrackParam;
    }

    public void setConErrorTrackParam(String conErrorTrackParam) {
        this.conErrorTrackParam = conErrorTrackParam;
    }
}
