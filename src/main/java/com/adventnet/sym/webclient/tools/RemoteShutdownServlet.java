/*
 * Receives remote shutdown status reports from agents. The POST body is read, URL-decoded as UTF-8
 * and parsed as JSON. The ResourceId, Status, TaskID and PostponeMinutes values are then passed to
 * RemoteShutdownUtil.setShutdownStatus, and its boolean result is logged. Nothing is written to
 * the response, and every exception in the POST path is logged inside doPost.
 */
package com.adventnet.sym.webclient.tools;

import com.adventnet.sym.server.tools.RemoteShutdownUtil;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;

import java.io.IOException;
import java.io.Reader;
import java.net.URLDecoder;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class RemoteShutdownServlet extends HttpServlet {

    Logger logger = Logger.getLogger("RemoteShutdownLogger");

    public RemoteShutdownServlet() {
    }

    /**
     * The response carries no body whether the update succeeds or fails, so the agent gets no
     * confirmation from it.
     */
    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws javax.servlet.ServletException, IOException {
        logger.log(Level.INFO, "################### RemoteShutdownServlet(Agent-Data POST) Starts ###################");
        logger.log(Level.INFO, "-> Received request from Agent : {0}", request.getRemoteHost());
        try {
            String strData = readRequest(request);
            logger.log(Level.FINE, " -> Encoded Agent Data Received - {0}", strData);
            String decodedString = java.net.URLDecoder.decode(strData, "UTF-8");
            logger.log(Level.INFO, " -> Decoded Agent Data Received - {0}", decodedString);
            parseDecodedString(decodedString);
            logger.log(Level.INFO, "#################### RemoteShutdownServlet(Agent-Data POST) Ends ###################");
        } catch (Exception ex) {
            logger.log(Level.WARNING, "RemoteShutdownServlet(POST) -> Exception occured : {0}", ex);
        }
    }

    /**
     * Reads the body in 500-character chunks through the encoding-aware reader from SYMClientUtil.
     * The reader is closed in finally, and a close error is only logged. A read failure is logged
     * twice and rethrown to doPost.
     */
    private String readRequest(HttpServletRequest request) throws IOException, Exception {
        Reader reader = null;
        try {
            int read = 0;
            char[] chBuf = new char[500];
            StringBuilder strBuilder = new StringBuilder();
            try {
                SYMClientUtil symclientUtil = new SYMClientUtil();
                reader = symclientUtil.getProperEncodedReader(request, reader);
                while ((read = reader.read(chBuf)) > -1) {
                    strBuilder.append(chBuf, 0, read);
                }
            } catch (IOException ex) {
                logger.log(Level.WARNING, "RemoteShutdownServlet::readRequest -> IOException occured while reading request : {0}", ex);
                throw ex;
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception ex) {
                        logger.log(Level.WARNING, "Exception occured while closing the reader : ", ex);
                    }
                }
            }
            return strBuilder.toString();
        } catch (Exception ex) {
            logger.log(Level.WARNING, "RemoteShutdownServlet::readRequest -> Exception occured while reading request : {0}", ex);
            throw ex;
        }
    }

    /**
     * Each field goes through String.valueOf and Long.parseLong, so either a number or a string is
     * accepted, for example 5 or "5" both give 5L. A missing Status defaults to 0, and the other
     * fields stay null. Only an empty object such as "{}" skips the update, so an object without
     * ResourceId still passes a null resource ID. A non-object JSON value fails the cast and is
     * logged.
     */
    private void parseDecodedString(String decodedString) {
        try {
            JSONParser jsonParser = new JSONParser();
            JSONObject jsonObj = (JSONObject) jsonParser.parse(decodedString);
            Long resourceID = null;
            Long status = 0L;
            Long taskId = null;
            Long postPoneTime = null;
            Set jsonRespKeys = jsonObj.keySet();
            for (Object jsonKey : jsonRespKeys) {
                if (jsonKey.equals("ResourceId")) {
                    resourceID = Long.parseLong(String.valueOf(jsonObj.get("ResourceId")));
                }
                if (jsonKey.equals("Status")) {
                    status = Long.parseLong(String.valueOf(jsonObj.get("Status")));
                }

                if (jsonKey.equals("TaskID")) {
                    taskId = Long.parseLong(String.valueOf(jsonObj.get("TaskID")));
                }
                if (jsonKey.equals("PostponeMinutes")) {
                    postPoneTime = Long.parseLong(String.valueOf(jsonObj.get("PostponeMinutes")));
                }
            }
            if (!jsonObj.isEmpty()) {
                updateShutdownStatus(resourceID, status.intValue(), taskId, postPoneTime);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "RemoteShutdownServlet::parseDecodedString -> Exception occured while parseDecodedString : {0}", ex);
        }
    }

    /**
     * Status arrives narrowed from Long through intValue. A null or zero task ID is forwarded as
     * is to setShutdownStatus. The returned boolean is only logged and never reaches the agent.
     */
    private void updateShutdownStatus(Long resId, Integer status, Long taskId, Long postponeTime) {
        boolean updatedStatus;
        if (taskId == null || taskId == 0) {
            updatedStatus = RemoteShutdownUtil.getInstance().setShutdownStatus(resId, status, taskId, postponeTime);
        } else {
            updatedStatus = RemoteShutdownUtil.getInstance().setShutdownStatus(resId, status, taskId, postponeTime);
        }
        logger.log(Level.INFO, "RemoteShutdownServlet::updateShutdownStatus -> isStatus Updated in DB - {0}", updatedStatus);
    }
}
