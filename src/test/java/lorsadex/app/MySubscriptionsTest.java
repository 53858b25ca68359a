/*
 * Checks MySubscriptions: ann, given an active yearly studio plan, sees its name, status and
 * number, and bob, who has none, sees the empty notice.
 */
package lorsadex.app;

import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The subscriptions list, or its empty notice. */
public class MySubscriptionsTest extends AppTest {
    @Test
    public void listsThePlanOrSaysThereIsNone() throws Exception {
        signedIn("ann");
        server.grantSubscription("ann", "studio-account-year", "active");
        MySubscriptions subscriptions = Robolectric.buildActivity(MySubscriptions.class).setup().get();
        waitForText(subscriptions, "Studio | Year");
        assertTrue(texts(subscriptions.getWindow().getDecorView()).containsAll(Arrays.asList("active", "#1000")));
        // Signing in as bob before the second build makes that screen fetch bob's empty list.
        signedIn("bob");
        MySubscriptions none = Robolectric.buildActivity(MySubscriptions.class).setup().get();
        waitForText(none, "Nothing here yet.");
    }
}
