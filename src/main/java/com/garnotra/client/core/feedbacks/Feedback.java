/*
 * Base for queued item feedbacks: each subclass supplies getType, and toJSONObject pairs the
 * lowercased type name under "name" with the getParams map under "parameters". Subclasses may
 * extend getParams with extra keys.
 */
package com.garnotra.client.core.feedbacks;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Feedback implements Serializable {

    private static final long serialVersionUID = 6115407249661621363L;

    // feedback actions
    enum Type {
        DIDREAD,
        DIDUNREAD,
        DIDDELETE,
        POSITIVE,
        NEGATIVE
    }

    private long mItemId;
    private String mIteratorId;

    protected Feedback(long itemId) {
        this(itemId, null);
    }

    protected Feedback(long itemId, String iteratorId) {
        mItemId = itemId;
        mIteratorId = iteratorId;
    }

    public long getItemId() {
        return mItemId;
    }

    public String getIteratorId() {
        return mIteratorId;
    }

    /**
     * @return the parameters to be sent with this feedback
     */
    public Map<String, Object> getParams() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("itemid", getItemId());

        // add the list param only if we have it
        if (getIteratorId() != null) {
            // A null iterator id leaves out "listid", so a feedback built with the one-argument
            // constructor sends only "itemid".
            params.put("listid", getIteratorId());
        }

        return params;
    }

    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            // Lowercasing the enum constant gives the wire name, for example POSITIVE becomes
            // "positive".
            json.put("name", getType().name().toLowerCase());
            json.put("parameters", new JSONObject(getParams()));
        } catch (JSONException ex) {
            // we're okay. do nothing
        }

        // On a JSONException the object is returned holding whatever keys were put before the
        // failure.
        return json;
    }

    public abstract Type getType();

}
