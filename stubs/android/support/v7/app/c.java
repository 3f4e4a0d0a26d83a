// Small stand-in for the support library's AlertDialog (appcompat-v7, obfuscated as c, its Builder as c.a),
// written from this app's callers: a framework android.app.AlertDialog set up by its builder.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * An alert dialog made by {@link a}
 */
public class c extends AlertDialog {

    c(Context context) {
        super(context);
    }


    /**
     * Builds a {@link c}: each setter returns the builder
     */
    public static class a {

        private final Context context;
        private int titleResId;
        private View view;
        private CharSequence message;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnCancelListener cancelListener;

        public a(Context context) {
            this.context = context;
        }

        /** Sets the title */
        public a a(int titleResId) {
            this.titleResId = titleResId;
            return this;
        }

        /** Sets the content view */
        public a a(View view) {
            this.view = view;
            return this;
        }

        /** Sets the message */
        public a b(CharSequence message) {
            this.message = message;
            return this;
        }

        /** Adds the OK button */
        public a a(DialogInterface.OnClickListener listener) {
            positiveListener = listener;
            return this;
        }

        /** Adds the Cancel button */
        public a b(DialogInterface.OnClickListener listener) {
            negativeListener = listener;
            return this;
        }

        /** Sets the cancel listener */
        public a a(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        /** Creates the dialog */
        public c a() {
            c dialog;

            dialog = new c(context);
            if (titleResId != 0) {
                dialog.setTitle(titleResId);
            }
            if (view != null) {
                dialog.setView(view);
            }
            if (message != null) {
                dialog.setMessage(message);
            }
            if (positiveListener != null) {
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getText(android.R.string.ok),
                        positiveListener);
            }
            if (negativeListener != null) {
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(android.R.string.cancel),
                        negativeListener);
            }
            dialog.setOnCancelListener(cancelListener);
            return dialog;
        }
    }
}
