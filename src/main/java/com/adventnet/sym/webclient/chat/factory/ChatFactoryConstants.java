package com.adventnet.sym.webclient.chat.factory;

/**
 * <p>
 * This class holds the implementation details for chat.
 * </p> 
 * 
 * <p>
 * Directly use implementation class name for Model and ViewControllers to easily identify the concrete classes which will be used in each server.
 * </p>
 * Create a constant here to map the implementation class and use them in the code.

 */

public class ChatFactoryConstants {

	/**
	 * Values are fully qualified class names held as strings, so moving or renaming an
	 * implementation class means updating the matching constant by hand.
	 */
	public static final String SUMMARY_CHAT_IMPL = "com.adventnet.sym.webclient.chat.summaryserver.summary.SummaryDCChatImpl";
	public static final String PROBE_CHAT_IMPL = "com.adventnet.sym.webclient.chat.summaryserver.probe.ProbeDCChatImpl";
	public static final String STANDALONE_CHAT_IMPL = "com.adventnet.sym.webclient.chat.standalone.DCChatImpl";
}
