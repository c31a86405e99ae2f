/*
 * Checks message lookup. Jackson reading a DomainInfoModel turns error_remarks into the key's text
 * when the key exists and keeps it as given otherwise. I18N.getMsg fills placeholders from its
 * arguments and returns an unknown key unchanged.
 */
package com.adventnet.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.me.mdm.server.enrollment.api.model.DomainInfoModel;

import org.junit.jupiter.api.Test;

class I18NTest {

    @Test
    void domainErrorRemarksAreReadAsMessageKeys() throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        DomainInfoModel known = mapper.readValue("{\"error_remarks\":\"dc.common.UNKNOWN\"}", DomainInfoModel.class);
        DomainInfoModel unknown = mapper.readValue("{\"error_remarks\":\"mdm.no.such.remark\"}", DomainInfoModel.class);

        assertEquals("Unknown", known.getErrorRemarks());
        assertEquals("mdm.no.such.remark", unknown.getErrorRemarks());
    }

    @Test
    void argumentsFillThePlaceholders() {
        assertEquals("The value of CUSTOMER_NAME holds characters that are not allowed",
                I18N.getMsg("dc.rest.api.customer.import.safe_string_1", new Object[]{"CUSTOMER_NAME"}));
        assertEquals("no.such.key", I18N.getMsg("no.such.key", new Object[]{"x"}));
    }
}
