package com.cyvitec.world.jobs;

import com.cyvitec.testkit.Game;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Shared steps of the in-world job tests: config, joining, reading F2/F3 text. */
final class W {
    private W() {}

    /** Writes the COMMON config TOML (if given), starts the game and joins the world. */
    static Game join(Path dir, String toml, String... jvmArgs) throws Exception {
        if (toml != null) {
            Path f = dir.resolve("config/cyvitec_engine-common.toml");
            Files.createDirectories(f.getParent());
            Files.writeString(f, toml);
        }
        Game game = Game.start(dir, jvmArgs);
        game.joinWorld();
        Thread.sleep(1000); // the catch-up ticks after the join pass before keys are pressed
        return game;
    }

    /** Game.waitFor with a longer patience (for the guards' 45 s cold start). */
    static String waitLong(Game game, String regex, int seconds) throws Exception {
        for (long end = System.currentTimeMillis() + seconds * 1000L; ; ) {
            try {
                return game.waitFor(regex);
            } catch (AssertionError e) {
                if (System.currentTimeMillis() > end) throw e;
            }
        }
    }

    /** The text drawn in the screenshot that starts with the prefix (colour codes dropped), or null. */
    static String text(List<String> shot, String prefix) {
        for (String l : shot) {
            Matcher m = Pattern.compile("^text x=-?\\d+ y=-?\\d+ \"(.*)\"$").matcher(l);
            if (m.find() && m.group(1).replaceAll("§.", "").startsWith(prefix)) return m.group(1).replaceAll("§.", "");
        }
        return null;
    }

    /** Screenshots every 250 ms until one passes the test (30 s at most); returns it. */
    static List<String> until(Game game, Predicate<List<String>> test) throws Exception {
        List<String> shot = null;
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(250)) {
            if (test.test(shot = game.screenshot())) return shot;
        }
        throw new AssertionError("Screen never showed what was waited for:\n" + String.join("\n", shot));
    }

    /** The first whole number captured by the regex's group 1 in s. */
    static int num(String s, String regex) {
        Matcher m = Pattern.compile(regex).matcher(s);
        if (!m.find()) throw new AssertionError("/" + regex + "/ not in: " + s);
        return Integer.parseInt(m.group(1));
    }
}
