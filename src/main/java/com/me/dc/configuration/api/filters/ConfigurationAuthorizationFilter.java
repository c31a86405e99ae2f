/*
 * Guards configuration REST endpoints as a JAX-RS request filter: for each request it looks at
 * which marker annotations the matched resource method carries and, for each one present, pulls
 * collection, template, script, resource or service ids from the query string, path or request
 * body and checks them against the database and the calling user. The checks run one after another
 * in a fixed order inside a single try block. Any failed check calls abortWith with a 401 response
 * instead of letting the request reach the resource method. The private helpers at the bottom each
 * build one query over a configuration table and answer a yes/no question; they share no state
 * beyond the static logger. Any exception during the checks, including a NumberFormatException
 * from a non-numeric id, also ends in an aborted request.
 */
package com.me.dc.configuration.api.filters;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.config.CollectionUtil;
import com.adventnet.sym.server.config.ConfigUtil;
import com.adventnet.sym.server.config.ScriptRepoUtil;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.adventnet.sym.webclient.configurations.SYMConfigUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.response.DCAPIResponse;
import com.me.dc.common.api.utils.AuthorizationUtil;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.annotations.ValidCollection;
import com.me.dc.configuration.api.annotations.ValidCollectionRole;
import com.me.dc.configuration.api.annotations.ValidCollectionTargetScope;
import com.me.dc.configuration.api.annotations.ValidComputer;
import com.me.dc.configuration.api.annotations.ValidDataSharing;
import com.me.dc.configuration.api.annotations.ValidScript;
import com.me.dc.configuration.api.annotations.ValidTemplate;
import com.me.dc.configuration.api.v1.util.ConfigTemplateUtil;
import com.me.dc.configuration.core.SingleConfigUtil;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.resource.ResourceDataProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.annotation.Priority;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.ext.Provider;

/**
 * Registered as a provider and ordered by priority; JAX-RS runs request filters in ascending
 * priority, so this one runs after filters at the plain AUTHORIZATION priority and any others
 * below AUTHORIZATION + 501.
 */
@Provider
@Priority(Priorities.AUTHORIZATION + 501)
public class ConfigurationAuthorizationFilter implements ContainerRequestFilter {

	/**
	 * Shared static logger for every check; each denial writes one WARNING or INFO entry before
	 * the request is aborted.
	 */
	private static Logger configActionLogger = Logger.getLogger("ConfigActionLogger");

	/**
	 * Injected per request by the runtime; it supplies the resource method whose annotations
	 * select which checks run.
	 */
	@Context
	private ResourceInfo resourceInfo;
	
	@Context 
	private SecurityContext securityContext;


	@Override
	public void filter(ContainerRequestContext containerRequestContext) throws IOException {
		// The matched resource method; every annotation-driven check below is keyed off whether
		// this method carries a given annotation.
		Method method = resourceInfo.getResourceMethod();
		// Built fresh on each call and reused by every denial path, so all checks reject with the
		// same 401 body.
		Response ACCESS_DENIED = DCAPIResponse.dcErrorResponse(Response.Status.UNAUTHORIZED,
				DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized", new String[0]);
		try {
			CustomerInfoUtil customerInfoUtil = CustomerInfoUtil.getInstance();
			// Read once; it turns on the template-customer check and the customer-scope block
			// further down, and changes how the service check picks its customer.
			boolean isMSP = customerInfoUtil.isMSP();
				// Collects the target ids in a fixed precedence: query collectionId, query
				// collectionID, path collectionId, path collectionID, and only if all are absent
				// the body's collectionIds list. -1 marks not found, so a request naming none of
				// these yields the list [-1] and skips the checks below.
				if (method.isAnnotationPresent(ValidCollection.class)) {
					List<Long> collectionIds = new ArrayList<Long>();
					Long collectionId = -1L;
					MultivaluedMap<String, String> pathParameters;
					pathParameters = containerRequestContext.getUriInfo().getPathParameters();
					MultivaluedMap<String, String> queryParameters = containerRequestContext.getUriInfo().getQueryParameters();
					MultivaluedMap<String,String> bodyParameters = AuthorizationUtil.getParameters(containerRequestContext);
					if(queryParameters!=null) {
						if (queryParameters.containsKey("collectionId")) {
							// Only the first value of a repeated parameter is used;
							// ?collectionId=7&collectionId=9 gives 7.
							collectionId = Long.parseLong(queryParameters.get("collectionId").toArray()[0].toString());
						}else if (queryParameters.containsKey("collectionID")) {
							collectionId = Long.parseLong(queryParameters.get("collectionID").toArray()[0].toString());
						}
					}
					if (pathParameters != null && collectionId == -1L) {
						if (pathParameters.containsKey("collectionId")) {
							collectionId = Long.parseLong(pathParameters.get("collectionId").toArray()[0].toString());
						} else if (pathParameters.containsKey("collectionID")) {
							collectionId = Long.parseLong(pathParameters.get("collectionID").toArray()[0].toString());
						} 
					}
				
					// The body list is read only when no single id was found, so a query or path
					// id wins over a body list; body values such as ["3","5"] become [3, 5].
					if(bodyParameters != null && bodyParameters.containsKey("collectionIds") && collectionId == -1L) {
						collectionIds = bodyParameters.get("collectionIds").stream().map(Long::parseLong).collect(Collectors.toList());
					}
					
					// Puts the single id, possibly -1, into the list so the helpers below always
					// receive one shape of input.
					if(collectionIds.isEmpty()) {
						collectionIds.add(collectionId);
					}
					// Queried before the positivity check, so it also runs for [-1]; its result is
					// used only inside the block below.
					Boolean isDeleted = isAnyDeletedCollection(collectionIds);
					
					// The block runs when any id is positive. A list such as [4, 0] is checked,
					// and the non-positive id then fails the existence check.
					if ( collectionIds.stream().anyMatch(collnId-> collnId >0L) ) {
						ValidCollection validCollection = method.getAnnotation(ValidCollection.class);
						// Deleted and missing ids share one denial: if any id is in the deleted
						// state, or the row count differs from the distinct id count, the request
						// is aborted. The template and hidden checks run only when both of these
						// pass.
						if (!isDeleted && isAllCollectionExists(collectionIds)) {
							// Collections that back a template are refused here, before the hidden
							// check runs.
							if (isAnyTemplateCollection(collectionIds)) {
								configActionLogger.log(Level.WARNING, "Trying to access template Collection ids : {0}",
										new Object[] { collectionIds });
								containerRequestContext.abortWith(ACCESS_DENIED);
							}else {
								// The annotation flag is passed as isShowInView; when it is true
								// the hidden check does not query and returns false, so nothing is
								// denied here.
								if(isAnyHiddenCollection(collectionIds, (validCollection.validateForNonConfigCollections())) ) {
									configActionLogger.log(Level.WARNING, "Trying to access Hidden Collection ids : {0}",
											new Object[] { collectionIds });
									containerRequestContext.abortWith(ACCESS_DENIED);
								}
							}
						}else {
							configActionLogger.log(Level.WARNING, "Trying to access deleted Collection ids : {0}",
									new Object[] { collectionIds });
							containerRequestContext.abortWith(ACCESS_DENIED);
						}
					}
				}
				// Reads resourceID from AuthorizationUtil.getParameters; only a positive id whose
				// resource type is 1 is checked, so other types and a missing id pass this block.
				if (method.isAnnotationPresent(ValidComputer.class)) {
					DCUser dcUser = (DCUser) containerRequestContext.getSecurityContext().getUserPrincipal();
					MultivaluedMap<String, String> parameters = AuthorizationUtil.getParameters(containerRequestContext);
					Long resourceId = -1L;
					if (parameters.containsKey("resourceID")) {
						resourceId = Long.parseLong(parameters.get("resourceID").toArray()[0].toString());
					}
					if (resourceId > 0 && ResourceDataProvider.getResourceType(resourceId) == 1) {
						// The managed-computer lookup takes the login id, not the user id.
						Boolean isUserManagingResource = DCCoreUserHandler.isUserManagingComputer(dcUser.getLoginID(), resourceId);
						if (!isUserManagingResource) {
							configActionLogger.log(Level.WARNING, "Trying to access non scope resource id :"+resourceId);
							containerRequestContext.abortWith(ACCESS_DENIED);
						}
					}
				}
				// Precedence differs from the ValidCollection block: query collectionId, path
				// collectionId, query collectionID, then path collectionID; the body is not read.
				if (method.isAnnotationPresent(ValidDataSharing.class)) {
					Long collectionId = -1L;
					DCUser dcUser = (DCUser) containerRequestContext.getSecurityContext().getUserPrincipal();
					MultivaluedMap<String, String> pathParameters = containerRequestContext.getUriInfo().getPathParameters();
					MultivaluedMap<String, String> queryParameters = containerRequestContext.getUriInfo().getQueryParameters();
					if (queryParameters != null && queryParameters.containsKey("collectionId")) {
						collectionId = Long.parseLong(queryParameters.get("collectionId").toArray()[0].toString());
					} else if (pathParameters != null && pathParameters.containsKey("collectionId")) {
						collectionId = Long.parseLong(pathParameters.get("collectionId").toArray()[0].toString());
					} else if (queryParameters != null && queryParameters.containsKey("collectionID")) {
						collectionId = Long.parseLong(queryParameters.get("collectionID").toArray()[0].toString());
					}else if (pathParameters != null && pathParameters.containsKey("collectionID")) {
						collectionId = Long.parseLong(pathParameters.get("collectionID").toArray()[0].toString());
					}				
					Long userId = dcUser.getUserID();
					// Asked even when no id was found; the abort below also requires a positive
					// id, so -1 never denies.
					Boolean isConfigDataSharingOn = ConfigUtil.isConfigurationVisibleToUser(collectionId, userId);
					
					if (!isConfigDataSharingOn && collectionId > 0) {
						configActionLogger.log(Level.WARNING, "Trying to access other users configuration ");
						containerRequestContext.abortWith(ACCESS_DENIED);
					}
				}
				// Besides collection ids this block accepts templates: a templateId in query or
				// path is mapped to its collection, and a body templateIds list is mapped to many
				// collection ids. Lookup order is query, then path, then body, each consulted only
				// while collectionId is still -1.
				if (method.isAnnotationPresent(ValidCollectionRole.class)) {
					ValidCollectionRole validCollectionRole = method.getAnnotation(ValidCollectionRole.class);
					Long collectionId = -1L;
					List<Long> collectionIds = new ArrayList<>();
					DCUser dcUser = (DCUser) containerRequestContext.getSecurityContext().getUserPrincipal();
					Long loginID = dcUser.getLoginID();
					SingleConfigUtil cfgUtil = SingleConfigUtil.getInstance();
					MultivaluedMap<String, String> pathParameters = containerRequestContext.getUriInfo().getPathParameters();
					MultivaluedMap<String, String> queryParameters = containerRequestContext.getUriInfo().getQueryParameters();
					MultivaluedMap<String,String> bodyParameters = AuthorizationUtil.getParameters(containerRequestContext);
					if(queryParameters!= null) {
						if (queryParameters.containsKey("collectionId")) {
							collectionId = Long.parseLong(queryParameters.get("collectionId").toArray()[0].toString());
						} else if (queryParameters.containsKey("collectionID")) {
							collectionId = Long.parseLong(queryParameters.get("collectionID").toArray()[0].toString());
						} else if (queryParameters.containsKey("templateId")) {
							Long templateId = Long.parseLong(queryParameters.get("templateId").toArray()[0].toString());
							// A template id is turned into its collection id here, so the role
							// check below sees collections only.
							collectionId = cfgUtil.getCollectionID(templateId);
						}						
					}					
					if (pathParameters != null ) {
						if(collectionId == -1L) {
							if (pathParameters.containsKey("collectionId")) {
								collectionId = Long.parseLong(pathParameters.get("collectionId").toArray()[0].toString());
							} else if (pathParameters.containsKey("collectionID")) {
								collectionId = Long.parseLong(pathParameters.get("collectionID").toArray()[0].toString());
							} else if (pathParameters.containsKey("templateId")) {
								Long templateId = Long.parseLong(pathParameters.get("templateId").toArray()[0].toString());
								collectionId = cfgUtil.getCollectionID(templateId);
							}
						}
					}
					if(bodyParameters != null ) {
						if(collectionId == -1L) {
							if(bodyParameters.containsKey("collectionId")) {
								collectionId = Long.parseLong(bodyParameters.get("collectionId").toArray()[0].toString());
							} else if (bodyParameters.containsKey("collectionID")) {
								collectionId = Long.parseLong(bodyParameters.get("collectionID").toArray()[0].toString());
							} else if (bodyParameters.containsKey("templateIds")) {
								// Body templateIds such as ["10","11"] are parsed and mapped in
								// one call; the map's values become the collection list checked
								// below.
								List<Long> templateIdList = bodyParameters.get("templateIds").stream().map(Long::parseLong).collect(Collectors.toList());		
								Map<Long, Long> collectionIdMap = cfgUtil.getCollectionIds(templateIdList);
								collectionIds = new ArrayList<Long>(collectionIdMap.values());
							}
						}
					}
					// A single id is added only when positive, so with nothing found the list
					// stays empty.
					if(collectionIds.isEmpty() && collectionId > 0){
						collectionIds.add(collectionId);
					}
					// The annotation decides whether only read access is checked. A failed check
					// denies only when the list is non-empty, so an empty list passes this block
					// whatever configRoleCheck returns.
					boolean isvalidCollectionRole = CollectionUtil.configRoleCheck(collectionIds, loginID, validCollectionRole.validateOnlyReadAccess());
					if (!isvalidCollectionRole && !collectionIds.isEmpty()) {
						configActionLogger.log(Level.WARNING, "accessing config blocked due to role check ");
						containerRequestContext.abortWith(ACCESS_DENIED);
					}
				}
				
				// Only the lower-case collectionId is read here, query before path; the
				// collectionID spelling and the body are not consulted.
				boolean isTechScopeCheckRequired = method.isAnnotationPresent(ValidCollectionTargetScope.class);
				
				if(isTechScopeCheckRequired) {
					long collectionId = -1;
					DCUser dcUser = (DCUser) containerRequestContext.getSecurityContext().getUserPrincipal();
					MultivaluedMap<String, String> pathParameters = containerRequestContext.getUriInfo().getPathParameters();
					MultivaluedMap<String, String> queryParameters = containerRequestContext.getUriInfo().getQueryParameters();
					if (queryParameters != null && queryParameters.containsKey("collectionId")) {
						collectionId = Long.parseLong(queryParameters.get("collectionId").toArray()[0].toString());
					} else if (pathParameters != null && pathParameters.containsKey("collectionId")) {
						collectionId = Long.parseLong(pathParameters.get("collectionId").toArray()[0].toString());
					}
					
					// The collection's creator is looked up first because the technician
					// visibility check takes it together with the collection and the user; with no
					// id found, both calls receive -1.
					Long configCreatedUser = SYMConfigUtil.getUserIDForCollection(collectionId);
					Boolean accessible = SYMClientUtil.showActionLinkForTechinician(collectionId, configCreatedUser, dcUser);
					if(!accessible) {
						configActionLogger.log(Level.INFO,"Collection id  is not accessible for this RO or CG mapped tech");
						containerRequestContext.abortWith(ACCESS_DENIED);
					}
				}
				
				// A single templateId wins over a templateIds list. Three checks follow and each
				// can abort on its own: all ids exist, none is predefined when the annotation
				// forbids it, and under MSP all belong to the caller's customer.
				if (method.isAnnotationPresent(ValidTemplate.class)) {
					MultivaluedMap<String, String> parameters = AuthorizationUtil.getParameters(containerRequestContext);
					List<Long> templateIdList = new ArrayList<>();
					if (parameters.containsKey("templateId")) {
						Long templateId = Long.parseLong(parameters.get("templateId").toArray()[0].toString());
						templateIdList.add(templateId);
					} else if (parameters.containsKey("templateIds")) {
						templateIdList = parameters.get("templateIds").stream().map(Long::parseLong).collect(Collectors.toList());		
					} 
					int validTemplateCount = DBUtil.getRecordCount("DCTemplate", "TEMPLATE_ID",new Criteria(Column.getColumn("DCTemplate", "TEMPLATE_ID"), (Object)templateIdList.toArray(), QueryConstants.IN));
					// Compared with the distinct id count so repeats do not fail: [5, 5, 6] needs
					// two DCTemplate rows to match its two distinct ids.
					if(validTemplateCount != (new HashSet<Long>(templateIdList)).size()) {
						configActionLogger.log(Level.INFO,"Some invalid template Ids {0} present", new Object[]{templateIdList});
						containerRequestContext.abortWith(ACCESS_DENIED);
					}
					if (method.getAnnotation(ValidTemplate.class).allowOnlyUserDefinedTemplate() && ConfigTemplateUtil.isAnyPreDefinedTemplate(templateIdList)) {
						configActionLogger.log(Level.INFO,"Some are pre-defined templates {0} which cannot be accessed", new Object[]{templateIdList});
						containerRequestContext.abortWith(ACCESS_DENIED);
					}
					
					if(isMSP) {
						// X-Customer is read as a request property; null or "all" in any case
						// leaves the customer at -1, which is then passed to the customer check as
						// it is.
						String customerIDStr = (String) containerRequestContext.getProperty("X-Customer");
						long customerID = -1;
						if ((customerIDStr != null) && !customerIDStr.equalsIgnoreCase("all")) {
							customerID = Long.parseLong(customerIDStr);
						}
						if(!isAllTemplatesUnderCustomer(templateIdList, customerID)) {
							configActionLogger.log(Level.INFO,"Some templateIds {0} is not under customerId {1}", new Object[]{templateIdList, customerID});
							containerRequestContext.abortWith(ACCESS_DENIED);
						}
					}
				}
				// Customer-scope checks for MSP: a path id is checked first, then a query id, each
				// choosing collectionId over scriptId. A collection is matched against the
				// customer only when the method also has ValidCollection. A script is matched only
				// when it has ValidScript and is not created for all customers. Otherwise the flag
				// stays true and nothing is denied.
				if (isMSP) {
					String customerIDStr = (String) containerRequestContext.getProperty("X-Customer");
					long customerID = -1;
					if ((customerIDStr != null) && !customerIDStr.equalsIgnoreCase("all")) {
						customerID = Long.parseLong(customerIDStr);
					}
					MultivaluedMap<String, String> pathParameters = containerRequestContext.getUriInfo().getPathParameters();
					if (pathParameters!=null && pathParameters.containsKey("collectionId")) {
						// customerID is reassigned from the header here and keeps that value for
						// the query checks below.
						customerID = Long.parseLong(customerIDStr);
						Long collectionId = Long.parseLong(pathParameters.get("collectionId").toArray()[0].toString());
						boolean isCollectionUnderCustomer = true; 			
						if (method.isAnnotationPresent(ValidCollection.class)) {
							isCollectionUnderCustomer = isCollectionUnderCustomer(collectionId, customerID);
						}
						DCUser dcUser = (DCUser) containerRequestContext.getSecurityContext().getUserPrincipal();
						if (!isCollectionUnderCustomer) {
							configActionLogger.log(Level.INFO,"Collection id from path param is not relation with customer id");
							containerRequestContext.abortWith(ACCESS_DENIED);
						}
					}else if (pathParameters!=null && pathParameters.containsKey("scriptId")) {
						Long scriptId = Long.parseLong(pathParameters.get("scriptId").toArray()[0].toString());
						boolean isScriptUnderCustomer = true;
						if (!ScriptRepoUtil.isCreatedForAllCustomer(scriptId) && method.isAnnotationPresent(ValidScript.class)) {
							customerID = Long.parseLong(customerIDStr);
							isScriptUnderCustomer = isScriptUnderCustomer(scriptId, customerID);
						}
						if (!isScriptUnderCustomer) {
							configActionLogger.log(Level.INFO,"Script id from path param is not relation with customer id");
							containerRequestContext.abortWith(ACCESS_DENIED);
						}
					}
					
					// The query checks run even when a path check already aborted, and use
					// customerID as the path branch left it.
					MultivaluedMap<String, String> queryParameters = containerRequestContext.getUriInfo().getQueryParameters();
					if (queryParameters!=null && queryParameters.containsKey("collectionId")) {
						Long collectionId = Long.parseLong(queryParameters.get("collectionId").toArray()[0].toString());
						boolean isCollectionUnderCustomer = true; 			
						if (method.isAnnotationPresent(ValidCollection.class)) {
							isCollectionUnderCustomer = isCollectionUnderCustomer(collectionId, customerID);
						}
						if (!isCollectionUnderCustomer) {
							configActionLogger.log(Level.INFO,"Collection id from query param is not relation with customer id");
							containerRequestContext.abortWith(ACCESS_DENIED);
						}
					}else if (queryParameters!=null && queryParameters.containsKey("scriptId")) {
						Long scriptId = Long.parseLong(queryParameters.get("scriptId").toArray()[0].toString());
						boolean isScriptUnderCustomer = true;
						if (!ScriptRepoUtil.isCreatedForAllCustomer(scriptId) && method.isAnnotationPresent(ValidScript.class)) {
							customerID = Long.parseLong(customerIDStr);
							isScriptUnderCustomer = isScriptUnderCustomer(scriptId, customerID);
						}
						if (!isScriptUnderCustomer) {
							configActionLogger.log(Level.INFO,"Script id from path param is not relation with customer id");
							containerRequestContext.abortWith(ACCESS_DENIED);
						}
					}
					
				}
				
				// Runs for every request regardless of annotations: when the path has serviceID
				// and the query has serviceName, the service must be mapped to the customer.
				MultivaluedMap<String, String>  pathParameters = containerRequestContext.getUriInfo().getPathParameters();
				MultivaluedMap<String, String>  queryParameters = containerRequestContext.getUriInfo().getQueryParameters();
				
				if(pathParameters.containsKey("serviceID") && queryParameters.containsKey("serviceName")) {
					Long serviceID = Long.parseLong(pathParameters.get("serviceID").toArray()[0].toString());
					// Non-MSP requests always use the default customer; MSP requests use the
					// X-Customer value unless it is "All" in any case.
					Long customerID = CustomerInfoUtil.getInstance().getDefaultCustomer();
					if(isMSP) {
						String custIDStr = (String) containerRequestContext.getProperty("X-Customer");
						if(!custIDStr.equalsIgnoreCase("All")) {
							customerID = Long.parseLong(custIDStr);
						}
					}
					
					if(!isCustomerMappedForService(serviceID, customerID)){
						configActionLogger.log(Level.WARNING, "Invalid service for the customer ID");
						containerRequestContext.abortWith(ACCESS_DENIED);
					}
				}
				
						
		} catch(DCAPIException e){
			// A DCAPIException carries its own error, so its response replaces the generic 401.
			configActionLogger.log(Level.WARNING, "DCAPIException in ConfigurationAuthorizationFilter...", e);
			containerRequestContext.abortWith(DCAPIResponse.dcErrorResponse(e));
		}
		catch (Exception e) {
			// Any other failure, such as a non-numeric id passed to Long.parseLong, denies with
			// the generic 401 instead of letting the request through.
			configActionLogger.log(Level.WARNING, "Exception in ConfigurationAuthorizationFilter...", e);
			containerRequestContext.abortWith(ACCESS_DENIED);
		}
	}

	/**
	 * True when at least one CollnToCustomerRel row links this collection to this customer; read
	 * through the cached persistence.
	 */
	private boolean isCollectionUnderCustomer(Long collectionId, Long customerId) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("CollnToCustomerRel", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
		DataObject dataObject = SyMUtil.getCachedPersistence().get("CollnToCustomerRel", criteria);
		return !dataObject.isEmpty();
	}

	/**
	 * True when at least one ScriptRepoToCustomerRel row links this script to this customer; read
	 * through the cached persistence.
	 */
	private boolean isScriptUnderCustomer(Long scriptId, Long customerId) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("ScriptRepoToCustomerRel", "SCRIPT_ID"), scriptId, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("ScriptRepoToCustomerRel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
		DataObject dataObject = SyMUtil.getCachedPersistence().get("ScriptRepoToCustomerRel", criteria);
		return !dataObject.isEmpty();
	}
	
	/**
	 * Single-id form of isAllTemplatesUnderCustomer.
	 */
	private boolean isTemplateUnderCustomer(Long templateId, Long customerId) throws Exception {
		List<Long> templateIdList = Collections.singletonList(templateId);
		return isAllTemplatesUnderCustomer(templateIdList, customerId);
	}
	
	/**
	 * Left joins the customer mapping and the template tags onto CollectionTemplate. Because the
	 * or is applied after the and, the criteria read as (TEMPLATE_ID in ids and CUSTOMER_ID =
	 * customer) or (tag TEMPLATE_ID in ids), so a template with a tag row passes whatever its
	 * customer.
	 */
	private boolean isAllTemplatesUnderCustomer(List<Long> templateIds, Long customerId) throws Exception {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CollectionTemplate"));
		selectQuery.addJoin(new Join("CollectionTemplate", "CollnToCustomerRel", new String[] {"COLLECTION_ID"}, new String[] {"COLLECTION_ID"}, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("CollectionTemplate", "DCTemplateTag", new String[] {"TEMPLATE_ID"}, new String[] {"TEMPLATE_ID"}, Join.LEFT_JOIN));
		Criteria criteria = new Criteria(Column.getColumn("CollectionTemplate", "TEMPLATE_ID"), templateIds.toArray(), QueryConstants.IN);
		criteria = criteria.and(new Criteria(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
		criteria = criteria.or((new Criteria(Column.getColumn("DCTemplateTag", "TEMPLATE_ID"), templateIds.toArray(), QueryConstants.IN)));
		selectQuery.setCriteria(criteria);
		// The count is compared with the distinct id count: for [8, 9] where 8 is mapped to the
		// customer and 9 has a tag row, both match and the result is true; if 9 matched neither,
		// the count falls short and the result is false.
		return ((com.adventnet.sym.server.util.DBUtil.getRecordCount(selectQuery, "CollectionTemplate", "TEMPLATE_ID")) == (new HashSet<Long>(templateIds)).size());
	}
	/**
	 * Returns false when no row matches; otherwise takes the first COLLECTION_ID from
	 * CfgDataToCollection and delegates to isCollectionUnderCustomer.
	 */
	private boolean isConfigDataUnderCustomer(Long configDataId, Long customerId) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("CfgDataToCollection", "CONFIG_DATA_ID"), configDataId, QueryConstants.EQUAL);
		DataObject dataObject = SyMUtil.getCachedPersistence().get("CollectionTemplate", criteria);
		if (dataObject != null && dataObject.isEmpty()) {
			return !dataObject.isEmpty();
		} else {
			Long collectionId = Long.parseLong(dataObject.getFirstValue("CfgDataToCollection", "COLLECTION_ID").toString());
			return isCollectionUnderCustomer(collectionId, customerId);
		}
	}
	
	/**
	 * Single-id form of isAnyDeletedCollection.
	 */
	private boolean isDeletedCollection(Long collectionId) throws Exception {
		List<Long> collectionIdList = Collections.singletonList(collectionId);
		return isAnyDeletedCollection(collectionIdList);
	}

	/**
	 * True when any listed id has COLLECTION_STATE 2. Sorting and a one-row range stop the read at
	 * the first match, since only emptiness is tested.
	 */
	private boolean isAnyDeletedCollection(List<Long> collectionIds) throws Exception {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Collection"));
		Criteria criteria = new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), collectionIds.toArray(), QueryConstants.IN);
		criteria = criteria
				.and(new Criteria(Column.getColumn("Collection", "COLLECTION_STATE"), Integer.valueOf(2), QueryConstants.EQUAL));
		selectQuery.setCriteria(criteria);
		selectQuery.addSelectColumn(Column.getColumn("Collection", "COLLECTION_ID"));		
		selectQuery.addSortColumn(new SortColumn(Column.getColumn("Collection", "COLLECTION_ID"), true));
		selectQuery.setRange(new Range(0, 1));
		DataObject dataObject = SyMUtil.getCachedPersistence().get(selectQuery);
		return !dataObject.isEmpty();
	}
	
	/**
	 * When isShowInView is false, looks for any listed collection with SHOW_IN_VIEW false or
	 * IS_CONFIG_COLLECTION false and fetches at most one row. When it is true, the database is not
	 * queried and false is returned.
	 */
	private boolean isAnyHiddenCollection(List<Long> collectionIds, boolean isShowInView) throws Exception{
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Collection"));
		Criteria criteria = new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), collectionIds.toArray(), QueryConstants.IN);
		Criteria cri = new Criteria(Column.getColumn("Collection", "SHOW_IN_VIEW"), false, QueryConstants.EQUAL);
		if(!isShowInView) {
			cri = cri.or(new Criteria(Column.getColumn("Collection", "IS_CONFIG_COLLECTION"), false, QueryConstants.EQUAL));
			criteria = criteria.and(cri);
			selectQuery.setCriteria(criteria);
			selectQuery.addSelectColumn(Column.getColumn("Collection", "COLLECTION_ID"));
			selectQuery.addSortColumn(new SortColumn(Column.getColumn("Collection", "COLLECTION_ID"), true));
			selectQuery.setRange(new Range(0, 1));
			DataObject dataObject = SyMUtil.getCachedPersistence().get(selectQuery);
			return !dataObject.isEmpty();
		}else {
			return false;
		}
	}
	
	/**
	 * Single-id form of isAllCollectionExists.
	 */
	private boolean isCollectionExists(Long collectionId) throws Exception {
		List<Long> collectionIdList = Collections.singletonList(collectionId);
		return isAllCollectionExists(collectionIdList);
	}
	
	/**
	 * The count is compared with the number of distinct ids. For [4, 4], one row matches
	 * against one distinct id, so the check passes.
	 */
	private boolean isAllCollectionExists(List<Long> collectionIds) throws Exception {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Collection"));		
		Criteria criteria = new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), collectionIds.toArray(), QueryConstants.IN);
		selectQuery.setCriteria(criteria);
		// The query selects a count of matching ids, which is then compared; for [3, 5] where only
		// 3 exists, one match against two distinct ids gives false.
		selectQuery.addSelectColumn(Column.getColumn("Collection", "COLLECTION_ID").count());
		return com.adventnet.sym.server.util.DBUtil.getRecordCount(selectQuery) == (new HashSet<Long>(collectionIds)).size();
	}

	/**
	 * True when any listed collection appears in CollectionTemplate, meaning it backs a template.
	 * Reads through getPersistence rather than the cached persistence used by several other
	 * helpers, and fetches at most one row.
	 */
	private Boolean isAnyTemplateCollection(List<Long> collectionIds) throws Exception {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CollectionTemplate"));
		Criteria criteria = new Criteria(Column.getColumn("CollectionTemplate", "COLLECTION_ID"), collectionIds.toArray(), QueryConstants.IN);
		selectQuery.setCriteria(criteria);
		selectQuery.addSelectColumn(Column.getColumn("CollectionTemplate", "TEMPLATE_ID"));
		
		selectQuery.addSortColumn(new SortColumn(Column.getColumn("CollectionTemplate", "TEMPLATE_ID"), true));
		selectQuery.setRange(new Range(0, 1));
		DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
		return !dataObject.isEmpty();
	}
	
	/**
	 * Counts ServiceEntryToCustomerRel rows for this service and customer; only a count of exactly
	 * one is valid, so zero rows and duplicate mappings both deny.
	 */
	private Boolean isCustomerMappedForService(Long serviceID,Long customerId) throws Exception
	{
		boolean isValidService=false;
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ServiceEntryToCustomerRel"));
		Criteria cri = new Criteria(new Column("ServiceEntryToCustomerRel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
		Criteria cr1 = new Criteria(new Column("ServiceEntryToCustomerRel", "SERVICE_ID"), serviceID, QueryConstants.EQUAL);
		selectQuery.setCriteria(cri.and(cr1));
		Column column = new Column("ServiceEntryToCustomerRel", "SERVICE_ID");
		column = column.count();
		selectQuery.addSelectColumn(column);
		long count = com.adventnet.sym.server.util.DBUtil.getRecordCount(selectQuery); 
		if(count == 1){
			isValidService = true;
		}
		return isValidService;
	}
	
}
