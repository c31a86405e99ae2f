/*
 * Holds command IDs, resource IDs, a repository type, slot start and end times and three boolean
 * flags, exposed through getters only. Instances are created from the nested builder. Its
 * constructor takes the five required values, and its setters change any field and return the
 * builder for chaining. build() passes the builder to the constructor, which copies every field,
 * so the values stay fixed afterwards, though the two lists are the same objects the builder held.
 */
package com.adventnet.sym.server.mdm.command;

import java.util.List;

public class SlotCommandDetails {

	private List<Long> commandIDs;
	private List<Long> resourceList;
	private int commandRepositoryType;
	private long slotStartTime; 
	private long slotEndTime;
	private boolean isCheckForSlotTime;
	private boolean isUpdateSlotTime;
	private boolean isUpdateCommandInCatch;
	
	/**
	 * Reads the builder's fields directly; later setter calls on that builder do not change an
	 * already built instance, except through the shared list objects.
	 */
	public SlotCommandDetails(SlotCommandDetailsBuilder slotCommandDetailsBuilder) {
		this.commandIDs = slotCommandDetailsBuilder.commandIDs;
		this.resourceList = slotCommandDetailsBuilder.resourceList;
		this.commandRepositoryType = slotCommandDetailsBuilder.commandRepositoryType;
		this.slotStartTime = slotCommandDetailsBuilder.slotStartTime;
		this.slotEndTime = slotCommandDetailsBuilder.slotEndTime;
		this.isCheckForSlotTime = slotCommandDetailsBuilder.isCheckForSlotTime;
		this.isUpdateSlotTime = slotCommandDetailsBuilder.isUpdateSlotTime;
		this.isUpdateCommandInCatch = slotCommandDetailsBuilder.isUpdateCommandInCatch;
	}
	public List<Long> getCommandIDs() {
		return commandIDs;
	}  
	public List<Long> getResourceList() {
		return resourceList;
	}
	public int getCommandRepositoryType() {
		return commandRepositoryType;
	}
	public long getSlotStartTime() {
		return slotStartTime;
	}
	public long getSlotEndTime() {
		return slotEndTime;
	}
	public boolean isCheckForSlotTime() {
		return isCheckForSlotTime;
	}
	public boolean isUpdateSlotTime() {
		return isUpdateSlotTime;
	}
	public boolean isUpdateCommandInCatch() {
		return isUpdateCommandInCatch;
	}
	public static class SlotCommandDetailsBuilder {
		
		List<Long> commandIDs;
		List<Long> resourceList;
		int commandRepositoryType;
		long slotStartTime; 
		long slotEndTime;
		/**
		 * Defaults when no setter is called: slot-time checking on, slot-time update off, command
		 * update in catch on.
		 */
		boolean isCheckForSlotTime = true;
		boolean isUpdateSlotTime = false;
		boolean isUpdateCommandInCatch = true;
		
		/**
		 * No check is made that start precedes end or that the lists are non-null; the values pass
		 * through unchanged.
		 */
		public SlotCommandDetailsBuilder(List<Long> commandIDs,List<Long> resourceList,int commandRepositoryType,long slotStartTime,long slotEndTime) {
			this.commandIDs = commandIDs;
			this.resourceList = resourceList;
			this.commandRepositoryType = commandRepositoryType;
			this.slotStartTime = slotStartTime;
			this.slotEndTime = slotEndTime;
		}

		public SlotCommandDetailsBuilder setCommandIDs(List<Long> commandIDs) {
			this.commandIDs = commandIDs;
			return this;
		}

		public SlotCommandDetailsBuilder setResourceList(List<Long> resourceList) {
			this.resourceList = resourceList;
			return this;
		}

		public SlotCommandDetailsBuilder setCommandRepositoryType(int commandRepositoryType) {
			this.commandRepositoryType = commandRepositoryType;
			return this;
		}

		public SlotCommandDetailsBuilder setSlotStartTime(long slotStartTime) {
			this.slotStartTime = slotStartTime;
			return this;
		}

		public SlotCommandDetailsBuilder setSlotEndTime(long slotEndTime) {
			this.slotEndTime = slotEndTime;
			return this;
		}

		public SlotCommandDetailsBuilder setCheckForSlotTime(boolean checkForSlotTime) {
			this.isCheckForSlotTime = checkForSlotTime;
			return this;
		}

		public SlotCommandDetailsBuilder setUpdateSlotTime(boolean updateSlotTime) {
			this.isUpdateSlotTime = updateSlotTime;
			return this;
		}

		public SlotCommandDetailsBuilder setUpdateCommandInCatch(boolean updateCommandInCatch) {
			this.isUpdateCommandInCatch = updateCommandInCatch;
			return this;
		}
		
		/**
		 * Each call makes a new instance, so one builder can yield several objects, for example
		 * build(), then setSlotEndTime with a later time, then build() again for a second slot.
		 */
		public SlotCommandDetails build() {
			SlotCommandDetails  slotCommandDetails = new SlotCommandDetails(this);
			return slotCommandDetails;
		}
	}
}
