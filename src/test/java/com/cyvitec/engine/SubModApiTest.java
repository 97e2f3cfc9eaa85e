/*
 * Registers one interface submod and follows it through initialisation, the ready flag and the
 * load report. The report is read by redirecting System.out, so the test relies on the logger
 * writing to standard output. The old stream is restored in finally even if a step throws.
 */
package com.cyvitec.engine;

import static org.junit.jupiter.api.Assertions.*;

import com.cyvitec.engine.api.CyvitecEngineAPI;
import com.cyvitec.engine.api.ICyvitecSubMod;
import com.cyvitec.engine.monitor.ModLoadMonitor;
import com.cyvitec.engine.submod.SubModManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** Jobs 28/30: an ICyvitecSubMod registered through SubModManager is initialised and reported. */
class SubModApiTest {

    /**
     * Static because the addon instance has no reference back to the test; a double init would
     * show up as 2.
     */
    static int inits;

    public static class Addon implements ICyvitecSubMod {
        public String getModId() { return "test_addon"; }
        public String getName() { return "Test Addon"; }
        public String getVersion() { return "0.1"; }
        public void onInit() { inits++; }
    }

    @Test
    void registeredSubModIsInitialisedAndReported() {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Captured as UTF-8 so the Chinese result text compares correctly.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            ModLoadMonitor.init();
            assertTrue(SubModManager.register(new Addon()));
            SubModManager.initAll();
            CyvitecEngineAPI.markReady();
            ModLoadMonitor.printReport();
        } finally {
            System.setOut(old);
        }
        assertEquals(1, inits);
        assertTrue(CyvitecEngineAPI.isReady());
        // Equals FEUMain.MOD_VERSION, which getApiVersion returns.
        assertEquals("1.1.0", CyvitecEngineAPI.getApiVersion());
        String log = out.toString(StandardCharsets.UTF_8);
        // A report line is the id, a dash, and then the result text set by onSubModLoaded.
        assertTrue(log.contains("test_addon — 已加载"), log);
    }
}
