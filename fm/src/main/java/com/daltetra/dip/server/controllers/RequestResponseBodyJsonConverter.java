/*
 * Spring message converter that reads request bodies and writes response bodies as JSON through
 * the JSON utility class, for application/json and application/octet-stream, with UTF-8 as default
 * charset. DkuJsonForSpring.isJsonifiable decides which types it accepts, both for plain classes
 * through supports and for full generic types through canRead. Reading parses into a Gson
 * TypeToken built from the declared type, so generic parameters survive. Parse errors and null
 * results become MalformedRequestException, and IllegalArgumentException during writing is
 * published as a reflected event before being rethrown.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.common.server.DKUControllerBase;
import com.daltetra.dip.reports.IReflectedEventsService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.JSON;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.springframework.http.HttpInputMessage;
import org.springframework.http.HttpOutputMessage;
import org.springframework.http.MediaType;
import org.springframework.http.converter.AbstractGenericHttpMessageConverter;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.http.converter.HttpMessageNotWritableException;

public class RequestResponseBodyJsonConverter extends AbstractGenericHttpMessageConverter<Object> {

    public RequestResponseBodyJsonConverter() {
        setDefaultCharset(StandardCharsets.UTF_8);
        setSupportedMediaTypes(Arrays.asList(MediaType.APPLICATION_JSON, MediaType.APPLICATION_OCTET_STREAM));
    }

    @Override
    protected boolean supports(Class<?> clazz) {
        return DkuJsonForSpring.isJsonifiable(clazz);
    }

    /**
     * Overridden so the full parameter type, e.g. List<Foo>, is checked rather than only its
     * erased class.
     */
    @Override
    public boolean canRead(Type type, Class<?> contextClass, MediaType mediaType) {
        return DkuJsonForSpring.isJsonifiable(type) && canRead(mediaType);
    }

    @Override
    public Object read(Type type, Class<?> contextClass, HttpInputMessage inputMessage)
        throws IOException, HttpMessageNotReadableException {
        try (InputStream inputStream = inputMessage.getBody()) {
            return parseRequestBody(inputStream, type);
        }
    }

    @Override
    protected Object readInternal(Class<?> clazz, HttpInputMessage inputMessage)
        throws IOException, HttpMessageNotReadableException {
        // Class-only reads go through the generic path with no context class.
        return read(clazz, null, inputMessage);
    }

    @Override
    protected void writeInternal(Object o, Type type, HttpOutputMessage outputMessage)
        throws IOException, HttpMessageNotWritableException {
        // The stream is not closed here; only the JSON call writes to it.
        OutputStream outputStream = outputMessage.getBody();
        try {
            JSON.json(o, outputStream);
        } catch (IllegalArgumentException e) {
            // Publishing happens before the rethrow, so the failure is recorded even though the
            // exception still propagates to Spring.
            IReflectedEventsService.ReflectedEvent event = new IReflectedEventsService.ReflectedEvent(e.getMessage(), e, true);
            SpringUtils.getBean(IReflectedEventsService.class).publish(event);
            throw e;
        }
    }

    private Object parseRequestBody(InputStream inputStream, Type type) {
        TypeToken<?> gsonType = TypeToken.get(type);

        Object object;
        try {
            object = JSON.parse(inputStream, gsonType);
        } catch (Exception e) {
            String cause = String.format("Could not parse a %s from request body", type.getTypeName());
            throw new DKUControllerBase.MalformedRequestException(cause, e);
        }
        // A parse that succeeds but yields null is rejected the same way, so handlers never
        // receive a null body from this converter.
        if (object == null) {
            String cause = String.format("Could not parse a %s from request body", type.getTypeName());
            throw new DKUControllerBase.MalformedRequestException(cause);
        }
        return object;
    }
}
