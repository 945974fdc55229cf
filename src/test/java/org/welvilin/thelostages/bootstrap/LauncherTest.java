package org.welvilin.thelostages.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.Launcher;
import net.minecraftforge.forgespi.locating.IModFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The launch jobs, through the locator as the stand-in launcher joins it. */
class LauncherTest {
    @TempDir Path game;

    private void installRequiredMods() throws IOException {
        for (Dependency dep : Dependency.catalog())
            if (!dep.pack()) Jars.mod(game.resolve("mods"), dep.id() + ".jar", dep.id(), Jars.accepted(dep));
    }

    @Test
    void withEveryModAcceptedTheCachedGameplayJarIsReturnedAndReused() throws IOException {
        installRequiredMods();
        List<IModFile> first = Launcher.launch(game, Dist.DEDICATED_SERVER);
        Path jar = first.get(0).getFilePath();
        assertEquals(game.resolve(".thelostages/cache/thelostages-" + Installation.hash(jar) + ".jar"), jar);
        assertEquals("thelostages", first.get(0).getModFileInfo().getMods().get(0).getModId());
        assertEquals(List.of(jar), Launcher.launch(game, Dist.DEDICATED_SERVER).stream().map(IModFile::getFilePath).toList());
    }

    @Test
    void problemsAreReportedAndTheServerLaunchFails() throws IOException {
        installRequiredMods();
        Files.delete(game.resolve("mods/create.jar"));
        Jars.mod(game.resolve("mods"), "jei.jar", "jei", "16.0.0");
        Jars.mod(game.resolve("mods"), "openloader-b.jar", "openloader", "19.0.4");

        IllegalStateException failure = assertThrows(IllegalStateException.class, () -> Launcher.launch(game, Dist.DEDICATED_SERVER));

        assertTrue(failure.getMessage().startsWith("The Lost Ages requires a restart after dependency repair."));
        List<String> report = Files.readAllLines(game.resolve(".thelostages/missing-dependencies.txt"));
        assertEquals(List.of(
            "Create [0.5.1,0.6) (detected: Missing) https://www.curseforge.com/minecraft/mc-mods/create/files/all?version=1.20.1",
            "Just Enough Items [15.2.0,16) (detected: [16.0.0]) https://www.curseforge.com/minecraft/mc-mods/jei/files/all?version=1.20.1",
            "OpenLoader [19.0.0,20) (detected: [19.0.0, 19.0.4]) https://www.curseforge.com/minecraft/mc-mods/open-loader/files/all?version=1.20.1",
            "Install into " + game.resolve("mods") + " and restart."), report);
    }

    @Test
    void aLaunchFailsWhileAnotherProcessHoldsTheLock() throws Exception {
        installRequiredMods();
        Path lock = Files.createDirectories(game.resolve(".thelostages")).resolve("dependency-manager.lock");
        Process holder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), HoldLock.class.getName(), lock.toString()).start();
        try {
            assertEquals("locked", new BufferedReader(new InputStreamReader(holder.getInputStream())).readLine());
            IllegalStateException failure = assertThrows(IllegalStateException.class, () -> Launcher.launch(game, Dist.DEDICATED_SERVER));
            assertTrue(failure.getMessage().contains("Another Lost Ages launch is checking/installing dependencies."));
        } finally {
            holder.destroy();
        }
    }

    /** Holds the lock, as another launch would, until its input closes. */
    static final class HoldLock {
        public static void main(String[] args) throws IOException {
            try (FileChannel channel = FileChannel.open(Path.of(args[0]), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
                 var lock = channel.lock()) {
                System.out.println("locked");
                System.out.flush();
                System.in.read();
            }
        }
    }
}
