/* Stand-in for the host application's sheet row settings: the row's title. */
package com.im.ijc.widgets.sheet;

public class WBSheetRowSettings {

    private final String title;

    public WBSheetRowSettings(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
