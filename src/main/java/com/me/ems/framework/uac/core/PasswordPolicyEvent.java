/*
 * Carries no data; PasswordPolicyHandler passes one instance unchanged to each registered
 * listener.
 */
package com.me.ems.framework.uac.core;

public class PasswordPolicyEvent {}
