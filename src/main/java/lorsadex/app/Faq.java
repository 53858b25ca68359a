package lorsadex.app;

/**
 * Displays the "Frequently asked questions" page.
 */
public class Faq extends InfoPage {
    public Faq() {
        super(R.layout.activity_faq, R.string.title_activity_faq);
    }
}
