/*
 * Keeps the chat state as a singleton and stores it in SharedPrefs. messages is the display list,
 * where a date marker from Message.fromTimestamp goes before a message whose day differs from
 * lastTimestamp; pendingMessages holds client messages awaiting confirmation, newMessages is what
 * saveMessages writes, and unsentMessages holds entries trimmed on load that sendNextUnsent puts
 * back at the front. loadMessages resets and restores everything, and persistAll writes it back.
 */
package com.alvolor.helpchatter;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageManager {

    public static class MessageManagerHolder {
        public static final MessageManager INSTANCE = new MessageManager();
    }

    public static MessageManager getInstance() {
        return MessageManagerHolder.INSTANCE;
    }

    /**
     * Oldest first, holding both messages and date markers, so its size is not the number of
     * messages.
     */
    public List<Message> messages = new ArrayList<>();

    /**
     * Filled only by the trimming in loadMessages and drained from its end by sendNextUnsent.
     */
    public List<Message> unsentMessages = new ArrayList<>();

    /**
     * Everything here is written by saveMessages; date markers are never added to it.
     */
    public List<Message> newMessages = new ArrayList<>();

    /**
     * Client messages not yet confirmed; saveUnsentMessages writes them under the unsent keys.
     */
    public List<Message> pendingMessages = new ArrayList<>();

    /**
     * Timestamp of the latest appended message; insertByTimestamp compares against it, so callers
     * update it only after that call.
     */
    public long lastTimestamp;

    /**
     * Null or empty gives the plain keys; prefix "A" gives "hcMsgACount", "hcMsgA3",
     * "hcMsgUnsentACount" and "hcMsgUnsentA3" for index 3.
     */
    public String keyPrefix;

    public String userName = "";
    public String supportName = "";

    public void setKeyPrefix(String keyPrefix) {
        this.keyPrefix = keyPrefix;
    }

    public void setUserName(String userName) {

        this.userName = userName;
    }

    public void setUserAndSupportName(String userName, String supportName) {
        this.userName = userName;
        this.supportName = supportName;
    }

    public int getUnsentCount() {
        return unsentMessages.size();
    }

    public long getLastTimestamp() {
        return lastTimestamp;
    }

    public int getMessageCount() {
        return messages.size();
    }

    public final String getMessageCountKey() {
        return (keyPrefix != null && !keyPrefix.isEmpty()) ? "hcMsg" + keyPrefix + "Count" : "hcMsgCount";
    }

    public final String getMessageKey(int messageNo) {
        String prefix = (keyPrefix != null && !keyPrefix.isEmpty()) ? "hcMsg" + keyPrefix : "hcMsg";
        return prefix + messageNo;
    }

    public final String getUnsentCountKey() {
        return (keyPrefix != null && !keyPrefix.isEmpty()) ? "hcMsgUnsent" + keyPrefix + "Count" : "hcMsgUnsentCount";
    }

    public final String getUnsentKey(int messageNo) {
        String prefix = (keyPrefix != null && !keyPrefix.isEmpty()) ? "hcMsgUnsent" + keyPrefix : "hcMsgUnsent";
        return prefix + messageNo;
    }

    /**
     * Appends a client message to both messages and pendingMessages without a date marker or a
     * change to lastTimestamp; the rating check runs first so it still sees the previous last
     * message.
     */
    public Message addClientMessage(long clientTimestamp, String content, MediaUpload media) {
        Message msg = new Message(clientTimestamp, content, new ValueWrapper(Helpchatter.getInstance().getUsername()), 0, Message.MessageSource.Client, media, 0, 0);
        sendRatingIfNeeded();
        messages.add(msg);
        pendingMessages.add(msg);
        return msg;
    }

    public Message getFirstPendingMessage() {
        return (!pendingMessages.isEmpty()) ? pendingMessages.get(0) : null;
    }

    /**
     * Does nothing without a user name; a missing support name is filled from resources and kept
     * for later calls.
     */
    public void addSupportGreeting(Context context) {
        if (userName.isEmpty()) {
            return;
        }
        if (supportName.isEmpty()) {
            supportName = context.getResources().getString(R.string.hc_message_list_customer_support_name);
        }
        Message greeting = Message.create(context.getResources().getString(R.string.hc_message_list_greeting, userName), supportName, Message.MessageSource.Server);
        messages.add(greeting);
        // The greeting is added before insertByTimestamp so that indexOf finds it and a needed
        // date marker lands just before it.
        insertByTimestamp(greeting);
        newMessages.add(greeting);
        lastTimestamp = greeting.getTimestamp();
    }

    public boolean isLastMessage(Message message) {
        // Identity comparison, so an equal but distinct Message does not count as the last one.
        return (!this.messages.isEmpty() && message == this.messages.get(messages.size() - 1));
    }

    /**
     * Prepends an older message with its own date marker at index 0. If the entry then at index 2
     * reports isRemote and falls on the same day, it is dropped: [X, m1] with X from Monday plus
     * Monday's m0 gives [D, m0, X, m1], then [D, m0, m1].
     */
    public void addToDisplay(Message msg) {
        long remoteTimestamp = msg.getTimestamp();
        messages.add(0, Message.fromTimestamp(remoteTimestamp));
        messages.add(1, msg);
        if (messages.size() > 2) {
            Message secondMessage = messages.get(2);
            if (null != secondMessage && secondMessage.isRemote()) {
                if (Utilities.getInstance().isSameDay(remoteTimestamp, secondMessage.getTimestamp())) {
                    messages.remove(2);
                }
            }
        }
    }

    public final void insertByTimestamp(@NonNull Message msg) {
        long msgTimestamp = msg.getTimestamp();
        long clientTimestamp = System.currentTimeMillis();
        // An unsent message has no server time yet, so the current clock decides its day.
        if (msg.isUnsent()) {
            msgTimestamp = clientTimestamp;
        }

        // A marker is added when the list is empty or the day differs from lastTimestamp; it goes
        // just before msg if msg is already listed, else at the end. With lastTimestamp at 0, as
        // after loadMessages, the first message always gets one.
        if (messages.isEmpty() || !Utilities.getInstance().isSameDay(msgTimestamp, lastTimestamp)) {
            int index = messages.indexOf(msg);
            if (index != -1) {
                messages.add(index, Message.fromTimestamp(msgTimestamp));
            } else {
                messages.add(Message.fromTimestamp(msgTimestamp));
            }
        }
    }


    /**
     * Scans from the newest entry back over entries whose isRemote is false: true on an exact sid
     * and timestamp match, false at the first entry whose sid and timestamp are both larger than
     * the given ones, or when nothing matches.
     */
    public final boolean isDuplicate(long sid, long timestamp) {
        for (int i = messages.size() - 1; i >= 0; --i) {
            Message msg = messages.get(i);
            if (!msg.isRemote()) {
                long msgSid = msg.getSid();
                long msgTimestamp = msg.getTimestamp();
                if (sid < msgSid && timestamp < msgTimestamp) {
                    return false;
                }
                if (sid == msgSid && timestamp == msgTimestamp) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Removes at most one pending message, the first with this sid; no match is a no-op.
     */
    public final void removeUnsentById(long sid) {
        for (int i = 0; i < pendingMessages.size(); ++i) {
            if (sid == pendingMessages.get(i).getSid()) {
                pendingMessages.remove(i);
                break;
            }
        }
    }

    /**
     * Appends a server message like onDownloadMessage but without a duplicate check; on any
     * exception the error is logged and the callback still completes, so the caller is not left
     * waiting.
     */
    public void addMessage(JSONObject jMessage, final CompletionCallback callback) {
        try {
            Message msg = new Message(jMessage, true);
            sendRatingIfNeeded();
            messages.add(msg);
            insertByTimestamp(msg);
            newMessages.add(msg);
            lastTimestamp = msg.getTimestamp();

            msg.downloadImage(callback);
        } catch (Exception e) {
            Helpchatter.getInstance().logError("MessageManager.addMessage: error=" + e);
            callback.onComplete();
        }
    }

    /**
     * Puts an older server message at the front through addToDisplay; it never enters newMessages
     * or moves lastTimestamp, so saveMessages does not store it.
     */
    public void insertMessage(JSONObject jMessage, final CompletionCallback callback) {
        try {
            Message msg = new Message(jMessage, true);
            addToDisplay(msg);
            msg.downloadImage(callback);
        } catch (Exception e) {
            Helpchatter.getInstance().logError("MessageManager.insertMessage: error=" + e);
            callback.onComplete();
        }
    }

    public void onDownloadMessage(JSONObject jMessage, final CompletionCallback callback) {
        try {
            long sid = jMessage.getLong("sid");
            // A missing sid throws into the catch below; a missing timestamp reads as 0.
            long timestamp = jMessage.optLong("timestamp", 0);

            boolean isDuplicate = isDuplicate(sid, timestamp);
            // Any pending copy with this sid is dropped whether or not the message is new.
            removeUnsentById(sid);
            if (!isDuplicate) {
                Message msg = new Message(jMessage, true);
                sendRatingIfNeeded();
                messages.add(msg);
                insertByTimestamp(msg);
                newMessages.add(msg);
                lastTimestamp = msg.getTimestamp();

                msg.downloadImage(callback);
            } else {
                // A duplicate only advances lastTimestamp and completes at once.
                lastTimestamp = timestamp;
                callback.onComplete();
            }
        } catch (JSONException e) {
            Helpchatter.getInstance().logError("MessageManager.onDownloadMessage: error=" + e);
            callback.onComplete();
        }
    }

    /**
     * Used once a time is assigned: the message leaves pendingMessages and moves to the end of
     * messages, with a date marker if its day changed.
     */
    public void updateMessageTime(Message message, long clientTimestamp) {
        message.setTimestamp(clientTimestamp);
        pendingMessages.remove(message);
        messages.remove(message);
        messages.add(message);
        insertByTimestamp(message);
        newMessages.add(message);
        lastTimestamp = message.getTimestamp();
    }

    /**
     * Like updateMessageTime, but the message keeps its place in messages, so a needed marker goes
     * just before it; an empty videoUrl keeps the old one, and the attachment is released.
     */
    public void updateMessage(Message message, long clientTimestamp, String videoUrl) {
        message.setTimestamp(clientTimestamp);
        if (!videoUrl.isEmpty()) {
            message.setVideoUrl(videoUrl);
        }
        message.releaseAttachment();
        pendingMessages.remove(message);
        insertByTimestamp(message);
        newMessages.add(message);
        lastTimestamp = message.getTimestamp();
    }

    public void removeMessage(Message message) {
        message.releaseAttachment();
        pendingMessages.remove(message);
        messages.remove(message);
    }

    /**
     * Stops when the count reaches 0 even if unsentMessages still has entries; sendNextUnsent
     * itself stops early once the list empties.
     */
    private void sendUnsent(int unsentCount, CompletionCallback callback) {
        if (unsentCount > 0) {
            sendNextUnsent(unsentCount, callback);
        } else {
            callback.onComplete();
        }
    }

    /**
     * uploadProgress holds the slot index set by loadMessages, or -1 for none; the message is
     * rewritten into that slot and the index cleared, so a second call writes nothing.
     */
    public void persistMessage(Message message) {
        int uploadProgress = message.getUploadProgress();
        if (uploadProgress != -1) {
            message.setUploadProgress(-1);
            writeMessage(uploadProgress, message.toJsonString());
            SharedPrefs.commit();
        }
    }

    public void sendNextUnsent(int unsentCount, CompletionCallback callback) {
        int size = unsentMessages.size();
        if (size == 0) {
            callback.onComplete();
        } else {
            // Takes the last entry, the newest trimmed one, and prepends it, so repeated calls
            // rebuild history backward; the next step waits for the image download callback.
            Message message = unsentMessages.get(size - 1);
            unsentMessages.remove(message);
            addToDisplay(message);
            message.downloadImage(() -> {
                sendUnsent(unsentCount - 1, callback);
            });
        }
    }

    public void sendRatingIfNeeded() {
        if (needsRating()) {
            // Marking the last message hidden makes needsRating false, so the rating for a survey
            // message is sent only once.
            Message lastMessage = messages.get(messages.size() - 1);
            lastMessage.markHidden();
            ServerApiHelper.getInstance().ratingConversation(lastMessage.getChatSurvey(), lastMessage.getTimestamp(), null);
        }
    }

    public boolean needsRating() {
        // True only when the last entry carries a chat survey not yet hidden by
        // sendRatingIfNeeded.
        if (!messages.isEmpty()) {
            Message lastMessage = messages.get(messages.size() - 1);
            if (lastMessage.hasChatSurvey() && !lastMessage.isHidden()) {
                return true;
            }
        }
        return false;
    }

    public final void setMessageCount(int count) {
        SharedPrefs.putInt(getMessageCountKey(), count);
    }

    public final void setUnsentCount(int count) {
        SharedPrefs.putInt(getUnsentCountKey(), count);
    }

    public final void writeMessage(int index, String jsonString) {
        SharedPrefs.putString(getMessageKey(index), jsonString);
    }

    public final void writeUnsentMessage(int index, String jsonString) {
        SharedPrefs.putString(getUnsentKey(index), jsonString);
    }

    public final String readMessage(int index) {
        return SharedPrefs.getString(getMessageKey(index));
    }

    public final String readUnsentMessage(int index) {
        return SharedPrefs.getString(getUnsentKey(index));
    }

    public final int readMessageCount() {
        return SharedPrefs.getInt(getMessageCountKey());
    }

    public final int readUnsentCount() {
        return SharedPrefs.getInt(getUnsentCountKey());
    }

    public void loadMessages() {
        messages.clear();
        unsentMessages.clear();
        newMessages.clear();
        pendingMessages.clear();
        lastTimestamp = 0;
        // Version 0 is the legacy layout with unprefixed keys; any value other than 0 or 1 leaves
        // every list empty.
        int recordVer = SharedPrefs.getInt("hcMsgVer");
        if (recordVer == 0) {
            // Legacy storage: only unsent messages are restored
            int oldMsgCount = SharedPrefs.getInt("hcMsgCount");
            for (int i = 0; i < oldMsgCount; ++i) {
                String jsonString = SharedPrefs.getString("hcMsg" + i);
                if (jsonString == null || jsonString.isEmpty()) {
                    String logString = "oldMsgCount=" + oldMsgCount + ",i=" + i + ",jsonString=" + jsonString + ",recordVer=" + recordVer;
                    Helpchatter.getInstance().logError("MessageManager.loadMessages PREFERENCES_SAVE: " + logString);
                    continue;
                }
                Message message = Message.fromJsonString(jsonString);
                if (message != null) {
                    // The stored index is kept in uploadProgress so persistMessage can rewrite the
                    // same slot.
                    message.setUploadProgress(i);
                    if (message.isUnsent()) {
                        messages.add(message);
                        pendingMessages.add(message);
                    }
                }
            }
        } else if (recordVer == 1) {
            int oldMsgCount = readMessageCount();
            for (int i = 0; i < oldMsgCount; ++i) {
                String jsonString = readMessage(i);
                if (jsonString == null || jsonString.isEmpty()) {
                    String logString = "oldMsgCount=" + oldMsgCount + ",jsonString=" + jsonString + ",recordVer=" + recordVer;
                    Helpchatter.getInstance().logError("MessageManager.loadMessages PREFERENCES_SAVE: " + logString);
                    continue;
                }
                Message message = Message.fromJsonString(jsonString);
                if (message != null) {
                    message.setUploadProgress(i);
                    messages.add(message);
                    // Each saved message gets a date marker when its day differs from the one
                    // before, and goes back into newMessages so the next save keeps it.
                    insertByTimestamp(message);
                    newMessages.add(message);
                    lastTimestamp = message.getTimestamp();
                }
            }
            oldMsgCount = readUnsentCount();
            for (int i = 0; i < oldMsgCount; ++i) {
                String jsonString = readUnsentMessage(i);
                if (jsonString == null || jsonString.isEmpty()) {
                    String logString = "oldMsgCount=" + oldMsgCount + ",jsonString=" + jsonString;
                    Helpchatter.getInstance().logError("MessageManager.loadMessages PREFERENCES_UNSENT: " + logString);
                    continue;
                }
                // Unsent entries get no slot index and no date marker here.
                Message message = Message.fromJsonString(jsonString);
                if (message != null) {
                    messages.add(message);
                    pendingMessages.add(message);
                }
            }
        }
        // Keeps at most ten entries by dropping from the front, but stops at the first unsent one
        // so it and everything after it stay: 14 entries with no unsent among the first four lose
        // those four. Dropped entries whose isRemote is false go to unsentMessages for
        // sendNextUnsent.
        while (messages.size() > 10) {
            Message msg = messages.get(0);
            if (msg.isUnsent()) {
                break;
            }
            if (!msg.isRemote()) {
                unsentMessages.add(msg);
            }
            messages.remove(0);
        }
    }

    public void persistAll() {
        // The rating check runs first so a message it marks hidden is stored that way.
        sendRatingIfNeeded();
        saveMessages();
        saveUnsentMessages();
    }

    public void saveMessages() {
        // The version is written and committed before any message, so a later load reads the
        // prefixed layout.
        SharedPrefs.putInt("hcMsgVer", 1);
        SharedPrefs.commit();
        int messagesSize = newMessages.size();
        if (messagesSize > 0) {
            int offset = 0;
            // Only the last 100 entries are kept: with 130, offset is 30 and entries 30 to 129
            // fill slots 0 to 99. An empty newMessages leaves the previous count and entries as
            // they were.
            if (messagesSize > 100) {
                offset = messagesSize - 100;
                messagesSize = 100;
            }
            setMessageCount(messagesSize);
            for (int i = 0; i < messagesSize; ++i) {
                Message tempMessage = newMessages.get(i + offset);
                writeMessage(i, tempMessage.toJsonString());
            }
            SharedPrefs.commit();
        }
    }

    public final void saveUnsentMessages() {
        int unsentSize = 0;

        // Photo and video placeholders are dropped from both lists instead of saved; walking
        // backward keeps removals from skipping entries.
        for (int i = pendingMessages.size() - 1; i >= 0; --i) {
            Message tempUnsent = pendingMessages.get(i);
            if (tempUnsent.isClientPhotoPlaceholder() || tempUnsent.isClientVideoPlaceholder()) {
                pendingMessages.remove(i);
                messages.remove(tempUnsent);
            }
        }

        for (int i = 0; i < pendingMessages.size(); ++i) {
            Message tempUnsent = pendingMessages.get(i);
            writeUnsentMessage(unsentSize++, tempUnsent.toJsonString());
        }

        // The count is written even when 0, so slots left from a longer earlier save are no longer
        // read.
        setUnsentCount(unsentSize);
        SharedPrefs.commit();
    }
}
