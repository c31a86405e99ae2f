/*
 * A JAX-RS provider. The runtime calls isReadable to ask whether a parameter type can be filled,
 * then calls readFrom with the body stream, for the three certificate media types only.
 */
package com.me.ems.onpremise.security.securegatewayserver.entityreader;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.Provider;

/**
 * Reads a certificate sent as the request body (PEM or DER) into an X509Certificate; a body that holds none is a
 * bad request.
 */
@Provider
@Consumes({"application/x-x509-ca-cert", "application/pkix-cert", "application/x-pem-file"})
public class CertificateEntityReader implements MessageBodyReader<X509Certificate> {

    @Override
    public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // Accepts X509Certificate and any subclass as the target; other parameter types are left
        // to other readers.
        return X509Certificate.class.isAssignableFrom(type);
    }

    @Override
    public X509Certificate readFrom(Class<X509Certificate> type, Type genericType, Annotation[] annotations, MediaType mediaType,
            MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException {
        try {
            // The X.509 factory parses one certificate from the stream, PEM or DER, and returns an
            // X509Certificate, so the cast holds.
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(entityStream);
        } catch (CertificateException ex) {
            // An empty or malformed body answers 400 instead of 500, with the parse error kept as
            // the cause.
            throw new BadRequestException("The body holds no certificate", ex);
        }
    }
}
