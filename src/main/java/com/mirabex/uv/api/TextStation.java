/*
 * Parses the JSON reply to a station text message into a return code and a message. The template
 * calls parseEntity, which takes the object under "set_station_text_msg_srv" and passes it to the
 * constructor. The setters let callers fill the same fields directly.
 */
package com.mirabex.uv.api;

import com.norvazo.api.SingleEntity;

import org.json.JSONException;
import org.json.JSONObject;

public class TextStation implements SingleEntity {

    private final static String ROOT = "set_station_text_msg_srv";
    private final static String CODE = "rtn_code";
    private final static String MESSAGE = "rtn_msg";

    public final static TextStation template = new TextStation();

    private String code;
    private String message;

    protected TextStation() {
    }

    public TextStation(JSONObject object) throws JSONException {
        // A key that is absent or JSON null leaves its field null instead of throwing, so both
        // fields are optional in the reply.
        if (!object.isNull(CODE)) {
            code = object.getString(CODE);
        }
        if (!object.isNull(MESSAGE)) {
            message = object.getString(MESSAGE);
        }
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public SingleEntity parseEntity(String xml) throws Exception {
        JSONObject root = new JSONObject(xml).getJSONObject(ROOT);
        return new TextStation(root);
    }
}
