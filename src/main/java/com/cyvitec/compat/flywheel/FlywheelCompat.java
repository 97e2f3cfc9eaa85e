/*
 * Writes one info log line when called with the client setup event; it does no other work, and the
 * event argument is never read.
 */
package com.cyvitec.compat.flywheel;

import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlywheelCompat {

    private static final Logger LOGGER = LogManager.getLogger("cyvitec_compat_flywheel");

    public static void init(FMLClientSetupEvent event) {
        LOGGER.info("[FlywheelCompat] 已加载，当前无需特殊兼容修复");
    }
}
