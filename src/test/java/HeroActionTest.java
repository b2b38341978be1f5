import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HeroActionTest extends GameTestSupport {
	private static void winLevel(int next) {
		GameEngine.enemiesKilled = GameEngine.totalEnemies;
		await("level " + next, 8000, () -> GameEngine.levelNumber == next);
		startLevel();
		parkPickups();
	}

	@Test
	public void squirrelDashesHareJumpsHamsterThrowsAndTheCounterCountsKills() {
		startGame();
		newGame();
		parkPickups();
		Player2 hero = GameEngine.player;

		// squirrel: dashes right through an enemy until the wall stops and stuns him
		press(KEY_6);
		placeEnemy(0, hero.x + 40, hero.y);
		press(KEY_5);
		await("enemy killed by the dash", 1000, () -> GameEngine.enemyState[0] == 0);
		await("stunned at the wall", 1000, () -> hero.stunned);
		assertEquals(GameEngine.wallX[0], hero.x + GameEngine.heroSpriteWidth);
		assertEquals("1/5", GameEngine.progressText);
		assertTrue("counter drawn", textPixels(screen(), 21, 285, 40, 15) > 10);

		// hare: the jump kills an enemy near where he lands, not one far off
		winLevel(2);
		assertEquals(1, hero.heroType);
		hero.x = 5;
		press(KEY_4);
		placeEnemy(0, 10, hero.y);
		placeEnemy(1, 500, 400);
		press(KEY_5);
		assertTrue(GameEngine.jumping);
		await("enemy killed on landing", 1500, () -> GameEngine.enemyState[0] == 0);
		assertTrue("far enemy lives", GameEngine.enemyState[1] > 0);
		await("jump over", 1000, () -> !GameEngine.jumping);

		// hamster: the projectile kills the first enemy it meets and no other
		winLevel(3);
		assertEquals(2, hero.heroType);
		press(KEY_6);
		placeEnemy(1, hero.x + 100, hero.y);
		placeEnemy(0, hero.x + 50, hero.y);
		press(KEY_5);
		await("nearer enemy hit", 1000, () -> GameEngine.enemyState[0] == 0);
		sleep(500);
		assertTrue("farther enemy lives", GameEngine.enemyState[1] > 0);
	}
}
