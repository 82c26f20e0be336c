/*
 * Asks the user for a star rating and, on OK, routes them by score: under four stars opens an
 * email to support, four or more opens the store listing. The setters only store text and return
 * this for chaining. show builds a fresh AlertDialog from the stored values on every call, so
 * setters must run before show. An empty title or rate text falls back to string resources.
 */
package lorsanix.com.readupandroid.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import lorsanix.com.readupandroid.R;
import lorsanix.com.readupandroid.util.PackageUtils;

public class RateDialog {
    /**
     * The rating is compared as a float, so 3.5 stars goes to mail while 4.0 goes to the store.
     */
    private static final int MIN_STAR_FOR_STORE = 4;

    /**
     * Empty defaults make build substitute rate_dialog_title and rate_dialog_message.
     */
    private String title = "";
    private String rateText = "";
    private String supportEmail = "";
    private String supportSubject = "";
    private AlertDialog alertDialog;


    public RateDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public RateDialog setRateText(String rateText) {
        this.rateText = rateText;
        return this;
    }

    public RateDialog setSupportEmail(String supportEmail) {
        this.supportEmail = supportEmail;
        return this;
    }

    public RateDialog setSupportSubject(String supportSubject) {
        this.supportSubject = supportSubject;
        return this;
    }


    /**
     * Called only from show. It replaces the alertDialog field, which both button listeners
     * dismiss through.
     */
    private void build(final Context context) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

        // this is the view we will send to the user to rate the app
        View rateView = LayoutInflater.from(context).inflate(R.layout.dialog_rate, null);
        final String titleToAdd;
        if (TextUtils.isEmpty(title)) {
            titleToAdd = context.getString(R.string.rate_dialog_title);
        } else {
            titleToAdd = title;
        }

        String rateTextToAdd;
        if (TextUtils.isEmpty(rateText)) {
            rateTextToAdd = context.getString(R.string.rate_dialog_message);
        } else {
            rateTextToAdd = rateText;
        }
        TextView contentTextView = (TextView) rateView.findViewById(R.id.text_content);
        contentTextView.setText(rateTextToAdd);

        final RatingBar ratingBar = (RatingBar) rateView.findViewById(R.id.ratingBar);

        alertDialog = dialogBuilder.setTitle(titleToAdd)
                .setView(rateView)
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                    }
                }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Example: getRating() returns 3.5, which is below 4, so mail opens with
                        // supportEmail, supportSubject and an empty body; a rating of 4.0 or 5.0
                        // takes the else branch instead.
                        if (ratingBar.getRating() < MIN_STAR_FOR_STORE) {
                            // If rate is bad we will open mail to user
                            PackageUtils.openMail(context, supportEmail, supportSubject, "");
                        } else {
                            // If rate is high enough we will send user to play store
                            PackageUtils.openMarket(context, "com.example.app");
                        }

                        alertDialog.dismiss();
                    }
                }).create();
    }

    /**
     * build must run first because alertDialog stays null until it is assigned there.
     */
    public void show(Context context) {
        build(context);
        alertDialog.show();
    }
}
