package com.me.dc.common.api.v1.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The messages of one kind shown on a page (messageType one of DCMessageConstants' alerts,
 * informations, inprogress, videos), each a map of its id, name, title, content and attributes.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DCMessageGroup {

	private String messageType;
	private List<Map> messageList = new ArrayList<>();

	public DCMessageGroup(String messageType) {
		this.messageType = messageType;
	}

	public String getMessageType() {
		return messageType;
	}

	public List<Map> getMessageList() {
		return messageList;
	}

	public void addMessage(Map message) {
		messageList.add(message);
	}
}
