/*
 * Empty marker interface that declares no methods for implementers.
 */
package com.me.mdm.server.factory;

public interface MDMTrackerAPI {
}
