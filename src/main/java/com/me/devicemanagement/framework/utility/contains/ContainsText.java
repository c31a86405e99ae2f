/*
 * Exposes a single text value through getText.
 */
package com.me.devicemanagement.framework.utility.contains;

public interface ContainsText {
    String getText();
}
