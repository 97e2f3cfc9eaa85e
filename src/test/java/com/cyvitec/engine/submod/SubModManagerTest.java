/*
 * Registers a fixed set of annotation and interface submods once for the whole class, runs init
 * and client setup, then dispatches one tick and one render stage with null events; each test
 * inspects the state this leaves. The calls list is cleared after setup, so it records only
 * dispatched callbacks, in the order they ran.
 */
package com.cyvitec.engine.submod;

import static org.junit.jupiter.api.Assertions.*;

import com.cyvitec.engine.api.ICyvitecSubMod;
import com.cyvitec.engine.monitor.ModLoadMonitor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Annotation submods keep their checks, throwing handlers fail, failed submods get no callbacks.
 * A refused duplicate annotation submod leaves the first registration in place.
 */
class SubModManagerTest {

    /**
     * Thread-safe list of callback names in the order they ran.
     */
    static final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * Kept from setup because the conflict is decided when register is called.
     */
    static boolean rivalRegistered;

    @AutoSubMod(id = "base", name = "Base", version = "1")
    static class Base {}

    /**
     * Declares a conflict with base, which is already registered, so its register call is expected
     * to return false.
     */
    @AutoSubMod(id = "rival", name = "Rival", version = "1")
    @ConflictsWith("base")
    static class Rival {}

    /**
     * Asks for an API version far above the engine's; it still registers but leaves a warning.
     */
    @AutoSubMod(id = "future", name = "Future", version = "1")
    @RequiresApiVersion("99.0.0")
    static class Future {}

    /**
     * Depends on an id that nothing registers, so its tick handler is expected not to run.
     */
    @AutoSubMod(id = "needs_missing", name = "Needs", version = "1")
    @DependsOn("no_such_mod")
    static class NeedsMissing {
        @SubModEvent(SubModEventType.INIT) void init() { calls.add("needs_missing.init"); }
        @SubModEvent(SubModEventType.CLIENT_TICK) void tick(ClientTickEvent.Post e) { calls.add("needs_missing.tick"); }
    }

    /**
     * Init throws, so its render handler is expected not to be called.
     */
    @AutoSubMod(id = "bad_init", name = "BadInit", version = "1")
    static class BadInit {
        @SubModEvent(SubModEventType.INIT) void init() { throw new IllegalStateException("boom"); }
        @SubModEvent(SubModEventType.RENDER_LEVEL) void render(RenderLevelStageEvent e) { calls.add("bad_init.render"); }
    }

    /**
     * Only the client setup handler throws, so this failure comes from clientSetupAll rather than
     * initAll.
     */
    @AutoSubMod(id = "bad_setup", name = "BadSetup", version = "1")
    static class BadSetup {
        @SubModEvent(SubModEventType.CLIENT_SETUP) void setup(FMLClientSetupEvent e) { throw new IllegalStateException("boom"); }
    }

    /** Interface way: counts its callbacks; optionally throws in onInit. */
    record Iface(String id, boolean throwsOnInit) implements ICyvitecSubMod {
        public String getModId() { return id; }
        public String getName() { return id; }
        public String getVersion() { return "1"; }
        /**
         * Opts in to both render and tick events; each callback records the id and the event kind.
         */
        public boolean wantsRenderEvents() { return true; }
        public boolean wantsTickEvents() { return true; }
        public void onInit() { if (throwsOnInit) throw new IllegalStateException("boom"); }
        public void onRenderLevelStage(RenderLevelStageEvent e) { calls.add(id + ".render"); }
        public void onClientTick(ClientTickEvent.Post e) { calls.add(id + ".tick"); }
    }

    @BeforeAll
    static void registerAndInit() {
        ModLoadMonitor.init();
        assertTrue(SubModManager.register(new Base()));
        rivalRegistered = SubModManager.register(new Rival());
        for (Object o : new Object[] {new Future(), new NeedsMissing(), new BadInit(), new BadSetup(),
                new Iface("healthy", false), new Iface("iface_bad_init", true)}) {
            assertTrue(SubModManager.register(o), o.toString());
        }
        SubModManager.initAll();
        // Null events are enough because no handler here reads its event.
        SubModManager.clientSetupAll(null);
        // Drops anything recorded during init and setup, so the list holds only the dispatched
        // callbacks.
        calls.clear();
        // Tick first, then render, which fixes the expected order healthy.tick, healthy.render.
        SubModManager.dispatchClientTick(null);
        SubModManager.dispatchRenderStage(null);
    }

    @Test
    void annotationSubModChecksAreSeen() {
        assertFalse(rivalRegistered, "@ConflictsWith on an annotation submod");
        assertTrue(SubModManager.getApiVersionWarnings().containsKey("future"), "@RequiresApiVersion");
        assertTrue(SubModManager.isFailed("needs_missing"), "@DependsOn on a missing id");
        assertTrue(SubModManager.getFailedReason("needs_missing").contains("no_such_mod"));
    }

    @Test
    void refusedDuplicateKeepsTheFirstInstance() {
        Object first = SubModManager.getAnnotatedInstance("base");
        // A second Base instance is refused and must not replace the stored one.
        assertFalse(SubModManager.register(new Base()));
        assertSame(first, SubModManager.getAnnotatedInstance("base"));
    }

    @Test
    void throwingAnnotationHandlerMarksFailed() {
        assertTrue(SubModManager.isFailed("bad_init"), "throwing @SubModEvent(INIT)");
        assertTrue(SubModManager.isFailed("bad_setup"), "throwing @SubModEvent(CLIENT_SETUP)");
        assertFalse(SubModManager.isFailed("healthy"));
    }

    @Test
    void failedSubModsGetNoTickOrRender() {
        assertTrue(SubModManager.isFailed("iface_bad_init"));
        // Of the submods with tick or render handlers, healthy is the only one not failed, so only
        // it is recorded.
        assertEquals(List.of("healthy.tick", "healthy.render"), calls);
    }
}
