// Stand-in for the JMX helper library (not served by any registry): a method that MyDynamicBean
// exposes as an operation.
package com.avast.jmx;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JMXOperation {
}
