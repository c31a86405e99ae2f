/*
 * Holds one page of message groups plus an optional count.
 */
package com.me.dc.common.api.v1.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

/**
 * Null fields are left out of the JSON, which is why the fields are boxed: an unset pageNumber,
 * considerCount or messageCount does not appear at all.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DCMessage {

	private Long pageNumber;
	private List<DCMessageGroup> messages;
	private Boolean considerCount;
	private Integer messageCount;
	
	public List<DCMessageGroup> getMessages()
	{
		return messages;
	}
	
	public void setMessages(List<DCMessageGroup> messages)
	{
		this.messages = messages;
	}
	
	public Boolean getConsiderCount()
	{
		return considerCount;
	}
	
	public void setConsiderCount(Boolean considerCount)
	{
		this.considerCount = considerCount;
	}

	public Long getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(Long pageNumber) {
		this.pageNumber = pageNumber;
	}
	
	/**
	 * Creates the list on first use, so groups can be added without calling setMessages first.
	 * Once a list has been set, groups are appended to that same list.
	 */
	public void addMessageGroup(DCMessageGroup dcMessageGroup)
	{
		if(messages == null)
		{
			messages = new ArrayList<>();
		}
		messages.add(dcMessageGroup);
	}

	public Integer getMessageCount() {
		return messageCount;
	}

	public void setMessageCount(Integer messageCount) {
		this.messageCount = messageCount;
	}
}
