/*
 * Sets up app-wide libraries once at process start. It registers the Parse model subclasses,
 * connects Parse to its server with the app's keys, configures the verifier and sets the default
 * loading view style.
 */
package com.quaronex.runescapetimers;

import android.app.Application;

import com.quaronex.runescapetimers.models.BaseModel;
import com.quaronex.runescapetimers.models.Distraction;
import com.quaronex.runescapetimers.models.Event;
import com.quaronex.runescapetimers.models.PlotLocations;
import com.quaronex.runescapetimers.models.Seed;
import com.parse.Parse;
import com.parse.ParseObject;
import com.t3hh4xx0r.uberverification.library.Verifier;

import org.buraktamturk.loadingview.LoadingConfiguration;

public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Subclasses are registered before Parse.initialize so that fetched objects come back as
        // these model types.
        ParseObject.registerSubclass(PlotLocations.class);
        ParseObject.registerSubclass(BaseModel.class);
        ParseObject.registerSubclass(Distraction.class);
        ParseObject.registerSubclass(Seed.class);
        ParseObject.registerSubclass(Event.class);
        Parse.initialize(new Parse.Configuration.Builder(this)
            .applicationId(ParseConstants.APPLICATION_KEY)
            .clientKey(ParseConstants.CLIENT_KEY)
            .server(ParseConstants.SERVER_URL)
            .build());
        // Re-verification interval: one week in milliseconds
        Verifier.setup(this, "YOUR_APP_ID", "YOUR_CLIENT_KEY", 604800000L);

        // Default look for loading views: the text "Loading" in the accent colour, shown as
        // loading.
        new LoadingConfiguration()
            .setLoadingText("Loading")
            .setTextColor(getResources().getColor(R.color.color_accent))
            .setLoading(true).setDefault();
    }
}
