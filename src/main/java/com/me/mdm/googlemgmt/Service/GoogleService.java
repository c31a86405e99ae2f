package com.me.mdm.googlemgmt.Service;

import com.google.api.client.googleapis.batch.BatchRequest;
import com.google.api.services.androidmanagement.v1.AndroidManagement;
import com.me.mdm.googlemgmt.BaseContext;

import java.io.IOException;

/**
 * Base of the services that call the Android Management API for one customer, with the
 * customer's context (its API client and resource names). Calls for many items go as batches of
 * at most MAX_BATCH_SIZE requests.
 */
abstract class GoogleService {

    static final int MAX_BATCH_SIZE = 500;

    protected final BaseContext context;

    GoogleService(BaseContext context) {
        this.context = context;
    }

    /** The customer's API client; an IOException when it could not be built (no or bad credential). */
    protected AndroidManagement client() throws IOException {
        if (context.googleManagement == null) {
            throw new IOException("The Android Management API client of the customer is not available");
        }
        return context.googleManagement;
    }

    /** Sends the batch once it is full, and returns the batch to queue the next requests on. */
    protected BatchRequest flushIfFull(BatchRequest batch) throws IOException {
        if (batch.size() >= MAX_BATCH_SIZE) {
            batch.execute();
            return client().batch();
        }
        return batch;
    }

    /** Sends what is left in the batch. */
    protected void flush(BatchRequest batch) throws IOException {
        if (batch.size() > 0) {
            batch.execute();
        }
    }
}
