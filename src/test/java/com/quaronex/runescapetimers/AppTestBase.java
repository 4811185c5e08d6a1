package com.quaronex.runescapetimers;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.parse.ParseTestReset;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Runs the app under Robolectric against the backend stand-ins that stubs/backend/start runs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    private static final String MASTER_KEY = System.getProperty("parse.masterKey", "backend-stand-in-master-key");
    protected Application app;

    /**
     * The app as Android installs it, with its manifest's permissions granted before it starts
     * (robolectric.properties names it): Robolectric grants none by default.
     */
    public static class InstalledApplication extends MyApplication {
        @Override
        public void onCreate() {
            shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
            super.onCreate();
        }
    }

    @Before
    public void installApp() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void resetParse() {
        ParseTestReset.reset();
    }

    /** Idles the main looper, where Parse and AsyncTask answer, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Calls parse-server's REST API with the master key. */
    public static JSONObject rest(String method, String route, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(ParseConstants.SERVER_URL + route).openConnection(Proxy.NO_PROXY);
        c.setRequestMethod(method);
        c.setRequestProperty("X-Parse-Application-Id", ParseConstants.APPLICATION_KEY);
        c.setRequestProperty("X-Parse-Master-Key", MASTER_KEY);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            in.transferTo(bytes);
        }
        if (c.getResponseCode() >= 400) throw new IllegalStateException(method + " " + route + ": " + bytes);
        return new JSONObject(bytes.toString("UTF-8"));
    }

    /** Replaces every row of the class with the given ones; each gets an objectId when it has none. */
    public static void replaceRows(String className, JSONObject... rows) throws Exception {
        JSONArray old = rest("GET", "classes/" + className + "?limit=1000&keys=objectId", null).getJSONArray("results");
        for (int i = 0; i < old.length(); i++) {
            rest("DELETE", "classes/" + className + "/" + old.getJSONObject(i).getString("objectId"), null);
        }
        for (JSONObject row : rows) {
            if (!row.has("objectId")) row.put("objectId", UUID.randomUUID().toString().substring(0, 10));
            rest("POST", "classes/" + className, row);
        }
    }
}
