/*
 * Fluent builder for Gson JsonObject values. obj() starts a builder, each with call adds one
 * property and returns the same builder, and get() returns the object being built.
 */
package com.daltetra.dip.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * JSON object builder
 */
public class JF {
	public static class ObjectBuilder {
		JsonObject o = new JsonObject();
		
		public JsonObject get() {return o;}
		
		public ObjectBuilder with(String key, String value) {o.addProperty(key, value); return this;}
		public ObjectBuilder with(String key, Number value) {o.addProperty(key, value); return this;}
		public ObjectBuilder with(String key, Boolean value) {o.addProperty(key, value); return this;}
		public ObjectBuilder with(String key, JsonElement value) {o.add(key, value); return this;}
		/**
		 * A null list is stored as a JSON null rather than left out; otherwise the strings are
		 * copied into a new JsonArray in list order.
		 */
		public ObjectBuilder with(String key, List<String> values) {
		    if (values == null) {
		        return with(key, (JsonElement)null);
		    }
		    JsonArray array = new JsonArray();
		    values.forEach(v -> array.add(v));
		    return with(key, array);
		}

		public ObjectBuilder withJSON(String key, Object value) {return with(key, JSON.toJsonElement(value));}
		
	}

	public static ObjectBuilder obj() { return new ObjectBuilder(); }
	

}
