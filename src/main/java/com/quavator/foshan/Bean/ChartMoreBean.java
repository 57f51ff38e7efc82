/*
 * Holds a title and an int drawable id. Both are set once in the constructor and only read through
 * getters, so an entry cannot change after it is created.
 */
package com.quavator.foshan.Bean;

/**
 * 聊天页"更多"面板的一项：标题和图标
 */
public class ChartMoreBean {
    private String title;
    private int drawableId;

    public ChartMoreBean(String title, int drawableId) {
        this.title = title;
        this.drawableId = drawableId;
    }

    public String getTitle() {
        return title;
    }

    public int getDrawableId() {
        return drawableId;
    }
}
