package com.belvarix.happystarrewards.model;

/**
 * Objects of this class contain information about an FAQ object
 * @see FAQCategory
 */
public class FAQItem {
    public int position;
    public String question;
    public String answer;

    /**
     * Position is stored as given. Nothing in this class orders items by it.
     */
    public FAQItem(String question, String answer, int position) {
        this.position = position;
        this.question = question;
        this.answer = answer;
    }

}
