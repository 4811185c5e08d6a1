package com.quaronex.runescapetimers;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.parse.ParseTestReset;

import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Runs the app under Robolectric against the backend stand-ins that stubs/backend/start runs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /** The master key that stubs/backend/start gives parse-server. */
    private static final String MASTER_KEY = System.getenv().getOrDefault("PARSE_MASTER_KEY", "backend-stand-in-master-key");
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
    public void installApp() throws InterruptedException {
        app = RuntimeEnvironment.getApplication();
        // Events are placed in the current UTC week: keep test times a little away from its edges.
        DateTime now = DateTime.now(DateTimeZone.UTC);
        long intoWeek = now.getMillis() - now.withDayOfWeek(1).withTimeAtStartOfDay().getMillis();
        long week = TimeUnit.DAYS.toMillis(7), margin = TimeUnit.MINUTES.toMillis(30);
        if (intoWeek < margin) Thread.sleep(margin - intoWeek);
        if (intoWeek > week - margin) Thread.sleep(week - intoWeek + margin);
    }

    /**
     * Robolectric keeps one class loader for all tests, so static state survives them: Parse's,
     * and the LocalBroadcastManager that holds the first test's application.
     */
    @After
    public void resetStatics() throws Exception {
        ParseTestReset.reset();
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Idles the main looper, where Parse and AsyncTask answer, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Idles the main looper for a while, so that answers which should change nothing arrive. */
    public static void settle() {
        long end = System.currentTimeMillis() + 2000;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Waits until the list has laid out the rows of its adapter. */
    public static RecyclerView rows(RecyclerView list) {
        waitFor(() -> list.getAdapter() != null && !list.isLayoutRequested() && !list.hasPendingAdapterUpdates()
                && (list.getChildCount() > 0) == (list.getAdapter().getItemCount() > 0));
        return list;
    }

    public static View row(RecyclerView list, int position) {
        rows(list).scrollToPosition(position);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The visible texts of a view, each followed by " | ". */
    public static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) return ((TextView) v).getText() + " | ";
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return s.toString();
    }

    /** The first view under v, v included, that matches. */
    public static View find(View v, Predicate<View> match) {
        if (match.test(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), match);
            if (found != null) return found;
        }
        return null;
    }

    public static String texts(RecyclerView list, int position) {
        return texts(row(list, position));
    }

    public static int count(RecyclerView list) {
        return rows(list).getAdapter().getItemCount();
    }

    /** Taps a row where the app listens for taps. */
    public static void tap(RecyclerView list, int position) {
        row(list, position).findViewById(R.id.clickable).performClick();
    }

    public static JSONObject json(Object... keysAndValues) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) o.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return o;
    }

    public static JSONObject distraction(String name) throws JSONException {
        return json("objectId", UUID.randomUUID().toString().substring(0, 10), "name", name, "message", name + " begins at Lumbridge");
    }

    /** An event of the distraction at the time's day, hour and minute in UTC. */
    public static JSONObject event(JSONObject distraction, long millis) throws JSONException {
        DateTime t = new DateTime(millis, DateTimeZone.UTC);
        return json("name", distraction.getString("name"), "message", distraction.getString("message"), "eventId", distraction.getString("objectId"),
                "time", new JSONArray(Arrays.asList("" + t.getDayOfWeek(), "" + t.getHourOfDay(), "" + t.getMinuteOfHour())));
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
