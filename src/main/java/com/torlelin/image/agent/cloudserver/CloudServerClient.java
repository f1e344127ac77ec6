package com.torlelin.image.agent.cloudserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.torlelin.cloudserver.api.CloudServerNVProfile;
import com.torlelin.image.agent.InternalException;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The cloud server's device calls, made on the server this agent works with
 * ({@link CloudServerRegistry}); without one each call fails.
 */
public class CloudServerClient {

    public static final CloudServerClient CONTROLLER = new CloudServerClient();

    private static final Gson GSON = new Gson();

    private static CloudServerAPICaller server() {
        CloudServerAPICaller server = CloudServerRegistry.getInstance().getServer();
        if (server == null) {
            throw new InternalException(null, "No cloud server is set", InternalException.INTERNAL_ERROR);
        }
        return server;
    }

    private static String device(String serialNumber, String call) {
        return "/api/v1/devices/" + URLEncoder.encode(serialNumber, StandardCharsets.UTF_8) + "/" + call;
    }

    /**
     * The "data" member of the server's JSON reply, as the given type.
     */
    private static <T> T data(String body, java.lang.reflect.Type type) {
        return GSON.fromJson(GSON.fromJson(body, JsonObject.class).get("data"), type);
    }

    public void receiveIncomingCallForDevice(String serialNumber, String phoneNumber, int duration) {
        server().request(device(serialNumber, "incoming-call"), Arrays.<NameValuePair>asList(
                new BasicNameValuePair("phoneNumber", phoneNumber), new BasicNameValuePair("duration", String.valueOf(duration))));
    }

    public void receiveIncomingSMSForDevice(String serialNumber, String fromPhone, String smsContent) {
        server().request(device(serialNumber, "incoming-sms"), Arrays.<NameValuePair>asList(
                new BasicNameValuePair("from", fromPhone), new BasicNameValuePair("content", smsContent)));
    }

    public List<CloudServerNVProfile> getNVProfiles() {
        return data(server().request("/api/v1/nv-profiles", null), new TypeToken<List<CloudServerNVProfile>>() { }.getType());
    }

    /**
     * The server's devices: serialNumber and, when reserved, reservedBy (the user).
     */
    public List<Map<String, String>> getDevices() {
        return data(server().request("/api/v1/devices", null), new TypeToken<List<Map<String, String>>>() { }.getType());
    }

    /**
     * Ends the reservation of the device on the server.
     */
    public void releaseDevice(String serialNumber) {
        server().request(device(serialNumber, "release"), Arrays.<NameValuePair>asList());
    }
}
