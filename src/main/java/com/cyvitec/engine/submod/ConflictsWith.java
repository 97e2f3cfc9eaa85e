/*
 * Marks a class, at runtime, with the IDs of other sub-mods it declares it cannot be loaded
 * together with.
 */
package com.cyvitec.engine.submod;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 声明与另一个子mod冲突（不能同时加载）。
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ConflictsWith {
    String[] value();
}
