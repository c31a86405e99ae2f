package com.adventnet.sym.server.factory;

import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.List;
import java.util.Properties;

/**
 * Reads the objects (computers, users, groups, OUs, sites, containers; by their type code) of an
 * Active Directory domain: each object as Properties of the LDAP attributes asked for.
 * DCApiFactoryProvider.getDCADAccessAPI() hands out the implementation that the
 * DC_AD_ACCESS_API_CLASS setting names.
 */
public interface DCADAccessAPI {

    /** The objects of the type under the parent (the domain when parentGUID is null), searchLevel deep. */
    List getADObjects(String domainName, int objectType, String parentGUID, List attributes, int searchLevel) throws SyMException;

    /** The objects of the type under the parent (the domain when parentGUID is null), without sub-OUs when isExcludeSubOU. */
    List getADObjects(String domainName, int objectType, String parentGUID, List attributes, boolean isExcludeSubOU) throws SyMException;

    /** The objects whose fields match the search key. */
    List searchAndFetchADObject(String domainName, Integer searchByFields, List returnFields, String searchKey) throws SyMException;

    /** The objects of the type under the parent whose name matches searchValue, without sub-OUs when isExcludeSubOU. */
    List searchAndFetchADObject(String domainName, String parentGUID, int objectType, List attributes, String searchValue, boolean isExcludeSubOU) throws SyMException;

    /** The number of objects of the type under the parent (the domain when parentGUID is null). */
    int getADObjectCount(String domainName, int objectType, String parentGUID) throws SyMException;

    /** The object of the type with the GUID; null when there is none. */
    Properties getThisADObjectByGUID(String domainName, String guid, int objectType, List attributes) throws SyMException;

    /** The object of the type with the name; null when there is none. */
    Properties getThisADObjectByName(String domainName, String name, int objectType, List attributes) throws SyMException;

    /** The objects of the type whose names match the filter ("All" for every one). */
    List<Properties> getADObjectByCharacter(String domainName, int objectType, List<String> attributes, String filterString) throws SyMException;

    /** The members of the group, of the target type. */
    List getGroupMemberDetails(String domainName, String groupName, int targetType, Long customerId) throws SyMException;

    String getDomainGUID(String domainName, Long customerId) throws SyMException;

    boolean isValidADObjectName(String domainName, String objectName, int objectType) throws SyMException;
}
