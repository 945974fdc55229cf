package org.welvilin.thelostages.bootstrap;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Writes the mod jars and resource packs that the tests need. */
final class Jars {
    private Jars() {}

    static Path mod(Path dir, String file, String id, String version) throws IOException {
        return zip(dir.resolve(file), "META-INF/mods.toml",
            "modLoader=\"javafml\"\nloaderVersion=\"[47,)\"\nlicense=\"test\"\n[[mods]]\nmodId=\"" + id + "\"\nversion=\"" + version + "\"\n");
    }

    static Path pack(Path dir, String file, boolean meta) throws IOException {
        return zip(dir.resolve(file), meta ? "pack.mcmeta" : "readme.txt", "{\"pack\":{\"pack_format\":15,\"description\":\"test\"}}");
    }

    static Path zip(Path file, String entry, String content) throws IOException {
        Files.createDirectories(file.getParent());
        try (OutputStream out = Files.newOutputStream(file); ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    /** The lower bound of a required mod's range, which every catalog range includes. */
    static String accepted(Dependency dep) {
        return dep.range().substring(1, dep.range().indexOf(','));
    }
}
