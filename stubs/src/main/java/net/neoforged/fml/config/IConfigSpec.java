// Stand-in of the host (NeoForge 21.1 for Minecraft 1.21.1): only what Cyvitec Engine and the launcher call.
package net.neoforged.fml.config;

import java.io.IOException;
import java.nio.file.Path;

/** A config layout that can be loaded from (and written back to) a file. */
public interface IConfigSpec {
    /** Reads the file (missing or broken: defaults), corrects it against the spec and writes it back. */
    void load(Path file) throws IOException;

    /** Reads the file again if its text changed since the last load or save; true if it did. */
    boolean reloadIfChanged() throws IOException;
}
