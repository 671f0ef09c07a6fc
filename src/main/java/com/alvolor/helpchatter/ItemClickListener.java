package com.alvolor.helpchatter;

public interface ItemClickListener {
    void onItemClick(int position);
}
