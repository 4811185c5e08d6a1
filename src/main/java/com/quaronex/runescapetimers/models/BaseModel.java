package com.quaronex.runescapetimers.models;

import com.parse.ParseClassName;
import com.parse.ParseObject;

import java.io.Serializable;

/**
 * Parent of the backend's models: each of them has a "name".
 */
@ParseClassName("BaseModel")
public class BaseModel extends ParseObject implements Serializable {

    public BaseModel() { super(); }

    public String getName() {
        return getString("name");
    }

    public void setName(String name) {
        put("name", name);
    }
}
