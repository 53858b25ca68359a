package lorsadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

import app.api.CustomerAddress;
import app.api.RegionData;
import app.api.Subscription2;
import app.web.HttpGetClient;

/** The rules under jobs 12-18: what CustomerAddress and Subscription2 keep for the next screen, and RegionData's lists. */
public class AccountDataTest extends AppTest {
    JSONObject get(JSONObject api, String endpoint) throws Exception {
        String url = context().getString(R.string.app_url) + "/wp-json/master/" + endpoint + "/";
        return new JSONObject(new HttpGetClient().get(url, api.getString("token"))[1]);
    }

    @Test
    public void customerAddressIsRestoredAsLoadedAndEdited() throws Exception {
        JSONObject json = new JSONObject().put("currency", "GBP").put("billing_address", new JSONObject()
                .put("billing_first_name", "Ann").put("billing_last_name", "Lee").put("billing_city", "Leeds")
                .put("billing_state", "").put("billing_address_1", "1 Road").put("billing_country", "GB").put("billing_postcode", "LS1"));
        CustomerAddress loaded = new CustomerAddress(json, context());
        loaded.setState("Yorkshire");
        loaded.setCurrency("EUR");
        loaded.editor.apply();
        CustomerAddress kept = new CustomerAddress(null, context());
        assertEquals(Arrays.asList("Ann", "Lee", "Leeds", "Yorkshire", "1 Road", "GB", "LS1", "EUR"), Arrays.asList(
                kept.firstName, kept.lastName, kept.city, kept.state, kept.address, kept.country, kept.postCode, kept.currency));
        JSONObject sent = kept.toJson();
        assertEquals("Yorkshire", sent.getJSONObject("billing_address").getString("state"));
        assertEquals("LS1", sent.getJSONObject("billing_address").getString("postcode"));
        assertEquals("EUR", sent.getString("currency"));
    }

    @Test
    public void subscriptionIsRestoredForTheNextScreen() throws Exception {
        JSONObject api = account("ann");
        int order = unpaidPlanOrder(api, 2171);
        new Subscription2(get(api, "get-subscription").getJSONObject("user_subscription"), context());
        Subscription2 kept = new Subscription2(null, context());
        assertTrue(kept.hasOnHold && kept.needsPayment && !kept.hasSubscription);
        assertEquals(Arrays.asList("pro", "pending", "year", "pro-account-year", "pay", "PayPal"),
                Arrays.asList(kept.type, kept.status, kept.period, kept.sku, kept.action, kept.paymentMethod));
        assertEquals(order, kept.orderId);
        assertEquals("116.01€", kept.totals.total);
        assertEquals("Lee", kept.extras.lastName);
        new Subscription2(get(account("bob"), "get-subscription").getJSONObject("user_subscription"), context());
        Subscription2 free = new Subscription2(null, context());
        assertFalse(free.hasSubscription || free.hasOnHold);
        assertEquals("free", free.type);
    }

    @Test
    public void regionDataListsCountriesAndTheirStates() throws Exception {
        JSONObject countries = get(account("cat"), "countries");
        RegionData texas = new RegionData(context(), countries, "US", "TX");
        assertEquals("United States", texas.countryCode);
        assertEquals("DE", texas.getCountryName("Germany"));
        assertTrue(texas.hasStates);
        assertEquals("Texas", texas.stateName);
        assertEquals(Arrays.asList("California", "New York", "Texas"), texas.stateNames);
        assertEquals("TX", texas.stateCodeToName.get("Texas"));
        texas.loadCountry("DE");
        assertEquals("Germany", texas.countryCode);
        assertFalse(texas.hasStates);
        assertTrue(texas.stateNames.isEmpty());
        RegionData none = new RegionData(context(), countries, "US", null);
        assertEquals(Arrays.asList("Select a state", "California", "New York", "Texas"), none.stateNames);
        assertEquals("United States", new RegionData(context(), countries, "", null).countryCode);
    }
}
