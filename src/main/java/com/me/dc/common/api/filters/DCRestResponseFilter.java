/*
 * Runs after every REST call handled by JAX-RS: for API-key logins it flushes the credentials, for
 * other requests flagged as probe requests it queues the request with its response status, and
 * then it always logs the status, method and URI. Last, it raises a per-integration usage counter
 * in the IntegrationParams table when the DC-Integ-Param header maps to a param name. A failure
 * while updating the counter is logged and never reaches the caller.
 */
package com.me.dc.common.api.filters;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.ems.summaryserver.factory.ProbeMgmtFactoryProvider;
import com.me.ems.summaryserver.summary.probedistribution.ProbeDistributionInitializer;

import java.io.IOException;
import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.Context;
import javax.ws.rs.ext.Provider;

@Provider
public class DCRestResponseFilter implements ContainerResponseFilter {

	Logger apiLogger = Logger.getLogger("dcRestAPILogger");

	/**
	 * Injected per request by JAX-RS; read only for its "isProbeRequest" attribute.
	 */
	@Context
	private HttpServletRequest servletRequest;

	@Override
	public void filter(ContainerRequestContext containerRequestContext, ContainerResponseContext containerResponseContext) throws IOException {
		// A missing property is treated as false, so only an explicit true causes the flush and
		// skips probe queuing.
		final Boolean isAPILogin = (Boolean) containerRequestContext.getProperty("isAPILogin");
		if (isAPILogin != null && isAPILogin) {
			ApiFactoryProvider.getAuthUtilAccessAPI().flushCredentials();
		}
		final int statusCode = containerResponseContext.getStatus();

		final URI urlInfo = containerRequestContext.getUriInfo().getAbsolutePath();
		final String requestMethod = containerRequestContext.getMethod();

		if (isAPILogin == null || !isAPILogin) {
			final ProbeDistributionInitializer probeDistributionInitializer = ProbeMgmtFactoryProvider.getProbeDistributionInitializer();
			boolean isProbeRequest = false;
			// The attribute is parsed through toString, so a Boolean true or the string "true"
			// both count; any other value or absence leaves it false.
			if (servletRequest.getAttribute("isProbeRequest") != null) {
				isProbeRequest = Boolean.parseBoolean(servletRequest.getAttribute("isProbeRequest").toString());
			}
			if (probeDistributionInitializer != null && isProbeRequest) {
				probeDistributionInitializer.addToProbeQueue(servletRequest, statusCode, containerRequestContext, 1);
			}
		}
		// Logged as: status | method | absolute URI
		final String separator = " | ";
		// For example, this produces "404 | DELETE | " followed by the absolute URI.
		apiLogger.log(Level.INFO, "{0}{1}{2}{3}{4}", new Object[] { statusCode, separator, requestMethod, separator, urlInfo });

		updateTrackingParams(containerRequestContext);

	}

	/*
	 * Increments the usage counter in IntegrationParams for the API param name mapped from the DC-Integ-Param header
	 */
	private void updateTrackingParams(ContainerRequestContext containerRequestContext) {

		try {
			// Without this header no counting is done.
			String dc_integ_param_header_value = containerRequestContext.getHeaderString("DC-Integ-Param");

			if (dc_integ_param_header_value != null) {
				String api_url = containerRequestContext.getUriInfo().getPath();
				String api_param_name = SolutionUtil.getInstance().getAPIParamName(dc_integ_param_header_value, api_url);
				// A null or empty mapping means the call is not tracked.
				if (api_param_name != null && !api_param_name.equals("")) {
					SelectQuery selectQuery = new SelectQueryImpl(new Table("IntegrationParams"));
					selectQuery.addSelectColumn(Column.getColumn("IntegrationParams", "INTEGRATION_PARAM_ID"));
					selectQuery.addSelectColumn(Column.getColumn("IntegrationParams", "PARAM_NAME"));
					selectQuery.addSelectColumn(Column.getColumn("IntegrationParams", "PARAM_VALUE"));

					Criteria queryNameCriteria = new Criteria(new Column("IntegrationParams", "PARAM_NAME"), api_param_name, QueryConstants.EQUAL);
					selectQuery.setCriteria(queryNameCriteria);

					// The class-wide lock makes the read, increment and write one step for
					// concurrent requests in this JVM, so two calls cannot both read 41 and both
					// write 42.
					synchronized (DCRestResponseFilter.class) {
					DataObject dataObject = DataAccess.get(selectQuery);
					// The first tracked call for a name inserts a row with the count "1".
					if (dataObject.isEmpty()) {
						Row row = new Row("IntegrationParams");
						row.set("PARAM_NAME", api_param_name);
						row.set("PARAM_VALUE", String.valueOf(1));
						dataObject.addRow(row);
						DataAccess.add(dataObject);
					} else {
						Row row = dataObject.getRow("IntegrationParams");
						// The count is stored as text, so "41" becomes "42"; non-numeric text
						// throws and is caught below.
						Long param_value = Long.parseLong((String) row.get("PARAM_VALUE"));
						row.set("PARAM_VALUE", String.valueOf(param_value + 1));
						dataObject.updateRow(row);
						DataAccess.update(dataObject);
					}
					}
				}
			}
		} catch (Exception e) {
			// The exception is swallowed so a counter failure never changes the response.
			apiLogger.log(Level.WARNING, "Exception occurred while updating METracking Params", e);
		}
	}
}
