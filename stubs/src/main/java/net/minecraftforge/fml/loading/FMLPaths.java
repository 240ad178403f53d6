// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;
import java.nio.file.Paths;

/** Game directory from the system property fml.gameDir (default: the working directory); config under it. */
public enum FMLPaths {
    GAMEDIR, CONFIGDIR;

    public Path get() {
        Path game = Paths.get(System.getProperty("fml.gameDir", ".")).toAbsolutePath().normalize();
        return this == GAMEDIR ? game : Paths.get(System.getProperty("fml.configDir", game.resolve("config").toString())).toAbsolutePath().normalize();
    }
}
