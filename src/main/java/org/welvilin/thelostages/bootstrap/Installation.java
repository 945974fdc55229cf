package org.welvilin.thelostages.bootstrap;

import static java.nio.file.StandardWatchEventKinds.ENTRY_CREATE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_DELETE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.LongConsumer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.io.ParsingException;
import com.electronwill.nightconfig.toml.TomlParser;

final class Installation {
    private static final String WATCHING = "Watching this folder";
    private static final Found INVALID = new Found(null, "Invalid file");

    private Installation() {}

    /** A verified download (file set) or an "Invalid file" (file null) for one dependency. */
    record Found(Path file, String status) {}

    /** What the download monitor sees: folder is null when there is none to watch. */
    record Scan(Path folder, String message, Map<String, Found> files) {}

    static String hash(Path file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        try (InputStream in = new DigestInputStream(Files.newInputStream(file), digest)) {
            in.transferTo(OutputStream.nullOutputStream());
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    /** Mod id to version for each mod in the jar's mods.toml. */
    private static Map<String, String> mods(Path jar) throws IOException {
        try (JarFile file = new JarFile(jar.toFile())) {
            JarEntry toml = file.getJarEntry("META-INF/mods.toml");
            if (toml == null) throw new IOException(jar.getFileName() + " is not a Forge mod JAR (no META-INF/mods.toml)");
            Manifest manifest = file.getManifest();
            String jarVersion = manifest == null ? null : manifest.getMainAttributes().getValue("Implementation-Version");
            Config config;
            try (Reader reader = new InputStreamReader(file.getInputStream(toml), StandardCharsets.UTF_8)) {
                config = new TomlParser().parse(reader);
            } catch (ParsingException e) {
                throw new IOException(jar.getFileName() + " has an unreadable mods.toml: " + e.getMessage(), e);
            }
            Map<String, String> mods = new HashMap<>();
            for (Config mod : config.<List<Config>>getOrElse("mods", List.of())) {
                String version = mod.getOrElse("version", "");
                mods.put(mod.get("modId"), version.equals("${file.jarVersion}") && jarVersion != null ? jarVersion : version);
            }
            return mods;
        } catch (ZipException e) {
            throw new IOException(jar.getFileName() + " is not a Forge mod JAR", e);
        }
    }

    static String validate(Path jar, Dependency dep) throws IOException {
        return validate(jar, mods(jar), dep);
    }

    /** The check itself, on mods already read from the jar. */
    private static String validate(Path jar, Map<String, String> mods, Dependency dep) throws IOException {
        String version = mods.get(dep.id());
        if (version == null) throw new IOException(jar.getFileName() + " does not contain " + dep.name() + " (" + dep.id() + ")");
        if (!dep.accepts(version)) throw new IOException(dep.name() + " " + version + " is outside the required range " + dep.range());
        return version;
    }

    private static boolean hasPackMeta(Path zip) {
        try (ZipFile file = new ZipFile(zip.toFile())) {
            return file.getEntry("pack.mcmeta") != null;
        } catch (IOException e) {
            return false;
        }
    }

    static Path install(Dependency dep, Path source, Path directory, List<Path> conflicts, Path backups, boolean verify,
                        LongConsumer progress) throws IOException {
        // The download may have changed since it was found.
        if (verify && dep.pack() && !hasPackMeta(source)) throw new IOException(source.getFileName() + " is not a resource pack (no pack.mcmeta)");
        if (verify && !dep.pack()) validate(source, dep);
        Files.createDirectories(directory);
        // The copy sits beside its final name, so a failed copy leaves directory and conflicts as they were.
        Path temp = Files.createTempFile(directory, ".thelostages-", ".part");
        try {
            try (InputStream in = Files.newInputStream(source); OutputStream out = Files.newOutputStream(temp)) {
                byte[] buffer = new byte[65536];
                long copied = 0;
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    progress.accept(copied += n);
                }
            }
            Files.createDirectories(backups);
            for (Path conflict : conflicts) {
                // An earlier backup of the same name is kept, so this one gets a numbered name.
                Path backup = backups.resolve(conflict.getFileName());
                for (int i = 1; Files.exists(backup); i++) backup = backups.resolve(conflict.getFileName() + "." + i);
                Files.move(conflict, backup);
            }
            Path target = directory.resolve(source.getFileName().toString());
            try { Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING); }
            catch (AtomicMoveNotSupportedException e) { Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING); }
            return target;
        } finally {
            Files.deleteIfExists(temp);
        }
    }

    static Optional<Path> installedPack(Path resourcepacks, Dependency dep) throws IOException {
        if (!Files.isDirectory(resourcepacks)) return Optional.empty();
        try (DirectoryStream<Path> files = Files.newDirectoryStream(resourcepacks, "*.zip")) {
            for (Path file : files)
                if (file.getFileName().toString().startsWith(dep.id()) && hasPackMeta(file)) return Optional.of(file);
        }
        return Optional.empty();
    }

    static URI officialPage(Dependency dep) {
        return URI.create(dep.page());
    }

    /** Watches the download folder on a daemon thread and reports each change of what it finds. */
    static final class Downloads {
        private final Path remembered;
        private final List<Dependency> deps;
        private final Consumer<Scan> listener;
        private volatile Path folder;
        private boolean closed;
        private Scan last;

        Downloads(Path game, List<Dependency> deps, Consumer<Scan> listener) {
            this.remembered = game.resolve(".thelostages/download-folder.txt");
            this.deps = deps;
            this.listener = listener;
            Path chosen = null;
            try {
                if (Files.isRegularFile(remembered)) chosen = Path.of(Files.readString(remembered).trim());
            } catch (IOException | InvalidPathException e) {
                System.getLogger(Installation.class.getName()).log(System.Logger.Level.WARNING, "Could not read " + remembered, e);
            }
            Path home = Path.of(System.getProperty("user.home"), "Downloads");
            folder = chosen != null && Files.isDirectory(chosen) ? chosen : Files.isDirectory(home) ? home : null;
            Thread thread = new Thread(this::watch, "Lost Ages download monitor");
            thread.setDaemon(true);
            thread.start();
        }

        void choose(Path chosen) {
            try {
                Files.createDirectories(remembered.getParent());
                Files.writeString(remembered, chosen.toString());
            } catch (IOException e) {
                System.getLogger(Installation.class.getName()).log(System.Logger.Level.WARNING, "Could not remember " + chosen, e);
            }
            // The monitor sees the new folder at its next poll and scans it.
            folder = chosen;
        }

        synchronized void close() {
            closed = true;
        }

        private synchronized boolean active(Path dir) {
            return !closed && Objects.equals(dir, folder);
        }

        private synchronized void report(Scan scan) {
            if (closed || scan.equals(last)) return;
            last = scan;
            listener.accept(scan);
        }

        private void watch() {
            try {
                for (Path dir = folder; active(dir); dir = folder) {
                    if (dir == null) {
                        report(new Scan(null, "No download folder found. Choose the folder your browser saves to.", Map.of()));
                        while (active(null)) Thread.sleep(500);
                        continue;
                    }
                    try (WatchService service = dir.getFileSystem().newWatchService()) {
                        dir.register(service, ENTRY_CREATE, ENTRY_MODIFY, ENTRY_DELETE);
                        report(scan(dir, WATCHING));
                        while (active(dir)) {
                            WatchKey key = service.poll(500, TimeUnit.MILLISECONDS);
                            if (key == null) continue;
                            key.pollEvents();
                            key.reset();
                            report(scan(dir, WATCHING));
                        }
                    } catch (IOException e) {
                        // Without a watch, the folder is scanned again every few seconds.
                        for (int tick = 0; active(dir); tick = (tick + 1) % 6) {
                            if (tick == 0) report(scan(dir, "Checking this folder every few seconds (it cannot be watched)"));
                            Thread.sleep(500);
                        }
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        private Scan scan(Path dir, String message) {
            Map<String, Found> files = new HashMap<>();
            try (DirectoryStream<Path> entries = Files.newDirectoryStream(dir, "*.{jar,zip}")) {
                for (Path file : entries) {
                    if (!Files.isRegularFile(file)) continue;
                    String name = file.getFileName().toString();
                    Map<String, String> mods = Map.of();
                    if (name.endsWith(".jar")) {
                        try { mods = mods(file); } catch (IOException e) { continue; }
                    }
                    for (Dependency dep : deps) {
                        Found found;
                        if (dep.pack() && name.endsWith(".zip") && name.startsWith(dep.id())) {
                            found = hasPackMeta(file) ? new Found(file, "Verified resource pack") : INVALID;
                        } else if (!dep.pack() && mods.containsKey(dep.id())) {
                            try { found = new Found(file, "Verified " + validate(file, mods, dep)); } catch (IOException e) { found = INVALID; }
                        } else {
                            continue;
                        }
                        // A verified file wins over an invalid one for the same id.
                        files.merge(dep.id(), found, (a, b) -> a.file() != null ? a : b);
                    }
                }
            } catch (IOException | DirectoryIteratorException e) {
                return new Scan(dir, "Cannot read this folder: " + e.getMessage(), Map.copyOf(files));
            }
            return new Scan(dir, message, Map.copyOf(files));
        }
    }
}
