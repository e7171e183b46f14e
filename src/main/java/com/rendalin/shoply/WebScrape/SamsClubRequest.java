package com.rendalin.shoply.WebScrape;

import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.rendalin.shoply.R;
import com.rendalin.shoply.Settings;

import java.io.IOException;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Scrapes one Sam's Club results page into Product entries. Titles, prices, links and images are
 * read separately and then paired by position.
 */
public class SamsClubRequest {
    FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
    int resultLimit = 3;

    /**
     * Returns an empty list when the page cannot be fetched. A non-numeric RESULT_LIMIT_BIG, such as
     * the "" read before the defaults are applied, leaves the current limit.
     */
    public ArrayList<Product> request(String url, Context context) {

        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(43200)
                .build();
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);

        mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        // The listener runs when the fetch completes, not before the next statement. Fetched
        // values are activated only on success. Otherwise the defaults from remote_config_defaults
        // are read. It takes the limit for the store count, as the check below does.
        mFirebaseRemoteConfig.fetch().addOnCompleteListener(new OnCompleteListener<Void>() {
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    mFirebaseRemoteConfig.activate();
                }
                // Setup Max Product results
                resultLimit = Integer.parseInt(mFirebaseRemoteConfig.getString(Settings.storeCount(context) < 2 ? "RESULT_LIMIT_BIG" : "RESULT_LIMIT_SMALL"));
            }
        });

        // With fewer than two stores, each store gets the larger limit.
        if (Settings.storeCount(context) < 2) {
            // Setup Max Product results
            try {
                resultLimit = Integer.parseInt(mFirebaseRemoteConfig.getString("RESULT_LIMIT_BIG"));
            } catch (NumberFormatException ignore) {
            }
        }


        ArrayList<Product> finalArray = new ArrayList<>();
        ArrayList<String> titles = new ArrayList<>();
        ArrayList<String> prices = new ArrayList<>();
        ArrayList<String> images = new ArrayList<>();
        ArrayList<String> links = new ArrayList<>();

        try {
            // A page that does not respond within 3500 ms raises an IOException, and the method
            // returns an empty list.
            Document doc = Jsoup.connect(url).timeout(3500).userAgent("Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/48.0.2564.116 Safari/537.36").get();

            // Get Product Prices from HTML class
            Elements pr = doc.getElementsByClass("Price-group");

            // Get the Title of the products from HTML class
            Elements ti = doc.getElementsByClass("sc-pc-title-medium");

            // Get image urls for the products
            Elements lu = doc.getElementsByClass("sc-plp-cards");
            // Links come from anchors inside the result cards, and images from img tags inside
            // those anchors.
            Elements img = lu.select("a");
            Elements im = img.select("img");

            for (Element b : ti) {
                // The check runs before adding, so up to resultLimit + 1 entries are kept. For
                // example, a limit of 3 keeps 4 titles.
                if (titles.size() > resultLimit) break;

                titles.add(b.text());
            }

            // Loop through each price
            for (Element b : pr) {
                if (prices.size() > resultLimit) break;
                try {
                    // Keeps entries with more than one '$' or containing "price". If the text has
                    // no '$', substring(-1) throws and the raw text is added instead.
                    if (!(count(b.text(), '$') > 1) && !b.text().contains("price")) continue;

                    // Clean price entry
                    int s = b.text().indexOf("$");
                    String p = b.text().substring(s);
                    int s2 = p.substring(1).indexOf("$");
                    // Cuts at the second '$', if any. For example, "$12.98 $0.25/oz" becomes
                    // "$12.98 ", ending just before the unit price.
                    if (s2 >= 0) p = p.substring(0, s2 + 1);
                    prices.add(p);
                } catch (Exception ignore) {
                    prices.add(b.text());
                }
            }

            for (Element b : img) {

                if (links.size() > resultLimit) break;
                // The full URL is compared, so a card with several anchors to the same product
                // adds it once.
                if (!links.contains("https://www.samsclub.com" + b.attr("href"))) {
                    links.add("https://www.samsclub.com" + b.attr("href"));
                }

            }
            for (Element b : im) {

                if (images.size() > resultLimit) break;
                images.add(b.attr("src"));

            }

            if (prices.size() > 0) {
                int index = 0;
                // Builds up to resultLimit + 1 products, taking the nth title, price, link and
                // image together.
                while (finalArray.size() <= resultLimit) {
                    String alink, aimg, atitle, aprice;

                    try {
                        alink = links.get(index);
                    } catch (Exception ignore) {
                        // A missing link falls back to the search page URL.
                        alink = url;
                    }
                    try {
                        aimg = images.get(index);
                    } catch (Exception ignore) {
                        aimg = "";
                    }
                    try {
                        atitle = titles.get(index);
                    } catch (Exception ignore) {
                        atitle = "";
                    }

                    try {
                        aprice = prices.get(index);
                    } catch (Exception ignore) {
                        // Running out of prices ends the list. Titles, images and links never
                        // extend it.
                        break;
                    }
                    // The last argument is the number of prices collected, not the number of
                    // products returned.
                    finalArray.add(new Product(atitle, aprice, "Sam's Club", aimg, alink, true, prices.size()));
                    index++;
                }

            }

            if (finalArray.size() > 0) {

            }

        } catch (IOException ignore) {
        }

        return finalArray;

    }

    private int count(String s, char c) {
        int count = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == c) {
                count++;
            }
        }
        return count;
    }

}
