/*
 * Shows one content item as HTML in a WebView. The item's JSON arrives as a string extra in an
 * Intent kept in the fragment arguments; it gets the background colour added and is turned into
 * HTML by BoydDroidAPI.createContentHTML. Link taps go through a WebViewClient, and page script
 * calls back through an object exposed as "book". Those callbacks open detail pages, web pages, or
 * a BookingDialogFragment offering phone or online booking, whose options travel in a Bundle.
 * Links to the app's own https host get the device id and player cookie appended when the player
 * is logged in, and open in ContentDetailURL instead of a browser.
 */
package com.calnelix.android.boydDroid.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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
import android.webkit.WebViewFragment;

import com.calnelix.android.boydDroid.BoydDroidApplication;
import com.calnelix.android.boydDroid.ContentTabs;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentDetailFragment extends WebViewFragment
{
	private static final String TAG = "ContentDetailFragment";
	/**
	 * Used both for the view and inside the JSON, so the generated page matches the WebView behind
	 * it.
	 */
	private static final String backgroundColor = "#E4DAC0";
	/**
	 * These hold the last doBook arguments with empty strings turned to null, and are copied into
	 * the dialog's Bundle.
	 */
	protected String dialogUrl = null;
	protected String dialogPhone = "";
	protected String dialogPhoneExt = "";
	protected String dialogPhoneNote = "";
	protected String dialogOfferCode = "";
	protected String dialogButtonTitle = "";
	
	/**
	 * Sent as "num" so the dialog knows which layout to show.
	 */
	protected static final int DIALOG_PHONE_OR_ONLINE = 1;
	
	/**
	 * Keeping the Intent in the arguments lets a recreated fragment read it again in onCreateView
	 * under the same "intent" key.
	 */
	public static ContentDetailFragment newInstance(Intent myIntent)
	{
		ContentDetailFragment f = new ContentDetailFragment();

		// Supply the intent as an argument.
		Bundle args = new Bundle();
		args.putParcelable("intent", myIntent);
		f.setArguments(args);

		return f;
	}
	
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	@SuppressWarnings("deprecation")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		WebView wv = (WebView)super.onCreateView(inflater, container, savedInstanceState);  
        if (wv == null) {
        	Log.e(TAG, "view is null");
        }


		wv.setBackgroundColor(Color.parseColor(backgroundColor));
		
		if (getArguments() != null) {
			Intent myIntent = getArguments().getParcelable("intent");
			if (myIntent != null) {

				String html = "";
				
				try
				{
					// A JSONException here leaves html as the empty string, which is still loaded
					// below.
					JSONObject jo = new JSONObject(myIntent.getStringExtra("json_object"));
					jo.put("background", backgroundColor);
					html = BoydDroidAPI.createContentHTML(jo, getActivity().getBaseContext());
				}
				catch (JSONException je)
				{
					je.printStackTrace();
				}
				
				
					WebSettings settings = wv.getSettings();
					// Needed so the page can call the "book" methods.
					settings.setJavaScriptEnabled(true);
					wv.clearCache(true);
					wv.setWebChromeClient(new WebChromeClient());
					final class MyWebViewClient extends WebViewClient
					{
						/**
						 * Returning true takes over every link, so the WebView never loads one
						 * itself. App links for a logged-in player get the extra query; a URL that
						 * already has '?' is continued with '&', so ".../page?x=1" becomes
						 * ".../page?x=1&deviceId=…&cookie=…".
						 */
						public boolean shouldOverrideUrlLoading(WebView view, String url)
						{
							BoydDroidApplication app = (BoydDroidApplication)getActivity().getApplication();
							TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							if (isAppUrl(url) && app.getPlayer().isLoggedIn())
							{
								if (url.contains("?"))
								{
									url += "&";
								}
								else
								{
									url += "?";
								}
								
								url += "deviceId=" + tm.getDeviceId() + "&cookie=" + app.getPlayer().getCookie();
								// the session stays in the app's own web view, out of a browser's history
								intent = new Intent().setClassName("com.calnelix.android.boydDroid", "com.calnelix.android.boydDroid.ContentDetailURL").putExtra("url", url);
							}
							startActivity(intent);
							return true;
						}
					}
					
					wv.setWebViewClient(new MyWebViewClient());

					final class CallbackHandler
					{
						public void Info(String value)
						{
						}

						/**
						 * Expects JSON with a "url" field. Without it nothing opens, and parse
						 * errors are only logged.
						 */
						public void doBooking(String json)
						{
							try
							{
								JSONObject jo = new JSONObject(json);
								String url = jo.optString("url", null);

								if (url != null)
								{
									Log.i("doBookingURL", url);
									// the booking page gets a web view of its own, without this page's bridge
									startActivity(new Intent().setClassName("com.calnelix.android.boydDroid", "com.calnelix.android.boydDroid.ContentDetailURL").putExtra("url", url));
								}

							}
							catch (Exception ee)
							{
								Log.e("doBooking", ee.getMessage());
							}
						}

						/**
						 * Empty arguments become null, and offerCode wins over resnetCode. Then
						 * there are three cases: url and phone together show a dialog with both
						 * choices, url alone opens it directly, and phone alone shows a dialog
						 * with no url. With neither, nothing happens.
						 */
						public void doBook(String url, String offerCode, String resnetCode, String phone, String phoneExt, String phoneNote, String buttonTitle)
						{
							BoydDroidApplication app = (BoydDroidApplication)getActivity().getApplication();
							TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
							
							if (phone != null && !phone.equals("")) {
								dialogPhone = phone;
							} else {
								dialogPhone = null;
							}
							
							if (phoneExt != null && !phoneExt.equals("")) {
								dialogPhoneExt = phoneExt;
							} else {
								dialogPhoneExt = null;
							}
							
							if (phoneNote != null && !phoneNote.equals("")) {
								dialogPhoneNote = phoneNote;
							} else {
								dialogPhoneNote = null;
							}
							
							if (offerCode != null && !offerCode.equals("")) {
								dialogOfferCode = offerCode;
							} else if (resnetCode != null && !resnetCode.equals("")) {
								dialogOfferCode = resnetCode;
							} else {
								dialogOfferCode = null;
							}
							
							if (buttonTitle != null && !buttonTitle.equals("")) {
								dialogButtonTitle = buttonTitle;
							} else {
								dialogButtonTitle =  null;
							}
							
							if (url != null && !url.equals("") && phone != null && !phone.equals("")) {
								dialogUrl = url;
								// Create the fragment and show it as a dialog.
								FragmentTransaction ft = getFragmentManager().beginTransaction();
								// Removing any existing "dialog" fragment in the same transaction
								// keeps a single booking dialog; the back stack entry lets Back
								// dismiss it.
								Fragment prev = getFragmentManager().findFragmentByTag("dialog");
								if (prev != null) {
									ft.remove(prev);
								}
								ft.addToBackStack(null);

								// Create and show the dialog.
								Bundle args = new Bundle();
								args.putInt("num", DIALOG_PHONE_OR_ONLINE);
								args.putString("dialogUrl", dialogUrl);
								args.putString("dialogPhone", dialogPhone);
								args.putString("dialogPhoneExt", dialogPhoneExt);
								args.putString("dialogPhoneNote", dialogPhoneNote);
								args.putString("dialogOfferCode", dialogOfferCode);
								args.putString("dialogButtonTitle", dialogButtonTitle);

								BookingDialogFragment.newInstance(args).show(ft, "dialog");
							} else if (url != null && !url.equals("")) {
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
								if (app.getPlayer().isLoggedIn() && isAppUrl(url))
								{
									// Same query extension as the link handler, with '&' or '?'
									// chosen by whether a query already exists.
									url += (url.contains("?") ? "&" : "?") + "deviceId=" + tm.getDeviceId() + "&cookie=" + app.getPlayer().getCookie();
									// the session stays in the app's own web view, out of a browser's history
									intent = new Intent().setClassName("com.calnelix.android.boydDroid", "com.calnelix.android.boydDroid.ContentDetailURL").putExtra("url", url);
								}
								// Masks the cookie value in the log: "cookie=abc&x=1" is logged as
								// "cookie=***&x=1".
								Log.i("doBooking", url.replaceAll("cookie=[^&]*", "cookie=***"));

								startActivity(intent);
							} else if (phone != null && !phone.equals("")) {
								// Cleared so the Bundle carries no url and the dialog offers only
								// the phone.
								dialogUrl = null;
								// Create the fragment and show it as a dialog.
								FragmentTransaction ft = getFragmentManager().beginTransaction();
								Fragment prev = getFragmentManager().findFragmentByTag("dialog");
								if (prev != null) {
									ft.remove(prev);
								}
								ft.addToBackStack(null);

								// Create and show the dialog.
								Bundle args = new Bundle();
								args.putInt("num", DIALOG_PHONE_OR_ONLINE);
								args.putString("dialogUrl", dialogUrl);
								args.putString("dialogPhone", dialogPhone);
								args.putString("dialogPhoneExt", dialogPhoneExt);
								args.putString("dialogPhoneNote", dialogPhoneNote);
								args.putString("dialogOfferCode", dialogOfferCode);
								args.putString("dialogButtonTitle", dialogButtonTitle);

								BookingDialogFragment.newInstance(args).show(ft, "dialog");
							}
						}

						/**
						 * Ids of 0 or less skip the lookup in the loaded property data. A found
						 * item is offered to a ContentTabs host through setTargetView, and a false
						 * return falls back to starting ContentDetail. With no item, a non-empty
						 * url opens through ACTION_VIEW.
						 */
						public void doDetailPage(int objectId, String url)
						{
							JSONObject page = null;

							if (objectId > 0)
							{
								BoydDroidApplication app = (BoydDroidApplication) getActivity().getApplication();
								page = app.getProperty().getDetailItem(objectId);
							}

							if (page != null)
							{
								Intent myIntent = new Intent();
								myIntent.setClassName("com.calnelix.android.boydDroid", "com.calnelix.android.boydDroid.ContentDetail");
								myIntent.putExtra("json_object", page.toString());
								Activity activity = getActivity();
								if (!(activity instanceof ContentTabs) || !((ContentTabs)activity).setTargetView(myIntent))
								{
									startActivity(myIntent);
								}
							}
							else if (url != null && !url.equals(""))
							{
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
								startActivity(intent);
							}
						}

						/**
						 * Opens the given url as is, with no device id or cookie added.
						 */
						public void doContentDetailURL(String url)
						{
							Intent webIntent = new Intent();
							webIntent.setClassName("com.calnelix.android.boydDroid", "com.calnelix.android.boydDroid.ContentDetailURL");
							webIntent.putExtra("url", url);
							startActivity(webIntent);
						}
					}

					// Page script reaches these methods as book.doBook, book.doDetailPage and so
					// on.
					wv.addJavascriptInterface(new CallbackHandler(), "book");
					// Loaded only after the client and interface are set, so the page's first
					// links and script calls already reach them.
					wv.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
				
			}
		
		}
		
            
        return wv;
	}
	
	/**
	 * Only https on the app's host, compared case-insensitively, counts; http or any other host
	 * gets no device id or cookie.
	 */
	private static boolean isAppUrl(String url) {
		Uri uri = Uri.parse(url);
		return "https".equalsIgnoreCase(uri.getScheme()) && "www.casino-app.example".equalsIgnoreCase(uri.getHost());
	}
	
	/**
	 * Logs when the fragment has no WebView and returns it unchanged.
	 */
	@Override
	public WebView getWebView() {
		WebView w = super.getWebView();
		if (w == null) {
        	Log.e(TAG, "Webview null");
        }
		return w;
	}
}
