/*
 * Settings screen for boss events, with three pages: the default boss page, a commander page and a
 * helicopter page, cycled by a corner button. Each page shows one on/off toggle and three numeric
 * rows. The toggle and the per-row apply buttons send ChangeSettingPacket to the server. Current
 * values and edit permission come from ClientWorldSettings, and each page switch re-runs init so
 * that all widgets and rows are rebuilt for the new page.
 */
package com.torvatia.lastdays.client.screen;

import com.torvatia.lastdays.gameplay.ClientWorldSettings;
import com.torvatia.lastdays.network.ChangeSettingPacket;
import com.torvatia.lastdays.network.LastDaysNetwork;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class BossSettingsScreen extends Screen {
	private final Screen parent;
	private Button enabled;
	/**
	 * These two flags are never both true, and both false means the default boss page; the cycle
	 * runs default, then commander, then helicopter, then back to default.
	 */
	private boolean commanderPage;
	private boolean helicopterPage;

	/**
	 * A row keeps its label and y so render can draw the caption beside the input, and it keeps
	 * its widgets so render can switch their editability.
	 */
	private record Row(String key, String label, EditBox input, Button apply, int y) {}

	private final List<Row> rows = new ArrayList<>();

	public BossSettingsScreen(Screen parent) {
		super(Component.literal("Боссы Last Days"));
		this.parent = parent;
	}

	@Override
	protected void init() {
		clearWidgets();
		rows.clear();
		int panel = Math.min(380, width - 24);
		int left = (width - panel) / 2;
		// A "view" packet with value 0 goes out on every init, page switches included.
		LastDaysNetwork.CHANNEL.sendToServer(new ChangeSettingPacket("view", 0));
		// The label names the page a click leads to, not the page being shown.
		addRenderableWidget(Button.builder(Component.literal(helicopterPage ? "Тяжеловес" : commanderPage ? "Вертолёт" : "Главарь"), button -> {
			if(helicopterPage) { helicopterPage = false; commanderPage = false; }
			else if(commanderPage) { commanderPage = false; helicopterPage = true; }
			else commanderPage = true;
			// Re-running init clears widgets and rows first, so the old page's rows do not pile
			// up.
			init();
		}).bounds(width - 88, 8, 76, 20).build());
		// The toggle sends the inverse of the client-side flag: 1 when it currently reads false,
		// otherwise 0. Its text is set each frame in render.
		enabled = addRenderableWidget(Button.builder(Component.empty(), button -> LastDaysNetwork.CHANNEL.sendToServer(new ChangeSettingPacket(helicopterPage ? "combatHelicopters" : commanderPage ? "commanders" : "bosses",
			ClientWorldSettings.bool(helicopterPage ? "combatHelicopters" : commanderPage ? "commanders" : "bosses") ? 0 : 1))).bounds(left, 54, panel, 20).build());
		// Only the first row's key depends on the page; bossLimit and bossRespawn are the same
		// keys on all three pages.
		if(helicopterPage) addRow("helicopterSupport", "Бойцов высадки", 84, left, panel);
		else if(commanderPage) addRow("commanderSupport", "Бойцов подкрепления", 84, left, panel);
		else addRow("bossMinutes", "Попытка события / мин", 84, left, panel);
		addRow("bossLimit", "Одновременных боссов", 112, left, panel);
		addRow("bossRespawn", "Повтор точки / мин", 140, left, panel);
		addRenderableWidget(Button.builder(Component.literal("Готово"), button -> onClose()).bounds(width / 2 - 60, height - 26, 120, 20).build());
	}

	private void addRow(String key, String label, int y, int left, int panel) {
		EditBox input = new EditBox(font, left + 168, y, 54, 20, Component.literal(label));
		input.setMaxLength(4);
		// The field is filled once per init and is not refreshed from ClientWorldSettings in
		// render.
		input.setValue(Integer.toString(ClientWorldSettings.integer(key)));
		addRenderableWidget(input);
		Button apply = addRenderableWidget(Button.builder(Component.literal("Задать"), button -> {
			// Empty or non-numeric text sends nothing. Text such as "-5" parses and is sent as
			// typed, because no range is checked here.
			try { LastDaysNetwork.CHANNEL.sendToServer(new ChangeSettingPacket(key, Integer.parseInt(input.getValue()))); }
			catch(NumberFormatException ignored) {}
		}).bounds(left + 230, y, panel - 230, 20).build());
		rows.add(new Row(key, label, input, apply, y));
	}

	@Override
	public void render(GuiGraphics gui, int x, int y, float partial) {
		renderBackground(gui);
		// This recomputes the same left edge as init, so the captions line up with their inputs.
		int left = (width - Math.min(380, width - 24)) / 2;
		gui.drawCenteredString(font, title, width / 2, 12, 0xFFFFFF);
		gui.drawString(font, helicopterPage ? "Вертолёт у военных припасов" : commanderPage ? "Командир у оружейных точек" : "Тяжеловес у медицинских точек", left, 34, 0xFFE4A2);
		// Permission is re-read every frame, so the toggle and rows lock or unlock without
		// reopening the screen.
		enabled.active = ClientWorldSettings.canEdit();
		enabled.setMessage(Component.literal((helicopterPage ? "Вертолёты: " : commanderPage ? "Командиры: " : "Боссы: ") + (ClientWorldSettings.bool(helicopterPage ? "combatHelicopters" : commanderPage ? "commanders" : "bosses") ? "Вкл" : "Выкл")));
		for(Row row : rows) {
			row.input.setEditable(ClientWorldSettings.canEdit());
			row.apply.active = ClientWorldSettings.canEdit();
			gui.drawString(font, row.label, left, row.y + 6, 0xFFFFFF);
		}
		gui.drawString(font, helicopterPage ? "Высадка: 0–4 бойца, боезапас конечный" : commanderPage ? "Подкрепление: 0–4 бойца за всю встречу" : "Предупреждение: 60 сек. | Лимит 0 отключает появление", left, 172, 0xA8BAC5);
		gui.drawCenteredString(font, "Правила меняет владелец мира или администратор", width / 2, 195, 0xAAAAAA);
		super.render(gui, x, y, partial);
	}

	@Override
	public void onClose() { minecraft.setScreen(parent); }

	@Override
	public boolean isPauseScreen() { return false; }
}
