/*
 * Keeps one process-wide list of support-type listeners and notifies them together. Callers
 * register or unregister through the shared instance, and invokeListeners logs the call and then
 * runs each listener's supportTypeChanged in parallel.
 */
package com.me.devicemanagement.framework.server.customersupport.listener;

import com.me.devicemanagement.framework.server.customersupport.util.SupportTypeDetectionHelper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SupportTypeListenerHandler {
  private final Logger supportDetailsLogger = SupportTypeDetectionHelper.getSupportDetailsLogger();
  /**
   * The copy-on-write list lets listeners be added or removed while a notification runs, because
   * the stream walks a snapshot. Adding a listener twice notifies it twice, and remove drops only
   * one copy.
   */
  private List<SupportTypeListener> supportTypeListeners = new CopyOnWriteArrayList<>();
  private static final SupportTypeListenerHandler INSTANCE = new SupportTypeListenerHandler();

  /**
   * Every call returns the same handler, so the listener list is shared between calls.
   */
  public static SupportTypeListenerHandler getInstance() {
    return INSTANCE;
  }

  public void addListener(SupportTypeListener supportTypeListener) {
    supportTypeListeners.add(supportTypeListener);
  }

  public void removeListener(SupportTypeListener supportTypeListener) {
    supportTypeListeners.remove(supportTypeListener);
  }

  public void invokeListeners() throws InterruptedException {
    supportDetailsLogger.log(Level.INFO, "invokeListeners:SupportTypeListener");
    // Because the stream is parallel, listeners run in no fixed order and may run on different
    // threads at once.
    supportTypeListeners.stream().parallel().forEach(SupportTypeListener::supportTypeChanged);
  }
}
