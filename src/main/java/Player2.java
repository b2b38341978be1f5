/**
 * The hero. GameEngine keeps the one instance in GameEngine.player and sets every value before
 * play; the hero's position is his bottom-left corner in the 616 × 440 world.
 */
public final class Player2 {
	public int x;
	public int y;
	public int prevX; // позиция до хода этого тика
	public int prevY;
	public int heroType; // 0 белка, 1 заяц, 2 хомяк
	public int direction; // 1 влево, 3 вправо, 5 вниз, 11 вверх
	public int lives;
	public int activeBonus; // -1 нет, 0 заряды, 2 сердце
	public int charges; // оставшиеся заряды
	public boolean heartHeld; // сердце в руках
	public boolean dashing; // рывок
	public boolean stunned; // оглушён после рывка
	public boolean shockwaveRequested; // удар зарядом ждёт волны
	public boolean airborne; // прыжок ещё не приземлился
	public boolean throwing; // бросок
	public boolean warping; // телепорт
	public boolean hitRecovering; // неуязвим после удара врага
	public boolean stopped; // не сдвинулся за тик
	public long throwStartTime; // начало броска
	public long stunStartTime; // начало оглушения
	public long jumpStartTime; // начало прыжка
	public static int speed; // пикселей за тик
	public static int frameDuration; // мс на кадр
}
