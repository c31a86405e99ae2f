package com.me.devicemanagement.onpremise.server.admin;

import java.util.Properties;

/**
 * The help desk (Zendesk) integration's link between its agents and the console's technicians.
 */
public interface DMZendeskAPI {

    /** The console user mapped to the help desk user; empty when there is none. */
    Properties getUserMappedToZendesk(Long zendeskUser);

    /** The API key the technician uses for the integration service (serviceType); null when there is none. */
    String fetchAPIKeyForTech(Long loginId, int serviceType);

    /** Removes the help desk user mappings of the administrator's login. */
    void deleteZendeskUserMappingForAdmin(Long loginId);
}
