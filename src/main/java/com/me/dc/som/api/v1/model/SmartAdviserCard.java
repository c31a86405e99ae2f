package com.me.dc.som.api.v1.model;

import java.util.Map;

/**
 * One smart adviser card: its title, description and the page it leads to, its summary (the counts
 * it shows) and its links (the knowledge base articles and the actions it offers).
 */
public class SmartAdviserCard {
    private String title;
    private String description;
    private String url;
    private Map cardSummary;
    private Map links;

    public SmartAdviserCard(String title, String description, String url) {
        this.title = title;
        this.description = description;
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }

    public Map getCardSummary() {
        return cardSummary;
    }

    public void setCardSummary(Map cardSummary) {
        this.cardSummary = cardSummary;
    }

    public Map getLinks() {
        return links;
    }

    public void setLinks(Map links) {
        this.links = links;
    }
}
