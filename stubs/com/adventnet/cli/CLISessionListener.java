// Stands in for the maker's CLI library: told when a session's connection goes down.
package com.adventnet.cli;

public interface CLISessionListener {

    void connectionDown(CLISession session);
}
