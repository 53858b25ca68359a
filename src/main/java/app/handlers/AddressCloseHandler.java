package app.handlers;

import app.api.JsonPostTask;
import lorsadex.app.MyAddress;
import lorsadex.app.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the response of a POST request made by the MyAddress activity.
 * Checks the response for success and, if successful, closes the activity with a fade transition.
 */
public class AddressCloseHandler implements JsonPostTask.PostCallback {
    /** Reference to the MyAddress activity. */
    public final MyAddress address;

    /**
     * Constructs a new AddressCloseHandler for the given MyAddress activity.
     * @param address The MyAddress activity instance.
     */
    public AddressCloseHandler(MyAddress address) {
        this.address = address;
    }

    /**
     * Processes the JSON response. If successful, closes the activity with a fade transition.
     * @param object The JSONObject response from the server.
     * @throws JSONException If there is an error parsing the response.
     */
    @Override
    public void onResponse(JSONObject object) throws JSONException {
        if (ResponseChecker.checkResponse(object, address.context, address.activity)) {
            // Close the activity
            address.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            address.finish();
        }
    }
}
