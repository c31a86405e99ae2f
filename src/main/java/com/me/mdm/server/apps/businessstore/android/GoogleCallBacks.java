package com.me.mdm.server.apps.businessstore.android;

/**
 * The callbacks of a customer's requests to the Google management API, held by the customer's
 * context (BaseContext). The requests of this tree are not batched and hand no callback, so it
 * holds none.
 */
public class GoogleCallBacks {
}
