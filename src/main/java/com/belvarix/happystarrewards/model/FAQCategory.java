package com.belvarix.happystarrewards.model;

import java.util.ArrayList;

/**
 * Objects of this class contain information about a Category of FAQ objects
 * @see FAQItem
 */
public class FAQCategory {
    public int position;
    public String title;
    public ArrayList<FAQItem> items;

    public FAQCategory(String title, int position) {
        this.position = position;
        this.title = title;
        // Starts empty rather than null, so a category that has no entries can still be iterated.
        items = new ArrayList<FAQItem>();
    }
    
    /**
     * Add an FAQItem to this category
     * @param item
     */
    public void addFAQItem(FAQItem item) {
        items.add(item);
    }

}
