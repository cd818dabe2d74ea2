/*
 * Decides which Java types are bound from and written as JSON bodies: any class that Spring does
 * not treat as a simple value, except uploaded files and servlet request or response objects.
 * Generic types are judged by their raw class.
 */
package com.daltetra.dip.server.controllers;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import org.springframework.beans.BeanUtils;
import org.springframework.web.multipart.MultipartFile;

public class DkuJsonForSpring {

	public static boolean isJsonifiable(Type type) {
		if (type instanceof Class<?>) {
			Class<?> clazz = (Class<?>) type;
            if (MultipartFile.class.isAssignableFrom(clazz) || ServletRequest.class.isAssignableFrom(clazz) || ServletResponse.class.isAssignableFrom(clazz)) {
                return false;
            } else {
            	return !BeanUtils.isSimpleValueType(clazz);
            }
		} else if (type instanceof ParameterizedType) {
			ParameterizedType parameterizedType = (ParameterizedType) type;
			// List<Foo> is judged as List, so its type arguments play no part.
			return isJsonifiable(parameterizedType.getRawType());
		} else {
			return false;
		}
	}

}
