/*
 * Runs the chat screen: it gates start-up on valid initialisation data, builds the message list
 * and chat box, and then drives a connect, fetch and resend sequence against the server and socket
 * helpers. Start-up logs metadata and retries every five seconds until that succeeds. It then
 * registers socket listeners, and on connect fetches app info, downloads new messages one at a
 * time, shows them and resends pending messages. Socket and network callbacks arrive off the UI
 * thread and are posted back with runOnUiThread. The fields sendingAttachment, pickingFile,
 * attachmentMessage and typingTimer are shared between the pickers, the send paths, the typing
 * animation and the lifecycle methods.
 */
package com.alvolor.helpchatter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alvolor.helpchatter.shake.ShakeHelper;

import io.socket.emitter.Emitter;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HelpchatterActivity extends AppCompatActivity {
    /***************
     * Variables
     ***************/
    // RecyclerView
    public RecyclerView recyclerView;
    /**
     * Stacks from the end so the newest messages sit at the bottom; onItemsInserted also uses it
     * to read and restore the scroll position.
     */
    public LinearLayoutManager layoutManager;
    /**
     * Is built over MessageManager's shared message list, so every change to that list must be
     * followed by a notify call on this adapter from the UI thread.
     */
    public MessageListAdapter adapter;

    // Chatbox
    public EditText chatInput;
    /**
     * Is only tinted and given a new icon here; clicks are handled by the surrounding send layout.
     */
    public ImageButton sendButton;
    /**
     * Mirrors MessageManager.needsRating() as of the last updateChatboxVisibility call; comparing
     * the old and new values tells that method whether the chat just closed or reopened.
     */
    public boolean chatClosed;

    // Typing
    public TextView typingText;
    /**
     * Is non-null only while the typing animation runs; the show and hide paths check it to decide
     * whether the indicator is active.
     */
    public Timer typingTimer;
    /**
     * Counts 200 ms ticks since the last typing event; a new event resets it to 0, and at 50
     * ticks, about ten seconds, the indicator hides.
     */
    public int typingTickCount;
    /**
     * Cycles 0, 1, 2 to choose how many dots follow the typing text.
     */
    public int typingFrame;

    // Loading
    public ProgressBar loadingProgressBar;
    /**
     * Is shown in place of the spinner when the connection check or the retry timeout finds no
     * connection.
     */
    public TextView noInternetText;

    // Refresh
    public SwipeRefreshLayout swipeContainer;

    // Socket Io
    public boolean socketConnected;

    // Pending delayed handlers
    public List<Handler> pendingHandlers = new ArrayList<>();

    // Current Activity
    public static Activity currentActivity = null;

    // File
    public boolean pickingFile;
    /**
     * Is true while a photo or video send is in progress; it blocks both pickers, is reported to
     * the upload progress callback, and is cleared when a send completes or an attachment message
     * is removed.
     */
    public boolean sendingAttachment;
    /**
     * Holds the message created for the latest attachment send until its success response arrives;
     * setAppActive removes it if the app goes away or returns while it is still set.
     */
    public Message attachmentMessage;
    /**
     * Is set before launching something whose result should not count as leaving the app; the next
     * pause consumes it and skips the background handling.
     */
    public boolean skipNextResume;
    /**
     * Keeps the shown toast so that a new one, a pause or a destroy can cancel it.
     */
    public Toast toast;
    /**
     * Holds the time in milliseconds of the last one-file warning, used to throttle repeats.
     */
    public long lastToastTime;

    /***************
     * Static Function
     ***************/
    public static Activity getCurrentActivity() {
        // Returns the activity set in onCreate, or null after onDestroy or before any instance was
        // created.
        return currentActivity;
    }

    /**
     * Marks the current chat as active again, but only when the stored activity is a live
     * HelpchatterActivity; otherwise it does nothing.
     */
    public static void resumeChatStatic() {
        Activity activity = currentActivity;
        if (activity instanceof HelpchatterActivity) {
            ((HelpchatterActivity) activity).setAppActive(true);
        }
    }

    /***************
     * Override Method
     ***************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and before any layout is inflated, so the chosen night mode
        // applies to this screen's views.
        Utilities.getInstance().applyNightMode(this);

        super.onCreate(savedInstanceState);
        // Is set before handleIntent, so the static reference exists even when that call finishes
        // the activity straight away.
        currentActivity = this;

        // When this returns false the activity has already been finished and no view is inflated,
        // which is why onDestroy checks loadingProgressBar for null.
        if (!handleIntent(getIntent())) {
            return;
        }

        setContentView(R.layout.activity_message_list);

        if ((getSupportActionBar()) != null) {
            (getSupportActionBar()).hide();
        }

        // Loading
        loadingProgressBar = (ProgressBar) findViewById(R.id.progressBar_loading);
        loadingProgressBar.setVisibility(View.VISIBLE);
        noInternetText = (TextView) findViewById(R.id.textView_no_internet);

        // ImageCache
        ImageCache.getInstance().initCache();

        // SwipeRefreshLayout
        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipe_container);

        // RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view_message_list);

        // Passes the manager's own list rather than a copy, so the adapter sees manager inserts
        // and removals once it is notified.
        adapter = new MessageListAdapter(this, this, MessageManager.getInstance().messages);
        recyclerView.setAdapter(adapter);

        layoutManager = new LinearLayoutManager(this);
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);

        // Chat Input
        chatInput = (EditText) findViewById(R.id.edittext_chatbox);
        sendButton = (ImageButton) findViewById(R.id.button_chatbox_send);

        // Typing Text
        typingText = (TextView) findViewById(R.id.textView_typing);

        // These setup calls come after all findViewById lookups, since they use the fields
        // assigned above.
        setupActionBar();
        setupRecyclerView();
        setupChatInput();
        setupSendButton();
        setupPhotoButton();
        setupVideoButton();
        setupBackButton();
        setupSettingsButton();

        // Messages
        MessageManager.getInstance().loadMessages();
        // Runs after loadMessages so that the refresh gesture's enabled state reflects the unsent
        // count just loaded.
        setupRefresh();

        // Log
        startConnectionRetry();
    }

    @Override
    public void onDestroy() {
        // Released before the other cleanup, while the activity can still be referenced.
        SettingsHelper.release();
        super.onDestroy();

        if (this.toast != null) {
            this.toast.cancel();
            this.toast = null;
        }

        // Disconnecting here stops socket callbacks from reaching listeners that belong to a
        // destroyed activity.
        SocketIoHelper.getInstance().disconnect();

        ImageCache.getInstance().clear();

        // Cancelling the timer stops ticks that would otherwise keep posting typing text to views
        // of this activity.
        if (typingTimer != null) {
            typingTimer.cancel();
            typingTimer = null;
        }

        // The check covers the case where handleIntent finished the activity before any view was
        // set up.
        if (loadingProgressBar != null) {
            loadingProgressBar.setVisibility(View.GONE);
            noInternetText.setVisibility(View.GONE);
        }

        // Drops the delayed scroll and reconnect runnables so none of them runs after destroy.
        for (Handler handler : this.pendingHandlers) {
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
        }
        this.pendingHandlers.clear();

        // Cleared so that the static helpers and foreground checks no longer reach this instance.
        currentActivity = null;

        this.pickingFile = false;
        this.sendingAttachment = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.toast != null) {
            this.toast.cancel();
            this.toast = null;
        }
        // Every pause goes through setAppActive(false), which may skip its work if skipNextResume
        // was set.
        setAppActive(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-reads the rating state, since the chat may have closed or reopened while the screen
        // was away.
        updateChatboxVisibility();

        SocketIoHelper.getInstance().sendBackgroundState(false);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent means later getIntent calls see the new click data.
        setIntent(intent);

        handleIntent(intent);
    }

    /**
     * Returns true when the activity may continue. With a "hcClick" bundle, initialisation from
     * that bundle must succeed and the push open is then reported; a missing or rejected bundle
     * finishes the activity. Without the extra, the SDK must already be initialised, or the
     * activity finishes.
     */
    public final boolean handleIntent(Intent intent) {
        if (intent != null && intent.hasExtra("hcClick")) {
            Bundle pendingInitData = intent.getBundleExtra("hcClick");
            if (pendingInitData == null || !Helpchatter.getInstance().initWithClickData(this, pendingInitData)) {
                this.finish();
                return false;
            }
            // Report the push open
            ServerApiHelper.getInstance().openPush();
        } else if (!Helpchatter.getInstance().isInit()) {
            this.finish();
            return false;
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes 11 and 21 are the ones pickPhoto and pickVideo pass to
        // startActivityForResult; any other code is ignored.
        switch (requestCode) {
            case 11:
                onPhotoPicked(resultCode, data);
                break;
            case 21:
                onVideoPicked(resultCode, data);
                break;
        }
    }

    /***************
     * Private Method
     ***************/
    public final void setupActionBar() {
        // Null means no custom bar is configured, so the layout defaults stay as they are.
        ColorConfig info = Helpchatter.getInstance().getCustomActionBarInfo();
        if (info == null) {
            // no info is defined, do nothing here
            return;
        }

        // Title first
        String key = info.key;
        // An empty key keeps the layout's default title.
        if (!key.isEmpty()) {
            TextView titleText = (TextView) findViewById(R.id.textView_conversion_title);
            titleText.setText(key);
        }

        int color = info.color;
        // -1 marks an unset colour, so the layout's background is kept.
        if (color != -1) {
            LinearLayout actionBar = (LinearLayout) findViewById(R.id.layout_action_bar);
            actionBar.setBackgroundColor(color);
        }

        // Header icon
        RelativeLayout headerLayout = (RelativeLayout) findViewById(R.id.layout_header_icon);
        // The header icon is shown only when a drawable resource is resolved; -1 hides the whole
        // header layout.
        int colorIndex = info.resolveColor();
        int visibility = View.GONE;
        if (colorIndex != -1) {
            visibility = View.VISIBLE;

            ImageView headerIcon = (ImageView) findViewById(R.id.header_icon);
            headerIcon.setBackgroundResource(colorIndex);
        }

        headerLayout.setVisibility(visibility);
    }

    public final void setupRecyclerView() {
        // Touch to dismiss keyboard
        Utilities.getInstance().setOnTouchTapListener(this.recyclerView, () -> hideKeyboard());

        // Load cached messages when scrolled to the top
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // Fires only once scrolling has stopped at the very top, so each fling to the top
                // triggers at most one load of cached messages.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && !recyclerView.canScrollVertically(-1)) {
                    loadCachedMessages();
                }
            }
        });
    }

    public final void setupRefresh() {
        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadOlderMessages();
            }
        });

        // Pull-to-refresh stays disabled while unsent messages exist; onItemsInserted enables it
        // once the unsent count reaches zero.
        swipeContainer.setEnabled(MessageManager.getInstance().getUnsentCount() == 0);
    }

    public final void setupChatInput() {
        chatInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Fires on every edit, including the programmatic setText below; the helper
                // throttles how often typing is reported.
                SocketIoHelper.getInstance().sendTypingThrottled();
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The loop removes one character from the end at a time until the SQL-escaped
                // form, which adds surrounding quotes and doubles each apostrophe, is at most 365
                // characters. For example, 363 plain characters escape to 365 and are kept, while
                // 364 escape to 366 and lose one. The original editable is then cut to the trimmed
                // length.
                try {
                    // Limit the escaped text to 365 characters
                    Editable newEdit = Editable.Factory.getInstance().newEditable(editable);
                    String sql = DatabaseUtils.sqlEscapeString(newEdit.toString());
                    int length = sql.length();
                    int startIndex = newEdit.length();
                    int endIndex = startIndex;
                    // Works on a copy so the trimming steps do not fire the watcher again; only
                    // the single delete on the real editable below does.
                    while (length > 365) {
                        endIndex -= 1;
                        newEdit = newEdit.delete(endIndex, startIndex);

                        sql = DatabaseUtils.sqlEscapeString(newEdit.toString());
                        length = sql.length();
                        startIndex = newEdit.length();
                        endIndex = startIndex;
                    }
                    endIndex = newEdit.length();
                    // This delete re-enters afterTextChanged, but the text now fits, so the second
                    // pass only re-tints the button.
                    editable.delete(endIndex, editable.length());

                    // Enable/Disable send button
                    if (editable.length() > 0 && !editable.toString().trim().isEmpty()) {
                        Utilities.getInstance().tintButton(sendButton, R.color.colorSendButtonHighlight);
                    } else {
                        Utilities.getInstance().tintButton(sendButton, R.color.colorSendButton);
                    }
                } catch (Exception e) {
                    Helpchatter.getInstance().logError("HelpchatterActivity.afterTextChanged: error=" + e);
                }
            }
        });
        chatInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Gaining focus scrolls to the bottom so the newest messages stay visible above
                // the keyboard.
                if (b) scrollToBottom();
            }
        });
        // A stored draft is restored once and then cleared, so it is not applied again on a later
        // creation.
        String chatText = Helpchatter.getInstance().getChatInputText();
        if (!chatText.isEmpty()) {
            chatInput.setText(chatText);
            Helpchatter.setChatInputText("");
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    public final void setupSendButton() {
        FrameLayout sendLayout = (FrameLayout) findViewById(R.id.layout_chatbox_send);
        sendLayout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The input is cleared before the emptiness check, so whitespace-only text
                        // is discarded without sending.
                        String message = chatInput.getText().toString();
                        chatInput.getText().clear();

                        // Nothing to send
                        if (message.isEmpty() || message.trim().isEmpty()) return;

                        // Send the message
                        sendMessage(message, null, null);
                    }
                });

        // Swap the send icon on touch
        sendLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Nothing written
                String message = chatInput.getText().toString();
                // With nothing to send, the icon is left unchanged; the touch is still passed on
                // to the click handler.
                if (message.isEmpty() || message.trim().isEmpty()) {
                    return false;
                }

                // Highlight while pressed
                int action = motionEvent.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    sendButton.setImageResource(R.drawable.icon_send);
                } else if (action == MotionEvent.ACTION_UP) {
                    sendButton.setImageResource(R.drawable.icon_send_n);
                } else {
                    return false;
                }
                // Always returns false so the layout's click listener still receives the tap.
                return false;
            }
        });
    }

    public final void setupPhotoButton() {
        FrameLayout photoLayout = (FrameLayout) findViewById(R.id.layout_chatbox_photo);
        boolean showPhotoButton = Helpchatter.getInstance().canSendingImage();
        int visibility = showPhotoButton ? View.VISIBLE : View.GONE;
        photoLayout.setVisibility(visibility);
        if (showPhotoButton) {
            ImageButton photoButton = (ImageButton) findViewById(R.id.button_chatbox_photo);
            photoButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            pickPhoto();
                        }
                    });
        }
    }

    public final void setupVideoButton() {
        FrameLayout videoLayout = (FrameLayout) findViewById(R.id.layout_chatbox_video);
        boolean showVideoButton = Helpchatter.getInstance().canSendingVideo();
        videoLayout.setVisibility(showVideoButton ? View.VISIBLE : View.GONE);
        if (showVideoButton) {
            ImageButton videoButton = (ImageButton) findViewById(R.id.button_chatbox_video);
            videoButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            pickVideo();
                        }
                    });
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    public final void setupBackButton() {
        FrameLayout backLayout = (FrameLayout) findViewById(R.id.layout_chat_back);
        backLayout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Save data
                        MessageManager.getInstance().persistAll();
                        HelpchatterActivity.this.onBackPressed();
                    }
                }
        );
    }

    @SuppressLint("ClickableViewAccessibility")
    public final void setupSettingsButton() {
        FrameLayout settingLayout = (FrameLayout) findViewById(R.id.layout_chat_setting);
        // When feedback is disabled, the settings entry is hidden and no listeners are attached.
        if (!ShakeHelper.getInstance().isFeedbackEnabled()) {
            settingLayout.setVisibility(View.GONE);
            return;
        }

        settingLayout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SettingsHelper.openSettings(HelpchatterActivity.this);
                    }
                }
        );

        // Tint the button while pressed
        ImageButton attachButton = (ImageButton) findViewById(R.id.button_chat_setting);
        settingLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning false below leaves the click to the click listener; this handler only
                // tints the icon while it is held down.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    attachButton.clearColorFilter();
                } else if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    attachButton.setColorFilter(getResources().getColor(R.color.colorGrayContentText));
                }
                return false;
            }
        });
    }

    private void hideKeyboard() {
        Utilities.getInstance().hideKeyboard(HelpchatterActivity.this);
        chatInput.clearFocus();
    }

    /**
     * Compares the previous and new closed state so that the typing indicator is hidden only on
     * the open-to-closed change, and the list is refreshed only on the closed-to-open change.
     */
    public final void updateChatboxVisibility() {
        // Check if closed
        boolean isClosed = this.chatClosed;
        this.chatClosed = MessageManager.getInstance().needsRating();

        LinearLayout chatBox = (LinearLayout) findViewById(R.id.layout_chatbox);
        chatBox.setVisibility(this.chatClosed ? View.GONE : View.VISIBLE);

        // Hide typing indicator if closing
        if (!isClosed && this.chatClosed && this.typingTimer != null) {
            // Only hides when a typing animation is running, so closing an idle chat posts
            // nothing.
            hideTypingIndicatorLater();
        }

        // Refresh and scroll to bottom only when the chatbox reopens
        if (isClosed && !this.chatClosed) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    HelpchatterActivity.this.scrollToBottomAndRefresh();
                }
            });
        }
    }

    public final void scrollToTop() {
        this.recyclerView.scrollToPosition(0);
    }

    public final void scrollToBottom() {
        // Uses the manager's count minus one; with an empty list this asks for position -1.
        this.recyclerView.scrollToPosition(MessageManager.getInstance().getMessageCount() - 1);
    }

    /**
     * Waits 100 ms, presumably for the layout to settle after a notify. The handler is tracked in
     * pendingHandlers so onDestroy can cancel it, and it removes itself once it runs.
     */
    public final void scheduleScrollToBottom() {
        final Handler handle = new Handler();
        handle.postDelayed(new Runnable() {
            @Override
            public void run() {
                pendingHandlers.remove(handle);
                scrollToBottom();
            }
        }, 100);
        pendingHandlers.add(handle);
    }

    /**
     * Sends the screenshot captured by a shake, if there is one; otherwise loads more cached messages.
     */
    public final void sendShakeScreenshot() {
        // The bitmap is turned into an upload and then recycled, so the same shake screenshot is
        // sent at most once.
        if (ShakeHelper.cachedBitmap != null) {
            Helpchatter.getInstance().debugLog("sendShakeScreenshotMessage");
            MediaUpload upload = MediaUpload.fromBitmap(ShakeHelper.cachedBitmap);
            ShakeHelper.recycleCachedBitmap();

            // Set before sending so that the pickers are blocked and the progress callback reports
            // until the send completes.
            this.sendingAttachment = true;
            sendMessage("(photo)", upload, new CompletionCallback() {
                @Override
                public void onComplete() {
                    resetAndCheckScroll();
                }
            });
            return;
        }
        // Without a screenshot, this is the step that ends the resend chain started in
        // onInitialLoadDone.
        loadMoreIfNeeded();
    }

    // Load cached messages when the list cannot scroll
    public final void loadMoreIfNeeded() {
        // Loads cached messages only when the list can scroll neither up nor down, meaning every
        // item already fits on screen and the top-of-list scroll trigger can never fire.
        if (!recyclerView.canScrollVertically(-1) && !recyclerView.canScrollVertically(1)) {
            loadCachedMessages();
        }
    }

    public final void showTypingText(final String text) {
        // Posts only while the typing timer exists, so late ticks after a hide do nothing.
        if (typingTimer == null) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showTypingHtml(text);
            }
        });
    }

    public final void hideTypingIndicatorLater() {
        if (typingTimer == null) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideTypingIndicator();
            }
        });
    }

    private void stopRefreshing() {
        swipeContainer.setRefreshing(false);
    }

    /**
     * Adds the message locally first, so it shows straight away with the current time, then sends
     * it over the socket. Progress updates go to the adapter, and the acknowledgement runs
     * onSendSuccess, then the caller's callback, then closes the upload. A null photoUpload sends
     * plain text and leaves attachmentMessage unchanged.
     */
    public final void sendMessage(String message, final MediaUpload photoUpload, final CompletionCallback callback) {
        MessageManager messageManager = MessageManager.getInstance();
        // The local timestamp is a placeholder that onSendSuccess replaces with the server's
        // "timestamp".
        final Message msg = messageManager.addClientMessage(System.currentTimeMillis(), message, photoUpload);
        saveAttachmentMessage(photoUpload, msg);

        SocketIoHelper.getInstance().sendRequest(msg, new UploadProgressCallback() {
            @Override
            public void onResult(String progressMsg, UploadStage uploadStage) {
                msg.setProgressText(progressMsg);
                adapter.postMessageState(msg, uploadStage);
            }

            @Override
            public boolean isEnabled() {
                // Reports the current flag value each time it is asked, so clearing
                // sendingAttachment elsewhere is seen by the progress reporting.
                return sendingAttachment;
            }
        }, args -> {
            // The acknowledgement's first argument is taken as the server's JSON reply.
            onSendSuccess(msg, (JSONObject) args[0]);

            if (callback != null) {
                callback.onComplete();
            }

            // Closed only after the success handling and callback have run, and only when an
            // upload was given.
            if (photoUpload != null) {
                photoUpload.close();
            }
        });

        // Scroll to bottom
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                scrollToBottom();
            }
        });
    }

    /**
     * Copies the server timestamp and an optional "video" path into the message, with an empty
     * path when the key is absent, then marks it completed and drops it as the pending attachment.
     * If "timestamp" is missing, the error is logged and the message keeps its local state.
     */
    public final void onSendSuccess(Message msg, JSONObject data) {
        MessageManager messageManager = MessageManager.getInstance();
        try {
            long time = data.getLong("timestamp");
            String photoPath = "";
            if (data.has("video")) {
                photoPath = data.getString("video");
            }
            messageManager.updateMessage(msg, time, photoPath);

            adapter.postMessageState(msg, UploadStage.COMPLETED);
            removeAttachmentMessage(msg);
        } catch (JSONException e) {
            Helpchatter.getInstance().logError("HelpchatterActivity.onEndSendMessage: error=" + e);
        }
    }

    /**
     * Sends pending messages one after another: each successful acknowledgement calls this method
     * again for the next one. When none is left, it clears the busy flag, refreshes the list and
     * moves on to the shake screenshot. A reply without a timestamp stops the chain and clears
     * sendingAttachment.
     */
    public final void resendFailedMessage() {
        MessageManager messageManager = MessageManager.getInstance();
        final Message message = messageManager.getFirstPendingMessage();
        if (message != null) {
            // Attachment resends set the busy flag so the pickers stay blocked while they upload.
            if (message.isPhotoUpload() || message.isVideoUpload()) {
                this.sendingAttachment = true;
            }

            Helpchatter.getInstance().debugLog("resendFailedMessage");

            // Send
            SocketIoHelper.getInstance().sendRequest(message, new UploadProgressCallback() {
                @Override
                public void onResult(String progressMsg, UploadStage uploadStage) {
                    message.setProgressText(progressMsg);
                    adapter.postMessageState(message, uploadStage);
                }

                @Override
                public boolean isEnabled() {
                    return sendingAttachment;
                }
            }, args -> {
                if (updateResentMessage(message, (JSONObject) args[0])) {
                    resendFailedMessage();
                } else {
                    sendingAttachment = false;
                }
            });
        } else {
            // All messages are sent
            this.sendingAttachment = false;

            // Posted to the UI thread because this branch can be reached from a socket
            // acknowledgement thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    HelpchatterActivity.this.refreshAndScrollToBottom();
                }
            });

            sendShakeScreenshot();
        }
    }

    /**
     * Returns false when the reply has no readable "timestamp"; the caller uses that result to
     * stop the resend chain.
     */
    public final boolean updateResentMessage(Message message, JSONObject data) {
        MessageManager messageManager = MessageManager.getInstance();
        try {
            long time = data.getLong("timestamp");
            messageManager.updateMessageTime(message, time);
        } catch (JSONException e) {
            Helpchatter.getInstance().logError("HelpchatterActivity.onResendMessage: error=" + e);
            return false;
        }
        return true;
    }

    public final void loadCachedMessages() {
        MessageManager messageManager = MessageManager.getInstance();
        // With nothing unsent there is nothing to load, and the current scroll position is left
        // alone.
        int unsentCount = messageManager.getUnsentCount();
        if (unsentCount == 0) {
            return;
        }

        final int currentTopIndex = this.layoutManager.findFirstVisibleItemPosition();
        // Loads at most 10 per call; for example, 25 unsent loads 10 now and 15 on later triggers.
        final int loadCount = Math.min(unsentCount, 10);
        // The first visible position is captured before the load so that onItemsInserted can
        // restore the view afterwards.
        messageManager.sendNextUnsent(loadCount, () -> updateListAfterLoad(messageManager, currentTopIndex, loadCount));
    }

    private void updateListAfterLoad(final MessageManager messageManager, final int currentTopIndex, final int loadCount) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onItemsInserted(messageManager, currentTopIndex, loadCount);
            }
        });
    }

    public final void loadOlderMessages() {
        MessageManager messageManager = MessageManager.getInstance();
        // An empty list has no oldest timestamp to query from, and unsent messages block history
        // loading, so both cases just stop the spinner.
        if (messageManager.getMessageCount() == 0 || messageManager.getUnsentCount() > 0) {
            this.stopRefreshing();
            return;
        }

        // The first list entry is treated as the oldest, so the request asks for messages before
        // it.
        long oldestTime = messageManager.messages.get(0).getTimestamp();
        ServerApiHelper.getInstance().getOldMessages(oldestTime, (isSuccess, data) -> {
            try {
                Helpchatter.getInstance().debugLog("downloadOldMessages: isSuccess=" + isSuccess + ",data=" + data);
                // An empty or failed reply only stops the spinner; a reply that is not a JSON
                // array is logged and handled by onOldMessagesError.
                if (isSuccess && data != null && !data.isEmpty()) {
                    final JSONArray historyArray = new JSONArray(data);
                    // Insertion starts at the last index and walks down to 0.
                    insertMessage(historyArray, historyArray.length() - 1, new CompletionCallback() {
                        @Override
                        public void onComplete() {
                            scheduleOldMessagesUpdate();
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            stopRefreshing();
                        }
                    });
                }
            } catch (JSONException e) {
                Helpchatter.getInstance().logError("HelpchatterActivity.downloadOldMessages: error=" + e);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onOldMessagesError();
                    }
                });
            }
        });
    }

    /**
     * Inserts one history entry and, in the manager's callback, moves to the previous index, so
     * the entries are inserted one at a time from the end to the start. For a three-entry array
     * the positions are 2, 1 and 0, then -1 calls endCallback. A JSON error ends the walk early
     * but still calls endCallback, so the spinner stops.
     */
    public final void insertMessage(final JSONArray historyArray, final int position, final CompletionCallback endCallback) {
        try {
            if (position >= 0) {
                JSONObject messageObject = historyArray.getJSONObject(position);
                MessageManager messageManager = MessageManager.getInstance();
                messageManager.insertMessage(messageObject, () -> insertPreviousMessage(historyArray, position, endCallback));
            } else {
                endCallback.onComplete();
            }
        } catch (JSONException e) {
            Helpchatter.getInstance().logError("HelpchatterActivity.onInsertMessage: error=" + e);
            endCallback.onComplete();
        }
    }

    /**
     * Only decrements the index; the recursion continues through insertMessage.
     */
    private void insertPreviousMessage(final JSONArray historyArray, final int lastIndex, final CompletionCallback endCallback) {
        final int newIndex = lastIndex - 1;
        insertMessage(historyArray, newIndex, endCallback);
    }

    private void scheduleOldMessagesUpdate() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onOldMessagesInserted();
            }
        });
    }

    private void refreshAndScrollToBottom() {
        this.adapter.notifyDataSetChanged();
        this.scrollToBottom();
    }

    private void resetAndCheckScroll() {
        this.sendingAttachment = false;
        this.loadMoreIfNeeded();
    }

    private void scrollToBottomAndRefresh() {
       this.adapter.notifyDataSetChanged();
       this.scrollToBottom();
    }

    /**
     * Runs once the downloaded batch is in the manager: it shows the list, hides both loading
     * views and then starts the resend chain.
     */
    private void onInitialLoadDone() {
        this.adapter.notifyDataSetChanged();
        scrollToBottom();

        if (this.loadingProgressBar != null) {
            this.loadingProgressBar.setVisibility(View.GONE);
            this.noInternetText.setVisibility(View.GONE);
        }

        resendFailedMessage();
    }

    private void showNoInternet() {
        this.loadingProgressBar.setVisibility(View.GONE);
        this.noInternetText.setVisibility(View.VISIBLE);
    }

    private void showLoading() {
        if (this.loadingProgressBar != null) {
            this.loadingProgressBar.setVisibility(View.VISIBLE);
        }
    }

    private void onOldMessagesInserted() {
        this.adapter.notifyDataSetChanged();
        this.scrollToTop();

        this.stopRefreshing();
    }

    private void onOldMessagesError() {
        this.stopRefreshing();
    }

    /**
     * On resume, a leftover attachment message is removed. On pause, a set skipNextResume flag is
     * consumed and the method returns early, keeping the attachment message and skipping the rest;
     * otherwise the attachment message is removed. Every path that gets past those checks sends a
     * background state of true and persists all messages.
     */
    public final void setAppActive(boolean isActive) {
        if (isActive) {
            if (this.attachmentMessage != null) {
                removeMessageLater(this.attachmentMessage);
            }
        } else {
            // Reads and clears the flag in one step so it affects only this one pause.
            boolean waitingForResult = this.skipNextResume;
            this.skipNextResume = false;

            if (!waitingForResult && this.attachmentMessage != null) {
                removeMessageLater(this.attachmentMessage);
            }

            if (waitingForResult) {
                return;
            }
        }

        SocketIoHelper.getInstance().sendBackgroundState(true);
        // Save data
        MessageManager.getInstance().persistAll();
    }

    public void setSkipNextResume() {
        this.skipNextResume = true;
    }

    /***************
     * Socket Io
     ***************/
    public final Emitter.Listener connectListener = new Emitter.Listener() {
        // Runs on the socket thread; it marks both this activity and the helper as connected
        // before fetching app info, which in turn starts the message fetch.
        @Override
        public void call(Object... args) {
            Helpchatter.getInstance().debugLog("socket connect success");
            socketConnected = true;
            SocketIoHelper.getInstance().connected = true;
            SocketIoHelper.getInstance().sendSocketInfo();

            fetchAppInfo();
        }
    };

    /**
     * connect is given only the connect listener; the message, typing, disconnect and reconnect
     * listeners are installed by setListeners.
     */
    public void registerSocketListeners() {
        SocketIoHelper.getInstance().connect(this.connectListener);
        SocketIoHelper.getInstance().setListeners(
                this.messageListener, this.typingListener, this.disconnectListener, this.reconnectListener
        );
    }

    /**
     * receive Message from backend
     */
    public final Emitter.Listener messageListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Helpchatter.getInstance().debugLog("socket onMessage: " + args[0]);
            // The payload is handed to the manager, and any running typing indicator is hidden
            // because the reply has arrived.
            JSONObject data = (JSONObject) args[0];
            handleIncomingMessage(data);
            hideTypingIndicatorLater();
        }
    };

    /**
     * receive Typing from backend
     */
    public final Emitter.Listener typingListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                JSONObject data = (JSONObject) args[0];
                // Shows the indicator only when the event names an account and its bundle and
                // device IDs both match this app and device; any other event is ignored.
                boolean isTyping = data.has("accountName");
                boolean isBundleCorrect = false;
                // Check BundleId
                if (data.has("bundleId")) {
                    String dataId = data.getString("bundleId");
                    isBundleCorrect = dataId.equals(Helpchatter.getInstance().getBundleId());
                }

                boolean isDeviceCorrect = false;
                // Check DeviceId
                if (data.has("deviceId")) {
                    String dataId = data.getString("deviceId");
                    isDeviceCorrect = dataId.equals(Helpchatter.getUDID());
                }

                if (isTyping && isBundleCorrect && isDeviceCorrect) {
                    // The first matching event builds the text and starts the timer; while it
                    // runs, later events only reset the tick count, which keeps the indicator up.
                    if (typingTimer == null) {
                        String typingMessage = getResources().getString(R.string.hc_message_list_typing_text);
                        String rawText = data.getString("accountName") + " | " + Helpchatter.getInstance().getCompanyName();
                        String accountText = "<b>" + rawText + "</b>";
                        // The account and company are wrapped in <b> tags, which showTypingHtml
                        // renders through Html.fromHtml.
                        final String text = String.format(typingMessage, accountText);
                        showTypingText(text);

                        typingTimer = new Timer();
                        typingFrame = 0;
                        // Ticks run on the Timer's own thread every 200 ms after a 200 ms delay,
                        // and showTypingText posts each frame to the UI thread.
                        typingTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                String showText = text;
                                // Frames cycle 0, 1, 2 as one dot plus two &nbsp;, two dots plus
                                // one &nbsp;, then three dots. Every frame is three characters
                                // wide, so the line does not jitter.
                                if (typingFrame == 0) {
                                    showText += ".&nbsp;&nbsp;";
                                } else if (typingFrame == 1) {
                                    showText += "..&nbsp;";
                                }
                                if (typingFrame == 2) {
                                    showText += "...";
                                }

                                showTypingText(showText);

                                typingTickCount += 1;
                                typingFrame = (typingFrame + 1) % 3;

                                // At 50 ticks of 200 ms, about ten seconds without a new typing
                                // event, the indicator is hidden and the timer cancelled.
                                if (typingTickCount >= 50) {
                                    hideTypingIndicatorLater();
                                }
                            }
                        }, 200, 200);
                    } else {
                        typingTickCount = 0;
                    }
                }
            } catch (JSONException e) {
                Helpchatter.getInstance().logError("HelpchatterActivity.onTyping error=" + e);
            }
        }
    };

    public final Emitter.Listener disconnectListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Helpchatter.getInstance().debugLog("socket onDisconnect: " + args[0]);
            SocketIoHelper.getInstance().connected = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showLoading();
                }
            });

            // The connection check runs only while either the host app's bundle or this package is
            // in the foreground.
            if (Utilities.getInstance().isProcessInForeground(HelpchatterActivity.getCurrentActivity(), Helpchatter.getInstance().getBundleId())
                    || Utilities.getInstance().isProcessInForeground(HelpchatterActivity.getCurrentActivity(), getPackageName())) {
                checkConnection();
            }
        }
    };

    public final Emitter.Listener reconnectListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Helpchatter.getInstance().debugLog("socket onReconnect: " + args[0]);
            SocketIoHelper.getInstance().connected = true;
        }
    };

    /***************
     * Httppost
     ***************/
    public final void fetchAppInfo() {
        // Only a successful, non-empty reply stores the app info and goes on to fetch messages; a
        // failure leaves the spinner showing.
        ServerApiHelper.getInstance().getAppInfo((isSuccess, data) -> {
            Helpchatter.getInstance().debugLog("getAppInfo: isSuccess=" + isSuccess + ",data=" + data);
            if (isSuccess && data != null && !data.isEmpty()) {
                Helpchatter.getInstance().setAppInfo(data);
                // Fetch new messages
                fetchNewMessages();
            }
        });
    }

    public final void fetchNewMessages() {
        final MessageManager messageManager = MessageManager.getInstance();
        long lastTimestamp = messageManager.getLastTimestamp();

        // Asks for messages from one past the newest stored timestamp, so a last timestamp of 1000
        // requests from 1001.
        ServerApiHelper.getInstance().getNewMessages(lastTimestamp + 1, (isSuccess, data) -> {
            try {
                Helpchatter.getInstance().debugLog("downloadNewMessages: isSuccess=" + isSuccess + ",data=" + data);
                // A successful reply is parsed as an array even when it is empty; an empty array
                // reaches onBatchLoaded straight away.
                if (isSuccess && data != null) {
                    final JSONArray historyArray = new JSONArray(data);
                    downloadMessage(historyArray, 0, new CompletionCallback() {
                        @Override
                        public void onComplete() {
                            onBatchLoaded(messageManager);
                        }
                    });
                }
            } catch (JSONException e) {
                Helpchatter.getInstance().logError("HelpchatterActivity.downloadNewMessages: error=" + e);
            }
        });
    }

    /**
     * Adds a greeting only when both the message list and the unsent queue are empty, so a
     * first-time chat is not blank; then it finishes the initial load on the UI thread.
     */
    private void onBatchLoaded(MessageManager messageManager) {
        if (messageManager.getMessageCount() == 0 && messageManager.getUnsentCount() == 0) {
            messageManager.addSupportGreeting(this);
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onInitialLoadDone();
            }
        });
    }

    /**
     * Refreshes the list, enables pull-to-refresh once the unsent queue is empty and, when an item
     * was visible before loading, moves to position insertedCount + 1 at the top edge. For
     * example, after 10 inserts it moves to position 11, provided the list has more than 11 items.
     */
    private void onItemsInserted(MessageManager messageManager, final int currentTopIndex, int insertedCount) {
        this.adapter.notifyDataSetChanged();

        if (messageManager.getUnsentCount() == 0) {
            this.swipeContainer.setEnabled(true);
        }

        // Only reposition when an item was visible before loading
        if (currentTopIndex != RecyclerView.NO_POSITION) {
            final int currentTopPosition = insertedCount + 1;
            if (currentTopPosition < layoutManager.getItemCount()) {
                layoutManager.scrollToPositionWithOffset(currentTopPosition, 0);
            }
        }
    }

    /**
     * Processes one downloaded entry at a time from index 0 upward, waiting for the manager's
     * callback before the next. Reaching the array length, or hitting a JSON error, calls
     * endCallback.
     */
    public final void downloadMessage(final JSONArray historyArray, final int position, final CompletionCallback endCallback) {
        try {
            if (position < historyArray.length()) {
                final JSONObject messageObject = historyArray.getJSONObject(position);
                MessageManager messageManager = MessageManager.getInstance();
                messageManager.onDownloadMessage(messageObject, () -> downloadNextMessage(historyArray, position, endCallback));
            } else {
                endCallback.onComplete();
            }
        } catch (JSONException e) {
            Helpchatter.getInstance().logError("HelpchatterActivity.onDownloadMessage: error=" + e);
            endCallback.onComplete();
        }
    }

    private void downloadNextMessage(JSONArray historyArray, int lastIndex, CompletionCallback endCallback) {
        int newIndex = lastIndex + 1;
        downloadMessage(historyArray, newIndex, endCallback);
    }

    /**
     * fetch data for connection to server.
     */
    public final void startConnectionRetry() {
        // Passes true here, while checkConnection passes false; the reply goes to
        // onMetaDataLogged, which either registers the socket or schedules a retry.
        ServerApiHelper.getInstance().logMetaData(true, (isSuccess, data) -> HelpchatterActivity.this.onMetaDataLogged(isSuccess, data));
    }

    /**
     * Its reply only decides whether to show the no-internet text; it schedules no retry.
     */
    public final void checkConnection() {
        ServerApiHelper.getInstance().logMetaData(false, (isSuccess, data) -> HelpchatterActivity.this.onConnectionChecked(isSuccess, data));
    }

    public void removeMessageLater(final Message message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                removeMessage(message);
            }
        });
    }

    /**
     * Removes the row from the adapter before the manager's list. A removed attachment message is
     * no longer tracked, and the busy flag is cleared in every case, which unblocks the pickers.
     */
    private void removeMessage(Message message) {
        adapter.postRemoveMessage(message);

        MessageManager.getInstance().removeMessage(message);

        // Clear attachment message
        if (message == attachmentMessage) {
            attachmentMessage = null;
        }

        sendingAttachment = false;
    }

    /**
     * Resets both counters so that the next typing event starts from frame 0 and a full ten-second
     * window.
     */
    private void hideTypingIndicator() {
        typingText.setVisibility(View.GONE);
        typingTickCount = 0;
        typingFrame = 0;
        // Callers check typingTimer before posting, but a timer tick and an incoming message can
        // both post a hide, so the second one finds it already cleared.
        if (typingTimer != null) {
            typingTimer.cancel();
            typingTimer = null;
        }
    }


    /***************
     * File Choose
     ***************/
    public final void pickPhoto() {
        // Prevent clicking when full
        if (this.sendingAttachment) {
            showOnlyOneFileWarning();
            return;
        }

        // Prevent clicking if we are still in process
        if (this.pickingFile) {
            return;
        }
        // Set before launching the chooser so a second tap is ignored; onPhotoPicked or the catch
        // block below clears it.
        this.pickingFile = true;

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        String type = getResources().getString(R.string.hc_photo_size_alert_title);
        try {
            // Request code 11 routes the result to onPhotoPicked in onActivityResult.
            startActivityForResult(Intent.createChooser(intent, type), 11);
        } catch (Exception e) {
            this.pickingFile = false;
            Toast.makeText(HelpchatterActivity.getCurrentActivity(), R.string.hc_message_list_no_gallery_app_found, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the one-file warning at most once every 1200 ms. For example, taps at 0 and 1000 ms
     * show one toast, and a tap at 1300 ms shows another.
     */
    public final void showOnlyOneFileWarning() {
        long time = System.currentTimeMillis();
        if (time - lastToastTime < 1200) {
            return;
        }
        lastToastTime = time;

        showToast(R.string.hc_message_list_only_can_send_one_file);
    }

    /**
     * Clears pickingFile whatever the result. The image goes on only if its metadata can be read,
     * it is within limits and the memory check for reservedBytes passes; cancelling the picker
     * clears sendingAttachment.
     */
    public final void onPhotoPicked(int resultCode, Intent data) {
        this.pickingFile = false;

        boolean success = resultCode == Activity.RESULT_OK && data != null;
        if (success) {
            // Load image
            Uri imageUri = data.getData();
            if (imageUri != null) {
                MediaUpload upload = MediaUpload.ofImage();
                ContentResolver resolver = getContentResolver();
                if (upload.readMetadata(imageUri, resolver) && upload.checkLimits(this)) {
                    Utilities utilities = Utilities.getInstance();
                    utilities.checkMemoryBeforeDownload(this, upload.reservedBytes,
                            () -> HelpchatterActivity.this.handlePhotoResult(upload, imageUri, resolver), null);
                }
            }
        } else {
            // A cancelled pick or a missing result clears the busy flag.
            this.sendingAttachment = false;
        }
    }

    /**
     * Loads the image and sends it as a "(photo)" message only if loading succeeds; the flag set
     * here is cleared by the completion callback.
     */
    private void handlePhotoResult(MediaUpload upload, Uri imageUri, ContentResolver resolver) {
        if (upload.loadUri(imageUri, resolver)) {
            this.sendingAttachment = true;
            sendMessage("(photo)", upload, new CompletionCallback() {
                @Override
                public void onComplete() {
                    HelpchatterActivity.this.clearBusyAfterPhoto();
                }
            });
        }
    }

    private void clearBusyAfterPhoto() {
        this.sendingAttachment = false;
    }

    public final void pickVideo() {
        // Prevent clicking when full
        if (this.sendingAttachment) {
            showOnlyOneFileWarning();
            return;
        }

        // Prevent clicking if we are still in process
        if (this.pickingFile) {
            return;
        }
        this.pickingFile = true;

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("video/*");
        String type = getResources().getString(R.string.hc_video_size_alert_title);
        try {
            // Request code 21 routes the result to onVideoPicked in onActivityResult.
            startActivityForResult(Intent.createChooser(intent, type), 21);
        } catch (Exception e) {
            this.pickingFile = false;
            Toast.makeText(HelpchatterActivity.getCurrentActivity(), R.string.hc_message_list_no_gallery_app_found, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Follows the same checks as onPhotoPicked, but builds a video upload and hands it to
     * handleVideoResult.
     */
    public final void onVideoPicked(int resultCode, Intent data) {
        this.pickingFile = false;

        boolean success = resultCode == Activity.RESULT_OK && data != null;
        if (success) {
            // Load video
            Uri videoUri = data.getData();
            if (videoUri != null) {
                MediaUpload upload = MediaUpload.ofVideo();
                ContentResolver resolver = getContentResolver();
                if (upload.readMetadata(videoUri, resolver) && upload.checkLimits(this)) {
                    Utilities utilities = Utilities.getInstance();
                    utilities.checkMemoryBeforeDownload(this, upload.reservedBytes,
                            () -> HelpchatterActivity.this.handleVideoResult(upload, videoUri, resolver), null);
                }
            }
        } else {
            this.sendingAttachment = false;
        }
    }

    /**
     * Opens a stream for the video instead of loading it whole, then sends it as a "(video)"
     * message only if the stream opens.
     */
    private void handleVideoResult(MediaUpload upload, Uri videoUri, ContentResolver resolver) {
        if (upload.openStream(videoUri, resolver)) {
            this.sendingAttachment = true;
            sendMessage("(video)", upload, new CompletionCallback() {
                @Override
                public void onComplete() {
                    HelpchatterActivity.this.clearBusyAfterVideo();
                }
            });
        }
    }

    private void clearBusyAfterVideo() {
        this.sendingAttachment = false;
    }

    /**
     * Does nothing while the activity is finishing or destroyed, so no toast is shown for a dead
     * screen.
     */
    public final void showToast(int textId) {
        if (isFinishing() || isDestroyed()) {
            return;
        }

        // Cancels any visible toast first, so rapid calls replace it rather than queueing behind
        // it.
        if (this.toast != null) {
            this.toast.cancel();
        }

        this.toast = Toast.makeText(this, textId, Toast.LENGTH_SHORT);
        this.toast.show();
    }

    /***************
     * Message Utility
     ***************/
    private void saveAttachmentMessage(MediaUpload photoUpload, Message msg) {
        // Only attachment sends are tracked, so a text send never overwrites the pending
        // attachment message.
        if (photoUpload != null) {
            this.attachmentMessage = msg;
        }
    }

    private void removeAttachmentMessage(Message msg) {
        if (msg == this.attachmentMessage) {
            this.attachmentMessage = null;
        }
    }

    /***************
     * Handler utils
     ***************/
    private void onConnectionChecked(boolean isSuccess, String data) {
        // The no-internet text is shown only when the metadata call failed and the API helper also
        // reports no connection.
        if (!isSuccess && !ServerApiHelper.getInstance().isConnected()) {
            HelpchatterActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    HelpchatterActivity.this.showNoInternet();
                }
            });
        }
    }

    private void scheduleMessagesChanged() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onNewMessageAdded();
            }
        });
    }

    private void onNewMessageAdded() {
        updateChatboxVisibility();
        adapter.notifyDataSetChanged();
        scrollToBottom();
    }

    /**
     * Success registers the socket listeners. On failure, a retry is scheduled in 5000 ms unless
     * the socket has already connected; the handler is tracked so that onDestroy can cancel it.
     */
    private void onMetaDataLogged(boolean isSuccess, String data) {
        if (isSuccess) {
            registerSocketListeners();
            return;
        }
        if (!socketConnected) {
            final Handler handle = new Handler();
            handle.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onConnectRetry(handle);
                }
            }, 5000);
            pendingHandlers.add(handle);
        }
    }

    private void onConnectRetry(Handler handle) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onConnectTimeout(handle);
            }
        });
    }

    /**
     * Retries only while an activity is current and the helper is still disconnected. The retry
     * sits inside the loadingProgressBar check, so it runs only after the views were created.
     */
    private void onConnectTimeout(Handler handle) {
        pendingHandlers.remove(handle);
        if (currentActivity != null) {
            if (!ServerApiHelper.getInstance().isConnected()) {
                if (loadingProgressBar != null) {
                    loadingProgressBar.setVisibility(View.GONE);
                    noInternetText.setVisibility(View.VISIBLE);

                    // Retry again
                    startConnectionRetry();
                }
            }
        }
    }

    /**
     * The timer check drops frames that arrive after the indicator was hidden, so a late post
     * cannot make it visible again.
     */
    private void showTypingHtml(String text) {
        if (typingTimer != null) {
            typingText.setVisibility(View.VISIBLE);

            // Html.fromHtml renders the <b> account name and the &nbsp; padding that keeps every
            // dot frame the same width.
            Spanned spantext = Html.fromHtml(text);
            typingText.setText(spantext);
        }
    }

    public void onMessageStatusChanged(final Message message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onMessageUpdated(message);
            }
        });
    }

    /**
     * Refreshes the chat box state and the list, and scrolls to the bottom after a short delay
     * only when the changed message is the last one.
     */
    private void onMessageUpdated(Message message) {
        updateChatboxVisibility();

        this.adapter.notifyDataSetChanged();
        if (MessageManager.getInstance().isLastMessage(message)) {
            scheduleScrollToBottom();
        }
    }

    /**
     * The manager adds the incoming message and then calls back; the follow-up refresh is posted
     * to the UI thread because this runs from the socket listener.
     */
    public final void handleIncomingMessage(JSONObject data) {
        final MessageManager messageManager = MessageManager.getInstance();
        messageManager.addMessage(data, () -> scheduleMessagesChanged());
    }
}
