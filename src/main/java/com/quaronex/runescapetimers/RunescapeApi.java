/*
 * Fetches the current prices of a seed's own item and of its product item from the item-detail
 * catalogue service at lookupBase, running on a background AsyncTask. Both prices are then
 * reported to a CostFetchedListener on the UI thread. Each price is fetched on its own, so one can
 * succeed while the other fails.
 */
package com.quaronex.runescapetimers;

import android.os.AsyncTask;

import com.quaronex.runescapetimers.models.Seed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public class RunescapeApi {
    public static final String lookupBase = "http://services.runescape.com/m=itemdb_rs/api/catalogue/detail.json?item=";

    public void getItemCost(final Seed seed, final Seed.CostFetchedListener l){
        // An id of 0 means there is no item to look up, so both prices are reported as "--" at
        // once, synchronously and without any network call.
        if(seed.getSeedId() == 0 || seed.getProductId() == 0){
            l.onCostFetched(seed, "--", "--");
            return;
        }
        new AsyncTask<Void, Void, String[]>(){
            @Override
            protected void onPostExecute(String[] s) {
                super.onPostExecute(s);
                // Either entry is null when its URL, request or parse failed.
                l.onCostFetched(seed, s[0], s[1]);
            }

            @Override
            protected String[] doInBackground(Void... voids) {
                String[] res = new String[2];
                try {
                    // The item id is appended to lookupBase as the query value, so id 42 ends the
                    // URL with "item=42".
                    res[0] = getPrice(new URL(lookupBase+seed.getSeedId()));
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                try {
                    res[1] = getPrice(new URL(lookupBase+seed.getProductId()));
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                return res;
            }

            // Reads the whole response body in 1 KB chunks, decodes it as UTF-8 and takes
            // item.current.price from the JSON as a string. Any exception, such as an error
            // status, bad JSON or a missing key, yields null.
            public String getPrice(URL u){
                String s = null;
                try {
                    HttpURLConnection c = (HttpURLConnection) u.openConnection();
                    c.setRequestMethod("GET");
                    c.connect();

                    InputStream in = c.getInputStream();
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        bo.write(buffer, 0, n);
                    }
                    in.close();
                    c.disconnect();

                    s = new JSONObject(new String(bo.toByteArray(), "UTF-8")).getJSONObject("item").getJSONObject("current").getString("price");
                } catch (Exception ignored) {}
                return s;
            }
        }.execute();
    }
}
