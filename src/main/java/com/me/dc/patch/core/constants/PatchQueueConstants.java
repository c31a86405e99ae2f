/*
 * Adds the name of the patch listener data queue to the inherited SoM queue constants.
 */
package com.me.dc.patch.core.constants;

import com.adventnet.sym.server.queue.SoMQueueConstants;

public interface PatchQueueConstants extends SoMQueueConstants {
	public static final String QUEUE_PATCH_LISTENER = "patch-listener-data";
}
