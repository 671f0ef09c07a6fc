package com.alvolor.helpchatter;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Manager;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.socket.engineio.client.transports.WebSocket;

import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The chat's live connection (socket.io over a WebSocket). Events: the client emits "socketInfo", "message" (with
 * an ack carrying {timestamp[, video]}), "uploadChunk" (with an ack), "typing" and "background";
 * the server emits "message" and "typing". The chat screen's listeners and the message acks run
 * on the main thread, where the message list changes together with its display.
 */
public class SocketIoHelper {
    private static final SocketIoHelper instance = new SocketIoHelper();

    /** Base URL of the chat's socket.io server. */
    public static String serverUrl = "https://www.supportdesk.example";

    public boolean connected;
    private Socket socket;
    private long lastTypingTime;

    public static SocketIoHelper getInstance() {
        return instance;
    }

    public void connect(Emitter.Listener onConnect) {
        disconnect();
        try {
            socket = IO.socket(serverUrl, IO.Options.builder().setTransports(new String[] {WebSocket.NAME}).build());
        } catch (URISyntaxException e) {
            Helpchatter.getInstance().logError("SocketIoHelper.connect: error=" + e);
            return;
        }
        socket.on(Socket.EVENT_CONNECT, onMain(onConnect));
        socket.connect();
    }

    public void setListeners(Emitter.Listener onMessage, Emitter.Listener onTyping, Emitter.Listener onDisconnect, Emitter.Listener onReconnect) {
        if (socket == null) {
            return;
        }
        socket.on("message", onMain(onMessage));
        socket.on("typing", onMain(onTyping));
        socket.on(Socket.EVENT_DISCONNECT, onMain(onDisconnect));
        socket.io().on(Manager.EVENT_RECONNECT, onMain(onReconnect));
    }

    public void sendSocketInfo() {
        emit("socketInfo", device());
    }

    /**
     * A text goes out as one "message". An attachment first goes out in 64 KB chunks, each waiting
     * for the server's ack, and then the "message" names it; progress reports each step and
     * stops the upload once it is no longer enabled.
     */
    public void sendRequest(Message message, UploadProgressCallback progress, Ack onAck) {
        MediaUpload upload = message.getAttachment();
        if (upload == null) {
            emit("message", toJson(message, null), onMain(onAck));
        } else {
            upload.setChunkSize(64 * 1024);
            sendChunk(message, upload, progress, onAck);
        }
    }

    private void sendChunk(Message message, MediaUpload upload, UploadProgressCallback progress, Ack onAck) {
        if (!progress.isEnabled()) {
            return;
        }
        byte[] data = upload.readChunk();
        if (data == null) {
            progress.onResult("100%", UploadStage.SERVER_PROCESSING);
            emit("message", toJson(message, upload), onMain(onAck));
            return;
        }
        JSONObject chunk = device();
        try {
            chunk.put("sid", message.getSid());
            chunk.put("chunkOffset", upload.chunkOffset);
            chunk.put("state", upload.state);
            chunk.put("data", Base64.encodeToString(data, Base64.NO_WRAP));
        } catch (JSONException e) {
            Helpchatter.getInstance().logError("SocketIoHelper.sendChunk: error=" + e);
        }
        progress.onResult((int) (upload.progress * 100) + "%", UploadStage.UPLOADING);
        emit("uploadChunk", chunk, onMain((Ack) args -> sendChunk(message, upload, progress, onAck)));
    }

    /**
     * Sends at most one typing signal every two seconds.
     */
    public void sendTypingThrottled() {
        long now = System.currentTimeMillis();
        if (now - lastTypingTime >= 2000) {
            lastTypingTime = now;
            emit("typing", device());
        }
    }

    public void sendBackgroundState(boolean inBackground) {
        JSONObject data = device();
        try {
            data.put("inBackground", inBackground);
        } catch (JSONException e) {
            Helpchatter.getInstance().logError("SocketIoHelper.sendBackgroundState: error=" + e);
        }
        emit("background", data);
    }

    public void disconnect() {
        if (socket != null) {
            socket.off();
            socket.io().off();
            socket.disconnect();
            socket = null;
        }
        connected = false;
    }

    private static Emitter.Listener onMain(Emitter.Listener listener) {
        return args -> new Handler(Looper.getMainLooper()).post(() -> listener.call(args));
    }

    private static Ack onMain(Ack ack) {
        return args -> new Handler(Looper.getMainLooper()).post(() -> ack.call(args));
    }

    private void emit(String event, Object... args) {
        if (socket != null && connected) {
            socket.emit(event, args);
        }
    }

    private JSONObject device() {
        JSONObject data = new JSONObject();
        try {
            data.put("bundleId", Helpchatter.getInstance().getBundleId());
            data.put("deviceId", Helpchatter.getUDID());
        } catch (JSONException e) {
            Helpchatter.getInstance().logError("SocketIoHelper.device: error=" + e);
        }
        return data;
    }

    private JSONObject toJson(Message message, MediaUpload upload) {
        JSONObject data = device();
        try {
            data.put("sid", message.getSid());
            data.put("message", message.getMessage());
            data.put("sender", message.getSender().getValue());
            data.put("source", 0);
            if (upload != null) {
                data.put(upload.isVideo ? "videoExtension" : "imageExtension", upload.extension);
            }
        } catch (JSONException e) {
            Helpchatter.getInstance().logError("SocketIoHelper.toJson: error=" + e);
        }
        return data;
    }
}
