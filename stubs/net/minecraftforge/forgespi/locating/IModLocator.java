// Stand-in for Forge's loader (not served by any registry here): only what the project calls.
package net.minecraftforge.forgespi.locating;

public interface IModLocator {
    /** A read failure comes back in ex() rather than being thrown. */
    record ModFileOrException(IModFile file, RuntimeException ex) {}
}
