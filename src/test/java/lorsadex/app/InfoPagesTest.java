/*
 * Opens each static information page and checks its title and body text, the screen view it
 * reports to the app's tracker, and that the Up item finishes it. The content page is checked for
 * its text alone.
 */
package lorsadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class InfoPagesTest extends AppTest {
    @Test
    public void eachPageShowsItsTitleAndTextAndUpCloses() {
        Class<?>[] pages = {About.class, TermsOfService.class, Faq.class};
        // Rows match the pages by index, each holding the title string and then the body string.
        int[][] strings = {
                {R.string.title_activity_about, R.string.about_text},
                {R.string.title_activity_terms_of_service, R.string.terms_of_service_text},
                {R.string.title_activity_faq, R.string.faq_text}};
        List<String> screenViews = ((AnalyticsApplication) context()).getTracker().screenViews;
        for (int i = 0; i < pages.length; i++) {
            @SuppressWarnings("unchecked")
            Activity page = Robolectric.buildActivity((Class<Activity>) pages[i]).setup().get();
            String title = context().getString(strings[i][0]);
            List<String> shown = texts(page.getWindow().getDecorView());
            assertTrue(pages[i].getSimpleName() + " shows " + shown, shown.contains(title) && shown.contains(context().getString(strings[i][1])));
            // The last screen view the tracker holds must be this page's title.
            assertEquals(title, screenViews.get(screenViews.size() - 1));
            // android.R.id.home is the id of the toolbar's Up arrow.
            shadowOf(page).clickMenuItem(android.R.id.home);
            assertTrue(page.isFinishing());
        }
    }

    @Test
    public void contentShowsItsText() {
        content page = Robolectric.buildActivity(content.class).setup().get();
        assertTrue(texts(page.getWindow().getDecorView()).contains(context().getString(R.string.content_text)));
    }
}
