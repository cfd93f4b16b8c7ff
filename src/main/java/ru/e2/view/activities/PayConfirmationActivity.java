/*
 * Opens a payment page in a WebView by POSTing order fields taken from the intent extras to the
 * "b.url" address. Load progress is shown in the window progress bar. The activity closes itself
 * as soon as the WebView starts loading the merchant return URL.
 */
package ru.e2.view.activities;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import org.apache.http.util.EncodingUtils;

import ru.e2.Strings;
import ru.e2.newnarodtelefon.R;

public class PayConfirmationActivity extends CoreActivity {

  private WebView webView;
  private String returnUrl;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The progress feature has to be requested before setContentView.
    getWindow().requestFeature(Window.FEATURE_PROGRESS);
    setContentView(R.layout.activity_pay_confirmation);
    setTitle(Strings.pay_title);
    
    Bundle bundle = getIntent().getExtras();
    
    final String url = bundle.getString("b.url");

    webView = (WebView) findViewById(R.id.apc_web_view);
    webView.getSettings().setJavaScriptEnabled(true);

    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onProgressChanged(WebView w, int progress) {
        // Progress arrives as 0 to 100 while the window bar uses 0 to 10000, so 50 becomes 5000.
        PayConfirmationActivity.this.setProgress(progress * 100);
      }
    });

    webView.setWebViewClient(new WebViewClient() {

      @Override
      public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        super.onReceivedSslError(view, handler, error);
      }

      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Toast.makeText(PayConfirmationActivity.this, description, Toast.LENGTH_SHORT).show();
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // An exact, case-insensitive match on the return URL ends the flow; a URL with extra query
        // text would not match.
        if (returnUrl.equalsIgnoreCase(url)) {
          finish();
        } else super.onPageStarted(view, url, favicon);
      }
      
    });
    // Assigned before postUrl starts the first load, so onPageStarted never sees it unset.
    returnUrl = bundle.getString("b.merch_url");
    String[] payload = bundle.getStringArray("b.payload");
    // Payload indexes map to ORDER, TIMESTAMP, AMOUNT, TERMINAL, SIGN and LANGUAGE in that order;
    // SIGN comes from index 4, while MERCH_URL is the separate return URL.
    String postdata = String.format("ORDER=%s&TIMESTAMP=%s&AMOUNT=%s&TERMINAL=%s&MERCH_URL=%s&SIGN=%s&LANGUAGE=%s", 
        payload[0], payload[1], payload[2], payload[3], returnUrl, payload[4], payload[5]);
    webView.postUrl(url, EncodingUtils.getBytes(postdata, "UTF-8"));
  }
}
