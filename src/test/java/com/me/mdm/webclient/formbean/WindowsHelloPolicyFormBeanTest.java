/*
 * Maps a form that names only its table and no columns, and expects dynaFormToDO to throw
 * SyMException instead of filling the data object.
 */
package com.me.mdm.webclient.formbean;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.exception.SyMException;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The Windows Hello payload's form, mapped to its rows. */
class WindowsHelloPolicyFormBeanTest {

    @Test
    void formThatCannotBeMappedFailsWithTheMappingError() {
        JSONObject form = new JSONObject().put("TABLE_NAME", "WindowsHelloPolicy");

        assertThrows(SyMException.class, () -> new WindowsHelloPolicyFormBean().dynaFormToDO(new JSONObject(), new JSONObject[] {form}, new WritableDataObject()));
    }
}
