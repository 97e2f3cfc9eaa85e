package com.cyvitec.engine.submod;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 声明子mod的依赖列表。
 * 用法：
 * <pre>
 * &#064;DependsOn({"dependency_mod_id_1", "dependency_mod_id_2"})
 * public class MyAddon implements ICyvitecSubMod { ... }
 * </pre>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DependsOn {
    /**
     * IDs of the sub-mods this one requires, kept at runtime for reflective reading.
     */
    String[] value();
}
