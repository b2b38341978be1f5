import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Thread running the game loop. Level state lives in static fields that the static drawing methods
 * read as well. The world is 616 × 440 px, the screen 240 × 320, and sprites are placed by their
 * bottom-left corner.
 */
public final class GameEngine extends Thread {

	public static long lastUpdateTime;
	public static int[] drawOrderKeys; // ключи сортировки для отрисовки (Y)
	public static int[] drawOrderIds; // идентификаторы объектов для отрисовки
	public static int drawOrderCount; // количество объектов для отрисовки
	/**
	 * Must equal the bytes readLevelData consumes per level: 8 header, 10 × 14 map = 140, 6 walls
	 * × 5 = 30, 10 coins × 4 = 40, 15 decorations × 5 = 75, which is 293 in total. A change to the
	 * file layout has to change both.
	 */
	public static int levelRecordSize = 8 + 152 + 10 + 91 + 32; // общий размер
																// записи
																// уровня в
																// файле data
	public static int[][] levelMap; // карта уровня (тайлы)
	public static long animStartTime; // время старта анимации ходьбы
	public static boolean specialActive; // прыжок-атака активна
	public static int enemyCount; // число слотов врагов на уровне
	public static int totalEnemies; // всего врагов на уровне
	public static int enemiesRemaining; // оставшиеся для появления
	public static int enemiesKilled; // убитые враги
	public static String progressText; // строка прогресса "k/total"
	public static long lastSpawnCheckTime; // для проверки "пробуждения" врагов
	public static int[] enemyImageGroups; // какие два типа врагов
											// используются на уровне
	public static int[] enemyX; // координаты и состояние врагов
	public static int[] enemyY;
	public static int[] enemyFrame; // код направления движения
	public static int[] enemyState; // состояние врага: -1 ждёт появления, 0 убит,
									// 10 активен, 11..14 обход стены, 100 атака
	public static int[] enemyType; // тип врага
	public static int[] enemyTargetPos; // целевая координата при обходе стены
	public static long[] enemyStateTime; // время гибели врага
	public static long comboTime; // время получения урона игроком
	public static long lastEnemySpawnTime; // таймер появления бонусов
	public boolean skillSpawned; // был ли уже заспавнен "навык" на уровне
	public static int[] pickupX; // позиции, тип и активность бонусов
	public static int[] pickupY;
	public static int[] pickupType; // тип бонуса
	public static int[] pickupActive; // включён ли бонус
	public static boolean itemFlyActive; // анимация полёта предмета до HUD
	public static boolean itemFlyDown;
	public static boolean itemFlyUp;
	public static boolean itemFlyRight;
	public static int flyX; // координаты анимации полёта до интерфейса
	public static int flyY;
	public static int flyDX; // скорость полёта
	public static int flyDY;
	public static long lastBlinkTime; // для мигания бонусов
	public static int blinkFrame; // текущий кадр мигания (0/1)
	public static int heroHitBoxW; // размеры зоны поражения при телепорте
	public static int heroHitBoxH;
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
	private static String damageText; // число оставшихся зарядов
	public static long hitTime; // время начала анимации удара
	private static int burstX; // позиция и параметры брошенного снаряда
	private static int burstY;
	private static int burstDX; // направление снаряда
	private static int burstDY;
	private static boolean burstActive; // активен ли снаряд
	private static boolean burstPending; // снаряд ещё никого не задел
	private static int burstDistance; // сколько пикселей уже пролетел
	public static long burstStartTime; // таймер анимации
	public static int[] wallX;
	public static int[] wallY;
	public static int[] wallType;
	public static int exitIndex; // индекс стены типа 4
	public static boolean cameraShaking; // тряска камеры активна
	public static int shakeStep; // шаг тряски
	public static int[] coinX;
	public static int[] coinY;
	public static int[] coinActive;
	public static int coinsCollected; // сколько монет собрано
	public static int heroFootOffset;
	public static int heroHitWidth;
	public static int heroHitHeight;
	public static int heroSpriteWidth;
	public static int heroSpriteOffsetX;
	public static Image[] heroFrames;
	public static int climbFrameOffset;
	public static int ladderFrameOffset;
	public static int dropFrameOffset;
	public static int sideFrameOffset;
	public static int runFrameOffset;
	public static int walkFrameOffset;
	public static int deathFrameOffset;
	public static int frameCount;
	public static int attackFrameOffset;
	public static int currentFrame;
	public static boolean isPlaying; // герой жив
	public static long pauseTimer; // таймер после гибели
	public static boolean showPauseOverlay; // показывать ли затемнение
	public static int[] birdX; // декорации
	public static int[] birdY;
	public static int[] birdType;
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
	public static boolean exitRequested;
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
	public static Image[] torchImages;
	public static Image[] miscImages;
	public static boolean[] loadFlags;
	public static int levelNumber = 0; // текущий уровень игрока
	public static int lastLevel = 1; // последний сохранённый уровень
	public static Player2 player; // сущность игрока
	public static int cameraMargin;
	public int previousState; // состояние GameEngine до паузы
	public static int gameState;
	public static int pauseDelay; // задаёт CMidlet.pauseApp
	public static long playTimeMs;
	public static long frameStartTime;
	public int frameCounter = 0;
	public long lastFpsTime;
	public boolean loaded = false;

	public static void drawImageAt(Graphics g, Image img, int x, int y, int anchor) {
		if (img != null) {
			g.drawImage(img, x, y, anchor);
		}
	}

	private static void drawImageRegion(Graphics g, Image img, int transform, int destX, int destY, int anchor) {
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, destX, destY, anchor);
	}

	// Отрисовка с зеркальным отражением
	private static void drawImageRegionAt(Graphics g, Image img, int destX, int destY, int anchor) {
		// Transform 2 is Sprite.TRANS_MIRROR.
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), 2, destX, destY, anchor);
	}

	public GameEngine() {
		// player is static, so each new engine replaces the shared player.
		player = new Player2();
	}

	public static void drawLoadingScreen(Graphics g) {

		g.setColor(0x000000);
		g.fillRect(0, 0, 240, 320);
		g.drawImage(GameCanvas.bg_img, 0, 0, Graphics.LEFT | Graphics.TOP);

	}

	private static void showMenu() {
		CMidlet.Menu.beginPaint();
	}

	public static void clearScreen(Graphics g) {

		// Очистка области рисования
		g.setColor(0, 0, 0);
		// Clears only the current clip region before the full redraw.
		g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
		drawGameWorld(g);

	}

	private static void drawGameWorld(Graphics g) {
		// Drawing order is tiles, floor sprites and shadows, Y-sorted sprites, projectile, HUD,
		// then splash. An exception anywhere skips the rest of the frame.
		try {
			drawTileMap(g);
			drawAllSprites(g);
			buildDrawList();
			renderDrawList(g);
			// Если снаряд летит и ещё никого не задел — рисуем его
			if (burstActive && burstPending) {
				drawBurstEffect(g);
			}
			drawHud(g);
			if (showSplash) {
				drawSplash(g);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private static void drawWall(Graphics g, int i) {
		int w = getImageWidth(2, wallType[i]);
		int h = getImageHeight(2, wallType[i]);
		// The wall's image is placed away from its hitbox position by the per-type offsets.
		int screenX = wallX[i] - getSpriteOffsetX(2, wallType[i]);
		int screenY = wallY[i] + getSpriteOffsetY(2, wallType[i]);
		if (rectsOverlap(screenX, screenY - h, w, h, cameraX, cameraY, 240, 320)) {
			g.drawImage(barImages[wallType[i]], screenX - cameraX, screenY - cameraY, Graphics.LEFT | Graphics.BOTTOM);
		}
	}

	private static void drawSplash(Graphics g) {
		// && binds tighter than ||, so the splash shows from 0 to 1000 ms, hides from 1000 to 1250
		// ms, shows again from 1250 to 1500 ms, and is then freed.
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
			// Fly positions advance here, once per repaint, so the fly speed follows the paint
			// rate. Each step is 1/8 of the starting distance, so the icon arrives in about 8
			// repaints.
			if (itemFlyUp) {
				flyX += flyDX;
				flyY += flyDY;
				// Stops once the remaining distance to the corner is less than one step on each
				// axis.
				if (232 - flyX < flyDX && 5 - flyY > flyDY) {
					itemFlyUp = false;
					itemFlyActive = false;
				} else {
					g.drawImage(bonusImages[4], flyX, flyY, Graphics.RIGHT | Graphics.TOP);
				}

			} else if (itemFlyDown) {
				flyX += flyDX;
				flyY += flyDY;
				if (232 - flyX < flyDX && 5 - flyY > flyDY) {
					itemFlyDown = false;
					itemFlyActive = false;
				} else {
					g.drawImage(bonusImages[5], flyX, flyY, Graphics.RIGHT | Graphics.TOP);
				}
			} else if (itemFlyRight) { // монета
				flyX += flyDX;
				flyY += flyDY;
				// A coin keeps flying until it has passed the right and top edges of the screen.
				if (240 < flyX && flyY < 0) {
					itemFlyRight = false;
					itemFlyActive = false;
				} else {
					g.drawImage(bonusImages[3], flyX, flyY, Graphics.RIGHT | Graphics.TOP);
				}
			} else {
				System.out.println("COLLECT ANIMATION ERROR");

			}
		}

		// Иконка взятого бонуса справа
		if (player.activeBonus != -1 && (!itemFlyActive || itemFlyRight)) {
			if (player.activeBonus == 2) {
				g.drawImage(bonusImages[4], 232, 5, Graphics.RIGHT | Graphics.TOP);
			} else if (player.activeBonus == 0) {
				g.drawImage(bonusImages[5], 235, 8, Graphics.RIGHT | Graphics.TOP);
				CMidlet.drawStringImage(g, damageText, 227, 25, Graphics.HCENTER | Graphics.VCENTER);
			}
		}

		// Если все враги убиты — показываем текст "ПОБЕДА!" после паузы
		if (victoryPending) {
			if ((System.currentTimeMillis() - victoryTime) > 1000) {
				CMidlet.drawStringImage(g, "\u041f\u041e\u0411\u0415\u0414\u0410!", 120, 160, Graphics.HCENTER | Graphics.VCENTER);
			}
		}

		// Герой погиб — затемнение экрана
		if (isPlaying == false) {
			if (showPauseOverlay) {
				// Создаём затемнённую картинку, если её нет
				if (GameCanvas.darken_img == null) {
					GameCanvas.loadDarkenImg();
				}
				// Рисуем тайлами
				for (int y = 0; y < 320; y += 16) {
					for (int x = 0; x < 240; x += 16) {
						g.drawImage(GameCanvas.darken_img, x, y, Graphics.LEFT | Graphics.TOP);
					}
				}

			}

		}

	}

	private static void drawPlayer(Graphics g) {
		if (isPlaying == true) {
			// Hero states are checked in a fixed order: throw, stun, charged hit, warp, jump,
			// walking, standing. Each draws once and returns. Facing left (direction 1) draws the
			// same frame mirrored.
			int walkFrames = getFrameCount(player.direction);
			if (player.animating) {

				// --- Анимация броска ---
				int atkFrame = currentFrame
						+ (int) (System.currentTimeMillis() - player.animStartTime) % (frameCount * 33) / 33;

				// The throw frame steps every 33 ms through frameCount frames from currentFrame.
				// With frameCount 5 the cycle is 165 ms.
				if (player.direction != 1) {
					g.drawImage(heroFrames[atkFrame], player.x - cameraX, player.y - cameraY,
							Graphics.LEFT | Graphics.BOTTOM);
					return;
				}
				drawImageRegionAt(g, heroFrames[atkFrame], player.x - cameraX, player.y - cameraY,
						Graphics.LEFT | Graphics.BOTTOM);
				return;
			}
			if (player.stunned) {
				// --- Оглушение после рывка ---
				int yOffset = 0;
				int xShift = 0;
				int firstFrame = 2;
				int stunFrames = frameCount - 2;
				int lift = 0;
				// A sideways stun plays all frameCount frames, drawn 15 px lower and lifted 15 and
				// then 5 px on the first two 300 ms steps. A vertical stun skips the first two
				// frames. With frameCount 5 a sideways cycle lasts 1.5 s.
				if (player.direction == 1 || player.direction == 3) {
					yOffset = 15;
					firstFrame = 0;
					stunFrames = frameCount;
				}
				int step = (int) (System.currentTimeMillis() - player.hitStartTime) % (stunFrames * 300) / 300;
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
				int f4 = currentFrame + firstFrame + step;
				if (player.direction != 1) {
					g.drawImage(heroFrames[f4], player.x - xShift - cameraX, player.y + yOffset - lift - cameraY,
							Graphics.LEFT | Graphics.BOTTOM);
					return;
				}
				drawImageRegionAt(g, heroFrames[f4], player.x - cameraX, player.y + yOffset - lift - cameraY,
						Graphics.LEFT | Graphics.BOTTOM);
				return;
			}
			if (hitAnimating) {

				// --- Удар зарядом ---
				int dfd = 0;
				// getHitAnimStep runs from drawing and also requests the shockwave and ends the
				// hit, so the hit only advances while the hero is being drawn.
				int fd = currentFrame + getHitAnimStep();
				if (player.direction != 1) {
					if (fd - currentFrame == 3) {
						dfd = -20;
					}
					g.drawImage(heroFrames[fd], player.x - heroSpriteOffsetX + dfd - cameraX, player.y - cameraY,
							Graphics.LEFT | Graphics.BOTTOM);
					return;
				}
				if (fd - currentFrame == 3) {
					dfd = 10;
				}
				drawImageRegionAt(g, heroFrames[fd], player.x - heroSpriteOffsetX + dfd - cameraX,
						player.y - cameraY, Graphics.LEFT | Graphics.BOTTOM);
				return;
			}
			if (player.warping) {
				// Cycles through the 3 torch frames, frameDuration ms each, so 210 ms at 70.
				int frame = (int) (System.currentTimeMillis() - warpStartTime) % (3 * Player2.frameDuration) / Player2.frameDuration;
				g.drawImage(torchImages[frame], player.x - heroSpriteOffsetX - cameraX, player.y - cameraY,
						Graphics.LEFT | Graphics.BOTTOM);
				return;
			}
			if (specialActive) {

				// --- Прыжок ---
				int dfd = 0;
				int fd = currentFrame;
				if (player.direction != 1) {
					// getSpinOffset lifts the sprite and also advances the jump's frames and its
					// end, so the jump only progresses while the hero is being drawn.
					g.drawImage(heroFrames[fd], player.x - heroSpriteOffsetX - cameraX, player.y - cameraY - getSpinOffset(),
							Graphics.LEFT | Graphics.BOTTOM);
					return;
				}
				if (fd - attackFrameOffset == 3) {
					dfd = -15;
				}
				drawImageRegionAt(g, heroFrames[fd], player.x - heroSpriteOffsetX + dfd - cameraX,
						player.y - cameraY - getSpinOffset(), Graphics.LEFT | Graphics.BOTTOM);
				return;
			}
			if (player.atTarget == false) {
				// --- Обычное движение ---
				int frame = currentFrame
						+ (int) (System.currentTimeMillis() - animStartTime) % (walkFrames * Player2.frameDuration) / Player2.frameDuration;
				// For hero type 2 moving sideways, offset 3 is replaced by the base frame and
				// later offsets shift down by one. With 6 walk frames the offsets play as 0, 1, 2,
				// 0, 3, 4.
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
				drawImageRegionAt(g, heroFrames[frame], player.x - heroSpriteOffsetX - cameraX, player.y - cameraY,
						Graphics.LEFT | Graphics.BOTTOM);
				return;
			}

			// --- Стоит ---
			int fd = currentFrame;
			if (player.direction != 1) {
				g.drawImage(heroFrames[fd], player.x - heroSpriteOffsetX - cameraX, player.y - cameraY,
						Graphics.LEFT | Graphics.BOTTOM);
				return;
			}
			drawImageRegionAt(g, heroFrames[fd], player.x - heroSpriteOffsetX - cameraX, player.y - cameraY,
					Graphics.LEFT | Graphics.BOTTOM);
			return;
		}
		// Герой погиб — рисуем фиксированный кадр
		int midScreen = player.x + heroSpriteWidth / 2;
		// The last image of each hero set (22 of 23, 17 of 18, 18 of 19) is the fallen frame,
		// drawn 10 px lower.
		int startFrame = getHeroStartFrame(player.heroType);
		if (player.direction != 1) {
			int shiftedX = player.x + heroSpriteWidth / 2 - heroFootOffset;
			g.drawImage(heroFrames[startFrame], shiftedX - cameraX, player.y + 10 - cameraY,
					Graphics.LEFT | Graphics.BOTTOM);
			return;
		}
		drawImageRegionAt(g, heroFrames[startFrame], midScreen - cameraX, player.y + 10 - cameraY,
				Graphics.LEFT | Graphics.BOTTOM);

	}

	// Число кадров ходьбы для направления
	private static int getFrameCount(int direction) {
		// These fields serve as walk-cycle frame counts: runFrameOffset for horizontal,
		// climbFrameOffset for down, dropFrameOffset for up. Any other direction returns 0.
		switch (direction) {
			case 1 :
			case 3 :
				return runFrameOffset;
			case 5 :
				return climbFrameOffset;
			case 11 :
				return dropFrameOffset;
			default :
				return 0;
		}
	}

	private static void drawPickup(Graphics g, int i) {
		if (pickupActive[i] != 0) {
			int w = getImageWidth(1, pickupType[i]);
			int h = getImageHeight(1, pickupType[i]);
			if (rectsOverlap(pickupX[i], pickupY[i] - h, w, h, cameraX, cameraY, 240, 320)) {
				g.drawImage(bonusImages[pickupType[i]], pickupX[i] - cameraX, pickupY[i] - cameraY,
						Graphics.LEFT | Graphics.BOTTOM);
			}
		}

	}

	private static void drawCoin(Graphics g, int i) {
		if (coinActive[i] != 0 && rectsOverlap(coinX[i], coinY[i] - 22, 21, 22, cameraX, cameraY, 240, 320)) {
			g.drawImage(bonusImages[3], coinX[i] - cameraX, coinY[i] - cameraY,
					Graphics.LEFT | Graphics.BOTTOM);
		}

	}

	private static void drawBird(Graphics g, int i) {
		int w = getImageWidth(4, birdType[i]);
		int h = getImageHeight(4, birdType[i]);
		if (rectsOverlap(birdX[i], birdY[i] - h, w, h, cameraX, cameraY, 240, 320)) {
			// кадры декораций начинаются с 12-го
			int animFrame = 12 + birdType[i];
			g.drawImage(miscImages[animFrame], birdX[i] - cameraX, birdY[i] - cameraY,
					Graphics.LEFT | Graphics.BOTTOM);
		}

	}

	private static void drawBurstEffect(Graphics g) {
		// Cycles through images 1 to 3 of miscImages, 50 ms each.
		int burstFrame = 1 + (int) (System.currentTimeMillis() - burstStartTime) % 150 / 50;
		g.drawImage(miscImages[burstFrame], burstX - cameraX, burstY - cameraY,
				Graphics.LEFT | Graphics.BOTTOM);
	}

	private static void drawHeartPulse(Graphics g) {
		int w = bonusImages[2].getWidth();
		int h = bonusImages[2].getHeight();
		if (heartActive) {
			if (rectsOverlap(heartX, heartY - h, w, h, cameraX, cameraY, 240, 320)) {
				g.drawImage(bonusImages[2], heartX - cameraX, heartY - cameraY,
						Graphics.LEFT | Graphics.BOTTOM);
				// Picks image 4 or 5 by whether the elapsed milliseconds are even or odd.
				int animFrame = (int) (System.currentTimeMillis() - heartStartTime) % 2;
				g.drawImage(miscImages[4 + animFrame], heartX - 5 - cameraX, heartY - h - cameraY,
						Graphics.LEFT | Graphics.BOTTOM);
			}

		}

		if (pulseActive) {
			if ((System.currentTimeMillis() - pulseStartTime) < 500) {

				if (rectsOverlap(heartX - 55, heartY - (h + 55), w + (55 * 2), h + (55 * 2), cameraX, cameraY, 240,
						320)) {
					for (int i = 0; i < 16; i++) {
						int animFrame = 6 + (int) (System.currentTimeMillis() - pulseStartTime) % 3;
						g.drawImage(miscImages[animFrame], heartX - heartFrame * (particleDX[i] - particleSpeed[i]) - cameraX,
								heartY - heartFrame * (particleDY[i] - particleSpeed[i]) - cameraY, Graphics.LEFT | Graphics.BOTTOM);
					}

					// heartFrame grows once per visible repaint, so particle spread follows the
					// paint rate. The pulse ends 500 ms after the blast.
					heartFrame++;

				}
			} else {
				pulseActive = false;
				heartFrame = 0;
			}
		}

	}

	private static void drawEnemy(Graphics g, int i) {
		// Выбор набора кадров и зеркалирования в зависимости от направления

		int listAdd = 0;
		int transform = 0;

		// Codes 11, 12 and 14 (moving up) use the second frame pair of the type, the others the
		// first. Transform 2 is Sprite.TRANS_MIRROR and mirrors the frames for codes 1, 6 and 12.
		// Codes not listed keep pair 0 unmirrored.
		if (enemyFrame[i] == 12) {
			listAdd = 2;
			transform = 2;
		} else if (enemyFrame[i] == 14 || enemyFrame[i] == 11) {
			listAdd = 2;
			transform = 0;
		} else if (enemyFrame[i] == 1 || enemyFrame[i] == 6) {
			listAdd = 0;
			transform = 2;
		} else if (enemyFrame[i] == 5 || enemyFrame[i] == 8 || enemyFrame[i] == 3) {
			listAdd = 0;
			transform = 0;
		}

		// Only the frames of the two groups in enemyImageGroups are loaded, so enemyType must be
		// one of them. chooseSpawnType only returns those two.
		int w = getImageWidth(0, enemyType[i]);
		int h = getImageHeight(0, enemyType[i]);
		int sx = getSpriteOffsetX(0, enemyType[i]);
		int sy = getSpriteOffsetY(0, enemyType[i]);

		if (rectsOverlap(enemyX[i], enemyY[i] - h, w, h, cameraX, cameraY, 240, 320)) {
			// Each type owns 4 frames, and the last term flips between 0 and 1 every 70 ms. For
			// example, type 2 moving up in the second half of the cycle gives 8 + 2 + 1 = 11. The
			// int cast of the clock can be negative, so it goes through CMidlet.abs.
			int animFrame = enemyType[i] * 4 + listAdd // 4 кадра анимации на каждый тип
					+ CMidlet.abs((int) System.currentTimeMillis()) % 140 / 70;
			drawImageRegion(g, enemyImages[animFrame], transform, enemyX[i] - sx - cameraX, enemyY[i] + sy - cameraY,
					Graphics.LEFT | Graphics.BOTTOM);
		}

	}

	private static void drawTileMap(Graphics g) {

		int tileSourceIndex = 0;
		int tileFrameIndex = 0;
		int mapRow = -1; // индекс изображения тайла
		int mapCol = -1; // трансформация тайла
		// === ПРОРИСОВКА ТАЙЛОВОЙ КАРТЫ 10×14, тайл 44 пикселя ===
		for (int row = 0; row < 10; row++) {
			for (int col = 0; col < 14; col++) {
				int worldY = row * 44;
				int worldX = col * 44;

				// Пропускаем невидимые тайлы (вне камеры)
				if (rectsOverlap(worldX, worldY, 44, 44, cameraX, cameraY, 240, 320)) {

					// mapRow picks one of the 6 tile images and mapCol is passed as the drawRegion
					// transform. A map value outside 1..21 keeps the previous tile's image and
					// transform.
					switch (levelMap[row][col]) {
						case 1 :
							mapRow = 0;
							mapCol = 0;
							break;
						case 2 :
							mapRow = 1;
							mapCol = 0;
							break;
						case 3 :
							mapRow = 1;
							mapCol = 5;
							break;
						case 4 :
							mapRow = 2;
							mapCol = 0;
							break;
						case 5 :
							mapRow = 2;
							mapCol = 5;
							break;
						case 6 :
							mapRow = 2;
							mapCol = 3;
							break;
						case 7 :
							mapRow = 2;
							mapCol = 6;
							break;
						case 8 :
							mapRow = 3;
							mapCol = 0;
							break;
						case 9 :
							mapRow = 3;
							mapCol = 5;
							break;
						case 10 :
							mapRow = 3;
							mapCol = 3;
							break;
						case 11 :
							mapRow = 3;
							mapCol = 6;
							break;
						case 12 :
							mapRow = 4;
							mapCol = 0;
							break;
						case 13 :
							mapRow = 4;
							mapCol = 5;
							break;
						case 14 :
							mapRow = 4;
							mapCol = 3;
							break;
						case 15 :
							mapRow = 4;
							mapCol = 6;
							break;
						case 16 :
							mapRow = 5;
							mapCol = 0;
							break;
						case 17 :
							mapRow = 5;
							mapCol = 5;
							break;
						case 18 :
							mapRow = 4;
							mapCol = 2;
							break;
						case 19 :
							mapRow = 4;
							mapCol = 7;
							break;
						case 20 :
							mapRow = 4;
							mapCol = 1;
							break;
						case 21 :
							mapRow = 4;
							mapCol = 4;
							break;
						default :
							break;
					}

					// Рисуем тайл
					drawImageRegion(g, mapTiles[mapRow], mapCol, worldX - cameraX, worldY - cameraY,
							Graphics.TOP | Graphics.LEFT);
				}

			}

		}

	}

	private static void drawAllSprites(Graphics g) {
		// Декорации на заднем плане
		for (int i = 0; i < 15; i++) {
			drawBird(g, i);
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
				if (rectsOverlap(enemyX[i], enemyY[i] - h, w, h, cameraX, cameraY, 240, 320)) {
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
				if (rectsOverlap(pickupX[i], pickupY[i] - h, w, h, cameraX, cameraY, 240, 320)) {
					int cx = 0;
					if (pickupType[i] != 0) {
						cx = 7;
					}
					// Pickup and coin shadows share one blink timer and frame, so they all toggle
					// together at most every 80 ms.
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
				if (rectsOverlap(coinX[i], coinY[i] - h, w, h, cameraX, cameraY, 240, 320)) {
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

	private static void buildDrawList() {
		// Построение массива drawOrderKeys[]/drawOrderIds[]
		int idx = 0;

		// Player всегда добавляем первым (id=0)
		drawOrderKeys[0] = player.y;
		drawOrderIds[0] = 0;
		idx++;

		// Эффект сердца (id=500)
		if (heartActive || pulseActive) {
			drawOrderKeys[1] = heartY;
			drawOrderIds[1] = 500;
			idx++;
		}

		int i = 0;
		boolean done = false;
		// Each pass adds enemy i, pickup i, wall i and coin i. Coins are added for every i below
		// 10, collected or not. Since enemyCount is at most 5, passes run for i = 0..9 and stop at
		// i = 10.
		while (done == false) {
			boolean any = false;
			if (i < enemyCount) {
				// Only living enemies go into the sorted list. Killed ones (0) are drawn earlier
				// by drawAllSprites as a flat image, and waiting ones (-1) are not drawn at all.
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
				// drawAllSprites before the sorted pass, so it lies under every sprite.
				if (wallType[i] != 4) {
					drawOrderKeys[idx] = wallY[i];
					drawOrderIds[idx] = 300 + i;
					any = true;
					idx++;
				}
			}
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
		// Sorts by ascending Y. Sprites are anchored at their bottom edge, so objects lower on
		// screen are drawn later and cover those behind them. Equal keys may come out in any
		// order.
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

	private static void renderDrawList(Graphics g) {
		// === Отрисовка в собранном порядке ===
		for (int j = 0; j < drawOrderCount; j++) {
			if (drawOrderIds[j] < 100) { // Игрок (id=0)

				drawPlayer(g);
			} else if (drawOrderIds[j] >= 100 && drawOrderIds[j] < 200) { // Враг
				drawEnemy(g, drawOrderIds[j] - 100);
			}

			else if (drawOrderIds[j] >= 200 && drawOrderIds[j] < 300) { // Бонус
				// Collected pickups and coins remain in the list, so their active flags are
				// checked again here.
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

	private static void loadSplashImage() {
		try {
			splashImage = Image.createImage("/240/killall");
		} catch (Exception e) {
		}

	}

	private static void releaseImages() {
		mapTiles = null;
		barImages = null;
		bonusImages = null;
		enemyImages = null;
		torchImages = null;
		miscImages = null;
		heroFrames = null;

		System.gc(); // отпускаем память

	}

	private static void loadLevelSet() {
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

	private static void loadAllImages() {
		CMidlet.bLoadImage = true;
		loadProgress = 0;
		loadStep = 0;

		// Пошаговая загрузка разных «групп» спрайтов
		try {
			// 1. Тайлы уровня
			loadMapTiles();
			loadProgress += 16;

			// 2. Стены
			loadBarImages();
			loadProgress += 16;

			// 3. Бонусы
			loadBonusImages();
			loadProgress += 16;

			// 4. Враги
			loadEnemyImages();
			loadProgress += 38;

			// 5. Герой по его текущему типу
			loadLevelSet();
			loadProgress += 46;

			// 6. Кадры телепорта
			loadTorchImages();
			loadProgress += 8;

			// 7. Прочее
			loadMiscImages();
			// The increments add up to 163 when every group loads. An exception stops loading at
			// the failing group.
			loadProgress += 23;
		} catch (Exception e) {
			e.printStackTrace();
		}

		CMidlet.bLoadImage = false;

	}

	private static void loadMapTiles() {
		mapTiles = new Image[6];
		// loadFlags is scratch space shared by every loader and cleared after each one.
		loadFlags = null;
		loadFlags = new boolean[6];
		for (int i = 0; i < 6; i++) {
			loadFlags[i] = true;
		}

		CMidlet.loadImageRes(mapTiles, 0, loadFlags, "/240/imgmap", true);

		loadFlags = null;
	}

	private static void loadBarImages() {
		barImages = new Image[6];
		loadFlags = null;

		loadFlags = new boolean[6];
		for (int i = 0; i < 6; i++) {
			// Only the wall types used by this level are loaded, and wallType values must be 0..5.
			if (loadFlags[wallType[i]] == false) {
				loadFlags[wallType[i]] = true;
			}
		}

		CMidlet.loadImageRes(barImages, 0, loadFlags, "/240/imgbar", true);

		loadFlags = null;

	}

	private static void loadBonusImages() {
		bonusImages = new Image[6];
		loadFlags = null;

		loadFlags = new boolean[6];
		for (int i = 0; i < 6; i++) {
			loadFlags[i] = true;
		}

		CMidlet.loadImageRes(bonusImages, 0, loadFlags, "/240/imgbon", true);

		loadFlags = null;

	}

	private static void loadEnemyImages() {
		enemyImages = new Image[4 * 4];
		loadFlags = null;

		loadFlags = new boolean[4 * 4];
		int copy = 4;
		for (int i = 0; i < 2; i++) {
			// Group g owns frames g × 4 to g × 4 + 3, so group 2 loads frames 8 to 11. Groups must
			// be 0..3.
			int start = (enemyImageGroups[i] * copy);
			for (int k = start; k < start + copy; k++) {
				if (loadFlags[k] == false) {
					loadFlags[k] = true;
				}
			}
		}

		CMidlet.loadImageRes(enemyImages, 0, loadFlags, "/240/imgenem", true);

		loadFlags = null;

	}

	private static void loadSquirrelImages() {
		// 23 frames for this hero. The last one, 22, is the fallen frame returned by
		// getHeroStartFrame.
		heroFrames = new Image[4 * 5 + 3];
		loadFlags = null;

		loadFlags = new boolean[4 * 5 + 3];
		for (int i = 0; i < 4 * 5 + 3; i++) {
			loadFlags[i] = true;
		}

		CMidlet.loadImageRes(heroFrames, 0, loadFlags, "/240/imgsqrl", true);

		loadFlags = null;
	}

	private static void loadBunImages() {
		heroFrames = new Image[4 * 4 + 2];
		loadFlags = null;

		loadFlags = new boolean[4 * 4 + 2];
		for (int i = 0; i < 4 * 4 + 2; i++) {
			loadFlags[i] = true;
		}

		CMidlet.loadImageRes(heroFrames, 0, loadFlags, "/240/imgbun", true);

		loadFlags = null;

	}

	private static void loadHamImages() {

		heroFrames = new Image[4 * 4 + 3];
		loadFlags = null;

		loadFlags = new boolean[4 * 4 + 3];
		for (int i = 0; i < 4 * 4 + 3; i++) {
			loadFlags[i] = true;
		}

		CMidlet.loadImageRes(heroFrames, 0, loadFlags, "/240/imgham", true);

		loadFlags = null;

	}

	private static void loadTorchImages() {
		torchImages = new Image[3];
		loadFlags = null;

		loadFlags = new boolean[3];
		for (int i = 0; i < 3; i++) {
			loadFlags[i] = true;
		}

		CMidlet.loadImageRes(torchImages, 0, loadFlags, "/240/imgtor", true);

		loadFlags = null;

	}

	private static void loadMiscImages() {
		miscImages = new Image[16];
		loadFlags = null;

		loadFlags = new boolean[16];
		for (int i = 0; i < 16; i++) {
			loadFlags[i] = true;
		}

		CMidlet.loadImageRes(miscImages, 0, loadFlags, "/240/imgmisc", true);

		loadFlags = null;

	}

	public static void resetGame() {
		releaseImages(); // освобождаем все спрайты
		releaseLevelArrays();
		System.gc(); // сборщик мусора
	}

	private void loadLevelSafe(int record) {
		try {
			readLevelData(record);
		} catch (IOException e) {
			System.out.println("NOT FOUND FILE");
		}
	}

	private void advanceLevel() {
		// переход на следующий уровень или победа
		if (levelNumber < 10) {

			gameState = 5;
			resetGame(); // сбрасываем всё
			GameCanvas.loadLevelScreenImg();
			levelNumber += 1; // переходим дальше
			lastLevel = levelNumber;
			GameCanvas.saveSettings(); // сохраняем прогресс
			loaded = false;
			levelReady = false;
			levelPending = true;
			skipLoad = false;
			// Clearing isRunning ends the play loop, and levelPending makes the next outer pass
			// load the new level.
			isRunning = false;
			CMidlet.Menu.hintIndex = CMidlet.nextInt() % 3;
			System.gc(); // отпускаем память
			return;

		}
		gameState = 10;
		resetGame(); // сбрасываем всё
		GameCanvas.loadFinalImg();
		System.gc(); // отпускаем память

	}

	private static void readLevelData(int levelIndex) throws IOException {
		// exitIndex ends as the last wall of type 4, or -1 when there is none.
		exitIndex = -1;
		DataInputStream dis = new DataInputStream(CMidlet.Instance.getClass().getResourceAsStream("data"));
		// The stream is closed however the reads end.
		try {
			// Records are 1-based and 293 bytes each, so level 3 starts at byte 586. The reads below
			// consume exactly one record.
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
				// All 10 coins start uncollected.
				coinActive[i] = 1;
			}

			// Загрузка декоративных объектов
			for (int i = 0; i < 15; i++) {
				birdX[i] = dis.readShort();
				birdY[i] = dis.readShort();
				birdType[i] = dis.readByte();
			}
		} finally {
			dis.close();
		}
	}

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
		enemyFrame = null;
		enemyState = null;
		enemyStateTime = null;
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
		birdX = null;
		birdY = null;
		birdType = null;
	}

	// Загрузка уровня (режим игры)
	private void initLevel() {
		// Сброс переменных перед загрузкой уровня
		resetFlags();
		// Выставляем число врагов для выбранного уровня
		setEnemyCountForLevel(levelNumber);
		// Создаём массивы в зависимости от параметров уровня
		allocateArrays();
		resetResources();
		// Загружаем данные карты и всех объектов уровня из файла 'data'
		try {
			// readLevelData fills the arrays allocated just above and sets heroType and
			// totalEnemies. So it must come after allocateArrays and before initPlayerState and
			// initCounters.
			loadLevelSafe(levelNumber);

		} catch (Exception e) {
			e.printStackTrace();
		}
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
	 * enemyCount is the number of enemy slots alive at once. The level's total comes from the data
	 * file as totalEnemies. A level outside 1..10 keeps the previous value.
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
			// One slot for each possible draw-list entry: player, heart effect, every enemy slot,
			// 3 pickups, 6 walls and 10 coins. With 5 enemies that is 26. buildDrawList can fill
			// every slot, so this must not be smaller.
			int examples = 2 + enemyCount + 3 + 6 + 10;
			drawOrderKeys = new int[examples];
			drawOrderIds = new int[examples];
			levelMap = new int[10][14]; // 10 строк × 14 столбцов
			birdX = new int[15];
			birdY = new int[15];
			birdType = new int[15];

			wallX = new int[6];
			wallY = new int[6];
			wallType = new int[6];

			coinX = new int[10];
			coinY = new int[10];
			coinActive = new int[10];

			enemyX = new int[enemyCount];
			enemyY = new int[enemyCount];
			enemyFrame = new int[enemyCount];
			enemyState = new int[enemyCount];
			enemyStateTime = new long[enemyCount];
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
		particleDX = new int[16];
		particleDY = new int[16];
		particleSpeed = new int[16];
	}

	private static void resetFlags() { // сбрасываем флаги, счетчики и состояния
		showSplash = true;
		victoryPending = false;
		victorySoundPending = false;

		coinsCollected = 0;

		heartActive = false;
		pulseActive = false;
		cameraShaking = false;
		hitAnimating = false;
		burstActive = false;
		burstPending = false;

		itemFlyActive = false;
		isPlaying = true;

		player.hitRecovering = false; // Сброс флагов игрока
		player.atTarget = true;
		player.itemTaken = false;
		player.attacking = false;
		player.stunned = false;
		player.burstRequested = false;
		player.spinning = false;
		player.animating = false;
		specialActive = false;
		player.warping = false;
		resetMoveFlags();
	}

	private static void resetResources() {
		GameCanvas.saveSettings();
	}

	private void initPlayerState() {
		setLevelParams(player.heroType);
		player.direction = 5;
		// Начальные жизни: с 6-го уровня 4, иначе 3
		if (levelNumber < 6) {
			player.lives = 3;
		} else {
			player.lives = 4;
		}
		player.activeBonus = -1;
		player.rechargeTimer = 0;
		// Стартовая скорость
		Player2.speed = (5 + coinsCollected);
		Player2.frameDuration = 70;
		cameraMargin = Player2.speed + 1;
	}

	private static void setLevelParams(int heroType) {
		switch (heroType) {
			case 0 :
				heroFootOffset = 58;
				heroHitWidth = 30;
				heroHitHeight = 9;
				heroSpriteWidth = 21;
				heroSpriteOffsetX = 3;
				dropFrameOffset = 4;
				climbFrameOffset = 4;
				runFrameOffset = 5;
				frameCount = 5;
				walkFrameOffset = 8;
				sideFrameOffset = 4;
				ladderFrameOffset = 0;
				deathFrameOffset = 13;
				attackFrameOffset = 17;
				break;
			case 1 :
				heroFootOffset = 55;
				heroHitWidth = 33;
				heroHitHeight = 10;
				heroSpriteWidth = 25;
				heroSpriteOffsetX = 5;
				dropFrameOffset = 3;
				climbFrameOffset = 3;
				runFrameOffset = 3;
				frameCount = 4;
				walkFrameOffset = 6;
				sideFrameOffset = 3;
				ladderFrameOffset = 0;
				deathFrameOffset = 9;
				attackFrameOffset = 13;
				break;
			case 2 :
				heroFootOffset = 58;
				heroHitWidth = 30;
				heroHitHeight = 11;
				heroSpriteWidth = 18;
				heroSpriteOffsetX = 8;
				dropFrameOffset = 3;
				climbFrameOffset = 3;
				runFrameOffset = 6;
				frameCount = 3;
				walkFrameOffset = 6;
				sideFrameOffset = 3;
				ladderFrameOffset = 0;
				deathFrameOffset = 11;
				attackFrameOffset = 15;
				break;

		}

		currentFrame = 0; // начальный кадр
		// The warp kill box is 10 px larger on each axis, and killEnemiesNearHeroAfterWarp shifts
		// it 5 px up and left. Hero type 0 gets 40 × 19.
		heroHitBoxW = heroHitWidth + 10;
		heroHitBoxH = heroHitHeight + 10;

	}

	private static void initCounters() {
		enemiesRemaining = totalEnemies;
		enemiesKilled = 0;
		progressText = (enemiesKilled) + "/" + (totalEnemies); // строка статуса "0/N"
		for (int i = 0; i < enemyCount; i++) {
			enemyFrame[i] = 5; // стартовое направление
			// -1 lets spawnEnemy fill each slot on the next enemy update.
			enemyState[i] = -1; // ещё не появился
		}

	}

	private void resetTimers() {

		skillSpawned = false;

		// Pickups appear no sooner than 3 s after the level starts.
		lastEnemySpawnTime = System.currentTimeMillis();
		lastBlinkTime = System.currentTimeMillis();

		for (int i = 0; i < 3; i++) { // Сброс позиций и состояния всех бонусов
			pickupX[i] = 0;
			pickupY[i] = 0;
			pickupActive[i] = 0;
			pickupType[i] = 0;
		}

	}

	public final void run() {
		CMidlet.Menu.showLogo();

		gameLoop(); // запуск главного цикла обновлений

	}

	private void gameLoop() {
		frameCounter = 0;
		lastFpsTime = System.currentTimeMillis();
		while (true) {
			Thread.yield();

			if (levelPending) {
				// Шаги загрузки уровня
				Thread.yield();
				if (loaded == false && CMidlet.bLoadImage == false) {
					// initLevel must run before loadAllImages: which wall, enemy and hero images
					// get loaded depends on wallType, enemyImageGroups and heroType from the level
					// data.
					initLevel();
					if (!skipLoad) {
						loadAllImages();
					}
					centerCamera();
					levelReady = true;
					showMenu(); // отрисовка экрана загрузки
					loaded = true;
				}
				// While images are loading or the level is not ready, continue restarts the outer
				// loop, so the play loop below is not reached.
				if (CMidlet.bLoadImage || !levelReady) {
					continue;
				}
				// ждем нажатия, чтобы перейти к игровому режиму
				if (!skipLoad) {
					// handleInput sets exitRequested only on a fresh press of key bit 2048. With
					// skipLoad set, play starts without waiting for that press.
					handleInput();
				} else {
					exitRequested = true;
				}

				if (!exitRequested) {
					continue;
				}
				// exitRequested is cleared here so that the key press that starts the level does
				// not also fire the hero's action on the first tick.
				skipLoad = false;
				levelReady = false;
				exitRequested = false;
				gameState = 1;
				isRunning = true;
				levelPending = false;
				idleStartTime = 0;
				lastSyncTime = System.currentTimeMillis();
				splashStartTime = System.currentTimeMillis();
				CMidlet.StopMusic();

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
				// Once a second the counter restarts and a GC runs. Ticks still owed from the
				// previous second are dropped.
				if (nowMs - lastFpsTime > 1000) {
					frameCounter = 0;
					lastFpsTime = nowMs;
					System.gc();
				}

				Thread.yield();
				// Limits updates to one per 50 ms since the last reset, at most 20 per second, and
				// a late thread catches up one tick per pass. For example, 420 ms after a reset
				// ticks 0..8 have run (8 × 50 = 400 < 420).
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
							showMenu();
						}
						handleInput();
						if (exitRequested) {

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
				// Play time is added only while the clock has not gone behind lastSyncTime, which
				// is set when the level starts.
				if (isTimeRewound() == false) {
					// Обновляем общее время игры
					playTimeMs = playTimeMs + (System.currentTimeMillis() - frameStartTime);
				}
				frameStartTime = System.currentTimeMillis();
				// When CMidlet.Menu reports it is not shown, the game pauses. pauseGame ends this
				// loop by clearing isRunning.
				if (CMidlet.Menu.isShown() == false) {
					pauseGame();
				}

			}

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

					showMenu();
				}
			}

		}
	}

	private void updateGame() {
		// While the clock is behind lastSyncTime, input and entity updates stop, but the screen
		// and the win/lose checks still run.
		if (isTimeRewound() == false) {
			handleInput();
			lastUpdateTime = System.currentTimeMillis();
			updateEntities();

		}
		showMenu();
		updateLevelStart();

	}

	private void updateLevelStart() {
		// Проверка: жив ли игрок
		if (isPlaying == false) {
			// After death the overlay starts at 1.5 s and game over (state 11) follows at 3 s,
			// both timed from pauseTimer.
			if (showPauseOverlay) {
				if ((System.currentTimeMillis() - pauseTimer) > 3000) {
					// Переход на экран game over
					gameState = 11;
					showPauseOverlay = false;
				}
			} else { // После гибели игрока через 1.5 с — затемнение
				if ((System.currentTimeMillis() - pauseTimer) > 1500) {
					showPauseOverlay = true;
				}
			}

		} else {

			// Проигрыш: если жизней нет — game over
			if (player.lives < 1) {
				isPlaying = false;
				resetMoveFlags();
				pauseTimer = System.currentTimeMillis();
				showPauseOverlay = false;
				return;

			}

			// Победа: все враги уничтожены?
			if (enemiesKilled >= totalEnemies) {
				// victoryTime is set only once. The sound plays after 1 s and the level changes
				// after 5 s. drawHud also waits 1 s before showing the text.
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

	private static boolean isTimeRewound() {
		// Системное время ушло назад
		if ((System.currentTimeMillis() - lastSyncTime) < 0L) {
			return true;
		}
		return false;
	}

	private static void showGameOver() {
		isRunning = false;
		GameCanvas.darkened = true;
		GameCanvas.darken_img = null;
		GameCanvas.panelRows = 2;
		CMidlet.Menu.showLoseMenu();
		GameCanvas.IfMenuOn = true;
	}

	public final void pauseGame() {
		// previousState keeps the state to return to after the pause.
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

	private static boolean isKeyJustPressed(int mask) {
		// A key counts as pressed on its rising edge: the bit is set in keyMask but not in
		// lastKey, which handleInput refreshes at its end. Without that refresh a held key would
		// read as a new press every tick.
		if ((GameCanvas.lastKey & mask) == 0 && (GameCanvas.keyMask & mask) != 0) {
			return true;
		}
		return false;
	}

	private void handleInput() {
		// Финальный экран — выход по нажатию
		if (gameState == 10) {
			if (isKeyJustPressed(2048)) {
				exitRequested = true;
			} else {
				if ((GameCanvas.keyMask & 0x800) == 0) {
					exitRequested = false;
				}
			}
		}

		// Экран перед уровнем
		if (gameState == 5) {
			if (isKeyJustPressed(2048)) {
				exitRequested = true;
			} else {
				if ((GameCanvas.keyMask & 0x800) == 0) {
					exitRequested = false;
				}
			}
		}

		// Игровой режим
		if (gameState == 1) {
			// Если герой не занят действием
			if (player.attacking == false && player.stunned == false && hitAnimating == false && player.warping == false
					&& specialActive == false && player.animating == false && isPlaying) {
				// вниз
				if (isKeyJustPressed(32)) {
					// Movement input is read only while no action runs. A flag is set on a fresh
					// press and cleared once its key bit is released, so holding a key keeps it
					// set.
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
					exitRequested = true;
					System.currentTimeMillis();
				} else {
					if ((GameCanvas.keyMask & 0x800) == 0) {
						exitRequested = false;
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

		if (isKeyJustPressed(8192)) {
			// Сохраняем состояние клавиш для следующего прохода
			GameCanvas.lastKey = GameCanvas.keyMask;
			// lastKey is updated before pausing so the same press is not seen again when play
			// resumes.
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

	private void updateEntities() {
		if (cameraShaking == true) {
			pressedSpin(shakeStep); // тряска камеры
		}

		if (heartActive == true) {
			updateHeart();
		}

		if (burstActive == true) {
			updateBurst(); // полёт снаряда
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
		if ((System.currentTimeMillis() - lastSpawnCheckTime) > 2500) {
			// Every 2.5 s each enemy in a detour (11..14) goes back to chasing, even if it has not
			// reached its target.
			wakeEnemies();
		}

		for (int i = 0; i < enemyCount; i++) {

			if (enemyState[i] == -1) {
				// enemiesRemaining counts the spawns still due. Once it reaches 0, freed slots
				// stay empty.
				if (enemiesRemaining > 0) {
					spawnEnemy(i);
				}

			} else if (enemyState[i] == 0) {
				// убитый враг освобождает слот через 2 сек
				if ((System.currentTimeMillis() - enemyStateTime[i]) > 2000) {
					// A killed slot keeps its body on the map for 2 s, then becomes free for
					// spawning.
					enemyState[i] = -1;
				}

			} else if (enemyState[i] > 10 && enemyState[i] <= 14) {
				updateEnemyRetreat(i);
			} else {

				if (enemyState[i] == 10) {
					if (isEnemyNearPlayer(i) == false) {
						chaseEnemy(i);
						continue;
					}
					// A touching enemy attacks only while the player has lives and is not
					// spinning, dashing, warping or doing a charged hit. State 100 deals the
					// damage on the next update. Otherwise the enemy stays where it is this tick.
					if (player.lives > 0 && player.spinning == false && player.attacking == false
							&& player.warping == false && hitAnimating == false) {
						enemyState[i] = 100; // атака игрока
						continue;
					}
				}
				if (enemyState[i] == 100) {
					activateEnemy(i);
				}
			}
		}
	}

	private void chaseEnemy(int i) {
		// Преследование игрока
		int rad = getEnemyRadius(enemyType[i]);
		int disxPlayer = player.x - enemyX[i];
		int disyPlayer = player.y - enemyY[i];

		// Одно из смещений мало — идти строго по вертикали/горизонтали
		if (disxPlayer < rad && disxPlayer > -rad) {
			if (disyPlayer > 0) { // вниз
				stepEnemy(0, rad, i);
				return;
			}
			stepEnemy(0, -rad, i); // вверх
			return;
		}
		if (disyPlayer < rad && disyPlayer > -rad) {
			if (disxPlayer > 0) { // вправо
				stepEnemy(rad, 0, i);
				return;
			}
			stepEnemy(-rad, 0, i); // влево
			return;
		}
		// Иначе — движение по диагонали
		int diff = disxPlayer / disyPlayer;
		int tox;
		int toy;

		if (disxPlayer > 0) { // вправо
			if (disyPlayer > 0) { // вниз
				if (diff < 1) {
					toy = rad * 9 / 10;
					tox = rad / 2;
				} else if (diff == 1) {
					toy = tox = rad * 7 / 10;
				} else {
					tox = rad * 9 / 10;
					toy = rad / 2;
				}
			} else { // вверх
				int upY;
				if (diff > -1) {
					upY = rad * 9 / 10;
					tox = rad / 2;
				} else if (diff == -1) {
					upY = tox = rad * 7 / 10;
				} else {
					tox = rad * 9 / 10;
					upY = rad / 2;
				}
				toy = -upY;
			}

		} else { // влево
			int leftX;
			if (disyPlayer > 0) { // вниз
				if (diff > -1) {
					toy = rad * 9 / 10;
					leftX = rad / 2;
				} else if (diff == -1) {
					toy = leftX = rad * 7 / 10;
				} else {
					leftX = rad * 9 / 10;
					toy = rad / 2;
				}
			} else { // вверх
				int upY;
				if (diff < 1) {
					upY = rad * 9 / 10;
					leftX = rad / 2;
				} else if (diff == 1) {
					upY = leftX = rad * 7 / 10;
				} else {
					leftX = rad * 9 / 10;
					upY = rad / 2;
				}
				toy = -upY;
			}
			tox = -leftX;
		}
		stepEnemy(tox, toy, i);

	}

	private void stepEnemy(int dx, int dy, int i) {
		int hit = 0;
		int prevFrame = 0;
		boolean flag2 = isEnemyNearerHorizontally(i);
		int oldx = enemyX[i];
		int oldy = enemyY[i];
		int step = getEnemyRadius(enemyType[i]);
		int hh = getSpriteHeight(0, enemyType[i]);
		int imgH = getImageHeight(0, enemyType[i]);
		int imgW = getImageWidth(0, enemyType[i]);
		int ww = getSpriteWidth(0, enemyType[i]);
		// Y moves first and X second. Each axis is undone on its own if it overlaps a live enemy,
		// so an enemy blocked on one axis still slides along the other.
		enemyY[i] += dy;
		// enemyY is the bottom edge and is kept between the image height and 439. X is kept
		// between 0 and 616 minus the image width.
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
			int h = getSpriteHeight(2, wallType[k]);
			int w = getSpriteWidth(2, wallType[k]);

			if (rectsOverlap(enemyX[i], enemyY[i] - hh, ww, hh, wallX[k], wallY[k] - h, w, h)) {
				// hit means the vertical part of the move alone (old X) still overlaps, so the Y
				// step is blocked. prevFrame means the horizontal part alone (old Y) overlaps, so
				// the X step is blocked. The whole move is then undone.
				if (rectsOverlap(oldx, enemyY[i] - hh, ww, hh, wallX[k], wallY[k] - h, w, h)) {
					hit = 1; // мешает движение по Y
				}
				if (rectsOverlap(enemyX[i], oldy - hh, ww, hh, wallX[k], wallY[k] - h, w, h)) {
					prevFrame = 1; // мешает движение по X
				}
				enemyX[i] = oldx;
				enemyY[i] = oldy;

				// A blocked Y step becomes a sideways detour (11 left, 12 right), and a blocked X
				// step a vertical one (14 up, 13 down). The target lies step + 3 px past the
				// wall's edge. A later wall in this loop can overwrite the choice.
				if (hit != 0 && prevFrame == 0) {
					if (dx == 0) {
						if (CMidlet.abs(wallX[k] - (enemyX[i] + ww)) < CMidlet.abs(wallX[k] + w - enemyX[i])) {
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
					if (hit == 0 && prevFrame != 0) {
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
						// blocked (only the diagonal overlaps), flag2 decides: it is true when the
						// player is farther off in X than in Y, and then a sideways detour is
						// chosen over a vertical one.
						if (hit != 0 || prevFrame != 0) {
							continue;
						}
						if (dx < 0 && dy < 0) {
							if (flag2) {
								enemyTargetPos[i] = wallX[k] - ww - (step + 3);
								enemyState[i] = 11; // обход влево
								continue;
							}
							enemyTargetPos[i] = wallY[k] - h - (step + 3);
							enemyState[i] = 14; // обход вверх
							continue;
						}
						if (dx > 0 && dy < 0) {
							if (flag2) {
								enemyTargetPos[i] = wallX[k] + w + (step + 3);
								enemyState[i] = 12; // обход вправо
								continue;
							}
							enemyTargetPos[i] = wallY[k] - h - (step + 3);
							enemyState[i] = 14; // обход вверх
							continue;
						}
						if (dx < 0 && dy > 0) {
							if (flag2) {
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
						if (flag2) {
							enemyTargetPos[i] = wallX[k] + w + (step + 3);
							enemyState[i] = 12; // обход вправо
							continue;
						}
					}
					enemyTargetPos[i] = wallY[k] + hh + (step + 3);
					enemyState[i] = 13; // обход вниз
				}
			}
		}

		// Facing follows the intended step even when the step was undone.
		enemyFrame[i] = getMoveDirectionCode(dx, dy);
	}

	private void activateEnemy(int i) {
		// Враг бьёт игрока, если тот не восстанавливается после удара
		if (isEnemyNearPlayer(i) == true && player.lives > 0 && player.hitRecovering != true) {
			player.lives = player.lives - 1;
			comboTime = System.currentTimeMillis();
			player.hitRecovering = true;
		}

		enemyState[i] = 10;

	}

	private void spawnEnemy(int i) {
		// Спавн врага на случайную позицию вне экрана,
		// не на стене и не на другом враге

		boolean flag = false;
		int imgIndex = chooseSpawnType();
		int ww = getImageWidth(0, imgIndex);
		int hh = getImageHeight(0, imgIndex);

		// Retries random spots without a limit until one is off screen, clear of every wall and at
		// least one pixel away from every live enemy.
		while (flag == false) {

			boolean flag2 = false; // место занято
			int xxx = CMidlet.nextInt() % (616 - ww);
			// Adding hh keeps the top of the bottom-anchored sprite inside the world when the
			// random term is not negative.
			int yyy = CMidlet.nextInt() % (440 - hh) + hh;

			if (!rectsOverlap(xxx, yyy - hh, ww, hh, cameraX, cameraY, 240, 320)) {
				for (int k = 0; k < 6; k++) {
					int w = getSpriteWidth(0, imgIndex);
					int h = getSpriteHeight(0, imgIndex);
					int mw = getSpriteWidth(2, wallType[k]);
					int mh = getSpriteHeight(2, wallType[k]);
					// Если пересекается со стеной — блок
					if (rectsOverlap(xxx, yyy - h, w, h, wallX[k], wallY[k] - mh, mw, mh)) {
						flag2 = true;
						break;
					}
				}

				// Если не пересекается со стеной — проверяем других врагов
				if (flag2 == false) {
					for (int k = 0; k < enemyCount; k++) {
						if (i != k && enemyState[k] != 0 && enemyState[k] != -1) {
							int w = getSpriteWidth(0, imgIndex);
							int h = getSpriteHeight(0, imgIndex);
							int mw = getSpriteWidth(0, enemyType[k]);
							int mh = getSpriteHeight(0, enemyType[k]);
							if (rectsOverlap(xxx, yyy - h, w + 1, h + 1, enemyX[k], enemyY[k] - mh, mw + 1, mh + 1)) {
								flag2 = true;
								break;
							}
						}
					}
					// Если нет пересечений — разместить врага
					if (flag2 == false) {
						initEnemy(i, xxx, yyy, imgIndex);
						flag = true;
					}
				}
			}

		}
	}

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
		// The test uses <=, so chance 70 picks the first group for 71 of the 100 remainders 0..99.
		// A level outside 1..10 leaves chance at 0.
		if ((CMidlet.nextInt() % 100) <= chance) {
			return enemyImageGroups[0];
		}
		return enemyImageGroups[1];

	}

	private static void initEnemy(int i, int x, int y, int type) {
		enemyX[i] = x;
		enemyY[i] = y;
		enemyFrame[i] = (CMidlet.nextInt() % 8);
		enemyState[i] = 10;
		enemyType[i] = type;

		// Counts down the spawns still due. totalEnemies counts spawns over the whole level, while
		// enemyCount limits how many are alive at once.
		enemiesRemaining = enemiesRemaining - 1;
	}

	private void updateEnemyRetreat(int i) {
		// Обход стены: двигаемся до целевой координаты, затем снова преследуем

		int step = getEnemyRadius(enemyType[i]);
		// Moves one step per tick along the detour axis until past enemyTargetPos, then chases
		// again. slideEnemy checks other enemies but not walls.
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

		enemyFrame[i] = getMoveDirectionCode(enemyX[i] - oldx, enemyY[i] - oldy);
	}

	private static void wakeEnemies() { // возвращаем врагов к преследованию

		for (int i = 0; i < enemyCount; i++) {
			if (enemyState[i] != 100 && enemyState[i] != 0 && enemyState[i] != -1) {
				enemyState[i] = 10;
			}
		}
		lastSpawnCheckTime = System.currentTimeMillis();
	}

	/**
	 * Step size in pixels per tick, by enemy type. Other types get 0.
	 */
	private static int getEnemyRadius(int i) {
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
	 * Codes are sums: left 1, right 3, down 5, up 11. So down-left is 6, down-right 8, up-left 12,
	 * up-right 14, and no movement gives 0. player.direction uses the same 1, 3, 5 and 11.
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

	private static boolean isEnemyNearerHorizontally(int i) {
		int xx = CMidlet.abs(player.x - enemyX[i]);
		int yy = CMidlet.abs(player.y - enemyY[i]);
		if (xx > yy) {
			return true;
		}
		return false;
	}

	private static void killEnemy(int i) {
		enemyState[i] = 0;
		enemyStateTime[i] = System.currentTimeMillis();
		enemiesKilled = enemiesKilled + 1;
		progressText = Integer.toString(enemiesKilled) + "/" + Integer.toString(totalEnemies);
	}

	private static boolean isEnemyNearPlayer(int i) {
		int h = getSpriteHeight(0, enemyType[i]);
		int w = getSpriteWidth(0, enemyType[i]);
		if (rectsOverlap(player.x, player.y - heroHitHeight, heroSpriteWidth, heroHitHeight, enemyX[i], enemyY[i] - h, w, h)) {
			return true;
		}
		return false;
	}

	private static boolean isHeroHittingWall(int i) {
		int h = getSpriteHeight(2, wallType[i]);
		int w = getSpriteWidth(2, wallType[i]);
		if (rectsOverlap(player.x, player.y - heroHitHeight, heroSpriteWidth, heroHitHeight, wallX[i], wallY[i] - h, w, h)) {
			return true;
		}
		return false;
	}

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

	private static boolean enemiesCollide(int i, int k) {
		int h = getSpriteHeight(0, enemyType[i]);
		int w = getSpriteWidth(0, enemyType[i]);
		int mh = getSpriteHeight(0, enemyType[k]);
		int mw = getSpriteWidth(0, enemyType[k]);
		if (rectsOverlap(enemyX[i], enemyY[i] - h, w, h, enemyX[k], enemyY[k] - mh, mw, mh)) {
			return true;
		}
		return false;
	}

	/**
	 * Boxes are given as top-left corner, width and height, and edges that only touch do not count
	 * as overlap. A box at x 0 with width 10 does not overlap one at x 10, but does overlap one at
	 * x 9.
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

	private static void updateBurst() {
		// Снаряд летит не дальше 100 пикселей
		if (burstDistance < 100) {

			if (burstPending == true) {
				// попадание во врага
				for (int i = 0; i < enemyCount; i++) {
					if (enemyState[i] != 0 && enemyState[i] != -1) {
						int w = getSpriteWidth(0, enemyType[i]);
						int h = getImageHeight(0, enemyType[i]);
						if (rectsOverlap(burstX, burstY, miscImages[1].getWidth(), miscImages[1].getHeight(), enemyX[i], enemyY[i] - h, w, h)) {
							killEnemy(i);
							burstPending = false;
							break;
						}
					}
				}

				// попадание в стену
				for (int i = 0; i < 6; i++) {
					int w = getSpriteWidth(2, wallType[i]);
					int h = getSpriteHeight(2, wallType[i]);
					if (rectsOverlap(burstX, burstY, miscImages[1].getWidth(), miscImages[1].getHeight(), wallX[i], wallY[i] - h, w, h)) {
						burstActive = false;
						break;
					}
				}
			}

		} else {
			burstActive = false;
		}

		// Перемещаем снаряд
		burstX = burstX + burstDX;
		burstY = burstY + burstDY;
		// For the four directions one of burstDX and burstDY is 0, so this adds the length of the
		// step.
		burstDistance = burstDistance + CMidlet.abs(burstDX + burstDY);
	}

	/**
	 * Steps 0..6 are the light shake and 7..13 the strong one. Each sequence sums to zero on both
	 * axes (light X: −4 + 4 + 3 − 3 − 2 + 1 + 1), so the camera ends where it started. The last
	 * step clears cameraShaking without advancing shakeStep.
	 */
	private static void pressedSpin(int kru) {
		switch (kru) {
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
		switch (kru) {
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

	private void spawnPickups() {
		for (int i = 0; i < 3; i++) {
			// новый бонус не чаще раза в 3 сек
			if (pickupActive[i] == 0 && (System.currentTimeMillis() - lastEnemySpawnTime) > 3000) {
				spawnPickup(i);
			}
		}
	}

	private void spawnPickup(int i) {
		boolean flag = false;
		int whatBonus;

		if ((whatBonus = randomPickupType()) >= 0) {
			int ww = getImageWidth(1, whatBonus);
			int hh = getImageHeight(1, whatBonus);
			while (flag == false) {
				boolean flag2 = false; // место занято
				int xxx = CMidlet.nextInt() % (616 - ww);
				// A pickup spawns off screen with its bottom edge between 60 and 439 when the
				// random term is not negative.
				int yyy = CMidlet.nextInt() % 380 + 60;
				// Не спавним бонус на экране, на стене или на другом бонусе
				if (!rectsOverlap(xxx, yyy - hh, ww, hh, cameraX, cameraY, 240, 320)) {
					for (int k = 0; k < 6; k++) {
						int w = getSpriteWidth(2, wallType[k]);
						int h = getSpriteHeight(2, wallType[k]);
						if (rectsOverlap(xxx, yyy - hh, ww, hh, wallX[k], wallY[k] - h, w, h)) {
							flag2 = true;
							break;
						}
					}
					if (flag2 == false) {
						for (int k = 0; k < 3; k++) {
							if (pickupActive[k] != 0) {
								int w = getImageWidth(1, pickupType[k]);
								int h = getImageHeight(1, pickupType[k]);
								if (rectsOverlap(xxx, yyy - hh, ww, hh, pickupX[k], pickupY[k] - h, w, h)) {
									flag2 = true;
									break;
								}
							}
						}
						if (flag2 == false) {
							activatePickup(i, xxx, yyy, whatBonus);
							flag = true;
						}
					}
				}

			}
			return;
		}
		lastEnemySpawnTime = System.currentTimeMillis();

	}

	private int randomPickupType() {
		int ret = -1;
		int rnum;
		// Remainders 0..49 give the heart (2), but only while none is on the map, held or active.
		// 50..84 give charges (0) and 86..99 the teleport (1). Anything else, including 85 and a
		// blocked heart, gives -1.
		if ((rnum = CMidlet.nextInt() % 100) < 50) {
			if (skillSpawned == false && player.itemTaken == false && heartActive == false) {
				ret = 2;
			}
		} else if (rnum >= 50 && rnum < 85) {
			ret = 0;
		} else if (rnum > 85) {
			ret = 1;
		}

		return ret;
	}

	private void activatePickup(int i, int xxx, int yyy, int whatBonus) {
		if (whatBonus == 2) {
			skillSpawned = true;
		}
		pickupX[i] = xxx;
		pickupY[i] = yyy;
		pickupType[i] = whatBonus;
		pickupActive[i] = 1;
		lastEnemySpawnTime = System.currentTimeMillis();
	}

	private static void collectCoin(int i) {
		itemFlyActive = false;
		itemFlyDown = false;
		itemFlyUp = false;
		itemFlyUp = false;
		flyX = (coinX[i] - cameraX);
		flyY = (coinY[i] - cameraY);
		// The coin flies in steps of 1/8 of the way to the top-right corner. A coin at screen
		// position (75, 200) moves by (20, -24) per repaint.
		flyDX = (235 - flyX) / 8;
		flyDY = (8 - flyY) / 8;

		itemFlyRight = true;
		coinsCollected = coinsCollected + 1;
		// каждая монета ускоряет героя
		if (player.attacking == false) {
			Player2.speed = (5 + coinsCollected);
			cameraMargin = Player2.speed + 1;
		}

		coinActive[i] = 0;
		itemFlyActive = true;
		CMidlet.PlaySound(1);
	}

	private void triggerPickup(int i) {
		itemFlyActive = false;
		itemFlyDown = false;
		itemFlyUp = false;
		itemFlyUp = false;
		// The teleport takes effect at once and drops any held bonus. Charges give 5 uses. The
		// heart is held until the action key releases it.
		if (pickupType[i] == 1) { // ---- Телепорт ----
			player.warping = true;
			resetMoveFlags();
			warpStartTime = System.currentTimeMillis();
			player.activeBonus = -1;
			player.itemTaken = false;
			player.rechargeTimer = 0;
		} else {
			player.activeBonus = pickupType[i];
			flyX = (pickupX[i] - cameraX);
			flyY = (pickupY[i] - cameraY);
			if (player.activeBonus == 0) { // заряды удара
				flyDX = (235 - flyX) / 8;
				flyDY = (8 - flyY) / 8;
				player.rechargeTimer = 5;
				damageText = Integer.toString(player.rechargeTimer);
				itemFlyDown = true;
			} else {
				player.rechargeTimer = 0;
			}
			if (player.activeBonus == 2) { // сердце
				flyDX = (232 - flyX) / 8;
				flyDY = (5 - flyY) / 8;
				itemFlyUp = true;
				player.itemTaken = true;
				skillSpawned = false;
			} else {
				player.itemTaken = false;
			}
			itemFlyActive = true;

		}
		pickupActive[i] = 0;
		CMidlet.PlaySound(1);

	}

	private static int getHitAnimStep() {
		// Steps change every 100 ms. After 300 ms the shockwave is requested once per hit
		// (hitFlagSet), and after 700 ms the hit ends and the walk frame returns.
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
			player.burstRequested = true;
			hitFlagSet = true;
		}

		if ((System.currentTimeMillis() - hitTime) > 700) {
			hitAnimating = false; // выходим
			setHeroFrameForStateSafe(player.direction);
		}

		return 3;

	}

	private static void startShockwave() {
		itemFlyUp = false;
		itemFlyActive = false;
		// The heart is dropped at the hero's feet and goes off 1.5 s later in updateHeart.
		heartX = player.x;
		heartY = player.y;
		heartStartTime = System.currentTimeMillis();
		player.itemTaken = false;
		player.activeBonus = -1;
		heartActive = true;
	}

	private void updateHeart() {
		if ((System.currentTimeMillis() - heartStartTime) > 1500) {
			spawnHeartParticles();
		}

	}

	private static void spawnHeartParticles() {
		int widthHeart = bonusImages[2].getWidth() + (55 * 2);
		int heightHeart = bonusImages[2].getHeight() + (55 * 2);
		// The kill area is the heart image grown by 55 px on every side, the same box
		// drawHeartPulse tests. A 20 × 20 image gives 130 × 130.
		int xxx = heartX - 55;
		int yyy = heartY - heightHeart + 55;
		cameraShaking = true;
		shakeStep = 7;
		for (int i = 0; i < enemyCount; i++) {
			if (enemyState[i] != 0 && enemyState[i] != -1) {
				int h = getSpriteHeight(0, enemyType[i]);
				int w = getImageWidth(0, enemyType[i]);
				if (rectsOverlap(xxx, yyy, widthHeart, heightHeart, enemyX[i], enemyY[i] - h, w, h) && enemyState[i] != 0) {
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
		int candmove = 0;
		int notZero = 0;
		// prevX and prevY must be taken before any movement, because checkHeroAtTarget compares
		// against them to detect that the hero did not move.
		player.prevX = player.x;
		player.prevY = player.y;
		// The projectile leaves 100 ms after the throw animation starts.
		if (player.animating == true && (System.currentTimeMillis() - player.animStartTime) > 100) {
			launchBurst(player.direction);
			player.animating = false;
			setHeroFrameForStateSafe(player.direction);
		}
		if (player.hitRecovering == true && (System.currentTimeMillis() - comboTime) > 3000L) {
			player.hitRecovering = false;
		}

		if (player.attacking == true) {
			damageEnemiesNearHero();
		}
		if (player.burstRequested == true) {
			shockwaveFromPlayer();
			player.burstRequested = false;
		}

		// When several flags are set, all the moves apply and the later one sets the direction:
		// down over up, over left, over right.
		if (moveRight == true) {
			if (player.direction != 3 || player.atTarget) {
				currentFrame = walkFrameOffset;
				animStartTime = System.currentTimeMillis();
			}
			notZero = 1;
			player.direction = 3;
			player.x += Player2.speed;
		}

		if (moveLeft == true) {
			if (player.direction != 1 || player.atTarget) {
				currentFrame = walkFrameOffset;
				animStartTime = System.currentTimeMillis();
			}
			player.direction = 1;
			player.x -= Player2.speed;
			notZero = 1;
		}

		if (moveUp == true) {
			if (player.direction != 11 || player.atTarget) {
				currentFrame = sideFrameOffset;
				animStartTime = System.currentTimeMillis();
			}
			player.direction = 11;
			player.y -= Player2.speed;
			notZero = 1;
		}

		if (moveDown == true) {
			if (player.direction != 5 || player.atTarget) {
				currentFrame = ladderFrameOffset;
				animStartTime = System.currentTimeMillis();
			}
			player.direction = 5;
			player.y += Player2.speed;
			notZero = 1;
		}

		boolean isHidden;

		switch (player.direction) {
			case 5 :
			case 11 :
				isHidden = true; // движение по вертикали
				break;
			default :
				isHidden = false;
				break;
		}

		// While warping, the hero jitters by up to 10 px per axis each tick and kills nearby
		// enemies. It uses a fixed hitbox, which the per-type values below do not overwrite.
		if (player.warping) { // ---- Телепорт: герой дрожит и бьёт врагов рядом
			heroSpriteWidth = 22;
			heroHitHeight = 13;
			heroSpriteOffsetX = 19;
			player.x += CMidlet.nextInt() % 20 - 10;
			player.y += CMidlet.nextInt() % 20 - 10;
			killEnemiesNearHeroAfterWarp();
		}

		// Normal hitbox sizes depend on hero type and on whether the hero faces vertically (5, 11)
		// or horizontally.
		if ((specialActive == false) && (player.warping == false)) {
			heroHitWidth = getHeroWidth(player.heroType, isHidden);
			heroFootOffset = getHeroFootOffset(player.heroType, isHidden);
			heroSpriteWidth = getHeroWidthByType(player.heroType, isHidden);
			heroHitHeight = getHeroOffsetY(player.heroType);
			heroSpriteOffsetX = getHeroOffsetX(player.heroType);
		}

		if ((notZero != 0) || (player.warping)) {
			// Фиксируем позицию игрока в границах уровня
			if (player.x > 616 - heroSpriteWidth) {
				moveRight = false;
				player.x = 616 - heroHitWidth;
			}

			if (player.x < 0) {
				moveLeft = false;
				player.x = 0;
			}

			if (player.y < heroFootOffset) {
				moveUp = false;
				player.y = heroFootOffset;
			}

			if (player.y > 440) {
				moveDown = false;
				player.y = 440;
			}

			// Стены
			for (int i = 0; i < 6; i++) {
				// Push-out uses only the facing direction and sets the hero against the wall side
				// it was moving into.
				if (isHeroHittingWall(i) == true) {
					if (player.direction == 5) {
						player.y = wallY[i] - getSpriteHeight(2, wallType[i]);
					}
					if (player.direction == 11) {
						player.y = wallY[i] + heroHitHeight;
					}
					if (player.direction == 1) {
						player.x = wallX[i] + getSpriteWidth(2, wallType[i]);
					}
					if (player.direction == 3) {
						player.x = wallX[i] - heroSpriteWidth;
					}
					resetMoveFlags();
				}

			}

			if (player.stunned == false && player.warping == false && specialActive == false) {
				// --- Проверяем коллизию с бонусами ---
				if (player.attacking == false) {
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

		// Must follow all of this tick's movement.
		checkHeroAtTarget();

		// Нажата кнопка действия
		if (exitRequested == true) {
			// Here exitRequested is the fresh action-key press read by handleInput.
			applyPendingAction();
			exitRequested = false;
		}
		// A warp lasts 3 s.
		if ((System.currentTimeMillis() - warpStartTime) > 3000) {
			player.warping = false;
		}

		if (cameraShaking == false) {
			updateCamera();
		}

	}

	private static int getHeroWidth(int heroType, boolean vertical) {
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

	private static int getHeroWidthByType(int heroType, boolean vertical) {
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

	private static int getHeroOffsetX(int heroType) {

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

	private static int getHeroOffsetY(int heroType) {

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

	private static int getHeroStartFrame(int heroType) {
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

	private static int getHeroFootOffset(int heroType, boolean vertical) {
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

	private static void setHeroFrameForStateSafe(int direction) {
		switch (direction) {
			case 1 : // влево
			case 3 : // вправо
				currentFrame = walkFrameOffset;
				break;
			case 5 : // вниз
				currentFrame = ladderFrameOffset;
				break;
			case 11 : // вверх
				currentFrame = sideFrameOffset;
				break;
		}
	}

	private static boolean checkHeroAtTarget() {
		// A dash ends when the hero stops moving against a wall or border. Normal speed returns,
		// the hero is stunned for 1 s, and the light shake starts.
		if ((player.x == player.prevX) && (player.y == player.prevY)) {
			player.atTarget = true;
			// Рывок закончился упором — герой оглушён
			if (player.attacking == true) {
				player.attacking = false;
				Player2.frameDuration = 70;
				Player2.speed = (5 + coinsCollected);
				cameraMargin = Player2.speed + 3;
				player.stunned = true;
				currentFrame = attackFrameOffset;
				player.hitStartTime = System.currentTimeMillis();
				cameraShaking = true;
				shakeStep = 0;
			}

			if (player.stunned == true && (System.currentTimeMillis() - player.hitStartTime) > 1000) {
				player.stunned = false;
				setHeroFrameForStateSafe(player.direction);
			}
			return true;
		}
		player.atTarget = false;

		return false;

	}

	private void applyPendingAction() {
		// Priority: held heart first, then charges, then the hero type's own move (0 dash, 1 jump,
		// 2 throw).
		if (player.itemTaken == true) {
			startShockwave();
			return;
		}
		if (player.activeBonus == 0) { // удар зарядом
			performAction(4);
			return;
		}
		performAction(0);

	}

	private void performAction(int action) {
		if (action == 0) { // особое действие героя
			if (player.heroType == 0) {
				startDash();
				return;
			}
			if (player.heroType == 1) {
				startSpinSpecial2();
				return;
			}
			if (player.heroType == 2) {
				startBounceAnim();
				return;
			}

		}

		if (action == 4) {
			itemFlyDown = false;
			itemFlyActive = false;
			hitTime = System.currentTimeMillis();
			hitAnimating = true;
			hitFlagSet = false;
			currentFrame = deathFrameOffset;
		}
	}

	private static void startBounceAnim() {

		// Ignored while a throw is animating or a projectile is flying.
		if (player.animating == false && !burstActive) {
			currentFrame = attackFrameOffset;
			player.animating = true;
			player.animStartTime = System.currentTimeMillis();
		}

	}

	private void startSpinSpecial2() {
		// The jump moves at speed 10 in the facing direction, because hitAll keeps the move flag
		// set. When it lands, getSpinOffset kills nearby enemies and stops the movement.
		Player2.speed = 10;
		cameraMargin = Player2.speed + 1;
		currentFrame = attackFrameOffset;
		player.spinning = true;
		specialActive = true;
		heroHitWidth = 50;
		hitAll();
		exitRequested = false;
		player.swingStartTime = System.currentTimeMillis();

	}

	private void startDash() {

		// The dash runs at speed 13 with 35 ms frames in the facing direction until the hero is
		// blocked.
		Player2.speed = 13;
		cameraMargin = Player2.speed + 1;
		player.attacking = true;
		hitAll();
		exitRequested = false;
		Player2.frameDuration = 35;

	}

	// Высота прыжка в зависимости от прошедшего времени
	private static int getSpinOffset() {
		// Lift per 100 ms step is 0, 30, 47, 50, 50, 47, 30, 0 px. Frames advance at 100, 400 and
		// 700 ms. After 800 ms the landing hit runs once (while spinning is set), and
		// specialActive ends after 1 s.
		if ((System.currentTimeMillis() - player.swingStartTime) < 100) {
			return 0;
		}
		if ((System.currentTimeMillis() - player.swingStartTime) < 200) {
			currentFrame = attackFrameOffset + 1;
			return 30;
		}
		if ((System.currentTimeMillis() - player.swingStartTime) < 300) {
			return 47;
		}
		if ((System.currentTimeMillis() - player.swingStartTime) < 400) {
			return 50;
		}
		if ((System.currentTimeMillis() - player.swingStartTime) < 500) {
			currentFrame = attackFrameOffset + 2;
			return 50;
		}
		if ((System.currentTimeMillis() - player.swingStartTime) < 600) {
			return 47;
		}
		if ((System.currentTimeMillis() - player.swingStartTime) < 700) {
			return 30;
		}
		if ((System.currentTimeMillis() - player.swingStartTime) < 800) {
			currentFrame = attackFrameOffset + 3;
			return 0;
		}
		if ((System.currentTimeMillis() - player.swingStartTime) > 1000) {
			specialActive = false;
			setHeroFrameForStateSafe(player.direction);
		}
		if (player.spinning == true) {
			Player2.speed = (5 + coinsCollected);
			cameraMargin = Player2.speed + 1;

			hitEnemiesNearHero();
			player.spinning = false;
			resetMoveFlags();
		}

		return 0;
	}

	private static void hitEnemiesNearHero() {
		// The hit box is the hero box grown by 15 px on each side.
		int wh = heroSpriteWidth + 30;
		int hh = heroHitHeight + 30;
		int xxx = player.x - 15;
		int yyy = player.y - 15 - heroHitHeight;
		cameraShaking = true;
		shakeStep = 0;
		for (int i = 0; i < enemyCount; i++) {
			if (enemyState[i] != 0 && enemyState[i] != -1) {
				int w = getSpriteWidth(0, enemyType[i]);
				int h = getSpriteHeight(0, enemyType[i]);
				if (rectsOverlap(xxx, yyy, wh, hh, enemyX[i], enemyY[i] - h, w, h)) {
					killEnemy(i);
				}
			}
		}

	}

	private static void hitAll() {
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

	private static void damageEnemiesNearHero() {

		for (int i = 0; i < enemyCount; i++) {
			if (enemyState[i] != 0 && enemyState[i] != -1) {
				int w = getImageWidth(0, enemyType[i]);
				int h = getSpriteHeight(0, enemyType[i]);
				if (rectsOverlap(player.x, player.y - heroHitHeight, heroHitWidth, heroHitHeight, enemyX[i], enemyY[i] - h, w, h)) {
					killEnemy(i);
				}
			}
		}

	}

	// Бросок снаряда в направлении взгляда
	private static void launchBurst(int direction) {
		burstActive = true;
		burstDX = 0;
		burstDY = 0;
		burstX = player.x + heroSpriteWidth / 2;
		burstY = player.y - 35;
		if (direction == 3) {
			burstDX = 17;
		} else if (direction == 1) {
			burstDX = -17;
		} else if (direction == 5) {
			burstDY = 17;
		} else if (direction == 11) {
			burstDY = -17;
		}
		burstDistance = 0;
		currentFrame = attackFrameOffset;
		burstPending = true;
		burstStartTime = System.currentTimeMillis();
	}

	// Удар зарядом по площади вокруг героя
	private static void shockwaveFromPlayer() {
		// The area is the hero box grown by 30 px on each side. Each use costs one charge, and the
		// bonus is dropped when the count reaches 0.
		int wh = heroSpriteWidth + 60;
		int hh = heroHitHeight + 60;
		int xxx = player.x - 30;
		int yyy = player.y - 30 - heroHitHeight;
		cameraShaking = true;
		shakeStep = 0;
		for (int i = 0; i < enemyCount; i++) {
			if (enemyState[i] != 0 && enemyState[i] != -1) {
				int w = getSpriteWidth(0, enemyType[i]);
				int h = getSpriteHeight(0, enemyType[i]);
				if (rectsOverlap(xxx, yyy, wh, hh, enemyX[i], enemyY[i] - h, w, h)) {
					killEnemy(i);
				}
			}
		}
		player.rechargeTimer--;
		damageText = Integer.toString(player.rechargeTimer);
		if (player.rechargeTimer < 1) {
			player.activeBonus = -1;
		}
	}

	private static void killEnemiesNearHeroAfterWarp() {
		int xxx = player.x - 5;
		int yyy = player.y - 5 - heroHitHeight;
		for (int i = 0; i < enemyCount; i++) {
			if (enemyState[i] != 0 && enemyState[i] != -1) {
				int w = getSpriteWidth(0, enemyType[i]);
				int h = getSpriteHeight(0, enemyType[i]);
				if (rectsOverlap(xxx, yyy, heroHitBoxW, heroHitBoxH, enemyX[i], enemyY[i] - h, w, h)) {
					killEnemy(i);
				}
			}
		}

	}

	// Высота хитбокса: 0 — враг, 2 — стена
	private static int getSpriteHeight(int kind, int type) {
		// Hitbox sizes, separate from image sizes. Unknown kinds or types give -1.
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
	private static int getSpriteWidth(int kind, int type) {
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
		if (kind == 0) {
			// The enemy size is read from the first frame of the type's group, so that group must
			// be loaded.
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

	private static void resetMoveFlags() {
		moveUp = false;
		moveDown = false;
		moveLeft = false;
		moveRight = false;
	}

	private void updateCamera() {
		int oldX;
		int oldY;
		do {
			followCamera();
			oldX = cameraX;
			oldY = cameraY;
		} while ((oldX != cameraX) || (oldY != cameraY));

	}

	private static void centerCamera() {
		// Centers on the hero, then clamps to the world: X 0 to 376 (616 − 240) and Y 0 to 120
		// (440 − 320).
		cameraX = player.x + (heroHitWidth / 2) - (240 / 2);
		if (cameraX < 0) {
			cameraX = 0;
		}
		if ((cameraX + 240) >= 616) {
			cameraX = 616 - 240;
		}
		cameraY = (player.y - (heroFootOffset / 2)) - (320 / 2);
		if (cameraY < 0) {
			cameraY = 0;
		}

		if ((cameraY + 320) >= 440) {
			cameraY = 440 - 320;
		}

	}

	private static void followCamera() {
		int oldx = cameraX;
		int oldy = cameraY;

		int dirX = 0;
		// The camera leads by 22 px horizontally or 26 px vertically in the facing direction.
		// Below, its move per tick is limited by cameraMargin.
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
		cameraX = (player.x + (heroHitWidth / 2) - (240 / 2) + (dirX));

		// Проверка границ
		if (cameraX < 0) {
			cameraX = 0;
		}

		if ((cameraX + 240) >= 616) {
			cameraX = 616 - 240;
		}

		cameraY = ((player.y - (heroFootOffset / 2)) - (320 / 2) + (dirY));
		if (cameraY < 0) {
			cameraY = 0;
		}

		if ((cameraY + 320) >= 440) {
			cameraY = 440 - 320;
		}

		// Ограничение скорости смещения камеры

		if (CMidlet.abs(oldx - cameraX) > cameraMargin) {
			if ((oldx - cameraX) < 0) {
				cameraX = oldx + cameraMargin;
			} else {
				cameraX = oldx - cameraMargin;
			}

		}
		if (CMidlet.abs(oldy - cameraY) > cameraMargin) {
			if ((oldy - cameraY) < 0) {

				cameraY = oldy + cameraMargin;
				return;
			}
			cameraY = oldy - cameraMargin;

		}

	}

}
