/*
 * Checks that clicking "Install All Required Mods" in the manager window fills the game's mods
 * folder from downloads found under the home directory, and that "Close Minecraft" ends the
 * window. The test gives each catalog dependency a file in a temporary Downloads folder: a zip for
 * a pack, or a jar for a mod. It then points user.home at that folder's parent and runs the
 * blocking showAndWait on a thread of its own. The test drives the window only through button(),
 * which polls the Swing tree until the wanted button can be clicked.
 */
package org.welvilin.thelostages.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs under a display (Xvfb in .ci/run). */
class ManagerWindowTest {
    /** Waits for an enabled button with this text in a shown window. */
    private static AbstractButton button(String text) throws Exception {
        // Polls every 100 ms for up to 20 seconds and throws an AssertionError once the time runs
        // out, so a slow window still passes but a missing button fails the test instead of
        // hanging it.
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            AtomicReference<AbstractButton> found = new AtomicReference<>();
            // The component tree is walked on the event thread, because Swing components may only
            // be read there; the result comes back through the AtomicReference.
            SwingUtilities.invokeAndWait(() -> {
                Deque<Component> pending = new ArrayDeque<>(List.of(Window.getWindows()));
                while (!pending.isEmpty()) {
                    Component c = pending.pop();
                    // If several buttons match, the last one visited wins; hidden or disabled ones
                    // are ignored, so a button still busy installing is not returned.
                    if (c instanceof AbstractButton b && text.equals(b.getText()) && b.isEnabled() && b.isShowing()) found.set(b);
                    if (c instanceof Container parent) pending.addAll(List.of(parent.getComponents()));
                }
            });
            if (found.get() != null) return found.get();
        }
        throw new AssertionError("No enabled button " + text);
    }

    @Test
    void installAllRequiredModsCopiesTheVerifiedDownloadsIntoMods(@TempDir Path home) throws Exception {
        // Without a display Swing cannot show the window, so the test is skipped rather than
        // failed.
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        List<Dependency> catalog = Dependency.catalog();
        for (Dependency dep : catalog) {
            if (dep.pack()) Jars.pack(home.resolve("Downloads"), dep.id() + ".zip", true);
            else Jars.mod(home.resolve("Downloads"), dep.id() + ".jar", dep.id(), Jars.accepted(dep));
        }
        String userHome = System.getProperty("user.home");
        // user.home is a JVM-wide property, so it is changed before the window thread starts and
        // restored in the finally block.
        System.setProperty("user.home", home.toString());
        Path game = home.resolve("game");
        // showAndWait blocks until the window closes, so it runs off the test thread while the
        // test clicks its buttons.
        Thread shown = new Thread(() -> ManagerWindow.showAndWait(game, game.resolve("mods"),
            LostAgesDependencyLocator.problems(catalog, List.of()), catalog, List.of()));
        try {
            shown.start();
            AbstractButton required = button("Install All Required Mods");
            SwingUtilities.invokeAndWait(required::doClick);
            // The packs stay pending, so this button returns once the install has finished.
            button("Install All Required Mods and Optional Resource Packs");
            try (var mods = Files.list(game.resolve("mods"))) { assertEquals(9, mods.count()); }

            AbstractButton close = button("Close Minecraft");
            SwingUtilities.invokeAndWait(close::doClick);
            // The join waits at most 10 seconds, so a window that fails to close makes the
            // assertion fail instead of hanging the test.
            shown.join(10_000);
            assertFalse(shown.isAlive());
        } finally {
            System.setProperty("user.home", userHome);
        }
    }
}
