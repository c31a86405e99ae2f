package com.adventnet.sym.server.devicemanagement.framework.groupevent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Properties;

/**
 * One group event: its id and action, when it was added and how long it may wait (milliseconds,
 * 30 minutes unless set), the members still to complete and the caller's own properties.
 */
public class GroupEventProperties implements Serializable {

    static final long DEFAULT_TIMEOUT = 30L * 60 * 1000;

    private Long groupEventId;
    private Integer action;
    private Long addedTime;
    private Long timeOut = DEFAULT_TIMEOUT;
    private ArrayList<Long> membersList = new ArrayList<Long>();
    private Properties properties = new Properties();

    public Long getGroupEventId() {
        return groupEventId;
    }

    void setGroupEventId(Long groupEventId) {
        this.groupEventId = groupEventId;
    }

    public Integer getAction() {
        return action;
    }

    void setAction(Integer action) {
        this.action = action;
    }

    public Long getAddedTime() {
        return addedTime;
    }

    void setAddedTime(Long addedTime) {
        this.addedTime = addedTime;
    }

    public Long getTimeOut() {
        return timeOut;
    }

    public void setTimeOut(long timeOut) {
        this.timeOut = timeOut;
    }

    /** The members that have not yet completed the action. */
    public ArrayList<Long> getMembersList() {
        return membersList;
    }

    void setMembersList(ArrayList<Long> membersList) {
        this.membersList = membersList;
    }

    public Properties getProperties() {
        return properties;
    }

    public void setCustomProperties(Properties properties) {
        this.properties = properties != null ? properties : new Properties();
    }

    @Override
    public String toString() {
        return "GroupEvent[id=" + groupEventId + ", action=" + action + ", pending=" + membersList + ", properties=" + properties + "]";
    }
}
