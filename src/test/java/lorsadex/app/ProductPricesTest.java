/*
 * Checks the price texts ProductPrices builds for the shop screens. Built with null, it fetches
 * the prices in the background, and a later instance built with null shows what the first one
 * received. Built from a reply, its master prices switch between money, "Free", credit counts and
 * "included" according to the free master, the per-format credits and the plan. The reply() helper
 * gets a live reply from the test server, and one test edits that reply in place to reach cases
 * the server is not asked for.
 */
package lorsadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import app.api.ProductPrices;
import app.handlers.ApiUtils;
import app.net.HttpPostClient;

/** The price texts the shop screens show, by plan, credits and free master. */
public class ProductPricesTest extends AppTest {
    /**
     * Posts an empty JSON body to the "prices" URL with the stored token. The post result is an
     * array whose element 1 is the reply text, which is parsed here.
     */
    static JSONObject reply() throws Exception {
        return new JSONObject(new HttpPostClient().post(ApiUtils.getUrl("prices", context()), new JSONObject(),
                ApiUtils.getToken(context()))[1]);
    }

    /**
     * Looks a product up by its key, for example "master-wav", and returns the text the screen
     * would show.
     */
    static String shown(ProductPrices prices, String key) {
        return prices.getProduct(key).displayPrice;
    }

    @Test
    public void fetchedWhenNothingIsCachedThenReadFromTheCache() throws Exception {
        signedIn("ann");
        ProductPrices fetched = new ProductPrices(null, context());
        // The null-built instance loads its prices in the background, so reading them before
        // masterHd() is set would find nothing.
        waitUntil("the prices", () -> fetched.masterHd() != null);
        assertEquals("€2.99", shown(fetched, "master-m4a"));
        assertEquals("€5.99", shown(fetched, "master-wav"));
        assertEquals("€4.99 / month", shown(fetched, "basic-account-month"));
        assertEquals("€7.99 / month", shown(fetched, "pro-account-year"));
        assertEquals("€31.99 / month", shown(fetched, "studio-account-year"));
        // The pro yearly variation id, 2174, is also the one UpgradeTest expects in the order it
        // starts.
        assertEquals(2174, fetched.proYearly().variationId);
        assertFalse(fetched.isIncluded("mp3"));

        // The pro plan is granted before the second instance is built, yet it still shows the
        // non-subscriber prices (€2.99 for a master). That proves it read what the first fetch
        // kept instead of asking the server again.
        server.grantSubscription("ann", "pro", "active");
        ProductPrices cached = new ProductPrices(null, context());
        assertEquals("€2.99", shown(cached, "master-mp3"));
        assertEquals("€7.99 / month", shown(cached, "pro-account-year"));
    }

    @Test
    public void masterPricesFollowFreeMasterCreditsAndPlan() throws Exception {
        signedIn("bob");
        server.grantFreeMaster("bob");
        server.addCredits("bob", "m4a", 2);
        server.addCredits("bob", "wav", 3);
        // Bob has a free master, 2 m4a credits and 3 wav credits. So m4a reads "2 included", mp3
        // reads "Free" and wav reads "3 included", while hd, which has no credit, keeps its price
        // of €7.99.
        ProductPrices free = new ProductPrices(reply(), context());
        assertEquals("2 included", shown(free, "master-m4a"));
        assertEquals("Free", shown(free, "master-mp3"));
        assertEquals("3 included", shown(free, "master-wav"));
        assertEquals("€7.99", shown(free, "master-hd"));
        assertTrue(free.isIncluded("m4a"));
        assertTrue(free.isIncluded("mp3"));

        server.grantSubscription("bob", "pro", "active");
        JSONObject pro = reply(); // the plan's masters come before the wav credits
        ProductPrices mastersLeft = new ProductPrices(pro, context());
        assertEquals("included", shown(mastersLeft, "master-m4a"));
        assertEquals("included", shown(mastersLeft, "master-mp3"));
        assertEquals("4 included", shown(mastersLeft, "master-wav"));
        // With the plan active, hd shows the same "4 included" count as wav.
        assertEquals("4 included", shown(mastersLeft, "master-hd"));

        // Edits the same reply without another server call: no plan masters left and no single wav
        // credits. Wav and hd then fall back to €3 and €4.
        pro.getJSONObject("user_subscription").put("mastersleft", false);
        pro.getJSONObject("single_master").put("wav", 0);
        ProductPrices noneLeft = new ProductPrices(pro, context());
        assertEquals("€3", shown(noneLeft, "master-wav"));
        assertEquals("€4", shown(noneLeft, "master-hd"));

        // Takes the 3 wav credits back before the studio plan is granted, so the "included" below
        // comes from the plan alone.
        server.addCredits("bob", "wav", -3);
        server.grantSubscription("bob", "studio", "active");
        ProductPrices studio = new ProductPrices(reply(), context());
        assertEquals("included", shown(studio, "master-wav"));
        assertEquals("included", shown(studio, "master-hd"));
    }
}
