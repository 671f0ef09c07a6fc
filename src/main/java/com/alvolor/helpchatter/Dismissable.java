package com.alvolor.helpchatter;

public interface Dismissable {
    void dismiss();

    interface DismissCallback {
        void onDismiss(Dismissable dialog, boolean close);
    }
}
