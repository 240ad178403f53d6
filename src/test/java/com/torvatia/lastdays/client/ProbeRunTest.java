package com.torvatia.lastdays.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonParser;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;

/** The mod's in-client probes that pass here, each run as the README runs it: the start's client variant in a JVM of its own. */
class ProbeRunTest {
    private static final Path RUNS = Path.of("target/probe-run");

    /** A probe: its name, its capture folder property, its fixture world and the switches that turn it on. */
    private record Probe(String name, String capture, String world, String... switches) { }

    private static final String SEARCH = "LastDays Native Search Fixture";
    private static final List<Probe> PASSING = List.of(
        new Probe("NativeAmmoPocketProbe", "lastdays.nativeAmmoPocketCaptureDir", SEARCH, "lastdays.nativeAmmoPocketProbe"),
        new Probe("NativeAnvilVisualProbe", "lastdays.nativeAnvilCaptureDir", SEARCH, "lastdays.nativeAnvilVisualProbe"),
        new Probe("NativeAnimalVisualProbe", "lastdays.nativeAnimalCaptureDir", SEARCH, "lastdays.nativeAnimalVisualProbe"),
        new Probe("NativeAttachmentPocketProbe", "lastdays.nativeAttachmentPocketCaptureDir", SEARCH, "lastdays.nativeAttachmentPocketProbe"),
        new Probe("NativeCartographyVisualProbe", "lastdays.nativeCartographyCaptureDir", SEARCH, "lastdays.nativeCartographyVisualProbe"),
        new Probe("NativeDogVisualProbe", "lastdays.nativeDogCaptureDir", SEARCH, "lastdays.nativeDogVisualProbe"),
        new Probe("NativeDaytimeEncounterProbe", "lastdays.nativeDaytimeEncounterCaptureDir", "LastDays Daytime Encounter Fixture", "lastdays.nativeDaytimeEncounterProbe"),
        new Probe("NativeFieldNavigationProbe", "lastdays.nativeFieldNavigationCaptureDir", SEARCH, "lastdays.nativeFieldNavigationProbe"),
        new Probe("NativeLecternVisualProbe", "lastdays.nativeLecternCaptureDir", SEARCH, "lastdays.nativeLecternVisualProbe"),
        new Probe("NativeMedicalRecoveryProbe", "lastdays.nativeMedicalRecoveryCaptureDir", "LastDays Medical Recovery Fixture", "lastdays.nativeMedicalRecoveryProbe"),
        new Probe("NativeNpcTaskVisualProbe", "lastdays.nativeNpcTaskCaptureDir", SEARCH, "lastdays.nativeNpcTaskVisualProbe"),
        new Probe("NativeProcessingVisualProbe", "lastdays.nativeProcessingCaptureDir", SEARCH, "lastdays.nativeProcessingVisualProbe"),
        new Probe("NativeShulkerVisualProbe", "lastdays.nativeShulkerCaptureDir", SEARCH, "lastdays.nativeShulkerVisualProbe"),
        new Probe("NativeTradeVisualProbe", "lastdays.nativeTradeCaptureDir", SEARCH, "lastdays.nativeTradeVisualProbe"),
        new Probe("SurvivalGuideVisualProbe", "lastdays.guideCaptureDir", "LastDays Guide Fixture", "lastdays.guideVisualProbe", "lastdays.guideFixtureWorld"),
        new Probe("SurvivalHudVisualProbe", "lastdays.hudCaptureDir", "LastDays HUD Fixture", "lastdays.survivalHudVisualProbe"));
    /** Probes whose fixture world is a copy of a world already played in (the player's starting kit handed out): a launch without the probe comes first. */
    private static final Set<String> PREPARED = Set.of("NativeTradeVisualProbe");

    /** Runs a probe from the client start (`as Dev /lastdays rules`, then ticks until it stops the client) in a world of the post-nuclear type, in a fresh game folder, and reads its result file. */
    private static String run(Probe probe) throws Exception {
        Path dir = RUNS.resolve(probe.name()).toAbsolutePath(), capture = dir.resolve("capture");
        if (Files.exists(dir)) try (Stream<Path> old = Files.walk(dir)) {
            old.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
        }
        // A render distance of 5 chunks (the README's run) keeps the first tick's world generation short.
        Files.writeString(Files.createDirectories(dir.resolve("game")).resolve("options.txt"), "renderDistance:5\n");
        List<String> command = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElse("java"), "-cp",
            System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), "-Dfml.gameDir=" + dir.resolve("game"),
            "-Dlevel-name=" + probe.world(), "-Dlevel-type=pnw:post_nuclear_world", "-D" + probe.capture() + "=" + capture, "example.HostStart", "client"));
        if (PREPARED.contains(probe.name())) launch(command, dir.resolve("prepare.txt"), "as Dev /lastdays rules\n");
        for (String on : probe.switches()) command.add(command.size() - 2, "-D" + on + "=true");
        launch(command, dir.resolve("out.txt"), "as Dev /lastdays rules\ntick 2400\n");
        Path text = capture.resolve("result.txt"), json = capture.resolve("result.json");
        if (Files.exists(text)) return Files.readAllLines(text).contains("PASS") ? "PASS" : Files.readString(text).strip();
        if (Files.exists(json)) return JsonParser.parseString(Files.readString(json)).getAsJsonObject().get("passed").getAsBoolean() ? "PASS" : Files.readString(json);
        return "no result file";
    }

    private static void launch(List<String> command, Path output, String input) throws Exception {
        Process process = new ProcessBuilder(command).redirectOutput(output.toFile()).redirectErrorStream(true).start();
        process.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
        process.getOutputStream().close();
        if (!process.waitFor(5, TimeUnit.MINUTES)) process.destroyForcibly();
    }

    @Test
    void passingProbesWriteAPassingResult() throws Exception {
        Map<String, String> results = new TreeMap<>();
        // Some probes bound their run in wall-clock time: at most one start per two processors runs at once.
        new ForkJoinPool(Math.max(1, Runtime.getRuntime().availableProcessors() / 2)).submit(() -> PASSING.parallelStream().forEach(probe -> {
            String result;
            try {
                result = run(probe);
            } catch (Exception e) {
                result = e.toString();
            }
            synchronized (results) {
                results.put(probe.name(), result);
            }
        })).get();
        Map<String, String> expected = new TreeMap<>();
        PASSING.forEach(probe -> expected.put(probe.name(), "PASS"));
        assertEquals(expected, results);
    }
}
