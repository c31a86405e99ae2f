package com.me.ems.onpremise.security.certificate.api.v1.controller.entityreader;

import com.me.ems.onpremise.security.certificate.api.model.CertificateFormBean;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.Provider;

/**
 * Reads the certificate import form (multipart/form-data) into a CertificateFormBean: the parts "certificate"
 * (with its file name), "privateKey" and "password", as the servlet parsed them (the REST servlets take multipart
 * uploads, and the request's parameters, which the authorization filters read, are parsed from the same body).
 * Other parts are ignored.
 */
@Provider
@Consumes(MediaType.MULTIPART_FORM_DATA)
public class ImportCertificateEntityReader implements MessageBodyReader<CertificateFormBean> {

    @Context
    private HttpServletRequest request;

    @Override
    public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return CertificateFormBean.class.isAssignableFrom(type);
    }

    @Override
    public CertificateFormBean readFrom(Class<CertificateFormBean> type, Type genericType, Annotation[] annotations, MediaType mediaType,
            MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException {
        CertificateFormBean form = new CertificateFormBean();
        try {
            for (Part part : request.getParts()) {
                byte[] data;
                try (InputStream in = part.getInputStream()) {
                    data = in.readAllBytes();
                }
                if ("certificate".equals(part.getName())) {
                    form.setCertificate(data);
                    form.setCertificateFileName(part.getSubmittedFileName());
                } else if ("privateKey".equals(part.getName())) {
                    form.setPrivateKey(data);
                } else if ("password".equals(part.getName())) {
                    form.setPassword(new String(data, StandardCharsets.UTF_8));
                }
            }
        } catch (ServletException ex) {
            throw new BadRequestException("The form cannot be read", ex);
        }
        return form;
    }
}
