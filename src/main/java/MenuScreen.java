import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Object that represents all data required to build the interactive menus and the scrollable help text.
 * 
 */
public final class MenuScreen implements GameData 
{
	//Internal display parameters
	private int width, height, visibleRows, fontHeight;
	
	//Toggled every frame to make the selected entry blink
	private boolean blink = true;
	
	// Reference to background image
	private Image background = null;
	/**
	 * Loaded from IMAGE_PATHS index 5, the title image; stays null if loading fails, and paint
	 * then skips it.
	 */
	private Image logo = null;
	
	/**
     * Table that contains the text ids of all menu entries
     * Row -> menu screen
     * Column -> text id of each menu line
     */
    private byte[][] menuItems =      {
        { 74, 0, 37, 3, 4                        }, //MAIN MENU (Resume, New game, options, help, exit)
        { 43, 5                                }, //LEVEL SELECT (Current Level, back)
        { 79, 39, 1, 53, 5                        }, //OPTIONS MENU (Reset levels, sound, vibra, fire mode, back)
        { 4, 9, 37, 7                            }, //PAUSE MENU (Exit, main menu, options, continue)
        { 76 }, //DIFFICULTY SCREEN (Select difficulty with > <)
        { 81, 82 },                            //CONFIRM yes/no
    };
    
    // Current menu screen (row in menuItems, 6 is the help text)
    public byte screen = 0;
    
    // Current cursor selected menu entry
    public int cursor = 0;
    
    // Screen and cursor to return to when leaving a submenu
    public byte savedScreen = 0;
    public int savedCursor = 0;
    
    //Used by help text screen (for knowing which line is shown on the top row)
    public int textOffset;
    
    //Whether to allow the cursor to wrap around lists
    private boolean wrapCursor = true;
    
    //Id of the current level selected in the levels screen
    private byte levelIndex = 0;
    
    //Difficulty selected in the difficulty screen
    private byte difficulty = 0;
        
    public MenuScreen() 
    {
        //Make the first screen main
        screen = 0;
        
        //Load all graphics used in the menu
        loadImages();
    }
    
    /**
     * Used by the parent canvas object to store the current dimensions of the drawable area.
     */
    public final void computeLayout()
    {
    	// Must run before any paint, since visibleRows and the layout all come from these values.
    	width = GameCanvas.screenWidth;
    	height = GameCanvas.screenHeight;
    	
    	//Read important font metrics
    	fontHeight = getCanvas().font.getHeight();
    	
    	//Compute the maximum number of text rows that can fit in the current view
    	visibleRows = height / fontHeight;
    }
    
    private String lookupText( int id )
    {
      return getCanvas().getText( id );
    }

    /**
     * Loads all images used for the menu.
     */
    public final void loadImages() 
    {       
        // If an image fails to load it stays null and the menu draws without it.
        try {
        	//Load background image
        	background = LockNLoadROW.instance.loadImage( 2 );
        	
        	//Load title image used as logo
        	logo = LockNLoadROW.instance.loadImage( 5 );
        } catch ( Exception e ) { }
    }
    
    /**
     * Unloads all images used by the menu
     */
    public final void unloadImages() 
    {
    	background = null;
    	logo = null;
    	// Dropping both references first lets the collector reclaim the images.
    	System.gc();
    }    
    
    /**
     * Reacts to a key code. 
     * Up and down move the menu cursor and fire selects the item and either shows a new menu or runs a function.
     * 
     * @param key int Key code
     */
    public final void onKey( int key )
    {
        // Any non-zero key plays the menu sound, even keys no screen reacts to.
        if ( key != 0 ) {
            getCanvas().sound.play( 6 );
        }
        
        switch ( key ) {
            //RIGHT SOFT KEY
            case -7:
                if ( screen == 0 )
                {
                    // Return at once: quit() clears instance, and getCanvas() would fail
                    // afterwards.
                    LockNLoadROW.quit();
                    return;
                } else if ( screen == 3 ) {
                	//Close the pause menu and return to the game
                	getCanvas().state = GameCanvas.STATE_PLAYING;
                	// Dropping the menu reference hands the frame loop back to the game.
                	getCanvas().menu = null;
                    getCanvas().pauseRequested = false;
                    
                    return;
                }
                goBack();
                break;
                
            //LEFT SOFT KEY
            case -6:
            case Canvas.KEY_NUM5:
                
                //Proceed depending on screen
                switch ( screen ) 
                {
                    //MAIN MENU !!!
                    case 0:
                        
                        //Proceed depending on cursor offset
                        switch ( cursor ) 
                        {
                        //Resume game
                        case 0: 
                        	
                            // Start the saved level
                            getCanvas().startLevelDefault( getCanvas().saveData.level );
                            
    						// State 2 is set while the session loads and the view is placed; state
    						// 0 is set only after the gauges are ready.
    						getCanvas().state = GameCanvas.STATE_LOADING;
    						
    						//Reload the saved data
    						getCanvas().saveData.load();

    						// Position player
    						getCanvas().world.centerOn( getCanvas().session.player.worldX, getCanvas().session.player.worldY );
        					
        					//Refresh player gauges
        					getCanvas().refreshGauges();
        					
        					//Hide messages
        					getCanvas().showMessage = false;
        					
        					getCanvas().state = GameCanvas.STATE_PLAYING;
        					
        					break;
                                                                  
                            //START LEVEL SELECTOR MENU
                            case 1:
                                screen = 1;
                                savedCursor = cursor;
                                // Level select and help always return to the main menu.
                                savedScreen = 0;
                                
                                //Reset to first level as default
                                levelIndex = 0;
                                menuItems[1][0] = 43;
                            break;
                                                                  
                            //START OPTIONS MENU
                            case 2:
                                screen = 2;
                                savedCursor = cursor;
                                
                                //Place cursor at lowest menu item
                                cursor = menuItems[2].length - 1;
                                
                                //Make sure it shows the same text as the actual value
                                refreshMenuLabels();
                                
                                savedScreen = 0;
                            break;
                                                                  
                            //START HELP SCREEN
                            case 3:
                                screen = 6;
                                savedCursor = cursor;
                                cursor = 0;
                                savedScreen = 0; //Store last state screen to return to once done
                                // Help texts start at TextTable id 10, so line n of the help reads
                                // id 10 + cursor + n.
                                textOffset = 10;
                            break;
                                                                  
                            //SAVE DATA AND QUIT THE GAME
                            case 4:
                                LockNLoadROW.quit();
                            break;
                        }
                                                                                          
                    break;
                                                          
                //LEVEL SELECT MENU !!!
                case 1:
                                                              
                    switch ( cursor ) 
                    {
                        
                        //OPEN DIFFICULTY SCREEN FOR AN UNLOCKED LEVEL
                        case 0:
                        	// Locked levels, those above unlockedLevels, are ignored here; the
                        	// screen only shows LOCKED.
                        	if( levelIndex <= getCanvas().unlockedLevels )
                        	{
                        		cursor = 0;
                        		
                        		screen = 4;
                        		
                        		//Return to the resume entry if a game is running, else to new game
                        		savedCursor = getCanvas().playing ? 0 : 1;
                        		savedScreen = 0; //Store last state screen to return to once done
                        	}
                        break;
                        
                        //BACK
                        case 1: 
                        	goBack();
                        break;
                    }
                                                              
                break;
                                                      
                                                      
               //OPTIONS MENU !!!
                case 2:
                                                                  
                   //Refine interaction depending on cursor
                   switch ( cursor ) 
                   {
                       //RESET LEVELS (ask first)
                       case 0: 
                                  cursor = 1;
                                  screen = 5;
                                  savedCursor = 2;
                                  // Answering the reset question goes back to the menu that options
                                  // came from, still held in savedScreen.
                       break;
                                                                      
                       //TOGGLE SOUND
                       case 1:
                               getCanvas().toggleSound();
                               // The label is rewritten to match the new state so the next paint
                               // shows it.
                               menuItems[screen][cursor] = (byte)(getCanvas().sfxOn ? 39 : 40);
                               getCanvas().saveData.readFromGame();
                       break;
                                                                      
                       //TOGGLE VIBRATION
                       case 2: 
                               getCanvas().toggleVibration();
                               menuItems[screen][cursor] = (byte)(getCanvas().vibrationOn ? 1 : 2);
                               getCanvas().saveData.readFromGame();
                       break;
                                                                      
                       //TOGGLE FIRE MODE
                       case 3: 
                               // Cycles 0 → 1 → 2 → 0; label ids 53..55 follow it.
                               getCanvas().fireMode = (byte)( ( getCanvas().fireMode + 1 ) % 3 );
                               menuItems[screen][cursor] = (byte)( 53 + getCanvas().fireMode );
                               getCanvas().saveData.readFromGame();
                       break;
                                                                      
                       //BACK
                       case 4:
                    	   goBack();
                       break;
                       
                    }                                         
                    break;
                
               //PAUSE MENU !!!
               case 3:
                       
                   switch ( cursor ) 
                   {
                       
                       //EXIT
                       case 0:
                    	   // playing is set before readFromGame so the save records a running
                    	   // game, which also writes the level data.
                    	   getCanvas().playing = true;
                    	   
                    	   //Store the new settings
                    	   getCanvas().saveData.readFromGame();
                    	   getCanvas().saveData.applyAndSave();
                    	   
                           LockNLoadROW.quit();
                       break;
                                                                      
                      //MAIN MENU
                      case 1:
                    	  getCanvas().playing = true;
                    	  
                    	  //Store the new settings
                    	  getCanvas().saveData.readFromGame();
                    	  getCanvas().saveData.applyAndSave();
                          
                          screen = 0;
                          cursor = 0;
                      break;
                      
                      
                      //OPTIONS MENU
                      case 2:
                    	  screen = 2;
                    	  savedCursor = cursor;
                    	  // Options always open with the cursor on Back, the last entry.
                    	  cursor = menuItems[2].length - 1;
                          refreshMenuLabels();                    	  
                          savedScreen = 3;
                      break;
                      
                      //CONTINUE
                      case 3:
                      // Images are dropped while playing and loaded again when a new MenuScreen is
                      // built.
                      unloadImages();
                      
                      //Close the menu and return to the game
                      getCanvas().menu = null;
                      getCanvas().state = GameCanvas.STATE_PLAYING;
                      
                      
                      break;
                      
                   }  
                   break;
                                                          
               //DIFFICULTY SCREEN !!!
               case 4:
                                                              
                   // Starts levelIndex at the chosen difficulty; the lock was already checked when
                   // this screen was entered.
                   getCanvas().startLevel( levelIndex, difficulty ); //Start level picked from menu
                                                              
               break;
                                                      
                                                      
               //ARE YOU SURE SCREEN !!!
               case 5:
                                                                  
                   switch ( cursor ) 
                   {
                                                                      
                       //YES RESET
                       case 0: 
                               //Reset all data
                    	   getCanvas().unlockedLevels = 0;
                           // Copies the reset unlockedLevels into the save fields before writing, or
                           // the old value would be saved.
                           getCanvas().saveData.readFromGame();
                           getCanvas().saveData.save();
                       //NO CANCEL (falls through to return)
                       case 1: 
                    	   goBack();
                       break;
                       
                   }                            	    
               break;
                                                      
           	}
                        
        break;

        //RIGHT (key 6)
        case Canvas.KEY_NUM6:
            if ( screen == 1 && cursor == 0 ) {
                // The upper bound 9 matches the ten level names 43..52 and the "/10" shown on
                // screen.
                if ( levelIndex < 9 ) {
                    levelIndex++;
                    menuItems[screen][cursor] = (byte)(43 + levelIndex);
                    return;
                }
            } else if ( screen == 4 && difficulty < 2 ) {
                difficulty++;
                menuItems[screen][0] = (byte)(76 + difficulty);
                return;
            }
        // Left and right at a limit fall through to break with no effect.
        break;
        
        //LEFT (key 4)
        case Canvas.KEY_NUM4:
            if ( screen == 1 && cursor == 0 ) {
                if ( levelIndex > 0 ) {
                    levelIndex--;
                    menuItems[screen][cursor] = (byte)(43 + levelIndex);
                    return;
                }
            } else if ( screen == 4 && difficulty > 0 ) {
                difficulty--;
                menuItems[screen][0] = (byte)(76 + difficulty);
                return;
            }
        break;
        
        //UP (key 2)
        case Canvas.KEY_NUM2:
            moveUp();
        break;
        
        //DOWN (key 8)
        case Canvas.KEY_NUM8:
            moveDown();
        break;
    }
        
    }
    
    private void refreshMenuLabels()
    {
        // Fixed slots 1..3 must match the OPTIONS row layout: sound, vibration, fire mode.
        menuItems[screen][1] = (byte)(getCanvas().sfxOn ? 39 : 40);
        menuItems[screen][2] = (byte)(getCanvas().vibrationOn ? 1 : 2);
        menuItems[screen][3] = (byte)( 53 + getCanvas().fireMode );
    }
    
    public final void paint( Graphics graphics ) 
    {
    	//Help text screen
        if ( screen == 6 ) 
        {
        	//Disable cursor wrapping
        	wrapCursor = false;
            // No wrapping on help, so scrolling stops at the ends.
            paintHelp( graphics );
        } 
        else 
        {
        	//Invert blink setting
        	blink = !blink;
        	
        	//Set to use selection
        	wrapCursor = true;
            paintMenu( graphics );
            
            //Line height including padding
            int lineHeightWithPadding = fontHeight + 2;
            
            if ( 0 == screen ) 
            {
            	//draw logo
            	if ( logo != null )
            		graphics.drawImage( logo, width >> 1, 2, Graphics.TOP | Graphics.HCENTER );
            }
            
            //CHECK LEVEL SELECT SCREEN (has left right arrows and displays level text)
            else if ( 1 == screen )
            {
            	//First compute the y offset value
            	int arrowY = height - ( menuItems[screen].length * lineHeightWithPadding );
            	
            	//Add left right arrows
            	if ( levelIndex > 0 ) 
            		getCanvas().drawOutlinedString( graphics, "<", 2, arrowY, Graphics.TOP | Graphics.LEFT, 0xFFFF00 );
            	
            	if ( levelIndex < 9 ) 
            		getCanvas().drawOutlinedString( graphics, ">", width - 2, arrowY, Graphics.TOP | Graphics.RIGHT, 0xFFFF00 );
            		
            	// Displays levelIndex + 1, so the levels read 1..10.
            	getCanvas().drawOutlinedString( graphics, lookupText( 35 ) + "[" + (levelIndex + 1) + "/" + 10 + "]", width >> 1, 2, Graphics.TOP | Graphics.HCENTER, 0xFFFF00 );
            	
            	if ( levelIndex > getCanvas().unlockedLevels ) {
            		getCanvas().drawOutlinedString( graphics, lookupText( 62 ), width >> 1, height >> 1, Graphics.TOP | Graphics.HCENTER, 0xAAAAAA );
            	}
            }
            
            //CHECK DIFFICULTY SCREEN (needs left / right arrows and a header text)
            else if ( 4 == screen )
            {
            	//First compute the y offset value
            	int arrowY = height - ( menuItems[screen].length * lineHeightWithPadding );
            	
            	//Add left right arrows
            	if ( difficulty > 0 ) 
            		getCanvas().drawOutlinedString( graphics, "<", 2, arrowY, Graphics.TOP | Graphics.LEFT, 0xFFFF00 );
            	
            	if ( difficulty < 2 ) 
            		getCanvas().drawOutlinedString( graphics, ">", width - 2, arrowY, Graphics.TOP | Graphics.RIGHT, 0xFFFF00 );
            	
            	getCanvas().drawOutlinedString( graphics, lookupText( 75 ), width >> 1, 2, Graphics.TOP | Graphics.HCENTER, 0xFFFF00 );
            }
            
            //CHECK YES NO MENU
            else if ( 5 == screen ) {
            	String text = lookupText( 80 );
            	
            	// Wrapped to the screen width less 10 pixels, leaving a 5-pixel margin on each
            	// side.
            	final String[] stringLines = GameCanvas.wrapText( text, width - 10, getCanvas().font );
            	
            	//Make sure the text stays centered
            	int yStart = (( height >> 1 ) - ( ( stringLines.length * lineHeightWithPadding ) >> 1  ));
            	
            	for ( int index = 0; index < stringLines.length; index++ )
            	{
            		getCanvas().drawOutlinedString( graphics, stringLines[index], width >> 1, yStart + ( index * lineHeightWithPadding ), Graphics.TOP | Graphics.HCENTER, 0xFFFF00 );
            	}
            	
            }
        }
    }

    /**
     * Draws the currently active vertical menu to the screen.
     * 
     * @param graphics Graphics context that represents the encapsulated display resources
     */
    public final void paintMenu( Graphics graphics ) 
    {
    	//Blackout screen
    	graphics.setColor( 0x000000 );
    	graphics.fillRect( 0, 0, width, height );
    	
    	//First draw the background
        if ( background != null ) {
        	// The background is anchored to the bottom right, so a larger image is cropped at the
        	// top and left.
        	graphics.drawImage( background, width - background.getWidth(), height - background.getHeight(), 0 );
        }
        
        //Select the correct font
        graphics.setFont( getCanvas().font );

        int lineHeightWithPadding = fontHeight + 2;
        int menuTop = height - (menuItems[screen].length * lineHeightWithPadding);
        final int middleScreen = width >> 1;
        
        //Draw the selection bar
        graphics.setColor( 0x888888 );
        // The bar begins 1 pixel above the text line so the outline fits inside it.
        graphics.fillRect( 1, menuTop + ( cursor * lineHeightWithPadding ) - 1, width - 2, lineHeightWithPadding );
        
        //Skip the 'resume' entry in the main menu if no game is running
        int startCulling = ( ( getCanvas().playing || 0 != screen ) ? 0 : 1 );
                
        for ( int index = startCulling; index < menuItems[screen].length; index++ ) 
        {
        	boolean blinkColor = ( index == cursor ) && blink;
        	getCanvas().drawOutlinedString( graphics, lookupText( menuItems[screen][index] ), middleScreen, menuTop + ( index * lineHeightWithPadding ), Graphics.HCENTER | Graphics.TOP, blinkColor ? 0xAAAAAA : 0xFFFFFF );
        }
    }    
    
    //Used to return from submenus to parent menu
    public final void goBack()
    {
    	screen = savedScreen;
        cursor = savedCursor;
    }
    
    /**
     * Moves cursor up and makes sure the cursor jumps to the last item if it goes over the first item
     */
    public final void moveUp() 
    {
    	// Matches the skipped Resume entry, so the cursor can never rest on a hidden line.
    	final int lowestCursorPosition = ( ( getCanvas().playing || screen != 0 ) ? 0 : 1 );
    	
        if ( cursor > lowestCursorPosition ) 
            cursor--;
        else if ( wrapCursor ) {
            cursor = menuItems[screen].length - 1;
        }
    }
    
    /**
     * Moves cursor down and makes sure the cursor jumps to the first item if it goes over the last item
     */
    public final void moveDown() 
    {
    	//For the help screen (25 lines) / else normal
    	int menuMaxCursor = ( 6 == screen ? 25 - visibleRows : menuItems[screen].length - 1 );
    	
        if ( cursor < menuMaxCursor ) 
            cursor++;
        else if ( wrapCursor ) {
            cursor = ( getCanvas().playing || screen != 0 ) ? 0 : 1;
        }
    }

    /**
     * Draws the help text on screen.
     */
    public final void paintHelp( Graphics graphics ) 
    {
    	//BLACKOUT BACKGROUND (and use white text)
    	graphics.setColor( 0x000000 );
    	graphics.fillRect( 0, 0, width, height );
    	
        for ( int index = 0; index < visibleRows; index++ ) 
        {
        	//Compute the correct line offset
            String helpString = lookupText( textOffset + index + cursor);
            
            graphics.setColor( 0xFFFFFF );
            graphics.drawString( helpString, width >> 1, 2 + (index * fontHeight), Graphics.TOP | Graphics.HCENTER );
        }
    }
    
    /**
     * Resolves and returns a simplified reference to the game instance
     * @return GameCanvas Current instance of the game session
     */
    public final GameCanvas getCanvas() {
        // Valid only while the MIDlet is alive; quit() nulls instance.
        return LockNLoadROW.instance.canvas;
    }
}
