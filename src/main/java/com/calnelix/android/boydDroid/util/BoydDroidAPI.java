/*
 * Fetches text and JSON over HTTP, caches JSON responses in SharedPreferences, and builds HTML
 * pages for content detail views. getStoredJSONObject first tries the cached string, then falls
 * back to getHttpJson, which fetches with getHttp and stores the raw text only when it parses.
 * getHttp and postHttp send every URL through route before making a request. createContentHTML
 * reads shared styles and the static base from the application and combines them with one item's
 * JSON.
 */
package com.calnelix.android.boydDroid.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;

import com.calnelix.android.boydDroid.BoydDroidApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class BoydDroidAPI {

	public static final String API_VERSION = "2";
    public static final String SITE_URL = "https://www.rewards-portal.example/app/";
	private static final String TAG = "BoydDroidAPI";
	
	public static final String PREFS_NAME = "BoydPrefsFile";
	public static final String ACCOUNT_PREFS_NAME = "BoydAccountPrefsFile";

	public static HashMap<Integer, JSONObject> channelMap;
	public static HashMap<Integer, Bitmap> iconsMap;
	
	public static final String SENDER_EMAIL = "app.sender@mail.example";
	public final static int NOTIFICATION_ID = 1; // anything, really
	
	public BoydDroidAPI() {
	}

	/**
	 * Lookup order: the stored string under prefName in PREFS_NAME, then a network load if uri is
	 * given, then null. Stored text that fails to parse falls through to the network.
	 */
	protected JSONObject getStoredJSONObject(String prefName, String uri, Context app) {
		// Restore preferences
	    SharedPreferences settings = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    String storedString = settings.getString(prefName, null);
	    
	    if(storedString != null) {
	    	try {
				return new JSONObject(storedString);
			} catch (JSONException je) {
				je.printStackTrace();
			}
	    }

	    // nothing usable stored, try to fall back to an http load
	    if(uri != null) {
	    	// Passing prefName makes a successful fetch overwrite the cached value.
	    	return getHttpJson(uri, prefName, app);
	    }

	    return null;
	}
	

	/**
	 * Every line gets "\n" appended, including the last, so "\r\n" endings become "\n". A read
	 * error returns whatever was read so far, and the stream is closed in the finally block either
	 * way.
	 */
	protected static String convertStreamToString(InputStream is) {
	    /*
	     * To convert the InputStream to String we use the
	     * BufferedReader.readLine() method. We iterate until the BufferedReader
	     * return null which means there's no more data to read. Each line will
	     * appended to a StringBuilder and returned as String.
	     */
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8196);
	    StringBuilder sb = new StringBuilder();

	    String line = null;
	    try {
	        while ((line = reader.readLine()) != null) {
	            sb.append(line + "\n");
	        }
	    } catch (IOException e) {
	        e.printStackTrace();
	    } finally {
	        try {
	            is.close();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	    }
	    return sb.toString();
	}
	
	public JSONObject getHttpJson(String uri) {
		// With no prefName nothing is cached, so a null context is acceptable here.
		return getHttpJson(uri, null, null);
	}

	public JSONObject getHttpJson(String url, String prefName, Context app) {
		JSONObject json=null;
		String result = getHttp(url);
		try {
			// A failed request gives "", which fails to parse, is logged, and returns null. The
			// cache is written only after a successful parse, and app must be non-null whenever
			// prefName is given.
			json=new JSONObject(result);
			
			// store the result in the preferences (app)
			if(prefName != null) {
			    SharedPreferences settings = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			    SharedPreferences.Editor editor = settings.edit();
			    editor.putString(prefName, result);
			    // commit writes synchronously, so the value is on disk before the parsed object is
			    // returned.
			    editor.commit();
			}
			
		} catch(JSONException e){
			Log.e(TAG, "There was a Json parsing based error", e);
		}
		
		return json;		
	}
	
	/**
	 * The system property boyd.api, when set (for example http://127.0.0.1:8765), sends a request
	 * there instead of to the URL's own scheme and host, keeping path and query.
	 */
	protected static String route(String url) {
		String api = System.getProperty("boyd.api");
		return api == null ? url : api + url.replaceFirst("^[a-zA-Z]+://[^/]+", "");
	}

	public String getHttp(String url) {
		// Returns "" when there is no entity or when an error is logged, so callers cannot tell a
		// failure from an empty body.
		String result="";
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet(route(url));
		try {
			HttpResponse response = httpclient.execute(httpget);
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				InputStream instream = entity.getContent();
				
				result = convertStreamToString(instream);		
				instream.close();			
			} 
		} catch (ClientProtocolException e) {
			Log.e(TAG, "There was a protocol based error", e);
		} catch (IOException e) {
			Log.e(TAG, "There was an IO Stream related error", e);
		}
		return result;
	}

	/**
	 * Same flow as getHttp, but sends the given form entity with a POST.
	 */
	public String postHttp(String url, UrlEncodedFormEntity et) {
		String result="";
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(route(url));
		try {
			httppost.setEntity(et);
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				InputStream instream = entity.getContent();
				
				result = convertStreamToString(instream);	
				instream.close();			
			} 
		} catch (ClientProtocolException e) {
			Log.e(TAG, "There was a protocol based error", e);
		} catch (IOException e) {
			Log.e(TAG, "There was an IO Stream related error", e);
		}
		return result;
	}
	
	/**
	 * Builds a complete HTML page from one item. Items without offerCode are promo content with
	 * scripts, an optional hero image, a title and the raw text. Items with offerCode are offers
	 * with a fixed hero, name, validity, description, a booking link and a disclaimer. A
	 * JSONException stops assembly and returns only the head built so far.
	 */
	public static String createContentHTML(JSONObject jo, Context context) {
		// we want to get out the list from the JSONArray and make the markup for HTML display
        BoydDroidApplication app = (BoydDroidApplication) context.getApplicationContext();
		String staticBase = app.getProperty().getStaticBase();
		JSONObject detailContent = app.getProperties().getDetailContent();

		// create the HTML here and return
		String html = "<html><head>";
		try {
			String styles = "<style></style>";
			// The background value is applied to both body and div, so wrapped content shares the
			// same colour.
			if(jo.has("background")) {
				styles = "<style>body{background-color:" + jo.getString("background") + ";} div{background-color:" + jo.getString("background") + ";}</style>";
			}
			String body="";
			// if this doesn't have an offer code, it's typical promo content
			if(jo.opt("offerCode") == null) {
				// add the JS we need for later - doing this here makes for less confusing HTML management
				html = html + "<script type=\"text/javascript\" src=\"file:///android_asset/jquery-1.3.2.js\"></script>";
				html = html + "<script type=\"text/javascript\" src=\"file:///android_asset/content_detail.js\"></script>";
	
				// The hero URL is staticBase plus heroImage, unless heroImageUrl exists, in which
				// case that URL is used whole with https switched to http.
				if (jo.optString("heroImage", null) != null) {
					String url = staticBase + escape(jo.optString("heroImage"));
					if(jo.optString("heroImageUrl", null) != null) {
						// hero image custom url means we're loading over http
						// instead of https
						url = jo.optString("heroImageUrl").replace("https://", "http://");
					}
					body = body + "<div id=\"hero\"><img src=\"" + url + "\" /></div>";
				}
							
				// begin the wrapper
				body = body + "<div id=\"wrap\">";
				body = body + "<h1>" + jo.optString("title") + "</h1>";
	        	// The text is inserted as raw HTML, with only static-media https links rewritten
	        	// to http.
	        	body = body + jo.optString("text").replace("https://static.casino-media.example", "http://static.casino-media.example");
			} else { // having an offer code means this is an offer which has a bit more structure
				// offers use a fixed hero image from the assets
				body = body + "<div id=\"hero\"><img src=\"file:///android_asset/hero_cms_offers.jpg\" /></div>";
							
				// begin the wrapper
				body = body + "<div id=\"wrap\">";
				// From here the offer branch requires "name", "urlType", "offerCode" and
				// "resnetCode". A missing one throws, and the result is just "<html><head>".
				body = body + "<h1>" + jo.getString("name") + "</h1>";
				if(jo.optString("valid", null) != null) {
		        	body = body + "<div class=\"valid\">" + jo.getString("valid") + "</div>";
				}
				if(jo.optString("description", null) != null) {
		        	body = body + jo.getString("description");
				}
	        	

	        	String p = "";
	        	String pe = "";
	        	// For urlType "O" or "RVO", no phone or extension is collected, so p and pe stay
	        	// empty.
	        	if(jo.getString("urlType").equals("O") || jo.getString("urlType").equals("RVO")) {
	        		// do nothing
	        	} else {
	        		if(jo.optString("phone", "false") != "false")  {
	        			p = jo.getString("phone");
	        			if(jo.optString("phoneExt", "false") != "false")  {
	        				// get out the phone as well as any ext
			        		pe = jo.getString("phoneExt");
	        			}
	        		}
	        	}
	        	
	        	// Picks one Book Now link. "P"/"RVP" is phone-only with a null URL. Otherwise a
	        	// non-empty offerCode plus resnetCode gives a URL of propertyCode + "," +
	        	// offerCode (for example "ABC,X1"). A resnetCode alone gives propertyCode and
	        	// resnetCode joined without a comma. Otherwise no link is added.
	        	if(jo.getString("urlType").equals("P") || jo.getString("urlType").equals("RVP")) {
					// phone only
		        	body = body + "<div class=\"ctab\"><a href=\"javascript:window.book.doBook(null, '"+jo.getString("offerCode")+"', '"+jo.getString("resnetCode")+"', '"+p+"', '"+pe+"', null,null)\" class=\"cta bookOnline\" ref=\""+jo.getString("resnetCode")+"\" "+p+">Book Now</a></div>";
	            } else if( !jo.getString("offerCode").equals("") && !jo.getString("resnetCode").equals("")) {
	            	body = body + "<div class=\"ctab\"><a href=\"javascript:window.book.doBook('https://www.rewards-portal.example/resnetf.php?" + app.getPropertyCode() + "," + jo.getString("offerCode") + "', '" + jo.getString("offerCode") + "', '" + jo.getString("resnetCode") + "', '" + p + "', '" + pe +"', null,null)\" class=\"cta bookOnline\" ref=\"" + jo.getString("resnetCode") + "\" " + p + ">Book Now</a></div>";
	            } else if( !jo.getString("resnetCode").equals("")) {
	            	body = body + "<div class=\"ctab\"><a href=\"javascript:window.book.doBook('https://www.rewards-portal.example/resnetf.php?" + app.getPropertyCode() + jo.getString("resnetCode") + "', null, '" + jo.getString("resnetCode") + "', '" + p + "', '" + pe +"', null, null)\" class=\"cta bookOnline\" ref=\"" + jo.getString("resnetCode") + "\" " + p + ">Book Now</a></div>";
	            }
	            
	            // the barcode flag is required; a missing one aborts the offer markup
	            jo.getBoolean("barcode");
	            
	            if(jo.optString("disclaimer", null) != null) {
	            	body = body + "<div class=\"disclaimer\">" + jo.getString("disclaimer") + "</div>"; 
	            }
			}
			
			detailContent.optString("gamingMessage");
            body = body + "</div>";
			// now build the proper HTML
			html = html + detailContent.optString("styles");
			// Item styles come after the shared styles, so with equal selectors the item's
			// background rules win.
			html = html + styles; // add any custom styles

			html = html + "</head><body>" + body; // now the body
			html = html + "</body></html>";
		} catch (JSONException je) {
			je.printStackTrace();
		}

		return html;
	}
	

	public static String escape(String in) {
		return in;
	}
}
