/*
 * Scrapes a Home Depot results page into Product objects, with a cap on their number that Firebase
 * Remote Config can change. request starts an asynchronous config fetch that may later rewrite
 * resultLimit, then picks the big limit at once when fewer than two stores are set. Next it parses
 * the page with Jsoup into name, price, link and image lists, which are joined by index. There is
 * no retry: failure gives an empty list, and every product is built with the second-try flag set
 * to true.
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

public class HomeDepot {

    FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

    /**
     * Each collecting loop keeps up to resultLimit + 1 entries, 4 with this starting value, as it
     * breaks only once the size exceeds the limit.
     */
    int resultLimit = 3;

    public ArrayList<Product> request(String selectedItem, Context context){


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
            // selectedItem is used directly as the page URL, and again as the fallback link.
            // Failures and the 3.5-second timeout raise IOException, caught below.
            Document document = Jsoup.connect(selectedItem)
                    .timeout(3500)
                    .userAgent("Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/48.0.2564.116 Safari/537.36")
                    .get();
            Elements priceElements = document.getElementsByClass("price-format__main-price");
            Elements nameElements = document.getElementsByClass("product-pod__title__brand--bold");
            // Anchors inside the title blocks supply the links; select("a") also matches a title
            // block that is itself an anchor.
            Elements linkElements = document.getElementsByClass("product-pod__title product-pod__title__product")
                    .select("a");
            // Images come from img elements inside the image wrappers, read from their src
            // attribute.
            Elements imgElements  = document.getElementsByClass("product-pod__image-wrapper")
                    .select("img");

            for (Element e : nameElements) {
                if(names.size() > resultLimit) {
                    break;
                }
                names.add(e.text());
            }
            // "$1299" becomes "$12" + "." + "99", giving "$12.99". Text shorter than two
            // characters makes substring throw StringIndexOutOfBoundsException, which the
            // IOException catch does not handle.
            for (Element e : priceElements) {
                if(prices.size() > resultLimit) {
                    break;
                }
                // the price text has no decimal point; insert one before the last two digits
                prices.add(e.text().substring(0, e.text().length()-2)
                        + "." + e.text().substring(e.text().length() - 2));
            }
            for (Element e : linkElements) {
                if(linkSrcs.size() > resultLimit) {
                    break;
                }
                // Relative hrefs are joined to the Home Depot host; duplicates are skipped without
                // counting toward the limit.
                if(!linkSrcs.contains("https://www.homedepot.com" + e.attr("href")))
                    linkSrcs.add("https://www.homedepot.com" +e.attr("href"));
            }
            for (Element e : imgElements) {
                if(imgSrcs.size() > resultLimit) {
                    break;
                }
                imgSrcs.add(e.attr("src"));
            }

            if(prices.size() > 0){
                // Pairs entries by index until there are resultLimit + 1 products or the prices
                // run out; a missing link falls back to selectedItem, and a missing image or name
                // to "".
                for(int x = 0; products.size() <= resultLimit; x++){
                    String link, img, name, price;
                    try{
                        link = linkSrcs.get(x);
                    } catch (Exception e){
                        link = selectedItem;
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
                    Product product = new Product(name, price, "Home Depot", img, link, true, prices.size());

                    products.add(product);
                }
            }

        } catch (IOException e) {
        }
        // Empty after an IOException or when no price was found.
        return products;
    }
}
