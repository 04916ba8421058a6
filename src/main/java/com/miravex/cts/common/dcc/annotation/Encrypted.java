/*
 * Runtime-visible marker annotation for fields; it has no elements, so code can only test whether
 * a field carries it.
 */
package com.miravex.cts.common.dcc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Encrypted {
}
