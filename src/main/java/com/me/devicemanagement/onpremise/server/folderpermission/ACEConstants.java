package com.me.devicemanagement.onpremise.server.folderpermission;

/**
 * The folders whose permissions the server looks after, and the states of a permission entry.
 */
public class ACEConstants {

    /** A looked-after folder; its folder id is its place in this list, from 1. */
    public enum UniqueIdentifier {
        SERVER_HOME,
        SECONDARY_SERVER_HOME,
        DB_BACKUP_LOCATION;

        public long getFolderId() {
            return ordinal() + 1L;
        }

        public String getAbsoluteName() {
            return name();
        }
    }

    /** Whether an entry is applied to the folder (INCLUDED) or only kept (EXCLUDED). */
    public enum STATE {
        INCLUDED,
        EXCLUDED
    }

    private ACEConstants() {
    }
}
