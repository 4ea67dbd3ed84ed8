package nl.rallazo.vizr.proxy;

import com.parse.ParseObject;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Serializable copy of a ParseObject's String values, so a project can travel as an Intent extra.
 */
public class ParseProxyObject implements Serializable {
    private static final long serialVersionUID = 1L;

    private HashMap<String, String> values = new HashMap<String, String>();

    public ParseProxyObject(ParseObject object) {
        // Only String values are kept. Numbers, dates, files and pointers are dropped, so
        // getString returns null for them just as for absent keys.
        for (String key : object.keySet()) {
            Object value = object.get(key);
            if (value instanceof String) {
                values.put(key, (String) value);
            }
        }
    }

    public String getString(String key) {
        return values.get(key);
    }
}
