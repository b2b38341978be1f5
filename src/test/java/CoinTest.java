/*
 * Checks that a coin placed on the hero is taken on his next step and counted, and that it raises
 * Player2.speed to 6, so every later step is a multiple of 6 px.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CoinTest extends GameTestSupport {
	@Test
	public void takingACoinMakesTheHeroFaster() {
		Player2 hero = playLevel1();
		GameEngine.coinX[0] = hero.x;
		GameEngine.coinY[0] = hero.y;
		GameEngine.coinActive[0] = 1;
		press(KEY_4);
		assertEquals(0, GameEngine.coinActive[0]);
		assertEquals(1, GameEngine.coinsCollected);
		assertEquals(6, Player2.speed);
		int x = hero.x;
		press(KEY_4);
		assertTrue("moved", hero.x < x);
		assertEquals("6 px a tick", 0, (x - hero.x) % 6);
	}
}
