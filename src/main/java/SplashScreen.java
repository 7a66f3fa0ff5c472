/*
 * Shows a sequence of logo images on a white screen, then parses the game's text data tables into
 * static arrays on other classes and hands control to the next state. The canvas calls load once
 * to fetch the logos, then calls update each tick and paint each frame. update moves to the next
 * logo every 65 ticks, or on the next tick after a key press, and after the last logo runs
 * loadGameData and sets canvas.nextState to 1. loadGameData forces repaints between stages so a
 * loading display can be drawn while that single call blocks. The instance is a singleton that
 * release discards.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen implements Screen
{
	/**
	 * Supplies the logo file names, the text reader, the tick counter and the state fields that
	 * update writes.
	 */
	private MainCanvas canvas;
	
	/**
	 * Ticks spent on the current logo; update moves to the next logo when this reaches 65.
	 */
	private int cnt1 = 0;
	
	/**
	 * Index of the logo being shown; once it reaches images.length, update loads the game data and
	 * paint draws nothing.
	 */
	private int i = 0;
	
	private static SplashScreen instance = null;
	private Image[] images;
	
	/**
	 * The canvas argument is used only when the first instance is built; later calls return the
	 * cached instance unchanged.
	 */
	public final static SplashScreen getInstance(MainCanvas canvas)
	{
		if(instance == null)
			instance = new SplashScreen(canvas);
		
		return instance;
	}
	
	private SplashScreen(MainCanvas canvas) 
	{
		this.canvas = canvas;
	}
	
	@Override
	public final void release() 
	{
		// Dropping the images and canvas.logos lets their memory be reclaimed by the gc call
		// below. After this, load cannot run again until canvas.logos is set, because load reads
		// its length.
		images = null;	
		// Clearing the singleton makes the next getInstance build a fresh screen with cnt1 and i
		// back at zero.
		instance = null;
		canvas.logos = null;

		System.gc();
	}
	
	@Override
	public final void load()
	{
		// Requires canvas.logos to be non-null; each name is loaded as a resource path with a
		// leading slash.
		images = new Image[canvas.logos.length];
		for (int i = 0; i < images.length; i++) 
		{
			images[i] = GameUtil.loadImageIfNull(images[i],"/"+canvas.logos[i]);
		}
		GameScreen.initDefaults();
		GameScreen.loadImages2();
		// State 92 is the one in which paint draws the logos and keyPressed skips them.
		GameScreen.screenState = 92;

	} 
	
	private void loadGameData() 
	{
		String gameDataStr,flagstr;
		int start = 0;
		int end = 0;
		GameScreen.resetSceneText();
		GameScreen.lastMode = 0;
		try 
		{
			OptionLoader loader = new OptionLoader(canvas);
			gameDataStr = loader.canvas.readText("/option/mapman.txt");
			start = gameDataStr.indexOf("@count=",0);
			end = gameDataStr.indexOf("\r\n",start);
			// Example: the header "@count=12" followed by CRLF sizes tileDefs to 12.
			GameScreen.tileDefs = new AnimRef[Integer.parseInt(gameDataStr.substring(gameDataStr.indexOf("=",start)+1,end))];
			for (int f = 0; f < GameScreen.tileDefs.length; f++) 
			{
				// Each record is searched for from the end of the previous one, so the records are
				// consumed in file order.
				start = gameDataStr.indexOf("@mapman",end);
				start = gameDataStr.indexOf("@id=",start);
				start = gameDataStr.indexOf("=",start);
				end = gameDataStr.indexOf("|",start);
				flagstr = gameDataStr.substring(start+1, end);
				Integer.parseInt(flagstr);
				start = gameDataStr.indexOf("@src=",end);
				start = gameDataStr.indexOf("=",start);
				end = gameDataStr.indexOf("\r\n",start);
				flagstr = gameDataStr.substring(start+1, end);
				
				GameScreen.tileDefs[f] = new AnimRef();
				GameScreen.tileDefs[f].name = flagstr;
			}
			// Draws a frame between stages so progress can show while this method blocks.
			repaintNow();
			gameDataStr = loader.canvas.readText("/option/man.txt");
			start = gameDataStr.indexOf("@count=",0);
			end = gameDataStr.indexOf("\r\n",start);
			// The array gets one extra slot: slot 0 stays null and records fill slots 1 to count.
			// For example, "@count=5" makes an array of 6.
			GameScreen.manDefs = new ManDef[Integer.parseInt(gameDataStr.substring(gameDataStr.indexOf("=", start) + 1, end)) + 1];
			for (int i = 1; i < GameScreen.manDefs.length; i++) 
			{
				start = gameDataStr.indexOf("@man|",end);
				start = gameDataStr.indexOf("@id=",start);
				start = gameDataStr.indexOf("=",start);
				end = gameDataStr.indexOf("|",start);
				flagstr = gameDataStr.substring(start + 1, end);
				int id =Integer.parseInt(flagstr);
				
				start = gameDataStr.indexOf("@mapManID=",end);
				start = gameDataStr.indexOf("=",start);
				end = gameDataStr.indexOf("|",start);
				flagstr = gameDataStr.substring(start+1, end);
				int manmapid =Integer.parseInt(flagstr);
				
				start = gameDataStr.indexOf("@headPath=",end);
				start = gameDataStr.indexOf("=",start);
				end = gameDataStr.indexOf("|",start);
				flagstr = gameDataStr.substring(start+1, end);
				String headpath= flagstr;
				
				start = gameDataStr.indexOf("@name=",end);
				start = gameDataStr.indexOf("=",start);
				end = gameDataStr.indexOf("\r\n",start);
				flagstr = gameDataStr.substring(start+1, end);
				String name= flagstr;
				
				GameScreen.manDefs[i] = new ManDef();
				GameScreen.manDefs[i].headPath= headpath;
				GameScreen.manDefs[i].name= name;
				GameScreen.manDefs[i].id= id;
				GameScreen.manDefs[i].mapManId= manmapid;
			}
			repaintNow();
			
			gameDataStr = canvas.readText("/option/task.txt");
			start = gameDataStr.indexOf("@count");
			start = gameDataStr.indexOf("=",start);
			end = gameDataStr.indexOf("\r\n",start);
			// In this table, the @count marker is matched without '=', so any text between the
			// marker and the first '=' is skipped.
			Quest.entries = new QuestDef[Integer.parseInt(gameDataStr.substring(start+1, end))];
			for(int i = 0; i < Quest.entries.length; i ++) 
			{	
				start = gameDataStr.indexOf("@task|",end);
				start = gameDataStr.indexOf("@id=",start);
				start = gameDataStr.indexOf("=",start);
				end = gameDataStr.indexOf("|",start);
				flagstr = gameDataStr.substring(start + 1, end);
				int taskid =Integer.parseInt(flagstr);
				
				start = gameDataStr.indexOf("@sw=",end);
				start = gameDataStr.indexOf("=",start);
				end = gameDataStr.indexOf("|",start);
				flagstr = gameDataStr.substring(start + 1, end);
				int tasktype =Integer.parseInt(flagstr);
				start = gameDataStr.indexOf("@name=",end);
				start = gameDataStr.indexOf("=",start);
				end = gameDataStr.indexOf("|",start);
				flagstr = gameDataStr.substring(start + 1, end);
				String taskname= flagstr;
				start = gameDataStr.indexOf("@intro=",end);
				start = gameDataStr.indexOf("=",start);
				end = gameDataStr.indexOf("\r\n",start);
				flagstr = gameDataStr.substring(start+1, end);
				
				Quest.entries[i] = new QuestDef();
				Quest.entries[i].id = taskid;
				Quest.entries[i].fame = tasktype;
				Quest.entries[i].name = taskname;
			}
			repaintNow();
			
			gameDataStr = canvas.readText("/option/itemType.txt");
			start = gameDataStr.indexOf("@count");
			start = gameDataStr.indexOf("=",start);
			end = gameDataStr.indexOf("\r\n",start);
			Item.itemTypes = new ItemType[Integer.parseInt(gameDataStr.substring(start + 1, end))];
			// Creates one empty Vector for each item type, at the same index as its entry in
			// Item.itemTypes.
			GameScreen.itemBuckets = new Vector[Item.itemTypes.length];
			for(int i = 0; i < GameScreen.itemBuckets.length; i ++)
			{
				GameScreen.itemBuckets[i] = new Vector();
            }
			// Two header fields, @imgPath and @onePrice, sit between the count and the first
			// @itemType record and must appear in that order.
			start = gameDataStr.indexOf("@imgPath",start);
			start = gameDataStr.indexOf("=",start);
			end = gameDataStr.indexOf("\r\n",start);
			flagstr = gameDataStr.substring(start + 1, end);
			Item.defaultImagePath = flagstr;

			start = gameDataStr.indexOf("@onePrice",start);
			start = gameDataStr.indexOf("=",start);
			end = gameDataStr.indexOf("\r\n",start);
			flagstr = gameDataStr.substring(start+1, end);
			Item.unitPrice = Integer.parseInt(flagstr);
			for (int i = 0; i < Item.itemTypes.length; i ++) 
			{
				start = gameDataStr.indexOf("@itemType|",end);
				start = gameDataStr.indexOf("@id",start);
				start = gameDataStr.indexOf("=",start);
				end = gameDataStr.indexOf("|",start);
				flagstr = gameDataStr.substring(start + 1, end);
				int itemid =Integer.parseInt(flagstr);
				start = gameDataStr.indexOf("@isU=",end);
				start = gameDataStr.indexOf("=",start);
				end = gameDataStr.indexOf("|",start);
				flagstr = gameDataStr.substring(start + 1, end);
				// Only the exact text "true" or "false" changes a flag; any other value keeps the
				// default set here (false for isU, isE and isW).
				boolean isUse=false;
				if(flagstr.equals("false"))
					isUse=false;
				else if(flagstr.equals("true"))
					isUse=true;
				start = gameDataStr.indexOf("@isE=",end);
				start = gameDataStr.indexOf("=",start);
				end = gameDataStr.indexOf("|",start);
				flagstr = gameDataStr.substring(start + 1, end);
				boolean isEnemy=false;
				if(flagstr.equals("false"))
					isEnemy=false;
				else if(flagstr.equals("true"))
					isEnemy=true;
				start = gameDataStr.indexOf("@isW=",end);
				start = gameDataStr.indexOf("=",start);
				end = gameDataStr.indexOf("|",start);
				flagstr = gameDataStr.substring(start + 1, end);
				boolean isWear=false;
				if(flagstr.equals("false"))
					isWear=false;
				else if(flagstr.equals("true"))
					isWear=true;
				start = gameDataStr.indexOf("@isDrop=",end);
				start = gameDataStr.indexOf("=",start);
				end = gameDataStr.indexOf("|",start);
				flagstr = gameDataStr.substring(start+1, end);
				// Unlike the flags above, any value other than "true" clears this one.
				boolean isDrop=false;
				if(flagstr.equals("true"))
					isDrop=true;
				else
					isDrop=false;
				
				start = gameDataStr.indexOf("@isShopShow=",end);
				start = gameDataStr.indexOf("=",start);
				end = gameDataStr.indexOf("|",start);
				flagstr = gameDataStr.substring(start + 1, end);
				// Shop visibility defaults to true, so only an explicit "false" hides the type.
				boolean isShow=true;
				if(flagstr.equals("false"))
					isShow=false;
				else if(flagstr.equals("true"))
					isShow=true;
				start = gameDataStr.indexOf("@imgID=",end);
				start = gameDataStr.indexOf("=",start);
				end = gameDataStr.indexOf("|",start);
				flagstr = gameDataStr.substring(start + 1, end);
				int imgID =Integer.parseInt(flagstr);
				int shopCount=0;
				start = gameDataStr.indexOf("|@name=",end);
				start = gameDataStr.indexOf("=",start);
				end = gameDataStr.indexOf("|",start);
				flagstr = gameDataStr.substring(start + 1, end);
				String name= flagstr;

				start = gameDataStr.indexOf("|@imgPath=",end);
				start = gameDataStr.indexOf("=",start);
				end = gameDataStr.indexOf("|",start);
				flagstr = gameDataStr.substring(start + 1, end);
				String img= flagstr;

				start = gameDataStr.indexOf("|@itemCount",end);
				start = gameDataStr.indexOf("=",start);
				end = gameDataStr.indexOf("\r\n",start);
				flagstr = gameDataStr.substring(start+1, end);
				int cnt= Integer.parseInt(flagstr);
				Item.itemTypes[i] = new ItemType();
				Item.itemTypes[i].id = itemid;
				Item.itemTypes[i].droppable= isDrop;
				Item.itemTypes[i].imagePath = img;
				Item.itemTypes[i].enabled = isEnemy;
				Item.itemTypes[i].name = name;
				Item.itemTypes[i].wearable = isWear;
				Item.itemTypes[i].details = new ItemRecord[cnt];
				Item.itemTypes[i].shopVisible = isShow;
				Item.itemTypes[i].usable = isUse;
				// @itemCount sets how many @itemDetail records follow this type's header; they are
				// read here before the next @itemType.
				for(int j = 0; j < Item.itemTypes[i].details.length; j ++) 
				{
					start = gameDataStr.indexOf("@itemDetail|",end);
					start = gameDataStr.indexOf("@id=",start);
					start = gameDataStr.indexOf("=",start);
					end = gameDataStr.indexOf("|",start);
					flagstr = gameDataStr.substring(start + 1, end);
					int itemDetailid =Integer.parseInt(flagstr);
	
					start = gameDataStr.indexOf("|@isShow=",end);
					start = gameDataStr.indexOf("=",start);
					end = gameDataStr.indexOf("|",start);
					flagstr = gameDataStr.substring(start + 1, end);
					// As with the type-level flag, this defaults to true and only "false" hides
					// the detail.
					boolean isShow1=true;
					if(flagstr.equals("true"))
						isShow1=true;
					else if(flagstr.equals("false"))
						isShow1=false;
					
					start=gameDataStr.indexOf("|@isStone=",end);
					start = gameDataStr.indexOf("=",start);
					end = gameDataStr.indexOf("|",start);
					flagstr = gameDataStr.substring(start + 1, end);
					boolean fangShi=false;
					if(flagstr.equals("true"))
						fangShi=true;
					else
						fangShi=false;
					start = gameDataStr.indexOf("|@type=",end);
					start = gameDataStr.indexOf("=",start);
					end = gameDataStr.indexOf("|",start);
					flagstr = gameDataStr.substring(start + 1, end);
					int DuanWeiTotal =Integer.parseInt(flagstr);
					start = gameDataStr.indexOf("|@duanCount=",end);
					start = gameDataStr.indexOf("=",start);
					end = gameDataStr.indexOf("|",start);
					flagstr = gameDataStr.substring(start + 1, end);
					int DanWeiCount =Integer.parseInt(flagstr);
					start = gameDataStr.indexOf("@att=",end);
					start = gameDataStr.indexOf("=",start);
					end = gameDataStr.indexOf("|",start);
					flagstr = gameDataStr.substring(start + 1, end);
					String attst= flagstr;
					// @att must hold at least seven comma-separated integers, and any extras are
					// ignored. For example, "3,0,5,1,0,2,4" fills st with 3,0,5,1,0,2,4, and the
					// seventh value runs to the end because it has no comma after it. With fewer
					// values, the substring call throws and the catch below skips every remaining
					// load step.
					int[] st=new int[7];
					int tag=0;
					int tag1=0;
					int stLength;
					for(stLength=0;stLength<st.length;stLength++)
					{
						tag1=attst.indexOf(",",tag);
						if(tag1 == -1)
							tag1 = attst.length();
						st[stLength]= Integer.parseInt(attst.substring(tag, tag1));
						tag=tag1+1;
					}		
					// The level is kept as text and only parsed when the record is filled in, so a
					// non-numeric value throws there.
					start = gameDataStr.indexOf("|@lev=",end);
					start = gameDataStr.indexOf("=",start);
					end = gameDataStr.indexOf("|",start);
					String level = gameDataStr.substring(start + 1, end);
					start = gameDataStr.indexOf("@useCount",end);
					start = gameDataStr.indexOf("=",start);
					end = gameDataStr.indexOf("|",start);
					flagstr = gameDataStr.substring(start + 1, end);
					int useCount =Integer.parseInt(flagstr);
					// The value of this second "|@imgID=" field, inside the detail record, is
					// stored as iconIndex.
					start = gameDataStr.indexOf("|@imgID=",end);
					start = gameDataStr.indexOf("=",start);
					end = gameDataStr.indexOf("|",start);
					flagstr = gameDataStr.substring(start + 1, end);
					int lev =Integer.parseInt(flagstr);
					start = gameDataStr.indexOf("@r=",end);
					start = gameDataStr.indexOf("=",start);
					end = gameDataStr.indexOf("|",start);
					flagstr = gameDataStr.substring(start + 1, end);
					int ri =Integer.parseInt(flagstr);
					start = gameDataStr.indexOf("@g=",end);
					start = gameDataStr.indexOf("=",start);
					end = gameDataStr.indexOf("|",start);
					flagstr = gameDataStr.substring(start + 1, end);
					int gi =Integer.parseInt(flagstr);
					start = gameDataStr.indexOf("@b=",end);
					start = gameDataStr.indexOf("=",start);
					end = gameDataStr.indexOf("|",start);
					flagstr = gameDataStr.substring(start + 1, end);
					int bi =Integer.parseInt(flagstr);
					start = gameDataStr.indexOf("@price=",end);
					start = gameDataStr.indexOf("=",start);
					end = gameDataStr.indexOf("|",start);
					flagstr = gameDataStr.substring(start + 1, end);
					int price =Integer.parseInt(flagstr);
					start = gameDataStr.indexOf("@name=",end);
					start = gameDataStr.indexOf("=",start);
					end = gameDataStr.indexOf("|",start);
					flagstr = gameDataStr.substring(start + 1, end);
					String name1= flagstr;
					start = gameDataStr.indexOf("@intro=",end);
					start = gameDataStr.indexOf("=",start);
					end = gameDataStr.indexOf("\r\n",start);
					flagstr = gameDataStr.substring(start+1, end);
					String intro = flagstr;
					Item.itemTypes[i].details[j] = new ItemRecord();
					Item.itemTypes[i].details[j].id = itemDetailid;
					Item.itemTypes[i].details[j].effect = ri;
					Item.itemTypes[i].details[j].effect2 = gi;
					Item.itemTypes[i].details[j].effect3 = bi;
					Item.itemTypes[i].details[j].value = DuanWeiTotal;
					Item.itemTypes[i].details[j].stats = st;
					Item.itemTypes[i].details[j].name = name1;
					Item.itemTypes[i].details[j].stone = fangShi;
					Item.itemTypes[i].details[j].info = intro;
					Item.itemTypes[i].details[j].level = Integer.parseInt(level);
					Item.itemTypes[i].details[j].plus = useCount;
					Item.itemTypes[i].details[j].iconIndex= lev;
					Item.itemTypes[i].details[j].cost = price;
					Item.itemTypes[i].details[j].cost2 = DanWeiCount;
					Item.itemTypes[i].details[j].shown = isShow1;							
				}
			}
			repaintNow();
			// The remaining tables are loaded by OptionLoader in this fixed order, with a frame
			// drawn after each one.
			OptionLoader.loadMonsters(canvas);
			repaintNow();
			OptionLoader.loadBigWorldMap(canvas);	
			repaintNow();
			OptionLoader.loadMonsterImages(canvas);	
			repaintNow();
			OptionLoader.loadMapValues(canvas);	
			repaintNow();
			OptionLoader.loadExitUrls(canvas);
			repaintNow();
			OptionLoader.loadHints(canvas);
			repaintNow();
			OptionLoader.loadMagicList(canvas);
			repaintNow();
			OptionLoader.loadMedicine(canvas);
			repaintNow();
			OptionLoader.loadAchievements(canvas);
			repaintNow();
			// Runs last, after all the tables are loaded.
			waitUntilReady();				
			
		} catch(Exception e) 
		{
			e.printStackTrace();
		}

	}
	
	@Override
	public final void update()
	{
		// This covers a load that never ran (images is null) and the ticks after the last logo has
		// been passed.
		if(images == null || i > 0 && i >= images.length) 
		{
			loadGameData();
			canvas.nextState = (byte) 1;
			canvas.currentId = 0;
			return;
		}
		
		if(images.length > 0)
		{
			// Example: with two logos, the first is shown for 65 ticks and the second for 65 more.
			// On tick 130, i becomes 2 and the data is loaded.
			if(++cnt1 >= 65)
			{
				i ++;
				cnt1 = 0;
				// Stops any further advance once i is past the last index.
				if(i >= images.length+1)
					return;
				if(i >= images.length)
				{
					loadGameData();
					canvas.nextState = (byte) 1;
					canvas.currentId = 0;
				}
			}
		}
		else
		{
			// With no logos at all, the data loads on the first tick.
			loadGameData();
			canvas.nextState = (byte) 1;
			canvas.currentId = 0;
		}
	}

	/**
	 * serviceRepaints blocks until the pending paint has finished, so the frame is drawn right
	 * away rather than after loadGameData returns.
	 */
	private static void repaintNow() {
		((Canvas) GameScreen.canvas).repaint();
		((Canvas) GameScreen.canvas).serviceRepaints();
	}

	// Keeps repainting until the canvas tick counter reaches 134.
	private void waitUntilReady() {
		// Raises animTick in steps of 3 and draws a frame each time. Starting from 0, it draws 45
		// frames and leaves animTick at 135.
		while (canvas.animTick < 134) {
			repaintNow();
			canvas.animTick += 3;
		}
	}
	
	@Override
	public final void paint(Graphics g)
	{
		// State 15 shows the loading display, and state 92 shows the logos; any other state draws
		// nothing.
		switch(GameScreen.screenState)
		{
			case 15:
				GameScreen.drawLoading(g);
				break;
			case 92:
				// The return keeps images[i] from being read past the end once all the logos have
				// been shown.
				if(images == null || i > 0 && i >= images.length) 
				{
					return;
				}
				if(GameScreen.screenState == 92)
				{
					if(images.length > 0)
					{
						g.setColor(255, 255, 255);
						g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
						// Centres the logo using shifts. For example, a screen width of 240 and an
						// image width of 100 give x = 70. The vertical position uses the canvas's
						// current height, and anchor 0 places the image by its top-left corner.
						g.drawImage(images[i], (MainCanvas.screenWidth - images[i].getWidth()) >> 1, 
								(((Displayable) canvas).getHeight() - images[i].getHeight()) >> 1, 0);
					}
					else
					{
						g.setColor(255, 255, 255);
						g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
					}
				}
		}
	}

	@Override
	public final void keyPressed(int keyCode)
	{
		if(GameScreen.screenState == 92)
		{
			// Setting the counter past 65 makes the next update move to the next logo, which skips
			// the one being shown.
			cnt1 = 999;
		}
	}

	/**
	 * Nothing happens on release; skipping is handled when the key is pressed.
	 */
	@Override
	public final void keyReleased(int keyCode)
	{
		
	}
}
