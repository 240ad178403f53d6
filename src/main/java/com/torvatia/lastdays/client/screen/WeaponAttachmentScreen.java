/*
 * Shows a client screen for picking weapon attachments slot by slot, previewing them on the held
 * weapon and sending install or unload requests to the server. Each pick goes through choose,
 * which stores a per-slot draft and pushes it to ClientWeaponCustomization as a preview.
 * installDrafts then sends one WeaponAttachmentActionPacket per draft that differs from the
 * installed set, and marks the screen pending until render sees the change or two seconds pass.
 * Render rebuilds the clickable targets on every frame, so the click handler only acts on what the
 * last frame drew. Stock counts arrive through receiveStock, in reply to nonce-tagged requests
 * sent on setup and every 20 ticks.
 */
package com.torvatia.lastdays.client.screen;

import com.torvatia.lastdays.animation.WeaponAttachmentEffects;
import com.torvatia.lastdays.client.render.ClientWeaponCustomization;
import com.torvatia.lastdays.client.render.ClientWeaponHandling;
import com.torvatia.lastdays.client.render.ClientWeaponMotion;
import com.torvatia.lastdays.combat.BreakActionWeaponMechanics;
import com.torvatia.lastdays.combat.CrossbowWeaponMechanics;
import com.torvatia.lastdays.combat.WeaponHands;
import com.torvatia.lastdays.combat.WeaponMagazineState;
import com.torvatia.lastdays.item.WeaponAttachmentCatalog;
import com.torvatia.lastdays.item.WeaponAttachmentStats;
import com.torvatia.lastdays.item.WeaponItem;
import com.torvatia.lastdays.network.LastDaysNetwork;
import com.torvatia.lastdays.network.RequestAttachmentStockPacket;
import com.torvatia.lastdays.network.WeaponAttachmentActionPacket;
import com.torvatia.lastdays.network.WeaponUnloadPacket;
import com.torvatia.lastdays.registry.LDItems;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import org.lwjgl.glfw.GLFW;

public final class WeaponAttachmentScreen extends Screen {
	/**
	 * A clickable rectangle registered by button, with half-open bounds: for x=10 and w=75,
	 * contains accepts px from 10 up to but not including 85.
	 */
	private record Target(int x, int y, int w, int h, Runnable action) {
		boolean contains(double px, double py) {
			return px >= x && px < x + w && py >= y && py < y + h;
		}
	}

	/**
	 * Cleared at the start of each m_88315_ and refilled by button; m_6375_ reads the targets left
	 * by the latest frame.
	 */
	private final List<Target> targets = new ArrayList<>();
	// Identifies stock replies that belong to this screen instance.
	private final UUID stockNonce = UUID.randomUUID();
	/**
	 * Maps an attachment code to the owned count. It stays empty until the first matching reply,
	 * so count gives 0 for every code until then.
	 */
	private Map<String, Integer> stock = Map.of();
	/**
	 * Counts m_86600_ calls and drives the periodic stock request.
	 */
	private int stockTicks;
	/**
	 * Index of the first option row shown. Option 0 is the "none" row, so catalog entries start at
	 * option 1.
	 */
	private int optionScroll;
	/**
	 * Becomes true only when ClientWeaponCustomization.begin succeeds; while false, render shows
	 * only the unavailable notice and the unload controls.
	 */
	private boolean started;
	private boolean showBefore;
	/**
	 * Set whenever a packet is sent. While it is set, nearly every button is disabled.
	 */
	private boolean pending;
	private long pendingAt;
	private String slot = "Sight1";
	private String choice = "";
	/**
	 * Slot to drafted code, in insertion order; a blank code means the slot should be emptied.
	 */
	private final Map<String, String> drafts = new LinkedHashMap<>();

	public WeaponAttachmentScreen() {
		super(Component.m_237115_("screen.lastdays.weapon_attachments"));
	}

	@Override
	protected void m_7856_() {
		// Begins customization at most once, and only when this key-mapping check passes. If the
		// held weapon accepts nothing for the default slot, the screen starts on Barrel instead,
		// and the slot is seeded with its installed attachment.
		if (!started && this.f_96541_.f_91066_.m_92176_().m_90612_()) {
			started = ClientWeaponCustomization.begin();
			if (started) {
				if (weapon().m_41720_() instanceof WeaponItem item && compatible(item).isEmpty()) {
					slot = "Barrel";
				}
				choose(slot, current());
			}
		}
		// Runs on every call of this method, whether or not customization started.
		requestStock();
	}

	public void receiveStock(UUID nonce, Map<String, Integer> counts) {
		// Replies carrying another nonce are dropped, so answers meant for an earlier screen
		// instance cannot replace this stock.
		if (stockNonce.equals(nonce)) {
			stock = Map.copyOf(counts);
		}
	}

	private void requestStock() {
		// Nothing is sent while there is no player.
		if (this.f_96541_.f_91074_ != null) {
			LastDaysNetwork.CHANNEL.sendToServer(new RequestAttachmentStockPacket(stockNonce));
		}
	}

	@Override
	public void m_86600_() {
		// Pre-increment, so requests go out on the 20th, 40th and later calls.
		if (++stockTicks % 20 == 0) requestStock();
	}

	@Override
	public boolean m_7043_() {
		return false;
	}

	// Sends every drafted change that differs from what is installed and can be paid for.
	private void installDrafts() {
		// Nothing is sent before customization starts, while an earlier batch is pending, or when
		// the held weapon is not the customized one, is not ready or is busy.
		if (!started || pending || !ClientWeaponCustomization.owns(weapon())
			|| !ClientWeaponMotion.customizationReady() || ClientWeaponHandling.busy(weapon())) return;
		Map<String, String> installed = WeaponAttachmentCatalog.attachments(weapon());
		for (var draft : drafts.entrySet()) {
			// A draft is sent only if it differs from what is installed, with a missing slot
			// counting as "". It must also be a removal, be in stock, or have the player ability
			// flag f_35937_ set. Example: with drafts {Sight1:"", Barrel:X} and an empty Sight1,
			// only Barrel is sent.
			if (!draft.getValue().equals(installed.getOrDefault(draft.getKey(), "")) && (draft.getValue().isBlank()
				|| count(draft.getValue()) > 0 || this.f_96541_.f_91074_.m_150110_().f_35937_)) {
				// The third argument is true for installs and false for removals.
				LastDaysNetwork.CHANNEL.sendToServer(new WeaponAttachmentActionPacket(
					draft.getKey(), draft.getValue(), !draft.getValue().isBlank()));
				pending = true;
				pendingAt = System.currentTimeMillis();
			}
		}
	}

	@Override
	public void m_7379_() {
		// Installs drafts before closing, so closing by the F key or by the weapon check in render
		// applies changes. Cancel skips this by calling super.m_7379_ directly.
		installDrafts();
		super.m_7379_();
	}

	@Override
	public void m_7861_() {
		ClientWeaponCustomization.end();
		super.m_7861_();
	}

	private ItemStack weapon() {
		// The main-hand stack, or the empty stack when there is no player.
		return this.f_96541_.f_91074_ == null ? ItemStack.f_41583_ : this.f_96541_.f_91074_.m_21205_();
	}

	private String current() {
		return WeaponAttachmentCatalog.attachments(weapon()).getOrDefault(slot, "");
	}

	private void choose(String selectedSlot, String code) {
		boolean switched = !slot.equals(selectedSlot);
		slot = selectedSlot;
		// When switching slots, an earlier draft for the new slot wins over code, so returning to
		// a slot restores the earlier pick. On the same slot, code replaces the draft. The scroll
		// position is reset only on a switch.
		choice = switched ? drafts.getOrDefault(slot, code) : code;
		drafts.put(slot, choice);
		showBefore = false;
		if (switched) optionScroll = 0;
		ClientWeaponCustomization.preview(slot, choice);
	}

	private List<WeaponAttachmentCatalog.Entry> compatible(WeaponItem item) {
		// Filters on the current slot field, so the result changes whenever slot changes.
		return WeaponAttachmentCatalog.entries().stream()
			.filter(e -> e.slot().equals(slot) && e.accepts(item.itemId())).toList();
	}

	private ItemStack stack(String code) {
		WeaponAttachmentCatalog.Entry e = WeaponAttachmentCatalog.byCode(code);
		// Unknown codes yield the empty stack; otherwise the entry's item is looked up by name.
		return e == null ? ItemStack.f_41583_ : new ItemStack((ItemLike) LDItems.ITEMS_BY_NAME.get(e.itemId()).get());
	}

	private int count(String code) {
		return stock.getOrDefault(code, 0);
	}

	private void button(GuiGraphics g, String text, int x, int y, int w, boolean enabled, Runnable action) {
		// Text wider than w - 10 is cut to w - 18 and gets an ellipsis; for w=75 that means a
		// width over 65 is trimmed to 57.
		if (this.f_96547_.m_92895_(text) > w - 10) text = this.f_96547_.m_92834_(text, w - 18) + "…";
		g.m_280509_(x, y, x + w, y + 18, enabled ? -534234557 : -803856344);
		g.m_280056_(this.f_96547_, text, x + 5, y + 5, enabled ? 10873296 : 6583937, false);
		// Only enabled buttons that lie fully on screen become targets. Disabled or clipped
		// buttons are drawn but cannot be clicked.
		if (enabled && x >= 0 && y >= 0 && x + w <= this.f_96543_ && y + 18 <= this.f_96544_) {
			targets.add(new Target(x, y, w, 18, action));
		}
	}

	private void renderUnloadControls(GuiGraphics g) {
		// Magazine rounds come from the installed magazine and the chamber from the "Chamber"
		// flag. Break-action weapons report live rounds as the chamber count, and crossbows report
		// 1 when the "ArrowLoaded" stack is non-empty; both set the magazine to 0. The crossbow
		// check runs last, so it wins if both apply.
		CompoundTag gunState = WeaponMagazineState.read(weapon());
		int magazine = WeaponMagazineState.rounds(WeaponMagazineState.installed(weapon()));
		int chamber = gunState.m_128471_("Chamber") ? 1 : 0;
		if (BreakActionWeaponMechanics.supports(weapon())) {
			chamber = BreakActionWeaponMechanics.read(weapon()).liveRounds();
			magazine = 0;
		}
		if (CrossbowWeaponMechanics.supports(weapon())) {
			chamber = WeaponMagazineState.stack(gunState, "ArrowLoaded").m_41619_() ? 0 : 1;
			magazine = 0;
		}
		// At most 172 wide, narrowed to leave the card plus a 35px gap, and right-aligned with a
		// 10px margin.
		int controlWidth = Math.min(172, this.f_96543_ - cardWidth() - 35);
		int controlX = this.f_96543_ - controlWidth - 10;
		g.m_280614_(this.f_96547_, Component.m_237110_("weapon.lastdays.magazine_count", magazine),
			controlX, this.f_96544_ - 112, 14543849, false);
		g.m_280614_(this.f_96547_, Component.m_237110_("weapon.lastdays.chamber_count", chamber),
			controlX, this.f_96544_ - 102, 14543849, false);
		// The left-hand unload appears only when akimbo and needs an id on the off-hand stack.
		// Both unload actions drop drafts and the preview before sending.
		if (WeaponHands.akimbo(this.f_96541_.f_91074_)) {
			ItemStack left = this.f_96541_.f_91074_.m_21206_();
			UUID leftId = WeaponMagazineState.id(left);
			button(g, Component.m_237115_("hands.lastdays.unload_left").getString(),
				controlX, this.f_96544_ - 62, controlWidth, !pending && leftId != null, () -> {
					drafts.clear();
					ClientWeaponCustomization.clearPreview();
					LastDaysNetwork.CHANNEL.sendToServer(new WeaponUnloadPacket(leftId, true));
				});
		}
		boolean canUnload = WeaponMagazineState.handlesActions(weapon())
			&& WeaponMagazineState.id(weapon()) != null;
		button(g, Component.m_237115_("weapon.lastdays.full_unload").getString(),
			controlX, this.f_96544_ - 84, controlWidth, !pending && canUnload, () -> {
				// The id is read again at click time rather than at draw time.
				UUID id = WeaponMagazineState.id(weapon());
				if (id != null) {
					drafts.clear();
					ClientWeaponCustomization.clearPreview();
					LastDaysNetwork.CHANNEL.sendToServer(new WeaponUnloadPacket(id));
				}
			});
	}

	private int cardWidth() {
		// At most 174, otherwise half the width minus 16; a width of 300 gives 134.
		return Math.min(174, this.f_96543_ / 2 - 16);
	}

	private int visibleRows() {
		// Rows are 22px high and fit between the header and the bottom controls, with at least
		// one; a height of 260 gives 5.
		return Math.max(1, (this.f_96544_ - 150) / 22);
	}

	@Override
	public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
		targets.clear();
		// Closes when the main hand no longer holds a WeaponItem, or, once started, when
		// customization no longer owns it or the key check fails. Closing goes through m_7379_, so
		// drafts may still be installed.
		if (!(weapon().m_41720_() instanceof WeaponItem item)
			|| started && (!ClientWeaponCustomization.owns(weapon()) || !this.f_96541_.f_91066_.m_92176_().m_90612_())) {
			m_7379_();
			return;
		}
		g.m_280509_(0, 0, this.f_96543_, 40, -1341517545);
		g.m_280614_(this.f_96547_, this.f_96539_, 12, 9, 10873296, false);
		g.m_280614_(this.f_96547_, weapon().m_41786_(), 12, 24, 15068399, false);
		renderUnloadControls(g);
		if (!started) {
			g.m_280653_(this.f_96547_, Component.m_237115_("screen.lastdays.weapon_attachments.unavailable"),
				this.f_96543_ / 2, 50, 16758156);
			return;
		}
		// Pending ends when every draft matches the installed set or when 2000 ms have passed
		// since the last send; the preview is cleared in both cases.
		if (pending && (drafts.entrySet().stream().allMatch(e -> e.getValue().equals(
			WeaponAttachmentCatalog.attachments(weapon()).getOrDefault(e.getKey(), ""))) || System.currentTimeMillis() - pendingAt > 2000)) {
			pending = false;
			ClientWeaponCustomization.clearPreview();
		}
		// While not ready, only the header and unload controls are drawn, and no slot or option
		// targets exist.
		boolean ready = ClientWeaponMotion.customizationReady() && !ClientWeaponHandling.busy(weapon());
		if (!ready) {
			g.m_280653_(this.f_96547_, Component.m_237115_("screen.lastdays.weapon_attachments.inspecting"),
				this.f_96543_ / 2, 49, 10873296);
			return;
		}
		int cardWidth = cardWidth(), x = 10, y = 48;
		Map<String, ClientWeaponCustomization.Anchor> anchors = ClientWeaponCustomization.anchors();
		// Keeps only anchors whose slot has an entry this weapon accepts, sorted by anchor y and
		// then by key, so labels run top to bottom.
		List<Map.Entry<String, ClientWeaponCustomization.Anchor>> visibleAnchors = anchors.entrySet()
			.stream().filter(entry -> WeaponAttachmentCatalog.entries().stream().anyMatch(e ->
				e.slot().equals(entry.getKey()) && e.accepts(item.itemId())))
			.sorted(Comparator.comparingDouble((Map.Entry<String, ClientWeaponCustomization.Anchor> entry)
				-> entry.getValue().y()).thenComparing(Map.Entry::getKey)).toList();
		// Slot labels are stacked top to bottom without overlapping and kept above the bottom controls.
		int labelBottom = 43;
		int labelIndex = 0;
		for (var entry : visibleAnchors) {
			int ax = Math.round(entry.getValue().x()), ay = Math.round(entry.getValue().y());
			g.m_280509_(ax - 3, ay - 3, ax + 4, ay + 4, entry.getKey().equals(slot) ? -5903920 : -2103061);
			int bx = x + cardWidth + 8;
			// latest is the lowest y this label may take while the remaining labels still fit 22px
			// apart above height - 120. For height 300 and three anchors, the first label's latest
			// is 136. by follows the anchor (ay - 8), stays below 43 and below the previous label.
			int latest = this.f_96544_ - 120 - (visibleAnchors.size() - 1 - labelIndex++) * 22;
			int by = Math.max(labelBottom, Math.min(latest, Math.max(43, ay - 8)));
			labelBottom = by + 22;
			line(g, bx, by + 9, ax, ay, 1720042925);
			button(g, Component.m_237115_("screen.lastdays.weapon_attachments.slot." + entry.getKey()).getString(),
				bx, by, Math.min(75, this.f_96543_ - bx - 3), !pending,
				() -> choose(entry.getKey(), WeaponAttachmentCatalog.attachments(weapon()).getOrDefault(entry.getKey(), "")));
			// The selected slot is also linked to the card header.
			if (entry.getKey().equals(slot)) line(g, x + cardWidth, y + 10, ax, ay, -1719286355);
		}
		List<WeaponAttachmentCatalog.Entry> entries = compatible(item);
		// Adds one for the "none" row; the scroll clamp below keeps the window full, so 7 entries
		// (count 8) with 5 rows allow a scroll of 0 to 3.
		int count = entries.size() + 1;
		int rows = Math.min(count, visibleRows());
		int bottom = this.f_96544_ - 30;
		optionScroll = Math.max(0, Math.min(optionScroll, count - rows));
		g.m_280509_(x, y, x + cardWidth, bottom, -451928793);
		g.m_280614_(this.f_96547_, Component.m_237115_("screen.lastdays.weapon_attachments.slot." + slot),
			x + 7, y + 7, 15068399, false);
		y += 24;
		// Narrower by 8 when a scrollbar is drawn.
		int rowWidth = cardWidth - (count > rows ? 18 : 10);
		for (int row = 0; row < rows; row++) {
			int option = optionScroll + row;
			if (option == 0) {
				button(g, Component.m_237115_("screen.lastdays.weapon_attachments.none").getString(),
					x + 5, y, rowWidth, !pending, () -> choose(slot, ""));
			} else {
				WeaponAttachmentCatalog.Entry entry = entries.get(option - 1);
				ItemStack attachment = stack(entry.code());
				int owned = count(entry.code());
				// Rows that are not available get a dash but stay clickable for preview;
				// installDrafts and the Apply button check stock before sending.
				boolean available = owned > 0 || this.f_96541_.f_91074_.m_150110_().f_35937_
					|| entry.code().equals(current());
				button(g, (entry.code().equals(choice) ? "› " : "") + attachment.m_41786_().getString()
					+ (owned > 0 ? " ×" + owned : ""), x + 5, y, rowWidth, !pending, () -> choose(slot, entry.code()));
				if (!available) g.m_280056_(this.f_96547_, "—", x + rowWidth - 4, y + 5, 6583937, false);
			}
			y += 22;
		}
		if (count > rows) {
			// Thumb size is proportional to the visible share, with a minimum of 8. For rows 5,
			// count 8 and scroll 3: track 106, thumb 66, top 72+40=112. 72 is the first row's y.
			int track = rows * 22 - 4;
			int thumb = Math.max(8, track * rows / count);
			int top = 72 + (track - thumb) * optionScroll / (count - rows);
			g.m_280509_(x + cardWidth - 7, 72, x + cardWidth - 4, 72 + track, -14404545);
			g.m_280509_(x + cardWidth - 7, top, x + cardWidth - 4, top + thumb, -5903920);
		}
		y = bottom - 44;
		button(g, Component.m_237115_(showBefore
			? "screen.lastdays.weapon_attachments.after" : "screen.lastdays.weapon_attachments.before").getString(),
			x + 5, y, cardWidth - 10, !pending, () -> { showBefore = !showBefore; ClientWeaponCustomization.before(showBefore); });
		y += 22;
		// installed switches the label to "current". available requires every draft to be a
		// removal, already installed, in stock, or allowed by the ability flag.
		boolean installed = drafts.entrySet().stream().allMatch(
			e -> e.getValue().equals(WeaponAttachmentCatalog.attachments(weapon()).getOrDefault(e.getKey(), "")));
		boolean available = drafts.values().stream().allMatch(code -> code.isBlank()
			|| code.equals(WeaponAttachmentCatalog.attachments(weapon()).getOrDefault(WeaponAttachmentCatalog.byCode(code).slot(), ""))
			|| count(code) > 0 || this.f_96541_.f_91074_.m_150110_().f_35937_);
		button(g, Component.m_237115_(pending ? "screen.lastdays.weapon_attachments.pending"
			: installed ? "screen.lastdays.weapon_attachments.current"
			: "screen.lastdays.weapon_attachments.apply").getString(), x + 5, y, cardWidth - 10,
			!pending && !installed && available, this::installDrafts);
		// Compares the held weapon with the preview candidate, shown as recoil and spread
		// multiplied by 100 and rounded.
		WeaponAttachmentEffects before = WeaponAttachmentStats.forStack(weapon());
		WeaponAttachmentEffects after = WeaponAttachmentStats.forStack(
			ClientWeaponCustomization.candidateStack(weapon()));
		MutableComponent comparison = Component.m_237110_(
			"screen.lastdays.weapon_attachments.compare",
			Math.round(before.recoil() * 100), Math.round(after.recoil() * 100),
			Math.round(before.spread() * 100), Math.round(after.spread() * 100));
		String text = comparison.getString();
		if (this.f_96547_.m_92895_(text) > this.f_96543_ - 20) text = this.f_96547_.m_92834_(text, this.f_96543_ - 28) + "…";
		g.m_280056_(this.f_96547_, text, 10, this.f_96544_ - 15, 10873296, false);
		// Discards drafts and the preview, then calls super.m_7379_, bypassing installDrafts.
		button(g, Component.m_237115_("gui.cancel").getString(), this.f_96543_ - 85, this.f_96544_ - 40, 75,
			!pending, () -> { drafts.clear(); ClientWeaponCustomization.clearPreview(); super.m_7379_(); });
		g.m_280056_(this.f_96547_, "F / Esc", this.f_96543_ - 55, 12, 10873296, false);
		super.m_88315_(g, mx, my, partial);
		// The full comparison appears as a tooltip when the cursor is over its text strip.
		if (mx >= 10 && mx < this.f_96543_ - 10 && my >= this.f_96544_ - 18 && my < this.f_96544_ - 3) {
			g.m_280557_(this.f_96547_, comparison, mx, my);
		}
	}

	private static void line(GuiGraphics g, int x, int y, int tx, int ty, int color) {
		// Draws one pixel per step along the longer axis. Math.max(1, steps) avoids division by
		// zero when the endpoints coincide, which draws a single pixel.
		int steps = Math.max(Math.abs(tx - x), Math.abs(ty - y));
		for (int i = 0; i <= steps; i++) {
			int px = x + (tx - x) * i / Math.max(1, steps), py = y + (ty - y) * i / Math.max(1, steps);
			g.m_280509_(px, py, px + 1, py + 1, color);
		}
	}

	@Override
	public boolean m_6375_(double x, double y, int button) {
		// Only button 0 is handled, and the first matching target from the last frame runs.
		if (button == 0) {
			for (Target target : targets) if (target.contains(x, y)) {
				target.action.run();
				return true;
			}
		}
		return super.m_6375_(x, y, button);
	}

	@Override
	public boolean m_6050_(double x, double y, double delta) {
		// Covers the option rows from y 72 down to height - 78 and moves one row per event
		// whatever the delta's size; a positive delta scrolls up.
		if (x >= 10 && x < 10 + cardWidth() && y >= 72 && y < this.f_96544_ - 78
			&& weapon().m_41720_() instanceof WeaponItem item) {
			int max = Math.max(0, compatible(item).size() + 1 - visibleRows());
			optionScroll = Math.max(0, Math.min(max, optionScroll - (int) Math.signum(delta)));
			return true;
		}
		return super.m_6050_(x, y, delta);
	}

	@Override
	public boolean m_7933_(int key, int scan, int modifiers) {
		// F closes through m_7379_, so drafts get installed as on any other close.
		if (key == GLFW.GLFW_KEY_F) {
			m_7379_();
			return true;
		}
		return super.m_7933_(key, scan, modifiers);
	}
}
