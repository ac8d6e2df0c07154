/*
 * Hosts a contenteditable page built from an inline string and talks to it both ways. Java calls
 * become short scripts sent through exec, which queues them until the page has loaded and then
 * runs them in order. The page calls onChange with its HTML and onState with the decoration at the
 * caret. onChange fills the html cache that getHtml and getEditorHtml read, and onState turns its
 * JSON into ToolbarOptions for the decoration listener on the UI thread.
 */
package com.dratevio.school.weex.component;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dratevio.school.utils.JSONUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * WebView rich-text editor: a contenteditable page driven through small JS calls. The page reports
 * every change of its HTML and of the decoration at the caret back through the "RichEditorBridge"
 * interface, so getEditorHtml answers with the current HTML.
 */
public class RichEditor extends WebView {

    public interface OnHtmlGetListener {
        void onTextChange(String text);
    }

    public interface OnDecorationStateListener {
        void onStateChangeListener(ToolbarOptions options);
    }

    /** What the page sends on a click on an image: its src and alt. */
    public static class Msg {
        /**
         * The field names match the keys that the page's image click handler puts in its JSON.
         */
        public String src;
        public String alt;
    }

    /** Decoration at the caret as the page reports it. */
    public static class ToolbarOptions {
        /**
         * Gson fills these fields by name from the JSON built by RE.state, so renaming one breaks
         * that match; the initial values stay for any key the JSON lacks.
         */
        private String fontSize;
        private String fontColor = "";
        private boolean bold;
        private int imgTotal;
        private String align = "justifyLeft";

        public String getFontSize() { return fontSize; }
        public String getFontColor() { return fontColor == null ? "" : fontColor; }
        public boolean getBold() { return bold; }
        public int getImgTotal() { return imgTotal; }
        public String getAlign() { return align; }
    }

    /**
     * RE.changed reports innerHTML and then the state. RE.hex turns "rgb(255, 0, 16)" into
     * "#ff0010". RE.exec focuses the editor so that execCommand acts inside it. RE.bind gives each
     * img a click handler, and RE.insert binds again after inserting. The placeholder shows
     * through CSS only while the editor is empty.
     */
    private static final String PAGE = "<html><head><meta name=\"viewport\" content=\"width=device-width\"/>"
            + "<style>body{margin:0}#editor{min-height:100%;outline:none}#editor:empty:before{content:attr(placeholder);color:#999}"
            + "img{max-width:100%}</style></head><body><div id=\"editor\" contenteditable=\"true\"></div><script>"
            + "var RE={e:document.getElementById('editor'),"
            + "changed:function(){RichEditorBridge.onChange(RE.e.innerHTML);RE.state();},"
            + "state:function(){RichEditorBridge.onState(JSON.stringify({fontSize:document.queryCommandValue('fontSize'),"
            + "fontColor:RE.hex(document.queryCommandValue('foreColor')),bold:document.queryCommandState('bold'),"
            + "imgTotal:RE.e.getElementsByTagName('img').length,align:['justifyCenter','justifyRight'].filter(function(a){"
            + "return document.queryCommandState(a)})[0]||'justifyLeft'}));},"
            + "hex:function(c){var m=/(\\d+),\\s*(\\d+),\\s*(\\d+)/.exec(c);return m?'#'+[1,2,3].map(function(i){"
            + "return ('0'+(+m[i]).toString(16)).slice(-2)}).join(''):c;},"
            + "exec:function(c,v){RE.e.focus();document.execCommand(c,false,v);RE.changed();},"
            + "insert:function(h){RE.exec('insertHTML',h);RE.bind();},"
            + "bind:function(){var l=RE.e.getElementsByTagName('img');for(var i=0;i<l.length;i++){l[i].onclick=function(){"
            + "window.jsInterface&&jsInterface.handleNotify(JSON.stringify({src:this.src,alt:this.alt}));};}}};"
            + "RE.e.addEventListener('input',RE.changed);document.addEventListener('selectionchange',RE.state);"
            + "</script></body></html>";

    private String html = "";
    private OnHtmlGetListener htmlGetListener;
    private OnDecorationStateListener decorationStateListener;
    // Scripts asked for before the page has defined RE; they run once it has loaded.
    private List<String> pending;
    private boolean loaded;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public RichEditor(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        // Exposes this object under the name the page script calls; only the @JavascriptInterface
        // methods can be reached from it.
        addJavascriptInterface(this, "RichEditorBridge");
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Loaded is set before the flush, so the queued scripts run in the order they were
                // asked for and any later call goes straight to the page.
                loaded = true;
                if (pending != null) {
                    for (String js : pending) {
                        evaluateJavascript(js, null);
                    }
                    pending = null;
                }
            }
        });
        // The app's asset folder is the base URL, so relative paths in the content resolve against
        // the assets.
        loadDataWithBaseURL("file:///android_asset/", PAGE, "text/html", "utf-8", null);
    }

    /**
     * The page calls this on the WebView's bridge thread, not the UI thread; a null HTML is stored
     * as empty.
     */
    @JavascriptInterface
    public void onChange(String html) {
        this.html = html == null ? "" : html;
    }

    @JavascriptInterface
    public void onState(final String json) {
        // The listener is read once and its call is posted to the UI thread, because bridge calls
        // arrive on another thread.
        final OnDecorationStateListener listener = decorationStateListener;
        if (listener != null) {
            post(() -> listener.onStateChangeListener(JSONUtils.toObject(json, ToolbarOptions.class)));
        }
    }

    private void exec(String js) {
        if (loaded) {
            evaluateJavascript(js, null);
            return;
        }
        if (pending == null) {
            pending = new ArrayList<>();
        }
        pending.add(js);
    }

    private static String quote(String s) {
        return JSONUtils.toJSON(s == null ? "" : s);
    }

    public void setPlaceholder(String placeholder) {
        exec("RE.e.setAttribute('placeholder'," + quote(placeholder) + ")");
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        super.setPadding(left, top, right, bottom);
        // Mirrors the view padding into the editor's CSS, which uses the order top, right, bottom,
        // left: setPadding(8, 4, 8, 4) sends '4px 8px 4px 8px'.
        exec("RE.e.style.padding='" + top + "px " + right + "px " + bottom + "px " + left + "px'");
    }

    public void setEditorHeight(int px) {
        exec("RE.e.style.minHeight='" + px + "px'");
    }

    public void setHtml(String contents) {
        // The cache is set here because replacing innerHTML from a script fires no input event, so
        // the page does not call onChange for it.
        html = contents == null ? "" : contents;
        exec("RE.e.innerHTML=" + quote(html) + ";RE.bind()");
    }

    public String getHtml() {
        return html;
    }

    /** Answers with the current HTML through the OnHtmlGetListener. */
    public void getEditorHtml() {
        if (htmlGetListener != null) {
            htmlGetListener.onTextChange(html);
        }
    }

    private void insert(String fragment) {
        // The cache gets the fragment at its end at once; RE.insert then runs RE.changed, whose
        // onChange replaces the cache with the page's HTML, where the fragment sits at the caret.
        html = html + fragment;
        exec("RE.insert(" + quote(fragment) + ")");
    }

    public void insertImage(String url, String alt) {
        insert("<img src=\"" + url + "\" alt=\"" + alt + "\"/>");
    }

    /** A video shows as its cover image; alt carries the video's own url. */
    public void insertTempVideo(String url, String realUrl) {
        insertImage(url, realUrl);
    }

    public void updateTempVideoListener() {
        // Attaches the click handler again to every img now in the editor.
        exec("RE.bind()");
    }

    public void insertBr() {
        insert("<br>");
    }

    public void setFontSize(int size) {
        // execCommand's fontSize takes the HTML size levels 1 to 7, not pixels.
        exec("RE.exec('fontSize','" + size + "')");
    }

    public void setTextColor(int color) {
        // The mask drops alpha, so 0xFF3366CC is sent as #3366CC.
        exec("RE.exec('foreColor','" + String.format("#%06X", 0xFFFFFF & color) + "')");
    }

    public void setBold() {
        exec("RE.exec('bold')");
    }

    public void setAlignLeft() {
        exec("RE.exec('justifyLeft')");
    }

    public void setAlignCenter() {
        exec("RE.exec('justifyCenter')");
    }

    public void setAlignRight() {
        exec("RE.exec('justifyRight')");
    }

    public void setHtmlGetListener(OnHtmlGetListener listener) {
        this.htmlGetListener = listener;
    }

    public void setOnDecorationChangeListener(OnDecorationStateListener listener) {
        this.decorationStateListener = listener;
    }
}
