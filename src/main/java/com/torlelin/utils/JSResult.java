package com.torlelin.utils;

import org.json.JSONObject;

/**
 * The outcome of a script run in a web view, as its JSON answer gives it:
 * {"succeed": true, "result": "...", "message": "...", "type": "...", "consoleLog": [...]}.
 */
public class JSResult {

    private final JSONObject json;

    private JSResult(JSONObject json) {
        this.json = json;
    }

    public static JSResult createJSResult(String json) {
        return new JSResult(new JSONObject(json));
    }

    public boolean isSucceed() {
        return json.optBoolean("succeed");
    }

    public String getResult() {
        return json.has("result") ? String.valueOf(json.get("result")) : null;
    }

    public String getMessage() {
        return json.optString("message", null);
    }

    public Object getResultType() {
        return json.opt("type");
    }

    public Object getConsoleLog() {
        return json.opt("consoleLog");
    }
}
