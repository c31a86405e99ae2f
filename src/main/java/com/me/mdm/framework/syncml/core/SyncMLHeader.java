/*
 * Holds the SyncHdr values of one SyncML message as XML2SyncMLMessageConverter.toHeader sets them,
 * each from the child element of the same name; a field whose element is absent stays null.
 */
package com.me.mdm.framework.syncml.core;

import com.me.mdm.framework.syncml.core.data.Location;
import com.me.mdm.framework.syncml.core.data.Meta;

/**
 * The SyncHdr of a SyncML message: protocol versions, session and message ids, the server address
 * (Target) and the device (Source).
 */
public class SyncMLHeader {

    /**
     * VerDTD and VerProto are kept as trimmed text, not parsed into numbers.
     */
    private String verDTD;

    private String verProto;

    /**
     * Kept as text exactly as the device sent it after trimming, so comparisons must be on
     * strings.
     */
    private String sessionID;

    private String msgID;

    /**
     * Target and Source keep the LocURI and LocName of the header's Target and Source elements.
     */
    private Location target;

    private Location source;

    private Meta meta;

    public String getVerDTD() {
        return verDTD;
    }

    public void setVerDTD(String verDTD) {
        this.verDTD = verDTD;
    }

    public String getVerProto() {
        return verProto;
    }

    public void setVerProto(String verProto) {
        this.verProto = verProto;
    }

    public String getSessionID() {
        return sessionID;
    }

    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    public String getMsgID() {
        return msgID;
    }

    public void setMsgID(String msgID) {
        this.msgID = msgID;
    }

    public Location getTarget() {
        return target;
    }

    public void setTarget(Location target) {
        this.target = target;
    }

    public Location getSource() {
        return source;
    }

    public void setSource(Location source) {
        this.source = source;
    }

    public Meta getMeta() {
        return meta;
    }

    public void setMeta(Meta meta) {
        this.meta = meta;
    }
}
