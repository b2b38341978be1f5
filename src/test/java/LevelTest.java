/*
 * Checks winning level 1: the victory text appears only after a second and the won-level sound is
 * made. Level 2 then loads, is saved as lastLevel and starts with the next hero. Leaving from the
 * pause menu and choosing Продолжить then resumes level 2 from its start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The second case continues from the level that the first one saved. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest extends GameTestSupport {
	/**
	 * Runs once for both cases, so the second finds the game where the first left it.
	 */
	@BeforeClass
	public static void start() {
		playLevel1();
	}

	@Test
	public void levelWonShowsVictoryThenLoadsTheNextLevelAndSavesIt() throws Exception {
		// Waits for the splash to go before winning.
		await("the level's splash gone", 2000, () -> !GameEngine.showSplash);
		GameEngine.enemiesKilled = GameEngine.totalEnemies;
		await("victory", 1000, () -> GameEngine.victoryPending);
		// The victory screen draws nothing in this centre area during its first second.
		assertEquals("no text in the first second", 0, textPixels(screen(), 60, 145, 120, 30));
		sleep(1100);
		assertTrue("ПОБЕДА! centred", textPixels(screen(), 60, 145, 120, 30) > 30);
		// soundPlayers is private to CMidlet, so it is read by reflection; a player in slot 2
		// shows that the won-level sound was made.
		Field players = CMidlet.class.getDeclaredField("soundPlayers");
		players.setAccessible(true);
		await("the won-level sound made", 3000, () -> {
			try {
				return ((Object[]) players.get(null))[2] != null;
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		});

		// The case waits for both level 2 and its readiness, since startLevel needs the loading
		// screen done.
		await("level 2 loaded", 8000, () -> GameEngine.levelNumber == 2 && GameEngine.levelReady);
		assertEquals(2, GameEngine.lastLevel);
		assertEquals(2, savedSettings()[1]);
		startLevel();
		assertEquals("another hero", 1, GameEngine.player.heroType);
	}

	@Test
	public void mainMenuContinuesTheSavedLevel() {
		pause();
		choose("Выйти");
		assertEquals(10, GameCanvas.menu_state);
		assertEquals(CMidlet.MenuMainC, GameCanvas.menu);
		choose("Продолжить");
		startLevel();
		assertEquals(2, GameEngine.levelNumber);
		assertEquals(1, GameEngine.player.heroType);
		// Level 2 has six enemies and none are killed yet.
		assertEquals("0/6", GameEngine.progressText);
	}
}
