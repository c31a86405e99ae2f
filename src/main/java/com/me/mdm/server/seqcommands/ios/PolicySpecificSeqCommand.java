package com.me.mdm.server.seqcommands.ios;

import java.util.List;

import org.json.JSONObject;

/**
 * Builds the sequential command that a policy's payloads need on an Apple device, from the
 * policy's configuration DataObjects and the policy parameters (COLLECTION_ID, order and the like).
 */
public interface PolicySpecificSeqCommand {

    JSONObject getSequentialCommandForPolicy(List configDoList, JSONObject policyParams) throws Exception;
}
