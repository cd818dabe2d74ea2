/*
 * Authentication context for FM requests, carrying the login, tenant, access token and merged
 * permissions of a caller. Contexts come from the static factories (an empty one, or one for a UI
 * user) or from the JSON adapter registered in the static block. deepCopy gives an independent
 * copy whose Permissions object is not shared. getIdentifier turns the authentication source into
 * the string that names the caller.
 */
package com.daltetra.fm.security;

import com.daltetra.common.server.APIKeyBase;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.fm.model.db.FMGroup;
import com.daltetra.fm.model.db.FMUser;
import com.daltetra.fm.security.model.ConfigurableFMPublicAPIKey;
import com.daltetra.fm.security.model.Permissions;
import com.daltetra.fm.security.model.PersonalFMPublicAPIKey;
import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;

import java.lang.reflect.Type;
import java.util.List;

public class FMAuthCtx extends AuthCtx {
    
    private Permissions permissions;
    private String tenantId;
    
    /**
     * Private so outside code goes through the factories or the deserializer, which fix the
     * authentication source.
     */
    private FMAuthCtx(AuthSource authSource) {
        super(authSource);
    }
    
    public FMAuthCtx() {
    }
    
    /**
     * Copies inherited state through the parent copy constructor, then deep-copies permissions so
     * changes to the copy cannot reach the original; a null permissions field stays null.
     */
    public FMAuthCtx(FMAuthCtx authCtx) {
        super(authCtx);
        this.tenantId = authCtx.tenantId;
        this.permissions = authCtx.permissions != null ? authCtx.permissions.deepCopy() : null;
    }
    
    @Override
    public FMAuthCtx deepCopy() {
        return new FMAuthCtx(this);
    }

    public AuthCtx refresh() {
        throw new NotImplementedException();
    }
    
    public String getTenantId() {
        return tenantId;
    }
    
    
    public static FMAuthCtx newNone() {
        return new FMAuthCtx(AuthSource.NONE);
    }

    /**
     * Tenant comes from the user's tenant, and permissions are the union over all of the user's
     * groups, starting from an all-false Permissions, so a user with no groups can read nothing.
     * Example: one group granting write and one granting read give mayWrite and mayRead true and
     * isAdmin false.
     */
    public static FMAuthCtx forUserFromUI(FMUser user, String accessToken) {
        FMAuthCtx authCtx = new FMAuthCtx(AuthSource.USER_FROM_UI);
        authCtx.realUserLogin = user.getEmailAddress();
        authCtx.userAccessToken = accessToken;
        authCtx.tenantId = user.getTenant().getId();
        authCtx.permissions = new Permissions();
        for (FMGroup group: user.getFMGroups()) {
            authCtx.permissions = authCtx.permissions.union(group.toPermissions());
        }
        return authCtx;
    }
    
    @Override
    public String getIdentifier() {
        // Both configurable key sources give the key id, e.g. a key with id k1 gives "api:k1";
        // personal keys and UI users give the login, and any other source throws Error.
        switch (authSource) {
        case CONFIGURABLE_API_KEY_GLOBAL:
        case CONFIGURABLE_API_KEY_PROJECT:
            return "api:" + apiKey.id;
        case NONE:
            return "no:auth";
        case PERSONAL_API_KEY:
        case USER_FROM_UI:
            return realUserLogin;
        default:
            throw new Error("unreachable");
        }
    }

    public Permissions getPermissions() {
        // These checks run only when assertions are enabled; otherwise a null field is returned as
        // is.
        assert authSource != AuthSource.NONE;
        assert permissions != null;
        return permissions;
    }

    public String getAssociatedDSSUser() {
        throw new Error("unreachable");
    }

    public String getAssociatedDSSUserMand() throws DKUSecurityException {
        throw new Error("unreachable");
    }

    public String getAssociatedDSSUserMandNoExc() {
        throw new Error("unreachable");
    }

    public String getDSSUserForImpersonation() {
        throw new Error("unreachable");
    }

    public void failIfNoSafeCode(String reason) {
        throw new Error("unreachable");
    }

    public void failIfNoUnsafeCode(String reason) {
        throw new Error("unreachable");
    }

    public boolean isSafeCodeAllowed() {
        throw new Error("unreachable");
    }

    public boolean isUnsafeCodeAllowed() {
        throw new Error("unreachable");
    }

    @Override
    public boolean isAdmin() {
        return true;
    }
    
    static {
        // Registering in the static initializer puts the adapter in place as soon as this class is
        // loaded.
        JSON.registerAdapter(FMAuthCtx.class, new JSON.Adapter<FMAuthCtx>() {
            
            @Override
            public FMAuthCtx deserialize(JsonElement jsonElement, Type type,
            		JsonDeserializationContext jsonDeserializationContext) {
            	JsonObject jsonObj = jsonElement.getAsJsonObject();
            	AuthSource authSrc = jsonDeserializationContext.deserialize(jsonObj.get("authSource"), AuthSource.class);
            	// Built through the private constructor so the authentication source is fixed
            	// before the other fields are filled.
            	FMAuthCtx base = new FMAuthCtx(authSrc);
                base.realUserLogin = jsonDeserializationContext.deserialize(jsonObj.get("realUserLogin"), String.class);
                base.permissions = jsonDeserializationContext.deserialize(jsonObj.get("permissions"), Permissions.class);
                base.via = jsonDeserializationContext.deserialize(jsonObj.get("via"), JSON.StringList.class);
            	// The API key is read as the concrete class matching the source, so a global
            	// configurable key gets its permissions and properties and a personal key gets its
            	// email; any other source leaves apiKey unset.
            	switch (base.authSource) {
            		case CONFIGURABLE_API_KEY_GLOBAL:
            			base.apiKey = jsonDeserializationContext.deserialize(jsonObj.get("apiKey"), ConfigurableFMPublicAPIKey.class);
            			break;
                    case PERSONAL_API_KEY:
                        base.apiKey = jsonDeserializationContext.deserialize(jsonObj.get("apiKey"), PersonalFMPublicAPIKey.class);
                        break;
            		default: break;
            	}


            	return base;
            	
            }

        	@Override
        	public JsonElement serialize(FMAuthCtx authCtx, Type type, JsonSerializationContext ctx) {
        		return new Gson().toJsonTree(authCtx);
        	}
        });
    }


}
