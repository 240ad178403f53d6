/*
 * Builds a tabbed client screen for viewing and changing the world's rule settings. init lays out
 * ten tab buttons in a five-column grid. Once ClientWorldSettings reports that data has arrived,
 * init fills the content area with on/off toggles, numeric rows or preset buttons for the chosen
 * page, plus buttons that open sub-screens which return here. Each control sends a
 * ChangeSettingPacket keyed by setting name, and updateControls rereads the shown values from
 * ClientWorldSettings every tick. The toggles, numbers and presets lists hold the current layout
 * and are cleared before each rebuild.
 */
package com.torvatia.lastdays.client.screen;

import com.torvatia.lastdays.gameplay.ClientWorldSettings;
import com.torvatia.lastdays.gameplay.WorldSettings;
import com.torvatia.lastdays.network.ChangeSettingPacket;
import com.torvatia.lastdays.network.LastDaysNetwork;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Each tab click, and the arrival of settings data, calls init again, which rebuilds every widget
 * from scratch. page survives those rebuilds because it is a field.
 */
public final class WorldSettingsScreen extends Screen {
    /**
     * Screen restored by onClose, whether through the Done button, the player leaving the world,
     * or the framework closing this screen.
     */
    private final Screen parent;

    /**
     * Keeps the key and base label so updateControls can rewrite the button text with the current
     * on/off state.
     */
    private record Toggle(Button button, String key, String label) {}
    /**
     * y is kept because render draws the row's label text at y + 6, outside the widget system.
     */
    private record NumberRow(EditBox input, Button apply, String key, String label, int y) {}

    private final List<Toggle> toggles = new ArrayList<>();
    private final List<NumberRow> numbers = new ArrayList<>();
    private final List<Button> presets = new ArrayList<>();
    /**
     * Index into the tab array built in init; 7 has no branch of its own and falls to the final
     * else, which shows presets.
     */
    private int page;
    /**
     * Snapshot of ClientWorldSettings.received() taken in init; tick compares it with the live
     * flag to rebuild once data arrives.
     */
    private boolean received;
    private int left;
    private int panelWidth;
    private int contentTop;
    /**
     * Vertical distance between content rows, also used to cap each row's height at 20.
     */
    private int rowStep;

    public WorldSettingsScreen(Screen parent) {
        super(Component.literal("Правила мира Last Days"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Old widgets and row lists are dropped first because init runs again on every tab switch;
        // without this, rows would stack and updateControls would keep updating removed widgets.
        clearWidgets();
        toggles.clear();
        numbers.clear();
        presets.clear();
        received = ClientWorldSettings.received();
        if (minecraft.player != null) {
            // Sends a "view" packet with value 0 on every init, tab switches included, and only
            // while a player exists.
            LastDaysNetwork.CHANNEL.sendToServer(new ChangeSettingPacket("view", 0));
        }
        // The panel is 380 wide on wide windows, else the window minus 12 on each side; e.g. width
        // 300 gives 276 and left 12.
        panelWidth = Math.min(380, width - 24);
        left = (width - panelWidth) / 2;
        String[] tabs = {"Режим", "Мир", "Припасы", "Лут", "Жизнь", "Враги", "Природа", "Пресеты", "Люди", "События"};
        int columns = 5;
        // Ten tabs in five columns make two rows of 22 px starting at y 29, so contentTop is 29 +
        // 44 + 1 = 74.
        contentTop = 29 + ((tabs.length + columns - 1) / columns) * 22 + 1;
        // Fits five rows between contentTop and the bottom bar, clamped to 20–22 px; e.g. height
        // 240 gives (240 - 46 - 74 - 20) / 5 = 20. Pages 5 and 6 hold seven rows, so they divide
        // by six and allow 18 px: height 240 gives 16, raised to 18.
        rowStep = Math.max(20, Math.min(22, (height - 46 - contentTop - 20) / 5));
        if (page == 5 || page == 6) rowStep = Math.max(18, Math.min(22, (height - 46 - contentTop - 20) / 6));

        for (int i = 0; i < tabs.length; i++) {
            // Copy of the loop index for the click lambda, which cannot capture the changing i.
            int selected = i;
            // With panelWidth 380 each column is 76 wide and each button 73, leaving a 3 px gap;
            // tab 7 sits at left + 152, y 51.
            Button button = addRenderableWidget(Button.builder(Component.literal(tabs[i]),
                            b -> {
                                page = selected;
                                init();
                            })
                    .bounds(left + (i % columns) * (panelWidth / columns), 29 + (i / columns) * 22,
                            panelWidth / columns - 3, 20).build());
            // The current tab is disabled to mark it as selected.
            button.active = page != i;
        }
        // Until data arrives only the tabs and bottom buttons exist, and render shows a waiting
        // message instead.
        if (received) {
            if (page == 0) {
                addRenderableWidget(Button.builder(Component.literal("Здоровье"), b -> minecraft.setScreen(new SurvivalHealthRulesScreen(this)))
                        .bounds(left, height - 26, 84, 20).build());
                // Rows are placed in call order, so the order of these calls is the on-screen
                // order.
                toggle("enabled", "Режим Last Days");
                toggle("thirst", "Жажда");
                toggle("trauma", "Травмы");
                toggle("temperature", "Температура и намокание");
                toggle("food", "Старение еды");
                toggle("pvp", "Бой между игроками");
            } else if (page == 1) {
                addRenderableWidget(Button.builder(Component.literal("Компас"), b -> minecraft.setScreen(new NavigationRulesScreen(this)))
                        .bounds(8, 8, 86, 20).build());
                addRenderableWidget(Button.builder(Component.literal("Машины"), b -> minecraft.setScreen(new VehicleRulesScreen(this)))
                        .bounds(width - 88, 8, 76, 20).build());
                toggle("destruction", "Разрушение карты");
                toggle("building", "Свободное строительство");
                toggle("camps", "Установка лагеря");
                toggle("regeneration", "Обычная регенерация здоровья");
                toggle("reputation", "Карма и ранги за поступки");
                toggle("caravans", "Караваны событий");
            } else if (page == 2) {
                number("thirstRate", "Расход воды / сек");
                number("startThirst", "Жажда при появлении");
                number("campLimit", "Объектов лагеря");
                number("foodRate", "Скорость старения / %");
                number("virusMinutes", "Развитие вируса / мин");
                number("virusChance", "Заражение при укусе / %");
            } else if (page == 3) {
                addRenderableWidget(Button.builder(Component.literal("Убежища"), b -> minecraft.setScreen(new ShelterRulesScreen(this)))
                        .bounds(left, contentTop + 5 * rowStep, panelWidth, 20).build());
                toggle("privateCamps", "Доступ к личным лагерям по приглашению");
                number("lootMinutes", "Обычные припасы / мин");
                number("medicalLootMinutes", "Медицина / мин");
                number("rareLootMinutes", "Редкие запасы / мин");
                number("lootRadius", "Дистанция обновления");
            } else if (page == 4) {
                toggle("safeSpawn", "Проверка места появления");
                toggle("starter", "Однократный стартовый набор");
                toggle("keepInventory", "Сохранение вещей после смерти");
                toggle("resetKarma", "Сброс кармы после смерти");
                number("deathLootMinutes", "Вещи после смерти / мин");
                number("spawnGrace", "Защита появления / сек");
            } else if (page == 5) {
                addRenderableWidget(Button.builder(Component.literal("Баланс"), b -> minecraft.setScreen(new EncounterRulesScreen(this)))
                        .bounds(width / 2 - 38, 8, 76, 20).build());
                addRenderableWidget(Button.builder(Component.literal("Обращение"), b -> minecraft.setScreen(new ZombieRulesScreen(this)))
                        .bounds(8, 8, 100, 20).build());
                addRenderableWidget(Button.builder(Component.literal("Боссы"), b -> minecraft.setScreen(new BossSettingsScreen(this)))
                        .bounds(width - 88, 8, 76, 20).build());
                toggle("infected", "Собственные заражённые");
                toggle("vanillaHostiles", "Обычные монстры Minecraft");
                toggle("virus", "Зомби-вирус");
                toggle("rescues", "Спасение раненых NPC");
                number("infectedLocalLimit", "Заражённых в районе");
                number("infectedWorldLimit", "Заражённых в мире");
                number("infectedSpawnSeconds", "Попытка появления / сек");
            } else if (page == 6) {
                toggle("fuel", "Топливо для костра");
                toggle("cooking", "Готовка у костра");
                toggle("fire", "Распространение огня");
                toggle("aggressiveWolves", "Дикие волки охотятся на людей");
                toggle("aggressiveBears", "Взрослые медведи охотятся на людей");
                toggle("strayDogs", "Появление бездомных собак");
                number("sleepPercent", "Спящих для пропуска ночи / %");
            } else if (page == 9) {
                toggle("events", "События мира");
                number("eventMinutes", "Интервал событий / мин");
                number("eventLimit", "Одновременных событий");
                number("eventFighters", "Бойцов с каждой стороны");
                number("eventWarning", "Предупреждение / сек");
                number("eventDuration", "Длительность боя / мин");
            } else if (page == 8) {
                addRenderableWidget(Button.builder(Component.literal("Маршруты"), b -> minecraft.setScreen(new NpcCityRulesScreen(this)))
                        .bounds(8, 8, 100, 20).build());
                addRenderableWidget(Button.builder(Component.literal("Отношения"), b -> minecraft.setScreen(new FactionRulesScreen(this)))
                        .bounds(width - 108, 8, 96, 20).build());
                toggle("npcs", "Человеческие NPC");
                toggle("trading", "Обмен с NPC");
                number("tradeMinutes", "Пополнение торговли / мин");
                number("npcLocalLimit", "Людей в районе");
                number("npcWorldLimit", "Людей в мире");
                number("npcSpawnSeconds", "Попытка появления / сек");
            } else {
                preset(0, "Локальный", "Свободное разрушение, одноразовый лут");
                preset(1, "Кооператив", "Защищённая карта, обновление лута, без боя между игроками");
                preset(2, "Сервер", "Защищённая карта, бой между игроками, обновление лута");
                preset(3, "Хардкор", "Защищённая карта, обновление лута, повышенный расход воды и PvP");
            }
        }

        addRenderableWidget(Button.builder(Component.literal("Готово"), b -> onClose())
                .bounds(width / 2 - 60, height - 26, 120, 20).build());
        // The aviation button uses the bottom-left slot that page 0 gives to its health button, so
        // the two never appear together.
        if (page == 5) {
            addRenderableWidget(Button.builder(Component.literal("Авиация"), b -> minecraft.setScreen(new AirSupportRulesScreen(this)))
                    .bounds(8, height - 26, 86, 20).build());
        }
        addRenderableWidget(Button.builder(Component.literal("Сюжет"), b -> minecraft.setScreen(new StoryRulesScreen(this)))
                .bounds(width - 100, height - 26, 92, 20).build());
        // Sets labels and active states at once so the first frame shows current values rather
        // than bare labels.
        updateControls();
    }

    /**
     * The change is dropped without feedback when the player may not edit or has left. The screen
     * changes no values itself; displayed values move only when ClientWorldSettings is updated.
     */
    private void send(String key, int value) {
        if (minecraft.player != null && ClientWorldSettings.canEdit()) {
            LastDaysNetwork.CHANNEL.sendToServer(new ChangeSettingPacket(key, value));
        }
    }

    private void toggle(String key, String label) {
        // A click sends the opposite of the value ClientWorldSettings currently holds, as 0 or 1;
        // e.g. with thirst on it sends ("thirst", 0). The row position counts only earlier
        // toggles, so on each page toggles are added before number rows.
        Button button = Button.builder(Component.literal(label),
                        b -> send(key, ClientWorldSettings.bool(key) ? 0 : 1))
                .bounds(left, contentTop + toggles.size() * rowStep, panelWidth, Math.min(20, rowStep)).build();
        if (key.equals("vanillaHostiles")) {
            button.setTooltip(Tooltip.create(Component.literal("Появление обычных зомби, скелетов, криперов и других монстров. Выключение не удаляет уже появившихся.")));
        }
        if (key.equals("aggressiveWolves")) {
            button.setTooltip(Tooltip.create(Component.literal("Взрослые неприрученные волки охотятся на игроков. Питомцы, детёныши и игроки под защитой появления исключены. Мирный режим приостанавливает охоту.")));
        }
        if (key.equals("aggressiveBears")) {
            button.setTooltip(Tooltip.create(Component.literal("Взрослые медведи нападают на выживших. Детёныши, мирный режим и защита появления исключены из охоты. Самооборона остаётся обычной.")));
        }
        toggles.add(new Toggle(button, key, label));
        addRenderableWidget(button);
    }

    private void number(String key, String label) {
        // Number rows follow every toggle already added; on page 3 the single toggle puts the
        // first number row at contentTop + rowStep.
        int y = contentTop + (toggles.size() + numbers.size()) * rowStep;
        // The input spans from 117 to 60 px before the panel's right edge, leaving a 4 px gap
        // before the 56-wide apply button; the label on the left is cut to panelWidth - 123 in
        // render.
        EditBox input = new EditBox(font, left + panelWidth - 117, y, 57, Math.min(20, rowStep),
                Component.literal(label));
        if (key.equals("sleepPercent")) {
            input.setTooltip(Tooltip.create(Component.literal("100 — должны спать все. 50 — половина игроков; при двух достаточно одного. Нужен хотя бы один спящий.")));
        }
        if (key.equals("lootMinutes")) {
            input.setTooltip(Tooltip.create(Component.literal("0 отключает обновление всего лута. Остальные значения задают срок обычных припасов; медицина и редкие запасы имеют отдельные сроки.")));
        }
        if (key.equals("medicalLootMinutes") || key.equals("rareLootMinutes")) {
            input.setTooltip(Tooltip.create(Component.literal("0 отключает обновление этой категории. Обновляются только пустые контейнеры карты без игроков рядом; к сроку добавляется небольшой разброс.")));
        }
        // Five characters and the digit-only filter keep the text within 0–99999, so parseInt
        // cannot overflow, though the text may still be empty.
        input.setMaxLength(5);
        input.setFilter(text -> text.matches("[0-9]*"));
        // The text is filled once from the stored setting and not refreshed later, so typed text
        // stays while render shows the stored value beside the label.
        input.setValue(Integer.toString(ClientWorldSettings.integer(key)));
        Button apply = Button.builder(Component.literal("Задать"), b -> {
            // Empty or out-of-range text yields null, and the click then does nothing.
            Integer value = parsed(input, key);
            if (value != null) send(key, value);
        }).bounds(left + panelWidth - 56, y, 56, Math.min(20, rowStep)).build();
        addRenderableWidget(input);
        addRenderableWidget(apply);
        numbers.add(new NumberRow(input, apply, key, label, y));
    }

    /**
     * Returns the typed value only when it lies within the setting's inclusive minimum and maximum
     * from WorldSettings.INTEGERS, otherwise null; empty text makes parseInt throw and also gives
     * null.
     */
    private Integer parsed(EditBox input, String key) {
        try {
            int value = Integer.parseInt(input.getValue());
            WorldSettings.IntegerSetting range = WorldSettings.INTEGERS.get(key);
            return value < range.minimum() || value > range.maximum() ? null : value;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private void preset(int value, String label, String description) {
        // Presets are stacked 34 px apart, wider than content rows, leaving 14 px between the 20
        // px buttons.
        int y = contentTop + presets.size() * 34;
        // The preset's index is sent as the value of the "preset" key.
        Button button = Button.builder(Component.literal(label), b -> send("preset", value))
                .bounds(left, y, panelWidth, 20).tooltip(Tooltip.create(Component.literal(description))).build();
        presets.add(button);
        addRenderableWidget(button);
    }

    private void updateControls() {
        boolean editable = ClientWorldSettings.canEdit();
        for (Toggle toggle : toggles) {
            toggle.button.setMessage(Component.literal(toggle.label + ": "
                    + (ClientWorldSettings.bool(toggle.key) ? "Вкл" : "Выкл")));
            // Fire cannot be switched while the mode is enabled and destruction is off; its button
            // is then disabled and its tooltip gives the reason.
            boolean fireLocked = toggle.key.equals("fire")
                    && ClientWorldSettings.bool("enabled") && !ClientWorldSettings.bool("destruction");
            toggle.button.active = editable && !fireLocked;
            // The tooltip is reassigned on every call, to null when the lock does not apply.
            toggle.button.setTooltip(fireLocked
                    ? Tooltip.create(Component.literal("Защита карты запрещает распространение огня.")) : null);
        }
        for (NumberRow row : numbers) {
            WorldSettings.IntegerSetting range = WorldSettings.INTEGERS.get(row.key);
            row.input.setEditable(editable);
            // Apply stays disabled until the text parses within range, and the same condition
            // turns the text red below.
            row.apply.active = editable && parsed(row.input, row.key) != null;
            row.input.setTextColor(parsed(row.input, row.key) == null ? 0xFF7070 : 0xFFFFFF);
            // The range tooltip is rebuilt on every call from WorldSettings.INTEGERS.
            row.apply.setTooltip(Tooltip.create(
                    Component.literal("Диапазон: " + range.minimum() + "–" + range.maximum())));
        }
        for (Button preset : presets) {
            preset.active = editable;
        }
    }

    @Override
    public void tick() {
        // Leaving the world closes this screen back to parent.
        if (minecraft.player == null) {
            onClose();
        } else {
            // The first tick after data arrives rebuilds the layout; the return skips
            // updateControls because init has just run it.
            if (!received && ClientWorldSettings.received()) {
                init();
                return;
            }
            updateControls();
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics);
        graphics.drawCenteredString(font, title, width / 2, 10, 0xFFFFFF);
        // received is the init-time snapshot, so this message stays until tick triggers the
        // rebuild.
        if (!received) {
            graphics.drawCenteredString(font, Component.literal("Получение правил мира…"), width / 2, 78, 0xCCCCCC);
        }
        for (NumberRow row : numbers) {
            // Shows the stored value in brackets, which may differ from the text being typed.
            String label = row.label + " (" + ClientWorldSettings.integer(row.key) + ")";
            graphics.drawString(font, font.plainSubstrByWidth(label, panelWidth - 123), left, row.y + 6, 0xFFFFFF, false);
        }
        String access = ClientWorldSettings.canEdit()
                ? "Изменения сохраняются в мире" : "Изменяет владелец или администратор";
        graphics.drawString(font, font.plainSubstrByWidth(access, panelWidth), left, height - 39, 0xB5C6D0, false);
        // Widgets are drawn last, on top of the background and the text drawn above.
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }
}
