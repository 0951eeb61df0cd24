// Stand-in for the Syringe dependency-injection library (not served by any registry): marks a
// field that a SyringeBuilder injects; one that is not optional must be set.
package com.avast.syringe.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ConfigProperty {
    boolean optional() default false;

    boolean delegate() default false;
}
