// Stands in for the maker's console writer for the command-line tools: prints to a stream the caller
// may swap.
package com.adventnet.mfw;

import java.io.PrintStream;

public class ConsoleOut {

    public static PrintStream out = System.out;

    public static void println(String msg) {
        out.println(msg);
    }
}
