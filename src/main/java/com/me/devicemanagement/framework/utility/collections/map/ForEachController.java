/*
 * Holds a stop flag that a loop callback sets through BREAK to end iteration.
 */
package com.me.devicemanagement.framework.utility.collections.map;

public class ForEachController {

    public boolean isBreak = false;

    public void BREAK() {
        isBreak = true;
    }
}
