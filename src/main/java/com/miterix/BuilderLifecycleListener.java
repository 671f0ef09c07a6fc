/*
 * Forwards process lifecycle callbacks from PhoenixLifecycleObserver to PhoenixCloud. On start it
 * registers the NetworkUtil listener and resumes the PhoenixCloud singleton's session on
 * PhoenixThread. On stop it unregisters the listener and posts a session pause. Activity pauses go
 * straight to SessionMan.
 */
package com.miterix;

import com.cynovik.networkutil.NetworkUtil;

import java.util.Objects;

class BuilderLifecycleListener implements PhoenixLifecycleObserver.Listener {
    final PhoenixCloud.Builder builder;

    private static void resumeCloud(PhoenixCloud cloud) {
        cloud.resumeSession();
    }

    private static void pauseCloud() {
        PhoenixCloud.pauseSession();
    }

    BuilderLifecycleListener(PhoenixCloud.Builder builder) {
        this.builder = builder;
    }

    @Override
    public void onProcessResume() {
    }

    /**
     * 當進入前台時，register() 註冊網路監聽，並恢復 session
     */
    @Override
    public void onProcessStart() {
        NetworkUtil networkUtil = NetworkUtil.getInstance();
        if (networkUtil != null) {
            networkUtil.register();
        }
        PhoenixCloud cloud = PhoenixCloud.instance;
        // Throws NullPointerException on the calling thread if a start arrives before
        // PhoenixCloud.instance has been set, so the resume is never posted with a null target.
        Objects.requireNonNull(cloud);
        PhoenixThread.execute(() -> resumeCloud(cloud));
    }

    /**
     * 當離開前台時，unregister() 取消網路監聽，並暫停 session
     */
    @Override
    public void onProcessStop() {
        NetworkUtil networkUtil = NetworkUtil.getInstance();
        if (networkUtil != null) {
            networkUtil.unregister();
        }
        PhoenixThread.execute(BuilderLifecycleListener::pauseCloud);
    }

    @Override
    public void onPause() {
        SessionMan.getInstance().onActivityPause();
    }
}
