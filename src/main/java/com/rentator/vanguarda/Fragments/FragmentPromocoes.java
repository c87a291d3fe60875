package com.rentator.vanguarda.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.rentator.vanguarda.R;

/**
 * Promotions tab: the station's promotions page in a web view. Links open inside the web view, so
 * MainActivity's Back can walk its history.
 */
public class FragmentPromocoes extends Fragment {
    public WebView webView;
    String pagina = "http://www.radio.example/promocoes";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        // Coming back to the tab shows the same web view, so its page and history stay
        if (this.webView == null) {
            this.webView = (WebView) inflater.inflate(R.layout.fragment_web, container, false);
            this.webView.setWebViewClient(new WebViewClient());
            this.webView.loadUrl(this.pagina);
        }
        return this.webView;
    }
}
