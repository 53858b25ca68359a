package lorsadex.app;

/**
 * Displays the "Data policy" page.
 */
public class DataPolicy extends InfoPage {
    public DataPolicy() {
        super(R.layout.activity_data_policy, R.string.title_activity_data_policy);
    }
}
