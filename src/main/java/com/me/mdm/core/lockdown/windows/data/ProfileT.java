/*
 * Maps one Profile element. JAXB writes the child elements in propOrder and skips any whose field
 * is null. A multi-app profile fills the app list, layout, taskbar and restrictions, while a
 * single-app profile fills only KioskModeApp. Id is written as an attribute that configs refer to.
 */
package com.me.mdm.core.lockdown.windows.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One kiosk profile: either the apps of a multi-app kiosk with its start layout, taskbar and file explorer
 * restrictions, or the one app of a single-app kiosk.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "profile_t", propOrder = {"allAppsList", "fileExplorerNamespaceRestrictions", "startLayout", "taskbar", "kioskModeApp"})
public class ProfileT {

    // The app list of a multi-app profile; null for a single-app profile.
    @XmlElement(name = "AllAppsList")
    protected AllappslistT allAppsList;

    // Written in the 201810 namespace rather than the package default.
    @XmlElement(name = "FileExplorerNamespaceRestrictions", namespace = "http://schemas.microsoft.com/AssignedAccess/201810/config")
    protected FileExplorerNamespaceRestrictionsT fileExplorerNamespaceRestrictions;

    // The layout XML is held as text, so the marshaller escapes its markup characters inside the
    // element.
    @XmlElement(name = "StartLayout")
    protected String startLayout;

    @XmlElement(name = "Taskbar")
    protected TaskbarT taskbar;

    // The one app of a single-app kiosk.
    @XmlElement(name = "KioskModeApp")
    protected KioskmodeappT kioskModeApp;

    // A required attribute, matched by ProfileIdT ids in configs.
    @XmlAttribute(name = "Id", required = true)
    protected String id;

    public AllappslistT getAllAppsList() {
        return allAppsList;
    }

    public void setAllAppsList(AllappslistT value) {
        this.allAppsList = value;
    }

    public FileExplorerNamespaceRestrictionsT getFileExplorerNamespaceRestrictions() {
        return fileExplorerNamespaceRestrictions;
    }

    public void setFileExplorerNamespaceRestrictions(FileExplorerNamespaceRestrictionsT value) {
        this.fileExplorerNamespaceRestrictions = value;
    }

    public String getStartLayout() {
        return startLayout;
    }

    public void setStartLayout(String value) {
        this.startLayout = value;
    }

    public TaskbarT getTaskbar() {
        return taskbar;
    }

    public void setTaskbar(TaskbarT value) {
        this.taskbar = value;
    }

    public KioskmodeappT getKioskModeApp() {
        return kioskModeApp;
    }

    public void setKioskModeApp(KioskmodeappT value) {
        this.kioskModeApp = value;
    }

    public String getId() {
        return id;
    }

    public void setId(String value) {
        this.id = value;
    }
}
