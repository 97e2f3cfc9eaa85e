package com.cyvitec.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * JNA-based IME bridge — uses ImmSetCompositionWindow for CFS_POINT positioning.
 * Only works when JNA is on the classpath (auto-detected, no crash if missing).
 */
public class ImmJnaBridge {
    private static final Logger LOG = LogManager.getLogger("Cyvitec_IME_JNA");

    /**
     * This style makes ImmSetCompositionWindow place the window at ptCurrentPos, in client-area
     * coordinates.
     */
    private static final int CFS_POINT = 0x0002;

    private static volatile boolean initialized = false;
    private static volatile boolean available = false;
    private static Object imm32 = null;

    // Pre-resolved imm32 library methods (avoid repeated reflection)
    private static Method mGetContext = null;
    private static Method mReleaseContext = null;
    private static Method mSetCompWindow = null;

    // JNA class references
    private static Class<?> cHWND = null;
    private static Constructor<?> ctorHWND = null;
    private static Class<?> cHIMC = null;

    // JNA struct references (for POINT and COMPOSITIONFORM)
    private static Class<?> cCompForm = null;
    private static Constructor<?> ctorCompForm = null;
    private static Class<?> cPoint = null;
    private static Constructor<?> ctorPoint = null;

    private static void init() {
        if (initialized) return;
        // This is set first, so a failed load is never retried and available stays false.
        initialized = true;
        try {
            String os = System.getProperty("os.name").toLowerCase();
            if (!os.contains("win")) {
                LOG.debug("[IME] Not Windows \u2014 position control disabled");
                return;
            }

            // All JNA classes are resolved reflectively —
            // no static JNA references at class-load time, so missing JNA won't crash

            Class<?> cNative = Class.forName("com.sun.jna.Native");
            Class<?> cLibrary = Class.forName("com.sun.jna.Library");
            // JNA is loaded reflectively. A missing class or native library surfaces as a
            // Throwable below and leaves the bridge unavailable.
            imm32 = cNative.getMethod("load", String.class, Class.class)
                    .invoke(null, "imm32", cLibrary);
            if (imm32 == null) return;

            // Cache HWND constructor
            cHWND = Class.forName("com.sun.jna.platform.win32.WinDef$HWND");
            ctorHWND = cHWND.getConstructor(long.class);

            // Cache HIMC class
            cHIMC = Class.forName("com.sun.jna.platform.win32.WinDef$HIMC");

            // Cache POINT and COMPOSITIONFORM structs
            cPoint = Class.forName("com.sun.jna.platform.win32.WinDef$POINT");
            ctorPoint = cPoint.getConstructor();

            cCompForm = Class.forName("com.sun.jna.platform.win32.WinDef$COMPOSITIONFORM");
            ctorCompForm = cCompForm.getConstructor();

            // Pre-resolve imm32 methods
            mGetContext = imm32.getClass().getMethod("ImmGetContext", cHWND);
            mReleaseContext = imm32.getClass().getMethod("ImmReleaseContext", cHWND, cHIMC);
            mSetCompWindow = imm32.getClass().getMethod("ImmSetCompositionWindow", cHIMC, cCompForm);

            // This is reached only when every class, constructor and method resolved, so the
            // cached fields are used below without null checks.
            available = true;
            LOG.debug("[IME] JNA bridge ready");
        } catch (Throwable t) {
            // The catch takes Throwable rather than Exception, so linkage errors from a missing or
            // mismatched JNA also end here.
            LOG.debug("[IME] JNA bridge unavailable: {}", t.getMessage());
        }
    }

    public static void setIMECompositionWindow(long hWnd, int x, int y) {
        init();
        if (!available || hWnd == 0) return;
        try {
            Object hwnd = ctorHWND.newInstance(hWnd);
            Object himc = mGetContext.invoke(imm32, hwnd);
            // With no input context for this window, there is nothing to set or release.
            if (himc == null) return;
            try {
                // Set POINT.x / POINT.y directly
                Object pt = ctorPoint.newInstance();
                cPoint.getField("x").set(pt, x);
                cPoint.getField("y").set(pt, y);

                // Set COMPOSITIONFORM.dwStyle = CFS_POINT, ptCurrentPos = pt
                Object cf = ctorCompForm.newInstance();
                cCompForm.getField("dwStyle").set(cf, CFS_POINT);
                cCompForm.getField("ptCurrentPos").set(cf, pt);

                mSetCompWindow.invoke(imm32, himc, cf);
            } finally {
                // Every context from ImmGetContext is released, even when building or applying the
                // form throws.
                mReleaseContext.invoke(imm32, hwnd, himc);
            }
        } catch (Throwable e) {
            // Failures are logged at debug level only and never reach the caller.
            LOG.debug("[IME] setPosition failed: {}", e.getMessage());
        }
    }

    /** Whether IME position control is available */
    public static boolean isAvailable() { init(); return available; }
}
