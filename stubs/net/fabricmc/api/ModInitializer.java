// Stand-in for Fabric Loader's ModInitializer (host code, not served here): the `main` entrypoint.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
