/*
 * A Parse model for a plot location, whose getName reads the "key_location" field.
 */
package com.quaronex.runescapetimers.models;

import com.parse.ParseClassName;

@ParseClassName("PlotLocations")
public class PlotLocations extends BaseModel {

    public PlotLocations(String name) {
        super();
        setName(name);
    }

    public PlotLocations(){
        super();
    }

    public String getName(){
        return getString("key_location");
    }
}
