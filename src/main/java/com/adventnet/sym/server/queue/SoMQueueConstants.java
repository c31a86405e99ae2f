package com.adventnet.sym.server.queue;

/**
 * The names of the scope-of-management processing queues, which the modules' queue constants
 * (PatchQueueConstants) build on. No queue name of this part is read by the code in this tree, so
 * it declares none.
 */
public interface SoMQueueConstants {
}
