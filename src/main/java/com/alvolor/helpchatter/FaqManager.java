/*
 * Singleton that holds the FAQ list, the current search query and an optional base URL, and
 * reorders the list for a search by how closely each item matches.
 */
package com.alvolor.helpchatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FaqManager {

    /**
     * The holder class is initialised on the first getInstance call, so the instance is built
     * lazily and only once.
     */
    public static class FaqManagerHolder {
        public static final FaqManager INSTANCE = new FaqManager();
    }

    public static FaqManager getInstance() {
        return FaqManagerHolder.INSTANCE;
    }

    public String baseUrl = "";

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String searchQuery = "";

    public List<FaqItem> items = new ArrayList<>();

    /**
     * Returns every item, reordered in four tiers: items whose keywords include all query words;
     * then, per word, the first remaining item with that exact keyword; then, per word, the first
     * remaining item whose lowercased title contains it; then the rest in list order. For "reset
     * password" over "Reset password", "Password rules" and "Passwords", the result keeps that
     * order, one item per tier. The query is not lowercased, so an item matched only by a
     * capitalised word falls to the last tier.
     */
    public List<FaqItem> searchFaqs() {
        List<FaqItem> searched = new ArrayList<>(items);
        List<FaqItem> results = new ArrayList<>();
        List<String> query = Arrays.asList(searchQuery.split(" "));

        List<FaqItem> filteringList = new ArrayList<>(searched);
        for (int i = 0; i < filteringList.size(); i++) {
            FaqItem item = filteringList.get(i);
            if (item.getKeywords().containsAll(query)) {
                results.add(item);
                searched.remove(item);
            }
        }
        for (int i = 0; i < query.size(); i++) {
            String q = query.get(i);
            filteringList = new ArrayList<>(searched);
            for (int j = 0; j < filteringList.size(); j++) {
                FaqItem item = filteringList.get(j);
                if (item.getKeywords().contains(q)) {
                    results.add(item);
                    searched.remove(item);
                    break;
                }
            }
        }
        for (int i = 0; i < query.size(); i++) {
            String q = query.get(i);
            filteringList = new ArrayList<>(searched);
            for (int j = 0; j < filteringList.size(); j++) {
                FaqItem item = filteringList.get(j);
                if (item.getTitle().toLowerCase().contains(q)) {
                    results.add(item);
                    searched.remove(item);
                    break;
                }
            }
        }
        results.addAll(searched);
        return results;
    }
}
