/*
 * Checks RegionData against the countries list that the backend replacement serves to an active
 * account. The list is fetched once through get. RegionData is then built for a known state, for
 * no state and for an empty country code, and one instance is switched to another country with
 * loadCountry.
 */
package lorsadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

import app.api.RegionData;
import app.web.HttpGetClient;

/** RegionData's lists of countries and their states, which the address and billing forms rest on. */
public class AccountDataTest extends AppTest {
    /**
     * Calls an authenticated endpoint under the app's API root with the account's token; element 1
     * of the client's reply array is parsed as the JSON body.
     */
    JSONObject get(JSONObject api, String endpoint) throws Exception {
        String url = context().getString(R.string.app_url) + "/wp-json/master/" + endpoint + "/";
        return new JSONObject(new HttpGetClient().get(url, api.getString("token"))[1]);
    }

    @Test
    public void regionDataListsCountriesAndTheirStates() throws Exception {
        JSONObject countries = get(account("cat"), "countries");
        RegionData texas = new RegionData(context(), countries, "US", "TX");
        assertEquals("United States", texas.countryName);
        assertEquals("DE", texas.getCountryCode("Germany"));
        assertTrue(texas.hasStates);
        assertEquals("Texas", texas.stateName);
        assertEquals(Arrays.asList("California", "New York", "Texas"), texas.stateNames);
        assertEquals("TX", texas.stateNameToCode.get("Texas"));
        // loadCountry changes the same instance in place: a country without states leaves
        // hasStates false and the state names empty.
        texas.loadCountry("DE");
        assertEquals("Germany", texas.countryName);
        assertFalse(texas.hasStates);
        assertTrue(texas.stateNames.isEmpty());
        RegionData none = new RegionData(context(), countries, "US", null);
        // With no state chosen, a placeholder entry comes first in the list.
        assertEquals(Arrays.asList("Select a state", "California", "New York", "Texas"), none.stateNames);
        // An empty country code falls back to the United States, with the same state list as an
        // explicit US.
        RegionData fallback = new RegionData(context(), countries, "", null);
        assertEquals("United States", fallback.countryName);
        assertEquals(none.stateNames, fallback.stateNames);
    }
}
