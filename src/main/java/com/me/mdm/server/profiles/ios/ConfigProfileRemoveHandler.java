package com.me.mdm.server.profiles.ios;

/**
 * Removal of configuration profiles a user installed on an Apple device. The command that removes
 * one carries the profile's payload identifier in its command UUID, after the command name
 * ("RequestType;PayloadIdentifier"), as the server's other commands carry their collection.
 */
public class ConfigProfileRemoveHandler {

    /** The payload identifier the command UUID names: all after its first ';' (the whole UUID when it has none). */
    public String getPayloadIdentifierFromCommandUUID(String commandUUID) {
        int separator = commandUUID.indexOf(';');
        return separator < 0 ? commandUUID : commandUUID.substring(separator + 1);
    }
}
