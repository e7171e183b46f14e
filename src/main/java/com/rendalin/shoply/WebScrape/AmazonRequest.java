/*
 * Scrapes an Amazon results page into Product objects, capped by a limit that Firebase Remote
 * Config can change. request sets up Remote Config, starts an asynchronous fetch whose listener
 * may rewrite resultLimit later, then reads the limit synchronously. It downloads the page with
 * Jsoup and fills four string lists (names, prices, images, links) that are joined by index into
 * products. If the first attempt finds nothing, it sets isSecondTry and calls itself once on a
 * search URL built from the search term.
 */
package com.rendalin.shoply.WebScrape;

import android.content.Context;
import android.net.Uri;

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

@SuppressWarnings("WeakerAccess")
public class AmazonRequest {

    /**
     * Once true it stays true on this instance: later request calls no longer retry, and every
     * Product they build carries the flag.
     */
    boolean isSecondTry = false;
    FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

    /**
     * Starting cap before any Remote Config value is read. The collecting loops stop only once a
     * list exceeds it, so each list holds up to resultLimit + 1 entries; with 3 that is 4.
     */
    int resultLimit = 3;

    @SuppressWarnings("unused")
    public ArrayList<Product> request(String siteUrl, final String searchTerm, Context context){


        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(43200)
                .build();
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);

        mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        // The listener runs when the fetch finishes, which can be during or after the scraping
        // below; it takes the limit for the store count, as the check below does. A non-integer
        // config string makes parseInt throw NumberFormatException inside the listener.
        mFirebaseRemoteConfig.fetch()
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            // Only a successful fetch is activated; otherwise getString returns
                            // the values already active or the defaults.
                            mFirebaseRemoteConfig.activate();
                        }
                        resultLimit = Integer.parseInt(mFirebaseRemoteConfig.getString(Settings.storeCount(context) == 0 ? "PRIORITY_RESULT_LIMIT_BIG" : "PRIORITY_RESULT_LIMIT_SMALL"));
                    }
                });

        // Read synchronously from the values active at this moment, so a fetch still in progress
        // has no effect on this choice. Before the defaults are applied the value is "", and the
        // current limit stays.
        if(Settings.storeCount(context) == 0){
            try{
                resultLimit = Integer.parseInt(mFirebaseRemoteConfig.getString("PRIORITY_RESULT_LIMIT_BIG"));
            } catch (NumberFormatException e){
            }
        }

        ArrayList<Product> products = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        ArrayList<String> prices = new ArrayList<>();
        ArrayList<String> imgSrcs = new ArrayList<>();
        ArrayList<String> linkSrcs = new ArrayList<>();
        try {
            // A connection failure, an HTTP error status or the 3.5-second timeout raises
            // IOException, caught at the end of the method, which then returns an empty list
            // without the retry.
            Document document = Jsoup.connect(siteUrl)
                    .timeout(3500)
                    .userAgent("Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/48.0.2564.116 Safari/537.36")
                    .get();

            Elements priceElements = document.getElementsByClass("a-size-base a-link-normal a-text-normal");
            Elements nameElements = document.select("h2");
            Elements linkElements = document.getElementsByClass("a-link-normal a-text-normal");
            Elements imgElements  = document.getElementsByClass("s-image");

            // The loop breaks only when the size already exceeds resultLimit, so with resultLimit
            // 3 four names are kept; the price, link and image loops use the same rule.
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
                try {
                    // keep only the first of several "$" amounts in the text
                    if(count(e.text(), '$') > 1){
                        // For "$12.99$15.99", substring(1) is "12.99$15.99", its "$" is at 5, and
                        // the cut at 6 gives "$12.99".
                        prices.add(e.text().substring(0, e.text().substring(1).indexOf("$") + 1));
                    }else{
                        prices.add(e.text());
                    }
                } catch (Exception error){
                    prices.add(e.text());
                }
            }
            for (Element e : linkElements) {
                if(linkSrcs.size() > resultLimit) {
                    break;
                }
                // hrefs are joined to the Amazon host, and duplicate URLs are skipped without
                // counting toward the limit, so later elements can still fill the list.
                if(!linkSrcs.contains("https://www.amazon.com" + e.attr("href")))
                    linkSrcs.add("https://www.amazon.com" +e.attr("href"));
            }
            for (Element e : imgElements) {
                if(imgSrcs.size() > resultLimit) {
                    break;
                }
                imgSrcs.add(e.attr("src"));
            }

            // With no prices nothing is built, which leads to the retry branch below.
            if(prices.size() > 0){
                // Entries are paired only by index x. The loop ends at resultLimit + 1 products or
                // at the first index past the price list, since only a missing price breaks it; a
                // missing link falls back to siteUrl, and a missing image or name to "".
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
                    Product product = new Product(name, price, "Amazon", img, link, isSecondTry(), prices.size());

                    products.add(product);
                }
            }

            if (products.size() > 0){
                return products;
            }
            // The flag is set before recursing, so the nested call cannot retry again. With an
            // empty searchTerm there is no retry, and the empty list is returned at the end.
            if(!isSecondTry()){
                setSecondTry(true);
                if(!searchTerm.equals("")){
                    // Uri.encode percent-encodes the term, so "usb cable" becomes k=usb%20cable.
                    String url = "https://www.amazon.com/s?k=" + Uri.encode(searchTerm);
                    return request(url, searchTerm, context);
                }
            }else{
                return products;
            }

        } catch (IOException e) {
        }

        // Reached after an IOException, or after an empty first attempt with an empty search term.
        return products;
    }

    public boolean isSecondTry() {
        return isSecondTry;
    }

    public void setSecondTry(boolean secondTry) {
        isSecondTry = secondTry;
    }

    /**
     * Counts occurrences of target; "$5 - $9" with '$' gives 2.
     */
    private int count(String string, char target){
        int count = 0;
        for(int i = 0; i < string.length(); i++){
            if(string.charAt(i) == target){
                count++;
            }
        }
        return count;
    }
}
