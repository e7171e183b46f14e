/*
 * Runs a product search on a results page whose URL, user agent and CSS class names come from
 * RemoteConfiguration, and turns the page HTML into Product entries. searchProducts fetches the
 * page and decodes escaped characters with cleanUrl. Then, for each grid heading found in the
 * decoded grid HTML, it cuts out the link, price, seller name and image by string searches around
 * that heading. cleanPlace tidies the seller name. The constructor must run first, since it sets
 * the static context and the config that searchProducts reads.
 */
package com.rendalin.shoply.WebScrape;

import android.content.Context;
import android.net.Uri;

import com.rendalin.shoply.models.AdSettings;
import com.rendalin.shoply.models.RemoteConfiguration;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class Web {

    /**
     * Static and overwritten by every constructor call, so all instances use the context of the
     * most recently built one.
     */
    static Context context;
    public static String secondTop = "";
    public static String top = "";

    RemoteConfiguration config;


    public Web(Context context) {
        Web.context = context;
        config = new RemoteConfiguration(Web.context);

    }

    public ArrayList<Product> searchProducts(String item) {

        /* Product Array List */
        ArrayList<Product> arrayList = new ArrayList<>();

        int max = config.getMaxResults();

        // When ads are not shown, the result cap is raised by 10.
        if (!AdSettings.showAds(context)) {
            max = max + 10;
        }

        String search = config.getSearchUrl() + Uri.encode(item);
        String userAgent = config.getUserAgent();

        try {
            // Any exception from here on, whether a failed fetch or a missing marker during
            // parsing, ends the search and returns the products gathered so far.
            Document doc = Jsoup.connect(search).userAgent(userAgent).timeout(5000).get();

            Elements titles = doc.getElementsByClass(config.getShoppingGridClass()).select("h3, h4, h5");
            Elements img = doc.getElementsByClass(config.getShoppingGridClass());


            ArrayList<String> products = new ArrayList<>();
            String clean1 = cleanUrl(img.html());

            // Each heading's HTML is one line, decoded as the grid HTML is. Every line found in the
            // grid HTML yields one product, searching from its first occurrence.
            String[] titleArray = cleanUrl(titles.html()).split("\n");

            for (int i = 0; i < titleArray.length; i++) {
                if (clean1.contains(titleArray[i])) {
                    int f = clean1.indexOf(titleArray[i]);
                    String sub = clean1.substring(f);
                    String title = titleArray[i];


                    // The link runs from just after "url=" to the next double quote, and
                    // substring(4, b) drops the four characters of "url=". For example,
                    // url=/item?id=1" gives /item?id=1.
                    int r = sub.indexOf("url=");
                    String sub2 = sub.substring(r);
                    int b = sub2.indexOf("\"");
                    String link = sub2.substring(4, b);

                    // Get Price
                    String target = config.getShoppingPriceClass();
                    int k = sub.indexOf(target);
                    String price = sub.substring(k);
                    int x = target.length();
                    // Skips the class name plus two characters, the closing quote and '>', then
                    // stops at the next '<'. For example, CLS">$5.99</span> gives "$5.99".
                    price = price.substring(x + 2, price.indexOf("<"));


                    // Get Place
                    String target2 = config.getShoppingPlaceClass();
                    int k2 = sub.indexOf(target2);
                    String place = sub.substring(k2);
                    int x2 = target2.length();
                    place = place.substring(x2 + 2, place.indexOf("<")).strip();
                    place = cleanPlace(place);

                    if (place.equals("")) {
                        String place2 = link.substring(link.indexOf("//") + 2);
                        place2 = place2.replace("www.", "");

                        int m = place2.indexOf(".com");
                        // Another domain ending is cut at its first '.'.
                        if (m < 0) m = place2.indexOf(".");
                        place2 = place2.substring(0, m);

                        place2 = place2.substring(0, 1).toUpperCase() + place2.substring(1);
                        place = place2;
                    }

                    // The image is searched for only in the text that precedes the title's first
                    // occurrence.
                    String sub3 = clean1.substring(0, clean1.indexOf(titleArray[i]));
                    // Looks only at the 1200 characters before the title, or all of them if fewer.
                    sub3 = sub3.substring(Math.max(0, sub3.length() - 1200));
                    String imgLink = "";
                    if (sub3.contains("img data-image-src=")) {

                        int t = sub3.indexOf("img data-image-src=");
                        // The + 1 skips the opening quote of the attribute value, and the value
                        // ends at the next quote.
                        String img2 = sub3.substring(t + "img data-image-src=".length() + 1);
                        int y = img2.indexOf("\"");
                        imgLink = img2.substring(0, y);

                    }

                    Product product = new Product(title, price, place, imgLink, link, false, 0);

                    arrayList.add(product);

                    // Stops once the cap is reached, even if more headings remain.
                    if (arrayList.size() >= max) break;
                }
            }

        } catch (Exception ignore) {
        }

        return arrayList;
    }





    /**
     * Keeps the text before the first " - " and removes ".com" and ".org" wherever they appear.
     * For example, "Shop.com - Seller" becomes "Shop".
     */
    public String cleanPlace(String inString) {
        if (inString.contains(" - ")) {
            inString = inString.substring(0, inString.indexOf(" - "));
        }

        inString = inString.replace(".com", "");
        inString = inString.replace(".org", "");
        return inString;
    }

    /**
     * Turns URL-encoded and escaped characters back into '&', '=', '?', '"', '<' and '>'. "&amp;"
     * is decoded last.
     */
    public String cleanUrl(String inString) {
        inString = inString.replace("\\\\u0026", "&");
        inString = inString.replace("%26", "&");
        inString = inString.replace("\\x3d", "=");
        inString = inString.replace("%3D", "=");
        inString = inString.replace("%3F", "?");
        inString = inString.replace("\\x22", "\"");
        inString = inString.replace("\\\\u003E", ">");
        inString = inString.replace("\\\\u003C", "<");
        inString = inString.replace("&amp;", "&");
        return inString;
    }

}
