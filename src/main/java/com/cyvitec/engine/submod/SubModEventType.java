package com.cyvitec.engine.submod;

/**
 * 子mod支持的事件类型。
 * 对应 SubModEvent 注解中的值。
 */
public enum SubModEventType {
    /** 初始化 */
    INIT,
    /** 客户端设置 */
    CLIENT_SETUP,
    /** 世界渲染 */
    RENDER_LEVEL,
    /** 客户端 Tick */
    CLIENT_TICK,
    /** 关闭时 */
    SHUTDOWN
}
