/*
 * Runs the game on its own thread: a loop loads a level from the packed data resource, then
 * advances play at about 20 ticks per second, and drawPlayScreen paints the current state. Almost
 * all state is static and shared between the update path (handleInput, updatePlayer,
 * updateEnemies, spawnPickups, checkLevelEnd) and the paint path. The paint path also advances
 * some animations itself: the jump, the charged hit, the flying HUD icon, the blinking shadows and
 * the heart particles. The world is a 14 × 10 grid of 44 px tiles, so positions are clamped to 616
 * × 440 and drawn relative to cameraX/cameraY. A level record must be read before its images load,
 * because the wall and enemy image sets depend on it, and images and level arrays are released
 * together between levels.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameEngine extends Thread {

	public static long lastUpdateTime;
	public static int[] drawOrderKeys; // ключи сортировки для отрисовки (Y)
	/**
	 * Ids encode the kind in hundreds: 0 player, 100+i enemy slot, 200+i pickup, 300+i wall, 400+i
	 * coin, 500 heart effect; renderDrawList decodes them by range.
	 */
	public static int[] drawOrderIds; // идентификаторы объектов для отрисовки
	public static int drawOrderCount; // количество объектов для отрисовки
	/**
	 * Bytes per level in the data resource: an 8-byte header (two shorts for the hero position,
	 * then hero type, enemy total and two enemy groups as bytes), 140 map bytes, 6 walls of 5
	 * bytes, 10 coins of 4 and 15 decorations of 5, which adds up to 293. readLevelData skips
	 * (level − 1) × 293 bytes, so level 3 starts at byte 586.
	 */
	public static int levelRecordSize = 8 + 10 * 14 + 6 * 5 + 10 * 4 + 15 * 5; // общий размер записи уровня в файле data
	public static int[][] levelMap; // карта уровня (тайлы)
	public static long walkStartTime; // время старта анимации ходьбы
	public static boolean jumping; // прыжок-атака активна
	public static int enemyCount; // число слотов врагов на уровне
	public static int totalEnemies; // всего врагов на уровне
	public static int enemiesRemaining; // оставшиеся для появления
	public static int enemiesKilled; // убитые враги
	public static String progressText; // строка прогресса "k/total"
	public static long lastWakeTime; // для проверки "пробуждения" врагов
	public static int[] enemyImageGroups; // какие два типа врагов
											// используются на уровне
	public static int[] enemyX; // координаты и состояние врагов
	public static int[] enemyY;
	public static int[] enemyDirection; // код направления движения
	public static int[] enemyState; // состояние врага: -1 ждёт появления, 0 убит,
									// 10 активен, 11..14 обход стены, 100 атака
	public static int[] enemyType; // тип врага
	/**
	 * Holds an X target for detour states 11 and 12 and a Y target for 13 and 14;
	 * updateEnemyDetour returns the enemy to state 10 once it has passed the target.
	 */
	public static int[] enemyTargetPos; // целевая координата при обходе стены
	public static long[] enemyDeathTime; // время гибели врага
	public static long damageTime; // время получения урона игроком
	public static long lastPickupSpawnTime; // таймер появления бонусов
	/**
	 * Set when a heart pickup is placed and cleared when it is picked up; while it is set,
	 * randomPickupType offers no other heart.
	 */
	public boolean heartSpawned; // сердце уже лежит на уровне
	public static int[] pickupX; // позиции, тип и активность бонусов
	public static int[] pickupY;
	public static int[] pickupType; // тип бонуса
	public static int[] pickupActive; // включён ли бонус
	public static boolean itemFlyActive; // анимация полёта предмета до HUD
	public static boolean chargesFlying;
	public static boolean heartFlying;
	public static boolean coinFlying;
	public static int flyX; // координаты анимации полёта до интерфейса
	public static int flyY;
	public static int flyDX; // скорость полёта
	public static int flyDY;
	public static long lastBlinkTime; // для мигания бонусов
	public static int blinkFrame; // текущий кадр мигания (0/1)
	public static int warpBoxW; // размеры зоны поражения при телепорте
	public static int warpBoxH;
	public static long warpStartTime; // время старта телепорта
	public static int heartX; // эффект «сердца»
	public static int heartY;
	public static int[] particleDX;
	public static int[] particleDY;
	public static int[] particleSpeed; // разлёт частиц эффекта heartX/heartY
	public static int heartFrame; // анимация частиц
	public static long heartStartTime; // таймер включения эффекта
	public static boolean heartActive; // флаги активности эффекта
	public static long pulseStartTime; // таймер частиц
	public static boolean pulseActive;
	private static boolean hitAnimating; // анимация удара зарядом
	private static boolean hitFlagSet; // удар зарядом уже запрошен
	private static String chargesText; // число оставшихся зарядов
	public static long hitTime; // время начала анимации удара
	private static int projectileX; // позиция и параметры брошенного снаряда
	private static int projectileY;
	private static int projectileDX; // направление снаряда
	private static int projectileDY;
	private static boolean projectileActive; // активен ли снаряд
	private static boolean projectilePending; // снаряд ещё никого не задел
	private static int projectileDistance; // сколько пикселей уже пролетел
	public static long projectileStartTime; // таймер анимации
	public static int[] wallX;
	public static int[] wallY;
	public static int[] wallType;
	/**
	 * -1 when the level has no type-4 wall; with several, the last one read wins. This wall is
	 * drawn under all sprites and is kept out of the sorted draw list.
	 */
	public static int exitIndex; // индекс стены типа 4
	public static boolean cameraShaking; // тряска камеры активна
	/**
	 * Steps 0..6 run the weak shake and 7..13 the strong one; the last step of each sequence (6
	 * and 13) clears cameraShaking.
	 */
	public static int shakeStep; // шаг тряски
	public static int[] coinX;
	public static int[] coinY;
	public static int[] coinActive;
	public static int coinsCollected; // сколько монет собрано
	public static int heroHeight;
	public static int heroHitWidth;
	public static int heroHitHeight;
	public static int heroSpriteWidth;
	public static int heroSpriteOffsetX;
	/**
	 * Frames of the current hero, laid out per type as walk down, walk up, walk sideways, charged
	 * hit, action and a final fallen frame; setHeroParams holds the start index of each run.
	 */
	public static Image[] heroFrames;
	public static int downWalkFrames;
	public static int downWalkFrame;
	public static int upWalkFrames;
	public static int upWalkFrame;
	public static int sideWalkFrames;
	public static int sideWalkFrame;
	public static int chargedHitFrame;
	public static int actionFrames;
	public static int actionFrame;
	public static int currentFrame;
	public static boolean heroAlive; // герой жив
	public static long deathTime; // таймер после гибели
	public static boolean showDeathOverlay; // показывать ли затемнение
	public static int[] decorX; // декорации
	public static int[] decorY;
	public static int[] decorType;
	public static boolean levelReady;
	public static boolean skipLoad;
	public static boolean isRunning; // общее состояние игрового цикла
	public static boolean levelPending;
	public static long nowMs;
	public static int frameTicks; // общий счётчик тиков
	public static boolean showSplash;
	public static long splashStartTime;
	public static boolean moveLeft;
	public static boolean moveRight;
	public static boolean moveUp;
	public static boolean moveDown;
	public static boolean actionPressed;
	public static int cameraX;
	public static int cameraY;
	public static long lastSyncTime;
	public static long idleStartTime;
	public static boolean victoryPending;
	public static boolean victorySoundPending;
	public static long victoryTime;
	public static int loadStep;
	public static int loadProgress; // прогресс загрузки уровня
	public static Image splashImage;
	public static Image[] mapTiles;
	public static Image[] barImages;
	public static Image[] bonusImages;
	public static Image[] enemyImages;
	public static Image[] tornadoImages;
	public static Image[] miscImages;
	/**
	 * Scratch array reused by each load method to mark which slots of its image array are passed
	 * to CMidlet.loadImageRes; it is nulled after each call.
	 */
	public static boolean[] loadFlags;
	public static int levelNumber = 0; // текущий уровень игрока
	public static int lastLevel = 1; // последний сохранённый уровень
	public static Player2 player; // сущность игрока
	/**
	 * Largest camera move per axis per tick in followCamera; kept at hero speed + 1 so the camera
	 * can keep up, and at speed + 3 after a dash ends in a stun.
	 */
	public static int cameraMaxStep;
	public int previousState; // состояние GameEngine до паузы
	/**
	 * Values used here: 1 play, 5 waiting on the level screen, 10 final scroll, 11 game over, 100
	 * paused (the previous value is kept in previousState).
	 */
	public static int gameState;
	public static int pauseDelay; // задаёт CMidlet.pauseApp
	public static long playTimeMs;
	public static long frameStartTime;
	/**
	 * Ticks run in the current one-second window; gameLoop lets a new tick run only while
	 * frameCounter × 50 is below the ms elapsed in that window.
	 */
	public int frameCounter = 0;
	public long lastFpsTime;
	public boolean loaded = false;

	/**
	 * A null image is skipped rather than passed to Graphics.drawImage.
	 */
	public static void drawImageAt(Graphics g, Image img, int x, int y, int anchor) {
		if (img != null) {
			g.drawImage(img, x, y, anchor);
		}
	}

	/**
	 * Draws the whole image through one of the Sprite transforms; the tile map uses it for rotated
	 * and mirrored tiles and drawEnemy for mirrored enemies.
	 */
	private static void drawImageRegion(Graphics g, Image img, int transform, int destX, int destY, int anchor) {
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, destX, destY, anchor);
	}

	// Отрисовка с зеркальным отражением
	private static void drawImageMirrored(Graphics g, Image img, int destX, int destY, int anchor) {
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR, destX, destY, anchor);
	}

	/**
	 * player is static, so constructing another engine replaces the player that every other method
	 * reads.
	 */
	public GameEngine() {
		player = new Player2();
	}

	public static void drawBackground(Graphics g) {

		// The black fill covers any part of the screen that bg_img does not.
		g.setColor(0x000000);
		g.fillRect(0, 0, CMidlet.SCREEN_W, CMidlet.SCREEN_H);
		g.drawImage(GameCanvas.bg_img, 0, 0, Graphics.LEFT | Graphics.TOP);

	}

	private static void repaintScreen() {
		CMidlet.Menu.beginPaint();
	}

	public static void drawPlayScreen(Graphics g) {

		// Очистка области рисования
		g.setColor(0, 0, 0);
		// Only the clip rectangle is cleared, so the fill costs no more than the area being
		// repainted.
		g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
		drawGameWorld(g);

	}

	/**
	 * Layers are painted back to front: tiles, flat floor sprites (decorations, the type-4 wall,
	 * killed enemies, shadows), the Y-sorted sprites, the projectile, the HUD and the splash. An
	 * exception is printed and the rest of that frame is skipped, so a missing image costs one
	 * frame instead of stopping the painter.
	 */
	private static void drawGameWorld(Graphics g) {
		try {
			drawTileMap(g);
			drawFloorSprites(g);
			buildDrawList();
			renderDrawList(g);
			// Если снаряд летит и ещё никого не задел — рисуем его
			if (projectileActive && projectilePending) {
				drawProjectile(g);
			}
			drawHud(g);
			if (showSplash) {
				drawSplash(g);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Hit boxes are bottom-anchored at (wallX, wallY); the image is drawn shifted left by the X
	 * sprite offset and down by the Y offset, for type 4 that is 33 px left and 12 px down.
	 * Culling uses the image size, so a partly visible wall is still drawn.
	 */
	private static void drawWall(Graphics g, int i) {
		int w = getImageWidth(2, wallType[i]);
		int h = getImageHeight(2, wallType[i]);
		int screenX = wallX[i] - getSpriteOffsetX(2, wallType[i]);
		int screenY = wallY[i] + getSpriteOffsetY(2, wallType[i]);
		if (rectsOverlap(screenX, screenY - h, w, h, cameraX, cameraY, CMidlet.SCREEN_W, CMidlet.SCREEN_H)) {
			g.drawImage(barImages[wallType[i]], screenX - cameraX, screenY - cameraY, Graphics.LEFT | Graphics.BOTTOM);
		}
	}

	/**
	 * The splash shows for the first second, hides from 1000 to 1250 ms, shows again until 1500 ms
	 * and is then released; the clock is splashStartTime, set when play starts.
	 */
	private static void drawSplash(Graphics g) {
		if ((System.currentTimeMillis() - splashStartTime < 1000) || (System.currentTimeMillis() - splashStartTime > 1250) && (System.currentTimeMillis() - splashStartTime < 1500)) {
			try {
				g.drawImage(splashImage, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
			} catch (Exception e) {
				System.out.println("drawStrtMesError");
				e.printStackTrace();
			}
		}
		if (System.currentTimeMillis() - splashStartTime > 1500) {

			splashImage = null;
			showSplash = false;
		}
	}

	/**
	 * Besides drawing, this advances the flying-icon animation one step per paint, so its speed
	 * follows the repaint rate, not the tick rate.
	 */
	private static void drawHud(Graphics g) {
		// Жизни
		for (int i = 0; i < player.lives; i++) {
			g.drawImage(miscImages[0], 5 + i * 18, 5, Graphics.LEFT | Graphics.TOP);
		}

		// Счётчик убитых врагов
		g.drawImage(miscImages[15], 5, 300, Graphics.LEFT | Graphics.TOP);
		CMidlet.drawStringImage(g, progressText, 21, 300, Graphics.LEFT | Graphics.BOTTOM);

		// Анимация "предмет летит в интерфейс"
		if (itemFlyActive) {
			// The heart flight ends when the distance left to (232, 5) is under one step. From
			// screen (40, 200), triggerPickup sets the step to (24, −24); on the eighth step flyX
			// reaches 232 and the flight ends without drawing, so the icon is drawn seven times.
			if (heartFlying) {
				flyX += flyDX;
				flyY += flyDY;
				if (232 - flyX < flyDX && 5 - flyY > flyDY) {
					heartFlying = false;
					itemFlyActive = false;
				} else {
					g.drawImage(bonusImages[4], flyX, flyY, Graphics.RIGHT | Graphics.TOP);
				}

			} else if (chargesFlying) {
				flyX += flyDX;
				flyY += flyDY;
				if (232 - flyX < flyDX && 5 - flyY > flyDY) {
					chargesFlying = false;
					itemFlyActive = false;
				} else {
					g.drawImage(bonusImages[5], flyX, flyY, Graphics.RIGHT | Graphics.TOP);
				}
			} else if (coinFlying) { // монета
				flyX += flyDX;
				flyY += flyDY;
				// A coin flies until it is past the right edge and above the top of the screen,
				// not until it reaches the icon position.
				if (CMidlet.SCREEN_W < flyX && flyY < 0) {
					coinFlying = false;
					itemFlyActive = false;
				} else {
					g.drawImage(bonusImages[3], flyX, flyY, Graphics.RIGHT | Graphics.TOP);
				}
			} else {
				System.out.println("COLLECT ANIMATION ERROR");

			}
		}

		// Иконка взятого бонуса справа
		if (player.activeBonus != -1 && (!itemFlyActive || coinFlying)) {
			// The held-bonus icon is hidden while a heart or charge icon is still flying toward
			// it; a flying coin does not hide it. Type 0 also shows the charges left.
			if (player.activeBonus == 2) {
				g.drawImage(bonusImages[4], 232, 5, Graphics.RIGHT | Graphics.TOP);
			} else if (player.activeBonus == 0) {
				g.drawImage(bonusImages[5], 235, 8, Graphics.RIGHT | Graphics.TOP);
				CMidlet.drawStringImage(g, chargesText, 227, 25, Graphics.HCENTER | Graphics.VCENTER);
			}
		}

		// Если все враги убиты — показываем текст "ПОБЕДА!" после паузы
		if (victoryPending) {
			// The text waits 1 s after victoryTime, the same delay checkLevelEnd uses for the
			// victory sound.
			if ((System.currentTimeMillis() - victoryTime) > 1000) {
				CMidlet.drawStringImage(g, "\u041f\u041e\u0411\u0415\u0414\u0410!", 120, 160, Graphics.HCENTER | Graphics.VCENTER);
			}
		}

		// Герой погиб — затемнение экрана
		if (heroAlive == false) {
			// The overlay is laid as 16 × 16 px tiles of darken_img over the whole screen;
			// loadDarkenImg runs only while darken_img is null.
			if (showDeathOverlay) {
				// Создаём затемнённую картинку, если её нет
				if (GameCanvas.darken_img == null) {
					GameCanvas.loadDarkenImg();
				}
				// Рисуем тайлами
				for (int y = 0; y < CMidlet.SCREEN_H; y += 16) {
					for (int x = 0; x < CMidlet.SCREEN_W; x += 16) {
						g.drawImage(GameCanvas.darken_img, x, y, Graphics.LEFT | Graphics.TOP);
					}
				}

			}

		}

	}

	/**
	 * The first matching state wins, in order: throw, stun, charged hit, warp, jump, walk, stand;
	 * a dead hero gets the fallen frame. Direction 1 (left) is drawn mirrored. Some branches also
	 * advance state, since getHitAnimStep and getJumpLift end their actions from inside the draw.
	 */
	private static void drawPlayer(Graphics g) {
		if (heroAlive == true) {
			int walkFrames = getWalkFrames(player.direction);
			if (player.throwing) {

				// --- Анимация броска ---
				int throwFrame = currentFrame
						+ (int) (System.currentTimeMillis() - player.throwStartTime) % (actionFrames * 33) / 33;

				// The throw frame steps every 33 ms through actionFrames frames from currentFrame.
				// With actionFrames 5 the cycle is 165 ms.
				if (player.direction != 1) {
					g.drawImage(heroFrames[throwFrame], player.x - cameraX, player.y - cameraY,
							Graphics.LEFT | Graphics.BOTTOM);
					return;
				}
				drawImageMirrored(g, heroFrames[throwFrame], player.x - cameraX, player.y - cameraY,
						Graphics.LEFT | Graphics.BOTTOM);
				return;
			}
			if (player.stunned) {
				// --- Оглушение после рывка ---
				int yOffset = 0;
				int xShift = 0;
				int firstFrame = 2;
				int stunFrames = actionFrames - 2;
				int lift = 0;
				// A sideways stun plays all actionFrames frames, drawn 15 px lower and lifted 15
				// and then 5 px on the first two 300 ms steps. A vertical stun skips the first two
				// frames. With actionFrames 5 a sideways cycle lasts 1.5 s.
				if (player.direction == 1 || player.direction == 3) {
					yOffset = 15;
					firstFrame = 0;
					stunFrames = actionFrames;
				}
				int step = (int) (System.currentTimeMillis() - player.stunStartTime) % (stunFrames * 300) / 300;
				if (yOffset > 0) {
					if (player.direction == 3 && step == 1) {
						xShift = 8;
					}
					if (step == 0) {
						lift = 15;
					}
					if (step == 1) {
						lift = 5;
					}
				}
				int frame = currentFrame + firstFrame + step;
				if (player.direction != 1) {
					g.drawImage(heroFrames[frame], player.x - xShift - cameraX, player.y + yOffset - lift - cameraY,
							Graphics.LEFT | Graphics.BOTTOM);
					return;
				}
				drawImageMirrored(g, heroFrames[frame], player.x - cameraX, player.y + yOffset - lift - cameraY,
						Graphics.LEFT | Graphics.BOTTOM);
				return;
			}
			if (hitAnimating) {

				// --- Удар зарядом ---
				int dx = 0;
				int frame = currentFrame + getHitAnimStep();
				if (player.direction != 1) {
					if (frame - currentFrame == 3) {
						dx = -20;
					}
					g.drawImage(heroFrames[frame], player.x - heroSpriteOffsetX + dx - cameraX, player.y - cameraY,
							Graphics.LEFT | Graphics.BOTTOM);
					return;
				}
				if (frame - currentFrame == 3) {
					dx = 10;
				}
				drawImageMirrored(g, heroFrames[frame], player.x - heroSpriteOffsetX + dx - cameraX,
						player.y - cameraY, Graphics.LEFT | Graphics.BOTTOM);
				return;
			}
			if (player.warping) {
				// Cycles through the 3 tornado frames, frameDuration ms each, so 210 ms at 70.
				int frame = (int) (System.currentTimeMillis() - warpStartTime) % (3 * Player2.frameDuration) / Player2.frameDuration;
				g.drawImage(tornadoImages[frame], player.x - heroSpriteOffsetX - cameraX, player.y - cameraY,
						Graphics.LEFT | Graphics.BOTTOM);
				return;
			}
			if (jumping) {

				// --- Прыжок ---
				int dx = 0;
				int frame = currentFrame;
				if (player.direction != 1) {
					// getJumpLift lifts the sprite and also advances the jump's frames and its
					// end, so the jump only progresses while the hero is being drawn.
					g.drawImage(heroFrames[frame], player.x - heroSpriteOffsetX - cameraX, player.y - cameraY - getJumpLift(),
							Graphics.LEFT | Graphics.BOTTOM);
					return;
				}
				if (frame - actionFrame == 3) {
					dx = -15;
				}
				drawImageMirrored(g, heroFrames[frame], player.x - heroSpriteOffsetX + dx - cameraX,
						player.y - cameraY - getJumpLift(), Graphics.LEFT | Graphics.BOTTOM);
				return;
			}
			if (player.stopped == false) {
				// --- Обычное движение ---
				int frame = currentFrame
						+ (int) (System.currentTimeMillis() - walkStartTime) % (walkFrames * Player2.frameDuration) / Player2.frameDuration;
				// Hero type 2 has six side frames but plays offsets 0, 1, 2, 0, 3, 4: offset 3
				// shows the first frame and later offsets shift down by one, so the sixth side
				// frame is never shown.
				if (player.heroType == 2 && (player.direction == 1 || player.direction == 3)) {
					if (frame - currentFrame == 3) {
						frame = currentFrame;
					} else if (frame - currentFrame > 3) {
						frame--;
					}
				}
				if (player.direction != 1) {
					g.drawImage(heroFrames[frame], player.x - heroSpriteOffsetX - cameraX, player.y - cameraY,
							Graphics.LEFT | Graphics.BOTTOM);
					return;
				}
				drawImageMirrored(g, heroFrames[frame], player.x - heroSpriteOffsetX - cameraX, player.y - cameraY,
						Graphics.LEFT | Graphics.BOTTOM);
				return;
			}

			// --- Стоит ---
			int frame = currentFrame;
			if (player.direction != 1) {
				g.drawImage(heroFrames[frame], player.x - heroSpriteOffsetX - cameraX, player.y - cameraY,
						Graphics.LEFT | Graphics.BOTTOM);
				return;
			}
			drawImageMirrored(g, heroFrames[frame], player.x - heroSpriteOffsetX - cameraX, player.y - cameraY,
					Graphics.LEFT | Graphics.BOTTOM);
			return;
		}
		// Герой погиб — рисуем фиксированный кадр
		int midX = player.x + heroSpriteWidth / 2;
		// Unmirrored, the fallen frame starts at the sprite's middle minus heroHeight; mirrored,
		// at the sprite's middle. Both are drawn 10 px lower than the feet.
		int fallenFrame = getHeroFallenFrame(player.heroType);
		if (player.direction != 1) {
			int shiftedX = player.x + heroSpriteWidth / 2 - heroHeight;
			g.drawImage(heroFrames[fallenFrame], shiftedX - cameraX, player.y + 10 - cameraY,
					Graphics.LEFT | Graphics.BOTTOM);
			return;
		}
		drawImageMirrored(g, heroFrames[fallenFrame], midX - cameraX, player.y + 10 - cameraY,
				Graphics.LEFT | Graphics.BOTTOM);

	}

	// Число кадров ходьбы для направления
	private static int getWalkFrames(int direction) {
		// Any other direction returns 0.
		switch (direction) {
			// These are the hero's direction codes: 1 left, 3 right, 5 down, 11 up, the same
			// values getMoveDirectionCode gives for single-axis moves.
			case 1 :
			case 3 :
				return sideWalkFrames;
			case 5 :
				return downWalkFrames;
			case 11 :
				return upWalkFrames;
			default :
				return 0;
		}
	}

	private static void drawPickup(Graphics g, int i) {
		// Pickups are bottom-anchored at (pickupX, pickupY), and the culling box uses the image
		// size of the pickup type.
		if (pickupActive[i] != 0) {
			int w = getImageWidth(1, pickupType[i]);
			int h = getImageHeight(1, pickupType[i]);
			if (rectsOverlap(pickupX[i], pickupY[i] - h, w, h, cameraX, cameraY, CMidlet.SCREEN_W, CMidlet.SCREEN_H)) {
				g.drawImage(bonusImages[pickupType[i]], pickupX[i] - cameraX, pickupY[i] - cameraY,
						Graphics.LEFT | Graphics.BOTTOM);
			}
		}

	}

	private static void drawCoin(Graphics g, int i) {
		// Coins use a fixed 21 × 22 px box for culling, the same box isCoinTouchingPlayer tests.
		if (coinActive[i] != 0 && rectsOverlap(coinX[i], coinY[i] - 22, 21, 22, cameraX, cameraY, CMidlet.SCREEN_W, CMidlet.SCREEN_H)) {
			g.drawImage(bonusImages[3], coinX[i] - cameraX, coinY[i] - cameraY,
					Graphics.LEFT | Graphics.BOTTOM);
		}

	}

	private static void drawDecor(Graphics g, int i) {
		// Decoration types index miscImages from 12, so with 16 misc images a decoration type must
		// be 0..3.
		int w = getImageWidth(4, decorType[i]);
		int h = getImageHeight(4, decorType[i]);
		if (rectsOverlap(decorX[i], decorY[i] - h, w, h, cameraX, cameraY, CMidlet.SCREEN_W, CMidlet.SCREEN_H)) {
			// кадры декораций начинаются с 12-го
			int animFrame = 12 + decorType[i];
			g.drawImage(miscImages[animFrame], decorX[i] - cameraX, decorY[i] - cameraY,
					Graphics.LEFT | Graphics.BOTTOM);
		}

	}

	private static void drawProjectile(Graphics g) {
		// Cycles misc images 1, 2, 3 at 50 ms each; updateProjectile uses the size of image 1 as
		// the hit box.
		int projectileFrame = 1 + (int) (System.currentTimeMillis() - projectileStartTime) % 150 / 50;
		g.drawImage(miscImages[projectileFrame], projectileX - cameraX, projectileY - cameraY,
				Graphics.LEFT | Graphics.BOTTOM);
	}

	/**
	 * Draws the dropped heart while its fuse runs and, after explodeHeart, 16 particles for 500
	 * ms.
	 */
	private static void drawHeartPulse(Graphics g) {
		int w = bonusImages[2].getWidth();
		int h = bonusImages[2].getHeight();
		if (heartActive) {
			if (rectsOverlap(heartX, heartY - h, w, h, cameraX, cameraY, CMidlet.SCREEN_W, CMidlet.SCREEN_H)) {
				g.drawImage(bonusImages[2], heartX - cameraX, heartY - cameraY,
						Graphics.LEFT | Graphics.BOTTOM);
				// The parity of the elapsed ms picks misc image 4 or 5, so the mark above the
				// heart changes unpredictably from paint to paint.
				int animFrame = (int) (System.currentTimeMillis() - heartStartTime) % 2;
				g.drawImage(miscImages[4 + animFrame], heartX - 5 - cameraX, heartY - h - cameraY,
						Graphics.LEFT | Graphics.BOTTOM);
			}

		}

		if (pulseActive) {
			if ((System.currentTimeMillis() - pulseStartTime) < 500) {

				// The culling box is the heart image grown by 55 px on each side, the same box
				// explodeHeart uses to kill enemies.
				if (rectsOverlap(heartX - 55, heartY - (h + 55), w + (55 * 2), h + (55 * 2), cameraX, cameraY,
						CMidlet.SCREEN_W, CMidlet.SCREEN_H)) {
					for (int i = 0; i < 16; i++) {
						int animFrame = 6 + (int) (System.currentTimeMillis() - pulseStartTime) % 3;
						// Each particle moves by (particleDX − particleSpeed, particleDY −
						// particleSpeed) per paint, subtracted from the heart position. With
						// particleDX 5 and speed 2 it is drawn 3 px further left each paint, 12 px
						// left at heartFrame 4.
						g.drawImage(miscImages[animFrame], heartX - heartFrame * (particleDX[i] - particleSpeed[i]) - cameraX,
								heartY - heartFrame * (particleDY[i] - particleSpeed[i]) - cameraY, Graphics.LEFT | Graphics.BOTTOM);
					}

					// heartFrame grows once per paint while the pulse lasts, so the spread depends
					// on how often the screen is repainted; it returns to 0 when the 500 ms end.
					heartFrame++;

				}
			} else {
				pulseActive = false;
				heartFrame = 0;
			}
		}

	}

	/**
	 * Each enemy type owns 4 frames: two for the down and side pair and two for the up pair.
	 */
	private static void drawEnemy(Graphics g, int i) {
		// Выбор набора кадров и зеркалирования в зависимости от направления

		int listAdd = 0;
		int transform = Sprite.TRANS_NONE;

		// Codes 11, 12 and 14 (moving up) use the second frame pair of the type, the others the
		// first. The frames are mirrored for codes 1, 6 and 12. Codes not listed keep pair 0
		// unmirrored.
		if (enemyDirection[i] == 12) {
			listAdd = 2;
			transform = Sprite.TRANS_MIRROR;
		} else if (enemyDirection[i] == 14 || enemyDirection[i] == 11) {
			listAdd = 2;
			transform = Sprite.TRANS_NONE;
		} else if (enemyDirection[i] == 1 || enemyDirection[i] == 6) {
			listAdd = 0;
			transform = Sprite.TRANS_MIRROR;
		} else if (enemyDirection[i] == 5 || enemyDirection[i] == 8 || enemyDirection[i] == 3) {
			listAdd = 0;
			transform = Sprite.TRANS_NONE;
		}

		int w = getImageWidth(0, enemyType[i]);
		int h = getImageHeight(0, enemyType[i]);
		int sx = getSpriteOffsetX(0, enemyType[i]);
		int sy = getSpriteOffsetY(0, enemyType[i]);

		if (rectsOverlap(enemyX[i], enemyY[i] - h, w, h, cameraX, cameraY, CMidlet.SCREEN_W, CMidlet.SCREEN_H)) {
			// The time term adds 0 or 1, switching every 70 ms; a type 2 enemy moving up uses
			// frames 10 and 11.
			int animFrame = enemyType[i] * 4 + listAdd // 4 кадра анимации на каждый тип
					+ CMidlet.abs((int) System.currentTimeMillis()) % 140 / 70;
			drawImageRegion(g, enemyImages[animFrame], transform, enemyX[i] - sx - cameraX, enemyY[i] + sy - cameraY,
					Graphics.LEFT | Graphics.BOTTOM);
		}

	}

	/**
	 * The map is 14 columns × 10 rows of 44 px, a 616 × 440 px world; those two numbers are the
	 * bounds every clamp in this class uses.
	 */
	private static void drawTileMap(Graphics g) {

		int tileImage = -1; // индекс изображения тайла
		int tileTransform = -1; // трансформация тайла
		// === ПРОРИСОВКА ТАЙЛОВОЙ КАРТЫ 10×14, тайл 44 пикселя ===
		for (int row = 0; row < 10; row++) {
			for (int col = 0; col < 14; col++) {
				int worldY = row * 44;
				int worldX = col * 44;

				// Пропускаем невидимые тайлы (вне камеры)
				if (rectsOverlap(worldX, worldY, 44, 44, cameraX, cameraY, CMidlet.SCREEN_W, CMidlet.SCREEN_H)) {

					// tileImage picks one of the 6 tile images. A map value outside 1..21 keeps the
					// previous tile's image and transform.
					switch (levelMap[row][col]) {
						case 1 :
							tileImage = 0;
							tileTransform = Sprite.TRANS_NONE;
							break;
						case 2 :
							tileImage = 1;
							tileTransform = Sprite.TRANS_NONE;
							break;
						case 3 :
							tileImage = 1;
							tileTransform = Sprite.TRANS_ROT90;
							break;
						case 4 :
							tileImage = 2;
							tileTransform = Sprite.TRANS_NONE;
							break;
						case 5 :
							tileImage = 2;
							tileTransform = Sprite.TRANS_ROT90;
							break;
						case 6 :
							tileImage = 2;
							tileTransform = Sprite.TRANS_ROT180;
							break;
						case 7 :
							tileImage = 2;
							tileTransform = Sprite.TRANS_ROT270;
							break;
						case 8 :
							tileImage = 3;
							tileTransform = Sprite.TRANS_NONE;
							break;
						case 9 :
							tileImage = 3;
							tileTransform = Sprite.TRANS_ROT90;
							break;
						case 10 :
							tileImage = 3;
							tileTransform = Sprite.TRANS_ROT180;
							break;
						case 11 :
							tileImage = 3;
							tileTransform = Sprite.TRANS_ROT270;
							break;
						case 12 :
							tileImage = 4;
							tileTransform = Sprite.TRANS_NONE;
							break;
						case 13 :
							tileImage = 4;
							tileTransform = Sprite.TRANS_ROT90;
							break;
						case 14 :
							tileImage = 4;
							tileTransform = Sprite.TRANS_ROT180;
							break;
						case 15 :
							tileImage = 4;
							tileTransform = Sprite.TRANS_ROT270;
							break;
						case 16 :
							tileImage = 5;
							tileTransform = Sprite.TRANS_NONE;
							break;
						case 17 :
							tileImage = 5;
							tileTransform = Sprite.TRANS_ROT90;
							break;
						case 18 :
							tileImage = 4;
							tileTransform = Sprite.TRANS_MIRROR;
							break;
						case 19 :
							tileImage = 4;
							tileTransform = Sprite.TRANS_MIRROR_ROT90;
							break;
						case 20 :
							tileImage = 4;
							tileTransform = Sprite.TRANS_MIRROR_ROT180;
							break;
						case 21 :
							tileImage = 4;
							tileTransform = Sprite.TRANS_MIRROR_ROT270;
							break;
						default :
							break;
					}

					// Рисуем тайл
					drawImageRegion(g, mapTiles[tileImage], tileTransform, worldX - cameraX, worldY - cameraY,
							Graphics.TOP | Graphics.LEFT);
				}

			}

		}

	}

	/**
	 * Draws what lies under every sorted sprite: the 15 decorations, the type-4 wall, killed
	 * enemies as misc image 9, and blinking shadows (misc 10 and 11) under pickups and coins.
	 */
	private static void drawFloorSprites(Graphics g) {
		// Декорации на заднем плане
		for (int i = 0; i < 15; i++) {
			drawDecor(g, i);
		}

		// Стена типа 4
		if (exitIndex >= 0) {
			drawWall(g, exitIndex);
		}

		// Убитые враги
		for (int i = 0; i < enemyCount; i++) {
			if (enemyState[i] == 0) {
				int w = getImageWidth(0, enemyType[i]);
				int h = getImageHeight(0, enemyType[i]);
				if (rectsOverlap(enemyX[i], enemyY[i] - h, w, h, cameraX, cameraY, CMidlet.SCREEN_W, CMidlet.SCREEN_H)) {
					g.drawImage(miscImages[9], enemyX[i] - cameraX, enemyY[i] - cameraY,
							Graphics.LEFT | Graphics.BOTTOM);
				}
			}
		}

		// Тени бонусов
		for (int i = 0; i < 3; i++) {
			if (pickupActive[i] != 0) {
				int w = getImageWidth(1, pickupType[i]);
				int h = getImageHeight(1, pickupType[i]);
				if (rectsOverlap(pickupX[i], pickupY[i] - h, w, h, cameraX, cameraY, CMidlet.SCREEN_W, CMidlet.SCREEN_H)) {
					int cx = 0;
					// Shadows of pickups other than type 0 are shifted 7 px left.
					if (pickupType[i] != 0) {
						cx = 7;
					}
					// Pickups and coins share blinkFrame and lastBlinkTime, so all shadows blink
					// together, flipping at most once per 80 ms and only when something is being
					// painted.
					if ((System.currentTimeMillis() - lastBlinkTime) > 80) {
						if (blinkFrame == 0) {
							blinkFrame = 1;
						} else {
							blinkFrame = 0;
						}
						lastBlinkTime = System.currentTimeMillis();
					}
					int animFrame = 10 + blinkFrame;
					g.drawImage(miscImages[animFrame], pickupX[i] - cx - cameraX, pickupY[i] + 7 - cameraY,
							Graphics.LEFT | Graphics.BOTTOM);
				}
			}
		}

		// Тени монет
		for (int i = 0; i < 10; i++) {
			if (coinActive[i] != 0) {
				int w = getImageWidth(1, 3);
				int h = getImageHeight(1, 3);
				if (rectsOverlap(coinX[i], coinY[i] - h, w, h, cameraX, cameraY, CMidlet.SCREEN_W, CMidlet.SCREEN_H)) {
					if ((System.currentTimeMillis() - lastBlinkTime) > 80) {
						if (blinkFrame == 0) {
							blinkFrame = 1;
						} else {
							blinkFrame = 0;
						}
						lastBlinkTime = System.currentTimeMillis();
					}
					int animFrame = 10 + blinkFrame;
					g.drawImage(miscImages[animFrame], coinX[i] - 5 - cameraX, coinY[i] + 7 - cameraY,
							Graphics.LEFT | Graphics.BOTTOM);
				}
			}
		}

	}

	/**
	 * Rebuilt on every paint from live state; each entry pairs an object's bottom Y with its id,
	 * so objects lower on screen are drawn later and overlap those above.
	 */
	private static void buildDrawList() {
		// Построение массива drawOrderKeys[]/drawOrderIds[]
		int idx = 0;

		// Player всегда добавляем первым (id=0)
		drawOrderKeys[0] = player.y;
		drawOrderIds[0] = 0;
		idx++;

		// Эффект сердца (id=500)
		if (heartActive || pulseActive) {
			// When the heart effect is off, slot 1 goes to the next object instead.
			drawOrderKeys[1] = heartY;
			drawOrderIds[1] = 500;
			idx++;
		}

		int i = 0;
		boolean done = false;
		// One index i walks all groups at once: enemies below enemyCount, pickups below 3, walls
		// below 6, coins below 10. Coins are added for every i up to 9, so the loop always reaches
		// i = 10, where nothing is added while enemyCount is 5 or less, and it stops.
		while (done == false) {
			boolean any = false;
			if (i < enemyCount) {
				// Only living enemies go into the sorted list. Killed ones (0) are drawn earlier
				// by drawFloorSprites as a flat image, and waiting ones (-1) are not drawn at all.
				if ((enemyState[i] != 0 && enemyState[i] != -1)) {
					drawOrderKeys[idx] = enemyY[i];
					drawOrderIds[idx] = 100 + i;
					any = true;
					idx++;
				}
			}
			if (i < 3) {
				if (pickupActive[i] != 0) {
					drawOrderKeys[idx] = pickupY[i];
					drawOrderIds[idx] = 200 + i;
					any = true;
					idx++;
				}
			}
			if (i < 6) {
				// Type-4 walls stay out of the sorted list. The one at exitIndex is drawn by
				// drawFloorSprites before the sorted pass, so it lies under every sprite.
				if (wallType[i] != 4) {
					drawOrderKeys[idx] = wallY[i];
					drawOrderIds[idx] = 300 + i;
					any = true;
					idx++;
				}
			}
			// Coins are added whether or not they were collected; renderDrawList skips the
			// inactive ones.
			if (i < 10) {
				drawOrderKeys[idx] = coinY[i];
				drawOrderIds[idx] = 400 + i;
				any = true;
				idx++;
			}
			if (any == false) {
				done = true;
			} else {
				i++;
			}
		}
		drawOrderCount = idx;

		// Сортировка по Y (drawOrderKeys[])
		int tmpKey;
		int tmpId;
		// Exchange sort by Y, ascending; equal keys are never swapped directly, but their order
		// can still change as other pairs swap. With at most 26 entries the quadratic cost stays
		// small.
		for (int j = 0; j < idx; j++) {
			for (int k = j; k < idx; k++) {
				if (drawOrderKeys[j] > drawOrderKeys[k]) {
					tmpKey = drawOrderKeys[j];
					tmpId = drawOrderIds[j];
					drawOrderKeys[j] = drawOrderKeys[k];
					drawOrderIds[j] = drawOrderIds[k];
					drawOrderKeys[k] = tmpKey;
					drawOrderIds[k] = tmpId;
				}
			}
		}

	}

	/**
	 * Decodes the id ranges set in buildDrawList; pickups, coins and the heart are checked for
	 * being active again because the list can hold collected coins.
	 */
	private static void renderDrawList(Graphics g) {
		// === Отрисовка в собранном порядке ===
		for (int j = 0; j < drawOrderCount; j++) {
			if (drawOrderIds[j] < 100) { // Игрок (id=0)

				drawPlayer(g);
			} else if (drawOrderIds[j] >= 100 && drawOrderIds[j] < 200) { // Враг
				drawEnemy(g, drawOrderIds[j] - 100);
			}

			else if (drawOrderIds[j] >= 200 && drawOrderIds[j] < 300) { // Бонус
				if (pickupActive[drawOrderIds[j] - 200] != 0) {
					drawPickup(g, drawOrderIds[j] - 200);
				}
			} else if (drawOrderIds[j] >= 300 && drawOrderIds[j] < 400) { // Стена
				drawWall(g, drawOrderIds[j] - 300);
			} else if (drawOrderIds[j] >= 400 && drawOrderIds[j] < 500) { // Монета

				if (coinActive[drawOrderIds[j] - 400] != 0) {
					drawCoin(g, drawOrderIds[j] - 400);
				}
			} else if (drawOrderIds[j] >= 500) { // Эффект сердца
				if (heartActive || pulseActive) {
					drawHeartPulse(g);
				}
			}
		}

	}

	/**
	 * A failed load is ignored; drawSplash catches any error from drawing whatever splashImage
	 * then holds.
	 */
	private static void loadSplashImage() {
		try {
			splashImage = Image.createImage(CMidlet.StrImageFolder + CMidlet.fImgKA);
		} catch (Exception e) {
		}

	}

	/**
	 * Drops every sprite array so the collector can reclaim them; the draw methods index these
	 * arrays, so the world must not be painted again until loadAllImages has run.
	 */
	private static void releaseImages() {
		mapTiles = null;
		barImages = null;
		bonusImages = null;
		enemyImages = null;
		tornadoImages = null;
		miscImages = null;
		heroFrames = null;

		System.gc(); // отпускаем память

	}

	private static void loadHeroImages() {
		switch (player.heroType) {
			case 0 :
				loadSquirrelImages();
				break;
			case 1 :
				loadBunImages();
				break;
			case 2 :
				loadHamImages();
				break;
		}

	}

	/**
	 * CMidlet.bLoadImage stays set for the whole load, and gameLoop waits while it is set.
	 * loadProgress grows by each group's share as that group finishes; an exception skips the
	 * remaining groups but the flag is still cleared.
	 */
	private static void loadAllImages() {
		CMidlet.bLoadImage = true;
		loadProgress = 0;
		loadStep = 0;

		// Пошаговая загрузка разных «групп» спрайтов
		try {
			// 1. Тайлы уровня
			loadMapTiles();
			loadProgress += CMidlet.LOAD_MAP_PROG;

			// 2. Стены
			loadBarImages();
			loadProgress += CMidlet.LOAD_BAR_PROG;

			// 3. Бонусы
			loadBonusImages();
			loadProgress += CMidlet.LOAD_BON_PROG;

			// 4. Враги
			loadEnemyImages();
			loadProgress += CMidlet.LOAD_ENEM_PROG;

			// 5. Герой по его текущему типу
			loadHeroImages();
			loadProgress += CMidlet.LOAD_HERO_PROG;

			// 6. Кадры телепорта
			loadTornadoImages();
			loadProgress += CMidlet.LOAD_TORN_PROG;

			// 7. Прочее
			loadMiscImages();
			loadProgress += CMidlet.LOAD_MISC_PROG;
		} catch (Exception e) {
			e.printStackTrace();
		}

		CMidlet.bLoadImage = false;

	}

	private static void loadMapTiles() {
		mapTiles = new Image[6];
		loadFlags = null;
		loadFlags = new boolean[6];
		for (int i = 0; i < 6; i++) {
			loadFlags[i] = true;
		}

		CMidlet.loadImageRes(mapTiles, 0, loadFlags, CMidlet.StrImageFolder + CMidlet.fImgMap, true);

		loadFlags = null;
	}

	/**
	 * Only wall types used by the level are flagged, so readLevelData must have filled wallType
	 * first; a type outside 0..5 would index past the 6 flags.
	 */
	private static void loadBarImages() {
		barImages = new Image[6];
		loadFlags = null;

		loadFlags = new boolean[6];
		for (int i = 0; i < 6; i++) {
			if (loadFlags[wallType[i]] == false) {
				loadFlags[wallType[i]] = true;
			}
		}

		CMidlet.loadImageRes(barImages, 0, loadFlags, CMidlet.StrImageFolder + CMidlet.fImgBar, true);

		loadFlags = null;

	}

	private static void loadBonusImages() {
		bonusImages = new Image[6];
		loadFlags = null;

		loadFlags = new boolean[6];
		for (int i = 0; i < 6; i++) {
			loadFlags[i] = true;
		}

		CMidlet.loadImageRes(bonusImages, 0, loadFlags, CMidlet.StrImageFolder + CMidlet.fImgBon, true);

		loadFlags = null;

	}

	/**
	 * Flags the four frames of each of the level's two enemy groups, so each group must be 0..3 to
	 * fit the 16 slots. Enemies only ever get a type from chooseSpawnType, which returns one of
	 * these two groups, so drawing never needs an unloaded frame.
	 */
	private static void loadEnemyImages() {
		enemyImages = new Image[4 * 4];
		loadFlags = null;

		loadFlags = new boolean[4 * 4];
		int framesPerType = 4;
		for (int i = 0; i < 2; i++) {
			int start = (enemyImageGroups[i] * framesPerType);
			for (int k = start; k < start + framesPerType; k++) {
				if (loadFlags[k] == false) {
					loadFlags[k] = true;
				}
			}
		}

		CMidlet.loadImageRes(enemyImages, 0, loadFlags, CMidlet.StrImageFolder + CMidlet.fImgEnem, true);

		loadFlags = null;

	}

	private static void loadSquirrelImages() {
		// 23 frames for this hero. The last one, 22, is the fallen frame returned by
		// getHeroFallenFrame.
		heroFrames = new Image[4 * 5 + 3];
		loadFlags = null;

		loadFlags = new boolean[4 * 5 + 3];
		for (int i = 0; i < 4 * 5 + 3; i++) {
			loadFlags[i] = true;
		}

		CMidlet.loadImageRes(heroFrames, 0, loadFlags, CMidlet.StrImageFolder + CMidlet.fImgSqrl, true);

		loadFlags = null;
	}

	private static void loadBunImages() {
		// 18 frames for hero type 1; the runs set in setHeroParams end with fallen frame 17.
		heroFrames = new Image[4 * 4 + 2];
		loadFlags = null;

		loadFlags = new boolean[4 * 4 + 2];
		for (int i = 0; i < 4 * 4 + 2; i++) {
			loadFlags[i] = true;
		}

		CMidlet.loadImageRes(heroFrames, 0, loadFlags, CMidlet.StrImageFolder + CMidlet.fImgBun, true);

		loadFlags = null;

	}

	private static void loadHamImages() {

		// 19 frames for hero type 2; the runs set in setHeroParams end with fallen frame 18.
		heroFrames = new Image[4 * 4 + 3];
		loadFlags = null;

		loadFlags = new boolean[4 * 4 + 3];
		for (int i = 0; i < 4 * 4 + 3; i++) {
			loadFlags[i] = true;
		}

		CMidlet.loadImageRes(heroFrames, 0, loadFlags, CMidlet.StrImageFolder + CMidlet.fImgHam, true);

		loadFlags = null;

	}

	private static void loadTornadoImages() {
		tornadoImages = new Image[3];
		loadFlags = null;

		loadFlags = new boolean[3];
		for (int i = 0; i < 3; i++) {
			loadFlags[i] = true;
		}

		CMidlet.loadImageRes(tornadoImages, 0, loadFlags, CMidlet.StrImageFolder + CMidlet.fImgTor, true);

		loadFlags = null;

	}

	private static void loadMiscImages() {
		// Indices used in this class: 0 life icon, 1..3 projectile, 4 and 5 heart mark, 6..8
		// particles, 9 killed enemy, 10 and 11 shadows, 12..15 decorations, with 15 also drawn as
		// the kill counter icon.
		miscImages = new Image[16];
		loadFlags = null;

		loadFlags = new boolean[16];
		for (int i = 0; i < 16; i++) {
			loadFlags[i] = true;
		}

		CMidlet.loadImageRes(miscImages, 0, loadFlags, CMidlet.StrImageFolder + CMidlet.fImgMisc, true);

		loadFlags = null;

	}

	/**
	 * Afterwards both images and level arrays are null, so initLevel and loadAllImages must run
	 * before the next update or paint.
	 */
	public static void resetGame() {
		releaseImages(); // освобождаем все спрайты
		releaseLevelArrays();
		System.gc(); // сборщик мусора
	}

	/**
	 * Only an IOException is handled here; initLevel wraps this call in a wider catch as well.
	 */
	private void loadLevelSafe(int record) {
		try {
			readLevelData(record);
		} catch (IOException e) {
			System.out.println("NOT FOUND FILE");
		}
	}

	/**
	 * Levels below 10 move on: progress is saved, levelPending with loaded cleared sends gameLoop
	 * back to its loading branch, and isRunning false ends the inner play loop. After level 10 the
	 * final screen (state 10) is shown instead.
	 */
	private void advanceLevel() {
		// переход на следующий уровень или победа
		if (levelNumber < 10) {

			gameState = 5;
			resetGame(); // сбрасываем всё
			GameCanvas.loadLevelScreenImg();
			// levelNumber changes after resetGame, so the saved lastLevel is the level about to be
			// loaded.
			levelNumber += 1; // переходим дальше
			lastLevel = levelNumber;
			GameCanvas.saveSettings(); // сохраняем прогресс
			loaded = false;
			levelReady = false;
			levelPending = true;
			skipLoad = false;
			isRunning = false;
			// The hint index for the loading screen is a random value mod 3.
			CMidlet.Menu.hintIndex = CMidlet.nextInt() % 3;
			System.gc(); // отпускаем память
			return;

		}
		gameState = 10;
		resetGame(); // сбрасываем всё
		GameCanvas.loadFinalImg();
		System.gc(); // отпускаем память

	}

	/**
	 * Reads one level record straight into the arrays, so allocateArrays must run first. Short
	 * fields are signed 16-bit and byte fields signed 8-bit, as DataInputStream returns them.
	 */
	private static void readLevelData(int levelIndex) throws IOException {
		exitIndex = -1;
		DataInputStream dis = new DataInputStream(CMidlet.Instance.getClass().getResourceAsStream(CMidlet.STR_DATA));
		// The stream is closed however the reads end.
		try {
			// Levels are numbered from 1; level 1 is read from the start of the resource.
			dis.skipBytes((levelIndex - 1) * levelRecordSize);
			player.x = dis.readShort();
			player.y = dis.readShort();
			player.heroType = dis.readByte();
			totalEnemies = dis.readByte();
			enemyImageGroups[0] = dis.readByte();
			enemyImageGroups[1] = dis.readByte();
			// Чтение карты уровня 10×14
			for (int r = 0; r < 10; r++) {
				for (int c = 0; c < 14; c++) {
					levelMap[r][c] = dis.readByte();
				}
			}

			// Загрузка стен
			for (int i = 0; i < 6; i++) {
				wallX[i] = dis.readShort();
				wallY[i] = dis.readShort();
				wallType[i] = dis.readByte();
				if (wallType[i] == 4) {
					exitIndex = i;
				}
			}

			// Загрузка монет
			for (int i = 0; i < 10; i++) {
				coinX[i] = dis.readShort();
				coinY[i] = dis.readShort();
				// Every coin starts uncollected on each load.
				coinActive[i] = 1;
			}

			// Загрузка декоративных объектов
			for (int i = 0; i < 15; i++) {
				decorX[i] = dis.readShort();
				decorY[i] = dis.readShort();
				decorType[i] = dis.readByte();
			}
		} finally {
			dis.close();
		}
	}

	/**
	 * Nulls every array allocateArrays creates, the particle arrays included.
	 */
	public static void releaseLevelArrays() {
		drawOrderKeys = null;
		drawOrderIds = null;
		levelMap = null;
		wallX = null;
		wallY = null;
		wallType = null;
		coinX = null;
		coinY = null;
		coinActive = null;
		enemyX = null;
		enemyY = null;
		enemyDirection = null;
		enemyState = null;
		enemyDeathTime = null;
		enemyType = null;
		enemyTargetPos = null;
		enemyImageGroups = null;
		pickupX = null;
		pickupY = null;
		pickupActive = null;
		pickupType = null;
		particleDX = null;
		particleDY = null;
		particleSpeed = null;
		decorX = null;
		decorY = null;
		decorType = null;
	}

	// Загрузка уровня (режим игры)
	private void initLevel() {
		// Сброс переменных перед загрузкой уровня
		resetFlags();
		// Выставляем число врагов для выбранного уровня
		setEnemyCountForLevel(levelNumber);
		// Создаём массивы в зависимости от параметров уровня
		allocateArrays();
		// initLevel keeps a fixed order: flags, enemy count, arrays sized by that count, the save,
		// the level record, player values that depend on the hero type read from it, then counters
		// and timers that write into the new arrays.
		saveReachedLevel();
		// Загружаем данные карты и всех объектов уровня из файла 'data'
		try {
			loadLevelSafe(levelNumber);

		} catch (Exception e) {
			e.printStackTrace();
		}
		// The splash is loaded with the level but shown only after the start key, timed from
		// splashStartTime.
		loadSplashImage();
		// Сброс параметров и состояния игрока
		initPlayerState();
		// Инициализация счетчиков врагов
		initCounters();
		// Сброс таймеров и бонусов
		resetTimers();

		System.gc();

	}

	/**
	 * This counts slots, not enemies: at most this many are on the field at once, and freed slots
	 * respawn until totalEnemies have appeared. A level outside 1..10 keeps the previous count.
	 */
	private static void setEnemyCountForLevel(int level) {
		switch (level) {
			case 1 :
				enemyCount = 2;
				break;
			case 2 :
				enemyCount = 2;
				break;
			case 3 :
				enemyCount = 3;
				break;
			case 4 :
				enemyCount = 3;
				break;
			case 5 :
				enemyCount = 4;
				break;
			case 6 :
				enemyCount = 4;
				break;
			case 7 :
				enemyCount = 4;
				break;
			case 8 :
				enemyCount = 5;
				break;
			case 9 :
				enemyCount = 5;
				break;
			case 10 :
				enemyCount = 5;
				break;
		}

	}

	private static void allocateArrays() {
		try {
			// One draw slot each for the player, the heart effect, every enemy, 3 pickups, 6 walls
			// and 10 coins: 26 with five enemies, the most buildDrawList can add.
			int drawSlots = 2 + enemyCount + 3 + 6 + 10;
			drawOrderKeys = new int[drawSlots];
			drawOrderIds = new int[drawSlots];
			levelMap = new int[10][14]; // 10 строк × 14 столбцов
			decorX = new int[15];
			decorY = new int[15];
			decorType = new int[15];

			wallX = new int[6];
			wallY = new int[6];
			wallType = new int[6];

			coinX = new int[10];
			coinY = new int[10];
			coinActive = new int[10];

			enemyX = new int[enemyCount];
			enemyY = new int[enemyCount];
			enemyDirection = new int[enemyCount];
			enemyState = new int[enemyCount];
			enemyDeathTime = new long[enemyCount];
			enemyType = new int[enemyCount];
			enemyTargetPos = new int[enemyCount];
			enemyImageGroups = new int[2];

			pickupX = new int[3];
			pickupY = new int[3];
			pickupActive = new int[3];
			pickupType = new int[3];

		} catch (Exception e) {
			e.printStackTrace();

		}
		// The particle arrays are created outside the try, so they exist even if an allocation
		// above threw.
		particleDX = new int[16];
		particleDY = new int[16];
		particleSpeed = new int[16];
	}

	/**
	 * Runs before the hero type is read; it resets only flags, no sizes or speeds.
	 */
	private static void resetFlags() { // сбрасываем флаги, счетчики и состояния
		showSplash = true;
		victoryPending = false;
		victorySoundPending = false;

		coinsCollected = 0;

		heartActive = false;
		pulseActive = false;
		cameraShaking = false;
		hitAnimating = false;
		projectileActive = false;
		projectilePending = false;

		itemFlyActive = false;
		heroAlive = true;

		player.hitRecovering = false; // Сброс флагов игрока
		player.stopped = true;
		player.heartHeld = false;
		player.dashing = false;
		player.stunned = false;
		player.shockwaveRequested = false;
		player.airborne = false;
		player.throwing = false;
		jumping = false;
		player.warping = false;
		resetMoveFlags();
	}

	private static void saveReachedLevel() {
		GameCanvas.saveSettings();
	}

	/**
	 * Needs heroType from readLevelData. Each level starts facing down (5), with no bonus and no
	 * charges.
	 */
	private void initPlayerState() {
		setHeroParams(player.heroType);
		player.direction = 5;
		// Начальные жизни: с 6-го уровня 4, иначе 3
		if (levelNumber < 6) {
			player.lives = 3;
		} else {
			player.lives = 4;
		}
		player.activeBonus = -1;
		player.charges = 0;
		// Стартовая скорость
		Player2.speed = (5 + coinsCollected);
		Player2.frameDuration = 70;
		cameraMaxStep = Player2.speed + 1;
	}

	/**
	 * Start indices split heroFrames into runs. Type 0: down 0–3, up 4–7, side 8–12, charged hit
	 * 13–16, action 17–21, fallen 22. Type 1: down 0–2, up 3–5, side 6–8, hit 9–12, action 13–16,
	 * fallen 17. Type 2: down 0–2, up 3–5, side 6–10 as played, hit 11–14, action 15–17, fallen
	 * 18.
	 */
	private static void setHeroParams(int heroType) {
		switch (heroType) {
			case 0 :
				heroHeight = 58;
				heroHitWidth = 30;
				heroHitHeight = 9;
				heroSpriteWidth = 21;
				heroSpriteOffsetX = 3;
				upWalkFrames = 4;
				downWalkFrames = 4;
				sideWalkFrames = 5;
				actionFrames = 5;
				sideWalkFrame = 8;
				upWalkFrame = 4;
				downWalkFrame = 0;
				chargedHitFrame = 13;
				actionFrame = 17;
				break;
			case 1 :
				heroHeight = 55;
				heroHitWidth = 33;
				heroHitHeight = 10;
				heroSpriteWidth = 25;
				heroSpriteOffsetX = 5;
				upWalkFrames = 3;
				downWalkFrames = 3;
				sideWalkFrames = 3;
				actionFrames = 4;
				sideWalkFrame = 6;
				upWalkFrame = 3;
				downWalkFrame = 0;
				chargedHitFrame = 9;
				actionFrame = 13;
				break;
			case 2 :
				heroHeight = 58;
				heroHitWidth = 30;
				heroHitHeight = 11;
				heroSpriteWidth = 18;
				heroSpriteOffsetX = 8;
				upWalkFrames = 3;
				downWalkFrames = 3;
				sideWalkFrames = 6;
				actionFrames = 3;
				sideWalkFrame = 6;
				upWalkFrame = 3;
				downWalkFrame = 0;
				chargedHitFrame = 11;
				actionFrame = 15;
				break;

		}

		currentFrame = 0; // начальный кадр
		// The warp kill box is 10 px larger on each axis, and killEnemiesNearWarp shifts
		// it 5 px up and left. Hero type 0 gets 40 × 19.
		warpBoxW = heroHitWidth + 10;
		warpBoxH = heroHitHeight + 10;

	}

	/**
	 * Every slot starts at -1, so updateEnemies spawns into it on the first tick while
	 * enemiesRemaining is positive.
	 */
	private static void initCounters() {
		enemiesRemaining = totalEnemies;
		enemiesKilled = 0;
		progressText = enemiesKilled + "/" + totalEnemies; // строка статуса "0/N"
		for (int i = 0; i < enemyCount; i++) {
			enemyDirection[i] = 5; // стартовое направление
			enemyState[i] = -1; // ещё не появился
		}

	}

	private void resetTimers() {

		heartSpawned = false;

		// Starting the pickup timer here delays the first pickup until 3 s after the level loads.
		lastPickupSpawnTime = System.currentTimeMillis();
		lastBlinkTime = System.currentTimeMillis();

		for (int i = 0; i < 3; i++) { // Сброс позиций и состояния всех бонусов
			pickupX[i] = 0;
			pickupY[i] = 0;
			pickupActive[i] = 0;
			pickupType[i] = 0;
		}

	}

	/**
	 * Shows the logo and then never returns, since gameLoop loops forever.
	 */
	public final void run() {
		CMidlet.Menu.showLogo();

		gameLoop(); // запуск главного цикла обновлений

	}

	/**
	 * Each outer pass handles, in turn, a pending level load, the play loop while isRunning, and
	 * menu repaints while IfMenuOn. Ticks are paced by the 50 ms rule below, yielding between
	 * checks instead of sleeping.
	 */
	private void gameLoop() {
		frameCounter = 0;
		lastFpsTime = System.currentTimeMillis();
		while (true) {
			Thread.yield();

			if (levelPending) {
				// Шаги загрузки уровня
				Thread.yield();
				// loaded makes the load run once per pending level, and the load waits while an
				// image load is already in progress.
				if (loaded == false && CMidlet.bLoadImage == false) {
					initLevel();
					if (!skipLoad) {
						loadAllImages();
					}
					centerCamera();
					levelReady = true;
					repaintScreen(); // отрисовка экрана загрузки
					loaded = true;
				}
				// The loading screen stays until the load has finished and levelReady is set.
				if (CMidlet.bLoadImage || !levelReady) {
					continue;
				}
				// ждем нажатия, чтобы перейти к игровому режиму
				if (!skipLoad) {
					// handleInput sets actionPressed only on a fresh press of key bit 2048. With
					// skipLoad set, play starts without waiting for that press.
					handleInput();
				} else {
					actionPressed = true;
				}

				if (!actionPressed) {
					continue;
				}
				// actionPressed is cleared here so that the key press that starts the level does
				// not also fire the hero's action on the first tick.
				skipLoad = false;
				levelReady = false;
				actionPressed = false;
				gameState = 1;
				isRunning = true;
				levelPending = false;
				idleStartTime = 0;
				lastSyncTime = System.currentTimeMillis();
				splashStartTime = System.currentTimeMillis();
				CMidlet.StopMusic();

				// Menu and background images are dropped before play so their memory is free for
				// the level sprites.
				GameCanvas.bg_img = null;
				GameCanvas.panelTop_img = null;
				GameCanvas.panelMiddle_img = null;
				GameCanvas.panelBottom_img = null;

				System.gc(); // отпускаем память
			}

			// Игровой режим

			frameStartTime = System.currentTimeMillis();
			while (isRunning == true) {
				nowMs = System.currentTimeMillis();
				// Once a second the tick counter and its window restart and the collector runs.
				if (nowMs - lastFpsTime > 1000) {
					frameCounter = 0;
					lastFpsTime = nowMs;
					System.gc();
				}

				Thread.yield();
				// At most one tick per 50 ms since the window began, about 20 per second. At 120
				// ms with two ticks done, 100 < 120, so the third runs; the fourth waits until
				// past 150 ms.
				if (frameCounter * 50 < nowMs - lastFpsTime) {
					frameCounter++;
					frameTicks++;

					if (gameState == 1) {
						try {
							updateGame();

						} catch (Exception e) {
							e.printStackTrace();
						}

					} else if (gameState == 10) {
						// Scrolls finalScroll by one per tick until it reaches 220, which takes
						// about 11 s at 20 ticks per second.
						if ((230 - GameCanvas.finalScroll) > 10) {
							GameCanvas.finalScroll++;
							repaintScreen();
						}
						handleInput();
						if (actionPressed) {

							lastLevel = 1;

							GameCanvas.saveSettings();
							GameCanvas.finalScroll = 0;
							GameCanvas.press_img = null;
							GameCanvas.darken_img = null;

							CMidlet.Menu.showMainMenu();

							GameCanvas.IfMenuOn = true;
							isRunning = false; // завершить игровой цикл
							System.gc(); // отпускаем память
						}
					} else if (gameState == 11) {
						showGameOver();
					}
				}
				// playTimeMs grows by the time since the previous pass, except while the clock
				// reads earlier than lastSyncTime.
				if (isTimeRewound() == false) {
					// Обновляем общее время игры
					playTimeMs = playTimeMs + (System.currentTimeMillis() - frameStartTime);
				}
				frameStartTime = System.currentTimeMillis();
				// If the menu object reports that it is not shown, play pauses through pauseGame,
				// which ends this loop.
				if (CMidlet.Menu.isShown() == false) {
					pauseGame();
				}

			}

			// While a menu is on, only repaints run, at the same 20-per-second pacing.
			if (GameCanvas.IfMenuOn == true) {

				nowMs = System.currentTimeMillis();
				if (nowMs - lastFpsTime > 1000) {
					frameCounter = 0;
					lastFpsTime = nowMs;
					System.gc();
				}
				Thread.yield();
				if (frameCounter * 50 < nowMs - lastFpsTime) {
					frameCounter++;
					nowMs = System.currentTimeMillis();

					repaintScreen();
				}
			}

		}
	}

	/**
	 * When the clock is behind lastSyncTime, input and movement are skipped, but the screen still
	 * repaints and the level-end checks still run.
	 */
	private void updateGame() {
		if (isTimeRewound() == false) {
			handleInput();
			lastUpdateTime = System.currentTimeMillis();
			updateEntities();

		}
		repaintScreen();
		checkLevelEnd();

	}

	private void checkLevelEnd() {
		// Проверка: жив ли игрок
		if (heroAlive == false) {
			// After death the overlay starts at 1.5 s and game over (state 11) follows at 3 s,
			// both timed from deathTime.
			if (showDeathOverlay) {
				if ((System.currentTimeMillis() - deathTime) > 3000) {
					// Переход на экран game over
					gameState = 11;
					showDeathOverlay = false;
				}
			} else { // После гибели игрока через 1.5 с — затемнение
				if ((System.currentTimeMillis() - deathTime) > 1500) {
					showDeathOverlay = true;
				}
			}

		} else {

			// Проигрыш: если жизней нет — game over
			if (player.lives < 1) {
				// Losing the last life starts the death timers; the move flags are cleared so the
				// hero stops where it fell.
				heroAlive = false;
				resetMoveFlags();
				deathTime = System.currentTimeMillis();
				showDeathOverlay = false;
				return;

			}

			// Победа: все враги уничтожены?
			if (enemiesKilled >= totalEnemies) {
				// victoryPending keeps victoryTime from being reset on later ticks, so the sound
				// follows 1 s and advanceLevel 5 s after the last kill.
				if (!victoryPending) {
					victoryPending = true;
					victorySoundPending = true;
					victoryTime = System.currentTimeMillis();
				}

				// Звук победы спустя 1 сек
				if (victorySoundPending) {
					if ((System.currentTimeMillis() - victoryTime) > 1000) {
						victorySoundPending = false;
						CMidlet.PlaySound(2);
					}
				}

				// Переход на следующий уровень спустя 5 сек
				if (victoryPending) {
					if ((System.currentTimeMillis() - victoryTime) > 5000) {
						advanceLevel(); // переход или победный экран
					}
				}

			}

		}

	}

	/**
	 * True while the system clock reads earlier than lastSyncTime, which is set when play starts.
	 */
	private static boolean isTimeRewound() {
		// Системное время ушло назад
		if ((System.currentTimeMillis() - lastSyncTime) < 0L) {
			return true;
		}
		return false;
	}

	/**
	 * Ends the play loop and hands control to the lose menu; gameLoop's menu branch then keeps
	 * repainting.
	 */
	private static void showGameOver() {
		isRunning = false;
		GameCanvas.darkened = true;
		GameCanvas.darken_img = null;
		GameCanvas.panelRows = 2;
		CMidlet.Menu.showLoseMenu();
		GameCanvas.IfMenuOn = true;
	}

	/**
	 * Called from the play loop and by the pause key; it keeps the current state in previousState,
	 * sets 100 and turns on the resume menu, and isRunning false stops the play loop.
	 */
	public final void pauseGame() {
		previousState = gameState;
		gameState = 100;
		GameCanvas.panelRows = 2;
		CMidlet.Menu.showResumeMenu();
		GameCanvas.darkened = false;
		GameCanvas.IfMenuOn = true;
		isRunning = false;
		System.gc(); // отпускаем память
		CMidlet.ReplayMusic();

	}

	/**
	 * A rising edge: the bit is set in keyMask but was clear in lastKey. With lastKey 0 and
	 * keyMask 2048, mask 2048 returns true; on the next call, after lastKey has been copied, it
	 * returns false while the key is held.
	 */
	private static boolean isKeyJustPressed(int mask) {
		if ((GameCanvas.lastKey & mask) == 0 && (GameCanvas.keyMask & mask) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * A move or action flag is set on a fresh press and cleared only when its key bit is released,
	 * so holding a key keeps it set. Every exit copies keyMask into lastKey so the next call sees
	 * edges correctly.
	 */
	private void handleInput() {
		// Финальный экран — выход по нажатию
		if (gameState == 10) {
			if (isKeyJustPressed(2048)) {
				actionPressed = true;
			} else {
				if ((GameCanvas.keyMask & 0x800) == 0) {
					actionPressed = false;
				}
			}
		}

		// Экран перед уровнем
		if (gameState == 5) {
			if (isKeyJustPressed(2048)) {
				actionPressed = true;
			} else {
				if ((GameCanvas.keyMask & 0x800) == 0) {
					actionPressed = false;
				}
			}
		}

		// Игровой режим
		if (gameState == 1) {
			// Если герой не занят действием
			if (player.dashing == false && player.stunned == false && hitAnimating == false && player.warping == false
					&& jumping == false && player.throwing == false && heroAlive) {
				// вниз
				if (isKeyJustPressed(32)) {
					// While the hero is dashing, stunned, hitting, warping, jumping or throwing,
					// or is dead, these flags are left as they are. A dash or jump relies on this
					// to keep the flag set by moveInFacingDirection.
					moveDown = true;
				} else {
					if ((GameCanvas.keyMask & 0x20) == 0) {
						moveDown = false;
					}
				}
				// вверх
				if (isKeyJustPressed(2)) {
					moveUp = true;
				} else {
					if ((GameCanvas.keyMask & 2) == 0) {
						moveUp = false;
					}
				}
				// влево
				if (isKeyJustPressed(128)) {
					moveLeft = true;
				} else {
					if ((GameCanvas.keyMask & 0x80) == 0) {
						moveLeft = false;
					}
				}
				// вправо
				if (isKeyJustPressed(8)) {
					moveRight = true;
				} else {
					if ((GameCanvas.keyMask & 8) == 0) {
						moveRight = false;
					}
				}

				if (isKeyJustPressed(2048)) {
					actionPressed = true;
				} else {
					if ((GameCanvas.keyMask & 0x800) == 0) {
						actionPressed = false;
					}
				}

			}

		}
		if (gameState == 11) {
			if ((System.currentTimeMillis() - idleStartTime) > 5000) {
				if (isKeyJustPressed(2048)) {
					victoryPending = true;
				}
			}

		}

		// The pause key is checked in every state; lastKey is copied before pausing so the same
		// press is not seen again after resuming.
		if (isKeyJustPressed(8192)) {
			// Сохраняем состояние клавиш для следующего прохода
			GameCanvas.lastKey = GameCanvas.keyMask;
			pauseGame();
			return;
		}
		if (isKeyJustPressed(256)) {
			GameCanvas.lastKey = GameCanvas.keyMask;
			return;
		}
		// Сохраняем состояние клавиш для следующего прохода
		GameCanvas.lastKey = GameCanvas.keyMask;

	}

	/**
	 * Order within a tick: camera shake, heart fuse, projectile flight, then hero, enemies and
	 * pickup spawns. The hero moves first, so enemies chase and touch-test against this tick's
	 * hero position.
	 */
	private void updateEntities() {
		if (cameraShaking == true) {
			shakeCamera(shakeStep); // тряска камеры
		}

		if (heartActive == true) {
			updateHeart();
		}

		if (projectileActive == true) {
			updateProjectile(); // полёт снаряда
		}

		updatePlayer();
		updateEnemies();
		spawnPickups();
	}

	private void updateEnemies() {
		// Состояния врага:
		// -1: ожидает появления
		// 0: убит
		// 10: активен
		// 11..14: обходит стену
		// 100: атакует игрока

		// Пробуждение врагов (раз в 2.5 сек)
		if ((System.currentTimeMillis() - lastWakeTime) > 2500) {
			wakeEnemies();
		}

		// Each slot cycles -1 → 10 on spawn, 10 ↔ 11..14 for detours, 10 → 100 → 10 for an attack,
		// and to 0 when killed; spawning stops once enemiesRemaining reaches 0.
		for (int i = 0; i < enemyCount; i++) {

			if (enemyState[i] == -1) {
				if (enemiesRemaining > 0) {
					spawnEnemy(i);
				}

			} else if (enemyState[i] == 0) {
				// убитый враг освобождает слот через 2 сек
				if ((System.currentTimeMillis() - enemyDeathTime[i]) > 2000) {
					enemyState[i] = -1;
				}

			} else if (enemyState[i] > 10 && enemyState[i] <= 14) {
				updateEnemyDetour(i);
			} else {

				if (enemyState[i] == 10) {
					if (isEnemyTouchingPlayer(i) == false) {
						chaseEnemy(i);
						continue;
					}
					// A touching enemy attacks only while the player has lives and is not
					// airborne, dashing, warping or doing a charged hit. State 100 deals the
					// damage on the next update. Otherwise the enemy stays where it is this tick.
					if (player.lives > 0 && player.airborne == false && player.dashing == false
							&& player.warping == false && hitAnimating == false) {
						enemyState[i] = 100; // атака игрока
						continue;
					}
				}
				// An enemy set to 100 on an earlier tick deals its hit now; attackPlayer returns
				// it to 10 whether or not the hit lands.
				if (enemyState[i] == 100) {
					attackPlayer(i);
				}
			}
		}
	}

	/**
	 * Moves one step toward the player: straight along an axis when the other offset is within one
	 * step, otherwise diagonally with the larger share on the farther axis.
	 */
	private void chaseEnemy(int i) {
		// Преследование игрока
		int step = getEnemyStep(enemyType[i]);
		int dxPlayer = player.x - enemyX[i];
		int dyPlayer = player.y - enemyY[i];

		// Одно из смещений мало — идти строго по вертикали/горизонтали
		if (dxPlayer < step && dxPlayer > -step) {
			if (dyPlayer > 0) { // вниз
				stepEnemy(0, step, i);
				return;
			}
			stepEnemy(0, -step, i); // вверх
			return;
		}
		if (dyPlayer < step && dyPlayer > -step) {
			if (dxPlayer > 0) { // вправо
				stepEnemy(step, 0, i);
				return;
			}
			stepEnemy(-step, 0, i); // влево
			return;
		}
		// Иначе — движение по диагонали
		int diff = dxPlayer / dyPlayer;
		int tox;
		int toy;

		if (dxPlayer > 0) { // вправо
			if (dyPlayer > 0) { // вниз
				if (diff < 1) {
					toy = step * 9 / 10;
					tox = step / 2;
				} else if (diff == 1) {
					toy = tox = step * 7 / 10;
				} else {
					tox = step * 9 / 10;
					toy = step / 2;
				}
			} else { // вверх
				int upY;
				if (diff > -1) {
					upY = step * 9 / 10;
					tox = step / 2;
				} else if (diff == -1) {
					upY = tox = step * 7 / 10;
				} else {
					tox = step * 9 / 10;
					upY = step / 2;
				}
				toy = -upY;
			}

		} else { // влево
			int leftX;
			if (dyPlayer > 0) { // вниз
				if (diff > -1) {
					toy = step * 9 / 10;
					leftX = step / 2;
				} else if (diff == -1) {
					toy = leftX = step * 7 / 10;
				} else {
					leftX = step * 9 / 10;
					toy = step / 2;
				}
			} else { // вверх
				int upY;
				if (diff < 1) {
					upY = step * 9 / 10;
					leftX = step / 2;
				} else if (diff == 1) {
					upY = leftX = step * 7 / 10;
				} else {
					leftX = step * 9 / 10;
					upY = step / 2;
				}
				toy = -upY;
			}
			tox = -leftX;
		}
		stepEnemy(tox, toy, i);

	}

	/**
	 * Moves Y then X, undoing each axis on its own if it makes the enemy overlap a living enemy.
	 * Wall contact undoes the whole move and may switch the enemy into a detour state (11 left, 12
	 * right, 13 down, 14 up) with a target past the wall's edge.
	 */
	private void stepEnemy(int dx, int dy, int i) {
		int blockedY = 0;
		int blockedX = 0;
		boolean fartherInX = isPlayerFartherInX(i);
		int oldx = enemyX[i];
		int oldy = enemyY[i];
		int step = getEnemyStep(enemyType[i]);
		int hh = getHitHeight(0, enemyType[i]);
		int imgH = getImageHeight(0, enemyType[i]);
		int imgW = getImageWidth(0, enemyType[i]);
		int ww = getHitWidth(0, enemyType[i]);
		enemyY[i] += dy;
		// Y is the bottom of the box and stays between the image height and 439; X stays between 0
		// and 616 minus the image width.
		if (enemyY[i] > 440) {
			enemyY[i] = 439;
		}
		if (enemyY[i] < imgH) {
			enemyY[i] = imgH;
		}

		// Проверка столкновений с другими врагами по Y
		for (int k = 0; k < enemyCount; k++) {
			if (k != i && enemyState[k] != 0 && enemyState[k] != -1 && enemiesCollide(i, k)) {
				enemyY[i] = oldy;
				break;
			}
		}

		enemyX[i] += dx;

		if (enemyX[i] > 616 - imgW) {
			enemyX[i] = 616 - imgW;
		}

		if (enemyX[i] < 0) {
			enemyX[i] = 0;
		}

		// Проверка столкновений с другими врагами по X
		for (int k = 0; k < enemyCount; k++) {
			if (k != i && enemyState[k] != 0 && enemyState[k] != -1 && enemiesCollide(i, k)) {
				enemyX[i] = oldx;
				break;
			}
		}

		// Проверка столкновений со стенами: откат и выбор пути обхода
		for (int k = 0; k < 6; k++) {
			int h = getHitHeight(2, wallType[k]);
			int w = getHitWidth(2, wallType[k]);

			if (rectsOverlap(enemyX[i], enemyY[i] - hh, ww, hh, wallX[k], wallY[k] - h, w, h)) {
				// blockedY means the vertical part of the move alone (old X) still overlaps, so the
				// Y step is blocked. blockedX means the horizontal part alone (old Y) overlaps, so
				// the X step is blocked. The whole move is then undone.
				if (rectsOverlap(oldx, enemyY[i] - hh, ww, hh, wallX[k], wallY[k] - h, w, h)) {
					blockedY = 1; // мешает движение по Y
				}
				if (rectsOverlap(enemyX[i], oldy - hh, ww, hh, wallX[k], wallY[k] - h, w, h)) {
					blockedX = 1; // мешает движение по X
				}
				enemyX[i] = oldx;
				enemyY[i] = oldy;

				if (blockedY != 0 && blockedX == 0) {
					if (dx == 0) {
						// Moving straight up or down into a wall, the enemy goes round on the side
						// nearer its current position.
						if (CMidlet.abs(wallX[k] - (enemyX[i] + ww)) < CMidlet.abs(wallX[k] + w - enemyX[i])) {
							// Targets clear the wall by step + 3 px. For a type 0 wall (43 px
							// wide) at x 200 and an enemy 42 px wide with step 4, the left target
							// is 200 − 42 − 7 = 151 and the right one 200 + 43 + 7 = 250.
							enemyTargetPos[i] = wallX[k] - ww - (step + 3);
							enemyState[i] = 11; // обход влево
						} else {
							enemyTargetPos[i] = wallX[k] + w + (step + 3);
							enemyState[i] = 12; // обход вправо
						}
					} else if (dx > 0) {
						enemyTargetPos[i] = wallX[k] + w + (step + 3);
						enemyState[i] = 12; // обход вправо
					} else {
						enemyTargetPos[i] = wallX[k] - ww - (step + 3);
						enemyState[i] = 11; // обход влево
					}
				} else {
					if (blockedY == 0 && blockedX != 0) {
						// With only X blocked, an upward move detours up and a downward move
						// detours down. A purely sideways move detours down only when the enemy's
						// top is nearer the wall's bottom edge than its bottom is to the wall's
						// top; otherwise no detour is set.
						if (dy == 0) {
							if (CMidlet.abs(wallY[k] - (enemyY[i] - hh)) >= CMidlet.abs(wallY[k] - h - enemyY[i])) {
								continue;
							}
						} else if (dy <= 0) {
							enemyTargetPos[i] = wallY[k] - h - (step + 3);
							enemyState[i] = 14; // обход вверх
							continue;
						}
					} else {
						// When both parts are blocked, only the move is undone. When neither is
						// blocked (only the diagonal overlaps), fartherInX decides: when the player
						// is farther off in X than in Y, a sideways detour is chosen over a
						// vertical one.
						if (blockedY != 0 || blockedX != 0) {
							continue;
						}
						if (dx < 0 && dy < 0) {
							if (fartherInX) {
								enemyTargetPos[i] = wallX[k] - ww - (step + 3);
								enemyState[i] = 11; // обход влево
								continue;
							}
							enemyTargetPos[i] = wallY[k] - h - (step + 3);
							enemyState[i] = 14; // обход вверх
							continue;
						}
						if (dx > 0 && dy < 0) {
							if (fartherInX) {
								enemyTargetPos[i] = wallX[k] + w + (step + 3);
								enemyState[i] = 12; // обход вправо
								continue;
							}
							enemyTargetPos[i] = wallY[k] - h - (step + 3);
							enemyState[i] = 14; // обход вверх
							continue;
						}
						if (dx < 0 && dy > 0) {
							if (fartherInX) {
								enemyTargetPos[i] = wallX[k] - ww - (step + 3);
								enemyState[i] = 11; // обход влево
								continue;
							}
							enemyTargetPos[i] = wallY[k] + hh + (step + 3);
							enemyState[i] = 13; // обход вниз
							continue;
						}
						if (dx <= 0 || dy <= 0) {
							continue;
						}
						if (fartherInX) {
							enemyTargetPos[i] = wallX[k] + w + (step + 3);
							enemyState[i] = 12; // обход вправо
							continue;
						}
					}
					// Reached for the down detours chosen above and for a down-right move when the
					// player is not farther off in X.
					enemyTargetPos[i] = wallY[k] + hh + (step + 3);
					enemyState[i] = 13; // обход вниз
				}
			}
		}

		// The direction code comes from the requested move, even when walls or other enemies undid
		// it.
		enemyDirection[i] = getMoveDirectionCode(dx, dy);
	}

	/**
	 * The hit needs the enemy still touching. It starts hitRecovering, which updatePlayer clears 3
	 * s after damageTime, so enemies can take at most one life per 3 s.
	 */
	private void attackPlayer(int i) {
		// Враг бьёт игрока, если тот не восстанавливается после удара
		if (isEnemyTouchingPlayer(i) == true && player.lives > 0 && player.hitRecovering != true) {
			player.lives = player.lives - 1;
			damageTime = System.currentTimeMillis();
			player.hitRecovering = true;
		}

		enemyState[i] = 10;

	}

	/**
	 * Retries random positions until one is off screen, clear of every wall and clear of living
	 * enemies, with no retry limit. The type is chosen once, before the first try.
	 */
	private void spawnEnemy(int i) {
		// Спавн врага на случайную позицию вне экрана,
		// не на стене и не на другом враге

		boolean placed = false;
		int type = chooseSpawnType();
		int ww = getImageWidth(0, type);
		int hh = getImageHeight(0, type);

		while (placed == false) {

			boolean occupied = false; // место занято
			int x = CMidlet.nextInt() % (616 - ww);
			int y = CMidlet.nextInt() % (440 - hh) + hh;

			if (!rectsOverlap(x, y - hh, ww, hh, cameraX, cameraY, CMidlet.SCREEN_W, CMidlet.SCREEN_H)) {
				for (int k = 0; k < 6; k++) {
					int w = getHitWidth(0, type);
					int h = getHitHeight(0, type);
					int mw = getHitWidth(2, wallType[k]);
					int mh = getHitHeight(2, wallType[k]);
					// Если пересекается со стеной — блок
					if (rectsOverlap(x, y - h, w, h, wallX[k], wallY[k] - mh, mw, mh)) {
						occupied = true;
						break;
					}
				}

				// Если не пересекается со стеной — проверяем других врагов
				if (occupied == false) {
					for (int k = 0; k < enemyCount; k++) {
						if (i != k && enemyState[k] != 0 && enemyState[k] != -1) {
							int w = getHitWidth(0, type);
							int h = getHitHeight(0, type);
							int mw = getHitWidth(0, enemyType[k]);
							int mh = getHitHeight(0, enemyType[k]);
							// Both boxes are grown by 1 px, so a spot where the boxes would only
							// share an edge also counts as occupied.
							if (rectsOverlap(x, y - h, w + 1, h + 1, enemyX[k], enemyY[k] - mh, mw + 1, mh + 1)) {
								occupied = true;
								break;
							}
						}
					}
					// Если нет пересечений — разместить врага
					if (occupied == false) {
						initEnemy(i, x, y, type);
						placed = true;
					}
				}
			}

		}
	}

	/**
	 * Levels outside 1..10 keep chance 0.
	 */
	private static int chooseSpawnType() {
		// Вероятность (в процентах) выбора первого типа врага на уровне
		int chance = 0;
		switch (levelNumber) {
			case 1 :
				chance = 70;
				break;
			case 2 :
				chance = 60;
				break;
			case 3 :
				chance = 70;
				break;
			case 4 :
				chance = 60;
				break;
			case 5 :
				chance = 70;
				break;
			case 6 :
				chance = 60;
				break;
			case 7 :
				chance = 70;
				break;
			case 8 :
				chance = 70;
				break;
			case 9 :
				chance = 50;
				break;
			case 10 :
				chance = 60;
				break;

		}
		// The test uses <=, so with chance 70 the rolls 0 to 70 pick the first group.
		if ((CMidlet.nextInt() % 100) <= chance) {
			return enemyImageGroups[0];
		}
		return enemyImageGroups[1];

	}

	/**
	 * The starting direction is nextInt() % 8 and only sets the frames until the enemy first
	 * moves; each spawn counts down enemiesRemaining.
	 */
	private static void initEnemy(int i, int x, int y, int type) {
		enemyX[i] = x;
		enemyY[i] = y;
		enemyDirection[i] = (CMidlet.nextInt() % 8);
		enemyState[i] = 10;
		enemyType[i] = type;

		enemiesRemaining = enemiesRemaining - 1;
	}

	/**
	 * A detour slides along one axis, without wall checks, until the enemy passes enemyTargetPos,
	 * then chasing resumes; wakeEnemies also ends detours every 2.5 s.
	 */
	private void updateEnemyDetour(int i) {
		// Обход стены: двигаемся до целевой координаты, затем снова преследуем

		int step = getEnemyStep(enemyType[i]);
		if (enemyState[i] == 11) { // влево
			slideEnemy(-step, 0, i);
			if (enemyX[i] < enemyTargetPos[i]) {
				enemyState[i] = 10;
			}

		} else if (enemyState[i] == 12) { // вправо

			slideEnemy(step, 0, i);
			if (enemyX[i] > enemyTargetPos[i]) {
				enemyState[i] = 10;
			}

		} else if (enemyState[i] == 14) { // вверх

			slideEnemy(0, -step, i);
			if (enemyY[i] < enemyTargetPos[i]) {
				enemyState[i] = 10;
			}

		} else if (enemyState[i] == 13) { // вниз

			slideEnemy(0, step, i);
			if (enemyY[i] > enemyTargetPos[i]) {
				enemyState[i] = 10;
			}

		}

	}

	/**
	 * Like stepEnemy but without wall tests or detour choice; the top clamp sets Y to h + 1
	 * instead of h, and the direction code comes from the actual displacement.
	 */
	private void slideEnemy(int dx, int dy, int i) {
		int h = getImageHeight(0, enemyType[i]);
		int w = getImageWidth(0, enemyType[i]);
		// Сохраняем старые координаты
		int oldx = enemyX[i];
		int oldy = enemyY[i];

		enemyY[i] += dy;
		if (enemyY[i] > 440) {
			enemyY[i] = 439;
		}
		if (enemyY[i] < h) {
			enemyY[i] = h + 1;
		}

		// Проверяем коллизии с врагами по вертикали
		for (int k = 0; k < enemyCount; k++) {
			if (k != i && enemyState[k] != 0 && enemyState[k] != -1 && enemiesCollide(i, k)) {
				enemyY[i] = oldy;
				break;
			}
		}

		enemyX[i] += dx;
		if (enemyX[i] > 616 - w) {
			enemyX[i] = 616 - w;
		}
		if (enemyX[i] < 0) {
			enemyX[i] = 0;
		}

		// Проверяем коллизии с врагами по горизонтали
		for (int k = 0; k < enemyCount; k++) {
			if (k != i && enemyState[k] != 0 && enemyState[k] != -1 && enemiesCollide(i, k)) {
				enemyX[i] = oldx;
				break;
			}
		}

		enemyDirection[i] = getMoveDirectionCode(enemyX[i] - oldx, enemyY[i] - oldy);
	}

	/**
	 * Returns every living enemy that is not attacking, states 10..14, to state 10, which cuts
	 * short any detour in progress.
	 */
	private static void wakeEnemies() { // возвращаем врагов к преследованию

		for (int i = 0; i < enemyCount; i++) {
			if (enemyState[i] != 100 && enemyState[i] != 0 && enemyState[i] != -1) {
				enemyState[i] = 10;
			}
		}
		lastWakeTime = System.currentTimeMillis();
	}

	/**
	 * Pixels per tick by enemy type; an unknown type gets 0.
	 */
	private static int getEnemyStep(int i) {
		if (i == 0) {
			return 4;
		}
		if (i == 1) {
			return 4;
		}
		if (i == 2) {
			return 6;
		}
		if (i == 3) {
			return 5;
		}
		return 0;

	}

	/**
	 * Adds 3 for right, 1 left, 5 down, 11 up, giving 1, 3, 5, 11 for straight moves, 6 down-left,
	 * 8 down-right, 12 up-left, 14 up-right and 0 for no move; drawEnemy picks frames by these
	 * codes.
	 */
	private static int getMoveDirectionCode(int dx, int dy) {
		int ret = 0;
		if (dx > 0) {
			ret = ret + 3;
		}
		if (dx < 0) {
			ret = ret + 1;
		}
		if (dy > 0) {
			ret = ret + 5;
		}
		if (dy < 0) {
			ret = ret + 11;
		}

		return ret;
	}

	/**
	 * Used when a diagonal move hits a wall; a tie counts as not farther in X.
	 */
	private static boolean isPlayerFartherInX(int i) {
		int xx = CMidlet.abs(player.x - enemyX[i]);
		int yy = CMidlet.abs(player.y - enemyY[i]);
		if (xx > yy) {
			return true;
		}
		return false;
	}

	/**
	 * The slot returns to -1 two seconds after enemyDeathTime; callers check that the enemy is
	 * alive first, so a kill is not counted twice.
	 */
	private static void killEnemy(int i) {
		enemyState[i] = 0;
		enemyDeathTime[i] = System.currentTimeMillis();
		enemiesKilled = enemiesKilled + 1;
		progressText = enemiesKilled + "/" + totalEnemies;
	}

	/**
	 * The hero box is heroSpriteWidth wide and heroHitHeight tall above player.y, so only the
	 * lower band of the sprite counts.
	 */
	private static boolean isEnemyTouchingPlayer(int i) {
		int h = getHitHeight(0, enemyType[i]);
		int w = getHitWidth(0, enemyType[i]);
		if (rectsOverlap(player.x, player.y - heroHitHeight, heroSpriteWidth, heroHitHeight, enemyX[i], enemyY[i] - h, w, h)) {
			return true;
		}
		return false;
	}

	private static boolean isHeroHittingWall(int i) {
		int h = getHitHeight(2, wallType[i]);
		int w = getHitWidth(2, wallType[i]);
		if (rectsOverlap(player.x, player.y - heroHitHeight, heroSpriteWidth, heroHitHeight, wallX[i], wallY[i] - h, w, h)) {
			return true;
		}
		return false;
	}

	/**
	 * Pickups and coins test a hero box twice heroHitHeight tall, so they are reached more easily
	 * than an enemy touch.
	 */
	private static boolean isPickupTouchingPlayer(int i) {
		int h = getImageHeight(1, pickupType[i]);
		int w = getImageWidth(1, pickupType[i]);
		if (rectsOverlap(player.x, player.y - heroHitHeight * 2, heroSpriteWidth, heroHitHeight * 2, pickupX[i], pickupY[i] - h, w, h)) {
			return true;
		}
		return false;
	}

	private static boolean isCoinTouchingPlayer(int i) {
		if (rectsOverlap(player.x, player.y - heroHitHeight * 2, heroSpriteWidth, heroHitHeight * 2, coinX[i], coinY[i] - 22, 21, 22)) {
			return true;
		}
		return false;

	}

	/**
	 * Compares the hit boxes of both enemies, each bottom-anchored at its (x, y).
	 */
	private static boolean enemiesCollide(int i, int k) {
		int h = getHitHeight(0, enemyType[i]);
		int w = getHitWidth(0, enemyType[i]);
		int mh = getHitHeight(0, enemyType[k]);
		int mw = getHitWidth(0, enemyType[k]);
		if (rectsOverlap(enemyX[i], enemyY[i] - h, w, h, enemyX[k], enemyY[k] - mh, mw, mh)) {
			return true;
		}
		return false;
	}

	/**
	 * Strict overlap: boxes that only share an edge do not count. A 10 px wide box at x 0 against
	 * one at x 10 fails 10 − 0 < 10 and returns false; at x 9 it returns true.
	 */
	private static boolean rectsOverlap(int firstX, int firstY, int firstW, int firstH, int secondX, int secondY, int secondW, int secondH) {
		boolean forX = false;
		boolean forY = false;
		if (secondX + secondW > firstX && secondX - firstX < firstW) {
			forX = true;
		}
		if (secondY + secondH > firstY && secondY - firstY < firstH) {
			forY = true;
		}
		if (forX && forY) {
			return true;
		}
		return false;
	}

	/**
	 * Moves 17 px per tick with the range checked before the move: distances 0, 17, 34, 51, 68 and
	 * 85 pass and the check at 102 clears projectileActive. One projectile kills only the first
	 * enemy it overlaps in slot order; afterwards it is no longer drawn or wall-tested but stays
	 * active until its range runs out, which blocks a new throw.
	 */
	private static void updateProjectile() {
		// Снаряд летит не дальше 100 пикселей
		if (projectileDistance < 100) {

			if (projectilePending == true) {
				// попадание во врага
				for (int i = 0; i < enemyCount; i++) {
					if (enemyState[i] != 0 && enemyState[i] != -1) {
						int w = getHitWidth(0, enemyType[i]);
						int h = getImageHeight(0, enemyType[i]);
						if (rectsOverlap(projectileX, projectileY, miscImages[1].getWidth(), miscImages[1].getHeight(), enemyX[i], enemyY[i] - h, w, h)) {
							killEnemy(i);
							projectilePending = false;
							break;
						}
					}
				}

				// попадание в стену
				for (int i = 0; i < 6; i++) {
					int w = getHitWidth(2, wallType[i]);
					int h = getHitHeight(2, wallType[i]);
					if (rectsOverlap(projectileX, projectileY, miscImages[1].getWidth(), miscImages[1].getHeight(), wallX[i], wallY[i] - h, w, h)) {
						projectileActive = false;
						break;
					}
				}
			}

		} else {
			projectileActive = false;
		}

		// Перемещаем снаряд
		projectileX = projectileX + projectileDX;
		projectileY = projectileY + projectileDY;
		// For the four directions one of projectileDX and projectileDY is 0, so this adds the
		// length of the step.
		projectileDistance = projectileDistance + CMidlet.abs(projectileDX + projectileDY);
	}

	/**
	 * One step per tick, each moving the camera and advancing shakeStep. Both sequences sum to
	 * zero on each axis (weak X: −4+4+3−3−2+1+1), so the camera ends where it began; updatePlayer
	 * skips camera following while cameraShaking is set.
	 */
	private static void shakeCamera(int step) {
		switch (step) {
			case 0 :
				cameraX -= 4;
				shakeStep++;
				break;
			case 1 :
				cameraX += 4;
				cameraY -= 4;
				shakeStep++;
				break;
			case 2 :
				cameraX += 3;
				cameraY += 4;
				shakeStep++;
				break;
			case 3 :
				cameraX -= 3;
				cameraY += 3;
				shakeStep++;
				break;
			case 4 :
				cameraX -= 2;
				cameraY -= 3;
				shakeStep++;
				break;
			case 5 :
				cameraX++;
				cameraY--;
				shakeStep++;
				break;
			case 6 :
				cameraX++;
				cameraY++;
				cameraShaking = false;
				break;
		}

		// Сильная тряска
		switch (step) {
			case 7 :
				cameraX -= 8;
				shakeStep++;

				break;
			case 8 :
				cameraX += 8;
				cameraY -= 8;
				shakeStep++;
				break;
			case 9 :
				cameraX += 6;
				cameraY += 8;
				shakeStep++;

				break;
			case 10 :
				cameraX -= 6;
				cameraY += 6;
				shakeStep++;
				break;
			case 11 :
				cameraX -= 4;
				cameraY -= 6;
				shakeStep++;
				break;
			case 12 :
				cameraX += 2;
				cameraY -= 2;
				shakeStep++;
				break;
			case 13 :
				cameraX += 2;
				cameraY += 2;
				cameraShaking = false;
				break;
		}

	}

	/**
	 * spawnPickup restarts lastPickupSpawnTime even when it places nothing, so later slots in this
	 * loop fail the 3 s test: at most one spawn attempt per 3 s.
	 */
	private void spawnPickups() {
		for (int i = 0; i < 3; i++) {
			// новый бонус не чаще раза в 3 сек
			if (pickupActive[i] == 0 && (System.currentTimeMillis() - lastPickupSpawnTime) > 3000) {
				spawnPickup(i);
			}
		}
	}

	/**
	 * Like spawnEnemy, retries random spots with no limit until one is off screen and clear of
	 * walls and active pickups; y is nextInt() % 380 + 60.
	 */
	private void spawnPickup(int i) {
		boolean placed = false;
		int whatBonus;

		if ((whatBonus = randomPickupType()) >= 0) {
			int ww = getImageWidth(1, whatBonus);
			int hh = getImageHeight(1, whatBonus);
			while (placed == false) {
				boolean occupied = false; // место занято
				int x = CMidlet.nextInt() % (616 - ww);
				int y = CMidlet.nextInt() % 380 + 60;
				// Не спавним бонус на экране, на стене или на другом бонусе
				if (!rectsOverlap(x, y - hh, ww, hh, cameraX, cameraY, CMidlet.SCREEN_W, CMidlet.SCREEN_H)) {
					for (int k = 0; k < 6; k++) {
						int w = getHitWidth(2, wallType[k]);
						int h = getHitHeight(2, wallType[k]);
						if (rectsOverlap(x, y - hh, ww, hh, wallX[k], wallY[k] - h, w, h)) {
							occupied = true;
							break;
						}
					}
					if (occupied == false) {
						for (int k = 0; k < 3; k++) {
							if (pickupActive[k] != 0) {
								int w = getImageWidth(1, pickupType[k]);
								int h = getImageHeight(1, pickupType[k]);
								if (rectsOverlap(x, y - hh, ww, hh, pickupX[k], pickupY[k] - h, w, h)) {
									occupied = true;
									break;
								}
							}
						}
						if (occupied == false) {
							activatePickup(i, x, y, whatBonus);
							placed = true;
						}
					}
				}

			}
			return;
		}
		lastPickupSpawnTime = System.currentTimeMillis();

	}

	/**
	 * Rolls below 50 offer a heart, but only when none is placed, held or ticking; 50..84 give
	 * type 0 (charges); above 85 type 1 (warp). A roll of exactly 85 or a refused heart returns -1
	 * and nothing is placed.
	 */
	private int randomPickupType() {
		int ret = -1;
		int rnum;
		if ((rnum = CMidlet.nextInt() % 100) < 50) {
			if (heartSpawned == false && player.heartHeld == false && heartActive == false) {
				ret = 2;
			}
		} else if (rnum >= 50 && rnum < 85) {
			ret = 0;
		} else if (rnum > 85) {
			ret = 1;
		}

		return ret;
	}

	/**
	 * Placing a heart sets heartSpawned; every placement restarts the 3 s pickup timer.
	 */
	private void activatePickup(int i, int x, int y, int whatBonus) {
		if (whatBonus == 2) {
			heartSpawned = true;
		}
		pickupX[i] = x;
		pickupY[i] = y;
		pickupType[i] = whatBonus;
		pickupActive[i] = 1;
		lastPickupSpawnTime = System.currentTimeMillis();
	}

	/**
	 * Starts the coin's flight toward (235, 8) in eight steps and raises the speed: after 3 coins
	 * it is 8 and cameraMaxStep 9. During a dash the speed stays at 13; checkHeroStopped
	 * recomputes it when the dash ends.
	 */
	private static void collectCoin(int i) {
		itemFlyActive = false;
		chargesFlying = false;
		heartFlying = false;
		flyX = (coinX[i] - cameraX);
		flyY = (coinY[i] - cameraY);
		flyDX = (235 - flyX) / 8;
		flyDY = (8 - flyY) / 8;

		coinFlying = true;
		coinsCollected = coinsCollected + 1;
		// каждая монета ускоряет героя
		if (player.dashing == false) {
			Player2.speed = (5 + coinsCollected);
			cameraMaxStep = Player2.speed + 1;
		}

		coinActive[i] = 0;
		itemFlyActive = true;
		CMidlet.PlaySound(1);
	}

	/**
	 * Taking a pickup first ends any heart or charge flight. Type 1 starts a 3 s warp and drops
	 * any held bonus; type 0 sets 5 charges; type 2 holds the heart until the action key drops it.
	 * Taking one bonus replaces the other.
	 */
	private void triggerPickup(int i) {
		itemFlyActive = false;
		chargesFlying = false;
		heartFlying = false;
		if (pickupType[i] == 1) { // ---- Телепорт ----
			player.warping = true;
			resetMoveFlags();
			warpStartTime = System.currentTimeMillis();
			player.activeBonus = -1;
			player.heartHeld = false;
			player.charges = 0;
		} else {
			player.activeBonus = pickupType[i];
			flyX = (pickupX[i] - cameraX);
			flyY = (pickupY[i] - cameraY);
			if (player.activeBonus == 0) { // заряды удара
				flyDX = (235 - flyX) / 8;
				flyDY = (8 - flyY) / 8;
				player.charges = 5;
				chargesText = Integer.toString(player.charges);
				chargesFlying = true;
			} else {
				player.charges = 0;
			}
			if (player.activeBonus == 2) { // сердце
				flyDX = (232 - flyX) / 8;
				flyDY = (5 - flyY) / 8;
				heartFlying = true;
				player.heartHeld = true;
				heartSpawned = false;
			} else {
				player.heartHeld = false;
			}
			itemFlyActive = true;

		}
		pickupActive[i] = 0;
		CMidlet.PlaySound(1);

	}

	/**
	 * Called while drawing: steps 0, 1, 2 cover the first 300 ms, then step 3. The first step-3
	 * call requests the shockwave once through hitFlagSet, and after 700 ms the hit ends and the
	 * walk frame returns.
	 */
	private static int getHitAnimStep() {
		if ((System.currentTimeMillis() - hitTime) < 100) {
			return 0;
		}
		if ((System.currentTimeMillis() - hitTime) < 200) {
			return 1;
		}
		if ((System.currentTimeMillis() - hitTime) < 300) {
			return 2;
		}

		if (hitFlagSet == false) {
			player.shockwaveRequested = true;
			hitFlagSet = true;
		}

		if ((System.currentTimeMillis() - hitTime) > 700) {
			hitAnimating = false; // выходим
			setWalkFrame(player.direction);
		}

		return 3;

	}

	/**
	 * The heart is placed at the hero's feet and explodes 1.5 s later through updateHeart.
	 */
	private static void dropHeart() {
		heartFlying = false;
		itemFlyActive = false;
		heartX = player.x;
		heartY = player.y;
		heartStartTime = System.currentTimeMillis();
		player.heartHeld = false;
		player.activeBonus = -1;
		heartActive = true;
	}

	private void updateHeart() {
		if ((System.currentTimeMillis() - heartStartTime) > 1500) {
			explodeHeart();
		}

	}

	/**
	 * The kill box is the heart image grown by 55 px on every side, so its top is heartY minus the
	 * image height minus 55. It also starts the strong shake (step 7) and seeds 16 particles for
	 * the 500 ms pulse.
	 */
	private static void explodeHeart() {
		int widthHeart = bonusImages[2].getWidth() + (55 * 2);
		int heightHeart = bonusImages[2].getHeight() + (55 * 2);
		int boxX = heartX - 55;
		int boxY = heartY - heightHeart + 55;
		cameraShaking = true;
		shakeStep = 7;
		for (int i = 0; i < enemyCount; i++) {
			if (enemyState[i] != 0 && enemyState[i] != -1) {
				int h = getHitHeight(0, enemyType[i]);
				int w = getImageWidth(0, enemyType[i]);
				if (rectsOverlap(boxX, boxY, widthHeart, heightHeart, enemyX[i], enemyY[i] - h, w, h) && enemyState[i] != 0) {
					killEnemy(i);
				}
			}
		}

		heartActive = false;
		heartFrame = 0;
		for (int i = 0; i < 16; i++) {
			particleDY[i] = (CMidlet.nextInt() % 18) - 9;
			particleDX[i] = (CMidlet.nextInt() % 18) - 9;
			particleSpeed[i] = (CMidlet.nextInt() % 3);
		}
		pulseActive = true;
		pulseStartTime = System.currentTimeMillis();

	}

	private void updatePlayer() {
		int moved = 0;
		// prevX and prevY must be taken before any movement, because checkHeroStopped compares
		// against them to detect that the hero did not move.
		player.prevX = player.x;
		player.prevY = player.y;
		// The projectile leaves 100 ms after the throw starts, and the walk frame is then
		// restored.
		if (player.throwing == true && (System.currentTimeMillis() - player.throwStartTime) > 100) {
			launchProjectile(player.direction);
			player.throwing = false;
			setWalkFrame(player.direction);
		}
		if (player.hitRecovering == true && (System.currentTimeMillis() - damageTime) > 3000L) {
			player.hitRecovering = false;
		}

		if (player.dashing == true) {
			damageEnemiesNearHero();
		}
		if (player.shockwaveRequested == true) {
			shockwaveFromPlayer();
			player.shockwaveRequested = false;
		}

		// Each set flag moves the hero by Player2.speed, so two flags move diagonally and the last
		// one handled sets the direction. The walk animation restarts only when the direction
		// changes or the hero was standing.
		if (moveRight == true) {
			if (player.direction != 3 || player.stopped) {
				currentFrame = sideWalkFrame;
				walkStartTime = System.currentTimeMillis();
			}
			moved = 1;
			player.direction = 3;
			player.x += Player2.speed;
		}

		if (moveLeft == true) {
			if (player.direction != 1 || player.stopped) {
				currentFrame = sideWalkFrame;
				walkStartTime = System.currentTimeMillis();
			}
			player.direction = 1;
			player.x -= Player2.speed;
			moved = 1;
		}

		if (moveUp == true) {
			if (player.direction != 11 || player.stopped) {
				currentFrame = upWalkFrame;
				walkStartTime = System.currentTimeMillis();
			}
			player.direction = 11;
			player.y -= Player2.speed;
			moved = 1;
		}

		if (moveDown == true) {
			if (player.direction != 5 || player.stopped) {
				currentFrame = downWalkFrame;
				walkStartTime = System.currentTimeMillis();
			}
			player.direction = 5;
			player.y += Player2.speed;
			moved = 1;
		}

		boolean vertical;

		switch (player.direction) {
			case 5 :
			case 11 :
				vertical = true; // движение по вертикали
				break;
			default :
				vertical = false;
				break;
		}

		// While warping the hero jitters randomly each tick with a fixed box, and living enemies
		// inside the warp box die.
		if (player.warping) { // ---- Телепорт: герой дрожит и бьёт врагов рядом
			heroSpriteWidth = 22;
			heroHitHeight = 13;
			heroSpriteOffsetX = 19;
			player.x += CMidlet.nextInt() % 20 - 10;
			player.y += CMidlet.nextInt() % 20 - 10;
			killEnemiesNearWarp();
		}

		if ((jumping == false) && (player.warping == false)) {
			// Hit and sprite sizes follow the facing axis; jumps and warps keep their own sizes,
			// such as the 50 px width startJump sets.
			heroHitWidth = getHeroHitWidth(player.heroType, vertical);
			heroHeight = getHeroHeight(player.heroType, vertical);
			heroSpriteWidth = getHeroSpriteWidth(player.heroType, vertical);
			heroHitHeight = getHeroHitHeight(player.heroType);
			heroSpriteOffsetX = getHeroSpriteOffsetX(player.heroType);
		}

		// Reaching a world edge clears the flag pushing that way, which also ends a dash or jump
		// in that direction.
		if ((moved != 0) || (player.warping)) {
			// Фиксируем позицию игрока в границах уровня
			if (player.x > 616 - heroSpriteWidth) {
				moveRight = false;
				player.x = 616 - heroHitWidth;
			}

			if (player.x < 0) {
				moveLeft = false;
				player.x = 0;
			}

			if (player.y < heroHeight) {
				moveUp = false;
				player.y = heroHeight;
			}

			if (player.y > 440) {
				moveDown = false;
				player.y = 440;
			}

			// Стены
			for (int i = 0; i < 6; i++) {
				// A wall pushes the hero back out on the side it faces and clears all move flags;
				// a dash blocked this way becomes a stun on the next tick, when checkHeroStopped
				// sees no movement.
				if (isHeroHittingWall(i) == true) {
					if (player.direction == 5) {
						player.y = wallY[i] - getHitHeight(2, wallType[i]);
					}
					if (player.direction == 11) {
						player.y = wallY[i] + heroHitHeight;
					}
					if (player.direction == 1) {
						player.x = wallX[i] + getHitWidth(2, wallType[i]);
					}
					if (player.direction == 3) {
						player.x = wallX[i] - heroSpriteWidth;
					}
					resetMoveFlags();
				}

			}

			// Pickups are not taken while dashing; coins are, but not while stunned, warping or
			// jumping. At most one of each is taken per tick.
			if (player.stunned == false && player.warping == false && jumping == false) {
				// --- Проверяем коллизию с бонусами ---
				if (player.dashing == false) {
					for (int i = 0; i < 3; i++) {
						if (pickupActive[i] > 0 && isPickupTouchingPlayer(i) == true) {
							triggerPickup(i);
							break;
						}
					}
				}

				// --- Проверяем коллизию с монетами ---
				for (int i = 0; i < 10; i++) {
					if (coinActive[i] != 0 && isCoinTouchingPlayer(i) == true) {
						collectCoin(i);
						break;
					}
				}

			}

		}

		checkHeroStopped();

		// Нажата кнопка действия
		if (actionPressed == true) {
			// Here actionPressed is the fresh action-key press read by handleInput.
			applyPendingAction();
			actionPressed = false;
		}
		// The warp ends 3 s after warpStartTime; this check runs every tick whether or not a warp
		// is on.
		if ((System.currentTimeMillis() - warpStartTime) > 3000) {
			player.warping = false;
		}

		// The camera follows only while not shaking, so the shake offsets are not overwritten.
		if (cameraShaking == false) {
			updateCamera();
		}

	}

	/**
	 * Per hero type and axis; vertical means facing up or down.
	 */
	private static int getHeroHitWidth(int heroType, boolean vertical) {
		switch (heroType) {
			case 0 :
				if (vertical) {
					return 30;
				}
				return 38;
			case 1 :
				if (vertical) {
					return 33;
				}
				return 34;
			case 2 :
				if (vertical) {
					return 30;
				}
				return 34;
			default :
				return 0;
		}

	}

	private static int getHeroSpriteWidth(int heroType, boolean vertical) {
		switch (heroType) {
			case 0 :
				if (vertical) {
					return 21;
				}
				return 33;
			case 1 :
				if (vertical) {
					return 25;
				}
				return 25;
			case 2 :
				if (vertical) {
					return 18;
				}
				return 19;
			default :
				return 0;
		}

	}

	private static int getHeroSpriteOffsetX(int heroType) {

		switch (heroType) {
			case 0 :
				return 3;
			case 1 :
				return 5;
			case 2 :
				return 8;
		}
		return -1;

	}

	private static int getHeroHitHeight(int heroType) {

		switch (heroType) {
			case 0 :
				return 9;
			case 1 :
				return 10;
			case 2 :
				return 11;
		}
		return -1;

	}

	/**
	 * The last index of the frame array loaded for each hero type (23, 18 and 19 frames).
	 */
	private static int getHeroFallenFrame(int heroType) {
		switch (heroType) {
			case 0 :
				return 22;
			case 1 :
				return 17;
			case 2 :
				return 18;
		}
		return -1;

	}

	private static int getHeroHeight(int heroType, boolean vertical) {
		switch (heroType) {
			case 0 :
				if (vertical) {
					return 58;
				}
				return 50;
			case 1 :
				if (vertical) {
					return 55;
				}
				return 56;
			case 2 :
				if (vertical) {
					return 58;
				}
				return 52;
			default :
				return 0;
		}

	}

	/**
	 * An unknown direction leaves currentFrame unchanged.
	 */
	private static void setWalkFrame(int direction) {
		switch (direction) {
			case 1 : // влево
			case 3 : // вправо
				currentFrame = sideWalkFrame;
				break;
			case 5 : // вниз
				currentFrame = downWalkFrame;
				break;
			case 11 : // вверх
				currentFrame = upWalkFrame;
				break;
		}
	}

	/**
	 * Compares with prevX/prevY taken at the start of updatePlayer. A dash that did not move ends
	 * in a 1 s stun with a weak shake and normal speed; a stun ends after 1 s, but only on a tick
	 * where the hero still has not moved.
	 */
	private static boolean checkHeroStopped() {
		if ((player.x == player.prevX) && (player.y == player.prevY)) {
			player.stopped = true;
			// Рывок закончился упором — герой оглушён
			if (player.dashing == true) {
				player.dashing = false;
				Player2.frameDuration = 70;
				Player2.speed = (5 + coinsCollected);
				cameraMaxStep = Player2.speed + 3;
				player.stunned = true;
				currentFrame = actionFrame;
				player.stunStartTime = System.currentTimeMillis();
				cameraShaking = true;
				shakeStep = 0;
			}

			if (player.stunned == true && (System.currentTimeMillis() - player.stunStartTime) > 1000) {
				player.stunned = false;
				setWalkFrame(player.direction);
			}
			return true;
		}
		player.stopped = false;

		return false;

	}

	/**
	 * A held heart is dropped before anything else; with charges (bonus 0) the charged hit runs;
	 * otherwise the hero's own action runs.
	 */
	private void applyPendingAction() {
		if (player.heartHeld == true) {
			dropHeart();
			return;
		}
		if (player.activeBonus == 0) { // удар зарядом
			performAction(4);
			return;
		}
		performAction(0);

	}

	/**
	 * Action 0 depends on hero type: 0 dashes, 1 jumps, 2 throws. Action 4 starts the charged hit,
	 * whose frames and shockwave are driven from getHitAnimStep.
	 */
	private void performAction(int action) {
		if (action == 0) { // особое действие героя
			if (player.heroType == 0) {
				startDash();
				return;
			}
			if (player.heroType == 1) {
				startJump();
				return;
			}
			if (player.heroType == 2) {
				startThrow();
				return;
			}

		}

		if (action == 4) {
			chargesFlying = false;
			itemFlyActive = false;
			hitTime = System.currentTimeMillis();
			hitAnimating = true;
			hitFlagSet = false;
			currentFrame = chargedHitFrame;
		}
	}

	private static void startThrow() {

		// Only one projectile at a time: a throw is refused while one is still active.
		if (player.throwing == false && !projectileActive) {
			currentFrame = actionFrame;
			player.throwing = true;
			player.throwStartTime = System.currentTimeMillis();
		}

	}

	private void startJump() {
		// The jump moves at speed 10 in the facing direction, because moveInFacingDirection keeps
		// the move flag set. When it lands, getJumpLift kills nearby enemies and stops the movement.
		Player2.speed = 10;
		cameraMaxStep = Player2.speed + 1;
		currentFrame = actionFrame;
		player.airborne = true;
		jumping = true;
		heroHitWidth = 50;
		moveInFacingDirection();
		actionPressed = false;
		player.jumpStartTime = System.currentTimeMillis();

	}

	private void startDash() {

		// Dash speed 13 with 35 ms frames; handleInput leaves the flags alone while dashing, so
		// the move flag set here carries the hero until a wall, the world edge or a stop ends the
		// dash.
		Player2.speed = 13;
		cameraMaxStep = Player2.speed + 1;
		player.dashing = true;
		moveInFacingDirection();
		actionPressed = false;
		Player2.frameDuration = 35;

	}

	// Высота прыжка в зависимости от прошедшего времени
	private static int getJumpLift() {
		// Lift per 100 ms step is 0, 30, 47, 50, 50, 47, 30, 0 px. Frames advance at 100, 400 and
		// 700 ms. After 800 ms the landing hit runs once (while airborne is set), and
		// jumping ends after 1 s.
		if ((System.currentTimeMillis() - player.jumpStartTime) < 100) {
			return 0;
		}
		if ((System.currentTimeMillis() - player.jumpStartTime) < 200) {
			currentFrame = actionFrame + 1;
			return 30;
		}
		if ((System.currentTimeMillis() - player.jumpStartTime) < 300) {
			return 47;
		}
		if ((System.currentTimeMillis() - player.jumpStartTime) < 400) {
			return 50;
		}
		if ((System.currentTimeMillis() - player.jumpStartTime) < 500) {
			currentFrame = actionFrame + 2;
			return 50;
		}
		if ((System.currentTimeMillis() - player.jumpStartTime) < 600) {
			return 47;
		}
		if ((System.currentTimeMillis() - player.jumpStartTime) < 700) {
			return 30;
		}
		if ((System.currentTimeMillis() - player.jumpStartTime) < 800) {
			currentFrame = actionFrame + 3;
			return 0;
		}
		if ((System.currentTimeMillis() - player.jumpStartTime) > 1000) {
			jumping = false;
			setWalkFrame(player.direction);
		}
		if (player.airborne == true) {
			Player2.speed = (5 + coinsCollected);
			cameraMaxStep = Player2.speed + 1;

			hitEnemiesNearHero();
			player.airborne = false;
			resetMoveFlags();
		}

		return 0;
	}

	private static void hitEnemiesNearHero() {
		// The landing box adds 15 px on each side of the hero's box; for hero type 1 last facing
		// down (25 wide, hit height 10) it is 55 × 40.
		int boxW = heroSpriteWidth + 30;
		int boxH = heroHitHeight + 30;
		int boxX = player.x - 15;
		int boxY = player.y - 15 - heroHitHeight;
		cameraShaking = true;
		shakeStep = 0;
		for (int i = 0; i < enemyCount; i++) {
			if (enemyState[i] != 0 && enemyState[i] != -1) {
				int w = getHitWidth(0, enemyType[i]);
				int h = getHitHeight(0, enemyType[i]);
				if (rectsOverlap(boxX, boxY, boxW, boxH, enemyX[i], enemyY[i] - h, w, h)) {
					killEnemy(i);
				}
			}
		}

	}

	/**
	 * Sets the move flag for the facing direction; it stays set because handleInput does not touch
	 * flags during a dash or jump.
	 */
	private static void moveInFacingDirection() {
		// продолжаем движение в текущем направлении
		if (player.direction == 5) {
			moveDown = true;
		}
		if (player.direction == 11) {
			moveUp = true;
		}
		if (player.direction == 3) {
			moveRight = true;
		}
		if (player.direction == 1) {
			moveLeft = true;
		}

	}

	/**
	 * Runs on every dash tick: any living enemy overlapping the hero's hit box dies.
	 */
	private static void damageEnemiesNearHero() {

		for (int i = 0; i < enemyCount; i++) {
			if (enemyState[i] != 0 && enemyState[i] != -1) {
				int w = getImageWidth(0, enemyType[i]);
				int h = getHitHeight(0, enemyType[i]);
				if (rectsOverlap(player.x, player.y - heroHitHeight, heroHitWidth, heroHitHeight, enemyX[i], enemyY[i] - h, w, h)) {
					killEnemy(i);
				}
			}
		}

	}

	// Бросок снаряда в направлении взгляда
	private static void launchProjectile(int direction) {
		// Starts from the middle of the sprite, 35 px above the feet, and moves 17 px per tick in
		// the facing direction.
		projectileActive = true;
		projectileDX = 0;
		projectileDY = 0;
		projectileX = player.x + heroSpriteWidth / 2;
		projectileY = player.y - 35;
		if (direction == 3) {
			projectileDX = 17;
		} else if (direction == 1) {
			projectileDX = -17;
		} else if (direction == 5) {
			projectileDY = 17;
		} else if (direction == 11) {
			projectileDY = -17;
		}
		projectileDistance = 0;
		currentFrame = actionFrame;
		projectilePending = true;
		projectileStartTime = System.currentTimeMillis();
	}

	// Удар зарядом по площади вокруг героя
	private static void shockwaveFromPlayer() {
		// The box adds 30 px on each side, e.g. 81 × 69 for hero type 0 facing down (21 × 9). Each
		// shockwave uses one charge, and the bonus is dropped when none are left.
		int boxW = heroSpriteWidth + 60;
		int boxH = heroHitHeight + 60;
		int boxX = player.x - 30;
		int boxY = player.y - 30 - heroHitHeight;
		cameraShaking = true;
		shakeStep = 0;
		for (int i = 0; i < enemyCount; i++) {
			if (enemyState[i] != 0 && enemyState[i] != -1) {
				int w = getHitWidth(0, enemyType[i]);
				int h = getHitHeight(0, enemyType[i]);
				if (rectsOverlap(boxX, boxY, boxW, boxH, enemyX[i], enemyY[i] - h, w, h)) {
					killEnemy(i);
				}
			}
		}
		player.charges--;
		chargesText = Integer.toString(player.charges);
		if (player.charges < 1) {
			player.activeBonus = -1;
		}
	}

	/**
	 * The box is warpBoxW × warpBoxH, starting 5 px left of and above the hero's hit box; it is
	 * tested on every warp tick.
	 */
	private static void killEnemiesNearWarp() {
		int boxX = player.x - 5;
		int boxY = player.y - 5 - heroHitHeight;
		for (int i = 0; i < enemyCount; i++) {
			if (enemyState[i] != 0 && enemyState[i] != -1) {
				int w = getHitWidth(0, enemyType[i]);
				int h = getHitHeight(0, enemyType[i]);
				if (rectsOverlap(boxX, boxY, warpBoxW, warpBoxH, enemyX[i], enemyY[i] - h, w, h)) {
					killEnemy(i);
				}
			}
		}

	}

	// Высота хитбокса: 0 — враг, 2 — стена
	private static int getHitHeight(int kind, int type) {
		// kind 0 takes an enemy type 0..3, kind 2 a wall type 0..5; anything else returns -1.
		if (kind == 0) {
			switch (type) {
				case 0 :
					return 12;
				case 1 :
					return 15;
				case 2 :
					return 16;
				case 3 :
					return 16;
				default :
					return -1;
			}
		}
		if (kind == 2) {
			switch (type) {
				case 0 :
					return 13;
				case 1 :
					return 13;
				case 2 :
					return 13;
				case 3 :
					return 13;
				case 4 :
					return 58;
				case 5 :
					return 14;
				default :
					return -1;
			}
		}
		return -1;
	}

	// Ширина хитбокса: 0 — враг, 2 — стена
	private static int getHitWidth(int kind, int type) {
		if (kind == 0) {
			switch (type) {
				case 0 :
					return 42;
				case 1 :
					return 40;
				case 2 :
					return 40;
				case 3 :
					return 40;
				default :
					return -1;
			}
		}
		if (kind == 2) {
			switch (type) {
				case 0 :
					return 43;
				case 1 :
					return 37;
				case 2 :
					return 31;
				case 3 :
					return 33;
				case 4 :
					return 113;
				case 5 :
					return 30;
				default :
					return -1;
			}
		}
		return -1;
	}

	// Смещение изображения по X относительно хитбокса
	private static int getSpriteOffsetX(int kind, int type) {
		// Offsets move an image relative to its bottom-anchored hit box: left by the X offset,
		// down by the Y offset.
		if (kind == 2) {
			switch (type) {
				case 0 :
					return 6;
				case 1 :
					return 3;
				case 2 :
					return 4;
				case 3 :
					return 7;
				case 4 :
					return 33;
				case 5 :
					return 57;
				default :
					return -1;
			}
		}
		if (kind == 0) {
			switch (type) {
				case 0 :
					return 6;
				case 1 :
					return 6;
				case 2 :
					return 13;
				case 3 :
					return 4;
				default :
					return -1;
			}
		}
		return -1;
	}

	// Смещение изображения по Y относительно хитбокса
	private static int getSpriteOffsetY(int kind, int type) {
		if (kind == 2) {
			switch (type) {
				case 0 :
					return 6;
				case 1 :
					return 7;
				case 2 :
					return 6;
				case 3 :
					return 6;
				case 4 :
					return 12;
				case 5 :
					return 13;
				default :
					return -1;
			}
		}
		if (kind == 0) {
			switch (type) {
				case 0 :
					return 3;
				case 1 :
					return 5;
				case 2 :
					return 3;
				case 3 :
					return 3;
				default :
					return -1;
			}
		}
		return -1;
	}

	// Ширина изображения: 0 — враг, 1 — бонус, 2 — стена, 4 — декорация
	private static int getImageWidth(int kind, int type) {
		// Enemy sizes come from the first frame of the type and decoration sizes from misc image
		// 12 + type, so the images must be loaded first.
		if (kind == 0) {
			return enemyImages[type * 4].getWidth();
		}
		if (kind == 1) {
			return bonusImages[type].getWidth();
		}
		if (kind == 2) {
			return barImages[type].getWidth();
		}
		if (kind == 4) {
			return miscImages[12 + type].getWidth();
		}
		return -1;
	}

	// Высота изображения: 0 — враг, 1 — бонус, 2 — стена, 4 — декорация
	private static int getImageHeight(int kind, int type) {
		if (kind == 0) {
			return enemyImages[type * 4].getHeight();
		}
		if (kind == 1) {
			return bonusImages[type].getHeight();
		}
		if (kind == 2) {
			return barImages[type].getHeight();
		}
		if (kind == 4) {
			return miscImages[12 + type].getHeight();
		}
		return -1;
	}

	/**
	 * Clears all four move flags; used wherever movement must stop, such as wall contact, landing,
	 * a warp and death.
	 */
	private static void resetMoveFlags() {
		moveUp = false;
		moveDown = false;
		moveLeft = false;
		moveRight = false;
	}

	/**
	 * followCamera moves the camera toward its target by at most cameraMaxStep per axis.
	 */
	private void updateCamera() {
		int oldX;
		int oldY;
		do {
			followCamera();
			oldX = cameraX;
			oldY = cameraY;
		} while ((oldX != cameraX) || (oldY != cameraY));

	}

	/**
	 * Puts the camera straight on the hero with no lead and no step limit; run once per level
	 * load, so play does not open with a pan.
	 */
	private static void centerCamera() {
		cameraX = player.x + (heroHitWidth / 2) - (CMidlet.SCREEN_W / 2);
		if (cameraX < 0) {
			cameraX = 0;
		}
		if ((cameraX + CMidlet.SCREEN_W) >= 616) {
			cameraX = 616 - CMidlet.SCREEN_W;
		}
		cameraY = (player.y - (heroHeight / 2)) - (CMidlet.SCREEN_H / 2);
		if (cameraY < 0) {
			cameraY = 0;
		}

		if ((cameraY + CMidlet.SCREEN_H) >= 440) {
			cameraY = 440 - CMidlet.SCREEN_H;
		}

	}

	private static void followCamera() {
		int oldx = cameraX;
		int oldy = cameraY;

		int dirX = 0;
		// The camera leads by 22 px horizontally or 26 px vertically in the facing direction.
		// Below, its move per tick is limited by cameraMaxStep.
		if (player.direction == 3) {
			dirX = 22;
		}
		if (player.direction == 1) {
			dirX = -22;
		}

		int dirY = 0;
		if (player.direction == 5) {
			dirY = 26;
		}
		if (player.direction == 11) {
			dirY = -26;
		}

		// Камера смещена вперёд по направлению взгляда
		cameraX = (player.x + (heroHitWidth / 2) - (CMidlet.SCREEN_W / 2) + (dirX));

		// Проверка границ
		if (cameraX < 0) {
			// cameraX stays within 0..616 − SCREEN_W, and cameraY below within 0..440 − SCREEN_H.
			cameraX = 0;
		}

		if ((cameraX + CMidlet.SCREEN_W) >= 616) {
			cameraX = 616 - CMidlet.SCREEN_W;
		}

		cameraY = ((player.y - (heroHeight / 2)) - (CMidlet.SCREEN_H / 2) + (dirY));
		if (cameraY < 0) {
			cameraY = 0;
		}

		if ((cameraY + CMidlet.SCREEN_H) >= 440) {
			cameraY = 440 - CMidlet.SCREEN_H;
		}

		// Ограничение скорости смещения камеры

		if (CMidlet.abs(oldx - cameraX) > cameraMaxStep) {
			// Step limit example: old X 100, target 120 and cameraMaxStep 6 give 106; the camera
			// reaches the target over later ticks.
			if ((oldx - cameraX) < 0) {
				cameraX = oldx + cameraMaxStep;
			} else {
				cameraX = oldx - cameraMaxStep;
			}

		}
		if (CMidlet.abs(oldy - cameraY) > cameraMaxStep) {
			if ((oldy - cameraY) < 0) {

				cameraY = oldy + cameraMaxStep;
				return;
			}
			cameraY = oldy - cameraMaxStep;

		}

	}

}
