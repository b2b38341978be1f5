import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameOverTest extends GameTestSupport {
	/** Keeps an enemy on the hero until no life is left, then waits for the game-over menu. */
	private static void loseAllLives(Player2 hero) {
		while (hero.lives > 0) {
			placeEnemy(0, hero.x, hero.y);
			sleep(50);
		}
		int brightness = screen()[100 * 240 + 120] & 0xFF00;
		await("darkened", 2500, () -> GameEngine.showPauseOverlay);
		sleep(100);
		assertTrue("the screen darkens", (screen()[100 * 240 + 120] & 0xFF00) < brightness);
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

		parkPickups();
		loseAllLives(hero);
		choose("Выход");
		assertEquals(10, GameCanvas.menu_state);
	}
}
