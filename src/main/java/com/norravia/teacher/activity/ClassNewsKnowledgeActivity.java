/*
 * Loads one knowledge article by the "id" extra from its Intent and shows the returned HTML in a
 * WebView. onCreate sets the back button, sets a mobile browser user agent for AQuery requests,
 * and fetches the page as a String. The callback fills the WebView on a 200 response.
 */
package com.norravia.teacher.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.norravia.teacher.R;
import com.norravia.teacher.common.AjaxUrlUtil;
import com.norravia.teacher.common.AppManager;
import com.norravia.teacher.common.NoahApplication;

public class ClassNewsKnowledgeActivity extends Activity {
	private NoahApplication application;
	private AQuery aq = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_class_news_knowledge);
		AppManager.getAppManager().addActivity(this);
		application = (NoahApplication) getApplication();	
		aq = new AQuery(this);
		
		aq.id(R.id.btn_back).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ClassNewsKnowledgeActivity.this.finish();
			}
			
		});
		
		// Assumes the Intent carries extras with an "id" string, and the id is appended directly
		// to AjaxUrlUtil.knowledge with no separator, then "&dbtype=" and the db type.
		String id = this.getIntent().getExtras().getString("id");  
	
		final String MOBILE_AGENT = "Mozilla/5.0 (Linux; U; Android 2.2) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533";
		// setAgent is static on AjaxCallback, so this user agent applies to later AQuery requests
		// in the app too, not only this one.
		AjaxCallback.setAgent(MOBILE_AGENT);
		
		String url = AjaxUrlUtil.knowledge + id+"&dbtype="+ application.getDbType();
		System.out.println(url);
			
		// The 3600L argument is AQuery's cache expiry, letting a recently fetched copy be reused
		// instead of a new request.
		aq.progress(R.id.progress).ajax(url, String.class, 3600L, new AjaxCallback<String>(){  
				
			@Override  
			public void callback(String url, String html, AjaxStatus status) {  
			    // On any other status nothing is shown and no message appears.
			    if(status.getCode() == 200){
			    	WebView wv = aq.id(R.id.webview_knowledge).getWebView();    
					
					WebSettings ws = wv.getSettings();
					
					ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
					
					// Using the request URL as base lets relative links and images in the HTML
					// resolve against the server it came from.
					wv.loadDataWithBaseURL(url, html, "text/html", "utf-8", null);
				    
			    }
			}		
		});
	}

}
