package com.cyvitec.testkit;

import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.tools.ToolProvider;

/**
 * Drives the game as a player does: starts the launcher (net.minecraft.client.main.Main, the host stand-in) in a
 * child JVM with its own game directory, types lines on its standard input, reads its standard output, presses keys
 * and clicks in its window with xdotool (needs a display, e.g. xvfb-run), asks for the F2 text screenshot, closes
 * the window or kills the process (-9).
 */
public final class Game implements AutoCloseable {
    private static final long TIMEOUT_MS = 30_000;
    public final Path dir;
    private final Process process;
    private final Writer stdin;
    private final List<String> lines = new ArrayList<>();
    private int cursor;
    private long window;

    private Game(Path dir, List<String> jvmArgs) throws IOException {
        this.dir = dir;
        List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString()));
        cmd.addAll(jvmArgs);
        cmd.addAll(List.of("-cp", classpath(), "net.minecraft.client.main.Main", "--gameDir", dir.toString()));
        process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        stdin = new java.io.OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
                 Writer log = Files.newBufferedWriter(dir.resolve("launcher.log"), StandardCharsets.UTF_8)) {
                for (String line; (line = in.readLine()) != null; ) {
                    synchronized (lines) { lines.add(line); lines.notifyAll(); }
                    log.write(line + "\n");
                    log.flush();
                }
            } catch (IOException ignored) {
                // the game ended
            }
        }, "game-stdout");
        reader.setDaemon(true);
        reader.start();
    }

    /** The mod's classes and the launcher classpath written by the build (mod/target/launcher-classpath.txt). */
    private static String classpath() throws IOException {
        Path target = Paths.get("target").toAbsolutePath();
        return target.resolve("classes") + java.io.File.pathSeparator + Files.readString(target.resolve("launcher-classpath.txt")).trim();
    }

    /** Starts the game in dir (created if needed) and waits until the title screen is up and the window focused. */
    public static Game start(Path dir, String... jvmArgs) throws Exception {
        Files.createDirectories(dir);
        Game game = new Game(dir, Arrays.asList(jvmArgs));
        Matcher m = Pattern.compile("X11 window id (\\d+)").matcher(game.waitFor("X11 window id \\d+"));
        if (m.find()) game.window = Long.parseLong(m.group(1));
        game.waitFor("Game started");
        game.xdotool("windowfocus", "--sync", String.valueOf(game.window));
        return game;
    }

    /** Types a line in chat (standard input). */
    public void type(String line) throws IOException {
        stdin.write(line + "\n");
        stdin.flush();
    }

    /** Waits (30 s at most) for an output line after the last one matched, containing the regex; returns it. */
    public String waitFor(String regex) throws InterruptedException {
        Pattern p = Pattern.compile(regex);
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        synchronized (lines) {
            while (true) {
                for (; cursor < lines.size(); cursor++) {
                    if (p.matcher(lines.get(cursor)).find()) return lines.get(cursor++);
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0 || !process.isAlive() && cursor >= lines.size()) {
                    throw new AssertionError("No output line matching /" + regex + "/; last lines:\n" + String.join("\n",
                            lines.subList(Math.max(0, lines.size() - 40), lines.size())));
                }
                lines.wait(Math.min(left, 200));
            }
        }
    }

    /** How many output lines so far contain the regex. */
    public long count(String regex) {
        Pattern p = Pattern.compile(regex);
        synchronized (lines) { return lines.stream().filter(l -> p.matcher(l).find()).count(); }
    }

    public boolean seen(String regex) { return count(regex) > 0; }

    /** Skips the output so far: the next waitFor looks only at newer lines. */
    public void skipOutput() {
        synchronized (lines) { cursor = lines.size(); }
    }

    /** Presses and releases a key (xdotool key name, e.g. "F3", "Escape", "c"). */
    public void key(String key) throws Exception { hold(key, 150); }

    /** Holds a key down for ms milliseconds (keys polled each tick need more than 50 ms). */
    public void hold(String key, long ms) throws Exception {
        xdotool("keydown", key);
        Thread.sleep(ms);
        xdotool("keyup", key);
        Thread.sleep(100);
    }

    public void keyDown(String key) throws Exception { xdotool("keydown", key); }

    public void keyUp(String key) throws Exception { xdotool("keyup", key); }

    /** Left click at window (= GUI) coordinates. */
    public void click(int x, int y) throws Exception {
        xdotool("mousemove", "--window", String.valueOf(window), String.valueOf(x), String.valueOf(y));
        Thread.sleep(50);
        xdotool("click", "1");
        Thread.sleep(200);
    }

    /** Turns the mouse wheel at (x, y): notches up (positive) or down (negative). */
    public void scroll(int x, int y, int notches) throws Exception {
        xdotool("mousemove", "--window", String.valueOf(window), String.valueOf(x), String.valueOf(y));
        for (int i = 0; i < Math.abs(notches); i++) xdotool("click", notches > 0 ? "4" : "5");
        Thread.sleep(200);
    }

    /** The F2 text screenshot of the last frame: its lines without the "[F2] " prefix. */
    public List<String> screenshot() throws Exception {
        skipOutput();
        key("F2");
        List<String> shot = new ArrayList<>();
        shot.add(waitFor("^\\[F2\\] screenshot").substring(5));
        for (String l; !(l = waitFor("^\\[F2\\] ")).equals("[F2] end"); ) shot.add(l.substring(5));
        return shot;
    }

    /** The screenshot line of the widget whose label contains the text, or null. */
    public String widget(String label) throws Exception {
        for (String l : screenshot()) if (l.startsWith("widget ") && l.contains(label)) return l;
        return null;
    }

    /** Clicks the middle of the widget whose label contains the text (from a fresh screenshot). */
    public void clickWidget(String label) throws Exception {
        String w = widget(label);
        if (w == null) throw new AssertionError("No widget \"" + label + "\" on screen");
        Matcher m = Pattern.compile("x=(-?\\d+) y=(-?\\d+) w=(\\d+) h=(\\d+)").matcher(w);
        if (!m.find()) throw new AssertionError(w);
        click(Integer.parseInt(m.group(1)) + Integer.parseInt(m.group(3)) / 2, Integer.parseInt(m.group(2)) + Integer.parseInt(m.group(4)) / 2);
    }

    /** Clicks Singleplayer and waits until the player is in the world. */
    public void joinWorld() throws Exception {
        clickWidget("Singleplayer");
        waitFor("Screen: none");
    }

    /** Closes the window as its close button does (WM_DELETE_WINDOW) and waits for the exit code. */
    public int closeWindow() throws Exception {
        Pointer d = X11.I.XOpenDisplay(null);
        Memory ev = new Memory(192);
        ev.clear();
        ev.setInt(0, 33);
        ev.setPointer(24, d);
        ev.setLong(32, window);
        ev.setLong(40, X11.I.XInternAtom(d, "WM_PROTOCOLS", false));
        ev.setInt(48, 32);
        ev.setLong(56, X11.I.XInternAtom(d, "WM_DELETE_WINDOW", false));
        X11.I.XSendEvent(d, window, false, 0, ev);
        X11.I.XFlush(d);
        X11.I.XCloseDisplay(d);
        if (!process.waitFor(30, TimeUnit.SECONDS)) throw new AssertionError("The game did not exit after its window was closed");
        return process.exitValue();
    }

    /** Kills the game at once (SIGKILL): no shutdown hooks run. */
    public void kill() throws InterruptedException {
        process.destroyForcibly();
        process.waitFor(10, TimeUnit.SECONDS);
    }

    @Override
    public void close() throws InterruptedException {
        if (process.isAlive()) kill();
    }

    /** Writes a jar holding only a META-INF/neoforge.mods.toml declaring the mod ids (a mod for mods/). */
    public static void writeModJar(Path jar, String... modIds) throws IOException {
        StringBuilder toml = new StringBuilder("modLoader=\"javafml\"\nloaderVersion=\"[4,)\"\nlicense=\"test\"\n");
        for (String id : modIds) toml.append("[[mods]]\nmodId=\"").append(id).append("\"\nversion=\"1.0\"\n");
        Files.createDirectories(jar.getParent());
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(jar))) {
            zip.putNextEntry(new ZipEntry("META-INF/neoforge.mods.toml"));
            zip.write(toml.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Compiles one Java source (against the mod and the host stand-in) into a jar, e.g. a submod for mods/. */
    public static void writeClassJar(Path jar, String className, String source) throws Exception {
        Path src = Files.createTempDirectory("classjar");
        Path file = src.resolve(className.replace('.', '/') + ".java");
        Files.createDirectories(file.getParent());
        Files.writeString(file, source);
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", classpath(), "-d", src.toString(), file.toString()) != 0) {
            throw new AssertionError("Could not compile " + className);
        }
        Files.createDirectories(jar.getParent());
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(jar)); Stream<Path> files = Files.walk(src)) {
            for (Path c : files.filter(p -> p.toString().endsWith(".class")).toList()) {
                zip.putNextEntry(new ZipEntry(src.relativize(c).toString().replace('\\', '/')));
                zip.write(Files.readAllBytes(c));
            }
        }
    }

    private void xdotool(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of("xdotool"));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new AssertionError("xdotool " + String.join(" ", args) + " failed: " + out);
    }

    private interface X11 extends Library {
        X11 I = Native.load("X11", X11.class);

        Pointer XOpenDisplay(String name);

        long XInternAtom(Pointer display, String name, boolean onlyIfExists);

        int XSendEvent(Pointer display, long window, boolean propagate, long mask, Pointer event);

        int XFlush(Pointer display);

        int XCloseDisplay(Pointer display);
    }
}
