package com.me.mdm.server.command;

import org.json.JSONObject;

/**
 * The kinds of processors a device's command response is handed to, by when they run.
 */
public class CommandResponseProcessor {

    /**
     * Processes a response taken from the queue the response was added to.
     */
    public interface QueuedResponseProcessor {
        JSONObject processQueuedCommand(JSONObject params) throws Exception;
    }

    /**
     * Processes the response of a command of a sequence as soon as it arrives, before the next command of the
     * sequence is sent.
     */
    public interface ImmediateSeqResponseProcessor {
        JSONObject processImmediateSeqCommand(JSONObject params);
    }

    /**
     * Processes, from the queue, the response of a command of a sequence.
     */
    public interface SeqQueuedResponseProcessor {
        JSONObject processSeqQueuedCommand(JSONObject params);
    }
}
