/*
 * Holds the optional login and group-name criteria of a user query and records which of them a
 * consumer actually read, so a caller can find criteria that were set but ignored. Each criterion
 * sits in a UsedValue that flags itself on get(). getUnusedFilters reports the names whose value
 * is non-null yet never read.
 */
package com.daltetra.dip.security.auth;

import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class UserQueryFilter {
    static {
        // Gson deserialization reads only the groupName and login members, and missing or
        // JSON-null members become null.
        JSON.registerAdapter(UserQueryFilter.class, (JsonDeserializer<UserQueryFilter>) (jsonElement, type, jsonDeserializationContext) -> {
            final JsonObject jsonObject = jsonElement.getAsJsonObject();
            return new UserQueryFilter(getStringValueOrNull(jsonObject.get("groupName")), getStringValueOrNull(jsonObject.get("login")));
        });
    }

    private static String getStringValueOrNull(JsonElement jsonElement) {
        return jsonElement == null || jsonElement.isJsonNull() ? null : jsonElement.getAsString();
    }

    private final Map<String, UsedValue<?>> values = new HashMap<>();
    private final UsedValue<String> groupName;
    private final UsedValue<String> login;

    public UserQueryFilter(String groupName, String login) {
        // Empty strings are normalized to null so that they count as no filter.
        this.groupName = new UsedValue<>(StringUtils.isEmpty(groupName) ? null : groupName);
        this.login = new UsedValue<>(StringUtils.isEmpty(login) ? null : login);
        values.put("login", this.login);
        values.put("groupName", this.groupName);
    }

    public String getLogin() {
        return login.get();
    }

    public String getGroupName() {
        return groupName.get();
    }

    /**
     * With login "bob" and no group, if only getGroupName was called this returns {"login"}. It
     * reads the flags without calling get, so it marks nothing as used.
     */
    public Set<String> getUnusedFilters() {
        return values.keySet().stream()
                .filter(name -> !values.get(name).wasUsedBySupplier())
                .collect(Collectors.toSet());
    }

    static class UsedValue<T> {
        private boolean used = false;
        private final T value;
        public UsedValue(T value) {
            this.value = value;
        }

        public T get() {
            used = true;
            return value;
        }

        public boolean wasUsedBySupplier() {
            return value == null || used;
        }
    }
}
