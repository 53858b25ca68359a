package app.api;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import lorsadex.app.R;

public class MessageDialog extends Dialog {
	public Context context;
	public MessageDialog self;
	
	public TextView messageView;
	
	public DialogListener listener;
	
	public MessageDialog(Context context) {
		super(context, R.style.MyDialogTheme); 
		this.context = context;
		// The anonymous click listeners pass this reference to the DialogListener.
		self = this;

	}
	
	/**
	 * Show a dialog with yes or no buttons
	 * @param title
	 * @param message
	 * @param yesText <b>Label for Yes Button.</b> Set to empty string "" if you don't want it
	 * @param noText <b>Label for No Button.</b> Set to empty string "" if you don't want it
	 * @param maybeText <b>Label for Maybe Button.</b> Set to empty string "" if you don't want it
	 * @param addCloseBtn <b>Whether to show the close button.</b>
	 */
	public void showGenericDialog(final String title, final String message, final String yesText, final String noText, final String maybeText, final boolean addCloseBtn) {
		// Each call replaces the content view, so one dialog instance can be reused for another
		// message.
		setContentView(R.layout.generic_dialog);
		
		// Title and message are set before show(), and the optional buttons are wired after it.
		TextView titleView = (TextView)this.findViewById(R.id.tvTitle);
		titleView.setText(title);
		TextView messageView = (TextView)this.findViewById(R.id.tvMessage);
		messageView.setText(message);
		
		this.show();
		
		// Set the variable for the close button
		if(addCloseBtn){
			// Only this close button dismisses the dialog; the other buttons leave dismissal to
			// the listener.
			ImageButton ibClose = (ImageButton) this.findViewById(R.id.ibClose);
			ibClose.setVisibility(View.VISIBLE);
			ibClose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		}
		
		// An empty label leaves this button untouched, and a null label throws
		// NullPointerException.
		if(maybeText.length() > 0){
			Button maybeBtn = (Button) this.findViewById(R.id.bMaybe);
			maybeBtn.setText(maybeText);
			maybeBtn.setVisibility(View.VISIBLE);
			maybeBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					// Clicks are ignored while no listener is set.
					if(listener != null) {
						listener.onMaybeClick(self, v);
					}
				}
			});
		}		
		
		if(noText.length() > 0){
			Button noBtn = (Button) this.findViewById(R.id.bNo);
			noBtn.setText(noText);
			noBtn.setVisibility(View.VISIBLE);
			noBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					if(listener != null) {
						listener.onNoClick(self, v);
					}
				}
			});
		}
		
		if(yesText.length() > 0){
			Button yesBtn = (Button) this.findViewById(R.id.bYes);
			yesBtn.setVisibility(View.VISIBLE);
			yesBtn.setText(yesText);
			yesBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					if(listener != null) {
						listener.onYesClick(self, v);
					}
				}
			});
		}
	}
	
	/**
	 * Show a dialog with a single loading spinner
	 * @param message
	 * Type of message , for ex. "Processing.."
	 * @param isCancelable
	 * Determines whether user is able to close the dialog with the back button.
	 */
	public void showProcessingDialog (final String message, final boolean isCancelable){
		setContentView(R.layout.processing_dialog);
		// This controls whether the back button can close the dialog.
		setCancelable(isCancelable);
		
		// This is kept in the field, whereas showGenericDialog uses a local variable and leaves
		// the field unchanged.
		messageView = (TextView)this.findViewById(R.id.tvMessage);
		// An empty message falls back to the please_wait string, and a null message throws
		// NullPointerException.
		if(message.length() > 0){
			messageView.setText(message);
		}
		else{
			messageView.setText(context.getResources().getString(R.string.please_wait));
		}
		show();
	}
	
	/**
	 * Interface used to respond to button-presses from the dialog
	 *
	 */
	public interface DialogListener {
		/**
		 * The dialog argument is this dialog, and the view is the button that was clicked.
		 */
		void onYesClick(Dialog dialog, View view);
		void onNoClick(Dialog dialog, View view);
		void onMaybeClick(Dialog dialog, View view);
	}
}
