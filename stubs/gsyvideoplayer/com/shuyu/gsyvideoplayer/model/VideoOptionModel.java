// Stand-in for the stream player's option entry (category, name, value).
package com.shuyu.gsyvideoplayer.model;

public class VideoOptionModel {
    public int category;
    public String name;
    public String valueString;
    public int valueInt;

    public VideoOptionModel(int category, String name, String value) {
        this.category = category;
        this.name = name;
        this.valueString = value;
    }

    public VideoOptionModel(int category, String name, int value) {
        this.category = category;
        this.name = name;
        this.valueInt = value;
    }
}
