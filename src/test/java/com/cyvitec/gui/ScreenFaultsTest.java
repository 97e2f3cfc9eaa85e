package com.cyvitec.gui;

import static org.junit.jupiter.api.Assertions.*;

import com.cyvitec.testkit.Game;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * In the launcher: Cancel stops the compat countdown, Engine Info on a later title screen, the low-resource button
 * and the width sliders' labels, a failed submod shown as failed and the submod toggle's right edge.
 */
class ScreenFaultsTest {
    static final String GOOD = "package demo; public class Good implements com.cyvitec.engine.api.ICyvitecSubMod {"
            + " public String getModId() { return \"good\"; } public String getName() { return \"Good Addon\"; }"
            + " public String getVersion() { return \"1.0\"; } }";
    static final String NEEDY = "package demo; @com.cyvitec.engine.submod.AutoSubMod(id = \"needy\", name = \"Needy Addon\", version = \"1.0\")"
            + " @com.cyvitec.engine.submod.DependsOn(\"no_such_mod\") public class Needy {}";

    static int at(String line, String key) {
        return Integer.parseInt(line.replaceAll(".*\\b" + key + "=(-?\\d+).*", "$1"));
    }

    @Test
    void screensWorkAsTheirButtonsSay(@TempDir Path dir) throws Exception {
        Game.writeClassJar(dir.resolve("mods/good.jar"), "demo.Good", GOOD);
        Game.writeClassJar(dir.resolve("mods/needy.jar"), "demo.Needy", NEEDY);
        try (Game game = Game.start(dir)) {
            // Cancel stops the countdown (it would return to the title screen within 5 s)
            assertTrue(game.seen("Screen: ModCompatScreen")); // opened before "Game started"
            game.clickWidget("\"Cancel\"");
            game.waitFor("Screen: ConfirmScreen");
            game.clickWidget("\"No\"");
            game.waitFor("Screen: ModCompatScreen");
            long titles = game.count("Screen: TitleScreen");
            Thread.sleep(6000);
            assertEquals(titles, game.count("Screen: TitleScreen"), "countdown went on after Cancel");
            game.clickWidget("\"Cancel\"");
            game.clickWidget("\"Yes\"");
            game.waitFor("Screen: TitleScreen");

            // Engine Info on a title screen that is not the first one
            game.clickWidget("\"F\"");
            game.clickWidget("\"Back\"");
            game.waitFor("Screen: TitleScreen");
            game.clickWidget("Engine Info");
            game.waitFor("Screen: EngineStatusScreen");

            // slider label shown before any drag; the low-resource button's left part is clickable
            assertNotNull(game.widget("\"Panel width: 360\""));
            String lowRes = game.widget("低资源: 关");
            game.click(at(lowRes, "x") + 6, at(lowRes, "y") + 10);
            assertNotNull(game.widget("低资源: 开"), "click on the low-resource button's left part");
            game.key("Escape");
            game.waitFor("Screen: TitleScreen");

            // submods from the info panel; the failed one shown failed; the toggle's right edge
            game.clickWidget("\"F\"");
            game.clickWidget("\"Settings\"");
            game.clickWidget("SubMods (2)");
            game.waitFor("Screen: SubModListScreen");
            List<String> shot = game.screenshot();
            String text = String.join("\n", shot);
            assertTrue(text.matches("(?s).*widget .*\"Panel width: \\d+\".*"), text);
            String needy = shot.stream().filter(l -> l.endsWith("\"Needy Addon\"")).findFirst().orElseThrow();
            String good = shot.stream().filter(l -> l.endsWith("\"Good Addon\"")).findFirst().orElseThrow();
            assertTrue(shot.stream().anyMatch(l -> l.endsWith("\"Failed\"") && at(l, "y") == at(needy, "y")), text);
            assertTrue(shot.stream().anyMatch(l -> l.endsWith("\"Loaded\"") && at(l, "y") == at(good, "y")), text);
            String on = shot.stream().filter(l -> l.startsWith("text ") && l.endsWith("\"On\"")).findFirst().orElseThrow();
            game.click(at(on, "x") - 16 + 43, at(on, "y") + 2); // "On" is centred on a 44 px toggle: its right edge
            assertTrue(game.screenshot().stream().anyMatch(l -> l.startsWith("text ") && l.endsWith("\"Off\"")));
        }
    }
}
