/*
 * Shows a single FAQ entry in a WebView and collects a helpful or not-helpful vote for it.
 * onCreate reads the entry's index from the intent and resolves it against FaqManager's list into
 * faqId and faqUrl. The vote setup and the page load both use those values, so readIntentExtras
 * must run first. The vote is kept per entry in PrefsStore under "hcFaqState" plus the id, drives
 * the vote UI and is sent to the server. ContentChromeClient reports load progress and shows page
 * video full screen over the window.
 */
package com.alvolor.helpchatter.faq;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvolor.helpchatter.ColorConfig;
import com.alvolor.helpchatter.FaqItem;
import com.alvolor.helpchatter.FaqManager;
import com.alvolor.helpchatter.Helpchatter;
import com.alvolor.helpchatter.PrefsStore;
import com.alvolor.helpchatter.R;
import com.alvolor.helpchatter.ServerApiHelper;
import com.alvolor.helpchatter.Utilities;

public class FaqContentActivity extends AppCompatActivity {

    public WebView webView;
    /**
     * Vote state: 0 for no vote yet, 1 for helpful, -1 for not helpful.
     */
    public int helpfulState;
    public TextView helpfulText;
    public Space helpfulSpace1, helpfulSpace2, helpfulSpace3;
    public Button helpfulYesButton;
    public Button helpfulNoButton;
    public int faqId;
    public String faqUrl;

    /**
     * Full-screen state lives in these fields between onShowCustomView and onHideCustomView: the
     * shown view, plus the UI visibility and orientation to restore afterwards.
     */
    public class ContentChromeClient extends WebChromeClient
    {
        public View customView;
        public ProgressBar progressBar;
        public int originalOrientation;
	    public int originalUiVisibility;
        public CustomViewCallback customViewCallback;

        public ContentChromeClient(ProgressBar progressBar)
        {
            this.progressBar = progressBar;
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Hiding instead of replacing restores the saved window state and tells the current
            // callback its view is gone.
            if (customView != null) // video is already playing, so this is a second call to show one while first playing
            {
                onHideCustomView();
                return;
            }

            // Show the custom view full-screen over the decor view
            customView = view;
	        // Saved before the flags below change them, so onHideCustomView can put them back.
	        originalUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
	        originalOrientation = getRequestedOrientation();
            customViewCallback = callback;

            FrameLayout decorView = (FrameLayout) getWindow().getDecorView();
            decorView.addView(customView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));

            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE);
        }

        @Override
        public void onHideCustomView()
        {
            FrameLayout frame = (FrameLayout) getWindow().getDecorView();
            frame.removeView(customView);

            customView = null;
	        getWindow().getDecorView().setSystemUiVisibility(originalUiVisibility);
	        setRequestedOrientation(originalOrientation);
            // Relies on the callback stored by onShowCustomView.
            customViewCallback.onCustomViewHidden();
            customViewCallback = null;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            progressBar.setProgress(newProgress);
            // The bar shows only while loading; at 100 it is removed from the layout.
            progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
        }

        @Override
        public Bitmap getDefaultVideoPoster() {
            // Returns null outside full screen; the drawable is decoded only while a custom view
            // is shown.
            if (customView == null) {
                return null;
            }
            return BitmapFactory.decodeResource(Helpchatter.getContext().getResources(), R.drawable.default_video_poster);
        }
    }

    private void onBackClicked(View view) {
        onBackPressed();
    }

    public final void setupBackButton() {
        FrameLayout backButton = (FrameLayout) findViewById(R.id.layout_faq_tabs_back);
        backButton.setOnClickListener(view -> onBackClicked(view));
    }

    public final void updateHelpfulUi(int newState) {
        // State 1 leaves only the thank-you text, widened to the full row. State 0 matches neither
        // branch and keeps the layout as inflated.
        if (newState == 1) {
            helpfulText.setText(R.string.hc_faq_tabs_helpful_yes_text);
            LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) helpfulText.getLayoutParams();
            param.setMargins(10, 0, 10, 0);
            param.width = LinearLayout.LayoutParams.MATCH_PARENT;
            helpfulYesButton.setVisibility(View.GONE);
            helpfulNoButton.setVisibility(View.GONE);
            helpfulSpace1.setVisibility(View.GONE);
            helpfulSpace2.setVisibility(View.GONE);
            helpfulSpace3.setVisibility(View.GONE);
        } else if (newState == -1) {
            // After a no vote, the no button goes away and the yes button is relabelled as contact
            // us, which onHelpfulYesClicked then handles by opening a conversation.
            helpfulText.setText(R.string.hc_faq_tabs_helpful_no_text);
            helpfulText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            helpfulNoButton.setVisibility(View.GONE);
            helpfulSpace1.setVisibility(View.GONE);
            helpfulSpace2.setVisibility(View.GONE);
            helpfulYesButton.setText(R.string.hc_button_contact_us);
        }
    }

    private void onHelpfulYesClicked(View view) {
        // Only an unvoted screen records a yes. In state -1 this button reads contact us and opens
        // a conversation instead; in state 1 the button is hidden.
        if (helpfulState == 0) {
            setHelpfulVote(1);
        } else {
            Helpchatter.openConversation();
        }
    }

    private void onHelpfulNoClicked(View view) {
        setHelpfulVote(-1);
    }

    /**
     * Stores the vote before updating the UI and commits it. It then reports the vote to the
     * server as a boolean, true only for 1, with no callback.
     */
    public final void setHelpfulVote(int newState) {
        helpfulState = newState;
        PrefsStore.putInt("hcFaqState" + faqId, helpfulState);
        updateHelpfulUi(newState);
        PrefsStore.commit();

        ServerApiHelper.getInstance().addHelpfulVote(faqId, helpfulState == 1, null);
    }

    public final void setupHelpfulButtons() {
        helpfulText = (TextView)findViewById(R.id.textView_helpful);
        helpfulYesButton = (Button)findViewById(R.id.button_helpful_yes);
        helpfulNoButton = (Button)findViewById(R.id.button_helpful_no);

        helpfulSpace1 = (Space)findViewById(R.id.helpful_space1);
        helpfulSpace2 = (Space)findViewById(R.id.helpful_space2);
        helpfulSpace3 = (Space)findViewById(R.id.helpful_space3);

        // Restores a vote made on an earlier visit so the buttons reflect it immediately.
        String key = "hcFaqState" + faqId;
        helpfulState = PrefsStore.getInt(key);
        updateHelpfulUi(helpfulState);
        helpfulYesButton.setOnClickListener(view -> onHelpfulYesClicked(view));
        helpfulNoButton.setOnClickListener(view -> onHelpfulNoClicked(view));
    }

    public final void setupConversationButton() {
         FrameLayout conversationLayout = (FrameLayout) findViewById(R.id.layout_conversation);
         conversationLayout.setOnClickListener(view -> Helpchatter.openConversation());
    }

    public final void setupWebView(Bundle savedInstanceState) {
        webView = findViewById(R.id.faq_content_web_view);
        WebSettings settings = webView.getSettings();
        // JavaScript and DOM storage are turned on for the loaded page. Wide viewport with
        // overview mode fits the page width to the screen.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        ContentChromeClient webChromeClient = new ContentChromeClient((ProgressBar)findViewById(R.id.progressBar_progress));
        webView.setWebChromeClient(webChromeClient);
        // A plain WebViewClient keeps link navigation inside this WebView.
        webView.setWebViewClient(new WebViewClient());

        // On recreation the page is not reloaded; onRestoreInstanceState restores the WebView's
        // saved history instead.
        if (savedInstanceState == null) {
            webView.loadUrl(faqUrl);
        }
    }

    public final void applyCustomActionBar() {
        ColorConfig colorConfig = Helpchatter.getInstance().getCustomActionBarInfo();
        // Without a custom colour, the layout's own background stays.
        if (colorConfig != null) {
            LinearLayout layoutActionBar = (LinearLayout)findViewById(R.id.layout_action_bar);
            layoutActionBar.setBackgroundColor(colorConfig.color);
        }
    }

    public final void readIntentExtras() {
        Intent intent = getIntent();
        // A missing extra defaults to index 0, while -1 skips the lookup and leaves faqId 0 and
        // faqUrl null. The index refers to FaqManager's list, as FaqMainActivity.openFaq
        // translates it.
        int faqIndex = intent.getIntExtra("faqIndex", 0);
        if (faqIndex != -1) {
            FaqItem faq = FaqManager.getInstance().items.get(faqIndex);
            faqId = faq.getId();
            faqUrl = faq.getUrl();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so its effect is in place before the layout is inflated.
        Utilities.getInstance().applyNightMode(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq_content);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // Must come first: the helpful setup keys its stored vote by faqId, and setupWebView loads
        // faqUrl.
        readIntentExtras();
        applyCustomActionBar();
        setupBackButton();
        setupConversationButton();
        setupHelpfulButtons();
        setupWebView(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (webView != null) {
            // Pairs with saveState above. This is what brings the page back after recreation,
            // because setupWebView skips loadUrl then.
            webView.restoreState(savedInstanceState);
        }
    }
}
