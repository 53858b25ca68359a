package lorsadex.app;

/**
 * Displays the "Cookies policy" page.
 */
public class CookiesPolicy extends InfoPage {
    public CookiesPolicy() {
        super(R.layout.activity_cookies_policy, R.string.title_activity_cookies_policy);
    }
}
