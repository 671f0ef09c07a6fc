/*
 * A FAQ entry with an id and a title; its keywords come from the title, and its URL joins a base
 * URL, the app's bundle id and the id.
 */
package com.alvolor.helpchatter;

import java.util.Arrays;
import java.util.List;

public class FaqItem {

    public int id;
    public String title;

    public FaqItem(int id, String title) {
        this.id = id;
        this.title = title;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public List<String> getKeywords() {
        // Lowercased words split on single spaces with punctuation kept, so "Log in?" gives "log"
        // and "in?".
        return Arrays.asList(title.toLowerCase().split(" "));
    }

    public String getUrl() {
        String baseUrl = FaqManager.getInstance().getBaseUrl();
        if (baseUrl.isEmpty()) {
            baseUrl = "https://www.faq-portal.example/faq/public/";
        }
        return baseUrl + Helpchatter.getInstance().getBundleId() + "/" + id;
    }
}
