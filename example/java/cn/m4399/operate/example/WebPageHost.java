package cn.m4399.operate.example;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Does what a person and the web engine do for an SDK web page under Robolectric, whose WebView
 * loads nothing: fetches the page the WebView was asked to load from the stand-in server, fills in
 * and submits its form, reports each page to the WebView's client as the engine would, and runs
 * the "javascript:window.Name.method(document.body.innerHTML);" calls that the SDK loads back on
 * the page's body.
 */
public class WebPageHost {

    private final WebView view;
    private String url;
    private String body;

    public WebPageHost(WebView view) {
        this.view = view;
    }

    /** Loads the page that the WebView was last asked to load. */
    public WebPageHost load() throws IOException {
        fetch(shadowOf(view).getLastLoadedUrl(), null);
        return this;
    }

    /** Submits the page's form with its hidden fields and the given name, value pairs. */
    public WebPageHost submit(String... fields) throws IOException {
        Matcher action = Pattern.compile("<form[^>]*action=\"([^\"]+)\"").matcher(body);
        if (!action.find()) {
            throw new IOException("no form on " + url + ": " + body);
        }
        StringBuilder form = new StringBuilder();
        Matcher hidden = Pattern.compile("type=\"hidden\" name=\"([^\"]+)\" value=\"([^\"]*)\"").matcher(body);
        while (hidden.find()) {
            add(form, hidden.group(1), hidden.group(2).replace("&quot;", "\"").replace("&amp;", "&"));
        }
        for (int i = 0; i + 1 < fields.length; i += 2) {
            add(form, fields[i], fields[i + 1]);
        }
        fetch(new URL(new URL(url), action.group(1)).toString(), form.toString());
        return this;
    }

    public String url() {
        return url;
    }

    public String body() {
        return body;
    }

    private static void add(StringBuilder form, String name, String value) throws IOException {
        if (form.length() > 0) {
            form.append('&');
        }
        form.append(URLEncoder.encode(name, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
    }

    private void fetch(String address, String form) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
        if (form != null) {
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = conn.getInputStream()) {
            String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            Matcher inner = Pattern.compile("<body>(.*)</body>", Pattern.DOTALL).matcher(page);
            body = inner.find() ? inner.group(1) : page;
        }
        url = conn.getURL().toString();
        // The engine now shows this page; a script the callbacks load after it replaces the URL.
        view.loadUrl(url);
        shadowOf(view).pushEntryToHistory(url);
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageStarted(view, url, null);
        client.onPageFinished(view, url);
        runJavascript();
    }

    private void runJavascript() {
        Matcher call = Pattern.compile("javascript:window\\.(\\w+)\\.(\\w+)\\(document\\.body\\.innerHTML\\);")
                .matcher(String.valueOf(shadowOf(view).getLastLoadedUrl()));
        if (url.equals(shadowOf(view).getLastLoadedUrl()) || !call.matches()) {
            return;
        }
        Object target = shadowOf(view).getJavascriptInterface(call.group(1));
        try {
            Method method = target.getClass().getMethod(call.group(2), String.class);
            method.invoke(target, body);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("page script failed: " + call.group(), e);
        }
    }
}
