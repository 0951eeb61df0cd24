// Stand-in for the Syringe dependency-injection library (not served by any registry): names a
// configurable class.
package com.avast.syringe.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ConfigBean {
    String value();
}
