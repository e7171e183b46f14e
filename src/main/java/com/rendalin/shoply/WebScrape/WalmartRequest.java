/*
 * Scrapes one store's search page with Jsoup into Product entries, with the count capped by
 * resultLimit. request sets the limit from Firebase Remote Config and fetches the page. It then
 * fills parallel lists of titles, prices, links and image URLs and joins them by index, one
 * product per collected price. Prices are kept as the raw element text. Links may be absolute or
 * site-relative. An IOException is printed and yields an empty list.
 */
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

public class WalmartRequest {
    FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
    /**
     * Shared with the fetch listener, which can overwrite it after request returns. The collecting
     * loops let each list reach resultLimit + 1 entries.
     */
    int resultLimit = 3;


    public ArrayList<Product> request(String url, Context context) {

        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(43200)
                .build();
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);

        mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        // Runs when the fetch completes. Fetched values are activated only on success, and the
        // limit is then re-read for the current store count.
        mFirebaseRemoteConfig.fetch().addOnCompleteListener(new OnCompleteListener<Void>() {
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    mFirebaseRemoteConfig.activate();
                }
                // Setup Max Product results
                resultLimit = Integer.parseInt(mFirebaseRemoteConfig.getString(Settings.storeCount(context) < 2 ? "RESULT_LIMIT_BIG" : "RESULT_LIMIT_SMALL"));
            }
        });

        // With fewer than two stores, each store gets the larger limit, and the listener above
        // takes the same. A non-numeric value, such as the "" read before the defaults are
        // applied, leaves the current limit.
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
            // The 3500 ms timeout bounds the wait before the IOException path is taken.
            Document doc = Jsoup.connect(url).timeout(3500).userAgent("Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/48.0.2564.116 Safari/537.36").get();

            // Get Product Prices from HTML class
            Elements pr = doc.getElementsByClass("b black f5 mr1 mr2-xl lh-copy f4-l");
            // Get the Title of the products from HTML class
            Elements ti = doc.getElementsByClass("absolute w-100 h-100 z-1");
            // Get Product Links from HTML class
            Elements lin = doc.getElementsByClass("absolute w-100 h-100 z-1");
            // Get image urls for the products
            Elements lu = doc.getElementsByClass("relative overflow-hidden");
            Elements img = lu.select("img");

            // Titles and links are read from the same elements, so entry i of each starts out
            // describing the same card.
            for (Element b : ti) {
                if (titles.size() > resultLimit) break;

                titles.add(b.text());
            }

            // Loop through each price
            for (Element b : pr) {
                if (prices.size() > resultLimit) break;
                // Prices are stored unchanged, with no '$' trimming.
                prices.add(b.text());
            }

            for (Element b : lin) {

                if (links.size() > resultLimit) break;
                // A link is skipped if either its raw or its prefixed form is already present, so
                // a card repeated on the page adds one entry.
                if (!links.contains(b.attr("href")) && !links.contains("https://www.walmart.com" + b.attr("href"))) {
                    // An href containing "http" is kept as is. Anything else is treated as
                    // site-relative and prefixed with the origin.
                    if (b.attr("href").contains("http")) {
                        links.add(b.attr("href"));
                    } else {
                        links.add("https://www.walmart.com" + b.attr("href"));
                    }
                }
            }

            // An image without a srcset contributes an empty string, because split on "" yields
            // one empty element.
            for (Element b : img) {

                if (images.size() > resultLimit) break;
                // The first URL of the srcset is stored, without its size.
                images.add(b.attr("srcset").split(" ")[0]);

            }

            // With no prices nothing is built, and the returned list stays empty.
            if (prices.size() > 0) {
                int index = 0;
                // Builds at most resultLimit + 1 products. A missing link falls back to the search
                // page URL, and a missing title or image falls back to an empty string.
                while (finalArray.size() <= resultLimit) {
                    String alink, aimg, atitle, aprice;
                    try {
                        alink = links.get(index);
                    } catch (Exception ignore) {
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
                        // Running out of prices ends the loop, so the result never holds more
                        // products than prices.
                        break;
                    }
                    // Each Product receives the total number of collected prices as its last
                    // argument.
                    finalArray.add(new Product(atitle, aprice, "Walmart", aimg, alink, true, prices.size()));
                    index++;
                }
            }

        } catch (IOException ignore) {
            ignore.printStackTrace();
        }

        return finalArray;
    }
}
