/*
 * A Parse model for a farming seed: type, seed and product item ids, and growth time in minutes
 * are stored as Parse fields. The seed and product costs are kept only in plain fields as raw
 * strings. They are formatted each time they are read, giving "--" for a cost that is absent,
 * "--", empty or unparseable.
 */
package com.quaronex.runescapetimers.models;

import com.parse.ParseClassName;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

@ParseClassName("Seed")
public class Seed extends BaseModel {
    /**
     * Signature for receiving both costs of a seed once they are known.
     */
    public interface CostFetchedListener {
        public void onCostFetched(Seed seed, String seedCost, String productCost);
    }

    /**
     * Raw cost text as given to the setters, not formatted.
     */
    private String seedCost;
    private String productCost;

    public String getType () {
        return getString ("type");
    }
    public void setType(String value) {
        put("type", value);
    }

    public int getSeedId () {
        return getInt ("seed_id");
    }
    public void setSeedId(int value) {
        put("seed_id", value);
    }

    public int getProductId () {
        return getInt ("product_id");
    }
    public void setProductId(int value) {
        put("product_id", value);
    }

    public int getGrowthInMinutes () {
        return getInt ("growth");
    }
    public void setGrowthInMinutes(int value) {
        put("growth", value);
    }

    public Seed() {
    }

    public Seed(String name, String type, int growthInMinutes, int seedId, int productId) {
        super();

        setName(name);
        setType(type);
        setGrowthInMinutes(growthInMinutes);
        setSeedId(seedId);
        setProductId(productId);
    }

    public String getSeedCost() {
        return getFormattedCost(this.seedCost);
    }

    /**
     * Example: "1.5k" loses its k, parses as 1.5 and becomes "1500.0", which parses to 1500 and
     * formats as "1,500"; "1,234" parses with US grouping and formats back as "1,234".
     */
    private String getFormattedCost(String inputCost) {
        String cost = null;
        // The game writes its prices in English, whatever the device's language.
        NumberFormat f = NumberFormat.getInstance(Locale.US);
        if (inputCost != null) {
            try {
                // This is a parse by the English NumberFormat. Fractions are cut off by intValue,
                // so "12.7" becomes "12".
                if (inputCost.isEmpty() || inputCost.equals("--")) return "--";

                // costs like "1.5k" are expanded to thousands
                if (inputCost.contains("k")) {

                    Number parsedInput = f.parse(inputCost.replaceAll("k", ""));

                    double multipliedInput = parsedInput.doubleValue() * 1000;

                    inputCost = String.valueOf(multipliedInput);
                }

                Number parsedInput = f.parse(inputCost);

                // Truncates toward zero, so the pattern's two decimal places never show.
                int newInputCost = parsedInput.intValue();

                DecimalFormat formatter = new DecimalFormat("#,###.##", DecimalFormatSymbols.getInstance(Locale.US));
                cost = formatter.format(newInputCost);
            } catch (Exception e) {
                cost = null;
            }
        }
        return cost == null ? "--" : cost;
    }

    public void setSeedCost(String seedCost) {
        this.seedCost = seedCost;
    }

    public void setProductCost(String productCost) {
        this.productCost = productCost;
    }

    public String getProductCost() {
        return getFormattedCost(this.productCost);
    }
}
