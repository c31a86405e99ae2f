// Stands in for the maker's console writer of the licence and command-line tools: prints to standard output.
package com.adventnet.tools.prevalent;

public class ConsoleOut {

    public static void print(String msg) {
        System.out.print(msg);
        System.out.flush();
    }

    public static void println(String msg) {
        System.out.println(msg);
    }
}
