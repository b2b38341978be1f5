/*
 * Checks the pause menu. The sound entry toggles and toggles back, Управление shows two pages
 * turned by 4 and 6, and play stands still and resumes in place. Выйти releases the level and
 * returns to the main menu. The second case checks that hiding the canvas pauses the game and that
 * pauseApp sets the same pause menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The first case ends in the main menu, where the second one starts. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest extends GameTestSupport {
	@Test
	public void pauseMenuResumesChangesSoundShowsControlsAndQuits() {
		Player2 hero = playLevel1();
		pause();
		int x = hero.x, y = hero.y;
		// Text pixels in the middle of the screen show that the menu is drawn.
		assertTrue("menu drawn", textPixels(screen(), 75, 73, 100, 68) > 100);

		choose("Звук включен");
		assertEquals("Звук выключен", GameCanvas.menu[1]);
		// A second press restores sound, so the rest of the run plays with it on.
		press(KEY_5);
		assertEquals("Звук включен", GameCanvas.menu[1]);

		choose("Управление");
		assertEquals(21, GameCanvas.menu_state);
		assertEquals(0, GameCanvas.controlsPage);
		press(KEY_6);
		assertEquals(1, GameCanvas.controlsPage);
		press(KEY_6);
		// 6 on the last page stays there.
		assertEquals("two pages", 1, GameCanvas.controlsPage);
		press(KEY_4);
		assertEquals(0, GameCanvas.controlsPage);
		press(KEY_5);
		assertEquals(11, GameCanvas.menu_state);

		// Gives play time to move the hero if it were still running.
		sleep(300);
		assertEquals("nothing moves while paused", x, hero.x);
		choose("Продолжить");
		assertEquals(1, GameEngine.gameState);
		await("play resumes", 1000, () -> GameEngine.isRunning && !GameCanvas.IfMenuOn);
		assertEquals(x, hero.x);
		assertEquals(y, hero.y);

		pause();
		choose("Выйти");
		assertEquals(10, GameCanvas.menu_state);
		// After quitting the level its map tiles are null.
		assertNull("the level's images are released", GameEngine.mapTiles);
	}

	@Test
	public void phonePausesWhenTheCanvasIsHiddenAndPauseAppAsksForTheSameMenu() {
		// Starts from the main menu where the first case ended.
		newGame();
		Display display = Display.getDisplay(CMidlet.Instance);
		// Showing another screen, as a call would, hides the canvas and must bring up the pause
		// menu.
		display.setCurrent(new Form("call"));
		awaitPauseMenu();

		display.setCurrent(CMidlet.Menu);
		choose("Продолжить");
		await("play resumes", 1000, () -> GameEngine.isRunning);
		// Called with play running, pauseApp must set the same menu state and entries.
		CMidlet.Instance.pauseApp();
		assertEquals(11, GameCanvas.menu_state);
		assertEquals(CMidlet.MenuResume, GameCanvas.menu);
	}
}
