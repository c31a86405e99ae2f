/*
 * Callback contract with one no-argument method that returns nothing.
 */
package com.me.devicemanagement.onpremise.server.mail;

public interface MailListener {
    void mailConfigured();
}
