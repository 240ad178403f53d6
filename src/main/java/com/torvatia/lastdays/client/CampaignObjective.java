/*
 * Turns a campaign status tag into the title and hint shown to the player as the current
 * objective. The one factory walks a fixed priority chain: story flags first, then stages 8 down
 * to 5, then laboratory progress, then stage 4, then whether a beacon is held. The first branch
 * that matches wins, and no later key is read.
 */
package com.torvatia.lastdays.client;

import net.minecraft.nbt.CompoundTag;

public record CampaignObjective(String title, String detail) {

    public static CampaignObjective from(CompoundTag data) {
        // The first StoryEnabled test gives the waiting placeholder, so it must stay ahead of the
        // second test, which would otherwise report free survival.
        if (!data.m_128441_("StoryEnabled")) return new CampaignObjective("Обновление цели", "Получаем состояние прохождения с сервера…");
        if (!data.m_128471_("StoryEnabled")) return new CampaignObjective("Свободное выживание", "Сюжет отключён правилами мира. Поручения NPC доступны отдельно; эвакуация сейчас недоступна.");
        // Escaped outranks every stage, so a finished run shows the completion text whatever Stage
        // holds.
        if (data.m_128471_("Escaped")) return new CampaignObjective("Вы спаслись", "Эвакуация завершена. Можно остаться в лагере спасённых или вернуться в мир.");

        // Stages 5 to 8 are checked before the laboratory flags, so once the defence has begun, a
        // leftover LaboratoryRequired cannot send the objective back to the laboratory.
        int stage = data.m_128451_("Stage");
        if (stage == 8) return new CampaignObjective("Дождаться завершения перелёта", "Оставайтесь на борту спасательного вертолёта до прибытия в лагерь спасённых.");
        // Stage 7 keeps one detail text and only swaps the title according to the Aboard flag.
        if (stage == 7) return new CampaignObjective(
                data.m_128471_("Aboard") ? "Дождаться автоматического вылета" : "Успеть на вертолёт",
                "Подойдите к вертолёту и сядьте через ПКМ. После посадки вертолёт ждёт одну минуту и улетает автоматически. Кнопку в журнале нажимать не нужно."
        );
        if (stage == 6) return new CampaignObjective("Встретить спасательный вертолёт", "Защищайте маяк. Сохраняйте свободными площадку 7×7 и пространство 17×19 над ней, чтобы вертолёт смог приземлиться.");
        if (stage == 5) return new CampaignObjective("Удерживать площадку", "Отбейте три волны: следующая придёт после уничтожения предыдущей. Затем начнётся отсчёт прибытия. Защищайте маяк, держите площадку свободной и оставайтесь в пределах 32 блоков.");
        // LaboratoryRequired outranks stage 4 and HaveBeacon, so for any stage below 5, including
        // 4, a laboratory step is shown while it is set.
        if (data.m_128471_("LaboratoryRequired")) {
            CompoundTag lab = data.m_128469_("Laboratory");
            // 10 is the NBT compound tag type
            if (!lab.m_128425_("Origin", 10)) return new CampaignObjective("Найти лабораторию", "Сначала обеспечьте себя водой, едой и лечением. Найдите GPS в полиции, мастерской или у торговца: его карта позволяет выбрать лабораторию и поставить метку. Можно найти комплекс самостоятельно; рация необязательна.");
            if (!data.m_128471_("LabInside")) return new CampaignObjective("Добраться до лаборатории", "Следуйте к отмеченному наземному входу. Спуск находится внутри здания. Возьмите лечение и оставьте место для двух колб; охрану можно обойти.");
            // Sample and Antidote name the flask already taken, and each branch asks for the other
            // one; with both set, the Sample branch wins and still asks for the antidote.
            if (lab.m_128471_("Sample")) return new CampaignObjective("Забрать противоядие", "В глубоком изоляторе откройте контейнер с противоядием и заберите колбу в инвентарь. Обыск работает как у других контейнеров; GPS в руке не нужен. Вернитесь по лестнице.");
            if (lab.m_128471_("Antidote")) return new CampaignObjective("Забрать образец вируса", "В глубоком изоляторе откройте контейнер с образцом и заберите колбу в инвентарь. Уничтожать всю охрану не требуется. Вернитесь по лестнице.");
            // Reached only when neither flask flag is set, so both flasks are still asked for.
            return new CampaignObjective("Найти две колбы в изоляторе", "Пройдите служебные помещения к глубокому изолятору. Откройте контейнеры с образцом вируса и противоядием и заберите обе колбы. Зачистка не требуется; выход обратно по лестнице.");
        }
        if (stage == 4) return new CampaignObjective(
                data.m_128471_("BeaconReady") ? "Запустить маяк" : "Заполнить и запустить маяк", "Вернитесь к установленному маяку. Положите образец вируса и противоядие из одного комплекса в два слота и нажмите «Запустить». Колбы расходуются. Подготовьте площадку 7×7 и свободное пространство 17×19 над ней."
        );
        // Reached for stages outside 4 to 8 with no laboratory requirement; HaveBeacon picks
        // placement over crafting, so stage 3 with the beacon held shows the placement step.
        if (data.m_128471_("HaveBeacon")) return new CampaignObjective("Выбрать место для эвакуации", "Установите маяк в выбранном месте. Подготовьте площадку 7×7 со свободным пространством 17×19 над ней. Поселение, специальный узел связи и рация не требуются.");
        return new CampaignObjective("Изготовить эвакуационный маяк", "Сохраните обе колбы. На любом верстаке создайте маяк из 4 редстоуна, 3 железных и 2 медных слитков. Затем установите его в удобном для обороны месте, вложите колбы и запустите спасение.");
    }
}
