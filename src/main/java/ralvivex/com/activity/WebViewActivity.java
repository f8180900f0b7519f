/*
 * Shows an HTML fragment read from the app's assets. The asset name comes from the intent extra
 * asset_file and the toolbar title from the extra title. The text is wrapped in a body with a
 * transparent background and loaded into the WebView. The home button finishes the activity.
 */
package ralvivex.com.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import ralvivex.com.R;

public class WebViewActivity extends ActionBarActivity {

    private WebView webView;

    /**
     * If the asset cannot be opened, the method returns before touching the WebView, which then
     * stays blank.
     */
    private void loadAsset(String filename) {
        String assetText;
        try {
            assetText = readAsset(filename);
        }
        catch (IOException ex) {
            return;
        }

        StringBuilder html = new StringBuilder();

        html.append("<html>");
        html.append("<body style='background-color:transparent;color:#484a4f;padding:0 0 0 0;'>");
        html.append(assetText);
        html.append("</body></html>");

        String text = html.toString();

        // Built-in zoom is turned on here, while onCreate hides the on-screen zoom buttons on API
        // 11 and later, so pinch zoom works without visible controls.
        WebSettings settings = webView.getSettings();
        settings.setBuiltInZoomControls(true);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // WebView reports progress from 0 to 100, while the window progress scale runs to
                // 10000; for example 50 becomes 5000.
                WebViewActivity.this.setProgress(progress * 100);
            }
        });

        // A null base URL with an empty history URL loads the string directly as UTF-8 HTML.
        webView.loadDataWithBaseURL(null, text, "text/html", "UTF-8", "");
    }

    /**
     * Copies the asset one byte at a time into memory.
     */
    private String readAsset(String filename) throws IOException {
        InputStream input = getAssets().open(filename);
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        try {
            int nextByte;
            while ((nextByte = input.read()) != -1) {
                output.write(nextByte);
            }

            input.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The bytes are decoded with the platform default charset.
        return output.toString();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }

        setContentView(R.layout.webview_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Intent intent = getIntent();
        String assetFile = intent.getStringExtra("asset_file");
        String title = intent.getStringExtra("title");

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(title);
        actionBar.setDisplayHomeAsUpEnabled(true);

        webView = (WebView)findViewById(R.id.webView);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.getSettings().setDisplayZoomControls(false);
        }

        // Without an asset_file extra, the screen shows only the toolbar and an empty WebView.
        if(assetFile != null) {
            loadAsset(assetFile);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }
}
