package com.cyvitec.engine.submod;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 声明式标注：描述子mod的 ID、名称、版本与说明。
 *
 * 用法：
 * <pre>
 * &#064;AutoSubMod(
 *     id = "my_addon",
 *     name = "My Addon",
 *     version = "1.0.0"
 * )
 * public class MyAddon implements ICyvitecSubMod { ... }
 * </pre>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AutoSubMod {
    String id();
    String name();
    String version();
    /**
     * Optional, so only id, name and version must be supplied; it defaults to an empty string.
     */
    String description() default "";
}
