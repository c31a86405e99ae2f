/*
 * Mutable holder for a patch request: an operation string, a view filter ID and raw lists of
 * resource and patch IDs, open both through public fields and through getter and setter pairs.
 */
package com.me.dc.patch.api.v1.model.patch;

import java.util.ArrayList;

public class PatchConfig {

    public String operation = "";
    /**
     * Starts at -1 until a caller sets a value.
     */
    public long dcViewFilterID = -1;
    /**
     * Raw list, so element types are not checked; the setter stores the caller's list reference
     * and can replace this default with null.
     */
    public ArrayList resourceIDs = new ArrayList();
    public ArrayList patchIDs = new ArrayList();

    public ArrayList getResourceIDs() {
        return resourceIDs;
    }

    public void setResourceIDs(ArrayList resourceIDs) {
        this.resourceIDs = resourceIDs;
    }

    public ArrayList getPatchIDs() {
        return patchIDs;
    }

    public void setPatchIDs(ArrayList patchIDs) {
        this.patchIDs = patchIDs;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public long getDcViewFilterID() {
        return dcViewFilterID;
    }

    public void setDcViewFilterID(long dcViewFilterID) {
        this.dcViewFilterID = dcViewFilterID;
    }
}
