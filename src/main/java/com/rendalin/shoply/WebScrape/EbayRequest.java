/*
 * Scrapes an eBay results page into Product objects, following the same steps as AmazonRequest:
 * set up Remote Config, start an asynchronous fetch that may later rewrite resultLimit, read the
 * limit now, then parse the page with Jsoup into lists joined by index. It differs in its config
 * keys, in dropping the first collected title and link, in using hrefs unchanged, and in its eBay
 * search URL for the single retry.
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
public class EbayRequest {
    boolean isSecondTry = false;
    FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

    /**
     * With 2, each collecting loop keeps up to 3 entries, as it breaks only once the size exceeds
     * the limit.
     */
    int resultLimit = 2;

    @SuppressWarnings("unused")
    public ArrayList<Product> request(String siteUrl, final String searchTerm, Context context) {


        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(43200)
                .build();
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);

        mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        // Completes asynchronously, possibly during or after the scraping below; it takes the
        // limit for the store count, as the check below does. A non-integer config string makes
        // parseInt throw NumberFormatException here.
        mFirebaseRemoteConfig.fetch()
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            mFirebaseRemoteConfig.activate();
                        }
                        resultLimit = Integer.parseInt(mFirebaseRemoteConfig.getString(Settings.storeCount(context) == 0 ? "PRIORITY_TWO_RESULT_LIMIT_BIG" : "PRIORITY_TWO_RESULT_LIMIT_SMALL"));
                    }
                });

        // Only the zero-store case overrides the limit, using the values active at this moment.
        // Before the defaults are applied the value is "", and the current limit stays.
        if(Settings.storeCount(context) == 0){
            try{
                resultLimit = Integer.parseInt(mFirebaseRemoteConfig.getString("PRIORITY_TWO_RESULT_LIMIT_BIG"));
            } catch (NumberFormatException e){
            }
        }


        ArrayList<Product> products = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        ArrayList<String> prices = new ArrayList<>();
        ArrayList<String> imgSrcs = new ArrayList<>();
        ArrayList<String> linkSrcs = new ArrayList<>();
        try {
            // maxBodySize(0) lifts Jsoup's cap on body size, so the whole page is parsed. A failed
            // request or the 3.5-second timeout raises IOException, caught at the end, and the
            // method returns an empty list without retrying.
            Document document = Jsoup.connect(siteUrl)
                    .userAgent("Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/48.0.2564.116 Safari/537.36")
                    .maxBodySize(0)
                    .timeout(3500)
                    .get();
            Elements priceElements = document.getElementsByClass("s-item__price");
            Elements nameElements = document.getElementsByClass("s-item__title");
            Elements linkElements = document.getElementsByClass("s-item__link");
            Elements imgElements  = document.getElementsByClass("s-item__image-img");

            for (Element e : nameElements) {
                if(names.size() > resultLimit) {
                    break;
                }
                names.add(e.text());
            }
            try{
                // Drops the first collected title: with resultLimit 2, three titles shrink to two,
                // and names.get(0) is the page's second title. On an empty list, remove throws,
                // and the exception is ignored.
                names.remove(0);
            } catch (Exception error) {
            }
            for (Element e : priceElements) {
                if(prices.size() > resultLimit) {
                    break;
                }
                prices.add(e.text());
            }
            for (Element e : linkElements) {
                if(linkSrcs.size() > resultLimit) {
                    break;
                }
                // hrefs are kept as they stand, with no host prefix; duplicates are skipped
                // without counting toward the limit.
                if(!linkSrcs.contains(e.attr("href")))
                    linkSrcs.add(e.attr("href"));
            }
            try{
                // The first link is dropped in the same way as the first title; prices and images
                // keep their first entry.
                linkSrcs.remove(0);
            } catch (Exception error){
            }
            for (Element e : imgElements) {
                if(imgSrcs.size() > resultLimit) {
                    break;
                }
                imgSrcs.add(e.attr("src"));
            }

            if(prices.size() > 0){
                // Paired by index: with resultLimit 2 there can be three prices but only two names
                // after the removal, so the third product gets an empty name, and it gets siteUrl
                // if its link is missing too.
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
                    Product product = new Product(name, price, "eBay", img, link, isSecondTry(), prices.size());

                    products.add(product);
                }
            }

            if (products.size() > 0){
                return products;
            }
            // The flag is set before recursing, so the nested call returns whatever it finds; an
            // empty searchTerm skips the retry and reaches the final return.
            if(!isSecondTry()){
                setSecondTry(true);
                if(!searchTerm.equals("")){
                    // Uri.encode turns "usb cable" into kw=usb%20cable.
                    String url = "https://www.ebay.com/sch/i.html?kw=" + Uri.encode(searchTerm);
                    return request(url, searchTerm, context);
                }
            }else{
                return products;
            }

        } catch (IOException e) {
        }

        return products;
    }

    public boolean isSecondTry() {
        return isSecondTry;
    }

    public void setSecondTry(boolean secondTry) {
        isSecondTry = secondTry;
    }
}
