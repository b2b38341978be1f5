/*
 * Plays through all ten levels by setting each level's kills to its total, checking each level's
 * hero and enemy count on the way. It then checks that the final text scrolls up within its
 * margins, and that 5 returns to the main menu with the saved level reset to 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EndTest extends GameTestSupport {
	/** The highest row of the screen that holds text. */
	private static int textTop() {
		// Scans one-pixel-high, full-width rows downward from the top; -1 means none of the top
		// 280 rows holds text.
		int[] screen = screen();
		for (int row = 0; row < 280; row++) {
			if (textPixels(screen, 0, row, 240, 1) > 0) {
				return row;
			}
		}
		return -1;
	}

	@Test
	public void winningLevel10ShowsTheScrollingFinalTextThen5ReturnsToTheMenu() throws Exception {
		playLevel1();
		// Enemy totals of levels 1 to 10, which the progress text shows as 0/n when each level
		// starts.
		int[] enemies = {5, 6, 7, 8, 9, 10, 11, 12, 13, 15};
		for (int level = 1; level <= 10; level++) {
			assertEquals(level, GameEngine.levelNumber);
			assertEquals("hero types take turns", (level - 1) % 3, GameEngine.player.heroType);
			assertEquals("0/" + enemies[level - 1], GameEngine.progressText);
			// A kill count equal to the total wins the level; the next level then loads on its
			// own.
			GameEngine.enemiesKilled = GameEngine.totalEnemies;
			if (level < 10) {
				int next = level + 1;
				await("level " + next, 8000, () -> GameEngine.levelNumber == next);
				startLevel();
			}
		}
		await("final screen", 8000, () -> GameEngine.gameState == 10 && GameCanvas.bg_img != null && GameCanvas.darken_img != null);
		assertEquals(10, GameEngine.lastLevel);
		int top = textTop();
		sleep(500);
		assertTrue("the text moves up", textTop() < top);
		// Text in the 5 px strips at either side edge would mean a line wider than the 230 px
		// between them.
		assertTrue("its lines stay within 230 px", textPixels(screen(), 0, 0, 5, 280) + textPixels(screen(), 235, 0, 5, 280) == 0);

		press(KEY_5);
		await("main menu", 1000, () -> GameCanvas.IfMenuOn && GameCanvas.menu_state == 10);
		// After the end the saved level is back at 1, both in memory and in the record.
		assertEquals(1, GameEngine.lastLevel);
		assertEquals(1, savedSettings()[1]);
	}
}
