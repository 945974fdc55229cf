package org.welvilin.thelostages.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DownloadsTest {
    @TempDir Path home;
    private final String userHome = System.getProperty("user.home");
    private final BlockingQueue<Installation.Scan> reports = new LinkedBlockingQueue<>();

    @BeforeEach
    void pointHomeAtTemp() {
        System.setProperty("user.home", home.toString());
    }

    @AfterEach
    void restoreHome() {
        System.setProperty("user.home", userHome);
    }

    private Installation.Scan next(Predicate<Installation.Scan> wanted) throws InterruptedException {
        for (Installation.Scan scan; (scan = reports.poll(10, TimeUnit.SECONDS)) != null; )
            if (wanted.test(scan)) return scan;
        throw new AssertionError("No such report");
    }

    @Test
    void scanVerifiesJarsAndPacksInTheDownloadsFolder() throws Exception {
        Path downloads = home.resolve("Downloads");
        Path create = Jars.mod(downloads, "create-0.5.1.jar", "create", "0.5.1");
        Jars.mod(downloads, "create-0.4.jar", "create", "0.4");
        Jars.mod(downloads, "jei-16.jar", "jei", "16.0.0");
        Path pack = Jars.pack(downloads, "Faithful 32x - 1.20.1.zip", true);
        Jars.pack(downloads, "Default-Dark-Mode.zip", false);

        Installation.Downloads monitor = new Installation.Downloads(home.resolve("game"), Dependency.catalog(), reports::add);
        Installation.Scan scan = next(s -> true);
        monitor.close();

        assertEquals(downloads, scan.folder());
        assertEquals("Watching this folder", scan.message());
        assertEquals(Map.of(
            "create", new Installation.Found(create, "Verified 0.5.1"),
            "jei", new Installation.Found(null, "Invalid file"),
            "Faithful 32x", new Installation.Found(pack, "Verified resource pack"),
            "Default-Dark-Mode", new Installation.Found(null, "Invalid file")), scan.files());
    }

    @Test
    void aFileAddedAfterTheStartIsReported() throws Exception {
        Files.createDirectories(home.resolve("Downloads"));
        Installation.Downloads monitor = new Installation.Downloads(home.resolve("game"), Dependency.catalog(), reports::add);
        assertEquals(Map.of(), next(s -> true).files());

        Path jar = Jars.mod(home.resolve("Downloads"), "jei.jar", "jei", "15.2.0");
        Installation.Found found = next(s -> s.files().containsKey("jei") && s.files().get("jei").file() != null).files().get("jei");
        monitor.close();
        assertEquals(jar, found.file());
    }

    @Test
    void aChosenFolderIsWatchedAndRememberedForTheNextLaunch() throws Exception {
        Path game = home.resolve("game");
        Installation.Downloads monitor = new Installation.Downloads(game, Dependency.catalog(), reports::add);
        assertNull(next(s -> true).folder());

        Path chosen = Files.createDirectories(home.resolve("chosen"));
        Jars.mod(chosen, "jei.jar", "jei", "15.2.0");
        monitor.choose(chosen);
        assertNotNull(next(s -> chosen.equals(s.folder())).files().get("jei").file());
        monitor.close();

        reports.clear();
        Installation.Downloads relaunched = new Installation.Downloads(game, Dependency.catalog(), reports::add);
        assertEquals(chosen, next(s -> true).folder());
        relaunched.close();
    }
}
