/*
 * Wraps one listener as a Callable so its supportTypeChanged can run on an executor. call skips a
 * null listener and always returns null.
 */
package com.me.devicemanagement.framework.server.customersupport.listener;

import java.util.concurrent.Callable;

public class SupportTypeListenerTask implements Callable<String> {
  
  private SupportTypeListener supportTypeListener;
  
 SupportTypeListenerTask(SupportTypeListener supportTypeListener) {
   this.supportTypeListener = supportTypeListener;
 }
 
 @Override
 public String call() throws Exception {
   if(supportTypeListener!=null) {
     supportTypeListener.supportTypeChanged();
   }
   return null;
 }
}
