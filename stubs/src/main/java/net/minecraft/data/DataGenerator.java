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

    // Runs every provider in turn; returns the names of those that finished.
    public List<String> m_123917_() {
        List<String> finished = new ArrayList<>();
        for (DataProvider provider : providers) {
            CompletableFuture<?> done = provider.m_213708_(CachedOutput.f_236016_);
            done.join();
            finished.add(provider.m_6055_());
        }
        return finished;
    }
}
