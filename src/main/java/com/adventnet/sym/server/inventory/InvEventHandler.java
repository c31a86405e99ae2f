/*
 * Passes technician events on to InvPostPopulationHandler: an addition or a removal hands over the
 * technician ID, and any other event id, admin events included, is ignored.
 */
package com.adventnet.sym.server.inventory;

/**
 * Triggers the technician account add and remove events.
 */
public class InvEventHandler {
    public static void addInvTechnicianEvent(int eventId, Long technicianID) {
		switch(eventId) {
			case InvEvents.TECHNICIAN_ADDITION	:
				InvPostPopulationHandler.addTechnicianEventToDiffList(technicianID);
				break;
			case InvEvents.TECHNICIAN_REMOVAL	:
				InvPostPopulationHandler.deleteTechnicianEventToDiffList(technicianID);
				break;

			default:
				break;
		}
	}
}
