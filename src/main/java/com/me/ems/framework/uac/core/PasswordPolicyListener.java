/*
 * Callback contract for objects that PasswordPolicyHandler notifies with a PasswordPolicyEvent.
 */
package com.me.ems.framework.uac.core;

public interface PasswordPolicyListener {

   public void passwordPolicyUpdated(PasswordPolicyEvent passwordPolicyEvent);
}
