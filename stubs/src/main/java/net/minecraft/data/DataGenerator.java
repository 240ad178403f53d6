// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.data;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

// Holds the providers data generation runs, and runs them.
public class DataGenerator {
    private final List<DataProvider> providers = new ArrayList<>();

    public <T extends DataProvider> T addProvider(boolean run, T provider) {
        if (run) providers.add(provider);
        return provider;
    }

    public void m_123917_() {
        for (DataProvider provider : providers) {
            CompletableFuture<?> done = provider.m_213708_(CachedOutput.f_236016_);
            done.join();
        }
    }
}
