/*
 * Checks the charges pickup on level 1. It gives five charges, and each press of 5 spends one on
 * an area hit that kills a near enemy and spares a far one. Once the last charge is spent, 5 is
 * the hero's own action again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChargesTest extends GameTestSupport {
	@Test
	public void chargesGiveFiveAreaHitsThenRunOut() {
		Player2 hero = playLevel1();
		takePickup(0, () -> hero.activeBonus == 0);
		assertEquals(5, hero.charges);
		placeEnemy(0, hero.x + 40, hero.y);
		placeEnemy(1, hero.x + 300, hero.y);
		press(KEY_5);
		await("area hit", 1000, () -> hero.charges == 4);
		assertEquals("the enemy in the area dies", 0, GameEngine.enemyState[0]);
		assertTrue("the one outside lives", GameEngine.enemyState[1] > 0);
		for (int left = 3; left >= 0; left--) {
			sleep(700);
			press(KEY_5);
			// A copy of left is needed because the lambda may only capture an effectively final
			// local; it counts down 3, 2, 1, 0.
			int expected = left;
			await("charge used", 1000, () -> hero.charges == expected);
		}
		assertEquals("no charges left", -1, hero.activeBonus);
		sleep(700);
		press(KEY_5);
		assertTrue("5 is the hero's own action again", hero.dashing || hero.stunned);
	}
}
