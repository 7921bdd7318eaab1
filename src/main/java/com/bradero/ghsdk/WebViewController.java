package com.bradero.ghsdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class WebViewController
{
	/**
	 * The result status of the WebView.
	 */
	public static final int kSucceeded = 0;
	public static final int kCancelled = 1;
	public static final int kFailed = 2;

	//ACTION DEFINES FOR _HANDLER_
	private static final int CREATE_WEBVIEW = 1;
	private static final int NAVIGATE = 2;
	private static final int CLOSE = 3;
	private static final int CHANGE_CLOSE_BUTTON = 4;
	private static final int LOAD_DATA = 5;
	private static final int HIDE_SPINNER = 6;
	private static final int SHOW_CLOSE_BUTTON = 7;

	//SHOW/HIDE WEBVIEW: synchronization object
	private static final Object _mutexView = new Object();

	//URL CACHING: synchronization object
	private static final Object _mutex = new Object();

	//URL CACHING: _cacheData_ structure
	private static Map<String, JSONObject> _cacheData = new HashMap<String, JSONObject>();
	private static String _cachePath = null;

	//CALLBACK BLOCK PARAMETERS
	/**
	 * The onFinished interface defines method 'onFinished' that is executed on UI thread on window close
	 */
	public interface CompletionEvent
	{
		void onFinished(int status, int code, String message, Map<String, String> idsForGlobalId);
	}

	//INNER VARIABLES
	private LinearLayout _linLayout = null;
	private RelativeLayout _relLayout = null;
	private WebView _webView = null;
	private FloatingActionButton _closeButton = null;
	private Activity _activity;

	private Handler _handler = null;

	//CALLBACK: completion event instance
	private CompletionEvent _completionEvent = null;

	//MISCELLANEOUS
	private Map<String, String> _idsForGlobalId = new ConcurrentHashMap<String, String>();
	private ProgressBar _spinner = null;
	private boolean _webViewDisplayed = false;
	private String _url = null;
	private boolean _closeButtonChangedByJs = false;

	//PUBLIC METHODS
	/**
	 * Use this constructor to create instance of WebViewController.
	 *
	 * @param activity - Activity to which the WebView is attached to
	 */
	public WebViewController(Activity activity)
	{
		_activity = activity;

		_handler = new Handler(Looper.getMainLooper()) {
			/**
			* Function handles WebView actions.
			*
			* @param msg - Message that contains action and additional parameters related to that action.
			*/
			public void handleMessage(Message msg)
			{
				int what = msg.what;

				switch(what)
				{
					//CREATE_WEBVIEW
					case CREATE_WEBVIEW:
						_createWebView();
					break;

					//NAVIGATE
					case NAVIGATE:
						//Retrieve parameters from msg.obj
						Bundle dataNavigate = (Bundle)msg.obj;
						String url = dataNavigate.getString("url");

						_navigate(url);
						break;

					case LOAD_DATA:
						//Retrieve parameters from msg.obj
						Bundle dataLoadData = (Bundle)msg.obj;
						String data = dataLoadData.getString("data");

						_loadData(data);
						break;

					//CLOSE
					case CLOSE:
						synchronized (_mutexView) {
							//A close that comes after another has already taken the view down has nothing left to do.
							if (!_webViewDisplayed && _relLayout.getParent() == null) break;
							_url = null;

							_webView.stopLoading();

							//If _webView is shown we should remove linear layout which contains it.
							if (_webViewDisplayed) {
								((ViewGroup) _linLayout.getParent()).removeView(_linLayout);
								_webViewDisplayed = false;
							}
							else {
								((ViewGroup) _relLayout.getParent()).removeView(_relLayout);
							}

							_closeButton.removeFromView();
						}

						if ((_completionEvent != null))
						{
							//Retrieve parameters from msg.obj
							Bundle dataClose = (Bundle)msg.obj;

							//Parameter values for closing Web View
							int status = dataClose.getInt("status");
							int code = dataClose.getInt("code");
							String message = dataClose.getString("msg");

							_completionEvent.onFinished(status, code, message, _idsForGlobalId);
						}
						break;

					//CHANGE_CLOSE_BUTTON
					case CHANGE_CLOSE_BUTTON:
						Bundle dataCloseButton = (Bundle)msg.obj;
						String value = dataCloseButton.getString("conf");
						_changeCloseButton(value);

						break;

					//HIDE_SPINNER
					case HIDE_SPINNER:
						synchronized (_mutexView) {
							if (!_webViewDisplayed && _url != null) {
								((ViewGroup) _relLayout.getParent()).removeView(_relLayout);
								_activity.addContentView(_linLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
								_closeButton.removeFromView();
								_closeButton.showFloatingActionButton();
								_webViewDisplayed = true;
							}
						}

						break;

					//SHOW CLOSE BUTTON AFTER 6s
					case SHOW_CLOSE_BUTTON:
						synchronized (_mutex) {
							if (!_closeButtonChangedByJs)
							{
								_changeCloseButton("show");
							}
						}
						break;
				}
			}
		};

		_handler.sendMessage(_handler.obtainMessage(CREATE_WEBVIEW));
	}

	/**
	 * Navigates WebView to specified URL and stores the CompletionEvent object
	 *
	 * @param url URL of web page
	 * @param completionEvent Callback that receives the result status or error.
	 */
	public void navigate(String url, CompletionEvent completionEvent)
	{
		_completionEvent = completionEvent;
		_closeButtonChangedByJs = false;

		Bundle data = new Bundle();
		data.putString("url", url);
		_handler.sendMessage(_handler.obtainMessage(NAVIGATE, data));
	}

	public void clear()
	{
		Bundle data = new Bundle();
		data.putString("data", "<html><body style='background-color:black'></body></html>");
		_handler.sendMessage(_handler.obtainMessage(LOAD_DATA, data));
	}

	//PRIVATE METHODS

	/**
	 * Initialization of all WebView objects (LinearLayout, WebView, FloatingActionButton,...) .
	 *
	 */
	private void _initLayout()
	{
		if ((_linLayout == null) || (_relLayout == null) || (_webView == null))
		{
			String title = _getApplicationName();

			_webView = new WebView(_activity);

			//Enable images, JavaScript and ignore cache
			_webView.getSettings().setLoadsImagesAutomatically(true);
			_webView.getSettings().setJavaScriptEnabled(true);
			_webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			_webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

			//WebView client definition
			GhSdkWebViewClient wvClient = new GhSdkWebViewClient();
			wvClient.wvCtrl = this;
			_webView.setWebViewClient(wvClient);
			_webView.addJavascriptInterface(new GhSdkJsInterface(this), "bradero");

			_webView.setWebChromeClient(new GhSdkWebChromeClient(title));
			_webView.setBackgroundColor(Color.BLACK);

			//Spinner is simple id dots spinning in the middle of black screen
			_spinner = new ProgressBar(_activity, null, android.R.attr.progressBarStyleLarge);
			_spinner.setIndeterminate(true);
			_spinner.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 100);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);

			_relLayout = new RelativeLayout(_activity);
			_relLayout.setBackgroundColor(Color.BLACK);
			_relLayout.setAlpha(0.6f);
			_relLayout.addView(_spinner, params);
			_relLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) { }
			});

			//Linear layout that holds the WebView
			_linLayout = new LinearLayout(_activity);
			_linLayout.setOrientation(LinearLayout.VERTICAL);
			_linLayout.setBackgroundColor(Color.BLACK);
			_linLayout.addView(_webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}

	 /**
	 * Creating FloatingActionButton which is placed in top right corner of webview screen
	 *
	 */
	private void _createWebView()
	{
		_initLayout();

		_closeButton = new FloatingActionButton.Builder(_activity)
				.withDrawable(_activity.getResources().getDrawable(R.drawable.ghsdk_abc_ic_clear_mtrl_alpha))
				.withButtonColor(Color.BLACK)
				.withGravity(Gravity.TOP | Gravity.RIGHT)
				.withButtonSize(32)
				.withMargins(0, 20, 25, 0)
				.create();

		final WebViewController controller = this;
		_closeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (!_closeButton.isHidden()) controller._close(kCancelled, 0, "");
			}
		});
	}

	/**
	 * Loads web page on WebView on request from JS or Java code
	 *
	 */
	private void _navigate(String url)
	{
		_url = url;
		_idsForGlobalId.clear();
		_webView.loadUrl(url);

		synchronized (_mutexView) {
			if (!_webViewDisplayed) {
				_activity.addContentView(_relLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

				_handler.sendMessageDelayed(_handler.obtainMessage(SHOW_CLOSE_BUTTON), 6000);
			}
		}
	}

    /**
     * Loads data content on WebView on request from JS or Java code
     *
     */
    private void _loadData(String data)
    {
		synchronized (_mutexView) {
			_url = null;
		}
        _webView.loadData(data, "text/html", "UTF-8");
    }

	/**
	* Closes and destroys WebView window.
	*
	* @param status Status returned from WebView e.q. "Cancelled"
	* @param code Error code describing reason for status
	* @param message Message related to WebView's current state.
	*/
	private  void _close(int status, int code, String message)
	{
		Bundle data = new Bundle();
		data.putInt("status", status);
		data.putInt("code", code);
		data.putString("msg", message);

		_handler.sendMessage(_handler.obtainMessage(CLOSE, data));
	}

	/**
	* Returns appropriate application name
	*
	* Return string
	*/
	private String _getApplicationName()
	{
		String appName = "";
		try
		{
			int stringId = _activity.getApplicationInfo().labelRes;
			appName = _activity.getString(stringId);
		}
		catch (Exception e)
		{
			final PackageManager pm = _activity.getPackageManager();
			ApplicationInfo applicationInfo;
			try {
				applicationInfo = pm.getApplicationInfo(_activity.getApplicationInfo().packageName, 0);
				if (applicationInfo != null) {
					appName = (String) pm.getApplicationLabel(applicationInfo);
				}
			} catch (Exception nameException) {
			}
		}
		return appName;
	}

	/**
	 * Function handles hiding and showing close button (FloatingActionButton).
	 *
	 * @param value - Value can be "hide" or "show" depending on what we want to do with close button(FloatingActionButton).
	 */
	private void _changeCloseButton(String value)
	{
		if (_closeButton != null)
		{
			if (value.equals("hide"))
			{
				_closeButton.hideFloatingActionButton();
			}
			else if (value.equals("show"))
			{
				_closeButton.showFloatingActionButton();
			}
		}
	}

	/**
	 * Called from JNI code
	 *
	 * @param url
	 * @param pCallbackData
	 * @param pEvent
	 */
	private void _navigateFromJni(final String url, final long pCallbackData, final long pEvent)
	{
		navigate(url,
				new CompletionEvent() {
					@Override
					public void onFinished(int status, int code, String msg, Map<String, String> idsForGlobalId) {
						BradeRoSdkLib.WebViewOnClosed(status, code, msg, new JSONObject(idsForGlobalId).toString(), pCallbackData, pEvent);
					}
				});
	}

	private static void _syncCacheDataFromJni(String jsonData, String cachePath)
	{
		synchronized (_mutex) {
			try {
				JSONArray jsonArray = new JSONObject(jsonData).getJSONArray("cache");
				_cacheData.clear();
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject obj = jsonArray.getJSONObject(i);
					_cacheData.put(obj.getString("url"), obj);
				}
				_cachePath = cachePath;
			} catch (JSONException error) {
				Logger.error("webview", error);
			}
		}
	}

	private static WebViewController _createObjectFromJni()
	{
		return new WebViewController(Util.getMainActivity());
	}

	final class GhSdkJsInterface
	{
		//JS BRIDGE
		private WebViewController _wvCtrl;

		GhSdkJsInterface(WebViewController wvCtrl)
		{
			_wvCtrl = wvCtrl;
		}

		/**
		 * Function handles JS message when we want to cancel WebView.
		 *
		 */
		@JavascriptInterface
		public void cancel()
		{
			_wvCtrl._close(kCancelled, 0, "");
		}

		/**
		 * Function handles JS message when we want to finish WebView.
		 *
		 */
		@JavascriptInterface
		public void done(String msg)
		{
			_wvCtrl._close(kSucceeded, 0, msg);
		}

		/**
		 * Function handles JS message when we want to finish WebView with status failed.
		 *
		 */
		@JavascriptInterface
		public void failed(int code)
		{
			_wvCtrl._close(kFailed, code, "");
		}

		/**
		 * Function handles JS message when we want to hide or show close button.
		 *
		 */
		@JavascriptInterface
		public void closeButton(String value)
		{
			Bundle data = new Bundle();
			data.putString("conf", value);

			synchronized (_mutex) {
				_closeButtonChangedByJs = true;
			}

			_handler.sendMessage(_handler.obtainMessage(CHANGE_CLOSE_BUTTON, data));
		}

		/**
		 * Function sets global configuration from JS for 'globalId'.
		 *
		 */
		@JavascriptInterface
		public void setGlobalIdConfiguration(String value)
		{
			try {
				JSONArray jsonArray = new JSONArray(value);
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObj = jsonArray.getJSONObject(i);
					_idsForGlobalId.put(jsonObj.getString("name"), jsonObj.getString("value"));
				}
			} catch (JSONException error) {
				Logger.error("webview", error);
			}
		}
	}

	private class GhSdkWebViewClient extends WebViewClient
	{
		//VARIABLE INSTANCES
		private boolean _isRedirected = false;

		//PUBLIC VARIABLES
		public WebViewController wvCtrl = null;

		/**
		 * Function defines SSL error behavior.
		 *
		 * @param view - Webview ref
		 * @param handler - Ref to SslErrorHandler object
		 * @param error - SslError object
		 */
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
		{
			Logger.warn("webview", "onReceivedSslError: " + error.toString());
			handler.cancel();
		}

		/**
		 * Event handler triggered with page start of loading.
		 *
		 * @param view - Webview ref
		 * @param url - Web page url
		 * @param favicon - Favicon icon from web page
		 */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			_isRedirected = false;
		}

		/**
		 * Event handler triggered with page finish of loading.
		 *
		 * @param view - Webview ref
		 * @param url - Web page url
		 */
		@Override
		public void onPageFinished(WebView view, String url)
		{
			if (!_isRedirected)
			{
				wvCtrl._handler.removeMessages(SHOW_CLOSE_BUTTON);

				_handler.sendMessageDelayed(_handler.obtainMessage(HIDE_SPINNER), 350);
			}
		}

		/**
		 * Interface to respond to URL navigation request
		 *
		 * @param view - Webview ref
		 * @param url - Web page url
		 * @return true if navigation request was handled by calling the application, and false if handled by WebView
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			return _shouldOverrideUrlLoading(view, url);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			return _shouldOverrideUrlLoading(view, request.getUrl().toString());
		}

		/**
		 * Interface to respond to URL navigation request
		 *
		 * @param view - Webview ref
		 * @param url - Web page url
		 * @return true if navigation request was handled by calling the application, and false if handled by WebView
		 */
		private boolean _shouldOverrideUrlLoading(WebView view, String url)
		{
			boolean openInDefaultBrowser = false;
			try {
				URL urlObj = new URL(url);
				openInDefaultBrowser = (urlObj.getQuery() != null && urlObj.getQuery().contains("forceopenindefaultbrowser=yes"));
			}
			catch(MalformedURLException error) {
				Logger.error("webview", error);
			}

			//Do not load urls starting with market:// in WebView, instead offload Intent to android market app
			if ( url.startsWith("market://")
					|| url.startsWith("vnd:youtube")
					|| url.startsWith("tel:")
					|| url.startsWith("mailto:")
					|| url.startsWith("intent://")
					|| openInDefaultBrowser)
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				try {
					//Intent links name their target in the intent scheme; like a browser, open only what may be browsed to
					if (url.startsWith("intent://")) {
						intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						intent.setComponent(null);
						intent.setSelector(null);
					}
					_activity.startActivity(intent);
				}
				catch (ActivityNotFoundException | URISyntaxException error) {
					Logger.error("webview", error);
				}
			}
			else
			{
				_isRedirected = true;
				view.loadUrl(url);
			}

			return true;
		}

		/**
		 * A new WebResourceResponse object is returned, which loads the appropriate IAP framework on behalf of WebView
		 *
		 * @param view - Webview ref
		 * @param url - Url to catch and intercept
		 * @return Response object
		 */
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			try
			{
				URL myurl = new URL(url);
				if ((myurl.getProtocol().compareTo("http") == 0 || myurl.getProtocol().compareTo("https") == 0)
						&& myurl.getHost().compareTo("localhost.webbridge.example") == 0) {
					//Check the path of the url to see what we should do
					if (myurl.getPath().startsWith("/iap/getproductinfo")) {
						Uri uri = Uri.parse(url);
						return _productInformation(uri);
					} else if (myurl.getPath().startsWith("/iap/purchase")) {
						Uri uri = Uri.parse(url);
						return _purchaseProduct(uri);
					} else if (myurl.getPath().startsWith("/dev/set")) {
						Uri uri = Uri.parse(url);
						return _devMode(uri, true);
					} else if (myurl.getPath().startsWith("/dev/get")) {
						Uri uri = Uri.parse(url);
						return _devMode(uri, false);
					}
				}
				else {
					synchronized (_mutex) {
						try {
							JSONObject entry = _cacheData.get(url);
							if (entry != null) {
								String encoding = entry.getString("encoding");
								String mimeType = entry.getString("mimeType");
								File file = new File(_cachePath, entry.getString("fileName"));
								if (file.exists()) {
									FileInputStream fis = new FileInputStream(file);
									byte[] data = new byte[(int) file.length()];
									fis.read(data);
									fis.close();

									Logger.debug("webview", "Serving cached resource: " + url);

									return new WebResourceResponse(mimeType, encoding, new ByteArrayInputStream(data));
								}
							}
						} catch (JSONException | IOException error) {
							Logger.error("webview", error);
						}
					}
				}
			}
			catch(MalformedURLException error) {
				Logger.error("webview", error);
			}

			return null;
		}

		/**
		 * A new WebResourceResponse object is returned, which loads the appropriate IAP framework on behalf of WebView
		 *
		 * @param view - Webview ref
		 * @param request - Request to catch and intercept
		 * @return Response object
		 */
		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request)
		{
			return shouldInterceptRequest(view, request.getUrl().toString());
		}

		private WebResourceResponse _createJsonResponse(int code, String data, String callback)
		{
			String response = String.format("%s (%s)", callback, data);
			return new WebResourceResponse("application/json", "utf-8", new ByteArrayInputStream(response.getBytes(Charset.forName("UTF-8"))));
		}

		private WebResourceResponse _createErrorResponse(int code, String message, String callback)
		{
			String data = String.format("{ \"result\": false, \"message\": \"%s\" }", message);
			return _createJsonResponse(code, data, callback);
		}

		private WebResourceResponse _productInformation(Uri uri)
		{
			String callback = uri.getQueryParameter("callback");
			WebResourceResponse response = null;

			try
			{
				final JSONArray jsonIds = new JSONArray(uri.getQueryParameter("id"));
				if (jsonIds.length() > 0)
				{
					List<String> ids = new ArrayList<String>();
					for (int i = 0; i < jsonIds.length(); i++)
					{
						ids.add(jsonIds.getString(i));
					}

					final JSONArray productsArray = InAppPurchase.instance().getProductInformation(ids);
					if (productsArray != null)
					{
						String res = String.format("%s (%s)", callback, productsArray.toString());
						response = new WebResourceResponse("application/json", "utf-8", new ByteArrayInputStream(res.getBytes(Charset.forName("UTF-8"))));
					}
					else
					{
						response = _createErrorResponse(500, "Inventory error", callback);
					}
				}
				else
				{
					response = _createErrorResponse(422, "Missing 'ids' parameter", callback);
				}
			}
			//invalid JSON request
			catch(JSONException error)
			{
				Logger.error("webview", error.toString());
				response = _createErrorResponse(422, "Not well-formed request", callback);
			}

			return response;
		}

		private WebResourceResponse _purchaseProduct(Uri uri)
		{
			String callback = uri.getQueryParameter("callback");
			final String id = uri.getQueryParameter("id");
			WebResourceResponse response = null;

			if (id != null && id.length() != 0)
			{
				final CountDownLatch doneSignal = new CountDownLatch(1);
				final InAppPurchase.IapResult result = new InAppPurchase.IapResult();

				if (InAppPurchase.instance().purchaseProduct(id, new InAppPurchase.OnPurchaseFinishedListener() {
					@Override
					public void onPurchaseFinished(InAppPurchase.IapResult localResult) {
						result.copy(localResult);
						doneSignal.countDown();
					}
				}))
				{
					try
					{
						doneSignal.await();
					}
					catch (InterruptedException error)
					{
						Logger.error("webview", error);
						return _createErrorResponse(500, "Purchase error", callback);
					}

					//Build JSON result
					try
					{
						JSONObject purchaseObj = new JSONObject();
						purchaseObj.put("result", result.success);

						if (result.success)
						{
							purchaseObj.put("receipt", result.token);
							purchaseObj.put("error", null);
						}
						else
						{
							JSONObject errorObj = new JSONObject();
							errorObj.put("code", result.errorCode);
							errorObj.put("description", result.message);

							purchaseObj.put("receipt", "");
							purchaseObj.put("error", errorObj);
						}

						String res = String.format("%s (%s)", callback, purchaseObj.toString());
						response = new WebResourceResponse("application/json", "utf-8", new ByteArrayInputStream(res.getBytes(Charset.forName("UTF-8"))));
					}
					catch (JSONException error)
					{
						Logger.error("webview", error);
						response = _createErrorResponse(500, "Purchase data error", callback);
					}
				}
				else
				{
					response = _createErrorResponse(500, "Purchase error", callback);
				}
			}
			else
			{
				response = _createErrorResponse(422, "Missing 'id' parameter", callback);
			}

			return response;
		}

		private WebResourceResponse _devMode(Uri uri, boolean actionSet)
		{
			String callback = uri.getQueryParameter("callback");
			String action = uri.getQueryParameter("action");
			WebResourceResponse response = null;

			if (action != null && action.length() != 0)
			{
				if (action.equals("cache"))
				{
					if (actionSet)
					{
						BradeRoSdkLib.UrlCacheManagerClear();
						response = _createJsonResponse(200, "{ \"result\": true }", callback);
					}
					else
					{
						synchronized (_mutex) {
							response = _createJsonResponse(200, new JSONArray(_cacheData.values()).toString(), callback);
						}
					}
				}
				else if (action.equals("logs"))
				{
					try
					{
						JSONObject params = new JSONObject();
						Set<String> paramNames = uri.getQueryParameterNames();
						for (String name : paramNames) params.put(name, uri.getQueryParameter(name));

						response = _createJsonResponse(200, BradeRoSdkLib.LoggerGetLogs(params.toString()), callback);
					} catch (JSONException error) {
						response = _createErrorResponse(500, "Error parsing query parameters", callback);
					}
				}
				else if (action.equals("purchases"))
				{
					InAppPurchase.instance().resetPurchases();
					response = _createJsonResponse(200, "{ \"result\": true }", callback);
				}
				else {
					response = _createErrorResponse(422, String.format("Unknown action %s", action), callback);
				}
			}
			else
			{
				response = _createErrorResponse(422, "Missing 'action' parameter", callback);
			}

			return response;
		}
	}

	private class GhSdkWebChromeClient extends WebChromeClient
	{
		//VARIABLE INSTANCES
		private String _title = null;

		public GhSdkWebChromeClient(String title)
		{
			_title = title;
		}

		/** Intercept JS alerts and create Android Dialog in order to handle them.
		 *
		 * @param view - Webview ref.
		 * @param url - The URL of the page requesting the dialog.
		 * @param message - Message to be displayed in the window.
		 * @param result - A JsResult to confirm that the user hit enter.
		 * @return boolean Whether the client will handle the alert dialog.
		 */
		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
		{
			new AlertDialog.Builder(_activity)
					.setTitle(_title)
					.setMessage(message)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							result.confirm();
						}
					})
					.setCancelable(false)
					.create()
					.show();
			return true;
		}
	}
}
