/*
 * Runs the menus, splash screens and key input for a fixed 240x320 play area on a full-screen MIDP
 * canvas, and keeps a small settings record in a record store. The constructor finds the soft-key
 * codes, places the play area on the screen, loads or resets the saved settings and creates the
 * GameEngine. paint clips and translates to the play area, then picks a draw method from
 * GameEngine.gameState and menu_state; beginPaint asks for a repaint and waits for it. keyPressed
 * sends keys either to handleMenuKey, which moves the selection and switches menu_state, or into
 * the static keyMask bit set. Images live in static fields, are loaded lazily by the load methods
 * and are set to null to free memory between screens.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * Nearly every field is static and shared by every instance; only hintIndex belongs to the
 * instance.
 */
public final class GameCanvas extends Canvas {
    // ==================== ЭКРАН ====================
    public static Image logo_img;
    /**
     * Serves as the menu background, and drawLogo falls back to it once logo_img has been
     * released.
     */
    public static Image bg_img;
    public static Image arrow_img;
    public static Image panelMiddle_img;
    public static Image panelTop_img;
    public static Image panelBottom_img;
    public static Image select_img;
    /**
     * Tiled in 16-pixel steps over the whole play area; drawInGameMenu sets it to null right after
     * it draws the overlay.
     */
    public static Image darken_img;
    public static Image press_img;

    // ==================== ИГРОВЫЕ ОБЪЕКТЫ ====================
    public static GameEngine engine;

    // ==================== СОСТОЯНИЕ МЕНЮ ====================
    public static int menu_state;
    /**
     * When true, drawCurrentScreen draws the screen chosen by menu_state and keyPressed passes
     * keys to handleMenuKey instead of keyMask.
     */
    public static boolean IfMenuOn;
    /**
     * Holds the very array passed to setMenu, not a copy, so updateSoundState writes straight into
     * the CMidlet menu arrays.
     */
    public static String[] menu;
    /**
     * Index into menu; handleMenuKey wraps it modulo menu.length.
     */
    public static int selectedMenuItem;
    /**
     * Page of DEFAULT_CONTROLS shown in state 21, kept at 0 or 1.
     */
    public static int controlsPage;
    /**
     * Written when the info screen closes and copied back into selectedMenuItem when the help
     * screen closes.
     */
    public static int selectedMenuItem_save;
    /**
     * Set by showResumeMenu and cleared by showMainMenu; while it is set, FIRE on the info screen
     * does not return to the main menu.
     */
    public static boolean pauseMenuShown;
    public static boolean infoLocked;
    /**
     * Makes drawMainMenu draw the background only on the first paint after showMainMenu.
     */
    public static boolean redrawMenuBg;
    /**
     * Number of middle panel pieces in the in-game menu frame; it becomes 2 when the controls
     * screen closes.
     */
    public static int panelRows;

    // ==================== ЭКРАН ====================
    public static int x_Off;
    /**
     * Offsets of the play area's top-left corner on the screen; paint translates by them, so draw
     * code always uses play-area coordinates.
     */
    public static int y_Off;
    public static int ScreenWidth;
    public static int ScreenHeight;

    // ==================== КОНСТАНТЫ ====================
    public static final String[] DEFAULT_CONTROLS = {
        "4 - влево", "6 - вправо", "2 - вниз", "8 - вверх",
        "5 - обычный удар,", "использование", "бонуса"
    };

    // ==================== СОХРАНЕНИЕ ====================
    public static RecordStore RStor;
    /**
     * Five entries that resetScores fills from Default; saveSettings does not write them to the
     * record.
     */
    public static int[] Score = new int[]{0, 0, 0, 0, 0};
    public static int[] Default = new int[]{4999, 3999, 2999, 1999, 999};
    /**
     * Stored as the first field of the settings record; the field initializer gives true when
     * nothing has been loaded.
     */
    public static boolean Sound = true;

    // ==================== КЛАВИАТУРА ====================
    public static int leftSoftKey;
    /**
     * A value of 0 means no soft key was found; key codes from a soft key never match a digit
     * constant.
     */
    public static int rightSoftKey;
    /**
     * Bit set of held keys, built by setPressKeyDown with one power-of-two bit per key or
     * direction.
     */
    public static int keyMask;
    public static int lastKey;

    /**
     * Set once the pause overlay has been drawn, so drawInGameMenu does not darken the screen
     * again.
     */
    public static boolean darkened;
    /**
     * Index into CMidlet.STR_MAS_HINT, chosen in startNewGame.
     */
    public int hintIndex;
    /**
     * When true, the next paint fills the screen with color 0 before the play area is drawn.
     */
    public static boolean Render;
    /**
     * drawFinal draws the final text at y 230 - finalScroll, so a value of 100 puts it at y 130.
     */
    public static int finalScroll;
    /**
     * Set at the end of paint and cleared by beginPaint, which waits for it.
     */
    public static boolean isPaint;

    // ==================== METHODS ====================
    // Detects the key codes of the soft keys for the running phone
    private void detectSoftKeys() {
        // The probes run in order: vendor class checks first, then fixed key names, then a scan of
        // all codes. Each later probe that matches overwrites the earlier result.
        leftSoftKey = 0;
        rightSoftKey = 0;
        try {
            // Class.forName succeeds only when the vendor class is on the device, and then fixed
            // codes are used and every other probe is skipped.
            Class.forName("com.siemens.mp.game.Light");
            leftSoftKey = -1;
            rightSoftKey = -4;
            return;
        } catch (ClassNotFoundException e) {
        }
        try {
            Class.forName("com.motorola.phonebook.PhoneBookRecord");
            // This vendor reports either negative or positive codes, so the key name at -21
            // decides which pair is used.
            if (getKeyName(-21).toUpperCase().indexOf("SOFT") >= 0) {
                leftSoftKey = -21;
                rightSoftKey = -22;
            } else {
                leftSoftKey = 21;
                rightSoftKey = 22;
            }
            return;
        } catch (ClassNotFoundException e) {
        }
        try {
            // The -6 check runs after the 21 check, so if both names contain SOFT, the -6/-7 pair
            // wins.
            if (getKeyName(21).toUpperCase().indexOf("SOFT") >= 0) {
                leftSoftKey = 21;
                rightSoftKey = 22;
            }
            if (getKeyName(-6).toUpperCase().indexOf("SOFT") >= 0) {
                leftSoftKey = -6;
                rightSoftKey = -7;
            }
        } catch (Exception e) {
        }
        // Scans codes -127 to 126. A name with SOFT and 1 sets the left key, one with 2 sets the
        // right key, and a later code overrides an earlier match; for example a name SOFT1 at -6
        // sets leftSoftKey to -6.
        for (int i = -127; i < 127; i++) {
            try {
                if (getKeyName(i).toUpperCase().indexOf("SOFT") >= 0) {
                    if (getKeyName(i).indexOf("1") >= 0) leftSoftKey = i;
                    if (getKeyName(i).indexOf("2") >= 0) rightSoftKey = i;
                }
            } catch (Exception e) {
                // Any code whose name lookup throws resets both keys to -6 and -7. The scan goes
                // on, so a later match can still change them.
                leftSoftKey = -6;
                rightSoftKey = -7;
            }
        }
    }

    // ==================== CONSTRUCTOR ====================
    public GameCanvas() {
        keyMask = 0;
        // Full-screen mode is set before getWidth and getHeight are read, so they report the whole
        // display.
        setFullScreenMode(true);
        menu_state = 0;
        detectSoftKeys();
        ScreenWidth = super.getWidth();
        ScreenHeight = super.getHeight();

        // centre the 240x320 play area on the screen
        x_Off = ScreenWidth / 2 - 120;
        // A 240x320 screen gives offsets 0 and 0. A 320x240 screen gives x_Off 160 - 120 = 40 and
        // y_Off 120 - 160 = -40.
        y_Off = ScreenHeight / 2 - 160;

        // When the screen is more than 4 pixels smaller than the play area, that offset becomes 0,
        // so the area is cut on one side only instead of both. For 320x240, y_Off changes from -40
        // to 0.
        if (ScreenWidth + 4 < CMidlet.SCREEN_W) x_Off = 0;
        if (ScreenHeight + 4 < CMidlet.SCREEN_H) y_Off = 0;

        int numRecords = 0;
        try {
            // Opens the store, creating it when it is absent; if this fails, numRecords stays 0
            // and the settings are reset.
            RStor = RecordStore.openRecordStore("DataSet", true);
            numRecords = RStor.getNumRecords();
        } catch (Exception e) {
        }

        // Saved settings count as present only when the store holds exactly one record. Zero or
        // several records trigger resetScores, which rewrites a single record.
        if (numRecords != 1) resetScores();
        else loadSettings();

        engine = new GameEngine();
        // Keeps drawCurrentScreen off the play and final screens until a game is started or
        // resumed.
        GameEngine.isRunning = false;
    }

    private static void clipToPlayArea(Graphics g) {
        // After the translate, every draw method uses play-area coordinates, with 120,160 at the
        // centre.
        g.setClip(x_Off, y_Off, CMidlet.SCREEN_W, CMidlet.SCREEN_H);
        g.translate(x_Off, y_Off);
    }

    private static void clearGaps(Graphics g) {
        // Replaces the current clip before filling, so the fill covers everything from the origin,
        // 380 pixels down, and later drawing is no longer held inside the play area.
        g.setClip(0, 0, CMidlet.SCREEN_W, 380);
        g.fillRect(0, 0, CMidlet.SCREEN_W, 380);
    }

    private static void initGraphics(Graphics g, int color) {
        g.setColor(color);
        clearGaps(g);
    }

    /**
     * The optional clear runs before clipToPlayArea, so it uses screen coordinates and also fills
     * the gaps around the play area. isPaint is set last so beginPaint sees a finished frame.
     */
    public final void paint(Graphics g) {
        if (Render) {
            initGraphics(g, 0);
            Render = false;
        }
        clipToPlayArea(g);
        drawCurrentScreen(g);
        isPaint = true;
    }

    private void drawLoadLvl(Graphics g) {
        GameEngine.drawBackground(g);
        drawFrame(g, 40, 12, 2);
        // levelNumber starts at 1, so level 1 shows STR_LOAD_LVL[0].
        CMidlet.drawStringImage(g, CMidlet.STR_LOAD_LVL[GameEngine.levelNumber - 1], 120, 22, CMidlet.HCENTERVCENTER);
        TextWrapper.DrawWrapped(g, CMidlet.STR_MAS_HINT[hintIndex], CMidlet.DRAW_HINT_DX, CMidlet.DRAW_HINT_DY,
                CMidlet.HINT_WIDTH, CMidlet.LEFTTOP, 101);
        g.drawImage(press_img, CMidlet.DRAW_LOADBAR_DX, CMidlet.SCREEN_H, CMidlet.LEFTBOTTOM);
        // While loading, a bar loadProgress pixels wide grows from x 34; once levelReady is true
        // the prompt replaces it.
        if (!GameEngine.levelReady) {
            g.setColor(14411790);
            g.fillRect(34, 288, GameEngine.loadProgress, CMidlet.DRAW_PBIN_H);
        } else {
            CMidlet.drawStringImage(g, "Нажмите 5", 120, 298, CMidlet.HCENTERVCENTER);
        }
    }

    /**
     * Shown in menu state 15 after New Game is picked; FIRE there calls startNewGame(false).
     */
    private void drawStory(Graphics g) {
        GameEngine.drawBackground(g);
        drawFrame(g, 40, 7, 6);
        TextWrapper.DrawWrapped(g, CMidlet.STR_START, 60, 8, 120, CMidlet.LEFTTOP, 101);
        g.drawImage(press_img, CMidlet.DRAW_LOADBAR_DX, CMidlet.SCREEN_H, CMidlet.LEFTBOTTOM);
        CMidlet.drawStringImage(g, "Нажмите 5", 120, 298, CMidlet.HCENTERVCENTER);
    }

    // Draws a panel: top piece, count middle pieces, bottom piece
    private static void drawFrame(Graphics g, int x, int y, int count) {
        g.drawImage(panelTop_img, x, y, CMidlet.LEFTBOTTOM);
        for (int i = 0; i < count; i++) {
            g.drawImage(panelMiddle_img, x, y + 36 * i, CMidlet.LEFTTOP);
        }
        g.drawImage(panelBottom_img, x, y + count * 36, CMidlet.LEFTTOP);
    }

    private static void drawFinal(Graphics g) {
        GameEngine.drawBackground(g);
        // The darkening tiles are drawn over a fresh background on each paint, so the shade does
        // not build up over frames.
        for (int y = 0; y < CMidlet.SCREEN_H; y += 16)
            for (int x = 0; x < CMidlet.SCREEN_W; x += 16)
                g.drawImage(darken_img, x, y, CMidlet.LEFTTOP);

        // The text starts at y 230 and moves up as finalScroll grows.
        CMidlet.drawStringImage(g, CMidlet.STR_FINAL, 120, 230 - finalScroll, CMidlet.HCENTERVCENTER);
        g.drawImage(press_img, CMidlet.DRAW_LOADBAR_DX, CMidlet.SCREEN_H, CMidlet.LEFTBOTTOM);
        CMidlet.drawStringImage(g, "Нажмите 5", 120, 298, CMidlet.HCENTERVCENTER);
    }

    private void drawCurrentScreen(Graphics g) {
        // The checks run in order. The loading screen (state 5) wins even over menus; the final
        // screen needs isRunning; play is drawn only while no menu is on.
        if (GameEngine.gameState == 5) {
            drawLoadLvl(g);
            return;
        }
        if (GameEngine.isRunning && GameEngine.gameState == 10) {
            drawFinal(g);
            return;
        }
        if (engine != null && !IfMenuOn && GameEngine.isRunning && GameEngine.gameState == 1) {
            GameEngine.drawPlayScreen(g);
            return;
        }
        // With no menu and no matching game state, nothing is drawn in this frame.
        if (!IfMenuOn) return;
        // Menu draws that use images run in try blocks, so a null image (which makes drawImage
        // throw) skips the frame instead of ending the paint. State 14 takes keys in keyPressed
        // but draws nothing here.
        switch (menu_state) {
            case 0:
                drawLogo(g);
                break;
            case 10:
                try { drawMainMenu(g); } catch (Exception e) {}
                break;
            case 11:
            case 20:
                try { drawInGameMenu(g); } catch (Exception e) {}
                break;
            case 12:
                drawInfo(g);
                break;
            case 13:
                drawHelp(g);
                break;
            case 15:
                drawStory(g);
                break;
            case 21:
                try { drawControls(g); } catch (Exception e) {}
                break;
        }
    }

    private void drawInfo(Graphics g) {
        GameEngine.drawBackground(g);
        drawFrame(g, 40, 26, 4);
        if (menu_state == 12) {
            int y = 20;
            for (int i = 0; i < CMidlet.Info.length; i++) {
                y += 15;
                CMidlet.drawStringImage(g, CMidlet.Info[i], 120, y, CMidlet.HCENTERVCENTER);
                // Lines are 15 pixels apart, with 5 more after each odd index so they group in
                // pairs: y runs 35, 50, 70, 85, 105 and so on.
                if (i % 2 == 1) y += 5;
            }
        }
    }

    private void drawMainMenu(Graphics g) {
        if (redrawMenuBg) {
            GameEngine.drawBackground(g);
            redrawMenuBg = false;
        }
        drawFrame(g, 40, 181, 3);
        // Shows up to seven items centred on the selection, shifted at either end. With 10 items
        // and selection 0, min -3 moves max to 6 and min to 0. With selection 9, max 12 is cut to
        // 9 and min becomes 9 - 6 = 3.
        int minItem = selectedMenuItem - 3;
        int maxItem = selectedMenuItem + 3;
        if (minItem < 0) {
            maxItem -= minItem;
            minItem = 0;
        }
        if (maxItem > menu.length - 1) {
            minItem = menu.length - 1 - 6;
            if (minItem < 0) minItem = 0;
            maxItem = menu.length - 1;
        }
        for (int i = minItem; i <= maxItem; i++) {
            CMidlet.drawStringImage(g, menu[i], 70, 190 + (i - minItem) * 15, CMidlet.LEFTTOP);
            // Rows are 15 pixels apart from y 190; the cursor is centred 5 pixels lower, at x 54,
            // on the selected row.
            if (i == selectedMenuItem) g.drawImage(select_img, 54, 195 + (i - minItem) * 15, CMidlet.HCENTERVCENTER);
        }
        // The bars above and below mark items hidden outside the window.
        if (minItem > 0) {
            g.setColor(0x0000000F);
            g.fillRect(80, 176, 80, 4);
        }
        if (maxItem != menu.length - 1) {
            g.setColor(0x0000000F);
            g.fillRect(80, 294, 80, 4);
        }
    }

    private void drawInGameMenu(Graphics g) {
        // The darkening overlay is drawn only once, and darken_img is released after it. darkened
        // must be cleared before this menu can darken the screen again.
        if (!darkened) {
            loadDarkenImg();
            for (int y = 0; y < CMidlet.SCREEN_H; y += 16)
                for (int x = 0; x < CMidlet.SCREEN_W; x += 16)
                    g.drawImage(darken_img, x, y, CMidlet.LEFTTOP);
            darken_img = null;
            darkened = true;
        }
        drawFrame(g, 40, 69, panelRows);
        // Same windowing as drawMainMenu but two items each side of the selection; with selection
        // 0, min -2 moves max to 4 and min to 0, showing items 0 to 4.
        int minItem = selectedMenuItem - 2;
        int maxItem = selectedMenuItem + 2;
        if (minItem < 0) {
            maxItem -= minItem;
            minItem = 0;
        }
        if (maxItem > menu.length - 1) {
            minItem = menu.length - 1 - 5;
            if (minItem < 0) minItem = 0;
            maxItem = menu.length - 1;
        }
        for (int i = minItem; i <= maxItem; i++) {
            // Rows are 17 pixels apart from y 73, with the cursor at x 59 and 5 pixels lower.
            CMidlet.drawStringImage(g, menu[i], 75, 73 + (i - minItem) * 17, CMidlet.LEFTTOP);
            if (i == selectedMenuItem) g.drawImage(select_img, 59, 78 + (i - minItem) * 17, CMidlet.HCENTERVCENTER);
        }
        // These bars mark items hidden above or below the window.
        if (minItem > 0) {
            g.setColor(16777215);
            g.fillRect(80, 59, 80, 4);
        }
        if (maxItem != menu.length - 1) {
            g.setColor(16777215);
            g.fillRect(80, 172, 80, 4);
        }
    }

    // Shows one page (four lines) of the control help
    private void drawControls(Graphics g) {
        drawFrame(g, 40, 69, 2);
        // Four lines per page. With the 7 control lines, page 0 shows lines 0 to 3 and page 1
        // shows lines 4 to 6. handleMenuKey keeps controlsPage within 0 and 1.
        int firstLine = controlsPage * 4;
        int lastLine = firstLine + 4 - 1;
        if (lastLine > DEFAULT_CONTROLS.length - 1) lastLine = DEFAULT_CONTROLS.length - 1;
        for (int i = firstLine; i <= lastLine; i++) {
            CMidlet.drawStringImage(g, DEFAULT_CONTROLS[i], 55, 73 + (i - firstLine) * 17, CMidlet.LEFTTOP);
        }
        if (firstLine > 0) {
            // The same arrow image, turned round, points the other way on the left.
            g.drawRegion(arrow_img, 0, 0, arrow_img.getWidth(), arrow_img.getHeight(), Sprite.TRANS_ROT180, 55, 141,
                    CMidlet.LEFTBOTTOM);
        }
        if (lastLine != DEFAULT_CONTROLS.length - 1) {
            g.drawImage(arrow_img, 165, 141, CMidlet.LEFTBOTTOM);
        }
    }

    private static void drawLogo(Graphics g) {
        // Clears the area on each paint. After showLogo sets logo_img to null, the centred
        // background is drawn instead; if both images are null, nothing is drawn.
        if (logo_img == null) {
            if (bg_img != null) {
                initGraphics(g, 0);
                GameEngine.drawImageAt(g, bg_img, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
            }
        } else {
            initGraphics(g, 0);
            GameEngine.drawImageAt(g, logo_img, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    /**
     * Fixed help text; any key in state 13 returns to the main menu through keyPressed.
     */
    private void drawHelp(Graphics g) {
        GameEngine.drawBackground(g);
        drawFrame(g, 40, 26, 4);
        TextWrapper.DrawWrapped(g, "Управление:", 120, 35, 120, CMidlet.HCENTERVCENTER, 101);
        TextWrapper.DrawWrapped(g, "4, 6 - движение влево, вправо", 60, 50, 120, CMidlet.LEFTTOP, 101);
        TextWrapper.DrawWrapped(g, "8, 2 - движение вверх, вниз", 60, 80, 120, CMidlet.LEFTTOP, 101);
        TextWrapper.DrawWrapped(g, "5 - обычный удар, использование бонуса", 60, 110, 120, CMidlet.LEFTTOP, 101);
    }

    public final void beginPaint() {
        // In menus other than the logo, a single synchronous repaint is enough. Otherwise the call
        // blocks, yielding, until paint sets isPaint or the canvas is no longer shown.
        if (IfMenuOn && menu_state != 0) {
            repaint();
            serviceRepaints();
            return;
        }
        // isPaint is cleared before the request, so an earlier paint cannot end the wait.
        isPaint = false;
        repaint();
        // isShown stops the loop when the canvas is hidden, since paint would not be called then.
        while (!isPaint && isShown()) {
            serviceRepaints();
            GameEngine.yield();
        }
    }

    /**
     * Blocks the calling thread until the main menu is shown, looping on the clock after the
     * initial setup.
     */
    public final void showLogo() {
        IfMenuOn = true;
        CMidlet.Init();
        TextWrapper.init();
        try {
            // Both loads can set bg_img; loadLogoAndMenu also loads the logo. Failures are printed
            // and the loop still runs, so drawLogo draws whichever image exists.
            loadBgImg();
            loadLogoAndMenu();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            boolean logoShowing = true;
            long time = System.currentTimeMillis();

            Render = true;
            CMidlet.PlayMusic();
            while (logoShowing) {
                GameEngine.yield();
                // Once SHOW_LOGO_TIME has passed, the logo is released and a full clear is
                // requested on each pass, so drawLogo switches to the background.
                if (System.currentTimeMillis() - time > CMidlet.SHOW_LOGO_TIME) {
                    Render = true;
                    if (logo_img != null) {
                        logo_img = null;
                        System.gc();
                    }
                    beginPaint();
                }
                // After 4000 ms the main menu is set up and the loop ends; showMainMenu moves
                // menu_state away from 0.
                if (System.currentTimeMillis() - time > 4000) {
                    try { System.gc(); IfMenuOn = true; } catch (Exception e) {}
                    showMainMenu();
                    Render = true;
                    logoShowing = false;
                }
                // While menu_state is 0, beginPaint waits for each paint to finish before the loop
                // checks the clock again.
                beginPaint();
                GameEngine.yield();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Also puts lastLevel back to 1 and saves Sound and lastLevel; Score itself lives only in
     * memory.
     */
    private static void resetScores() {
        try {
            for (int i = 0; i < Score.length; i++) Score[i] = Default[i];
            GameEngine.lastLevel = 1;
            saveSettings();
        } catch (Exception e) {
        }
    }

    /**
     * Record 1 holds a boolean then an int, in the order saveSettings writes them. An empty record
     * leaves the current values, and any read error falls back to resetScores.
     */
    private static void loadSettings() {
        try {
            int len = RStor.getRecordSize(1);
            if (len > 0) {
                ByteArrayInputStream b = new ByteArrayInputStream(RStor.getRecord(1));
                DataInputStream di = new DataInputStream(b);
                Sound = di.readBoolean();
                GameEngine.lastLevel = di.readInt();
                di.close();
                b.close();
            }
        } catch (Exception e) {
            resetScores();
        }
    }

    /**
     * Writes Sound then lastLevel as a single record. Deleting and recreating the store gives the
     * new record id 1 again, which loadSettings reads and the constructor's one-record check
     * expects. Errors are swallowed and the values stay in memory only.
     */
    public static void saveSettings() {
        try {
            if (RStor.getNumRecords() > 0) {
                RStor.closeRecordStore();
                RecordStore.deleteRecordStore("DataSet");
                RStor = RecordStore.openRecordStore("DataSet", true);
            }
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream dio = new DataOutputStream(b);
            dio.writeBoolean(Sound);
            dio.writeInt(GameEngine.lastLevel);

            // Flushing before toByteArray makes sure every written byte is in the buffer.
            dio.flush();
            byte[] sd = b.toByteArray();
            RStor.addRecord(sd, 0, sd.length);
            dio.close();
            b.close();
        } catch (Exception e) {
        }
    }

    /**
     * Keeps the array reference and always starts with the first item selected.
     */
    private static void setMenu(String[] newMenu) {
        menu = newMenu;
        selectedMenuItem = 0;
    }

    public final void showMainMenu() {
        pauseMenuShown = false;
        logo_img = null;
        loadMainMenuImg();
        redrawMenuBg = true;
        menu_state = 10;
        // After a saved level past 1, the menu with the continue entry is used.
        if (GameEngine.lastLevel > 1) setMenu(CMidlet.MenuMainC);
        else setMenu(CMidlet.MenuMain);
        System.gc();
    }

    /**
     * State 11 is the pause menu; pauseMenuShown keeps the info screen from leaving to the main
     * menu.
     */
    public final void showResumeMenu() {
        pauseMenuShown = true;
        menu_state = 11;
        loadInGameMenuImg();
        setMenu(CMidlet.MenuResume);
    }

    /**
     * State 20 is the lose menu; it shares drawInGameMenu with the pause menu but has its own
     * entries.
     */
    public final void showLoseMenu() {
        loadInGameMenuImg();
        menu_state = 20;
        setMenu(CMidlet.MenuGameLose);
    }

    /**
     * The setting is written at once, so it survives a restart.
     */
    private static void turnMusicOn() {
        Sound = true;
        CMidlet.ReplayMusic();
        saveSettings();
    }

    private static void turnMusicOff() {
        CMidlet.StopMusic();
        Sound = false;
        saveSettings();
    }

    private static void updateSoundState() {
        // Replaces the selected label in the menu array. Since setMenu keeps CMidlet's array, the
        // new label stays the next time that menu is shown, which is why handleMenuKey matches
        // sound entries with equals.
        if (Sound) menu[selectedMenuItem] = CMidlet.STR_SOUND_ON;
        else menu[selectedMenuItem] = CMidlet.STR_SOUND_OFF;
    }

    // ИЗОБРАЖЕНИЕ
    private static void loadInGameMenuImg() {
        // Each image loads only when its field is null, so repeated calls cost nothing once they
        // are loaded.
        if (panelMiddle_img == null || panelTop_img == null || panelBottom_img == null) loadFullPanelImg();
        if (select_img == null) loadSelectImg();
        if (arrow_img == null) loadArrowImg();
    }

    public static void loadFinalImg() {
        if (bg_img == null) loadBgImg();
        if (darken_img == null) loadDarkenImg();
        if (press_img == null) loadPressToActImg();
    }

    private static void loadMainMenuImg() {
        if (bg_img == null) loadBgImg();
        if (panelMiddle_img == null || panelTop_img == null || panelBottom_img == null) loadFullPanelImg();
        if (select_img == null) loadSelectImg();
    }

    public static void loadLevelScreenImg() {
        if (bg_img == null) loadBgImg();
        if (panelMiddle_img == null || panelTop_img == null || panelBottom_img == null) loadFullPanelImg();
        if (press_img == null) loadPressToActImg();
    }

    private void startNewGame(boolean continueSaved) {
        GameEngine.skipLoad = false;
        engine.loaded = false;
        // A new game starts from level 1 and saves that at once; continuing keeps the saved
        // lastLevel.
        if (!continueSaved) { GameEngine.lastLevel = 1; saveSettings(); }
        GameEngine.levelNumber = GameEngine.lastLevel;
        // State 5 makes drawCurrentScreen show drawLoadLvl until the state changes.
        GameEngine.gameState = 5;
        if (continueSaved) {
            // The continue path skips the story screen, so the loading-screen images are loaded
            // here, and the cursor image is dropped because no menu follows.
            loadLevelScreenImg();
            select_img = null;
        }
        // Picks one of three loading hints, which drawLoadLvl indexes with hintIndex.
        hintIndex = CMidlet.nextInt() % 3;
        GameEngine.levelReady = false;
        // With the menu off, later keys go to keyMask; levelPending and levelReady false mark the
        // level as waiting to load.
        IfMenuOn = false;
        GameEngine.levelPending = true;
        System.gc();
    }

    private static void restartLevel() {
        // Unlike startNewGame, skipLoad is true, and levelNumber and gameState are left as they
        // are; the level arrays are released before the level is flagged to load again.
        GameEngine.skipLoad = true;
        engine.loaded = false;
        GameEngine.releaseLevelArrays();
        GameEngine.levelReady = false;
        IfMenuOn = false;
        GameEngine.levelPending = true;
    }

    private static void loadSelectImg() {
        // Each loader leaves its field unchanged when createImage throws, so a missing resource
        // shows up only when a draw method uses the null image.
        try { select_img = Image.createImage(CMidlet.StrImageFolder + CMidlet.fImgCursor); } catch (Exception e) {}
    }

    private static void loadBgImg() {
        try { bg_img = Image.createImage(CMidlet.StrImageFolder + CMidlet.fImgStart); } catch (Exception e) {}
    }

    private static void loadPressToActImg() {
        try { press_img = Image.createImage(CMidlet.StrImageFolder + CMidlet.fImgPBar); } catch (Exception e) {}
    }

    private static void loadArrowImg() {
        try { arrow_img = Image.createImage(CMidlet.StrImageFolder + CMidlet.fImgPtr); } catch (Exception e) {}
    }

    private static void loadFullPanelImg() {
        try {
            panelMiddle_img = Image.createImage(CMidlet.StrImageFolder + CMidlet.fImgMM_m);
            panelTop_img = Image.createImage(CMidlet.StrImageFolder + CMidlet.fImgMM_t);
            panelBottom_img = Image.createImage(CMidlet.StrImageFolder + CMidlet.fImgMM_b);
        } catch (Exception e) {}
    }

    public static void loadDarkenImg() {
        try { darken_img = Image.createImage(CMidlet.StrImageFolder + CMidlet.fImgDarken); } catch (Exception e) {}
    }

    private static void loadLogoAndMenu() {
        try {
            // If the logo fails to load, the background line is skipped too, but showLogo has
            // already tried loadBgImg.
            logo_img = Image.createImage(CMidlet.StrImageFolder + "l");
            bg_img = Image.createImage(CMidlet.StrImageFolder + CMidlet.fImgStart);
        } catch (Exception e) {}
    }

    // Sets or clears the given bits of a key mask
    private static int changekeyMask(int mask, int bits, boolean set) {
        // Clearing bits 2 from mask 10 gives 8; setting bits 2 on 8 gives 10 again.
        if (!set) return mask & ~bits;
        return mask | bits;
    }

    public final void keyPressed(int keyCode) {
        try {
            // Keys are ignored during the logo (state 0).
            if (menu_state == 0) return;
            if (IfMenuOn) {
                switch (menu_state) {
                    case 10:
                    case 11:
                    case 12:
                    case 14:
                    case 15:
                    case 20:
                    case 21:
                        handleMenuKey(keyCode);
                        return;
                    case 13:
                        showMainMenu();
                        // Closing help restores the selection saved when the info screen closed.
                        selectedMenuItem = selectedMenuItem_save;
                        beginPaint();
                        return;
                    default:
                        return;
                }
            }
            // During state 20 a soft key calls pauseGame, and the key is still recorded in the
            // mask.
            if ((keyCode == leftSoftKey || keyCode == rightSoftKey) && GameEngine.gameState == 20) {
                if (GameEngine.gameState != 100) engine.pauseGame();
                else GameEngine.gameState = engine.previousState;
                setPressKeyDown(keyCode, true);
            } else setPressKeyDown(keyCode, true);
        } catch (Exception e) { e.printStackTrace(); }
    }

    // Updates the key mask for a pressed or released key;
    // pressing a direction releases the other directions
    private void setPressKeyDown(int key, boolean pressed) {
        // Soft keys use bits 4096 and 8192. Directions use 2 up, 128 left, 8 right, 32 down and
        // 2048 fire. Digits 1 to 9 also set their own bits, 16384 to 4194304, doubling per digit.
        try {
            if (key == leftSoftKey) {
                keyMask = changekeyMask(keyMask, 4096, pressed);
            } else if (key == rightSoftKey) {
                keyMask = changekeyMask(keyMask, 8192, pressed);
            } else {
                // The digit bit is set only when the mapped key is the matching digit itself.
                switch (getGameAction(key)) {
                    case UP:
                        if (key == KEY_NUM2) keyMask = changekeyMask(keyMask, 32768, pressed);
                        keyMask = changekeyMask(keyMask, 2, pressed);
                        // Pressing a direction or fire clears the other four of those bits but not
                        // their digit bits. With 4 held (128 and 131072), pressing 6 sets 8 and
                        // 524288 and clears 128 while 131072 stays.
                        if (pressed) {
                            keyMask = changekeyMask(keyMask, 8, false);
                            keyMask = changekeyMask(keyMask, 32, false);
                            keyMask = changekeyMask(keyMask, 128, false);
                            keyMask = changekeyMask(keyMask, 2048, false);
                        }
                        break;
                    case LEFT:
                        if (key == KEY_NUM4) keyMask = changekeyMask(keyMask, 131072, pressed);
                        keyMask = changekeyMask(keyMask, 128, pressed);
                        if (pressed) {
                            keyMask = changekeyMask(keyMask, 8, false);
                            keyMask = changekeyMask(keyMask, 32, false);
                            keyMask = changekeyMask(keyMask, 2, false);
                            keyMask = changekeyMask(keyMask, 2048, false);
                        }
                        break;
                    case RIGHT:
                        if (key == KEY_NUM6) keyMask = changekeyMask(keyMask, 524288, pressed);
                        keyMask = changekeyMask(keyMask, 8, pressed);
                        if (pressed) {
                            keyMask = changekeyMask(keyMask, 128, false);
                            keyMask = changekeyMask(keyMask, 32, false);
                            keyMask = changekeyMask(keyMask, 2, false);
                            keyMask = changekeyMask(keyMask, 2048, false);
                        }
                        break;
                    case DOWN:
                        if (key == KEY_NUM8) keyMask = changekeyMask(keyMask, 2097152, pressed);
                        keyMask = changekeyMask(keyMask, 32, pressed);
                        if (pressed) {
                            keyMask = changekeyMask(keyMask, 8, false);
                            keyMask = changekeyMask(keyMask, 128, false);
                            keyMask = changekeyMask(keyMask, 2, false);
                            keyMask = changekeyMask(keyMask, 2048, false);
                        }
                        break;
                    case FIRE:
                        if (key == KEY_NUM5) keyMask = changekeyMask(keyMask, 262144, pressed);
                        keyMask = changekeyMask(keyMask, 2048, pressed);
                        if (pressed) {
                            keyMask = changekeyMask(keyMask, 8, false);
                            keyMask = changekeyMask(keyMask, 128, false);
                            keyMask = changekeyMask(keyMask, 32, false);
                            keyMask = changekeyMask(keyMask, 2, false);
                        }
                        break;
                    default:
                        // Keys with no game action map by key code: pound 1024, star 256, 0 512,
                        // and each digit to its direction bit plus its digit bit.
                        switch (key) {
                            case KEY_POUND: keyMask = changekeyMask(keyMask, 1024, pressed); break;
                            case KEY_STAR: keyMask = changekeyMask(keyMask, 256, pressed); break;
                            case KEY_NUM0: keyMask = changekeyMask(keyMask, 512, pressed); break;
                            case KEY_NUM1: keyMask = changekeyMask(keyMask, 1, pressed); keyMask = changekeyMask(keyMask, 16384, pressed); break;
                            case KEY_NUM2: keyMask = changekeyMask(keyMask, 2, pressed); keyMask = changekeyMask(keyMask, 32768, pressed); break;
                            case KEY_NUM3: keyMask = changekeyMask(keyMask, 4, pressed); keyMask = changekeyMask(keyMask, 65536, pressed); break;
                            case KEY_NUM4: keyMask = changekeyMask(keyMask, 128, pressed); keyMask = changekeyMask(keyMask, 131072, pressed); break;
                            case KEY_NUM5: keyMask = changekeyMask(keyMask, 2048, pressed); keyMask = changekeyMask(keyMask, 262144, pressed); break;
                            case KEY_NUM6: keyMask = changekeyMask(keyMask, 8, pressed); keyMask = changekeyMask(keyMask, 524288, pressed); break;
                            case KEY_NUM7: keyMask = changekeyMask(keyMask, 64, pressed); keyMask = changekeyMask(keyMask, 1048576, pressed); break;
                            case KEY_NUM8: keyMask = changekeyMask(keyMask, 32, pressed); keyMask = changekeyMask(keyMask, 2097152, pressed); break;
                            case KEY_NUM9: keyMask = changekeyMask(keyMask, 16, pressed); keyMask = changekeyMask(keyMask, 4194304, pressed); break;
                        }
                        break;
                }
            }
        } catch (Exception e) {}
    }

    public final void keyReleased(int keyCode) {
        try {
            // Release clears only the bits of that key and leaves the other held keys in the mask.
            setPressKeyDown(keyCode, false);
        } catch (Exception e) {}
    }

    private void handleMenuKey(int keyCode) {
        if (!IfMenuOn) return;
        int action;
        // Keypad digits 2, 4, 5, 6 and 8 are forced to their actions over getGameAction, so they
        // work even where a device maps them to other actions.
        if (keyCode == KEY_NUM5) {
            action = FIRE;
        } else action = getGameAction(keyCode);
        if (keyCode == KEY_NUM8) action = DOWN;
        if (keyCode == KEY_NUM2) action = UP;
        if (keyCode == KEY_NUM4) action = LEFT;
        if (keyCode == KEY_NUM6) action = RIGHT;

        switch (action) {
            case UP:
                // Wraps upward: with 5 items, (0 + 5 - 1) % 5 moves the selection from 0 to 4.
                selectedMenuItem = (selectedMenuItem + menu.length - 1) % menu.length;
                beginPaint();
                return;
            case LEFT:
                if (menu_state == 21) {
                    controlsPage--;
                    // At the first or last page the value is clamped and the method returns with
                    // no repaint.
                    if (controlsPage < 0) { controlsPage = 0; return; }
                    beginPaint();
                    return;
                }
                break;
            case RIGHT:
                if (menu_state == 21) {
                    controlsPage++;
                    if (controlsPage > 1) { controlsPage = 1; return; }
                    beginPaint();
                    return;
                }
                break;
            case DOWN:
                selectedMenuItem = (selectedMenuItem + 1) % menu.length;
                beginPaint();
                return;
            case FIRE:
                // FIRE leaves info for the main menu only when no pause menu is up and infoLocked
                // is clear; the index is saved and the selection set to 0 either way.
                if (menu_state == 12) {
                    if (!pauseMenuShown && !infoLocked) showMainMenu();
                    selectedMenuItem_save = selectedMenuItem;
                    selectedMenuItem = 0;
                    beginPaint();
                    return;
                }
                if (menu_state == 21) {
                    // Marking the screen darkened keeps the overlay from being drawn again over
                    // the pause menu, and panelRows 2 sizes its frame.
                    darkened = true;
                    panelRows = 2;
                    showResumeMenu();
                    beginPaint();
                    return;
                }
                if (menu_state == 15) {
                    startNewGame(false);
                    return;
                }
                if (menu_state == 10) {
                    // Entries are matched by reference, so the menu must hold the very String
                    // objects of the CMidlet arrays. New Game moves to the story screen and frees
                    // the cursor image.
                    if (menu[selectedMenuItem] == CMidlet.MenuMain[0]) {
                        select_img = null;
                        loadPressToActImg();
                        menu_state = 15;
                        System.gc();
                        beginPaint();
                        return;
                    }
                    if (menu[selectedMenuItem] == CMidlet.MenuMainC[0]) {
                        startNewGame(true);
                        return;
                    }
                    // Sound entries are matched with equals because updateSoundState swaps their
                    // labels.
                    if (menu[selectedMenuItem].equals(CMidlet.STR_SOUND_ON)) {
                        turnMusicOff();
                        updateSoundState();
                        beginPaint();
                        return;
                    }
                    if (menu[selectedMenuItem].equals(CMidlet.STR_SOUND_OFF)) {
                        turnMusicOn();
                        updateSoundState();
                        beginPaint();
                        return;
                    }
                    if (menu[selectedMenuItem] == CMidlet.MenuMain[2]) {
                        menu_state = 13;
                        beginPaint();
                    }
                    if (menu[selectedMenuItem] == CMidlet.MenuMain[3]) {
                        menu_state = 12;
                        Render = true;
                        beginPaint();
                    }
                    // The exit entry stops music and ends the MIDlet.
                    if (menu[selectedMenuItem] == CMidlet.MenuMain[4]) {
                        CMidlet.StopMusic();
                        CMidlet.Instance.destroyApp(false);
                        CMidlet.Instance.notifyDestroyed();
                        return;
                    }
                    break;
                }
                if (menu_state == 11) {
                    // Resume drops the menu images, turns play back on, restores the state saved
                    // in engine.previousState and stops the music.
                    if (menu[selectedMenuItem] == CMidlet.MenuResume[0]) {
                        // Menu images are released before play resumes, and loadInGameMenuImg
                        // reloads them the next time a menu needs them.
                        panelTop_img = null; panelMiddle_img = null; panelBottom_img = null;
                        select_img = null; arrow_img = null;
                        IfMenuOn = false;
                        GameEngine.isRunning = true;
                        GameEngine.gameState = engine.previousState;
                        CMidlet.StopMusic();
                        System.gc();
                        return;
                    }
                    if (menu[selectedMenuItem].equals(CMidlet.STR_SOUND_ON)) {
                        turnMusicOff();
                        updateSoundState();
                        beginPaint();
                        return;
                    }
                    if (menu[selectedMenuItem].equals(CMidlet.STR_SOUND_OFF)) {
                        turnMusicOn();
                        updateSoundState();
                        beginPaint();
                        return;
                    }
                    // Opens the controls screen at its first page.
                    if (menu[selectedMenuItem] == CMidlet.MenuResume[2]) {
                        menu_state = 21;
                        controlsPage = 0;
                        beginPaint();
                        return;
                    }
                    // Quit resets the game and goes back to the main menu; the arrow image is
                    // released since only the pause menu loads it.
                    if (menu[selectedMenuItem] == CMidlet.MenuResume[3]) {
                        GameEngine.resetGame();
                        arrow_img = null;
                        showMainMenu();
                        return;
                    }
                }
                if (menu_state == 20) {
                    // Retry drops the panel and cursor images and reloads the current level
                    // through restartLevel.
                    if (menu[selectedMenuItem] == CMidlet.MenuGameLose[0]) {
                        // The panel and selector images are dropped before the level restarts, and
                        // loadInGameMenuImg loads them again for the next menu.
                        panelTop_img = null; panelMiddle_img = null; panelBottom_img = null; select_img = null;
                        restartLevel();
                        System.gc();
                        return;
                    }
                    // The second entry resets the game and returns to the main menu.
                    if (menu[selectedMenuItem] == CMidlet.MenuGameLose[1]) {
                        GameEngine.resetGame();
                        showMainMenu();
                    }
                }
                break;
        }
    }
}
