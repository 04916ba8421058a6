/*
 * Runtime-visible field annotation with a single keyColumn element, which is the empty string when
 * not given.
 */
package com.miravex.cts.common.dcc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Hashed {
    String keyColumn() default "";
}
