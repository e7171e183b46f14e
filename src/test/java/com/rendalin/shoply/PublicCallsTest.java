/*
 * Checks the store scrapers, result limits, remote configuration, store settings, date helpers and
 * analytics logging against pages served from this machine. Each scraper test builds an eight-item
 * page from one store template with html, serves it through page, and compares the products
 * returned with what the template holds. The result-limit tests use the Settings activity to
 * change how many stores are selected, and then check how many products a request keeps. The
 * remote-config tests idle the main looper so that a pending fetch completes before the fetched
 * values are read.
 */
package com.rendalin.shoply;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Log;

import com.rendalin.shoply.WebScrape.AmazonRequest;
import com.rendalin.shoply.WebScrape.EbayRequest;
import com.rendalin.shoply.WebScrape.HomeDepot;
import com.rendalin.shoply.WebScrape.OfficeDepotRequest;
import com.rendalin.shoply.WebScrape.Product;
import com.rendalin.shoply.WebScrape.SamsClubRequest;
import com.rendalin.shoply.WebScrape.WalgreensRequest;
import com.rendalin.shoply.WebScrape.WalmartRequest;
import com.rendalin.shoply.models.AnalyticsLog;
import com.rendalin.shoply.models.Functions;
import com.rendalin.shoply.models.RemoteConfiguration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest {

    /**
     * The application context that every request, settings call and configuration call below reads
     * its preferences from.
     */
    Context context = RuntimeEnvironment.getApplication();
    /**
     * Port 1 on the loopback address, used where no page can be fetched, so that each request must
     * come back empty.
     */
    static final String NOWHERE = "http://127.0.0.1:1/";

    /** A results page of eight items, each made from the template with # as its number. */
    static String html(String item) {
        // The loop writes items 1 to 8, so "Walmart #" becomes "Walmart 1" through "Walmart 8".
        // With eight items, every result limit tested here cuts the list, rather than the page
        // running out first.
        StringBuilder html = new StringBuilder("<html><body>");
        for (int i = 1; i <= 8; i++)
            html.append(item.replace("#", String.valueOf(i)));
        return html.append("</body></html>").toString();
    }

    static String page(String item) throws Exception {
        // Returns whatever TestSupport.serve gives for the built page. The requests take it in the
        // same argument as NOWHERE, so it is the page's address.
        return TestSupport.serve(html(item));
    }

    /**
     * In each template, # is replaced by the item number, so the number ties a name to its own
     * price, image and link. Amazon's span carries two dollar amounts, for example "$1.99$19.00"
     * for item 1, and the expected price is the first of them.
     */
    static final String AMAZON = "<h2>Amazon #</h2><span class=\"a-size-base a-link-normal a-text-normal\">$#.99$#9.00</span>"
            + "<a class=\"a-link-normal a-text-normal\" href=\"/dp/#\">go</a><img class=\"s-image\" src=\"http://127.0.0.1/#.jpg\">";
    static final String EBAY = "<h3 class=\"s-item__title\">Ebay #</h3><span class=\"s-item__price\">$#.50</span>"
            + "<a class=\"s-item__link\" href=\"https://www.ebay.com/itm/#\">go</a><img class=\"s-item__image-img\" src=\"http://127.0.0.1/#.jpg\">";
    static final String WALMART = "<a class=\"absolute w-100 h-100 z-1\" href=\"/ip/#\">Walmart #</a><div class=\"b black f5 mr1 mr2-xl lh-copy f4-l\">$#.00</div>"
            + "<div class=\"relative overflow-hidden\"><img srcset=\"http://127.0.0.1/#.jpg 1x\"></div>";
    static final String SAMS = "<div class=\"sc-plp-cards\"><a href=\"/p/#\"><img src=\"http://127.0.0.1/#.jpg\"></a></div>"
            + "<div class=\"sc-pc-title-medium\">Sams #</div><div class=\"Price-group\">current price $#.98 $0.25/oz</div>";
    static final String WALGREENS = "<div class=\"product__img\"><img src=\"//127.0.0.1/#.jpg\"></div><div class=\"description\">Walgreens #</div>"
            + "<span class=\"product__price font__sixteen wag-inline-txt\">$#.99 $0.50/ea</span><a class=\"color__text-black\" href=\"/store/#\">go</a>";
    static final String HOME_DEPOT = "<span class=\"product-pod__title__brand--bold\">Depot #</span><div class=\"product-pod__title product-pod__title__product\"><a href=\"/p/#\">go</a></div>"
            + "<div class=\"price-format__main-price\">#99</div><div class=\"product-pod__image-wrapper\"><img src=\"http://127.0.0.1/#.jpg\"></div>";
    static final String OFFICE_DEPOT = "<div class=\"description descriptionFull\"><a href=\"/a/#\">Office #</a></div><div class=\"price_column right\">$#.49</div>"
            + "<div class=\"photo_no_QV flcl\"><img data-src=\"http://127.0.0.1/#.jpg\"></div>";

    @After
    public void tearDown() {
        // Clears the config file property after every test, so a remote config set in one test
        // cannot reach a later test in the same JVM.
        System.clearProperty("remoteconfig.file");
    }

    static void assertProduct(Product product, String name, String price, String place, String image, String link) {
        // Comparing two lists makes a failure show all five fields at once, not only the first one
        // that differs.
        assertEquals(Arrays.asList(name, price, place, image, link),
                Arrays.asList(product.getName(), product.getPrice(), product.getPlace(), product.getImage(), product.getLink()));
    }

    @Test
    public void storeScrapersPairNamesPricesImagesAndLinks() throws Exception {
        // one store selected (walmart): the big result limit, 4, keeps 5 products
        ArrayList<Product> walmart = new WalmartRequest().request(page(WALMART), context);
        assertEquals(5, walmart.size());
        assertProduct(walmart.get(1), "Walmart 2", "$2.00", "Walmart", "http://127.0.0.1/2.jpg", "https://www.walmart.com/ip/2");
        ArrayList<Product> sams = new SamsClubRequest().request(page(SAMS), context);
        assertEquals(5, sams.size());
        // The expected price "$1.98 " keeps its trailing space, because the price entry also holds
        // a per-ounce amount after it.
        assertProduct(sams.get(0), "Sams 1", "$1.98 ", "Sam's Club", "http://127.0.0.1/1.jpg", "https://www.samsclub.com/p/1");
        // a "price" entry with a single "$" keeps that price
        sams = new SamsClubRequest().request(page(SAMS.replace(" $0.25/oz", "")), context);
        assertProduct(sams.get(0), "Sams 1", "$1.98", "Sam's Club", "http://127.0.0.1/1.jpg", "https://www.samsclub.com/p/1");
        ArrayList<Product> walgreens = new WalgreensRequest().request(page(WALGREENS), context);
        assertEquals(5, walgreens.size());
        assertProduct(walgreens.get(0), "Walgreens 1", "$1.99 ", "Walgreens", "https://127.0.0.1/1.jpg", "https://www.walgreens.com/store/1");
        // a card that links its product twice still gives each product its own link
        walgreens = new WalgreensRequest().request(page(WALGREENS + "<a class=\"color__text-black\" href=\"/store/#\">go</a>"), context);
        assertProduct(walgreens.get(1), "Walgreens 2", "$2.99 ", "Walgreens", "https://127.0.0.1/2.jpg", "https://www.walgreens.com/store/2");
        ArrayList<Product> homeDepot = new HomeDepot().request(page(HOME_DEPOT), context);
        assertEquals(5, homeDepot.size());
        // The template gives the price "199", and the product is expected to read "1.99".
        assertProduct(homeDepot.get(0), "Depot 1", "1.99", "Home Depot", "http://127.0.0.1/1.jpg", "https://www.homedepot.com/p/1");
        ArrayList<Product> officeDepot = new OfficeDepotRequest().request(page(OFFICE_DEPOT), context);
        assertEquals(5, officeDepot.size());
        assertProduct(officeDepot.get(0), "Office 1", "$1.49", "Office Depot", "http://127.0.0.1/1.jpg", "https://www.officedepot.com/a/1");

        // the priority stores start from their own limits, 3 and 2
        ArrayList<Product> amazon = new AmazonRequest().request(page(AMAZON), "milk", context);
        assertEquals(4, amazon.size());
        assertProduct(amazon.get(0), "Amazon 1", "$1.99", "Amazon", "http://127.0.0.1/1.jpg", "https://www.amazon.com/dp/1");
        // a price with a single "$" is kept as it is
        amazon = new AmazonRequest().request(page(AMAZON.replace("$#9.00", "")), "", context);
        assertProduct(amazon.get(0), "Amazon 1", "$1.99", "Amazon", "http://127.0.0.1/1.jpg", "https://www.amazon.com/dp/1");
        // eBay drops the first title and link it collects, so the lists pair off by one
        String ebayPage = page(EBAY);
        ArrayList<Product> ebay = new EbayRequest().request(ebayPage, "milk", context);
        assertEquals(3, ebay.size());
        // Item 1's title and link are dropped, so the first product pairs title 2 and link 2 with
        // price 1 and image 1.
        assertProduct(ebay.get(0), "Ebay 2", "$1.50", "eBay", "http://127.0.0.1/1.jpg", "https://www.ebay.com/itm/2");
        // The third product has run out of titles and links: its name is empty, and its link falls
        // back to the address of the page that was requested.
        assertProduct(ebay.get(2), "", "$3.50", "eBay", "http://127.0.0.1/3.jpg", ebayPage);
    }

    @Test
    public void noPageGivesNoProducts() throws Exception {
        assertTrue(new WalmartRequest().request(NOWHERE, context).isEmpty());
        assertTrue(new SamsClubRequest().request(NOWHERE, context).isEmpty());
        assertTrue(new WalgreensRequest().request(NOWHERE, context).isEmpty());
        assertTrue(new HomeDepot().request(NOWHERE, context).isEmpty());
        assertTrue(new OfficeDepotRequest().request(NOWHERE, context).isEmpty());
        assertTrue(new AmazonRequest().request(NOWHERE, "milk", context).isEmpty());
        assertTrue(new EbayRequest().request(NOWHERE, "milk", context).isEmpty());
        // a page without results uses the one retry; with no search term there is nothing to retry
        AmazonRequest amazon = new AmazonRequest();
        // The empty page is served as a real page, so the empty result comes from finding no
        // products rather than from a failed fetch. isSecondTry then shows that the retry was
        // still taken.
        assertTrue(amazon.request(TestSupport.serve("<html></html>"), "", context).isEmpty());
        assertTrue(amazon.isSecondTry());
        EbayRequest ebay = new EbayRequest();
        assertTrue(ebay.request(TestSupport.serve("<html></html>"), "", context).isEmpty());
        assertTrue(ebay.isSecondTry());
    }

    @Test
    public void resultLimitsFollowTheStoreCount() throws Exception {
        // Building the activity through setup gives a live Settings instance, whose
        // setSelectedStore changes the preferences that storeCount reads.
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        settings.setSelectedStore(false, "walmart");
        // Deselecting the only selected store leaves zero stores. With zero stores, Amazon keeps 7
        // products, eBay 6 and Walmart 5.
        assertEquals(0, Settings.storeCount(context));
        assertEquals(7, new AmazonRequest().request(page(AMAZON), "milk", context).size());
        assertEquals(6, new EbayRequest().request(page(EBAY), "milk", context).size());
        assertEquals(5, new WalmartRequest().request(page(WALMART), context).size());

        settings.setSelectedStore(true, "walmart");
        settings.setSelectedStore(true, "sams");
        assertEquals(2, Settings.storeCount(context));
        WalmartRequest walmart = new WalmartRequest();
        String walmartPage = page(WALMART);
        // With two stores, the first call keeps 4 products, because the config fetch is still
        // waiting on the main looper.
        assertEquals(4, walmart.request(walmartPage, context).size());
        // Running the main looper completes the fetch that the first request started.
        ShadowLooper.idleMainLooper();
        // once the config fetch completes, the small limit, 2, applies to later calls
        assertEquals(3, walmart.request(walmartPage, context).size());

        // with one store, a fetch that completes while the request waits for its page keeps the big limit, 4
        settings.setSelectedStore(false, "sams");
        CountDownLatch asked = new CountDownLatch(1), answer = new CountDownLatch(1);
        // The served page waits between the asked and answer latches. This lets the test run the
        // main looper while the request thread is blocked on its page.
        String slowPage = TestSupport.serve(html(WALMART), asked, answer);
        FutureTask<ArrayList<Product>> request = new FutureTask<>(() -> new WalmartRequest().request(slowPage, context));
        new Thread(request).start();
        // Waits until the page has been asked for, so the config fetch is idled only after the
        // request has begun and before it has its page.
        asked.await();
        ShadowLooper.idleMainLooper();
        answer.countDown();
        assertEquals(5, request.get().size());
    }

    @Test
    public void fetchedRemoteValuesReplaceDefaultsOnceActivated() throws Exception {
        RemoteConfiguration config = new RemoteConfiguration(context);
        ShadowLooper.idleMainLooper();
        // These are the defaults, read after idling with no remote config set.
        assertEquals("support@example.com", config.getEmail());
        assertEquals(10, config.getMaxResults());

        TestSupport.remoteConfig("EMAIL=shop@example.org\nMAX_RESULTS=4\nRESULT_LIMIT_BIG=1\n");
        config = new RemoteConfiguration(context);
        // The new configuration still reports the default email until the main looper is idled, so
        // fetched values only appear once the fetch completes.
        assertEquals("support@example.com", config.getEmail());
        ShadowLooper.idleMainLooper();
        assertEquals("shop@example.org", config.getEmail());
        assertEquals(4, config.getMaxResults());
        // The config sets no upgrade frequency, so 3 is the value that stays in place.
        assertEquals(3, config.getUpgradeFreq());
        // RESULT_LIMIT_BIG=1 makes Home Depot keep 2 products, one more than the limit, just as a
        // limit of 4 kept 5.
        assertEquals(2, new HomeDepot().request(page(HOME_DEPOT), context).size());
    }

    @Test
    public void storePreferencesAreKeptAndCounted() {
        // With fresh preferences, walmart is the only store selected, which is why the count is 1.
        assertTrue(Settings.isSelectedStore(context, "walmart"));
        assertFalse(Settings.isSelectedStore(context, "sams"));
        assertEquals(1, Settings.storeCount(context));
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        settings.setSelectedStore(true, "walmart");
        settings.setSelectedStore(true, "homedepot");
        settings.setSelectedStore(true, "officedepot");
        assertTrue(Settings.isSelectedStore(context, "homedepot"));
        // Walmart was selected already, so selecting it again adds nothing. Home Depot and Office
        // Depot bring the count to 3.
        assertEquals(3, Settings.storeCount(context));
        assertTrue(Settings.canVibrate(context));
        settings.setVibrate(false);
        assertFalse(Settings.canVibrate(context));
    }

    @Test
    public void dateHelpersWorkAsDocumented() throws Exception {
        // 65000 ms is 65 s, shown as 1:05. 754000 ms is 754 s, or 12 min 34 s. 5999 ms is shown as
        // 0:05, so part-seconds are dropped.
        assertEquals("1:05", Functions.formatCountdownText(65000));
        assertEquals("12:34", Functions.formatCountdownText(754000));
        assertEquals("0:05", Functions.formatCountdownText(5999));
        assertEquals("1:05 PM", Functions.numToTime(13, 5));
        // From a full timestamp, the seconds are dropped from the clock part, and only the day is
        // kept by simplifyDay.
        assertEquals("1:05 PM", Functions.simplifyClockTime("Mar 17, 2026 1:05:09 PM"));
        assertEquals("Mar 17, 2026", Functions.simplifyDay("Mar 17, 2026 1:05:09 PM"));
        // Mar 18, 2026 is a Wednesday, so its week runs from Sunday Mar 15 to Saturday Mar 21.
        long wednesday = Functions.dayToEpoch("Mar 18, 2026");
        assertEquals("Mar 18, 2026", Functions.epochToDay(wednesday));
        // The epoch for a day is midnight at its start, so the full time reads 12:00:00 AM.
        assertEquals("Mar 18, 2026 12:00:00 AM", Functions.epochToFullTime(wednesday));
        assertEquals("Wed", Functions.epochToWeekDay(wednesday));
        assertEquals("March", Functions.monthStringByEpoch(wednesday));
        assertEquals("Feb 01, 2026", Functions.nextDay("Jan 31, 2026"));
        assertEquals("Feb 29, 2024", Functions.previousDay("Mar 01, 2024"));
        // The past days are the ones before the given day, with the oldest first. The given day is
        // not included, and a count of 0 gives an empty list.
        assertEquals(Arrays.asList("Mar 15, 2026", "Mar 16, 2026", "Mar 17, 2026"), Functions.pastXDays(wednesday, 3));
        assertTrue(Functions.pastXDays(wednesday, 0).isEmpty());
        ArrayList<String> week = Functions.epochToWeek(wednesday);
        assertEquals(Arrays.asList("Mar 15, 2026", "Mar 21, 2026"), Arrays.asList(week.get(0), week.get(6)));
        // nextWeek and previousWeek take a Sunday and give the seven days after it or before it.
        // Before Mar 15, that runs from Mar 08 to Mar 14.
        assertEquals("Mar 22, 2026", Functions.nextWeek("Mar 15, 2026").get(0));
        assertEquals("Mar 08, 2026", Functions.previousWeek("Mar 15, 2026").get(0));
        assertEquals("Mar 14, 2026", Functions.previousWeek("Mar 15, 2026").get(6));
        ArrayList<String> leapFebruary = Functions.epochToMonth(Functions.dayToEpoch("Feb 10, 2024"));
        // 2024 is a leap year, so February has 29 entries, and index 28 is Feb 29.
        assertEquals(Arrays.asList(29, "Feb 01, 2024", "Feb 29, 2024"), Arrays.asList(leapFebruary.size(), leapFebruary.get(0), leapFebruary.get(28)));
        assertEquals(28, Functions.previousMonth("Mar 01, 2026").size());
        // The month after a Jan 31 start is February 2026, with 28 days.
        assertEquals(28, Functions.nextMonth("Jan 31, 2026").size());
        // From Jan 15, nextMonth begins on the next day, Jan 16. Index 15 is therefore Jan 31.
        assertEquals(Arrays.asList("Jan 16, 2026", "Jan 31, 2026"), Arrays.asList(Functions.nextMonth("Jan 15, 2026").get(0), Functions.nextMonth("Jan 15, 2026").get(15)));
        assertEquals(366, Functions.epochToYear(Functions.dayToEpoch("Jun 10, 2024")).size());
        assertEquals("Jan 01, 2026", Functions.nextYear("Dec 31, 2025").get(0));
        assertEquals(365, Functions.previousYear("Jan 01, 2026").size());
        assertEquals("Mar", Functions.monthNumToString(3));
        // Month 0 wraps round to December.
        assertEquals("Dec", Functions.monthNumToString(0));
        assertArrayEquals(new int[]{13, 5}, Functions.simpleTimeElements("1:05 PM"));
        // 12 AM maps to hour 0, just as 1 PM maps to hour 13 above.
        assertArrayEquals(new int[]{0, 0}, Functions.simpleTimeElements("12:00 AM"));
        assertTrue(Functions.isTimeValid("12:00 AM"));
    }

    @Test
    public void analyticsLogSendsTheLabelAsDescription() {
        new AnalyticsLog(context).logEvent("EMAIL_DEV", "contacting developer clicked");
        // Robolectric's ShadowLog captures what AnalyticsLog writes under the FirebaseAnalytics
        // tag. Taking the first entry relies on this being the only log under that tag in the
        // test.
        ShadowLog.LogItem item = ShadowLog.getLogsForTag("FirebaseAnalytics").get(0);
        assertEquals(Log.INFO, item.type);
        // The label and text are written as the event name, followed by a bundle whose description
        // holds the text.
        assertEquals("EMAIL_DEV Bundle[{description=contacting developer clicked}]", item.msg);
    }
}
