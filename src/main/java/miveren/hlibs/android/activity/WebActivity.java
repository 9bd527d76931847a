/*
 * Shows either a web address or a raw HTML string in a WebView under a toolbar. The two starters
 * pack the url, title and is_html extras. onCreate reads them back and enables JavaScript,
 * automatic window opening and DOM storage only for addresses, never for HTML text.
 */
package miveren.hlibs.android.activity;


import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;

import miveren.hlibs.R;

public class WebActivity extends HActivity {

    public static void previewHtml(String htmlText, String title, Context context) {
        Intent intent = new Intent(context, WebActivity.class);
        // The HTML text travels in the url extra; is_html tells onCreate to load it as data rather
        // than as an address.
        intent.putExtra("url", htmlText);
        intent.putExtra("title", title);
        intent.putExtra("is_html", true);
        // NEW_TASK allows starting from a non-activity context; CLEAR_TOP closes any activities
        // above an existing WebActivity in the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    public static void start(String url, Context context) {
        start(url, "", context);
    }

    public static void start(String url, String title, Context context) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("is_html", false);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // An empty title adds no extra, so onCreate falls back to an empty title; a null title
        // throws here.
        if (!title.equals("")) {
            intent.putExtra("title", title);
        }
        context.startActivity(intent);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hn_web_activity);
        WebView web = findViewById(R.id.webview);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A plain WebViewClient keeps clicked links loading inside this WebView.
        web.setWebViewClient(new WebViewClient());

        String url = getIntent().getStringExtra("url");
        String title = getIntent().getStringExtra("title");
        boolean isHtml = getIntent().getBooleanExtra("is_html", false);
        web.getSettings().setJavaScriptEnabled(!isHtml);
        web.getSettings().setJavaScriptCanOpenWindowsAutomatically(!isHtml);
        web.getSettings().setDomStorageEnabled(!isHtml);
        if (title != null) {
            setTitle(title);
        } else {
            setTitle("");
        }
        if (isHtml) {
            // With a null base URL, relative links in the HTML have no base to resolve against.
            web.loadDataWithBaseURL(null, url, "text/html", "utf-8", null);
        } else {
            web.loadUrl(url);
        }
    }

}
