package org.welvilin.thelostages.bootstrap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstallationTest {
    private static final Dependency CREATE = Dependency.catalog().get(0);
    private static final Dependency FAITHFUL = Dependency.catalog().get(9);

    @Test
    void installMovesTheConflictToBackupsAndPutsTheNewFileInPlace(@TempDir Path dir) throws IOException {
        Path source = Jars.mod(dir.resolve("Downloads"), "create-0.5.1.jar", "create", "0.5.1");
        Path old = Jars.mod(dir.resolve("mods"), "create-0.4.jar", "create", "0.4");
        Path backups = dir.resolve("backups");
        Path earlier = Jars.zip(backups.resolve("create-0.4.jar"), "earlier", "kept");
        byte[] earlierBytes = Files.readAllBytes(earlier);
        List<Long> progress = new ArrayList<>();

        Path installed = Installation.install(CREATE, source, dir.resolve("mods"), List.of(old), backups, true, progress::add);

        assertEquals(dir.resolve("mods/create-0.5.1.jar"), installed);
        assertArrayEquals(Files.readAllBytes(source), Files.readAllBytes(installed));
        assertFalse(Files.exists(old));
        assertArrayEquals(earlierBytes, Files.readAllBytes(earlier));
        try (var backedUp = Files.list(backups)) { assertEquals(2, backedUp.count()); }
        try (var mods = Files.list(dir.resolve("mods"))) { assertEquals(List.of(installed), mods.toList()); }
        assertEquals(Files.size(source), progress.get(progress.size() - 1));

        // A pack that fails verification is not copied.
        Path notPack = Jars.pack(dir.resolve("Downloads"), "Faithful 32x.zip", false);
        assertThrows(IOException.class, () -> Installation.install(FAITHFUL, notPack, dir.resolve("resourcepacks"), List.of(), backups, true, progress::add));
        assertFalse(Files.exists(dir.resolve("resourcepacks")));
    }

    @Test
    void validateNamesWhatIsWrong(@TempDir Path dir) throws IOException {
        Path notMod = Jars.pack(dir, "notmod.jar", true);
        Path otherMod = Jars.mod(dir, "jei.jar", "jei", "15.2.0");
        Path wrongVersion = Jars.mod(dir, "create-0.6.jar", "create", "0.6.0");

        assertTrue(assertThrows(IOException.class, () -> Installation.validate(notMod, CREATE)).getMessage().contains("not a Forge mod JAR"));
        assertTrue(assertThrows(IOException.class, () -> Installation.validate(otherMod, CREATE)).getMessage().contains("does not contain Create"));
        assertTrue(assertThrows(IOException.class, () -> Installation.validate(wrongVersion, CREATE)).getMessage().contains("outside the required range"));

        // ${file.jarVersion} takes the manifest's Implementation-Version.
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, "0.5.1.f");
        Path jarVersion = dir.resolve("create-jar-version.jar");
        try (OutputStream out = Files.newOutputStream(jarVersion); JarOutputStream jar = new JarOutputStream(out, manifest)) {
            jar.putNextEntry(new JarEntry("META-INF/mods.toml"));
            jar.write("[[mods]]\nmodId=\"create\"\nversion=\"${file.jarVersion}\"\n".getBytes());
        }
        assertEquals("0.5.1.f", Installation.validate(jarVersion, CREATE));
    }

    @Test
    void installedPackFindsOnlyANamedPackWithPackMeta(@TempDir Path dir) throws IOException {
        Path resourcepacks = dir.resolve("resourcepacks");
        assertEquals(Optional.empty(), Installation.installedPack(resourcepacks, FAITHFUL));
        Jars.pack(resourcepacks, "Faithful 32x - broken.zip", false);
        Jars.pack(resourcepacks, "Other pack.zip", true);
        assertEquals(Optional.empty(), Installation.installedPack(resourcepacks, FAITHFUL));
        Path pack = Jars.pack(resourcepacks, "Faithful 32x - 1.20.1.zip", true);
        assertEquals(Optional.of(pack), Installation.installedPack(resourcepacks, FAITHFUL));
    }

    @Test
    void gameplayJarIsCachedUnderItsHashAndReused(@TempDir Path cache) throws IOException {
        Path first = LostAgesDependencyLocator.extractGameplay(cache);
        assertEquals("thelostages-" + Installation.hash(first) + ".jar", first.getFileName().toString());
        assertEquals(first, LostAgesDependencyLocator.extractGameplay(cache));
        try (var files = Files.list(cache)) { assertEquals(List.of(first), files.toList()); }

        Files.writeString(first, "corrupt");
        assertTrue(assertThrows(IOException.class, () -> LostAgesDependencyLocator.extractGameplay(cache)).getMessage().contains("corrupt"));
    }
}
