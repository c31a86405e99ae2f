/*
 * Keeps one shared registry of password policy listeners and passes each policy event on to them.
 * Callers get the instance from getInstance, register with addListener, and invokeListener then
 * notifies the listeners in the order they were added.
 */
package com.me.ems.framework.uac.core;

import java.util.ArrayList;
import java.util.List;

public class PasswordPolicyHandler {

   private List passwordPolicyListenerList = null;

   private static PasswordPolicyHandler passwordPolicyHandler = null;

   private PasswordPolicyHandler() {
      passwordPolicyListenerList = new ArrayList();
   }

   /**
    * Creates the instance lazily on the first call. The method is synchronized so that concurrent
    * first calls share one object.
    */
   public static synchronized PasswordPolicyHandler getInstance() {
      if (passwordPolicyHandler == null) {
         passwordPolicyHandler = new PasswordPolicyHandler();
      }
      return passwordPolicyHandler;
   }

   public void addListener(final PasswordPolicyListener passwordPolicyListener) {
      passwordPolicyListenerList.add(passwordPolicyListener);
   }

   /**
    * Removes only the first entry equal to the argument.
    */
   public void removeListener(final PasswordPolicyListener passwordPolicyListener) {
      passwordPolicyListenerList.remove(passwordPolicyListener);
   }

   /**
    * A listener added twice is notified twice. With no listeners, this does nothing.
    */
   public void invokeListener(final PasswordPolicyEvent passwordPolicyEvent) {
      final int listSize = passwordPolicyListenerList.size();
      for (int i = 0; i < listSize; i++) {
         final PasswordPolicyListener passwordPolicyListener = (PasswordPolicyListener) passwordPolicyListenerList.get(i);
         passwordPolicyListener.passwordPolicyUpdated(passwordPolicyEvent);
      }

   }
}
