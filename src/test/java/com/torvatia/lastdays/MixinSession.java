package com.torvatia.lastdays;

import example.MixinLaunch;
import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;

/** The tests' JVMs apply the mod's mixins as the start does, before JUnit loads a test class and with it the game's classes. */
public final class MixinSession implements LauncherSessionListener {
    @Override public void launcherSessionOpened(LauncherSession session) { MixinLaunch.start(); }
}
