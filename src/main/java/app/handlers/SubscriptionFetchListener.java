/*
 * Applies AccountFragment's get-subscription reply to its subscription field and redraws the plan
 * with the on-hold dialog allowed; a reply that fails ResponseChecker changes nothing.
 */
package app.handlers;

import app.api.JsonRequestTask;
import app.api.UserSubscription;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the get-subscription response for AccountFragment. It reloads the existing UserSubscription
 * in place when there is one, otherwise it creates it.
 */
public class SubscriptionFetchListener implements JsonRequestTask.GetCallback {

    public final AccountFragment fragment;

    public SubscriptionFetchListener(AccountFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResponse(JSONObject response) throws JSONException {
        boolean result = ResponseChecker.checkResponse(response, fragment.themedContext, fragment.activity);

        if(result) {
            if (response.has("user_subscription")) {
                JSONObject subs = response.getJSONObject("user_subscription");

                if(fragment.subscription != null) {
                    fragment.subscription.loadFromJson(subs);
                } else {
                    fragment.subscription = new UserSubscription(subs, fragment.themedContext);
                }
            }

            // Runs for any checked reply, even one without user_subscription, so the view is
            // redrawn from whatever subscription the fragment already holds.
            fragment.updateSubscriptionView(true);
        }
    }
}
