/*
 * Lists FAQ entries with live search and opens one on tap. loadFaqList uses FaqManager's cached
 * items when present and otherwise asks ServerApiHelper for them. onFaqInfoReceived parses the
 * JSON reply into FaqItems, replaces the cached list and refreshes the screen. The static instance
 * lets that reply reach whichever activity is alive when it arrives, and the static isFaqLoading
 * keeps a second request from starting meanwhile. Typing lowercases the text into
 * FaqManager.searchQuery, and refreshFaqList then shows either the full list or searchFaqs().
 */
package com.alvolor.helpchatter.faq;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvolor.helpchatter.ColorConfig;
import com.alvolor.helpchatter.FaqAdapter;
import com.alvolor.helpchatter.FaqItem;
import com.alvolor.helpchatter.FaqManager;
import com.alvolor.helpchatter.Helpchatter;
import com.alvolor.helpchatter.R;
import com.alvolor.helpchatter.ServerApiHelper;
import com.alvolor.helpchatter.Utilities;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaqMainActivity extends AppCompatActivity {
    /**
     * Set in onCreate and cleared in onDestroy only by its owner. Network callbacks go through it
     * rather than through the activity that started the request.
     */
    @SuppressLint("StaticFieldLeak")
    public static FaqMainActivity instance;

    /**
     * Static so the flag outlives a recreated activity while a request is still pending.
     */
    public static boolean isFaqLoading = false;
    public FaqAdapter adapter;
    public EditText searchEditText;
    public RecyclerView faqList;
    public TextView titleText;
    public FrameLayout searchLayout;
    public FrameLayout clearSearchLayout;
    public FrameLayout conversationLayout;
    public ProgressBar loadingProgress;
    public TextView noInternetText;
    /**
     * Time of the last accepted tap, for openFaq's 500 ms guard.
     */
    public long lastOpenTime = 0;

    private void onBackButtonClicked(View view) {
        // While search is open, back first closes search instead of leaving the screen.
        if (searchEditText.getVisibility() == View.VISIBLE) {
            setSearchVisible(false);
        } else {
            onBackPressed();
        }
    }

    private void onFaqInfoReceived(boolean isSuccess, String data) {
        // Cleared first so any later loadFaqList can request again, whatever the outcome.
        isFaqLoading = false;
        Helpchatter.getInstance().debugLog("getFaqInfo: isSuccess=" + isSuccess + ",data=" + data);
        if (isSuccess && (data != null)) {
            // Update the model's data first; refresh the UI only while the activity is alive.

            List<FaqItem> faqListData = new ArrayList<FaqItem>();
            try {
                JSONArray response = new JSONArray(data);
                // A parse error ends the loop but keeps the entries read before it. For example,
                // if the second of three objects lacks title, only the first is kept, and it still
                // replaces the cached list.
                for (int i = 0; i < response.length(); i++) {
                    JSONObject faqInfo = response.getJSONObject(i);
                    int faqId = faqInfo.getInt("appFaqId");
                    String faqTitle = faqInfo.getString("title");
                    FaqItem faqItem = new FaqItem(faqId, faqTitle);
                    faqListData.add(faqItem);
                }
            } catch (JSONException exception) {
                Helpchatter.getInstance().logError("FaqMainActivity.getFaqInfo: error=" + exception);
            }

            FaqManager.getInstance().items.clear();
            FaqManager.getInstance().items.addAll(faqListData);
            // The reply may arrive after this activity is gone, so the live instance, if any, is
            // refreshed instead.
            if (instance != null && !instance.isFinishing() && !instance.isDestroyed()) {
                instance.runOnUiThread(() -> {
                    instance.refreshFaqList();
                    if (instance.loadingProgress != null) {
                        instance.loadingProgress.setVisibility(View.GONE);
                        instance.noInternetText.setVisibility(View.GONE);
                    }
                });
            }
        } else if (!ServerApiHelper.getInstance().isConnected()) {
            // Only a lost connection shows the no-internet text; other failures leave the progress
            // bar as it is.
            runOnUiThread(() -> {
                if (instance != null && !instance.isFinishing() && !instance.isDestroyed()) {
                    instance.runOnUiThread(() -> {
                        instance.loadingProgress.setVisibility(View.GONE);
                        instance.noInternetText.setVisibility(View.VISIBLE);
                    });
                }
            });
        }
    }

    public final void loadFaqList() {
        // Cached items skip the request, as when the screen reopens after a successful load.
        if (!FaqManager.getInstance().items.isEmpty()) {
            if (loadingProgress != null) {
                loadingProgress.setVisibility(View.GONE);
                noInternetText.setVisibility(View.GONE);
            }

            refreshFaqList();
            return;
        }

        // A request is already pending, and its reply will update whichever instance is then live.
        if (isFaqLoading)
            return;

        isFaqLoading = true;
        ServerApiHelper.getInstance().getFaqInfo((success, data) -> onFaqInfoReceived(success, data));
    }

    private boolean onSearchTouch(ImageButton searchIcon, View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            searchIcon.clearColorFilter();
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            searchIcon.setColorFilter(getResources().getColor(R.color.colorGrayContentText));
        }
        // Returning false lets the click listener still receive the tap; the tint lasts only while
        // the finger is down.
        return false;
    }

    private void onClearSearchLayoutClicked(View view) {
        searchEditText.setText("");
    }

    private void onClearSearchButtonClicked(View view) {
        searchEditText.setText("");
    }

    private void onSearchLayoutClicked(View view) {
        setSearchVisible(true);
    }

    private void registerActivity(){
        Utilities.getInstance().hideKeyboard(this);
    }

    private void openFaq(int position) {
        long now = System.currentTimeMillis();
        // Two taps within 500 ms open one entry. Taps at 1000 and 1300 open once, and a third at
        // 1600 opens again, since only accepted taps update lastOpenTime.
        if (now - lastOpenTime < 500) {
            // Ignore double-tap
            return;
        }
        lastOpenTime = now;

        // Negative positions and items that indexOf cannot find both become -1, which
        // FaqContentActivity treats as no entry to look up.
        Utilities.getInstance().hideKeyboard(this);
        // The position is in the shown list, which a search reorders; the content screen reads
        // FaqManager's list.
        Helpchatter.openFaqContent(position >= 0 ? FaqManager.getInstance().items.indexOf(adapter.items.get(position)) : -1);
    }

    public final void setupAdapter() {
        adapter.setListener(position -> openFaq(position));
        // Touching the list hides the keyboard through registerActivity.
        Utilities.getInstance().setOnTouchTapListener(faqList, () -> registerActivity());
    }

    public final void setSearchVisible(boolean isVisible) {
        titleText.setVisibility(isVisible ? View.GONE : View.VISIBLE);
        searchLayout.setVisibility(isVisible ? View.GONE : View.VISIBLE);
        conversationLayout.setVisibility(isVisible ? View.GONE : View.VISIBLE);
        searchEditText.setVisibility(isVisible ? View.VISIBLE : View.GONE);

        // Focus on edittext
        if (isVisible) {
            searchEditText.requestFocus();
            Utilities.getInstance().toggleKeyboard(this);
        } else {
            // setText fires the search watcher, which resets the query and refreshes. The query is
            // also cleared directly, so it ends empty either way.
            searchEditText.setText("");
            FaqManager.getInstance().searchQuery = "";
            searchEditText.clearFocus();
            Utilities.getInstance().hideKeyboard(this);
            runOnUiThread(() -> adapter.notifyDataSetChanged());
        }
    }

    public final void restoreSearchState(Bundle savedInstanceState) {
        if (savedInstanceState == null)
            return;

        boolean isSearchUiVisible = savedInstanceState.getBoolean("hc_key_is_search_ui_visible", false);
        if (!isSearchUiVisible)
            return;

        setSearchVisible(true);
        String searchText = savedInstanceState.getString("hc_key_search_text", "");
        // Setting only differing text avoids a redundant watcher run. When text is set, the
        // watcher copies it into the search query and refreshes the list.
        if (!searchText.equals(searchEditText.getText().toString())) {
            searchEditText.setText(searchText);
        }

        // Move to last
        searchEditText.setSelection(searchEditText.getText().length());
    }

    public final void refreshFaqList() {
        String searchQuery = FaqManager.getInstance().searchQuery;
        if (searchQuery.isEmpty()) {
            adapter.setItems(FaqManager.getInstance().items);
        } else {
            adapter.setItems(FaqManager.getInstance().searchFaqs());
        }

        runOnUiThread(() -> adapter.notifyDataSetChanged());

        // The clear button shows only while a query is active.
        if(!searchQuery.isEmpty()) {
            clearSearchLayout.setVisibility(View.VISIBLE);
        } else {
            clearSearchLayout.setVisibility(View.GONE);
        }
    }

    private void onBackLayoutClicked(View view) {
        if (searchEditText.getVisibility() == View.VISIBLE) {
            setSearchVisible(false);
        } else {
            onBackPressed();
        }
    }

    public final void setupBackButtons() {
        // Both the button and its surrounding layout are clickable and behave the same.
        ImageButton backButton = (ImageButton) findViewById(R.id.button_faq_back);
        backButton.setOnClickListener(view -> onBackButtonClicked(view));

        FrameLayout backLayout = (FrameLayout) findViewById(R.id.layout_faq_back);
        backLayout.setOnClickListener(view -> onBackLayoutClicked(view));
    }

    @SuppressLint("ClickableViewAccessibility")
    public final void setupSearchToggle() {
        FrameLayout searchLayout = (FrameLayout) findViewById(R.id.layout_search_faq);
        searchLayout.setOnClickListener(v -> onSearchLayoutClicked(v));

        ImageButton searchButton = (ImageButton) findViewById(R.id.button_search_faq);
        // The touch listener only tints the icon; clicks still reach the layout listener above.
        searchLayout.setOnTouchListener((v, event) -> onSearchTouch(searchButton, v, event));
    }

    public final void setupConversationButton() {
        conversationLayout.setOnClickListener(view -> Helpchatter.openConversation());
    }

    public final void setupClearSearchButtons() {
        View clearSearchButton = findViewById(R.id.button_clear_search);
        clearSearchButton.setOnClickListener(view -> onClearSearchButtonClicked(view));

        clearSearchLayout.setOnClickListener(view -> onClearSearchLayoutClicked(view));
    }

    public final void setupSearchWatcher() {
        searchEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                try {
                    // The stored query is the lowercased text. An unchanged query returns early,
                    // which also absorbs the watcher run caused by setSearchVisible's own setText.
                    String str = Editable.Factory.getInstance().newEditable(s).toString().toLowerCase();
                    if (str.equals(FaqManager.getInstance().searchQuery))
                        return;
                    FaqManager.getInstance().searchQuery = str;
                    refreshFaqList();
                } catch (Exception ex) {
                    // Errors are logged and not rethrown, so a failed refresh leaves the edited
                    // text itself in place.
                    Helpchatter.getInstance().logError("FaqMainActivity.afterTextChanged: error=" + ex);
                }
            }
        });
    }

    public final void applyCustomActionBar() {
        ColorConfig colorConfig = Helpchatter.getInstance().getCustomActionBarInfo();
        if (colorConfig != null) {
            LinearLayout linearActionBar = (LinearLayout)findViewById(R.id.layout_action_bar);
            linearActionBar.setBackgroundColor(colorConfig.color);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before anything else, so a reply arriving during setup finds this activity.
        instance = this;
        Utilities.getInstance().applyNightMode(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq_main);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        faqList = findViewById(R.id.recycler_faq_list);
        adapter = new FaqAdapter(this);
        // Starts with the cached items, so a recreated screen shows them before loadFaqList runs.
        adapter.setItems(FaqManager.getInstance().items);
        faqList.setAdapter(adapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        faqList.setLayoutManager(layoutManager);

        // Add divider line
        DividerItemDecoration itemDecoration = new DividerItemDecoration(faqList.getContext(), layoutManager.getOrientation());
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.recycler_view_divider);
        if (drawable != null) {
            itemDecoration.setDrawable(drawable);
        }

        faqList.addItemDecoration(itemDecoration);

        titleText = (TextView) findViewById(R.id.text_title);
        searchLayout = (FrameLayout) findViewById(R.id.layout_search_faq);
        conversationLayout = (FrameLayout) findViewById(R.id.layout_conversation);
        searchEditText = (EditText) findViewById(R.id.edittext_search);
        clearSearchLayout = (FrameLayout) findViewById(R.id.layout_clear_search);
        loadingProgress = (ProgressBar) findViewById(R.id.progressBar_loading);
        // Visible until loadFaqList finds cached items or a reply arrives.
        loadingProgress.setVisibility(View.VISIBLE);
        noInternetText = (TextView) findViewById(R.id.textView_no_internet);

        applyCustomActionBar();
        setupBackButtons();
        setupSearchToggle();
        setupConversationButton();
        setupClearSearchButtons();
        setupAdapter();
        setupSearchWatcher();
        // Runs after setupSearchWatcher so restored text passes through the watcher into the
        // query. It runs before loadFaqList so the first refresh applies that query.
        restoreSearchState(savedInstanceState);
        loadFaqList();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A search that was open when the screen was left gets its focus and keyboard back.
        if (searchEditText != null && searchEditText.getVisibility() == View.VISIBLE) {
            searchEditText.requestFocus();
            Utilities.getInstance().toggleKeyboard(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Utilities.getInstance().hideKeyboard(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loadingProgress != null) {
            loadingProgress.setVisibility(View.GONE);
            noInternetText.setVisibility(View.GONE);
        }

        // Clears only its own reference, keeping a newer activity's if one has already replaced
        // it.
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Null checks cover a save before the views were looked up; the keys match
        // restoreSearchState.
        boolean isSearchUiVisible = (searchEditText != null) && (searchEditText.getVisibility() == View.VISIBLE);
        outState.putBoolean("hc_key_is_search_ui_visible", isSearchUiVisible);
        String searchText = (searchEditText != null) ? searchEditText.getText().toString() : "";
        outState.putString("hc_key_search_text", searchText);
    }
}
