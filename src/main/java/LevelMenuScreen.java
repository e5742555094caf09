/*
 * Drives the game's menus and level flow on top of GameBase. loadGame reads the "/l" resource
 * stream (images, level count, Loader data), restores settings and autosave, then builds screen 4.
 * Page commands arrive in handleCommand, which either shows another page from createScreen or sets
 * GameBase.level and calls openLevel. openLevel creates a PuzzleScreen behind loading page 8, and
 * goBack decides what follows a finished puzzle. The static fields levelMode, autoAdvance,
 * allCleared and savedData are shared by these paths, and writeState and readState persist them.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelMenuScreen extends GameBase
{      
	/**
	 * Extra saved block, written with a short length prefix. When non-null, screen 21 gets a
	 * continue entry (event 103) and event 102 asks for confirmation first. resetSaved clears it,
	 * and so does event 139 in level mode.
	 */
	public static byte[]	savedData = null;
	
	/**
	 * Kept only in the save format, as the second int after savedLevel.
	 */
	public int		savedValue;
	
		
	
	/**
	 * Read as one byte from the resource stream. levelCount - 1 is the index of the last level,
	 * for goBack and getMaxLevel.
	 */
	public static int	            levelCount;
	
	/**
	 * Seven string groups filled by readTexts and looked up through getText(group, index).
	 */
	public static String[][]	     texts;
	
	/**
	 * True when play started from new or continue (events 102, 103, 126). False for random or
	 * picked levels (135, 150 and up). Only in level mode does goBack advance and record progress.
	 */
	public static boolean	levelMode;
	
	/**
	 * When true, goBack moves straight to the next level instead of showing screen 26. resetSaved
	 * sets it back to false.
	 */
	public static boolean	         autoAdvance;

	
	
	
	/**
	 * Set once the last level is finished in level mode, which unlocks every level in getMaxLevel.
	 * It is persisted by writeState.
	 */
	public static boolean          allCleared;
	
	
	/**
	 * Index of the picture shown on screen 28, kept within 0..getMaxLevel(). The image name is
	 * "mg15_" followed by this index.
	 */
	private int		         cursor;

	
	
	/**
	 * Decremented on each paintTitle call while ready. The prompt shows while the decremented
	 * value is at least 5, and drops below 0 reset it to 10. Starting from 10, the values 9..5 are
	 * drawn (five frames), then 4..0 and -1 are hidden (six frames).
	 */
	private int		blinkTimer = 5;
	
	
	
	/**
	 * The time-based seed makes random level picks (event 135) differ between runs.
	 */
	public LevelMenuScreen( GMIDlet dlet )
	{
		super( dlet );
		
		// apply a random seed
		PuzzleScreen.random = new Random( System.currentTimeMillis() );
	}
	
	
	
	/**
	 * Each addLoadProgress(12) after resetLoad moves the load bar one step. State stays -3 until
	 * every read has succeeded and it becomes 2 just before finishLoading.
	 */
	public final void loadGame()
	{
		long start = System.currentTimeMillis();
		
		System.out.println( "loading...." );
				
		state = -3;
		background = imageLoader.load( "br0" );
		refresh();

		try
		{
			DataInputStream dataInputStream;
			// The first short gives the length of a block that is skipped here; the next short is
			// read and discarded.
			short len = ( dataInputStream = new DataInputStream(getClass().
					getResourceAsStream( "/l" ))).readShort();
			dataInputStream.skipBytes( len );

			dataInputStream.readShort();									
			onLoadStep( start );
			
			// load resources
			byte imageCount = dataInputStream.readByte();		
			// The first two images load without a progress call. Image 0 becomes the global
			// command's image and image 1 the title that paintTitle draws.
			GMIDlet.allocImages( imageCount );
			int i = 0;
			GMIDlet.loadImage( dataInputStream, i++ );
			GMIDlet.loadImage( dataInputStream, i++ );
			while( i < imageCount )
			{
				GMIDlet.loadImage( dataInputStream, i++ );
				onLoadStep( start );
			}
			
			resetLoad();
			
			// create commands
			addLoadProgress( 12 );
			globalCommand = new Command( 4, -1, 
				GMIDlet.images[ 0 ] );
			globalCommand.y = 0;
		
			// number of levels
			levelCount = dataInputStream.readByte();
			onLoadStep( start );
			addLoadProgress( 12 );
			
			Loader.load( dataInputStream );
			dataInputStream.close();
			onLoadStep( start );
			addLoadProgress( 12 );
			
			boolean restored = loadSettings();
			addLoadProgress( 12 );

			// The setting is read before setSetting below clears it, so savedSetting keeps the value that
			// was stored.
			savedSetting = getSetting( 3 );

			
			setSetting( 3, 0 );
			
			// If no autosave was restored, resumeFlag is cleared once the screen exists.
			boolean autoSaved = loadAutoSave();
			addLoadProgress( 12 );
			
			addLoadProgress( 12 );
			initGlobals();
			addLoadProgress( 12 );
			
			createScreen( 4, null );
			
			if( !autoSaved )
			{
				resumeFlag = 0;
			}
			
			addLoadProgress( 12 );
			
			state = 2;
			finishLoading( restored, autoSaved );
		}

		catch ( Exception e )		{}  
	}
	
	
	/**
	 * These seven groups are read before the superclass reads its own texts from the same stream,
	 * so the stream must hold them first. A failure leaves the later groups null, and super then
	 * continues from wherever the stream stopped.
	 */
	public final void readTexts( DataInputStream dataInputStream )
	{
		try
		{
			texts = new String[ 7 ][];
			for ( int i = 0; i < texts.length; i++ )
			{				
				texts[ i ] = GMIDlet.readStrings( dataInputStream );
			}
		}
		
		catch ( Exception e )				{}
		
		super.readTexts( dataInputStream );
	}
	
	
	/**
	 * Out-of-range ids or indexes return a marker string instead of throwing. With seven groups,
	 * getText(9, 2) returns "!TXT(9/7 :2) ".
	 */
	public static final String getText( int id, int index )
	{
		if( id < 0 || id >= texts.length )
			return new StringBuffer().append( "!TXT(" ).append( id )
					.append( "/" ).append( texts.length ).append( " :" )
					.append( index ).append( ") " ).toString();
		String[] group = texts[ id ];

		if( index < 0 || index >= group.length )
			return new StringBuffer().append( "!TXT(" ).append( id )
					.append( "/" ).append( texts.length ).append( " :" )
					.append( index ).append( ") " ).toString();
		return group[ index ];
	}
	
	
        
	/**
	 * While menuState is 2 the superclass update is skipped entirely.
	 */
	public final void onUpdate()
	{			
		if( menuState == 2 )
		{
			return;
		}
		
		super.onUpdate();
	}
	
	
	/**
	 * Draws nothing until image 1 exists; handleKey nulls it on leaving the title. Once ready, it
	 * shows the blinking prompt (text 4/13); before that it shows the load bar unless page 3 is
	 * current.
	 */
	public final void paintTitle()
	{
		Image title;
		if( ( title = GMIDlet.images[ 1 ] ) != null )
		{
			final int sw = screenWidth;
			final int sh = screenHeight;
			
			GameBase.graphics.setColor( 0 );
			GameBase.graphics.fillRect( 0, 0, sw, sh );
			GameBase.graphics.drawImage( title, sw >> 1, sh >> 1, Graphics.HCENTER | Graphics.VCENTER );

			if( ready )
			{			
						
				// animate
				String str = getText( 4, 13 );
				final int h = FontUtil.getHeight( 2 );
				final int w = FontUtil.stringWidth( 2, str );
				
				// The frame pads the text by 3 pixels on each side. For a 60-pixel string it
				// starts at (screenWidth - 60) / 2 - 3 and is 66 wide.
				PuzzleScreen.drawFrame( ( screenWidth - w ) / 2 - 3, screenHeight - ( h * 2 ) - 3, w + 6, h + 6 );			
				
				if( --blinkTimer >= 5 )
				{				
					FontUtil.drawString( 2, str, screenWidth / 2, screenHeight - h, 
						Graphics.HCENTER | Graphics.BOTTOM );
				}
				else 
				if( blinkTimer < 0 )
				{
					blinkTimer = 10;
				}
			}			
			else 
			if( currentPage == null || currentPage.id != 3 )
			{
				drawLoadBar();
			}
		}
	}
	
	
	/**
	 * Only the focused command on page 3 gets markers. Frame 0 of image 9 sits one marker width
	 * left of the command, and frame 1 sits half a marker width past its right edge.
	 */
	public final void paintMarkers( Graphics graphics, int orientation, Page page,
		                               Command command, boolean focused )
	{
		
		if( page.id == 3 &&
			focused )
		{
			int x = ( page.centerX - command.getWidth() / 2 );
			int y = ( command.y + command.getHeight() / 2 );
			
			// shift by half a screen when bit 1 is set
			if( ( orientation & 1 ) != 0 )
			{
				x = x - ( screenWidth >> 1 );
			}
			
			final int markerY = ( y - GMIDlet.imageHeight( 9 ) / 2 );
			final int markerWidth = GMIDlet.imageWidth( 9 );
			
			// paint the markers
			GMIDlet.drawImageFrame( 9, x - markerWidth, markerY, 2, 1,  0, 0 );
			GMIDlet.drawImageFrame( 9, x + command.getWidth() + ( markerWidth / 2), markerY, 2, 1,  1, 0 );
		}
	}
	
	
	
	/**
	 * The superclass gets the first chance; only when it returns null are the ids below built
	 * here, and an unknown id yields null. Most pages start from base page 0, and every built page
	 * receives its id and a layout pass.
	 */
	public final Page createScreen( int screen, Page back )
	{
		Page page;
		if( ( page = super.createScreen( screen, back ) ) != null )
		{
			return page;
		}
		
		switch( screen )
		{
		
		// Page 8 is the loading page shown by openLevel; resetView draws the load bar over it.
		case 8:
			{
				// create dummy base 
				page = createScreen( 0, back );
				page.flags |= 1;
				
				page.setContent( 2, 31, null );
			}
			break;
		
			
		case 21:
			{
				page = createScreen( 0, back );
				if( savedData != null )
				{
					page.addCommand( new Command( 0, 6 ), 103 );
				}		
				page.addCommand( new Command( 0, -1,
					getText( 4, 9 ) ) , 102 );
				
				page.addCommand( new Command( 0, 67 ), 135 );

				page.addCommand( new Command( 0, 20 ), 104 );
				// Back leads to the superclass main menu rather than to the caller's page.
				page.rightCommand = new Command( 10, 
					14, super.mainMenu );
				
			}
			break;
			
		case 22:
			{			
				// one entry per unlocked level
				page = createScreen( 0, back );
				final int maxLevel = getMaxLevel();
				
				// The bound is inclusive, so maxLevel 2 gives three entries with event ids 150,
				// 151 and 152, past every other id that the handler takes.
				for( int i = 0; i <= maxLevel; i++ )
				{
					page.addCommand( new Command( 0, -1, 
						getText( 4, 3 ) + " " + ( i + 1 ) ), 
						150 + i );
				}
				
				page.rightCommand = new Command( 10, 
					14, back );
				
			}
			break;
		
		case 23:
			{
				// Confirms a new game over existing save data. The left command fires 126, which
				// clears the save and starts level 0.
				page = createScreen( 0, back );
				
				page.setText( 3, getText( 4, 0 ), true );	
				page.leftCommand = new Command( 0, 23 );
				page.leftCommand.eventId = 126;
				
				page.rightCommand = new Command( 10, 24, back );
				
			}
			break;
			
		case 25:
			{
				page = createScreen( 0, back );
				
				page.addCommand( new Command( 0, -1, getText( 3, 10 ) ), 129 );
				page.addCommand( new Command( 0, -1, getText( 3, 11 ) ), 130 );
				
				page.rightCommand = new Command( 10, 14, back );
			}
			break;
			
		case 26:
			{
				// Shown by goBack between levels: 132 starts the next level and 133 returns to the
				// main menu.
				page = createScreen( 0, back );
				
				page.setText( 3, getText( 4, 5 ), true );		

				page.leftCommand = new Command( 0, 23 );
				page.leftCommand.eventId = 132;
		
				page.rightCommand = new Command( 0, 24 );
				page.rightCommand.eventId = 133;
				
			}
			break;
			
		case 27:
			{
				// The left command fires 139, which replays the current level.
				page = createScreen( 0, back );
				
				page.setText( 3, GameBase.strings[ 70 ], true );
				
				page.leftCommand = new Command( 0, 23 );
				page.leftCommand.eventId = 139;
				
				page.rightCommand = new Command( 10, 24, back );
			}
			break;
			
		case 28:
			{
				
				// The gallery is a full-screen page built directly, not from base page 0. Opening
				// it resets cursor to 0 and loads the first picture into image slot 6, which paint
				// draws.
				page = new Page( GameBase.screenWidth, GameBase.screenHeight, null, null );

				page.title = 17;					
				page.flags |= 2;
				page.centerX = 0;
				
				cursor = 0;			
				GMIDlet.images[ 6 ] = GameBase.imageLoader.load( new StringBuffer().append( "mg15_" ).append( cursor ).toString() ); 
									
				page.rightCommand = new Command( 10, 14, back );
			}
			break;
			
		}		
		
		if( page != null )
		{
			page.id = screen;
			page.layout();
		}
		
		return page;
	}
	
	
	public final void handleCommand( Command cmd, Page back )
	{
		// The superclass sees every command first, including null; here null just ends the call.
		super.handleCommand( cmd, back );
		
		if( cmd == null )
		{
			return;
		}
		
		switch( cmd.eventId )
		{
		
		case 12:
			{
				showPage( createScreen( 21, back ) );
			}
			break;
			
		case 13:
			{
				showPage( createScreen( 25, currentPage ) );
			}
			break;
			
		case 17:
			{
				showPage( createScreen( 27, currentPage ) );
			}
			break;
			
		case 140:		
			{
				showPage( createScreen( 28, currentPage ) );
			}
			break;
			
		// Outside demo mode this event does nothing here.
		case 101:
			{
				// not in demo mode
				if( !GameBase.demo )
				{
					return;
				}
				
				mode = 3;
				state = 2;
				
				Loader.reset();
				
				// stop the running puzzle
				if( puzzle != null )
				{
					puzzle.destroy();
					puzzle = null;
				}
				
				showDemoEnd();
			}
			break;
			
		case 104:
			{
				showPage( createScreen( 22, back ) );				
			}
			break;
			
		case 129:
			{
				runAction( 8, currentPage );
			}
			break;
			
		case 130:
			{
				runAction( 9, currentPage );
			}
			break;
			
		case 133:
			{
				showPage( mainMenu );
			}
			break;
			
		case 103:
			{
				// continue from the saved level
				GameBase.level = GameBase.savedLevel;
				levelMode = true;
				openLevel();
			}
			break;
			
		case 102:
			{
				// With saved data present, the player must confirm on screen 23 before the save is
				// discarded.
				if( savedData != null )
				{
					showPage( createScreen( 23, back ) );
					return;
				}
			
				resetSaved();
				
				levelMode = true;
				openLevel();
			}
			break;
			
		case 126:
			{
				resetSaved();
						
				levelMode = true;
				openLevel();
			}
			
			break;
			
		case 135:
			{		
				// jump to a random unlocked level
				int max;
				// When only level 0 is unlocked it is chosen directly. Otherwise nextRandom is
				// given max + 1, so all unlocked levels 0..max are candidates.
				if( ( max = getMaxLevel()) == 0 )
				{
					GameBase.level = 0;
				}
				else
				{
					GameBase.level = PuzzleScreen.nextRandom( max + 1 );				
				}
				
				levelMode = false;
				openLevel();
			}
			break;
			
			
		case 132:
			{
				// start the next level, which also becomes the saved one
				++GameBase.level;
				GameBase.savedLevel = GameBase.level;
				openLevel();
			}
			break;
			
		case 139:
			{
				// Replaying in level mode drops savedData. suppressSave is set before the new
				// puzzle opens.
				if( levelMode )
				{
					savedData = null;
				}
				
				PuzzleScreen.suppressSave = true;
				openLevel();
			}
			break;
			
		default:
			// Explicit cases are matched first. Other ids map to a level, so 152 selects level 2.
			if( cmd.eventId >= 150 )
			{
				// jump to level
				levelMode = false;
				GameBase.level = cmd.eventId - 150;
				openLevel();
			}
			break;
		}
	}
	
	
	/**
	 * On the title (state -1, ready) any key opens page 12 and drops the title image. On the
	 * gallery, keys -3 and -4 move cursor and reload the picture. At either end the key falls
	 * through to the superclass.
	 */
	public final void handleKey( int keyCode )
	{
		
		if( state == -1 &&
			ready )
		{
			
			mainMenu.layout();
			state = 2;			
			showPage( createScreen( 12, mainMenu ) );
			GMIDlet.images[ 1 ] = null;
			return;
		}
		
		// left and right switch the picture
		if( currentPage.id == 28 )
		{
			switch( keyCode )
			{
			case -3:
				{
					if( cursor > 0 )
					{
						--cursor;
						GMIDlet.images[ 6 ] = GameBase.imageLoader.load( new StringBuffer().append( "mg15_" ).append( cursor ).toString() );					
						return;
					}
				}
				break;
				
			case -4:
				{
					if( cursor < getMaxLevel() )
					{
						++cursor;
						GMIDlet.images[ 6 ] = GameBase.imageLoader.load( new StringBuffer().append( "mg15_" ).append( cursor ).toString() );					
						return;
					}	
				}
				break;
			}	
			
			super.handleKey( keyCode );
			
			
			return;
		}
		
		super.handleKey( keyCode );
	}
	
	
	/**
	 * Page 3 paints the title and a frame around the page box. Page 28 paints the picture with
	 * arrows only where a neighbouring picture exists, and paints nothing while image 6 is null.
	 */
	public final void paint()
	{
		
		// title
		if( currentPage.id == 3 )
		{
			paintTitle();
			PuzzleScreen.drawFrame( currentPage.centerX - currentPage.width / 2, currentPage.y, currentPage.width, currentPage.height );
		}
		
		switch( currentPage.id )
		{
			
		
		case 28:
			{
			
				if( GMIDlet.images[ 6 ] == null )
				{
					break;
				}
			
				GameBase.graphics.setColor( 0xafd6fe );
				GameBase.graphics.fillRect( 0, 0, screenWidth, screenHeight );
						
				GMIDlet.drawImage( 6, screenWidth / 2, ( screenHeight - 12 ) / 2, Graphics.HCENTER | Graphics.VCENTER);
				int arrowY = ( (screenHeight / 2)- (GMIDlet.imageHeight(9) / 2));
				int w = (GMIDlet.imageWidth(9)/2);
		
				
				if (cursor > 0)
				{
					GMIDlet.drawImageFrame(9, 0, arrowY, 2, 1, 1, 0);
				}
				
				if (cursor < getMaxLevel())
				{							
					GMIDlet.drawImageFrame(9,screenWidth-w , arrowY, 2, 1, 0, 0);
				}
			}
			break;
		
			
		default:		
			{
				GameBase.graphics.setColor( 0xafd6fe );
				GameBase.graphics.fillRect( 0, 0, screenWidth, screenHeight );
			}
		
			if( GameBase.demo )
			{				
				// The translation is reset to the origin so the demo label sits at the screen's
				// top-right corner whatever page offset is active.
				GameBase.graphics.translate( -GameBase.graphics.getTranslateX(), -GameBase.graphics.getTranslateY() );
				
				
				final int h = FontUtil.getHeight( 2 );
				
						
					GameBase.graphics.setColor( 0 );
					
					GameBase.graphics.fillRect( screenWidth - 30,
						18, 30, h + 2 );  
					
					FontUtil.drawString( 2, "Demo", screenWidth, 18, Graphics.TOP | Graphics.RIGHT);
				
			}		
			break;
		}
	}
	
	

	/**
	 * Moves the origin half a screen up, so the bar drawn at screenHeight - 10 lands at
	 * screenHeight / 2 - 10. For a 320-pixel screen, that is y 150.
	 */
	public final void resetView()
	{
		Graphics g = GMIDlet.graphics;
		if( currentPage.id == 8 || loading )
		{
				g.translate( -g.getTranslateX(), -g.getTranslateY() - ( screenHeight / 2 ) );			
				drawLoadBar();
		}
	}
	
		
	/**
	 * Runs when a puzzle ends. With levelCount 10, levels 0..8 lead to screen 26 or auto-advance,
	 * and level 9 sets allCleared, clears the save and returns to the main menu. Outside level
	 * mode, demo builds end with the demo screen.
	 */
	public final void goBack()
	{			
		mode = 3;
		state = 2;				
		puzzle = null;
	
		if( levelMode )
		{
			// check if last level
			if( GameBase.level < levelCount - 1 )
			{
				if( !autoAdvance )
				{
					showPage( createScreen( 26, currentPage ) );
					return;
				}
				
				// advance automatically
				++GameBase.level;
				GameBase.savedLevel = GameBase.level;
				openLevel();
				return;
			}
			
			allCleared = true;
			
			// reset save if all levels completed
			resetSaved();
		
			// back to main
			onGameCompleted();
			showPage( mainMenu );
		
			return;
		}
		
		if( GameBase.demo )
		{
			showDemoEnd();
			return;
		}
	
		showPage( mainMenu );
	}
	

	
	/**
	 * Demo builds allow only level 0. Any running puzzle is stopped and destroyed before the new
	 * one is created, and mode 4 lets addLoadProgress keep advancing the bar.
	 */
	private final void openLevel()
	{
		if( GameBase.demo &&
			GameBase.level > 0 )
		{
			showDemoEnd();
			return;
		}	
				
		resetLoad();
		
		if( puzzle != null )
		{
			puzzle.stopped = true;
			puzzle.destroy();
		}
			
		puzzle = new PuzzleScreen( this );
		
		showPage( createScreen( 8, null ) );
		
		mode = 4;
	}
	
	
	/**
	 * savedLevel 3 gives 2, and savedLevel 0 gives 0. With allCleared and levelCount 10 it gives
	 * 9.
	 */
	public static final int getMaxLevel()
	{
		if( allCleared )
		{
			return levelCount - 1;
		}
		
		return Math.max( 0, GameBase.savedLevel - 1 );
	}
	
	
	public final void save( DataOutputStream dataOutputStream )
		throws Exception
	{
		writeState( dataOutputStream );
	}
	
	
	public final void load( DataInputStream dataInputStream )
		throws Exception
	{
		readState( dataInputStream );
	}
	
	
	/**
	 * Format, in the same order that readState expects: savedLevel, savedValue, score and bonus as
	 * ints, then allCleared, then a short length followed by savedData (length 0 when absent).
	 */
	private void writeState( DataOutputStream dataOutputStream ) 
		throws Exception
	{
		dataOutputStream.writeInt( GameBase.savedLevel );
		dataOutputStream.writeInt( savedValue );
		
		dataOutputStream.writeInt( GameBase.score );
		dataOutputStream.writeInt( GameBase.bonus );
		dataOutputStream.writeBoolean( allCleared );
		if ( savedData != null ) {
			dataOutputStream.writeShort( savedData.length );
			dataOutputStream.write( savedData );
		} else							{
			dataOutputStream.writeShort( 0 );
		}
	}
	
	
	private void readState( DataInputStream dataInputStream ) 
		throws Exception
	{
		GameBase.savedLevel = dataInputStream.readInt();
		savedValue = dataInputStream.readInt();
		
		GameBase.score = dataInputStream.readInt();
		GameBase.bonus = dataInputStream.readInt();
		allCleared = dataInputStream.readBoolean();
		
		short len;
		// A zero length leaves savedData unchanged rather than nulling it.
		if( ( len = dataInputStream.readShort() ) > 0 )						
		{
			savedData = new byte[ len ];
			dataInputStream.readFully( savedData );
		}
	}
		
	
	
	/**
	 * Percentage in 0..100 drawn by drawLoadBar.
	 */
	public static int	loadProgress = 0;
	
	
	public static boolean	    loading = false;
		
	
	public static final void resetLoad()
	{
		loadProgress = 0;
		loading = true;
	}
	
	
	/**
	 * Acts only in mode 4 or while loading. Progress is clamped at 100, which also ends loading:
	 * 96 + 12 gives 100. Every accepted step repaints.
	 */
	public final void addLoadProgress( int step )
	{
		if( mode == 4 ||
			loading )
		{
			// increase load progress
			if( loadProgress + step >= 100 )
			{
				loadProgress = 100;
				loading = false;
			}
			else
			{
				loadProgress += step;				
			}
			
			refresh();
		}
	}
	
	
	private void drawLoadBar()
	{
		drawBar( ( screenWidth - ( 72 ) ) / 2,
				screenHeight - 10, 72, 5, 255, 
				loadProgress, 100 );
	}
	
	
	/**
	 * The fill length scales value to the width. For value 48 with width 72 and max 100, 3456 /
	 * 100 gives 34 pixels. The outline is w + 3 wide and the fill is inset by 2.
	 */
	private static void drawBar( int x, int y, int w, int h, int color, 
			int value, int maxValue )
	{
		if( maxValue == 0 )				{
			return;
		}
		
		final int len = value * w / maxValue;
		GMIDlet.graphics.setColor( color );
		GMIDlet.graphics.drawRect( x, y, w + 3, h );
		GMIDlet.graphics.fillRect( x + 2, y + 2, len, h - 3 );
	}
	
	
	/**
	 * Clears level progress, score, bonus, saved data and auto-advance together, so a new run
	 * starts from level 0.
	 */
	private void resetSaved()
	{
		GameBase.savedLevel = 0;
		GameBase.score = 0;
		GameBase.level = 0;
		GameBase.bonus = 0;
		savedData = null;
		autoAdvance = false;
	}
}
