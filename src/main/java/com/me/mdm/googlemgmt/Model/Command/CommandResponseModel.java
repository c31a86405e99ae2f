package com.me.mdm.googlemgmt.Model.Command;

import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.services.androidmanagement.v1.model.Operation;

import java.util.HashMap;
import java.util.Map;

/**
 * Outcome of a command issued to devices: the operation started per device, and the error per
 * device the command could not be issued to, both by device ID.
 */
public class CommandResponseModel {

    private final Map<String, Operation> successCommandList = new HashMap<>();

    private final Map<String, GoogleJsonError> failedCommandList = new HashMap<>();

    public Map<String, Operation> getSuccessCommandList() {
        return successCommandList;
    }

    public Map<String, GoogleJsonError> getFailedCommandList() {
        return failedCommandList;
    }
}
