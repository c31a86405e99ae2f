package com.me.uem.scalability.streamsync.model;

/**
 * What one streaming run gave: whether rows remain for a next run, the 1-based index of the last row
 * written (the next run starts after it), and the CSV text written.
 */
public class StreamResult {

    private final boolean nextSync;
    private final int lastRow;
    private final String output;

    public StreamResult(boolean nextSync, int lastRow, String output) {
        this.nextSync = nextSync;
        this.lastRow = lastRow;
        this.output = output;
    }

    public boolean isNextSync() {
        return nextSync;
    }

    public int lastRow() {
        return lastRow;
    }

    public String getOutput() {
        return output;
    }
}
