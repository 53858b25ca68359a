package lorsadex.app;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 16: the subscriptions list, or its empty notice. */
public class MySubscriptionsTest extends AppTest {
    @Test
    public void listsThePlanOrSaysThereIsNone() throws Exception {
        signedIn("ann");
        server.grantSubscription("ann", "studio-account-year", "active");
        MySubscriptions subscriptions = Robolectric.buildActivity(MySubscriptions.class).setup().get();
        waitForText(subscriptions, "Studio | Year");
        List<String> shown = texts(subscriptions.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("383.88€") && shown.contains("active") && shown.contains("PayPal"));
        signedIn("bob");
        MySubscriptions none = Robolectric.buildActivity(MySubscriptions.class).setup().get();
        waitForText(none, "Nothing here yet.");
    }
}
