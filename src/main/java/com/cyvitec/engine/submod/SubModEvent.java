package com.cyvitec.engine.submod;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 方法级子mod事件钩子标注。
 * 用于在实现 ICyvitecSubMod 的类中声明特定事件的处理器。
 *
 * <pre>
 * &#064;SubModEvent(SubModEventType.CLIENT_TICK)
 * public void onTick(ClientTickEvent.Post event) { ... }
 * </pre>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SubModEvent {
    /**
     * The event type this method handles; valid only on methods and retained at runtime.
     */
    SubModEventType value();
}
