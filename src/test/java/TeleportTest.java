/*
 * Checks the teleport pickup. It starts warping, an enemy on the hero dies while one 300 px off
 * lives, and the hero's spot changes during the warp. Warping ends no sooner than 3 s after the
 * timing starts.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TeleportTest extends GameTestSupport {
	@Test
	public void teleportJittersForThreeSecondsAndKillsEnemiesNear() {
		Player2 hero = playLevel1();
		placeEnemy(1, hero.x + 300, hero.y);
		long start = System.currentTimeMillis();
		takePickup(1, () -> hero.warping);
		int x = hero.x, y = hero.y;
		// Placed only after the pickup, so the kill comes from the warp and not from contact.
		placeEnemy(0, hero.x, hero.y);
		await("enemy near killed", 1000, () -> GameEngine.enemyState[0] == 0);
		assertTrue("the far enemy lives", GameEngine.enemyState[1] > 0);
		await("the hero jitters", 1000, () -> hero.x != x || hero.y != y);
		await("warp over", 3500, () -> !hero.warping);
		assertTrue("lasted 3 s", System.currentTimeMillis() - start >= 3000);
	}
}
