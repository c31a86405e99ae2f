/*
 * Maps the Taskbar element with a single ShowTaskbar attribute.
 */
package com.me.mdm.core.lockdown.windows.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Whether the taskbar is shown in a multi-app kiosk.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "taskbar_t")
public class TaskbarT {

    /**
     * A Boolean object, so leaving it null omits the attribute even though it is marked required.
     */
    @XmlAttribute(name = "ShowTaskbar", required = true)
    protected Boolean showTaskbar;

    /**
     * Named in the is-prefix style but returns the Boolean object, which may be null.
     */
    public Boolean isShowTaskbar() {
        return showTaskbar;
    }

    public void setShowTaskbar(Boolean value) {
        this.showTaskbar = value;
    }
}
