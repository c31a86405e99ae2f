// Stands in for the maker's contract of a module loaded into a running server: initialised, started
// in two steps, and stopped.
package com.adventnet.mfw.modulestartup;

public interface ModuleStartStopProcessor {

    void initialize() throws Exception;

    void preStartProcess() throws Exception;

    void postStartProcess() throws Exception;

    void stopProcess() throws Exception;
}
