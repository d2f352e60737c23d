/* Stand-in for the host application's extra field property naming the file format of a structure field. */
package com.im.ijc.df.api.friend.extraproperties;

public final class FileFormatFieldProperty {

    private FileFormatFieldProperty() {
    }
}
