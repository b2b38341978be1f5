import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnemyTest extends GameTestSupport {
	private static int distanceToHero(int i) {
		return Math.abs(GameEngine.enemyX[i] - GameEngine.player.x) + Math.abs(GameEngine.enemyY[i] - GameEngine.player.y);
	}

	@Test
	public void enemiesAppearOffScreenChaseAndATouchCostsOneLifeThenThreeSecondsOfSafety() {
		startGame();
		choose("Играть");
		press(KEY_5);
		await("level loaded", 10000, () -> GameEngine.levelReady);
		// after a second on the loading screen, play starts at its steady 50 ms ticks and not with
		// a burst of the ticks owed; the enemies appear on its first tick
		sleep(1100);
		int spawnTick = GameEngine.frameTicks + 1;
		// 5 is held until the enemies appear; a press the loading screen misses (see startLevel) is
		// made again, and a seen one ends the loading screen at once
		for (int i = 0; i < 3 && GameEngine.levelReady; i++) {
			CMidlet.Menu.keyReleased(KEY_5);
			CMidlet.Menu.keyPressed(KEY_5);
			await("5 read", 2000, () -> (GameCanvas.lastKey & 2048) != 0);
			sleep(10);
		}
		await("enemies", 2000, () -> GameEngine.enemyState[0] == 10 && GameEngine.enemyState[1] == 10);
		int[] x = {GameEngine.enemyX[0], GameEngine.enemyX[1]};
		int[] y = {GameEngine.enemyY[0], GameEngine.enemyY[1]};
		int cameraX = GameEngine.cameraX, cameraY = GameEngine.cameraY;
		// each tick since then, chasing and the camera may have brought an enemy 12 px closer
		int m = 12 * (GameEngine.frameTicks - spawnTick);
		CMidlet.Menu.keyReleased(KEY_5);
		parkPickups();
		for (int i = 0; i < 2; i++) {
			boolean seen = x[i] + 40 > cameraX + m && x[i] < cameraX + 240 - m && y[i] > cameraY + m && y[i] - 28 < cameraY + 320 - m;
			assertTrue("enemy " + i + " appears off screen at " + x[i] + "," + y[i], !seen);
		}

		int before = distanceToHero(0) + distanceToHero(1);
		sleep(1000);
		assertTrue("enemies come closer", distanceToHero(0) + distanceToHero(1) < before - 40);

		Player2 hero = GameEngine.player;
		parkEnemies();
		placeEnemy(0, hero.x, hero.y);
		await("hit", 1000, () -> hero.lives == 2);
		long hit = System.currentTimeMillis();
		while (System.currentTimeMillis() - hit < 2700) {
			placeEnemy(0, hero.x, hero.y);
			assertEquals("safe for 3 s", 2, hero.lives);
			sleep(50);
		}
		while (hero.lives == 2 && System.currentTimeMillis() - hit < 4000) {
			placeEnemy(0, hero.x, hero.y);
			sleep(50);
		}
		assertEquals("hit again after the safe time", 1, hero.lives);
	}
}
