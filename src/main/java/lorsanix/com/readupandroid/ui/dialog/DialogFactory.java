/*
 * Builds the app's dialogs through static methods: an alert with one OK button, a two-button
 * actions dialog, a list picker and a web page viewer. The int-argument overloads resolve resource
 * ids and hand off to the CharSequence or String versions, which do the layout work. Only
 * showSimpleDialog shows its dialog itself. The other methods return the Dialog unshown, so the
 * caller must call show() on it.
 */
package lorsanix.com.readupandroid.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import lorsanix.com.readupandroid.R;

public class DialogFactory {

    /**
     * Resolves both string resource ids with getString and delegates to the String overload, which
     * builds and shows the dialog.
     */
    public static void showSimpleDialog(Context context, int title, int content){
        showSimpleDialog(context, context.getString(title), context.getString(content));
    }

    /**
     *  Shows simple alert dialog with ok option
     *
     * @param title Title
     * @param content Content
     */
    public static void showSimpleDialog(Context context, String title, String content){

        // The OK button gets a null listener, so pressing it only closes the AlertDialog and no
        // callback runs.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
        builder.setTitle(title);
        builder.setMessage(content);
        builder.setPositiveButton(context.getString(android.R.string.ok), null);
        builder.setCancelable(true);
        builder.show();
    }

    public static Dialog getActionsDialog(Context context,
                                          int titleResourceString,
                                          int contentResourceString,
                                          final View.OnClickListener posClickListener){

        // Passes null button texts, so the CharSequence version keeps the layout's own labels for
        // both buttons.
        return getActionsDialog(context,
                context.getText(titleResourceString),
                context.getText(contentResourceString),
                null,
                null,
                posClickListener);
    }

    public static Dialog getActionsDialog(Context context,
                                          int titleResourceString,
                                          int contentResourceString,
                                          int positiveResourceString,
                                          int negativeResourceString,
                                          final View.OnClickListener posClickListener){

        return getActionsDialog(context,
                context.getText(titleResourceString),
                context.getText(contentResourceString),
                context.getText(positiveResourceString),
                context.getText(negativeResourceString),
                posClickListener);
    }

    /**
     * Shows questionnaire dialog with up to 2 options
     *
     * @param context Context
     * @param titleText Title
     * @param contentText Content
     */
    public static Dialog getActionsDialog(Context context,
                                          CharSequence titleText,
                                          CharSequence contentText,
                                          CharSequence posBtnText,
                                          CharSequence negBtnText,
                                          final View.OnClickListener posClickListener){

        // Uses a plain Dialog with a custom layout rather than AlertDialog. requestWindowFeature
        // must come before setContentView, or Android rejects the feature request.
        final Dialog dialog = new Dialog(context, R.style.MaterialDialogStyle);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_actions);

        TextView title = (TextView) dialog.findViewById(R.id.actions_title);
        TextView content = (TextView) dialog.findViewById(R.id.actions_content);
        final Button ok = (Button) dialog.findViewById(R.id.actions_btn_positive);
        final Button nok = (Button) dialog.findViewById(R.id.actions_btn_negative);

        // A null or empty title hides the title view rather than leaving a blank gap. For example,
        // titleText "" has length 0 and sets the view to GONE.
        if(titleText == null || titleText.length() <= 0){
            title.setVisibility(View.GONE);
        } else {
            title.setText(titleText);
            title.setVisibility(View.VISIBLE);
        }

        content.setText(contentText);

        // Button labels are replaced only when the given text is non-empty; otherwise the labels
        // from dialog_actions stay.
        if(posBtnText != null && posBtnText.length() > 0){
            ok.setText(posBtnText);
        }

        if(negBtnText != null && negBtnText.length() > 0){
            nok.setText(negBtnText);
        }

        // The dialog is stored as the positive button's tag so posClickListener can fetch it with
        // v.getTag() and dismiss it. Nothing here dismisses the dialog on a positive click.
        ok.setTag(dialog);
        ok.setOnClickListener(posClickListener);

        // The negative button only dismisses the dialog, and callers get no callback for it.
        nok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    /**
     * Shows dialog with a simple list of selectable options
     *
     * @param context {@link Context}
     * @param options options to show
     * @param onItemClickListener {@link android.widget.AdapterView.OnItemClickListener}
     */
    public static Dialog getSimpleListDialog(Context context,
                                             CharSequence titleText,
                                             String[] options,
                                             AdapterView.OnItemClickListener onItemClickListener){

        final Dialog dialog = new Dialog(context, R.style.MaterialDialogStyle);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_list_simple);

        TextView title = (TextView) dialog.findViewById(R.id.dialog_title);
        ListView listView = (ListView) dialog.findViewById(R.id.dialog_list);

        // The title is shown only when non-empty; a null or empty title hides the view.
        if(titleText != null && titleText.length() > 0){
            title.setText(titleText);
        } else {
            title.setVisibility(View.GONE);
        }

        // Each string in options becomes one row built from list_item_simple. The listener's
        // position argument indexes into options, and nothing here closes the dialog on selection.
        ArrayAdapter arrayAdapter = new ArrayAdapter(context, R.layout.list_item_simple, options);
        listView.setAdapter(arrayAdapter);
        listView.setOnItemClickListener(onItemClickListener);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    public static Dialog getWebViewDialog(Context context, String url) {

        final Dialog dialog = new Dialog(context, R.style.MaterialDialogStyle);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_webview);

        WebView webView = (WebView) dialog.findViewById(R.id.dialog_webview);
        // A transparent WebView background lets the dialog style's background show behind the
        // page.
        webView.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent));

        // DOM storage is enabled so pages that rely on web storage can load.
        webView.getSettings().setDomStorageEnabled(true);
        // Returning true after loading the URL keeps every followed link inside this WebView
        // instead of passing it to another app.
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);

                return true;
            }
        });

        webView.loadUrl(url);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }
}
