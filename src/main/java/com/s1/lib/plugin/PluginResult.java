/*
 * Immutable pair of a status and a message string. Helpers read the message as a JSON object or
 * deserialize it with Gson into a given class or generic type.
 */
package com.s1.lib.plugin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.lang.reflect.Type;

/**
 * A plugin's answer: a status and a text message, which may hold JSON.
 */
public class PluginResult {

    public enum Status {
        OK, ERROR
    }

    private final Status status;
    private final String message;

    public PluginResult(Status status, String message) {
        this.status = status;
        this.message = message;
    }

    public Status getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    /**
     * A JsonObject when the message is a JSON object, else the message text itself.
     */
    public Object getRawMessage() {
        if (message != null) {
            try {
                JsonElement element = JsonParser.parseString(message);
                // JSON arrays and primitives are not objects, so a message such as "[1,2]" comes
                // back as the original string.
                if (element.isJsonObject()) {
                    return element.getAsJsonObject();
                }
            } catch (JsonParseException e) {
                // 不是json, 按字符串返回
            }
        }
        return message;
    }

    public Object asObject(Class<?> cls) {
        // A new Gson is made on each call, and a null message yields null.
        return new Gson().fromJson(message, cls);
    }

    public Object asObject(Type type) {
        return new Gson().fromJson(message, type);
    }
}
