/*
 * Shows a list of chat messages in a RecyclerView, giving each row one of nine layouts (date
 * title, rating prompt, survey, or sent or received text, image or video) and filling it through a
 * matching inner holder class. getItemViewType picks a numeric view type, onCreateViewHolder
 * inflates the layout that layoutIdsByViewType maps to that type, and onBindViewHolder casts the
 * holder back to its class and calls bind. Sent image and video rows are also recorded in
 * holdersByMessage. This lets upload progress, posted from any thread through postMessageState,
 * update the visible row on the UI thread without a full rebind. Holders send user actions back to
 * the hosting activity, to the server API helper and to app-store intents, and video holders
 * cancel their thumbnail task when their row is recycled.
 */
package com.alvolor.helpchatter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.text.method.LinkMovementMethod;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageListAdapter extends RecyclerView.Adapter {

    /**
     * Used by the holders for colors, drawables, image and thumbnail loading, and for building and
     * starting intents.
     */
    public Context context;
    /**
     * Receives cancel, skip-resume and status-change calls from the holders; the survey holder
     * gets it through setActivity instead of reading this field.
     */
    public HelpchatterActivity activity;
    /**
     * The list passed in by the caller, kept by reference; the adapter reads it by position and
     * index but never adds or removes entries itself.
     */
    public List<Message> messages;
    /**
     * Elapsed-realtime milliseconds of the last update that postMessageState forwarded; 0 means
     * none yet, so the first update always gets through.
     */
    public long lastPostTime;
    /**
     * Links a message to the sent image or video holder currently bound to it; filled in
     * onBindViewHolder for view types 11 and 12 only, and pruned when an upload completes or a
     * message is removed.
     */
    public Map<Message, RecyclerView.ViewHolder> holdersByMessage;
    /**
     * The key set decides which view types onCreateViewHolder can build, so it must stay in step
     * with getItemViewType.
     */
    public Map<Integer, Integer> layoutIdsByViewType;

    /**
     * Runs on the UI thread through postRemoveMessage. Forgets the tracked holder and notifies
     * removal at the message's current index in messages; the list itself is not changed here, and
     * a message that isn't found (index -1) only loses its holder entry.
     */
    private void removeMessageItem(Message message) {
        holdersByMessage.remove(message);
        int i = messages.indexOf(message);
        if(i != -1) {
            notifyItemRemoved(i);
        }
    }

    /**
     * Runs on the UI thread. Image messages update their tracked holder in place, video messages
     * do so until their upload completes and then get a full rebind, and every other message is
     * rebound through notifyItemChanged. When an image or in-progress video has no bound holder
     * (row off screen), the update is dropped and the next bind shows the current state instead.
     */
    private void applyMessageState(Message message, UploadStage stage) {
        if(message.hasImage()) {
            RecyclerView.ViewHolder h = holdersByMessage.get(message);
            if(h != null) {
                // Only sent images are tracked, and getItemViewType gives every client image type
                // 11, so the entry found here was created as a SentImageHolder.
                SentImageHolder holder = (SentImageHolder) h;
                holder.applyUploadState(message, stage);

                // A completed upload stops being tracked only once the message has a timestamp; a
                // completed one with timestamp 0 stays mapped so later states can still reach its
                // row.
                if(stage == UploadStage.COMPLETED && message.getTimestamp() != 0) {
                    // Uploading is done and all is good. Remove from holder list.
                    holdersByMessage.remove(message);
                }
            }
        } else if(message.isVideoUpload() || message.hasVideo()) {
            // When the upload is done the whole row is rebound instead of patched; because bind
            // for type 12 puts the holder back into holdersByMessage, the entry removed here comes
            // back if the row is still on screen.
            if(stage == UploadStage.COMPLETED && message.getTimestamp() != 0) {
                // Uploading is done and all is good. Remove from holder list.
                holdersByMessage.remove(message);

                int i = messages.indexOf(message);
                if(i != -1) {
                    notifyItemChanged(i);
                }
            } else {
                // While the upload runs, only the time label and cancel button are touched, which
                // avoids restarting the bind work.
                RecyclerView.ViewHolder h = holdersByMessage.get(message);
                if(h != null) {
                    SentVideoHolder holder = (SentVideoHolder) h;
                    holder.applyUploadState(message, stage);
                }
            }
        } else {
            // Text and the other row types have no in-place update, so the whole row is rebound; a
            // message no longer in the list is ignored.
            int i = messages.indexOf(message);
            if(i != -1) {
                notifyItemChanged(i);
            }
        }
    }

    /**
     * Can be called off the UI thread: it moves the removal onto the current activity's UI thread.
     * With no current activity, the removal is dropped.
     */
    public void postRemoveMessage(Message message) {
        final Message msg = message;
        Activity current = HelpchatterActivity.getCurrentActivity();
        if (current != null) {
            current.runOnUiThread(() -> removeMessageItem(msg));
        }
    }

    /**
     * Can be called off the UI thread. Forwards an upload stage to applyMessageState on the
     * current activity's UI thread, rate-limiting only the repeated UPLOADING progress updates.
     */
    public void postMessageState(Message message, UploadStage stage) {
        final Message msg = message;
        final UploadStage st = stage;

        // Every stage other than UPLOADING is treated as a key step and never throttled, so
        // completion or processing states always get through.
        boolean isBeginSend = (st != UploadStage.UPLOADING);

        // Throttles updates while uploading to at most one per second.
        if(lastPostTime != 0 && !isBeginSend) {
            // Example: an UPLOADING update 400 ms after the last forwarded one is dropped for
            // good, not delayed; one at 1200 ms goes through and restarts the window.
            long interval = SystemClock.elapsedRealtime() - lastPostTime;
            if(interval < 1000) {
                return;
            }
        }

        // Every forwarded update, including the unthrottled stages, restarts the one-second
        // window.
        lastPostTime = SystemClock.elapsedRealtime();
        // Without a current activity the update is not applied, even though lastPostTime has
        // already moved forward.
        Activity current = HelpchatterActivity.getCurrentActivity();
        if (current != null) {
            current.runOnUiThread(() -> applyMessageState(msg, st));
        }
    }

    /**
     * Fills the view-type table once; holdersByMessage starts empty and is filled only as sent
     * image and video rows are bound.
     */
    public MessageListAdapter(Context context, HelpchatterActivity activity, List<Message> messages) {
        this.context = context;
        this.activity = activity;
        this.messages = messages;
        lastPostTime = 0;

        holdersByMessage = new HashMap<>();

        // View type -> layout: 1-3 special items, 1x sent, 2x received
        layoutIdsByViewType = new HashMap<>();
        // These numbers must match getItemViewType and both switches. Within the sent and received
        // groups, the units digit gives the content: 0 text, 1 image, 2 video.
        layoutIdsByViewType.put(1, R.layout.item_date_title);
        layoutIdsByViewType.put(2, R.layout.item_ask_rating);
        layoutIdsByViewType.put(3, R.layout.item_chat_survey);
        layoutIdsByViewType.put(10, R.layout.item_message_sent);
        layoutIdsByViewType.put(11, R.layout.item_image_sent);
        layoutIdsByViewType.put(12, R.layout.item_video_sent);
        layoutIdsByViewType.put(20, R.layout.item_message_received);
        layoutIdsByViewType.put(21, R.layout.item_image_received);
        layoutIdsByViewType.put(22, R.layout.item_video_received);
    }

    // Starts an activity, ignoring a null intent.
    public static void startActivitySafely(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if(intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        // The count follows the shared list directly, so whoever changes that list must notify the
        // adapter to keep positions in step.
        return messages.size();
    }

    @Override
    public int getItemViewType(int position) {
        Message message = messages.get(position);

        // Checks run in order and the first match wins: a message for which isRemote is true gets
        // the date-title type even if it also has an image or a rating prompt.
        if(message.isRemote()) {
            return 1;
        } else if(message.hasAskRating()) {
            return 2;
        } else if(message.hasChatSurvey()) {
            return 3;
        } else {
            // Client messages use the sent layouts and all others use the received ones. An image
            // takes precedence over a video in both groups.
            if (message.getSource() == Message.MessageSource.Client) {
                if (message.hasImage()) {
                    return 11;
                } else if (message.isVideoUpload() || message.hasVideo()) {
                    return 12;
                } else {
                    return 10;
                }
            } else {
                if (message.hasImage()) {
                    return 21;
                } else if (message.hasVideo()) {
                    return 22;
                } else {
                    return 20;
                }
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Message message = messages.get(position);

        // Uses the type the holder was created with, not one recomputed from the position, so each
        // cast below matches the class built in onCreateViewHolder.
        int viewType = holder.getItemViewType();

        switch (viewType) {
            case 1:
                ((DateTitleHolder) holder).bind(message);
                break;

            case 2:
                ((AskRatingHolder) holder).bind(message);
                break;

            case 3:
                ((ChatSurveyHolder) holder).bind(message);
                break;

            case 10:
                ((SentTextHolder) holder).bind(message);
                break;

            case 11: {
                    // A recycled holder may still be mapped to the message it showed before;
                    // removing the first entry that points to it stops that message's upload
                    // updates from reaching a row that now shows this message. Then the holder is
                    // mapped to the current message.
                    holdersByMessage.values().remove(holder);
                    holdersByMessage.put(message, holder);
                    ((SentImageHolder) holder).bind(message);
                    break;
                }
            case 12: {
                // Same re-mapping as for sent images, so video upload states reach the right row.
                holdersByMessage.values().remove(holder);
                holdersByMessage.put(message, holder);
                ((SentVideoHolder) holder).bind(message);
                break;
            }
            case 20:
                ((ReceivedTextHolder) holder).bind(message);
                break;

            case 21:
                ((ReceivedImageHolder) holder).bind(message);
                break;

            case 22:
                ((ReceivedVideoHolder) holder).bind(message);
                break;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // For a type with no layout entry, returns null without inflating anything.
        if(!layoutIdsByViewType.containsKey(viewType)) {
            return null;
        }

        int layoutId = layoutIdsByViewType.get(viewType);

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View view = inflater.inflate(layoutId, parent, false);

        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case 1:
                holder = new DateTitleHolder(view);
                break;

            case 2:
                holder = new AskRatingHolder(view);
                break;

            // The survey holder has its own activity field that hides the adapter's, so the
            // adapter's activity is copied in right after construction.
            case 3: {
                    ChatSurveyHolder chatSurveyHolder = new ChatSurveyHolder(view);
                    chatSurveyHolder.setActivity(activity);
                    holder = chatSurveyHolder;
                    break;
                }

            case 10:
                holder = new SentTextHolder(view);
                break;

            case 11:
                holder = new SentImageHolder(view);
                break;

            case 12:
                holder = new SentVideoHolder(view);
                break;

            case 20:
                holder = new ReceivedTextHolder(view);
                break;

            case 21:
                holder = new ReceivedImageHolder(view);
                break;

            case 22:
                holder = new ReceivedVideoHolder(view);
                break;
        }

        return holder;
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        // Only the two video holders own a thumbnail task; it is stopped before the view is reused
        // for another message.
        if(holder instanceof SentVideoHolder) {
            SentVideoHolder vh = (SentVideoHolder) holder;
            vh.release();
        } else if(holder instanceof ReceivedVideoHolder) {
            ReceivedVideoHolder vh = (ReceivedVideoHolder) holder;
            vh.release();
        }

        super.onViewRecycled(holder);
    }

    public class DateTitleHolder extends RecyclerView.ViewHolder {
        public TextView dateTitleView;

        public DateTitleHolder(View itemView) {
            super(itemView);

            dateTitleView = itemView.findViewById(R.id.text_date_title);
        }

        public void bind(Message message) {
            // The title is this message's timestamp formatted by the shared utilities.
            dateTitleView.setText(Utilities.getInstance().formatDate(message.getTimestamp()));
        }
    }

    public class AskRatingHolder extends RecyclerView.ViewHolder {
        public TextView bodyView;
        public Button rateButton;

        public AskRatingHolder(View itemView) {
            super(itemView);

            bodyView = itemView.findViewById(R.id.text_message_body);
            rateButton = itemView.findViewById(R.id.button_review);
        }

        /**
         * Works on the body view's current text, so the first bind replaces the placeholder; later
         * binds of the same view find no placeholder and leave the text unchanged.
         */
        public final void applyAppName(Message message) {
            String appName = Helpchatter.getInstance().getAppName();

            // Replace the key with the actual app name
            String bodyText = bodyView.getText().toString();
            String newBodyText = bodyText.replace("{app_name}", appName);
            bodyView.setText(newBodyText);
        }

        /**
         * An ask-rating value of 1 gets the highlighted blue button; every other value, such as 2
         * after the store has been opened, gets the gray style.
         */
        public final void applyRatingStyle(Message message) {
            // Use highlighted style for ask rating
            if(message.getAskRating() == 1) {
                rateButton.setTextColor(ContextCompat.getColorStateList(context, R.color.selector_blue_text_button));
                rateButton.setBackgroundResource(R.drawable.rounded_rectangle_blue_button);
            } else {
                int grayColor = ContextCompat.getColor(context, R.color.colorCameraIcon);
                rateButton.setTextColor(grayColor);
                rateButton.setBackgroundResource(R.drawable.rounded_rectangle_gray_button);
            }
        }

        public void bind(Message message) {
            applyAppName(message);
            applyRatingStyle(message);

            // The listener captures this bind's message and is replaced on every rebind, so a
            // recycled row acts on its current message.
            rateButton.setOnClickListener((v) -> onRateClick(message, v));
        }

        private void onRateClick(Message message, View view) {
            openAppStore(message);
        }

        /**
         * Order matters: the rating event is tagged only while the value is still 1, then the
         * value is set to 2 and saved before notifyDataSetChanged, so the rebind shows the gray
         * style before the store opens. With an empty link, the error is logged and nothing
         * changes.
         */
        public final void openAppStore(Message message) {
            String link = Helpchatter.getInstance().getAppStoreLink();
            if(link.isEmpty()) {
                Helpchatter.getInstance().logError("MessageListAdapter.AskRatingMessageHolder: Open app store error! appStoreLink=null");
                return;
            }

            if(message.getAskRating() == 1) {
                ServerApiHelper.getInstance().tagEvent("_default_rating", "{}");
            }

            message.setAskRating(2);
            MessageManager.getInstance().persistMessage(message);
            notifyDataSetChanged();

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            startActivitySafely(context, intent);
        }
    }

    public class ChatSurveyHolder extends RecyclerView.ViewHolder {
        public TextView messageText;
        /**
         * Holds the five star buttons in order; index i stands for star i + 1.
         */
        public List<ImageButton> starButtons = new ArrayList<>();
        public TextView starResultText;
        public Button feedbackButton;
        public Space spaceView;
        public ConstraintLayout rateUsLayout;
        public Button rateUsButton;
        public Button newConversationButton;
        /**
         * Null until setActivity is called; onCreateViewHolder calls it right after construction.
         */
        public HelpchatterActivity activity;

        public void setActivity(HelpchatterActivity activity) {
            this.activity = activity;
        }

        public ChatSurveyHolder(View itemView) {
            super(itemView);

            messageText = itemView.findViewById(R.id.text_message_body);

            starButtons.add(itemView.findViewById(R.id.button_star1));
            starButtons.add(itemView.findViewById(R.id.button_star2));
            starButtons.add(itemView.findViewById(R.id.button_star3));
            starButtons.add(itemView.findViewById(R.id.button_star4));
            starButtons.add(itemView.findViewById(R.id.button_star5));

            starResultText = itemView.findViewById(R.id.text_star_result);
            feedbackButton = itemView.findViewById(R.id.button_feedback);
            spaceView = itemView.findViewById(R.id.space_conversation);
            rateUsLayout = itemView.findViewById(R.id.layout_rate_us);
            rateUsButton = itemView.findViewById(R.id.button_rate_us);
            newConversationButton = itemView.findViewById(R.id.button_new_conversation);
        }

        public final void applyAppName(Message message) {
            String appName = Helpchatter.getInstance().getAppName();

            // Replace the key with the actual app name
            String bodyText = messageText.getText().toString();
            String newBodyText = bodyText.replace("{app_name}", appName);
            messageText.setText(newBodyText);
        }

        public void bind(Message message) {
            applyAppName(message);
            renderSurveyState(message);
            bindStarClicks(message);
            bindFeedbackButtons(message);
            bindRateUsClick(message);
        }

        /**
         * The feedback and new-conversation buttons share one listener, so both submit the survey
         * in the same way.
         */
        public final void bindFeedbackButtons(Message message) {
            View.OnClickListener listener = v -> onFeedbackClick(message, v);

            feedbackButton.setOnClickListener(listener);
            newConversationButton.setOnClickListener(listener);
        }

        private void onFeedbackClick(Message message, View view) {
            submitRating(message);
        }

        /**
         * The message is marked hidden before the request is sent, so a second click returns early
         * even while the first request is pending; on failure it stays hidden and the error is
         * only logged.
         */
        public final void submitRating(Message message) {
            if(message.isHidden()) {
                return;
            }

            message.markHidden();

            ServerApiHelper.getInstance().ratingConversation(message.getChatSurvey(), message.getTimestamp(), (success, data) -> onSurveySubmitted(message, success, data));
        }

        /**
         * Called with the server's reply; only a success notifies the activity, which keeps the
         * hidden state from submitRating.
         */
        private void onSurveySubmitted(Message message, boolean success, String data) {
            if(success) {
                activity.onMessageStatusChanged(message);
            } else {
                Helpchatter.getInstance().logError("MessageListAdapter.ChatSurveyHolder: handleFinishSurveyAction failed! chatSurvey=" + message.getChatSurvey() + ",data=" + data);
            }
        }

        public final void bindRateUsClick(Message message) {
            rateUsButton.setOnClickListener((v) -> onRateUsClick(message, v));
        }

        /**
         * With an empty store link, the error is logged and nothing opens. The rating event is
         * tagged only while the survey is not hidden, and this path never marks it hidden, so each
         * click on an open survey tags again.
         */
        private void onRateUsClick(Message message, View view) {
            String link = Helpchatter.getInstance().getAppStoreLink();
            if(link.isEmpty()) {
                Helpchatter.getInstance().logError("MessageListAdapter.ChatSurveyHolder: Open app store error! appStoreLink=null");
                return;
            }

            if(!message.isHidden()) {
                ServerApiHelper.getInstance().tagEvent("_default_rating", "{}");
            }

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            startActivitySafely(context, intent);
        }

        /**
         * A hidden survey disables all five buttons, and disabled buttons ignore clicks, so
         * listeners left over from an earlier bind never fire. An open survey re-enables them and
         * attaches listeners for this message.
         */
        public final void bindStarClicks(Message message) {
            boolean hidden = message.isHidden();

            for(int i = 0; i < starButtons.size(); i++) {
                // A fresh local on each pass gives every lambda its own value: the third button
                // captures 3.
                int star = (i + 1);
                ImageButton button = starButtons.get(i);
                if(hidden) {
                    button.setEnabled(false);
                } else {
                    button.setEnabled(true);
                    button.setOnClickListener((v) -> onStarClick(message, star, v));
                }
            }
        }

        private void onStarClick(Message message, int star, View view) {
            selectStar(message, star);
        }

        /**
         * Ignored once the survey is hidden. The flags are set to the star count, and the activity
         * is notified before the server call so the row updates right away; a failed call is only
         * logged and the local rating is kept.
         */
        public final void selectStar(Message message, int star) {
            if (message.isHidden()) {
                return;
            }

            message.setFlags(star);
            activity.onMessageStatusChanged(message);

            ServerApiHelper.getInstance().ratingConversation(message.getChatSurvey(), message.getTimestamp(), (success, data) -> {
                if(!success) {
                    Helpchatter.getInstance().logError("MessageListAdapter.ChatSurveyHolder: ratingConversation failed! chatSurvey=" + message.getChatSurvey() + ",data=" + data);
                }
            });
        }

        /**
         * The state is the message's flags with the hidden bit removed, so a submitted survey
         * keeps showing the stars that were chosen.
         */
        public final void renderSurveyState(Message message) {
            int state = message.getFlagsWithoutHidden();
            int star;

            // State 8 hides the result text, feedback button, spacer and rate-us block and leaves
            // all stars empty.
            if(state == 8) {
                starResultText.setVisibility(View.GONE);
                feedbackButton.setVisibility(View.GONE);
                spaceView.setVisibility(View.GONE);
                rateUsLayout.setVisibility(View.GONE);
                star = 0;
            } else if(state == 1 || state == 2) {
                // 1 or 2 stars.
                starResultText.setVisibility(View.VISIBLE);
                // One or two stars show the low-rating text and the feedback button but no rate-us
                // block.
                starResultText.setText(Utilities.getInstance().getStringResource(R.string.hc_chat_survey_star1_2));

                feedbackButton.setVisibility(View.VISIBLE);
                spaceView.setVisibility(View.VISIBLE);
                rateUsLayout.setVisibility(View.GONE);

                star = state;
            } else if(state == 3 || state == 4 || state == 5) {
                // 3 or more stars.
                starResultText.setVisibility(View.VISIBLE);
                // Three to five stars show the high-rating text without the feedback button.
                starResultText.setText(Utilities.getInstance().getStringResource(R.string.hc_chat_survey_star3_4_5));

                feedbackButton.setVisibility(View.GONE);

                // The spacer and the rate-us block appear together only for five stars; for three
                // or four both are hidden.
                if(state == 3 || state == 4) {
                    spaceView.setVisibility(View.GONE);
                } else {
                    spaceView.setVisibility(View.VISIBLE);
                }

                if(state == 5) {
                    rateUsLayout.setVisibility(View.VISIBLE);
                } else {
                    rateUsLayout.setVisibility(View.GONE);
                }

                star = state;
            } else {
                // Any other state, 0 for example, keeps the visibility left by the previous bind
                // of this view and fills stars by the raw value, so 0 leaves all five empty.
                star = state;
            }

            // Button i is filled when i is below the star count: state 4 fills buttons 0 to 3 and
            // leaves the fifth empty, and any value above 5 (8 is already 0 here) fills all five.
            for(int i = 0; i < 5; i++) {
                ImageButton button = starButtons.get(i);
                if ((i < star)) {
                    button.setImageResource(R.drawable.star_rate_filled);
                } else {
                    button.setImageResource(R.drawable.star_rate_empty);
                }
            }

            boolean hidden = message.isHidden();

            // Apply style for feedback button
            if(state == 1 || state == 2) {
                // The feedback button is styled only when it is visible (one or two stars): gray
                // once the survey is hidden, blue with a pressed-state color list otherwise.
                int grayColor = ContextCompat.getColor(context, R.color.colorCameraIcon);
                if(hidden) {
                    feedbackButton.setTextColor(grayColor);
                } else {
                    ColorStateList blueColor = ContextCompat.getColorStateList(context, R.color.selector_blue_text_button);
                    feedbackButton.setTextColor(blueColor);
                }

                if(hidden) {
                    feedbackButton.setBackgroundResource(R.drawable.rounded_rectangle_gray_button);
                } else {
                    feedbackButton.setBackgroundResource(R.drawable.rounded_rectangle_blue_button);
                }
            }

            // Apply style for new conversation button
            int grayColor = ContextCompat.getColor(context, R.color.colorCameraIcon);
            // The new-conversation button is always styled by the hidden flag alone, whatever the
            // star state.
            if(hidden) {
                newConversationButton.setTextColor(grayColor);
            } else {
                ColorStateList blueColor = ContextCompat.getColorStateList(context, R.color.selector_blue_text_button);
                newConversationButton.setTextColor(blueColor);
            }

            if(hidden) {
                newConversationButton.setBackgroundResource(R.drawable.rounded_rectangle_gray_button);
            } else {
                newConversationButton.setBackgroundResource(R.drawable.rounded_rectangle_blue_button);
            }
        }
    }

    /**
     * Sets itself as the row's context-menu listener, so a long press offers one copy item for
     * each link found in the message.
     */
    public class SentTextHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
        public TextView messageText;
        public TextView timeText;
        public ImageButton cancelButton;
        /**
         * Replaced on each bind and read only when the menu opens, so the menu always lists the
         * current message's links.
         */
        public List<String> copyLinks = new ArrayList<>();

        public SentTextHolder(View itemView) {
            super(itemView);

            messageText = itemView.findViewById(R.id.text_message_body);
            timeText = itemView.findViewById(R.id.text_message_time);
            cancelButton = itemView.findViewById(R.id.image_cancel_upload_message_photo);

            itemView.setOnCreateContextMenuListener(this);
        }

        /**
         * Shows the linkified text with clickable links, white on the sent bubble, and switches
         * the bubble and cancel button by unsent state.
         */
        public void bind(Message message) {
            // Apply text and links
            String text = message.getMessage();
            messageText.setText(Utilities.getInstance().linkifyText(text));
            messageText.setMovementMethod(LinkMovementMethod.getInstance());
            messageText.setLinkTextColor(Color.WHITE);

            // An unsent message gets the offline bubble and a visible cancel button that asks the
            // activity to remove it later.
            if(message.isUnsent()) {
                messageText.setBackgroundResource(R.drawable.rounded_rectangle_offline_sent);
                cancelButton.setVisibility(View.VISIBLE);
                cancelButton.setOnClickListener((v) -> onCancelClick(message, v));
            } else {
                messageText.setBackgroundResource(R.drawable.rounded_rectangle_sent);
                cancelButton.setVisibility(View.GONE);
            }

            // Extract urls for long press
            copyLinks = Utilities.getInstance().extractUrls(text);

            timeText.setText(message.getTimeLabel());
        }

        private void onCancelClick(Message message, View view) {
            activity.removeMessageLater(message);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Adds one item per extracted link; an empty list adds none. A single link uses the
            // plain title, and several use the numbered template starting at 1, so three links
            // give items 1, 2 and 3.
            for(int i = 0; i < copyLinks.size(); i++) {
                String title = null;

                if(copyLinks.size() == 1) {
                    title = Utilities.getInstance().getStringResource(R.string.hc_message_list_copy_link);
                } else {
                    title = String.format(Utilities.getInstance().getStringResource(R.string.hc_message_list_copy_link_n), (i+1));
                }

                // All items share the view's id and order 0, so each one is told apart only by its
                // own click listener.
                MenuItem item = menu.add(Menu.NONE, v.getId(), 0, title);
                // The index is copied to a final local for each item, so every listener copies its
                // own link.
                final int index = i;
                item.setOnMenuItemClickListener((m) -> onCopyLinkSelected(index, m));
            }
        }

        /**
         * Copies the chosen link to the clipboard and returns true to mark the selection as
         * handled.
         */
        private boolean onCopyLinkSelected(int index, MenuItem item) {
            String link = copyLinks.get(index);
            Utilities.getInstance().copyToClipboard(link);
            return true;
        }
    }

    public class SentImageHolder extends RecyclerView.ViewHolder {
        public TextView timeText;
        public ImageButton imageView;
        public ImageButton cancelButton;

        public SentImageHolder(View itemView) {
            super(itemView);

            timeText = itemView.findViewById(R.id.text_message_time);
            imageView = itemView.findViewById(R.id.image_message_photo);
            cancelButton = itemView.findViewById(R.id.image_cancel_upload_message_photo);
        }

        public void bind(Message message) {
            timeText.setText(message.getTimeLabel());

            // Image loading for this message is handed to the shared bitmap loader, which targets
            // imageView.
            BitmapLoader.getInstance().load(context, message, imageView, 1);

            imageView.setOnClickListener((v) -> onImageClick(message, v));

            // The cancel listener is attached only for unsent messages; a sent message just hides
            // the button.
            if(message.isUnsent()) {
                cancelButton.setVisibility(View.VISIBLE);
                cancelButton.setOnClickListener((v) -> onCancelClick(message, v));
            } else {
                cancelButton.setVisibility(View.GONE);
            }
        }

        /**
         * Called from applyMessageState while the holder is tracked. Shows the processing text
         * only while the stage is SERVER_PROCESSING and the message is still unsent; otherwise it
         * shows the normal time label. The cancel button follows the unsent state, and its
         * listener comes from bind.
         */
        public void applyUploadState(Message message, UploadStage stage) {
            if(stage == UploadStage.SERVER_PROCESSING && message.isUnsent()) {
                timeText.setText(R.string.hc_processing_text);
            } else {
                timeText.setText(message.getTimeLabel());
            }

            if(message.isUnsent()) {
                cancelButton.setVisibility(View.VISIBLE);
            } else {
                cancelButton.setVisibility(View.GONE);
            }
        }

        /**
         * Tells the activity to skip its next resume handling, then passes the message to
         * PhotoViewActivity through its static photoData field rather than as intent extras.
         */
        private void onImageClick(Message message, View view) {
            activity.setSkipNextResume();

            Intent intent = new Intent(context, PhotoViewActivity.class);
            PhotoViewActivity.photoData = message;
            startActivitySafely(context, intent);
        }

        private void onCancelClick(Message message, View view) {
            activity.removeMessageLater(message);
        }
    }

    public class SentVideoHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
        public TextView messageText;
        public TextView timeText;
        public ImageButton thumbnailButton;
        public ImageButton cancelButton;
        public List<String> copyLinks = new ArrayList<>();
        /**
         * The thumbnail task for the current message; kept so a rebind or recycle can cancel it.
         */
        public VideoThumbnailTask uploadTask;

        public SentVideoHolder(View itemView) {
            super(itemView);

            messageText = itemView.findViewById(R.id.text_message_body);
            timeText = itemView.findViewById(R.id.text_message_time);
            thumbnailButton = itemView.findViewById(R.id.image_message_video);
            cancelButton = itemView.findViewById(R.id.image_cancel_upload_message_photo);

            itemView.setOnCreateContextMenuListener(this);
        }

        /**
         * An unsent video shows a fixed placeholder text and no links. A sent one shows its
         * linkified text and offers those links on long press.
         */
        public void bind(Message message) {
            boolean unsent = message.isUnsent();

            // Apply text and links
            if(unsent) {
                messageText.setText("(video)");
            } else {
                String text = message.getMessage();
                // A message whose text is exactly "(video)" shows its video link, and offers it
                // for copying, in place of that text.
                if (text.equals("(video)")) {
                    messageText.setText(Utilities.getInstance().linkifyText(message.getVideoLink()));
                    copyLinks = Utilities.getInstance().extractUrls(message.getVideoLink());
                } else {
                    messageText.setText(Utilities.getInstance().linkifyText(text));
                    copyLinks = Utilities.getInstance().extractUrls(text);
                }
                messageText.setMovementMethod(LinkMovementMethod.getInstance());
            }

            timeText.setText(message.getTimeLabel());

            // While unsent, an upload icon on a dark background stands in for the thumbnail and no
            // load is started.
            if(unsent) {
                thumbnailButton.setBackgroundColor(ContextCompat.getColor(context, android.R.color.background_dark));
                thumbnailButton.setImageResource(android.R.drawable.stat_sys_upload);
            } else {
                // The previous bind's task is cancelled before a new one starts, so each holder
                // runs at most one thumbnail load.
                if(uploadTask != null) {
                    uploadTask.cancel(true);
                }

                uploadTask = new VideoThumbnailTask(context, thumbnailButton);
                uploadTask.load(message);

                thumbnailButton.setOnClickListener((v) -> onThumbnailClick(message, v));
            }

            if(unsent) {
                messageText.setBackgroundResource(R.drawable.rounded_rectangle_offline_sent);
                cancelButton.setVisibility(View.VISIBLE);
                cancelButton.setOnClickListener((v) -> onCancelClick(message, v));
            } else {
                messageText.setBackgroundResource(R.drawable.rounded_rectangle_sent);
                cancelButton.setVisibility(View.GONE);
            }
        }

        private void onThumbnailClick(Message message, View view) {
            activity.setSkipNextResume();
            VideoViewActivity.start(context, message);
        }

        /**
         * Same rules as for sent images: the processing text appears only during SERVER_PROCESSING
         * while the message is unsent, and the cancel button follows the unsent state.
         */
        public void applyUploadState(Message message, UploadStage stage) {
            if(stage == UploadStage.SERVER_PROCESSING && message.isUnsent()) {
                timeText.setText(R.string.hc_processing_text);
            } else {
                timeText.setText(message.getTimeLabel());
            }

            if(message.isUnsent()) {
                cancelButton.setVisibility(View.VISIBLE);
            } else {
                cancelButton.setVisibility(View.GONE);
            }
        }

        /**
         * Called from onViewRecycled; clearing the field makes the next bind start a fresh task
         * with nothing to cancel.
         */
        public void release() {
            if(uploadTask != null) {
                uploadTask.cancel(true);
                uploadTask = null;
            }
        }

        private void onCancelClick(Message message, View view) {
            activity.removeMessageLater(message);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Same copy-link menu as for sent text, built from the links chosen in bind.
            for(int i = 0; i < copyLinks.size(); i++) {
                String title = null;

                if(copyLinks.size() == 1) {
                    title = Utilities.getInstance().getStringResource(R.string.hc_message_list_copy_link);
                } else {
                    title = String.format(Utilities.getInstance().getStringResource(R.string.hc_message_list_copy_link_n), (i+1));
                }

                MenuItem item = menu.add(Menu.NONE, v.getId(), 0, title);
                final int index = i;
                item.setOnMenuItemClickListener((m) -> onCopyLinkSelected(index, m));
            }
        }

        private boolean onCopyLinkSelected(int index, MenuItem item) {
            String link = copyLinks.get(index);
            Utilities.getInstance().copyToClipboard(link);
            return true;
        }
    }

    /**
     * Static nested class: unlike the other holders, it needs no adapter field. It shows received
     * text with blue links and a "sender | company" label.
     */
    public static class ReceivedTextHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
        public TextView messageText;
        public TextView timeText;
        public TextView nameText;
        public List<String> copyLinks = new ArrayList<>();

        public ReceivedTextHolder(View itemView) {
            super(itemView);

            messageText = itemView.findViewById(R.id.text_message_body);
            timeText = itemView.findViewById(R.id.text_message_time);
            nameText = itemView.findViewById(R.id.text_message_name);

            itemView.setOnCreateContextMenuListener(this);
        }

        public void bind(Message message) {
            // Apply text and links
            String text = message.getMessage();
            messageText.setText(Utilities.getInstance().linkifyText(text));
            messageText.setMovementMethod(LinkMovementMethod.getInstance());
            messageText.setLinkTextColor(Color.BLUE);

            // Extract urls for long press
            copyLinks = Utilities.getInstance().extractUrls(text);

            timeText.setText(message.getTimeLabel());
            // The label is the sender's name, a bar, then the company name, for example "Agent |
            // Store".
            nameText.setText(String.format("%s | %s", message.getSender().getName(), Helpchatter.getInstance().getCompanyName()));
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Same copy-link menu as the other text holders: a plain title for one link, numbered
            // titles for several.
            for(int i = 0; i < copyLinks.size(); i++) {
                String title = null;

                if(copyLinks.size() == 1) {
                    title = Utilities.getInstance().getStringResource(R.string.hc_message_list_copy_link);
                } else {
                    title = String.format(Utilities.getInstance().getStringResource(R.string.hc_message_list_copy_link_n), (i+1));
                }

                MenuItem item = menu.add(Menu.NONE, v.getId(), 0, title);
                final int index = i;
                item.setOnMenuItemClickListener((m) -> onCopyLinkSelected(index, m));
            }
        }

        private boolean onCopyLinkSelected(int index, MenuItem item) {
            String link = copyLinks.get(index);
            Utilities.getInstance().copyToClipboard(link);
            return true;
        }
    }

    /**
     * Like the sent image row but without a cancel button, and with the sender and company label.
     */
    public class ReceivedImageHolder extends RecyclerView.ViewHolder {
        public TextView timeText;
        public TextView nameText;
        public ImageButton imageView;

        public ReceivedImageHolder(View itemView) {
            super(itemView);

            timeText = itemView.findViewById(R.id.text_message_time);
            nameText = itemView.findViewById(R.id.text_message_name);
            imageView = itemView.findViewById(R.id.image_message_photo);
        }

        public void bind(Message message) {
            timeText.setText(message.getTimeLabel());
            nameText.setText(String.format("%s | %s", message.getSender().getName(), Helpchatter.getInstance().getCompanyName()));

            BitmapLoader.getInstance().load(context, message, imageView, 1);

            // Opens the same full-screen photo view as sent images, through the static photoData
            // field.
            imageView.setOnClickListener((v) -> onImageClick(message, v));
        }

        private void onImageClick(Message message, View view) {
            activity.setSkipNextResume();

            Intent intent = new Intent(context, PhotoViewActivity.class);
            PhotoViewActivity.photoData = message;
            startActivitySafely(context, intent);
        }
    }

    public class ReceivedVideoHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
        public TextView messageText;
        public TextView timeText;
        public TextView nameText;
        public ImageButton thumbnailButton;
        public List<String> copyLinks = new ArrayList<>();
        public VideoThumbnailTask uploadTask;

        public ReceivedVideoHolder(View itemView) {
            super(itemView);

            messageText = itemView.findViewById(R.id.text_message_body);
            timeText = itemView.findViewById(R.id.text_message_time);
            nameText = itemView.findViewById(R.id.text_message_name);
            thumbnailButton = itemView.findViewById(R.id.image_message_video);

            itemView.setOnCreateContextMenuListener(this);
        }

        /**
         * The text shows the video link when the message text is exactly "(video)" and the
         * linkified text otherwise; the thumbnail load is always started, since received videos
         * have no upload state.
         */
        public void bind(Message message) {
            // Apply text and links
            String text = message.getMessage();
            if (text.equals("(video)")) {
                messageText.setText(Utilities.getInstance().linkifyText(message.getVideoLink()));
                copyLinks = Utilities.getInstance().extractUrls(message.getVideoLink());
            } else {
                messageText.setText(Utilities.getInstance().linkifyText(text));
                copyLinks = Utilities.getInstance().extractUrls(text);
            }
            messageText.setMovementMethod(LinkMovementMethod.getInstance());

            timeText.setText(message.getTimeLabel());
            nameText.setText(String.format("%s | %s", message.getSender().getName(), Helpchatter.getInstance().getCompanyName()));

            // Cancels the thumbnail load still running from this holder's previous message.
            if(uploadTask != null) {
                uploadTask.cancel(true);
            }

            uploadTask = new VideoThumbnailTask(context, thumbnailButton);
            uploadTask.load(message);

            thumbnailButton.setOnClickListener((v) -> onThumbnailClick(message, v));
        }

        private void onThumbnailClick(Message message, View view) {
            activity.setSkipNextResume();
            VideoViewActivity.start(context, message);
        }

        /**
         * Called from onViewRecycled to stop the thumbnail load before the holder is reused.
         */
        public void release() {
            if(uploadTask != null) {
                uploadTask.cancel(true);
                uploadTask = null;
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Builds the same copy-link menu from the links chosen in bind.
            for(int i = 0; i < copyLinks.size(); i++) {
                String title = null;

                if(copyLinks.size() == 1) {
                    title = Utilities.getInstance().getStringResource(R.string.hc_message_list_copy_link);
                } else {
                    title = String.format(Utilities.getInstance().getStringResource(R.string.hc_message_list_copy_link_n), (i+1));
                }

                MenuItem item = menu.add(Menu.NONE, v.getId(), 0, title);
                final int index = i;
                item.setOnMenuItemClickListener((m) -> onCopyLinkSelected(index, m));
            }
        }

        private boolean onCopyLinkSelected(int index, MenuItem item) {
            String link = copyLinks.get(index);
            Utilities.getInstance().copyToClipboard(link);
            return true;
        }
    }
}
