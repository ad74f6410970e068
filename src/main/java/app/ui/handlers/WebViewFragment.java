/*
 * Hosts a web page or inline HTML in a WebView that the fragment builds in code and destroys on
 * every stop. initViews puts a new BaseWebView into the container and wires up the toolbar.
 * loadData reads the title, URL and HTML from the arguments, sets up the WebView and loads it, and
 * onResume repeats both steps when the WebView has been destroyed. handleUrl sends tel:, mailto:
 * and PDF links to other apps. launchFileChooser and onActivityResult carry a picked file back to
 * the pending upload callback under request code 21354.
 */
package app.ui.handlers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;

import com.google.android.material.appbar.AppBarLayout;
import com.fenrivel.haloswan.R;
import com.fenrivel.haloswan.SwanApplication;
import com.fenrivel.haloswan.views.BaseWebView;
import com.fenrivel.haloswan.views.ProgressWheel;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.ui.BaseEventFragment;

public class WebViewFragment extends BaseEventFragment {
	public LinearLayout webViewContainer;
	public ProgressBar progressBar;
	public ProgressWheel progressWheel;
	public BaseWebView webView;
	public Toolbar toolbar;
	public String title, url, content;
	public ValueCallback<Uri> singleFileCallback;
	/**
	 * Pending upload callbacks for the page. onActivityResult answers at most one of them per
	 * result, preferring the multi-file one, and then clears it.
	 */
	public ValueCallback<Uri[]> multiFileCallback;
	public boolean showContentProgress = false, pendingRefresh = false;

	@Override
	public final void onStop() {
		super.onStop();
		// Teardown runs in order: detach from the parent, stop loading, turn JavaScript off,
		// clear, then destroy. Any exception is swallowed.
		try {
			if (webView != null) {
				ViewParent vp = webView.getParent();
				if (vp != null) {
					ViewGroup vg = (ViewGroup)vp;
					vg.removeView(webView);
				}
				webView.stopLoading();
				webView.getSettings().setJavaScriptEnabled(false);
				webView.clearHistory();
				webView.clearView();
				webView.removeAllViews();
				webView.destroy();
			}
		} catch(Exception e) {
			e.toString();
		}
		// Set to null even when teardown throws; onResume uses null as the sign to build a new
		// WebView.
		webView = null;
	}

	@Override
	public final void onResume() {
		super.onResume();
		pendingRefresh = false;
		if (webView == null && getView() != null) {
			initViews(getView());
			loadData();
		}
	}

	@Override
	public final void initViews(View rootView) {
		webViewContainer = rootView.findViewById(R.id.layoutWebViewContainer);
		// Emptied first so the container holds only the new WebView.
		webViewContainer.removeAllViews();
		webView = new BaseWebView(getActivity());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		webViewContainer.addView(webView, params);

		progressBar = rootView.findViewById(R.id.pbLoading);
		progressBar.setVisibility(View.VISIBLE);
		progressWheel = rootView.findViewById(R.id.pwLoading);
		toolbar = rootView.findViewById(R.id.toolbar);
		AppBarLayout appBarLayout = rootView.findViewById(R.id.layoutTitle);

		toolbar.setNavigationOnClickListener(v -> {
			NavUtils.navigateUpFromSameTask(getActivity());
		});
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(Object event) {
	}

	@Override
	public final void loadData() {
		setHasOptionsMenu(true);

		if(progressWheel != null) {
			progressWheel.setVisibility(View.GONE);
		}

		if(showContentProgress) {
			progressBar.setVisibility(View.GONE);
			if(progressWheel != null) {
				progressWheel.setVisibility(View.VISIBLE);
			}
		}

		Bundle bundle = getArguments();
		// getArguments must return a bundle; a fragment without arguments fails here with a
		// NullPointerException.
		title = bundle.getString("webTitle");
		url = bundle.getString("webUrl");
		String userAgent = bundle.getString("webAgent");
		content = bundle.getString("webContent");
		showContentProgress = bundle.getBoolean("webContentCircleProgress");
		// A null URL is replaced so the startsWith check below never sees null.
		if(TextUtils.isEmpty(url)) {
			url = "";
		}
		toolbar.setTitle(title);

		// When the fragment is not added, the title is still set, but the WebView is left
		// unconfigured and nothing loads.
		if(!isAdded()) {
			return;
		}

		WebSettings settings = webView.getSettings();
		settings.setAllowFileAccess(true);
		// Local file pages get JavaScript turned off; every other URL, the empty one included,
		// gets it turned on.
		if(url.startsWith("file://")){
			settings.setJavaScriptEnabled(false);
		}
		else {
			settings.setJavaScriptEnabled(true);
		}

		settings.setLoadsImagesAutomatically(true);
		SwanApplication.getInstance().getClass();
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		settings.setDisplayZoomControls(false);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		settings.setDomStorageEnabled(true);
		settings.setDatabaseEnabled(true);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Screens wider than 720 px use a wide viewport shown zoomed out to fit. At 720 px or
		// less, for example exactly 720, zoom is turned off entirely, undoing the zoom settings
		// above.
		if(metrics.widthPixels > 720) {
			settings.setUseWideViewPort(true);
			settings.setLoadWithOverviewMode(true);
		}
		else {
			settings.setBuiltInZoomControls(false);
			settings.setSupportZoom(false);
			settings.setDisplayZoomControls(false);
		}
		settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

		webView.setWebViewClient(new FlowWebViewClient(this));
		webView.setWebChromeClient(new FlowWebChromeClient(this));
		webView.setOnKeyListener(new WebViewBackKeyListener());

		// Inline HTML wins over the URL whenever it is non-empty.
		if(!TextUtils.isEmpty(content)){
			webView.loadData(content, "text/html; charset=utf-8", "UTF-8");
		}
		else {
			webView.loadUrl(url);
		}
	}

	/**
	 * Returns true when the link was sent to another app. Prefixes are checked in the order tel:,
	 * mailto:, then a .pdf ending, so a mailto: link ending in .pdf is treated as mail. A missing
	 * dialer is ignored, while a missing mail or browser app shows a toast; handled stays true
	 * either way.
	 */
	public final boolean handleUrl(String uri) {
		boolean handled = false;
		if(uri.startsWith("tel:")) {
			try {
				startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(uri)));
			} catch(ActivityNotFoundException e) {
				e.toString();
			}
			handled = true;
		}
		else if(uri.startsWith("mailto:")) {
			try {
				startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(uri)));
			} catch(ActivityNotFoundException e) {
				Toast.makeText(context, R.string.web_no_email_app, Toast.LENGTH_LONG).show();
			}
			handled = true;
		}
		else if(uri.endsWith(".pdf")) {
			try {
				Intent target = new Intent(Intent.ACTION_VIEW);
				target.addCategory(Intent.CATEGORY_BROWSABLE);
				target.setData(Uri.parse(uri));
				startActivity(target);
			} catch(ActivityNotFoundException e) {
				Toast.makeText(context, R.string.web_no_browser_app, Toast.LENGTH_LONG).show();
			}
			handled = true;
		}
		if(handled) {
			WebBackForwardList list = webView.copyBackForwardList();
			int current = list.getCurrentIndex();
			webView.getUrl();
			// nothing left in the history: close the screen
			if(current < 0 && getActivity() != null) {
				getActivity().finish();
			}
		}
		return handled;
	}

	public static void launchFileChooser(WebViewFragment fragment) {
		try {
			// Asks for any openable file type through a system chooser.
			Intent source = new Intent(Intent.ACTION_GET_CONTENT);
			source.addCategory(Intent.CATEGORY_OPENABLE);
			source.setType("*/*");

			// 21354 is the request code of the upload file chooser
			fragment.startActivityForResult(Intent.createChooser(source, fragment.getString(R.string.web_choose_upload_file)), 21354, null);
		} catch(ActivityNotFoundException e) {
			e.toString();
		}
	}

	@Override
	public final View createContentView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.fragment_webview, container, false);
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only results for the upload request code are handled, and only while a callback is
		// waiting.
		if(requestCode != 21354
				|| (singleFileCallback == null && multiFileCallback == null)) {
			return;
		}

		// The single-file answer stays null unless the picker returned RESULT_OK with data.
		Uri result = null;
		if(data != null && resultCode == Activity.RESULT_OK) {
			result = data.getData();
		}

		if(multiFileCallback != null) {
			Uri[] results = null;
			if(requestCode == 21354) {
				if(multiFileCallback == null) {
					return;
				}
				if(resultCode == Activity.RESULT_OK && data != null) {
					String dataString = data.getDataString();
					ClipData clipData = data.getClipData();
					// A multi-selection fills the array from ClipData. When the Intent also has a
					// data string, that single URI replaces the list.
					if(clipData != null) {
						results = new Uri[clipData.getItemCount()];
						for(int i = 0; i < clipData.getItemCount(); i++) {
							ClipData.Item item = clipData.getItemAt(i);
							results[i] = item.getUri();
						}
					}
					if(dataString != null) {
						results = new Uri[] { Uri.parse(dataString) };
					}
				}
			}
			// Called with null on a cancel or failure, then cleared so the callback is answered
			// only once.
			multiFileCallback.onReceiveValue(results);
			multiFileCallback = null;
		}
		else if(singleFileCallback != null) {
			singleFileCallback.onReceiveValue(result);
			singleFileCallback = null;
		}
	}
}
