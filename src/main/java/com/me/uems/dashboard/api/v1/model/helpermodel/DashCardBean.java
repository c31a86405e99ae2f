/*
 * Plain mutable bean: each field has one getter and one setter that store and return the value as
 * given, with no checks between fields, such as a size against its minimum or maximum. Every field
 * is an object type, so a value never set reads as null, distinct from 0 or false.
 */
package com.me.uems.dashboard.api.v1.model.helpermodel;

/**
 * A card of a dashboard: what it shows (its type, title, view and data), its place and size on the
 * dashboard, and the limits and flags of its layout.
 */
public class DashCardBean {

    private Long cardId;
    private String cardType;
    private String cardTitle;
    private String viewName;
    /**
     * Typed Object, so a card may carry data and meta of any shape; nothing here reads them.
     */
    private Object cardData;
    private Object meta;
    /**
     * Kept as text, unlike the numeric card and component ids.
     */
    private String dashboardId;
    private String dashboardType;
    private Long componentId;
    private Integer displayOrder;
    /**
     * With accessors named getxPos and setxPos, the JavaBeans naming rules give the property the
     * name xPos; accessors named getXPos would turn it into XPos.
     */
    private Integer xPos;
    private Integer yPos;
    /**
     * Stored as given, so a height below minHeight or above maxHeight is kept as it is.
     */
    private Integer height;
    private Integer width;
    private Integer minHeight;
    private Integer minWidth;
    private Integer maxHeight;
    private Integer maxWidth;
    /**
     * Each flag has three states: true, false, or null when never set.
     */
    private Boolean lock;
    private Boolean noMove;
    private Boolean noResize;

    public Long getCardId() {
        return this.cardId;
    }

    public void setCardId(Long cardId) {
        this.cardId = cardId;
    }

    public String getCardType() {
        return this.cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getCardTitle() {
        return this.cardTitle;
    }

    public void setCardTitle(String cardTitle) {
        this.cardTitle = cardTitle;
    }

    public String getViewName() {
        return this.viewName;
    }

    public void setViewName(String viewName) {
        this.viewName = viewName;
    }

    public Object getCardData() {
        return this.cardData;
    }

    public void setCardData(Object cardData) {
        this.cardData = cardData;
    }

    public Object getMeta() {
        return this.meta;
    }

    public void setMeta(Object meta) {
        this.meta = meta;
    }

    public String getDashboardId() {
        return this.dashboardId;
    }

    public void setDashboardId(String dashboardId) {
        this.dashboardId = dashboardId;
    }

    public String getDashboardType() {
        return this.dashboardType;
    }

    public void setDashboardType(String dashboardType) {
        this.dashboardType = dashboardType;
    }

    public Long getComponentId() {
        return this.componentId;
    }

    public void setComponentId(Long componentId) {
        this.componentId = componentId;
    }

    public Integer getDisplayOrder() {
        return this.displayOrder;
    }

    public void setDisplayOrder(Integer displayOrder) {
        this.displayOrder = displayOrder;
    }

    public Integer getxPos() {
        return this.xPos;
    }

    public void setxPos(Integer xPos) {
        this.xPos = xPos;
    }

    public Integer getyPos() {
        return this.yPos;
    }

    public void setyPos(Integer yPos) {
        this.yPos = yPos;
    }

    public Integer getHeight() {
        return this.height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    public Integer getWidth() {
        return this.width;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    public Integer getMinHeight() {
        return this.minHeight;
    }

    public void setMinHeight(Integer minHeight) {
        this.minHeight = minHeight;
    }

    public Integer getMinWidth() {
        return this.minWidth;
    }

    public void setMinWidth(Integer minWidth) {
        this.minWidth = minWidth;
    }

    public Integer getMaxHeight() {
        return this.maxHeight;
    }

    public void setMaxHeight(Integer maxHeight) {
        this.maxHeight = maxHeight;
    }

    public Integer getMaxWidth() {
        return this.maxWidth;
    }

    public void setMaxWidth(Integer maxWidth) {
        this.maxWidth = maxWidth;
    }

    public Boolean getLock() {
        return this.lock;
    }

    public void setLock(Boolean lock) {
        this.lock = lock;
    }

    public Boolean getNoMove() {
        return this.noMove;
    }

    public void setNoMove(Boolean noMove) {
        this.noMove = noMove;
    }

    public Boolean getNoResize() {
        return this.noResize;
    }

    public void setNoResize(Boolean noResize) {
        this.noResize = noResize;
    }
}
