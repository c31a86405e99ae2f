/*
 * Builds authorization requests that each break one rule and checks the error code carried by the
 * exception that authorizeAPIKey throws.
 */
package com.me.akm.onpremise;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.me.akm.onpremise.akmexception.AKMErrorCodes;
import com.me.akm.onpremise.akmexception.AKMException;
import com.me.akm.onpremise.model.AuthDOModel;
import com.me.akm.onpremise.validations.AKMValidationsImpl;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/** An API key request must name exactly one scope and an operation; otherwise it is refused as AKM406. */
class AKMAuthorizationTest {

    /**
     * Returns the error code of the refusal. assertThrows fails the test if the call returns
     * normally, and every case passes null as the first argument.
     */
    private static String refusal(java.util.List<String> scopes, String operation) {
        AuthDOModel request = new AuthDOModel();
        request.setRequestURI("/api/1.4/som/computers");
        request.setoAuthScopes(scopes);
        request.setOperationType(operation);
        return assertThrows(AKMException.class, () -> new AKMValidationsImpl().authorizeAPIKey(null, request)).getErrorCode();
    }

    @Test
    void requestWithoutOneScopeAndAnOperationIsRefused() {
        // No scopes, two scopes, and an operation of one space, which counts as no operation: each
        // is refused with the same code.
        assertEquals(AKMErrorCodes.AKM_UNAUTHORISED, refusal(null, "read"));
        assertEquals(AKMErrorCodes.AKM_UNAUTHORISED, refusal(Arrays.asList("DCAPI.Read", "DCAPI.Write"), "read"));
        assertEquals(AKMErrorCodes.AKM_UNAUTHORISED, refusal(Collections.singletonList("DCAPI.Read"), " "));
    }
}
