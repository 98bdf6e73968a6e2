/**
 * This class stores all texts used in the game.
 * Texts are stored in a 2d array where the first index selects the row (only one row exists).
 * 
 */
public final class TextTable 
{
	// GENERIC TEXTS
    private static final String[] texts1 = {
        //MENU STRINGS
        "New Game"               ,//0
        "Vibra ON"               ,//1
        "Vibra OFF"              ,//2
        "Help"                   ,//3
        "Exit"                   ,//4
        
        // HELP SCREEN TEXTS
        "Back"                   ,//5
        
        "Pause"                  ,//6
        "Continue"               ,//7
        "Restart Level"          ,//8
        "Main Menu"              ,//9
        
        "Controls:"              ,//10
        ""                       ,//11
        
        ".. Run .."              ,//12
        "Use the keypad"         ,//13
        "or joystick."           ,//14
        ""                       ,//15
        
        ".. Strafe .."           ,//16
        "* left and # right"     ,//17
        ""                       ,//18
        
        ".. Fire .."             ,//19
        "Left soft key, key 5"   ,//20
        "or press the joystick." ,//21
        ""                       ,//22
        
        ".. Menu .."             ,//23
        "Right soft key."        ,//24
        ""                       ,//25
        
        ".. Change weapon .."    ,//26
        "Back arrow or key 0."   ,//27
        ""                       ,//28
        
        "Copyright 2005"         ,//29
        "Brightwave"             ,//30
        "Studios Ltd"            ,//31
        ""                       ,//32
        
        "Developed by:"          ,//33
        "Coldforge"              ,//34
        
        "Select Level"           ,//35
        "Loading..."             ,//36
        
        "Options"                ,//37
        
        "Presents..."            ,//38
        
        "Sound ON"               ,//39
        "Sound OFF"              ,//40
        
        "Developed by:"          ,//41
        
        "Press fire to start"    ,//42
        "The first steps"        ,//43
        "Unknown threat"         ,//44
        "Force unleashed"        ,//45
        "The dead zone"          ,//46
        "Battlegrounds"          ,//47
        "Op: clean sweep"        ,//48
        "Behind enemy lines"     ,//49
        "Entrapped"              ,//50
        "Alien breach"           ,//51
        "The final call"         ,//52
        
        "Fire rate AUTO"         ,//53
        "Fire rate SEMI"         ,//54
        "Fire rate FULL AUTO"    ,//55
        
        "You need a"             ,//56
        "RED"                    ,//57
        "GREEN"                  ,//58
        "BLUE"                   ,//59
        "access card, to open this door." ,//60
        
        "GAME OVER"              ,//61
        "LOCKED"                 ,//62
        
        "You have landed..."                                                       ,//63
        "Your presence is known, the enemy is gathering."                          ,//64
        "Proceed with caution, the bioscanners are showing multiple aliens ahead"  ,//65
        "Many aliens patrol this area, let none survive."                          ,//66
        "Good job! You made it outside. Keep moving."                              ,//67
        "This area is claimed to be abandoned. I'm not so sure."                   ,//68
        "Do these aliens ever sleep?"                                              ,//69
        "Stay focused and don't panic. You are on their homeground"                ,//70
        "No one said this was gonna be easy! Just keep frying those aliens. Give em hell!"           ,//71
        "We're about to destroy the Aliens Main Brain. Use the FLAMER !!!"         ,//72
        "Congratulations! You did it! Now, let's get back to home."                ,//73
        
        "Resume"                 ,//74
        "Difficulty:"            ,//75
        "Don't hurt me."         ,//76
        "Doomsday."              ,//77
        "Nightmare."             ,//78
        "Reset Levels"           ,//79
        "Do you really want to reset all levels?"                                  ,//80
        "Yes"                    ,//81
        "No"                     ,//82
        "Level"                  ,//83
    };
    

	// All text rows
    private static final String[][] rows = {
        texts1,
    };
    
    /**
     * Looks up and returns a text string from the text table.
     * 
     * @param languageId int Row of the text table
     * @param i int Index of the text within the row
     * 
     * @return Textstring
     */
    public static final String getText(int languageId, int i) 
    {
        // rows has a single row, so languageId must be 0; any other languageId, or an i outside 0
        // to 83, throws ArrayIndexOutOfBoundsException. Menus compute i from their state: level
        // names are 43 + levelIndex (43 to 52), difficulties 76 + difficulty and fire modes 53 +
        // fireMode. The help screen reads textOffset 10 + row + cursor. Because moveDown caps
        // cursor at 25 - visibleRows, the last line shown is 10 + (visibleRows - 1) + (25 -
        // visibleRows) = 34, "Coldforge".
        return rows[languageId][i];
    }
    
}
