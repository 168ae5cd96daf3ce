// Stand-in for Couchbase Lite's Document (Couchbase Lite is not served here): a read-only copy of
// one stored document. Written in Java, as the library is, so that toMap() reaches Kotlin callers
// with the library's platform types.
package com.couchbase.lite;

import java.util.Map;

public class Document {
    final String id;
    final MutableDictionary content;

    Document(String id, Map<String, Object> properties) {
        this.id = id;
        this.content = new MutableDictionary(properties);
    }

    public String getId() {
        return id;
    }

    public Map<String, Object> toMap() {
        return content.toMap();
    }

    public MutableDocument toMutable() {
        return new MutableDocument(id, content.toMap());
    }
}
