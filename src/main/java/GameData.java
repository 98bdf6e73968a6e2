/**
 * Constant tables shared by every class that implements this interface, so AnimatedSprite, the
 * MIDlet, MenuScreen and SaveData read them by bare name. The MIDlet's loadImage turns an index
 * into IMAGE_PATHS into a resource path; MenuScreen loads its background with 2 and its logo with
 * 5. Parallel arrays are meant to be read with one shared index, so an entry added to one must be
 * added at the same position in its partners.
 */
public interface GameData {
    
    // IMAGE PATH STRINGS
    public static final String[] IMAGE_PATHS = {
        "/logo_polarbit.png",           //0
        "/logo_synergenix.png",         //1
        "/menu_bg.png",  //2
        "/player.png",                //3
        "/tilesmap.png",            //4
        "/title.png",                 //5
        "/items.png",
        "/bullet_rifle.png",        //7
        "/bullet_rocket.png",       //8
        "/bullet_sniper_smoke.png", //9
        "/bullet_flamer.png",       //10
        "/fx_fire.png",             //11
        "/fx_spark.png",            //12
        "/brush_1_1.png",    //13
        "/brush_2_1.png",    //14
        "/brush_2_2.png",    //15
        "/brush_3_1.png",    //16
        "/brush_3_2.png",    //17
        "/brush_3_3.png",    //18
        "/brush_3_4.png",    //19
        "/brush_4_1.png",    //20
        "/brush_5_1.png",    //21
        "/brush_5_2.png",    //22
        "/brush_5_3.png",    //23
        "/tank.png",                //24
        "/robot.png",               //25
        "/mainCPU.png",             //26
        "/brush_1_2.png",    //27
        "/brush_1_3.png",    //28
        "/hud_bottom_bg.png",       //29
        "/hud_top_bg.png",          //30
        "/weapon_1.png",            //31
        "/weapon_2.png",            //32
        "/weapon_3.png",            //33
        "/weapon_4.png",            //34
        "/hud_bar_1.png",           //35
        "/hud_bar_2.png",           //36
        "/hud_bar_3.png",           //37
        "/hud_bar_4.png",           //38
        "/hud_bar_5.png",           //39
        "/brush_5_1b.png",   //40
        "/glow01.png",               //41
        "/glow02.png",               //42
        "/weapon_1_2.png", //43
        "/weapon_2_2.png", //44
        "/weapon_3_2.png", //45
        "/weapon_4_2.png" //46
    };
        
    /**
     * Four entries, like ammoCapacities, pickupValues, weaponFrameCounts, weaponIconOffsets and
     * weaponDelays, so one index reads all of them in step.
     */
    static final byte[] weaponCooldowns =        { 6,   6,   8,    10  };
    /**
     * Eight x, y steps. Because lcdui's y grows downward, index 0 points up and each next index
     * turns an eighth clockwise: 2 is right, 4 is down and 6 is left.
     */
    static final byte[][] moveDirections =        new byte[][] { {0, -5}, {5, -3}, {7, 0}, {5, 3}, {0, 5}, {-5, 3}, {-7, 0}, {-5, -3} };
    
    /**
     * Eight pairs, one per entry of moveDirections.
     */
    static final byte[][] spriteOffsets =        new byte[][] { {14, -6}, {28, 0}, {33, 11}, {24, 22}, {5, 28}, {1, 21}, {-7, 11}, {-4, -1} };
    
    /**
     * Three rows, each holding eight x, y pairs, so every row has one pair per entry of
     * moveDirections.
     */
    static final byte[][][] animationFrames =    new byte[][][] {
        { {-4, -30}, {2, -32}, {4, -25}, {4, -12},   {-15, -4}, {-8, -20}, {-11, -24}, {-12, -30} },
        { {-5, -9}, {0, 0}, {1, -6}, {0, 0},      {-8, 2}, {0, 0}, {-7, -6}, {0, 0} },
        { {0, -1}, {0, 0}, {4, 0}, {0, 0},          {-1, 3}, {0, 0}, {2, 0}, {0, 0} }
    };
    
    /**
     * Two rows of four bytes; each value must fit in a byte, -128 to 127.
     */
    static final byte[][] weaponStats =          { { 25, 10, 5, 100 }, { 10, 5, 5, 33 } };
    
    /**
     * Holds one value for each of the three difficulty levels, as do reloadTimes, scoreThresholds,
     * weaponSpeeds, bossHealth, pickupReturnTimes and monsterRespawnTimes.
     */
    static final long[] fireIntervals =          {
        1000,
        800,
        500
    };
    
    static final long[] reloadTimes =            {
        2000,
        1500,
        1000
    };
    
    /**
     * Byte values, so a capacity above 127 would not fit here.
     */
    static final byte[] ammoCapacities =         {
        13, 25, 50, 15
    };
    
    static final long[] pickupValues =            {
        500, 1500, 2000, 75
    };
    
    static final byte[] weaponFrameCounts =      { 2, 3, 3, 4 };
    
    /**
     * One x, y pair per weapon. The x values rise from 4 to 125, placing the four icons left to
     * right.
     */
    static final short[][] weaponIconOffsets =   {
        {4, 7},
        {37, 5},
        {77, 7},
        {125, 5}
    };
    
    /**
     * The x of each of the five HUD gauges.
     */
    static final short[] gaugeX = { 4, 19, 43, 64, 80 };
    
    /**
     * Eight entries, the same count as moveDirections.
     */
    static final int[] colorPalette =            { 0, 0, 5, 1, 3, 3, 6, 2 };
    
    static final byte[][] tileAnimations =       {
        {6, 7,  0, 5,  6, 7,  4, 5},
        {2, 3,  4, 1,  2, 3,  0, 1},
    };
    
    /**
     * Ten entries, one for each level MenuScreen can pick (levelIndex 0 to 9).
     */
    static final byte[] enemyTypes =             {
        2, 5, 6, 3, 1, 3, 6, 4, 4, 5
    };
    
    /**
     * Each value is an IMAGE_PATHS index. For example, row 0 holds 13, 27 and 28, which are
     * brush_1_1, brush_1_2 and brush_1_3, and row 4 lists brush_5_1b (40) between brush_5_1 and
     * brush_5_2.
     */
    static final byte[][] brushGroups =          { { 13, 27, 28 }, { 14, 15 }, { 16, 17, 18, 19 }, { 20 }, { 21, 40, 22, 23 } };
    /**
     * Five rows, as many as brushGroups, although the row lengths differ.
     */
    static final byte[][] spawnGroups =          { { 90 }, { 91 }, { 87, 89, 88 }, { 85, 84 }, { 86 } };
    
    static final byte[] knockbackX =             {
        -4, -1, -5, -4, -6
    };
    
    static final long[] scoreThresholds =        {
        5000, 4200, 3400
    };
    
    static final int[] weaponSpeeds =            {
        100, 120, 130
    };
    /**
     * Stored as int, unlike the long time tables around it.
     */
    static final int[] bossHealth =              {
        500, 550, 600
    };
    
    static final long[] pickupReturnTimes =      {
        20000, 25000, 30000
    };
    
    static final long[] monsterRespawnTimes =    {
        45000, 35000, 25000
    };
    
    //Sound clip paths
    static final String[] SOUND_PATHS =           {
        "/gunshot.wav",//0
        "/shotgun.wav",//1
        "/sniper.wav",//2
        "/flamer.wav",//3
        "/explosion.wav",//4
        "/pickup.wav",//5
        "/menu.wav",//6
    };

    /**
     * Milliseconds between two shots, one value per weapon.
     */
    static final short[] weaponDelays =          { 200, 700, 1000, 100 };

    /**
     * A walker's full health, one value per difficulty.
     */
    static final int[] monsterHealth =           { 100, 150, 200 };
}
