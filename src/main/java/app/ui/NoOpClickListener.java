/*
 * A click listener that ignores its MessageBar argument and does nothing when clicked.
 */
package app.ui;

import android.view.View;

public class NoOpClickListener implements View.OnClickListener {
	public NoOpClickListener(MessageBar messageBar) {
	}

	// Intentionally does nothing
	@Override
	public void onClick(View view) {
	}

}
