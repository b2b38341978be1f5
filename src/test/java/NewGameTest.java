import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest extends GameTestSupport {
	@Test
	public void playShowsTheStoryThenLoadsLevel1AndStartsOn5() {
		startGame();
		choose("Играть");
		assertEquals(15, GameCanvas.menu_state);
		assertTrue("the story is drawn in lines", textPixels(screen(), 60, 8, 120, 120) > 300);

		press(KEY_5);
		await("level loaded", 10000, () -> GameEngine.levelReady);
		assertEquals(5, GameEngine.gameState);
		assertEquals(1, GameEngine.levelNumber);
		assertEquals("the bar is full", 163, GameEngine.loadProgress);
		int[] loading = screen();
		assertTrue("level name", textPixels(loading, 60, 12, 120, 20) > 20);
		assertTrue("hint", textPixels(loading, 50, 37, 136, 30) > 50);
		assertTrue("Нажмите 5", textPixels(loading, 60, 288, 120, 20) > 20);

		press(KEY_5);
		await("play", 5000, () -> GameEngine.gameState == 1 && GameEngine.isRunning);
		assertEquals(0, GameEngine.player.heroType);
		assertEquals(3, GameEngine.player.lives);
		assertEquals("0/5", GameEngine.progressText);
		assertTrue("kill counter", textPixels(screen(), 21, 285, 40, 15) > 10);
	}
}
