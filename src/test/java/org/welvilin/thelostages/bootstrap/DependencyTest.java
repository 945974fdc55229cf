package org.welvilin.thelostages.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class DependencyTest {
    @Test
    void problemsReportMissingWrongAndDuplicateModsButNeverPacks() {
        List<LostAgesDependencyLocator.Installed> installed = new ArrayList<>();
        for (Dependency dep : Dependency.catalog()) {
            if (dep.pack() || dep.id().equals("create")) continue;
            String version = dep.id().equals("jei") ? "16.0.0" : Jars.accepted(dep);
            installed.add(new LostAgesDependencyLocator.Installed(dep.id(), version, Path.of(dep.id() + ".jar")));
        }
        installed.add(new LostAgesDependencyLocator.Installed("openloader", "19.0.4", Path.of("openloader-b.jar")));

        List<LostAgesDependencyLocator.Problem> problems = LostAgesDependencyLocator.problems(Dependency.catalog(), installed);

        assertEquals(List.of("create", "jei", "openloader"), problems.stream().map(p -> p.dependency().id()).toList());
        assertEquals(List.of("Missing", "[16.0.0]", "[19.0.0, 19.0.4]"), problems.stream().map(LostAgesDependencyLocator.Problem::detected).toList());
    }

    @Test
    void acceptsHonoursInclusiveAndExclusiveBounds() {
        Dependency create = Dependency.catalog().get(0);
        assertEquals("[0.5.1,0.6)", create.range());
        assertTrue(create.accepts("0.5.1"));
        assertTrue(create.accepts("0.5.1.f"));
        assertFalse(create.accepts("0.5.0"));
        assertFalse(create.accepts("0.6"));
    }
}
