/*
 * Checks that losing all three lives darkens the screen and then shows the game-over menu. Заново
 * restarts level 1 with full lives and a fresh counter. Losing again and choosing Выход leads to
 * the main menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameOverTest extends GameTestSupport {
	/**
	 * Sums the green byte of every ARGB pixel as a measure of how bright the screen is.
	 */
	private static long brightness() {
		long sum = 0;
		for (int pixel : screen()) {
			sum += (pixel >> 8) & 0xFF;
		}
		return sum;
	}

	/** Keeps an enemy on the hero until no life is left, then waits for the game-over menu. */
	private static void loseAllLives(Player2 hero) {
		while (hero.lives > 0) {
			placeEnemy(0, hero.x, hero.y);
			sleep(50);
		}
		long brightness = brightness();
		await("darkened", 2500, () -> GameEngine.showDeathOverlay);
		sleep(100);
		// Darkened means under three quarters of the brightness measured before the overlay was
		// turned on.
		assertTrue("the screen darkens", brightness() < brightness * 3 / 4);
		await("game over menu", 3000, () -> GameCanvas.IfMenuOn && GameCanvas.menu_state == 20);
		assertArrayEquals(new String[] {"Заново", "Выход"}, GameCanvas.menu);
	}

	@Test
	public void withNoLivesLeftTheScreenDarkensThenRestartOrExit() {
		Player2 hero = playLevel1();
		loseAllLives(hero);

		choose("Заново");
		await("play again", 3000, () -> GameEngine.gameState == 1 && GameEngine.isRunning);
		assertEquals(1, GameEngine.levelNumber);
		assertEquals(3, hero.lives);
		assertEquals("0/5", GameEngine.progressText);

		// Parked again so that no pickup comes near the hero during the second run.
		parkPickups();
		loseAllLives(hero);
		choose("Выход");
		assertEquals(10, GameCanvas.menu_state);
	}
}
