// Stand-in for Forge's loader (not served by any registry here): a jar read into an IModFile from
// its META-INF/mods.toml.
package net.minecraftforge.fml.loading.moddiscovery;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;
import net.minecraftforge.forgespi.locating.IModFile;
import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

public record ModJar(Path getFilePath, IModFileInfo getModFileInfo) implements IModFile {
    record Mod(String getModId, ArtifactVersion getVersion) implements IModInfo {}

    public static ModJar read(Path jar) throws IOException {
        try (JarFile file = new JarFile(jar.toFile())) {
            JarEntry toml = file.getJarEntry("META-INF/mods.toml");
            if (toml == null) return new ModJar(jar, null);
            Manifest manifest = file.getManifest();
            String jarVersion = manifest == null ? null : manifest.getMainAttributes().getValue("Implementation-Version");
            Config config;
            try (Reader reader = new InputStreamReader(file.getInputStream(toml), StandardCharsets.UTF_8)) {
                config = new TomlParser().parse(reader);
            }
            List<IModInfo> mods = new ArrayList<>();
            for (Config mod : config.<List<Config>>getOrElse("mods", List.of())) {
                String version = mod.getOrElse("version", "1");
                if (version.equals("${file.jarVersion}") && jarVersion != null) version = jarVersion;
                // A missing modId gives null here without any error, whereas Forge rejects such a
                // mods.toml as invalid.
                mods.add(new Mod(mod.get("modId"), new DefaultArtifactVersion(version)));
            }
            List<IModInfo> info = List.copyOf(mods);
            return new ModJar(jar, () -> info);
        }
    }
}
