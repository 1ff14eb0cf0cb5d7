/*
 * Immutable pair of a position index and a display title, fixed at construction with no setters.
 */
package com.pelvivel.ywtsmartlock.model;

public class YWTMoreItemModel {

    private int index;
    private String title;

    public YWTMoreItemModel(int index, String title) {
        this.index = index;
        this.title = title;
    }

    public int getIndex() {
        return index;
    }

    public String getTitle() {
        return title;
    }
}
