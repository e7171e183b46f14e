/*
 * Scrapes an Office Depot results page into Product objects, capped by a limit that Firebase
 * Remote Config can change. request starts an asynchronous config fetch that may later rewrite
 * resultLimit, and uses the big limit at once when fewer than two stores are set. It then parses
 * the page with Jsoup into name, price, link and image lists, joined by index, with no retry on
 * failure.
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

public class OfficeDepotRequest {

    FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

    /**
     * Each collecting loop keeps up to resultLimit + 1 entries, 4 with this value, as it breaks
     * only once the size exceeds the limit.
     */
    int resultLimit = 3;

    public ArrayList<Product> request(String siteUrl, Context context){


        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(43200)
                .build();
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);

        mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        // The listener may finish during or after the scraping below; it takes the limit for the
        // store count, as the check below does. A non-integer config string makes parseInt throw
        // NumberFormatException.
        mFirebaseRemoteConfig.fetch()
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            mFirebaseRemoteConfig.activate();
                        }
                        resultLimit = Integer.parseInt(mFirebaseRemoteConfig.getString(Settings.storeCount(context) < 2 ? "RESULT_LIMIT_BIG" : "RESULT_LIMIT_SMALL"));
                    }
                });

        // Fewer than two stores, including zero, switches to the big limit, read from the values
        // active now. Before the defaults are applied the value is "", and the current limit stays.
        if(Settings.storeCount(context) < 2){
            try{
                resultLimit = Integer.parseInt(mFirebaseRemoteConfig.getString("RESULT_LIMIT_BIG"));
            } catch (NumberFormatException e){
            }
        }

        ArrayList<Product> products = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        ArrayList<String> prices = new ArrayList<>();
        ArrayList<String> imgSrcs = new ArrayList<>();
        ArrayList<String> linkSrcs = new ArrayList<>();
        try {
            // A failed request or the 3.5-second timeout raises IOException, caught at the end,
            // and the method then returns an empty list.
            Document document = Jsoup.connect(siteUrl)
                    .timeout(3500)
                    .userAgent("Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/48.0.2564.116 Safari/537.36")
                    .get();
            Elements priceElements = document.getElementsByClass("price_column right");
            Elements nameElements = document.getElementsByClass("description descriptionFull");
            // Links are the anchors inside the name elements, so names and links come from the
            // same description blocks.
            Elements linkElements = nameElements
                    .select("a");
            Elements imgElements  = document.getElementsByClass("photo_no_QV flcl")
                    .select("img");

            for (Element e : nameElements) {
                if(names.size() > resultLimit) {
                    break;
                }
                names.add(e.text());
            }
            for (Element e : priceElements) {
                if(prices.size() > resultLimit) {
                    break;
                }
                // Price text is stored as it stands, without the cutting the Amazon and Home Depot
                // scrapers apply.
                prices.add(e.text());
            }
            for (Element e : linkElements) {
                if(linkSrcs.size() > resultLimit) {
                    break;
                }
                // Relative hrefs are joined to the Office Depot host; duplicates are skipped
                // without counting toward the limit.
                if(!linkSrcs.contains("https://www.officedepot.com" + e.attr("href")))
                    linkSrcs.add("https://www.officedepot.com" +e.attr("href"));
            }
            for (Element e : imgElements) {
                if(imgSrcs.size() > resultLimit) {
                    break;
                }
                // Reads data-src rather than src; an image without that attribute adds "".
                imgSrcs.add(e.attr("data-src"));
            }

            if(prices.size() > 0){
                // Pairs entries by index until there are resultLimit + 1 products or the prices
                // run out; a missing link falls back to siteUrl, and a missing image or name to
                // "".
                for(int x = 0; products.size() <= resultLimit; x++){
                    String link, img, name, price;
                    try{
                        link = linkSrcs.get(x);
                    } catch (Exception e){
                        link = siteUrl;
                    }
                    try{
                        img = imgSrcs.get(x);
                    } catch (Exception e){
                        img = "";
                    }
                    try{
                        name = names.get(x);
                    } catch (Exception e){
                        name = "";
                    }
                    try{
                        price = prices.get(x);
                    } catch (Exception e){
                        break;
                    }
                    // The second-try flag is always true here, and resultSize is the number of
                    // prices scraped.
                    Product product = new Product(name, price, "Office Depot", img, link, true, prices.size());

                    products.add(product);
                }
            }

        } catch (IOException e) {
        }
        return products;
    }
}
