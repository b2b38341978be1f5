/*
 * Checks that the four keys move the hero and set his direction, that the wall and the world's
 * left and top edges stop him, and that the camera follows him.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MoveTest extends GameTestSupport {
	@Test
	public void keysMoveTheHeroWallsAndEdgesStopHimAndTheCameraFollows() {
		startGame();
		newGame();
		parkPickups();
		Player2 hero = GameEngine.player;

		// level 1 has a wall to the right of the hero's start, on his line
		hold(KEY_6, 1000);
		assertEquals(3, hero.direction);
		// Stopped at the wall, the hero's right side, x plus sprite width, touches the wall's left
		// x.
		assertEquals(GameEngine.wallX[0], hero.x + GameEngine.heroSpriteWidth);
		assertTrue("camera followed right", GameEngine.cameraX > 0);

		int y = hero.y;
		hold(KEY_8, 300);
		assertEquals(5, hero.direction);
		assertTrue("moved down", hero.y > y);

		// From x 12, holding 4 for 300 ms would go past 0, so the hero must be held at the edge.
		hero.x = 12;
		hold(KEY_4, 300);
		assertEquals("the left edge", 0, hero.x);
		assertEquals(1, hero.direction);

		hero.y = 70;
		hold(KEY_2, 300);
		assertEquals(11, hero.direction);
		// y is the hero's bottom, so he is at the top edge when y equals his height.
		assertEquals("the top edge", GameEngine.heroHeight, hero.y);
		await("camera at the corner", 2000, () -> GameEngine.cameraX == 0 && GameEngine.cameraY == 0);
	}
}
