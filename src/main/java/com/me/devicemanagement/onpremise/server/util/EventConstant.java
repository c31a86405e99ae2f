package com.me.devicemanagement.onpremise.server.util;

/**
 * The on-premise event log's names, where the product's own event constants (which extend this class) look
 * for them.
 */
public class EventConstant extends com.me.devicemanagement.onpremise.server.eventlog.EventConstant {
}
