package com.me.dc.som.core.remoteoffice;

/**
 * Told when a remote office is added, modified or deleted (see RemoteOfficeListenerUtil).
 */
public interface RemoteOfficeListener {

    void remoteOfficeAdded(RemoteOfficeEvent roEvent);

    void remoteOfficeModified(RemoteOfficeEvent roEvent);

    void remoteOfficeDeleted(RemoteOfficeEvent roEvent);
}
