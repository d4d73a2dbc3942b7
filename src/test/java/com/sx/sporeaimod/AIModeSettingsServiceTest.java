/*
 * Checks the tokens that AIModeSettingsService hands out with each snapshot. A change must carry
 * the newest token, which serves once, goes stale with a config reload and lapses with time.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sx.sporeaimod.AIModeSettingsService.Status;
import com.sx.sporeaimod.AIModeSettingsService.View;

import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import net.minecraft.server.level.ServerPlayer;
import standin.Game;

class AIModeSettingsServiceTest {
    @TempDir
    Path dir;

    @Test
    void aTokenServesOnceWithinItsEpochAndTime() throws Exception {
        try (Game game = Game.start(dir.resolve("world"))) {
            ServerPlayer player = game.player;
            UUID first = AIModeSettingsService.snapshot(player).token();
            // Turning off an AI mode that is already off gives NO_CHANGE, yet the token is spent,
            // so using it a second time is STALE.
            assertEquals(Status.NO_CHANGE, AIModeSettingsService.change(player, first, false).status());
            assertEquals(Status.STALE, AIModeSettingsService.change(player, first, false).status());

            // A wrong token is refused and uses up the one the player held.
            UUID held = AIModeSettingsService.snapshot(player).token();
            assertEquals(Status.STALE, AIModeSettingsService.change(player, UUID.randomUUID(), false).status());
            assertEquals(Status.STALE, AIModeSettingsService.change(player, held, false).status());

            // A config reload starts a new AI mode epoch, so a token issued before it is stale.
            held = AIModeSettingsService.snapshot(player).token();
            AIModeRuntime.refreshConfiguration();
            View refused = AIModeSettingsService.change(player, held, false);
            assertEquals(Status.STALE, refused.status());

            // The refusal carries a fresh token; 1201 ticks later it is refused as EXPIRED rather
            // than STALE, so its time limit is told apart from its single use.
            game.run("!tick 1201");
            assertEquals(Status.EXPIRED, AIModeSettingsService.change(player, refused.token(), false).status());
        }
    }
}
