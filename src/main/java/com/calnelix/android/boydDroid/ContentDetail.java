/*
 * Renders one content item, given as JSON text in the "json_object" extra, as HTML in a WebView.
 * It exposes a JavaScript object named "book" that the page calls to open detail items, web pages,
 * or a call-or-book-online dialog. Every link the page follows goes to another activity, so the
 * WebView never navigates itself. For a logged-in player, member-site URLs get the device id and
 * the player cookie appended and open in ContentDetailURL. doBook stores its arguments in the
 * dialog fields, onPrepareDialog reads them, and they are saved and restored so a recreated dialog
 * shows the same text.
 */
package com.calnelix.android.boydDroid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.calnelix.android.boydDroid.util.BoydDroidAPI;
import com.calnelix.android.boydDroid.util.BoydDroidPropertyActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a content item as HTML in a WebView and handles the booking
 * callbacks made by the page's JavaScript.
 *
 */
public class ContentDetail extends BoydDroidPropertyActivity {
    private static final String TAG = "ContentDetail";
    private WebView wv;
    protected static final int DIALOG_PHONE_OR_ONLINE = 1;
    /**
     * Null means there is no online option, and onPrepareDialog then hides the online button.
     */
    protected String dialogUrl = null;
    /**
     * doBook turns every empty argument into null; the empty-string starting values last only
     * until the first doBook call.
     */
    protected String dialogPhone = "";
    protected String dialogPhoneExt = "";
    protected String dialogPhoneNote = "";
    protected String dialogOfferCode = "";
    protected String dialogButtonTitle = "";
    private static final String MEMBER_SITE_PREFIX = "https://www.bconnectedonline.com/";

    private static boolean isMemberSiteUrl(String url) {
        // A simple prefix match on the whole URL; null is never a member-site URL.
        return url != null && url.startsWith(MEMBER_SITE_PREFIX);
    }

    /**
     * Saves the dialog fields so that, after recreation, onPrepareDialog refills the restored
     * dialog with the same values.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putString("dialogUrl", this.dialogUrl);
        savedInstanceState.putString("dialogPhone", this.dialogPhone);
        savedInstanceState.putString("dialogPhoneExt", this.dialogPhoneExt);
        savedInstanceState.putString("dialogPhoneNote", this.dialogPhoneNote);
        savedInstanceState.putString("dialogOfferCode", this.dialogOfferCode);
        savedInstanceState.putString("dialogButtonTitle", this.dialogButtonTitle);
        super.onSaveInstanceState(savedInstanceState);
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        this.dialogUrl = savedInstanceState.getString("dialogUrl");
        this.dialogPhone = savedInstanceState.getString("dialogPhone");
        this.dialogPhoneExt = savedInstanceState.getString("dialogPhoneExt");
        this.dialogPhoneNote = savedInstanceState.getString("dialogPhoneNote");
        this.dialogOfferCode = savedInstanceState.getString("dialogOfferCode");
        this.dialogButtonTitle = savedInstanceState.getString("dialogButtonTitle");
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String html = "";
        JSONObject jo = null;
        try {
            jo = new JSONObject(getIntent().getStringExtra("json_object"));
            // If the JSON cannot be parsed, html stays empty and a blank page is loaded.
            html = BoydDroidAPI.createContentHTML(jo, getBaseContext());
        } catch (JSONException je) {
            je.printStackTrace();
        }

        setContentView(R.layout.content_detail);
        
        super.setPropertyName();
        
        wv = (WebView) findViewById(R.id.wv1);
        WebSettings settings = wv.getSettings();
        settings.setJavaScriptEnabled(true);
        // Passing true clears the disk cache as well as the memory cache, so the HTML is not
        // served from an earlier load.
        wv.clearCache(true);
        wv.setWebChromeClient(new WebChromeClient());
        final class MyWebViewClient extends WebViewClient {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                BoydDroidApplication app = (BoydDroidApplication)getApplication();
                TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

                if (isMemberSiteUrl(url)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // A player who is not logged in gets the plain URL opened by whichever app
                    // handles ACTION_VIEW, with no session attached.
                    if (app.getPlayer().isLoggedIn()) {
                        // Picks the separator from whether a query already exists: "a/b?x=1"
                        // becomes "a/b?x=1&deviceId=...&cookie=...", and "a/b" becomes
                        // "a/b?deviceId=...".
                        if (url.contains("?"))
                            url += "&";
                        else
                            url += "?";
                        url += "deviceId=" + tm.getDeviceId() + "&cookie=" + app.getPlayer().getCookie();
                        // the session stays in the app's own web view, out of a browser's history
                        intent = new Intent().setClassName("com.calnelix.android.boydDroid", "com.calnelix.android.boydDroid.ContentDetailURL").putExtra("url", url);
                    }
                    startActivity(intent); 
                    return true;
                } else {
                    // another page opens in a web view of its own, which has no bridge to the app
                    startActivity(new Intent().setClassName("com.calnelix.android.boydDroid", "com.calnelix.android.boydDroid.ContentDetailURL").putExtra("url", url));
                    return true;
                }
            }
        }
        wv.setWebViewClient(new MyWebViewClient());

        // Methods exposed to the page's JavaScript.
        final class CallbackHandler  {
            public void Info(String response) {
            }
            
            /**
             * Expects JSON with a "url" field. When the field is absent, optString returns its
             * null default and nothing opens; bad JSON is caught and logged.
             */
            public void doBooking(String jsonData) {
                JSONObject jo;
                try {
                    jo = new JSONObject(jsonData);
                    String url = jo.optString("url", null);

                    if (url != null) {
                        Log.i("doBookingURL", url);
                        // the booking page gets a web view of its own, without this page's bridge
                        startActivity(new Intent().setClassName("com.calnelix.android.boydDroid", "com.calnelix.android.boydDroid.ContentDetailURL").putExtra("url", url));
                    }
                } catch (Exception ee) {
                    Log.e("doBooking", ee.getMessage());
                }
            }
            
            /**
             * Normalises each empty argument to null, falling back to resnetCode when offerCode is
             * empty. It then chooses one of three paths: URL and phone show the dialog with both
             * buttons, URL alone opens directly, and phone alone shows the dialog with only the
             * call button. With neither, nothing happens.
             */
            public void doBook(String url, String offerCode, String resnetCode, String phone, String phoneExt, String phoneNote, String buttonTitle)
            {
                BoydDroidApplication app = (BoydDroidApplication)getApplication();
                TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

                if (phone == null || phone.equals("")) {
                    dialogPhone = null;
                } else {
                    dialogPhone = phone;                	
                }
                if (phoneExt == null || phoneExt.equals("")) {
                    dialogPhoneExt = null;
                } else {
                    dialogPhoneExt = phoneExt;                	
                }
                if (phoneNote == null || phoneNote.equals("")) {
                    dialogPhoneNote = null;
                } else {
                	dialogPhoneNote = phoneNote;
                }
                // Example: offerCode "" and resnetCode "R1" give "R1"; offerCode "O1" is used no
                // matter what resnetCode holds.
                if (offerCode == null || offerCode.equals("")) {
                	if (resnetCode == null || resnetCode.equals("")) {
                		dialogOfferCode = null;
                	} else {
                		dialogOfferCode = resnetCode;                		
                	}
                } else {
                	dialogOfferCode = offerCode;
                }
                if (buttonTitle == null || buttonTitle.equals("")) {
                	dialogButtonTitle = null;
                } else {
                	dialogButtonTitle = buttonTitle;
                }
                
                // show options
                // the page calls in on the bridge's thread; the dialog is shown on the UI thread
                Runnable showOptions = new Runnable() {
                    public void run() {
                        showDialog(DIALOG_PHONE_OR_ONLINE);
                    }
                };
                if (url != null && !url.equals("") && phone != null && !phone.equals("")) {
                    dialogUrl = url;
                    runOnUiThread(showOptions);
                } else if (url != null && !url.equals("")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    if (app.getPlayer().isLoggedIn() && isMemberSiteUrl(url)) {
                        url += (url.contains("?") ? "&" : "?") + "deviceId=" + tm.getDeviceId() + "&cookie=" + app.getPlayer().getCookie();
                        // the session stays in the app's own web view, out of a browser's history
                        intent = new Intent().setClassName("com.calnelix.android.boydDroid", "com.calnelix.android.boydDroid.ContentDetailURL").putExtra("url", url);
                    }
        			// Hides the cookie value in the log: "x?cookie=abc&y=1" is logged as
        			// "x?cookie=***&y=1".
        			Log.i("doBooking", url.replaceAll("cookie=[^&]*", "cookie=***"));
                    startActivity(intent); 
                } else if (phone != null && !phone.equals("")) {
                	dialogUrl = null;
                    runOnUiThread(showOptions);
                }
            }

            /**
             * Only an objectId above zero is looked up among the current property's detail items.
             * A match opens another ContentDetail with that item's JSON; otherwise a non-empty URL
             * opens through ACTION_VIEW.
             */
            public void doDetailPage(int objectId, String url)
            {
                JSONObject jo = null;

                if (objectId > 0) {
                    BoydDroidApplication app = (BoydDroidApplication)getApplication();
                    jo = app.getProperty().getDetailItem(objectId);
                }
                if (jo != null) {
                    Intent myIntent = new Intent();
                    myIntent.setClassName("com.calnelix.android.boydDroid",
                        "com.calnelix.android.boydDroid.ContentDetail");
                    myIntent.putExtra("json_object", jo.toString());
                    startActivity(myIntent); 
                } else if (url != null && !url.equals("")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent); 
                }
            }

            /**
             * Opens the given URL in ContentDetailURL as it stands, with no member-site handling.
             */
            public void doContentDetailURL(String url) {
                Intent webIntent = new Intent();
                webIntent.setClassName("com.calnelix.android.boydDroid",
                    "com.calnelix.android.boydDroid.ContentDetailURL");
                webIntent.putExtra("url", url);
                startActivity(webIntent); 
            }
        }

        /* This creates the 'book' object in JS */
        wv.addJavascriptInterface(new CallbackHandler(), "book");
        
        // With a null base URL, the HTML is loaded straight from the string built in onCreate.
        wv.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }
    
    public WebView getWebView() {
        return this.wv;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        switch(id) {
        case DIALOG_PHONE_OR_ONLINE:
            Button bt = (Button) dialog.findViewById(R.id.button_online);
            // Without a URL the online button is removed from the layout rather than just hidden,
            // so it takes no space.
            if (dialogUrl == null || dialogUrl.equals("")) {
                bt.setVisibility(View.GONE);
            } else {
                bt.setVisibility(View.VISIBLE);
                if (dialogButtonTitle != null && !dialogButtonTitle.equals("")) {
                	bt.setText(dialogButtonTitle);
                } else {
                	bt.setText("Book Online");
                }
            }
            bt = (Button) dialog.findViewById(R.id.button_call);
            // Both paths in doBook that show the dialog have set dialogPhone to a non-empty
            // number.
            bt.setText("Call: " + dialogPhone);
            TextView t = (TextView) dialog.findViewById(R.id.text);
            // Only one line is shown, with the note first, then the extension, then the offer
            // code. For example, no note and extension "12" gives "Dial extension: 12".
            if (dialogPhoneNote != null && !dialogPhoneNote.equals("")) {
            	t.setText(dialogPhoneNote);
            } else if (dialogPhoneExt != null && !dialogPhoneExt.equals("")) {
            	t.setText("Dial extension: " + dialogPhoneExt);
            } else if (dialogOfferCode != null) {
            	t.setText("Mention Offer Code: " + dialogOfferCode);
            } else {
            	t.setText("");
            }
            break;
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        this.onPrepareDialog(id, dialog, null);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DIALOG_PHONE_OR_ONLINE:
            LayoutInflater inflater = (LayoutInflater) wv.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.online_or_phone_dialog, (ViewGroup) findViewById(R.id.layout_root));
            
            Button bt = (Button) layout.findViewById(R.id.button_online);

            bt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The online button opens dialogUrl through ACTION_VIEW as stored, without the
                    // member-site session handling.
                    dismissDialog(DIALOG_PHONE_OR_ONLINE);
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(dialogUrl));
                    startActivity(intent);
                }
            });

            bt = (Button) layout.findViewById(R.id.button_call);
            bt.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Dashes are stripped before dialling, so "555-0100" becomes "tel:5550100".
                    // ACTION_CALL places the call directly instead of opening the dialer.
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+dialogPhone.replace("-", "")));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            });
            AlertDialog.Builder builder = new AlertDialog.Builder(wv.getContext());
            builder.setView(layout);
            return builder.create();
        }
        // Any other dialog id gets no dialog.
        return null;
    }
}
