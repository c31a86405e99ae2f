/*
 * Gives callers one static getter per tools interface. Each getter passes that interface's class
 * names from ToolsFactoryConstants to ImplementationFactory.getImplementationClass and casts the
 * result. Which name is used is decided by ImplementationFactory, which receives the arguments in
 * the order written here.
 */
package com.me.dc.tools.factory;

import com.me.ems.framework.server.factory.ImplementationFactory;

import static com.me.dc.tools.factory.ToolsFactoryConstants.*;

public class ToolsFactoryProvider {

    public static RDSInterface getRDSImpl() {
        // The cast throws ClassCastException if the returned object does not implement
        // RDSInterface, and because no null check is made, a null result reaches the caller as
        // null.
        return (RDSInterface)ImplementationFactory.getImplementationClass(REMOTE_CONTROL_STANDALONE_SERVICE,REMOTE_CONTROL_PROBE_SERVICE,REMOTE_CONTROL_SUMMARY_SERVICE,DC_OD_REMOTE_CONTROL_PROBE_SERVICE,DC_OD_REMOTE_CONTROL_SUMMARY_SERVICE);
    }

    public static RDSHandlerInterface getRDSHandlerImpl(){
        return (RDSHandlerInterface)ImplementationFactory.getImplementationClass(STANDALONE_RDS_HANDLER_IMPL,PROBE_RDS_HANDLER_IMPL,SUMMARY_RDS_HANDLER_IMPL);
    }

    public static ChatInterface getChatImpl() {
        return (ChatInterface)ImplementationFactory.getImplementationClass(CHAT_STANDALONE_SERVICE,CHAT_PROBE_SERVICE,OP_CHAT_SUMMARY_SERVICE,CHAT_PROBE_SERVICE,OD_CHAT_SUMMARY_SERVICE);
    }

    public static SystemManagerInterface getSystemManagerImpl() {
        return (SystemManagerInterface)ImplementationFactory.getImplementationClass(SYS_MGR_STANDALONE_SERVICE,SYS_MGR_PROBE_SERVICE,SYS_MGR_STANDALONE_SERVICE);
    }

    public static ToolsInterface getToolsImpl() {
        return (ToolsInterface)ImplementationFactory.getImplementationClass(TOOLS_COMMON_STANDALONE_SERVICE,TOOLS_COMMON_PROBE_SERVICE,TOOLS_COMMON_SUMMARY_SERVICE);
    }
}
