/*
 * Activity whose only behavior is inflating the activity_content layout when it is created.
 */
package lorsadex.app;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class content extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content);
    }
}
