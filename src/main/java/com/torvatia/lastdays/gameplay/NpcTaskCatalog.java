/*
 * Parses faction contracts from a bundled JSON file into an unmodifiable map keyed by task id,
 * kept in file order and loaded once when the class initialises. Each task has one to eight
 * stages, and its top-level type, item and amount are copied from the first stage. A task without
 * a stages array is read as a single stage from its own fields. Any broken rule throws
 * IllegalStateException while loading, so no partly loaded catalogue is returned.
 */
package com.torvatia.lastdays.gameplay;

/** NPC faction contracts loaded from the bundled JSON. */
public final class NpcTaskCatalog {
    public enum Type { DELIVERY, HUNT, CLEAR_BASE, CLEAR_DUNGEON, SCOUT }

    public record Reward(String item, int count) {}
    public record Stage(Type type, String item, int amount, String site) {}
    public record Task(String id, FactionProgress.Group group, Type type, String title, String detail,
        String item, int amount, int trust, int experience, int karma, java.util.List<Reward> rewards,
        java.util.List<Stage> stages) {
        /**
         * Clamps the index into range: a negative index gives the first stage and one past the end
         * gives the last, so with three stages index 5 returns stage 2.
         */
        public Stage stage(int index) {
            return stages.get(Math.max(0, Math.min(stages.size() - 1, index)));
        }
    }

    private static final java.util.Map<String, Task> TASKS = load();
    private NpcTaskCatalog() {}

    private static Stage stage(com.google.gson.JsonObject data) {
        Type type = Type.valueOf(data.get("type").getAsString());
        String item = data.has("item") ? data.get("item").getAsString() : "";
        // A missing site defaults by type: CLEAR_BASE to base, CLEAR_DUNGEON and SCOUT to dungeon,
        // and every other type to no site.
        String site = data.has("site") ? data.get("site").getAsString()
            : type == Type.CLEAR_BASE ? "base"
                : type == Type.CLEAR_DUNGEON || type == Type.SCOUT ? "dungeon" : "";
        int amount = data.get("amount").getAsInt();
        // Stage rules: amount 1..64, and exactly 1 for SCOUT, which also needs a site. DELIVERY
        // needs an item. Sites are limited to the listed set, and each clear stage is tied to its
        // matching site. HUNT items must be one of the listed targets or none.
        if (amount < 1 || amount > 64 || (type == Type.SCOUT && amount != 1)
                || (type == Type.DELIVERY && item.isBlank())
                || !java.util.Set.of("", "base", "dungeon", "signal", "workshop").contains(site)
                || (type == Type.CLEAR_BASE && !site.equals("base"))
                || (type == Type.CLEAR_DUNGEON && !site.equals("dungeon"))
                || (type == Type.SCOUT && site.isEmpty())
                || (type == Type.HUNT && !java.util.Set.of("", "infected", "runner", "screamer", "bandit", "military").contains(item))) {
            throw new IllegalStateException("Invalid task stage: " + data);
        }
        return new Stage(type, item, amount, site);
    }

    private static java.util.Map<String, Task> load() {
        try (var stream = NpcTaskCatalog.class.getResourceAsStream("/assets/lastdays/content/faction_tasks.json")) {
            if (stream == null) throw new IllegalStateException("Missing faction tasks");
            var json = new com.google.gson.Gson().fromJson(new java.io.InputStreamReader(stream, java.nio.charset.StandardCharsets.UTF_8), com.google.gson.JsonObject.class);
            java.util.LinkedHashMap<String, Task> tasks = new java.util.LinkedHashMap<>();
            for (var element : json.getAsJsonArray("tasks")) {
                var data = element.getAsJsonObject();
                java.util.ArrayList<Reward> rewards = new java.util.ArrayList<>();
                for (var reward : data.getAsJsonArray("rewards")) {
                    var object = reward.getAsJsonObject();
                    rewards.add(new Reward(object.get("item").getAsString(), object.get("count").getAsInt()));
                }
                java.util.ArrayList<Stage> stages = new java.util.ArrayList<>();
                if (data.has("stages")) {
                    for (var stageData : data.getAsJsonArray("stages")) stages.add(stage(stageData.getAsJsonObject()));
                } else {
                    stages.add(stage(data));
                }
                // Rejects tasks with more than 8 stages; the empty check covers an empty stages
                // array.
                if (stages.isEmpty() || stages.size() > 8) throw new IllegalStateException("Invalid task stages");
                // Only the last stage may be a DELIVERY; a delivery stage earlier in the list
                // stops loading.
                for (int index = 0; index < stages.size() - 1; index++) {
                    if (stages.get(index).type() == Type.DELIVERY) throw new IllegalStateException("Delivery must be the final stage");
                }
                Stage first = stages.get(0);
                Task task = new Task(data.get("id").getAsString(), FactionProgress.Group.valueOf(data.get("group").getAsString()), first.type(),
                    data.get("title").getAsString(), data.get("detail").getAsString(), first.item(), first.amount(),
                    data.get("trust").getAsInt(), data.get("experience").getAsInt(), data.get("karma").getAsInt(),
                    java.util.List.copyOf(rewards), java.util.List.copyOf(stages));
                // Rewards must number 1..4, each with a count of 1..64. The put happens inside the
                // check, so a duplicate id shows up as put returning an earlier task.
                if (rewards.isEmpty() || rewards.size() > 4 || rewards.stream().anyMatch(reward -> reward.count() < 1 || reward.count() > 64) || tasks.put(task.id(), task) != null) {
                    throw new IllegalStateException("Invalid faction contract " + task.id());
                }
            }
            return java.util.Collections.unmodifiableMap(tasks);
        } catch (java.io.IOException exception) { throw new IllegalStateException(exception); }
    }

    /**
     * Returns null for an unknown id.
     */
    public static Task find(String id) { return TASKS.get(id); }
    /**
     * Results follow file order because the map keeps insertion order.
     */
    public static java.util.List<Task> forGroup(FactionProgress.Group group) {
        return TASKS.values().stream().filter(task -> task.group() == group).toList();
    }
}
