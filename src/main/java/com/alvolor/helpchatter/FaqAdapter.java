/*
 * Shows FAQ titles in a RecyclerView, one item_faq_main row per FaqItem, highlighting words of
 * FaqManager's current search query in each title. The list comes from setItems and must be set
 * before the RecyclerView asks for its size; a tap on a row's title reports that row's adapter
 * position to the listener, if one is set.
 */
package com.alvolor.helpchatter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.List;

public class FaqAdapter extends RecyclerView.Adapter {

    public List<FaqItem> items;
    public ItemClickListener listener;
    public Context context;

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    public void setItems(List<FaqItem> items) {
        this.items = items;
    }

    public FaqAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getItemCount() {
        // items stays null until setItems is called, so a count request before that throws.
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        FaqItem item = items.get(position);
        // The cast holds because onCreateViewHolder creates only FaqViewHolder instances.
        FaqViewHolder faqHolder = (FaqViewHolder) holder;
        faqHolder.bindItem(item);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_faq_main, parent, false);
        return new FaqViewHolder(view);
    }

    public class FaqViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView titleView;

        public FaqViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.text_title);
        }

        public void bindItem(FaqItem item) {
            String itemTitle = item.getTitle();
            // A query term is highlighted only when it equals one of the title's keywords. Then
            // every occurrence in the title, ignoring case, is marked, even inside other words: "log"
            // on "Log in to blog" marks 0–3 and 11–14. Terms are not lowercased, so a term with
            // capitals never matches.
            if (!FaqManager.getInstance().searchQuery.isEmpty()) {
                List<String> itemKeywords = item.getKeywords();
                // Splitting on single spaces turns a double space into an empty term, which the
                // check below skips.
                List<String> query = Arrays.asList(FaqManager.getInstance().searchQuery.split(" "));
                int highlight = ContextCompat.getColor(context, R.color.colorInputFaqTextHint);
                SpannableString styledTitle = new SpannableString(itemTitle);
                for (int i = 0; i < query.size(); i++) {
                    String q = query.get(i);
                    if (!q.isEmpty() && itemKeywords.contains(q)) {
                        // Starting at -1 makes the first search begin at 0, and each later search
                        // begins one past the previous match, so overlapping hits are all marked:
                        // "aa" in "aaaa" marks 0, 1 and 2.
                        int highlightLoc = -1;
                        do {
                            highlightLoc = indexOfIgnoreCase(itemTitle, q, highlightLoc + 1);
                            if (highlightLoc != -1) {
                                // A new span per match is needed, since setting the same span
                                // object again would move it rather than add a second highlight.
                                BackgroundColorSpan color = new BackgroundColorSpan(highlight);
                                styledTitle.setSpan(color, highlightLoc, highlightLoc + q.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                        } while (highlightLoc != -1);
                    }
                }
                titleView.setText(styledTitle);
            } else {
                titleView.setText(itemTitle);
            }
            // Only the title view is clickable, not the whole row.
            titleView.setOnClickListener(this);
        }

        /**
         * Returns the first index at or after from where term matches regardless of case, or -1;
         * the loop stops once fewer than term.length() characters remain.
         */
        private int indexOfIgnoreCase(String text, String term, int from) {
            for (int i = from; i + term.length() <= text.length(); i++) {
                if (text.regionMatches(true, i, term, 0, term.length())) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION while the row is being
                // removed; it is passed on unchanged.
                listener.onItemClick(getAdapterPosition());
            }
        }
    }
}
