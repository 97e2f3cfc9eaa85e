package com.cyvitec.engine.submod;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 声明子mod所需的最低引擎API版本。
 *
 * 用法：
 * <pre>
 * &#064;RequiresApiVersion("1.2.0")
 * public class MyAddon implements ICyvitecSubMod { ... }
 * </pre>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RequiresApiVersion {
    /**
     * Lowest engine API version accepted, written as a dotted string such as "1.2.0".
     */
    String value();
}
