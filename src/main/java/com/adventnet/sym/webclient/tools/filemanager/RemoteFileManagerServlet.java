/*
 * Streams a file from a file-manager gateway session to the browser as a download. doGet looks up
 * the session named by the sessionID parameter and requires the authenticated user to be the
 * session's initiator and to hold one of two write roles. It then sets download headers from the
 * session's file size and name. Byte chunks are polled from the session's blocking queue and
 * written until the expected chunk count is reached, the transfer is flagged complete, or about a
 * minute passes with no data. Any chunks still queued are then drained.
 */
package com.adventnet.sym.webclient.tools.filemanager;

import com.adventnet.sym.server.toolsgateway.filemanager.FMSession;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.websockets.GatewaySessionManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RemoteFileManagerServlet extends HttpServlet {

    private static final Logger LOGGER = Logger.getLogger("RemFileManagerGatewayLogger");

    public RemoteFileManagerServlet() {
    }

    @Override
    public void doGet(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse)
            throws ServletException, IOException {
        LOGGER.log(Level.INFO, "################### RemoteFileManagerServlet doGet Starts ###################");
        LOGGER.log(Level.INFO, "RemoteFileManagerServlet: Received request WebClient : {0}", httpServletRequest.getRemoteHost());
        FMSession fmSession = null;
        try {
            Integer MAX_WAIT = 30;
            Integer waitItr = 0;
            Long nDataLength = 0L;
            String fileName = null;

            String sessionID = httpServletRequest.getParameter("sessionID");
            // If no session object comes back for this ID, the dereference on the next line throws
            // a NullPointerException. The catch block then sends a 500 without touching any
            // session, because fmSession is still null.
            fmSession = (FMSession) GatewaySessionManager.getInstance().getSessionObject(12, sessionID);
            String sessionInitiator = fmSession.getInitiatorName();  
            // The servlet API returns null here for an unauthenticated request, so such requests
            // also fail with a NullPointerException and get a 500.
            String requestedUser = httpServletRequest.getUserPrincipal().getName();
            if (!sessionInitiator.equalsIgnoreCase(requestedUser)) {
                LOGGER.log(Level.WARNING, "RemoteFileManagerServlet: {0} Unauthorized to Access the Session of {1}", new Object[]{requestedUser, sessionInitiator});
                fmSession = null;
                throw new SyMException(1001, "Unauthorized to Access the Session", null);
            }
            // When this role check fails, fmSession is still set, unlike the initiator check
            // above. The catch block therefore ends this session's transfer and clears its queue.
            if (!httpServletRequest.isUserInRole("Tools_Write") && !httpServletRequest.isUserInRole("FileManager_Write")) {
                LOGGER.log(Level.WARNING, "RemoteFileManagerServlet: Unauthorized to Access File Download");
                throw new SyMException(1001, "Unauthorized to Access File Download", null);
            }
            if (fmSession != null) {
                nDataLength = fmSession.getFileSize();
                fileName = fmSession.getFileName();
                // URL-encoding keeps quotes and non-ASCII characters out of the quoted header
                // value; for example, a space becomes '+'.
                fileName = URLEncoder.encode(fileName, "UTF-8");
            }

            /* Write the file content */
            httpServletResponse.setContentType("application/octet-stream");
            httpServletResponse.setContentType("application/force-download");
            httpServletResponse.addHeader("Content-Length", Long.toString(nDataLength));
            httpServletResponse.setHeader("Content-Disposition", "attachment; filename=\""+ fileName + "\"");
            // The expected chunk count assumes chunks of 512,000 bytes. For example, 1,200,000
            // bytes gives 2.34, which rounds up to 3 chunks. A zero-length file gives 0 chunks, so
            // neither loop runs and an empty body is sent.
            Double totalQueueSize = Math.ceil((double) nDataLength / (512 * 1000));
            LOGGER.log(Level.INFO, "TOTAL QUEUE SIZE WILL BE - {0}", totalQueueSize);
            Long totalChunks = totalQueueSize.longValue();
            // The counter starts at 1, so the "<= totalChunks" tests allow exactly totalChunks
            // writes. With 3 chunks, writes happen at counts 1, 2 and 3, and the counter then
            // reaches 4 and ends the loop.
            Long chunksAlreadyTaken = 1L;
            try (OutputStream out = httpServletResponse.getOutputStream()) {
                LOGGER.log(Level.INFO, "RemoteFileManagerServlet: File Name - {0}", fileName);
                if (fmSession != null) {
                    LinkedBlockingQueue<byte[]> byteArrayQueue = fmSession.getByteArrayQueue();
                    // waitItr counts consecutive empty polls and is reset whenever data arrives.
                    // Values 0 through 30 allow 31 polls of 2 seconds each, so the loop gives up
                    // after about 62 seconds of silence.
                    while (!fmSession.isFileTransferCompleted() && waitItr <= MAX_WAIT && chunksAlreadyTaken <= totalChunks) {
                        // poll returns null when the 2-second timeout passes with nothing queued.
                        byte[] buffer = byteArrayQueue.poll(2, TimeUnit.SECONDS);
                        if(buffer == null) {
                            waitItr++;
                            continue;
                        }
                        waitItr=0;
                        LOGGER.log(Level.FINE, "RemoteFileManagerServlet: REMOVED BYTE SIZE - {0} QUEUE SIZE - {1}", new Object[]{buffer.length, fmSession.getByteArrayQueue().size()});
                        out.write(buffer, 0, buffer.length);
                        chunksAlreadyTaken++;
                        if (chunksAlreadyTaken > totalChunks) {
                            LOGGER.log(Level.FINE, "RemoteFileManagerServlet:  Discontinue loop as all chunks read in FT Completed");
                            break;
                        }
                    }

                    LOGGER.log(Level.INFO, "File Transfer Status Changed and Hence check for Queue Size");

                    // This drain runs after the completion flag is seen, after a timeout, or after
                    // the count is met. It takes only while the queue reports items and the chunk
                    // limit is not yet reached.
                    while (byteArrayQueue.size() > 0 && chunksAlreadyTaken <= totalChunks) {
                        byte[] buffer = byteArrayQueue.take();
                        if(buffer == null) {
                            continue;
                        }
                        LOGGER.log(Level.FINE, "RemoteFileManagerServlet: FT COMPLETED REMOVED BYTE SIZE - {0} QUEUE SIZE - {1}", new Object[]{buffer.length, fmSession.getByteArrayQueue().size()});
                        out.write(buffer, 0, buffer.length);
                        chunksAlreadyTaken++;
                        if (chunksAlreadyTaken > totalChunks) {
                            LOGGER.log(Level.FINE, "RemoteFileManagerServlet: Discontinue loop as all chunks read in FT Completed");
                            break;
                        }
                    }
                    out.close();
                    LOGGER.log(Level.INFO, "RemoteFileManagerServlet:  -> Byte Array Size Left - {0}", byteArrayQueue.size());
                } 
            }
            LOGGER.log(Level.INFO, "RemoteFileManagerServlet: File Download Completed");
            LOGGER.log(Level.INFO, "#################### RemoteFileManagerServlet doGet Ended ###################");
        }
        catch (Exception ex) {
            // On failure the session is marked complete, its queued chunks are discarded and the
            // transfer is ended, unless the requester is not the session's initiator. An error
            // status is sent if the response has not been committed yet.
            if (fmSession != null) {
                LOGGER.log(Level.WARNING, "Exception Occured - Setting End File Transfer");
                fmSession.setFileTransferCompleted(true);
                LinkedBlockingQueue<byte[]> byteArrayQueue = fmSession.getByteArrayQueue();
                byteArrayQueue.clear();
                fmSession.endFileTransfer();
            }
            LOGGER.log(Level.WARNING, "RemoteFileManagerServlet (GET) -> Exception occured : {0}", ex);
            if (!httpServletResponse.isCommitted()) {
                httpServletResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }
    }
}
