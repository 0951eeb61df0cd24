/*
 * Turns ByteStrings into protobuf messages of one class by calling that class's static
 * parseFrom(ByteString) through reflection. The method is looked up once in the constructor and
 * reused for every apply.
 */
package com.avast.clockwork.util;

import com.google.common.base.Function;
import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.annotation.Nullable;

public class GPBDeserializer<T extends MessageLite> implements Function<ByteString, T> {

    private final Method parseFrom;

    public GPBDeserializer(Class<T> gpbClass) throws Exception {
        // Throws NoSuchMethodException if the class has no public parseFrom(ByteString).
        this.parseFrom = gpbClass.getMethod("parseFrom", ByteString.class);
    }

    /* (non-Javadoc)
     * @see com.google.common.base.Function#apply(java.lang.Object)
     */
    @Override
    public T apply(@Nullable ByteString input) {
    	if(input == null) return null;
        try {
            // parseFrom is static, so no receiver is passed; a null input has already returned
            // null.
            return (T) parseFrom.invoke(null, input);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            // Unwraps the exception thrown inside parseFrom, such as a parse error, before
            // wrapping it unchecked.
            throw new RuntimeException(e.getTargetException());
        }
    }
}
