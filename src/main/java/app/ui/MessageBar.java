package app.ui;

import android.app.Activity;

import com.google.android.material.snackbar.Snackbar;

/**
 * The app's non-blocking message: a Snackbar on the activity's content view, made with a Builder.
 * build() gives a bar in the builder's colour (the default colour when none is set), red() an
 * error bar.
 */
public class MessageBar {
    /** Colour of the error bar made by red(). */
    public static final int RED = 0xFFD32F2F;

    public Snackbar snackbar;

    private MessageBar(Snackbar snackbar) {
        this.snackbar = snackbar;
    }

    public static Builder builder() {
        return new Builder();
    }

    public void show() {
        snackbar.show();
    }

    public static class Builder {
        public Activity activity;
        public CharSequence text;
        /** A Snackbar length: Snackbar.LENGTH_SHORT or LENGTH_LONG. */
        public int duration;
        /** 0 leaves the Snackbar's own colour. */
        public int backgroundColor;

        public Builder setActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public Builder setMessage(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder setBackgroundColor(int backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        public MessageBar build() {
            return make(backgroundColor);
        }

        public MessageBar red() {
            return make(RED);
        }

        private MessageBar make(int color) {
            Snackbar snackbar = Snackbar.make(activity.findViewById(android.R.id.content), text, duration);
            if (color != 0) {
                snackbar.setBackgroundTint(color);
            }
            return new MessageBar(snackbar);
        }
    }
}
