/*
 * Copies the fields of a ParseObject into a plain HashMap so the data can travel as a Serializable
 * object. Only values whose exact class is ArrayList, byte[], String, Integer or Boolean are
 * copied. A ParseUser value is wrapped recursively in another proxy, and values of any other class
 * are left out. The typed getters cast the stored value and return a default when the key is
 * missing.
 */
package com.quaronex.runescapetimers.models;

import com.parse.ParseObject;
import com.parse.ParseUser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class ParseProxyObject implements Serializable {

    //global version number, only necessary for serialization
    private static final long serialVersionUID = 1L;

    private HashMap<String, Object> values;

    public ParseProxyObject(ParseObject object) {
        values = new HashMap<String, Object>();
        //The following types are permissable in Parse keys
        if(object.getObjectId() != null)
            values.put("objectId", object.getObjectId());
        // The class test is exact, so a subclass of any listed type is skipped.
        for(String key : object.keySet()) {
            Class classType = object.get(key).getClass();
            if((classType == ArrayList.class)
            || (classType == byte[].class)
            || (classType == String.class)
            || (classType == Integer.class)
            || (classType == Boolean.class)) {
                values.put(key,object.get(key));
            } else if((classType == ParseUser.class)) {
                // Nested users become proxies too, so getParseUser returns a ParseProxyObject, not
                // a ParseUser.
                ParseProxyObject parseUserObject = new ParseProxyObject((ParseObject)object.get(key));
                values.put(key, parseUserObject);
            }
        }
    }

    /**
     * Returns the map itself, so changes to it change this proxy.
     */
    public HashMap<String, Object> getValues() {
        return values;
    }

    public void setValues(HashMap<String, Object> values) {
        this.values = values;
    }

    /**
     * A missing key gives "" here; a stored value of another type makes the cast throw
     * ClassCastException.
     */
    public String getString(String key) {
        if (has(key)) {
            return (String) values.get(key);
        }
        return "";
    }

    public ArrayList getArray(String key) {
        if (has(key)) {
            return (ArrayList) values.get(key);
        }
        return new ArrayList();
    }

    public int getInt(String key) {
        if (has(key)) {
            return (Integer) values.get(key);
        }
        return 0;
    }

    public Boolean getBoolean(String key) {
        if (has(key)) {
            return (Boolean) values.get(key);
        }
        return false;
    }

    public byte[] getBytes(String key) {
        if (has(key)) {
            return (byte[]) values.get(key);
        }
        return new byte[0];
    }

    public ParseProxyObject getParseUser(String key) {
        if (has(key)) {
            return (ParseProxyObject) values.get(key);
        }
        // null is the only default among these getters that is not an empty value.
        return null;
    }

    public Boolean has(String key) {
        return values.containsKey(key);
    }
}
