package com.privolor.livewallpaper.inappcontent;

import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * A small JSON text sent with a download request, run once the package is unpacked, e.g.
 * {"action":"some.intent.ACTION","package_name":"..."}: "action" names an in-app broadcast and the
 * other keys go with it as string extras.
 */
public class ActionableStringPayload {
    private final String action;
    private final JSONObject extras;

    private ActionableStringPayload(String action, JSONObject extras) {
        this.action = action;
        this.extras = extras;
    }

    /**
     * Text that is not a JSON object gives a payload with no action, which does nothing.
     */
    public static ActionableStringPayload get(String payload) {
        try {
            JSONObject json = new JSONObject(payload);
            return new ActionableStringPayload(json.optString("action", ""), json);
        } catch (JSONException e) {
            return new ActionableStringPayload("", new JSONObject());
        }
    }

    /**
     * Sends the action as a broadcast limited to this app.
     */
    public void execute(Context context) {
        if (action.isEmpty()) {
            return;
        }
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        Iterator<String> keys = extras.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!key.equals("action")) {
                intent.putExtra(key, extras.optString(key));
            }
        }
        context.sendBroadcast(intent);
    }
}
