import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point that also holds shared statics: menu string arrays, layout and resource-name
 * constants, a fixed table of random numbers, packed-image loading, and MIDI music and sound
 * playback; the lifecycle methods create the single GameCanvas and stop or restart music around
 * pauses.
 */
public class CMidlet extends MIDlet 
{
	/**
	 * Set on the first startApp; the resource loaders and players call
	 * Instance.getClass().getResourceAsStream, so they need startApp to have run first.
	 */
	public static CMidlet   Instance = null;

	public static GameCanvas 	Menu;
	
	/**
	 * Used only inside Init to fill MasRnd and then set to null, so later random values come from
	 * nextInt, not from Rnd.
	 */
	public static Random   Rnd;
	/**
	 * Index of the next MasRnd entry that nextInt returns; nextInt wraps it back to 0 at
	 * RND_NUMBER_COUNT.
	 */
	public static int 	   CurRnd;
	public static int[]    MasRnd;
	public static final int RND_NUMBER_COUNT = 80;

	public static final long     SHOW_LOGO_TIME = 2000;
	
	public static final String   STR_DATA = "data"; 

	public static String[]   MenuMain,MenuMainC,MenuResume,MenuOption,MenuHelp,MenuMini,MenuGameLose,MenuRecords;
	public static String[]   Info,Info1;
	public static String[]   Help;
	public static final String STR_SOUND_ON_MINI  = "Звук вкл.",
		                   STR_SOUND_OFF_MINI = "Звук выкл.";
	
	public static final String
		STR_MENU_CON  ="Продолжить",
		STR_RESTART   ="Заново",
		STR_SOUND_ON  ="Звук включен",
		STR_SOUND_OFF ="Звук выключен",
	        STR_MENU_RESUME = "Продолжить",
		STR_MENU_ABOUT  = "Об авторах",
		STR_MENU_HELP   = "Помощь",
		STR_MENU_CONTROL= "Управление",
		STR_MENU_EXIT   = "Выход",
                
                STR_MENU_PLAY   ="Играть",
                
                STR_MENU_TO_MAIN="Выйти";
		
	public static final String[]
		STR_MAS_MENU_INFO={"Гейм дизайн:","Иванов Пётр", "Программирование:", "Сидоров Андрей", "Графика:", "Петрова Анна"};

         public static final String[] STR_LOAD_LVL=
                {"Уровень 1",
                 "Уровень 2",
                 "Уровень 3",
                 "Уровень 4",
                 "Уровень 5",
                 "Уровень 6",
                 "Уровень 7",
                 "Уровень 8",
                 "Уровень 9",
                 "Последний уровень",};

         public static final String[] STR_MAS_HINT=
                       {"Собирайте желуди, они увеличивают вашу скорость",
                        "Бомбы наносят вред только вашим врагам",
                        "Удар наковальней бьет вокруг вас",};

         public static final String STR_FINAL="Злобные насекомые получили сполна и были вынуждены спасаться бегством. Команда зверей защитила родную опушку и теперь им нет отбоя от самочек. Впереди счастливые времена!";

         public static final String STR_START="В мирный и веселый лес вторглись гадкие пауки и пиявки. Три смельчака - белка, заяц и хомяк, - должны выдворить паразитов, используя свою недюжую силу и изворотливый ум...";
         
         
	/**
	 * Anchor values match the MIDP Graphics bit flags: TOP(16)|LEFT(4)=20,
	 * HCENTER(1)|VCENTER(2)=3, TOP(16)|RIGHT(8)=24, BOTTOM(32)|LEFT(4)=36.
	 */
	public static final int LEFTTOP=20;
	public static final int HCENTERVCENTER=3;
	public static final int RIGHTTOP=24;
        public static final int LEFTBOTTOM=36;

/**
 *  SCREEN_W - ширина игрового экрана
 *  SCREEN_H - высота игрового экрана
 */



         public static final String StrImageFolder   = "/240/";

         public static final int SCREEN_W = 240;
	public static final int SCREEN_H = 320;
        
        public static final String fImgLose        = "l240";
	public static final String fImgStart       = "o240";
        public static final String fImgCursor      = "c240";

        public static final String fImgMM_m        = "mm176_m";
	public static final String fImgMM_t        = "mm176_t";
	public static final String fImgMM_b        = "mm176_b";
        
        public static final String fImgKA   = "killall";
        
        public static final String fImgPBar = "pb240";//прогрессбар
        
        
        
        public static final int DRAW_LVLCNT_DY              = 15;
        public static final int DRAW_HINT_DY                = 37;
        public static final int DRAW_HINT_DX                = 50;

        public static final int DRAW_HINT_STR_DY            = 15;
        
	public static final int DRAW_HINT_BG_DY             = 25;
	public static final int DRAW_HINT_BG_DX             = 10;
        
        
	public static final int DRAW_LOADBAR_DX             = 30;
        public static final int DRAW_LOADBAR_DY             = 32;
	public static final int DRAW_LOADPROGRESS_DY        = 22;
	public static final int DRAW_LOADPROGRESS_DX        = 4;

	public static final int DRAW_HIGHLIGHTBAR_HH        = 10;
        public static final int HINT_WIDTH              = 136;
	
        public static final int DRAW_PBIN_H                = 18;
	
	public static final int FINAL_DX                = 10;
	public static final int FINAL_DY                = 10;
	
	public static final int PRESS5_BGH = 20;
	public static final int LOAD_INFO_DY             = 160;
        
        public static final int LOAD_MAP_PROG=16;
        public static final int LOAD_BAR_PROG=16;
        public static final int LOAD_BON_PROG=16;
        public static final int LOAD_ENEM_PROG=38;
        public static final int LOAD_HERO_PROG=46;
        public static final int LOAD_TORN_PROG=8;
        public static final int LOAD_MISC_PROG=23;
	
	public static final String fImgMap         = "imgmap";
	public static final String fImgBar         = "imgbar";
        public static final String fImgBon         = "imgbon";
        public static final String fImgEnem        = "imgenem";
        public static final String  fImgSqrl       = "imgsqrl";
        public static final String fImgBun         = "imgbun";
        public static final String fImgHam         = "imgham";
        public static final String  fImgTor        = "imgtor";
        public static final String  fImgMisc       = "imgmisc";
        
	public static final String fImgDarken      = "imgdarken";
	public static final String fImgScroll      = "scroll";
	public static final String  fImgPtr        = "ptr";
        public static final int MAX_SOUND=3;
	/**
	 * Earliest System.currentTimeMillis value at which PlaySound accepts another sound; each
	 * accepted call moves it TIME_DELAY_TO_PLAY_NEXT_SOUND ms ahead.
	 */
	public static long TimeNextSoundPlay=0;
	public static final int TIME_DELAY_TO_PLAY_NEXT_SOUND=1000;
	
	private static Player musicPlayer;
	/** Set by pauseApp when it stopped playing music, for startApp to play it again. */
	private static boolean musicPaused;
	/**
	 * Created lazily by PlaySound with MAX_SOUND slots, so valid sound numbers are 0 to 2; each
	 * player is created on first use and kept for reuse.
	 */
	private static Player[] soundPlayers;
        /**
         * loadImageRes sets this to false when a read throws; no code here sets it to true.
         */
        public static boolean bLoadImage;

	/**
	 * Must run before nextInt, because MasRnd is null until then; it also builds the menu arrays.
	 */
	public static void Init()
	{   CMidlet.Rnd=new Random();
            MasRnd=new int[RND_NUMBER_COUNT];
            // The table is filled once, so nextInt repeats the same 80-value sequence every time
            // it cycles through it.
            for (int i=0; i<MasRnd.length; i++)
                MasRnd[i]=abs(Rnd.nextInt());
            Rnd=null;

			// Slot 1 of MenuMain, slot 2 of MenuMainC and slot 1 of MenuResume are left for the
			// sound label, which is written at the end of Init.
			MenuMain = new String[5];
			MenuMain[0] = STR_MENU_PLAY;
         MenuMain[2] = STR_MENU_HELP;
			MenuMain[3] = STR_MENU_ABOUT;
			MenuMain[4] = STR_MENU_EXIT;
			
			MenuMainC = new String[6];
			MenuMainC[0] = STR_MENU_CON;
			MenuMainC[1] = STR_MENU_PLAY;
			MenuMainC[3] = STR_MENU_HELP;
			MenuMainC[4] = STR_MENU_ABOUT;
			MenuMainC[5] = STR_MENU_EXIT;

         MenuResume = new String[4];
			MenuResume[0] = STR_MENU_RESUME;

			MenuResume[2] = STR_MENU_CONTROL;
			MenuResume[3] = STR_MENU_TO_MAIN;

		MenuMini = new String[5];
			MenuMini[0]  = STR_MENU_CON;
			MenuMini[1]  = STR_RESTART;

			MenuMini[3]  = STR_MENU_HELP;

			MenuMini[4]  = STR_MENU_EXIT;

			MenuGameLose = new String[2];
			MenuGameLose[0] = STR_RESTART;			
			MenuGameLose[1] = STR_MENU_EXIT;

		Info = STR_MAS_MENU_INFO;
		                   
                // The sound label reflects GameCanvas.Sound at the time Init runs.
                String stCurrSound = STR_SOUND_OFF;
			if(GameCanvas.Sound)
			{	stCurrSound=  STR_SOUND_ON;
            }
			MenuMain[1]   = stCurrSound;
			MenuResume[1] = stCurrSound;
	        MenuMainC[2]  = stCurrSound;
                
	}
        


        /**
         * Passes fixed values 230 and 101 to TextWrapper.DrawWrapped together with the caller's
         * text, position and anchor.
         */
        public static void drawStringImage(Graphics g,
			             String str,
			             int x, int y,
			             int anchor)
	{
		TextWrapper.DrawWrapped(g, str,x, y,230,anchor, 101);
	}

	/////////////////////////////////////////
        ////////MIDlet Methods////////////////////
        /////////////////////////////////////////

	public void startApp() 
        {
        	// A non-null Menu means this call resumes from pause rather than starting the app, so
        	// the canvas and engine are not created again.
        	if(Menu!=null) 
        	{	// Music that pauseApp stopped starts again from the beginning.
        		if(musicPaused) ReplayMusic();
			return; 
        	}
		// Instance is set before the GameCanvas is built, so code that loads resources through
		// Instance can run while the canvas is being created.
		CMidlet.Instance = this;
		 Menu=new GameCanvas();
		 GameCanvas.engine.start();
		Display.getDisplay(this).setCurrent(Menu);
		
        }

        public void pauseApp () {
                System.gc();
                // The resume menu is shown and Render is set so that the next paint draws the
                // menu; pauseDelay is set to 100 for GameEngine.
                Menu.showResumeMenu();
                GameCanvas.Render=true;
                GameEngine.pauseDelay=100;
                // Music stays stopped while the app is paused; startApp plays it again on resume
                // if it was playing.
                musicPaused = musicPlayer!=null;
                StopMusic();
                Menu.beginPaint();
        }

	/**
	 * Calls notifyDestroyed whatever value unconditional has.
	 */
	public  void destroyApp (boolean unconditional) {
            notifyDestroyed();
        }


//////////////////////////////////////////////////

	public static int abs(int num)
	{
		if(num>=0) return num;
		return -num;
	}
//////////////////////////////////////////////////

	public static int squaredLength(int x, int y)
	{
            // Comparing squared lengths avoids a square root; for (3, 4) this returns 25. Large
            // coordinates can overflow int.
            return x*x+y*y;//квадрат длины вектора
	}
//////////////////////////////////////////////////

	public static int nextInt()
	{
            // After the last entry, index 79, the next call returns MasRnd[0] again.
            if(CurRnd==MasRnd.length)
                CurRnd=0;
            return MasRnd[CurRnd++];
	}
//////////////////////////////////////////////////

	public static void loadImageRes(Image images[], int index, boolean[] wanted, String sFileName, boolean showProgress)
	{
		GameEngine.yield();
		// The resource layout is: an int entry count, then one int byte length per entry, then the
		// entry bytes back to back. Entry k goes to images[index+k], so images must have at least
		// index+count slots and wanted, when given, at least count flags.
		DataInputStream   dis = new DataInputStream(Instance.getClass().getResourceAsStream(sFileName));
		int i;
		try
		{
			
                    int size = dis.readInt();
                    int[] lengths = new int[size];
			for (i=0; i<size; i ++)
                        {    lengths[i] = dis.readInt();
			}
			// First pass clears slots the caller does not want; for example, with index 5 and
			// wanted {true,false,true}, images[6] is dropped before any reading.
			if(wanted!=null)
			for (i =index;i<index+size; i ++)
                        {
                            if(!wanted[i-index])
                            {     if(images[i]!=null)
                                  {    images[i] = null;
                                  }
                            }
			}
			// Second pass walks the entries in file order so the stream stays aligned: a wanted
			// entry whose slot already has an image is skipped by its length, so it is not decoded
			// again; an unwanted entry is skipped and its slot nulled; with no mask, every entry
			// is read.
			for (i =index;i<index+size; i ++)
                        {    if(wanted!=null)
                            {    if (wanted[i-index])
                                 {   if(images[i]==null)
                                     	images[i] = readImage(dis, lengths[i-index]);
                                     else
                                     	dis.skipBytes(lengths[i-index]);    
                                 }
                                 else
                                 {    dis.skipBytes(lengths[i-index]);
                                      images[i]=null;
				 }
                            }
                            else
                            	images[i] = readImage(dis, lengths[i-index]);
                            // When showProgress is set, each entry advances the load progress by one
                            // step and waits for a paint, so the progress bar counts entries.
                            if(showProgress)
                            {   GameEngine.loadStep++;
				Menu.beginPaint();
                            }
		        }
                        dis.close();     
                                      
		}
		catch (Exception e)
		{
			// Entries read before the failure stay in images; later slots keep whatever they held
			// before.
			bLoadImage = false;
			// A read that throws leaves the stream open; it is closed here too.
			try { dis.close(); } catch (Exception e2) {}
		}
		
	    System.gc();
	}

//////////////////////////////////////////////////


	private static Image readImage(DataInputStream dis, int num) throws IOException
	{
		
            // num comes from the length table in the resource, so a wrong length shifts every
            // later entry.
            byte[] bytes = new byte[num];

         // One read may return fewer bytes than asked, so readFully takes the whole entry, and a
         // short one throws to loadImageRes instead of giving a partly read image.
         dis.readFully(bytes); 

  // An entry of 10 bytes or fewer gives a null image rather than a decode attempt; for example, a
  // length of 10 stores null in its slot.
  if(num>10)
    return Image.createImage(bytes, 0, num);
         return null;
	}


//////////////////////////////////////////////////


  public static void PlayMusic()
  {    if (!GameCanvas.Sound) return;
       // Each call builds a new player from the start of the MIDI resource; setLoopCount(-1) makes
       // it loop without end until StopMusic or PlaySound closes it. Any failure is ignored,
       // leaving no music.
       try
       {    musicPlayer = Manager.createPlayer(Instance.getClass().getResourceAsStream("/midi/x.mid"), "audio/midi");
            musicPlayer.setLoopCount(-1);
            if(musicPlayer.getState()!=Player.STARTED)
			musicPlayer.start();
       }
       catch(Exception e)
       {}
  }

//////////////////////////////////////////////////

  public static void PlaySound(int num)
  {
	  if (!GameCanvas.Sound) return;
	  // With a 1000 ms gap, a sound requested 400 ms after an accepted one is dropped rather than
	  // queued.
	  if(System.currentTimeMillis()<TimeNextSoundPlay)
		 return;

	  TimeNextSoundPlay=System.currentTimeMillis()+TIME_DELAY_TO_PLAY_NEXT_SOUND;
	  
	   try 
       {   // Background music is stopped, closed and dropped while a sound plays, and it only
		   // returns through PlayMusic or ReplayMusic.
		   if(musicPlayer!=null)
		   {   musicPlayer.stop();
			   musicPlayer.close();
			   musicPlayer = null;
		   }
		   if(soundPlayers==null)
			   soundPlayers = new Player[MAX_SOUND];
		   if(soundPlayers[num]==null){
			   // The player is created from "/midi/<num>.mid", for example "/midi/2.mid" for num
			   // 2; a num outside 0 to 2 throws inside the try and is ignored.
			   soundPlayers[num] = Manager.createPlayer(Instance.getClass().getResourceAsStream("/midi/"+num+".mid"), "audio/midi");
		   }
           // A sound that is still playing is not restarted; one that has finished is started
           // again.
           if(soundPlayers[num].getState()!=Player.STARTED)
    		soundPlayers[num].start();
       }
       catch(Exception e)
       {}
  }

//////////////////////////////////////////////////
  public static void StopMusic()
  {
       // The player is stopped, deallocated and closed, then set to null, which also tells
       // pauseApp that no music is playing.
       try
       {
        if(musicPlayer!=null)
        {  musicPlayer.stop();
           musicPlayer.deallocate();
           musicPlayer.close();
           musicPlayer = null;
	}
       }
       catch(Exception e)
       {}
       
	}

//////////////////////////////////////////////////

  public static void ReplayMusic()
  {    StopMusic();
       PlayMusic();
  }

};
