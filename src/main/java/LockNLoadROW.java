import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class LockNLoadROW extends MIDlet implements GameData {

	FrameTask frameTask = new FrameTask(); 
     
	static LockNLoadROW instance; 
	final class FrameTask extends TimerTask { 
	    public final void run() { 
	        // Ends once quit() has cleared instance, so no frame reaches a destroyed MIDlet.
	        if (instance == null) return; 
	        //Busy-wait until at least 62 ms have passed since the last recorded frame time
	        while(System.currentTimeMillis() - LockNLoadROW.getLastFrameTime() < 62L) { 
	        } 
	        // The frame time is taken when the wait ends, so frames are at least 62 ms apart
	        // (at most about 16 frames a second).
	        LockNLoadROW.setLastFrameTime(System.currentTimeMillis()); 
	        LockNLoadROW.this.canvas.repaint(); 
	        // Queues itself again on the UI thread, so frames go on until quit().
	        Display.getDisplay(instance).callSerially(frameTask); 
	    } 
	} 
	GameCanvas canvas; 
	public LockNLoadROW() 
    { 
    	// The timer is never scheduled, and cancelled so that its thread ends; frames are driven
    	// only by callSerially.
    	Timer t = new Timer(); 
    	t.cancel(); 
    	canvas = new GameCanvas(); 
        // Must be set before startApp, since SaveData, MenuScreen and quit() all reach the canvas
        // through this static field.
        instance = this; 
    } 
	
	
    public final void startApp() 
    { 
    	// On a resume after pauseApp the game and its frame loop are still running.
    	if (canvas.saveData != null) return;
    	//Provide a basic functional object for the canvas to work with
    	canvas.saveData = new SaveData();
    	    	
    	//Copy the default or saved settings into the canvas
    	canvas.saveData.writeToGame();
    	
    	// Runs after writeToGame so the restored sound setting is already on the canvas.
    	canvas.sound.load();

    	canvas.loadSplash(1);
    	canvas.state = GameCanvas.STATE_SPLASH;
    	
    	Display.getDisplay(this).setCurrent(canvas);
    	// Starts the frame loop; FrameTask then keeps rescheduling itself.
    	Display.getDisplay(this).callSerially(frameTask); 
    } 
    
    
    public final void pauseApp() 
    { 
    } 
    
    
    public final void destroyApp( boolean unconditional ) 
    { 
    } 
    
    
    public static final void quit() 
    { 
        // Settings are pulled from the canvas before saving, so save() writes the current values
        // and not the ones loaded at startup.
        instance.canvas.saveData.readFromGame();
        instance.canvas.saveData.save();
        instance.notifyDestroyed();
        // Cleared after notifyDestroyed; a frame still queued then ends the loop.
        instance = null;
    }
    
    
    public final Image loadImage(int id) throws Exception 
    {
    	// id indexes IMAGE_PATHS, so an id outside 0..46 throws ArrayIndexOutOfBoundsException,
    	// which the caller gets as an Exception.
    	return Image.createImage(IMAGE_PATHS[id]);
    }    

    private static long lastFrameTime = System.currentTimeMillis(); 
	/**
	 * The value is read and written from FrameTask on the UI thread through these accessors.
	 */
	static final long getLastFrameTime(){ 
		return lastFrameTime; 
	} 
	static final long setLastFrameTime(long time){ 
		return lastFrameTime=time; 
	} 
}
