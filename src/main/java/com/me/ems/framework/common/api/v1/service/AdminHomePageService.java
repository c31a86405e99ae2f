package com.me.ems.framework.common.api.v1.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.EMSProductUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.common.api.v1.model.AdminHomePageData;
import com.me.ems.framework.common.api.v1.model.AdminHomePageMeta;
import com.me.ems.framework.uac.api.v1.model.User;
import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.ws.rs.core.Response;

/**
 * The sections of the Admin tab and their pages, from conf/admin-home-page.json under the server
 * home: a JSON array of {"sectionDetails": {...}, "sectionPages": [{...}, ...]} whose entries take
 * the fields of AdminHomePageData ("name" and "displayName" required; "sectionIcon" and "pageURL"
 * name the icon and URL).
 *
 * <p>An entry (section or page) is shown only when every condition it sets holds:
 * <ul>
 * <li>roles: comma separated role names; the user needs one of them, or all of them when
 * multiRoleCheck is "true";</li>
 * <li>forSAS / forMSP: "true" shows it only on SAS / MSP, "false" hides it there;</li>
 * <li>productCode, productType, licenseType, licenseVersion: comma separated values the server's
 * product code (EMSProductUtil), product type, licence type or licence version must be among;
 * the matching is*Negation = "true" turns the condition round;</li>
 * <li>emsServerType: "probe", "summary" or "standalone", the server's role;</li>
 * <li>customCheckClass / customCheckMethod: a public static method without arguments returning
 * boolean; false, or any failure to call it, hides the entry.</li>
 * </ul>
 * forBundle is not evaluated. A section left with no page is dropped. Display names and
 * movedToTab are translated. A missing configuration file gives an empty list.
 */
public class AdminHomePageService {

    private static final Logger LOGGER = Logger.getLogger(AdminHomePageService.class.getName());
    public static final String CONF_FILE = "admin-home-page.json";

    public List<AdminHomePageData> getAdminTabComponents(User user) throws APIException {
        List<AdminHomePageMeta> sections;
        try {
            File conf = new File(ApiFactoryProvider.getUtilAccessAPI().getServerHome() + File.separator + "conf" + File.separator + CONF_FILE);
            if (!conf.isFile()) {
                LOGGER.log(Level.INFO, "No {0}; the Admin tab has no sections", CONF_FILE);
                return Collections.emptyList();
            }
            ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            sections = mapper.readValue(conf, new TypeReference<List<AdminHomePageMeta>>() { });
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Cannot read " + CONF_FILE, ex);
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
        }
        List<AdminHomePageData> result = new ArrayList<>();
        try {
            for (AdminHomePageMeta section : sections) {
                AdminHomePageData details = section.getSectionDetails();
                if (details == null || !isShown(details, user)) {
                    continue;
                }
                List<AdminHomePageData> pages = new ArrayList<>();
                if (section.getSectionPages() != null) {
                    for (AdminHomePageData page : section.getSectionPages()) {
                        if (isShown(page, user)) {
                            pages.add(page.copyWithI18N());
                        }
                    }
                }
                if (pages.isEmpty()) {
                    continue;
                }
                AdminHomePageData shown = details.copyWithI18N();
                shown.setPages(pages);
                result.add(shown);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Cannot build the Admin tab sections", ex);
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
        }
        return result;
    }

    /** Whether the entry's conditions (see the class description) hold for the user and server. */
    boolean isShown(AdminHomePageData entry, User user) {
        if (!rolesMatch(entry.getRoles(), "true".equalsIgnoreCase(entry.getMultiRoleCheck()), user)) {
            return false;
        }
        if (!flagMatches(entry.getForSAS(), CustomerInfoUtil.isSAS())) {
            return false;
        }
        if (!flagMatches(entry.getForMSP(), CustomerInfoUtil.getInstance().isMSP())) {
            return false;
        }
        if (entry.getProductCode() != null && !entry.getProductCode().trim().isEmpty()) {
            boolean any = false;
            for (String code : split(entry.getProductCode())) {
                any |= EMSProductUtil.getEMSProductCode().contains(code);
            }
            if (any == "true".equalsIgnoreCase(entry.getIsProductCodeNegation())) {
                return false;
            }
        }
        LicenseProvider licence = LicenseProvider.getInstance();
        if (!listMatches(entry.getProductType(), entry.getIsProductTypeNegation(), licence.getProductType())
                || !listMatches(entry.getLicenseType(), entry.getIsLicenseTypeNegation(), licence.getLicenseType())
                || !listMatches(entry.getLicenseVersion(), entry.getIsLicenseVersionNegation(), licence.getLicenseVersion())) {
            return false;
        }
        if (entry.getEmsServerType() != null && !entry.getEmsServerType().trim().isEmpty()) {
            String serverType = SyMUtil.isProbeServer() ? "probe" : SyMUtil.isSummaryServer() ? "summary" : "standalone";
            if (!split(entry.getEmsServerType()).contains(serverType)) {
                return false;
            }
        }
        if (entry.getCustomCheckClass() != null && entry.getCustomCheckMethod() != null) {
            try {
                Method check = Class.forName(entry.getCustomCheckClass()).getMethod(entry.getCustomCheckMethod());
                return Boolean.TRUE.equals(check.invoke(null));
            } catch (Exception ex) {
                LOGGER.log(Level.WARNING, "The check " + entry.getCustomCheckClass() + "." + entry.getCustomCheckMethod() + " failed; hiding " + entry.getName(), ex);
                return false;
            }
        }
        return true;
    }

    private static boolean rolesMatch(String roles, boolean all, User user) {
        if (roles == null || roles.trim().isEmpty()) {
            return true;
        }
        if (user == null) {
            return false;
        }
        List<String> needed = split(roles);
        for (String role : needed) {
            boolean has = user.isUserInRole(role);
            if (all && !has) {
                return false;
            }
            if (!all && has) {
                return true;
            }
        }
        return all;
    }

    private static boolean flagMatches(String flag, boolean actual) {
        if (flag == null || flag.trim().isEmpty()) {
            return true;
        }
        return Boolean.parseBoolean(flag.trim()) == actual;
    }

    private static boolean listMatches(String values, String negation, String actual) {
        if (values == null || values.trim().isEmpty()) {
            return true;
        }
        boolean contained = actual != null && split(values).contains(actual.trim());
        return contained != "true".equalsIgnoreCase(negation);
    }

    private static List<String> split(String values) {
        List<String> list = new ArrayList<>();
        for (String value : values.split(",")) {
            if (!value.trim().isEmpty()) {
                list.add(value.trim());
            }
        }
        return list;
    }
}
