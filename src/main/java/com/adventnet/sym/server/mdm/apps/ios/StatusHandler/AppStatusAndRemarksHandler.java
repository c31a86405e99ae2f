/*
 * Contract for code that writes install status and remarks onto an app-to-collection row from a
 * status model.
 */
package com.adventnet.sym.server.mdm.apps.ios.StatusHandler;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

public interface AppStatusAndRemarksHandler {

    void updateAppStatusAndRemarks(ManagedAppStatusModel appStatusModel, Row appToCollectionRow, DataObject dataObject);
}
