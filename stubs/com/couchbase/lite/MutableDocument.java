// Stand-in for Couchbase Lite's MutableDocument (Couchbase Lite is not served here): a document
// being edited; Database.save stores a copy of it.
package com.couchbase.lite;

import java.util.HashMap;
import java.util.Map;

public class MutableDocument extends Document {

    /**
     * A null id stays null here, while Couchbase Lite makes up a new unique id for such a
     * document.
     */
    public MutableDocument(String id) {
        this(id, new HashMap<>());
    }

    MutableDocument(String id, Map<String, Object> properties) {
        super(id, properties);
    }

    public MutableDictionary getDictionary(String key) {
        return content.getDictionary(key);
    }

    public MutableDocument setString(String key, String value) {
        content.setString(key, value);
        return this;
    }

    public MutableDocument setInt(String key, int value) {
        content.setInt(key, value);
        return this;
    }

    public MutableDocument setDouble(String key, double value) {
        content.setDouble(key, value);
        return this;
    }

    public MutableDocument setBoolean(String key, boolean value) {
        content.setBoolean(key, value);
        return this;
    }

    public MutableDocument setDictionary(String key, Dictionary value) {
        content.setDictionary(key, value);
        return this;
    }

    public MutableDocument setArray(String key, Array value) {
        content.setArray(key, value);
        return this;
    }

    public MutableDocument remove(String key) {
        content.remove(key);
        return this;
    }
}
