/*
 * Holds one configured integration channel (its type, optional id and type-specific configuration)
 * and converts it to and from JSON. The type string is looked up in IntegrationChannelsRegistry to
 * pick the concrete configuration class, so a channel's type must be registered before a channel
 * carrying a configuration is read or written. The adapter is attached both through the Gson
 * annotation and through registerAdapter for the project's JSON utility.
 */
package com.daltetra.dip.integrations;

import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.annotations.JsonAdapter;

import java.lang.reflect.Type;

@UIModel
@JsonAdapter(IntegrationChannel.IntegrationChannelAdapter.class)
public class IntegrationChannel {	
	
	public String type;
	public String id;
	public IntegrationChannelParams configuration;

	public String getType() {
		return type;
	}

	public String getId() {
		return id;
	}

	public IntegrationChannelParams getConfiguration() { return configuration; }
	
	/**
	 * Casts the stored configuration to the requested class; a configuration of another class
	 * makes Class.cast throw ClassCastException, and a null configuration comes back as null.
	 */
	public <T extends IntegrationChannelParams> T getConfigurationAs(Class<T> clazz) { return clazz.cast(configuration); }
	
	public IntegrationChannel withType(String type) {
		this.type = type;
		return this;
	}

	public IntegrationChannel withId(String id) {
		this.id = id;
		return this;
	}
	
	public IntegrationChannel withConfiguration(IntegrationChannelParams configuration) {
		this.configuration = configuration;
		return this;
	}

	public static void registerAdapter() {
		JSON.registerAdapter(IntegrationChannel.class, new IntegrationChannelAdapter());
	}
	
	static class IntegrationChannelAdapter implements JSON.Adapter<IntegrationChannel> {

		@Override
		public IntegrationChannel deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext ctx) throws JsonParseException {
			JsonObject jsonObj = json.getAsJsonObject();
			IntegrationChannel integrationChannel = new IntegrationChannel();

			// The type is read first and must be present, because the configuration class is
			// chosen from it below; a missing type makes get return null and getAsString fail with
			// NullPointerException.
			integrationChannel = integrationChannel.withType(jsonObj.get("type").getAsString());

			JsonElement jsonId = jsonObj.get("id");
			if (jsonId != null) {
				integrationChannel = integrationChannel.withId(jsonId.getAsString());
			}

			JsonElement jsonParams = jsonObj.get("configuration");
			if (jsonParams != null) {
				// Deserializes into the class the registered meta names, e.g. type smtp gives
				// SMTPIntegrationChannelConfiguration once SMTPSender.CHANNEL_META is registered;
				// an unregistered type throws Error.
				integrationChannel = integrationChannel.withConfiguration((IntegrationChannelParams) ctx.deserialize(jsonParams, IntegrationChannelsRegistry.getMeta(integrationChannel.type).paramsClass()));
			}

			return integrationChannel;
		}

		@Override
		public JsonElement serialize(IntegrationChannel integrationChannel, Type typeOfSrc, JsonSerializationContext ctx) {
			JsonObject jsonObj = new JsonObject();
			jsonObj.addProperty("id", integrationChannel.id);
			jsonObj.addProperty("type", integrationChannel.getType());
			if (integrationChannel.getConfiguration() != null) {
				// Uses the same registry lookup as deserialize, so an unregistered type throws
				// Error here too.
				jsonObj.add("configuration", ctx.serialize(integrationChannel.getConfiguration(), IntegrationChannelsRegistry.getMeta(integrationChannel.type).paramsClass()));
			}

			return jsonObj;
		}
		
	}
}
