package com.me.akm.onpremise.akmexception;

/**
 * The purpose of this class is to define available error codes occurred during
 * AKM operations.
 *
 */
public class AKMErrorCodes {

    public static final String AKM_UNAUTHENTICATED = "AKM401"; //when the API Key is not valid or expired
    public static final String AKM_UNAUTHORISED = "AKM406"; //when the API Key is not authorised for the requested scope or operation

    /**
     * AKMValidationsImpl raises AKM401 for every authentication failure and AKM406 for every
     * authorization failure.
     */
    public static final String AKM_CRUD = "AKM001"; //throws when error occurs in CRUD operation
}
