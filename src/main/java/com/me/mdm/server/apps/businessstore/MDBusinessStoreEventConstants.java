package com.me.mdm.server.apps.businessstore;

/**
 * The STATUS of a business store's event (MdBusinessStoreEvents): a licence association request
 * the store took and answered with an event, which MDBusinessStoreEventTask checks when it is
 * due. An event without a status counts as 0.
 */
public class MDBusinessStoreEventConstants {

    /** The store has not finished associating the licences of the event; its status is checked when due. */
    public static final int LICENSE_ASSOCIATION_PENDING = 1;

    /** The store answered the event; its apps are distributed again to the devices still waiting. */
    public static final int RETRY_INITIATED = 2;

    /** The store reported the event failed (REMARKS, failures in REMARKS_PARAMS). */
    public static final int EVENT_FAILED = 3;
}
