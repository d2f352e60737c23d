/* Stand-in for the host application's field value convertor: turns a value (mostly text) into the field's value. */
package com.im.df.api.support;

import java.util.List;

public interface DFDataConvertor {

    /** Fresh options for {@link #convert}; see {@code DataConvertorOptions}. */
    Object createOptions();

    /** The field's value for {@code value}; options may be {@code null}. Throws IllegalArgumentException when it cannot. */
    Object convert(Object value, Object options);

    /** As {@link #convert(Object, Object)}, adding a message for each change made to the value (e.g. truncation). */
    Object convert(Object value, Object options, List<String> messages);
}
