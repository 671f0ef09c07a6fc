/*
 * Provides shared setup for the help-chat Robolectric tests, plus helpers to open the chat screen,
 * wait for asynchronous work and inspect the shown messages. Each chat screen opened through
 * openChat is recorded, so teardown can close it before the socket is disconnected and the server
 * stopped. waitFor lets network results reach the UI by draining the main looper until a condition
 * holds.
 */
package com.alvolor.helpchatter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;

import androidx.recyclerview.widget.RecyclerView;

import com.alvolor.shared.helpchatter.KaHelpchatter;

import localserver.HelpChatServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.time.Instant;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the local help-chat server, points the SDK at it and initialises it as the engine does
 * (KaHelpchatter.init with the game's activity).
 */
public abstract class HelpChatTestBase {
    protected HelpChatServer server;
    protected Activity host;
    /**
     * Holds the chat screens opened through openChat, which stopServer closes.
     */
    private final List<ActivityController<HelpchatterActivity>> chats = new ArrayList<>();

    @Before
    public void startServerAndInit() throws Exception {
        // The app's clock reads the real time, as the server's does.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        server = new HelpChatServer();
        server.start();
        // The SDK's API and socket endpoints are set before init, so the SDK talks to the local
        // server from its first call.
        ServerApiHelper.getInstance().setCustomServerUrl(server.apiUrl());
        SocketIoHelper.serverUrl = server.socketUrl();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        KaHelpchatter.init(host);
    }

    @After
    public void stopServer() {
        for (ActivityController<HelpchatterActivity> chat : chats) {
            // A screen the test already destroyed is skipped.
            if (!chat.get().isDestroyed()) {
                chat.pause().stop().destroy();
            }
        }
        SocketIoHelper.getInstance().disconnect();
        server.stop();
    }

    /** Opens the chat as the game does and returns the started chat screen, resumed. */
    protected ActivityController<HelpchatterActivity> openChat() {
        KaHelpchatter.openHelpchatter();
        // Runs work queued on the main looper, so the started intent can be read from the host
        // activity.
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(host).getNextStartedActivity();
        // setup takes the screen through create, start and resume.
        ActivityController<HelpchatterActivity> chat = Robolectric.buildActivity(HelpchatterActivity.class, started).setup();
        chats.add(chat);
        return chat;
    }

    /** Opens the chat and waits until its history has loaded. */
    protected HelpchatterActivity openLoadedChat() {
        HelpchatterActivity chat = openChat().get();
        waitFor(() -> chat.loadingProgressBar.getVisibility() != android.view.View.VISIBLE);
        return chat;
    }

    protected static void waitFor(BooleanSupplier condition) {
        // Polls for up to 15 seconds, idling the main looper and sleeping 20 ms between checks.
        // This lets background threads progress while posted UI work runs, and a timeout fails the
        // test with an AssertionError.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more idle after success runs whatever work the last check posted.
        ShadowLooper.idleMainLooper();
    }

    protected static boolean shows(String text) {
        // Checks the message model, not the views, and iterates while holding the list's lock.
        synchronized (MessageManager.getInstance().messages) {
            for (Message m : MessageManager.getInstance().messages) {
                if (text.equals(m.getMessage())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A view holder bound, as the list binds it, to the shown message with this text. */
    protected static RecyclerView.ViewHolder holderFor(HelpchatterActivity chat, String text) {
        List<Message> messages = MessageManager.getInstance().messages;
        for (int i = 0; i < messages.size(); i++) {
            if (text.equals(messages.get(i).getMessage())) {
                // Uses the message's index in the manager's list as the adapter position.
                RecyclerView.ViewHolder holder = chat.adapter.createViewHolder(chat.recyclerView, chat.adapter.getItemViewType(i));
                chat.adapter.bindViewHolder(holder, i);
                return holder;
            }
        }
        throw new AssertionError("not shown: " + text);
    }

    protected static void send(HelpchatterActivity chat, String text) {
        // Moves the app clock 50 ms forward before each send, so back-to-back sends read different
        // times.
        ShadowSystemClock.advanceBy(Duration.ofMillis(50));
        chat.chatInput.setText(text);
        chat.findViewById(R.id.layout_chatbox_send).performClick();
    }
}
