/*
 * Checks the heart pickup. The hero holds it, and 5 drops it at his x. About 1.5 s later its blast
 * kills an enemy 40 px away but not one 350 px away.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HeartTest extends GameTestSupport {
	@Test
	public void heartIsHeldDroppedOn5AndBlowsUpOneAndAHalfSecondsLater() {
		Player2 hero = playLevel1();
		takePickup(2, () -> hero.heartHeld);
		assertEquals(2, hero.activeBonus);
		long dropped = System.currentTimeMillis();
		press(KEY_5);
		assertTrue(GameEngine.heartActive);
		assertEquals(-1, hero.activeBonus);
		assertEquals(hero.x, GameEngine.heartX);
		placeEnemy(0, GameEngine.heartX + 40, GameEngine.heartY);
		placeEnemy(1, GameEngine.heartX + 350, GameEngine.heartY);
		sleep(1000);
		// One second after the drop the near enemy must still be alive.
		assertTrue("not yet", GameEngine.enemyState[0] > 0);
		await("blast", 1500, () -> GameEngine.pulseActive);
		// The blast must come no sooner than 1.5 s after the drop was timed.
		assertTrue(System.currentTimeMillis() - dropped >= 1500);
		assertEquals("enemy in range killed", 0, GameEngine.enemyState[0]);
		assertTrue("enemy out of range lives", GameEngine.enemyState[1] > 0);
	}
}
