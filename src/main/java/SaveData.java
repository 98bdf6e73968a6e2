import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Contains all data that is stored on the players cellphone. 
 * 
 */
final class SaveData implements GameData 
{
	//Default game options
	public boolean vibrationOn;
	/**
	 * Copied to and from GameCanvas.unlockedLevels; the highest unlocked level.
	 */
	public int unlockedLevel;
	/**
	 * Stored from the canvas fire mode (0..2).
	 */
	public byte fireMode;
	public boolean gameStarted;
	/**
	 * Taken from canvas.level, cast to a byte on the way in.
	 */
	public byte level;
	public boolean soundOn;
	
	public SaveData()
	{
		//Load game options
		load();
	}
		
	/**
	 * Opens the existing record store and loads the stored values into the different game variables listed in the SaveData class.
	 * If there is no data or loading fails, it resets all values back to their default values.
	 */
	public final void load() 
	{
		//Set once all values were read
		boolean loaded = false;
		// Kept outside the try so finally can close a store that opened before a read failed.
		RecordStore settings = null;
        
        try 
        {
        	//Read saved values if there are any
        	settings = RecordStore.openRecordStore( "record", false );
            
        	//Read file information (in 1st record)
        	byte[] recordBuffer = settings.getRecord( 1 );
        	
            //Wrap a foundation buffer with a data stream that is read
            DataInputStream inputStream = new DataInputStream( new ByteArrayInputStream( recordBuffer, 0, recordBuffer.length ) );
            
            // Read values (6 variables)
            vibrationOn 	= inputStream.readBoolean();
            // Field order and types must match save() exactly; a mismatch misreads everything
            // after it.
            unlockedLevel 	= inputStream.readInt();
            fireMode 	= inputStream.readByte();
            level  	= inputStream.readByte();
            gameStarted 	= inputStream.readBoolean();
            soundOn		 	= inputStream.readBoolean();
            
            //Load individual level data if game was active
            if ( gameStarted ) 
            {           	
                //Inject the values of the wrapped buffer into the Canvas instance
                LockNLoadROW.instance.canvas.load( inputStream );
            }
            
            // Close the save stream
            inputStream.close();
            
            // Did not fail while trying to load
           	loaded = true;
        } catch ( RecordStoreNotFoundException rsnf ) {
        	//No saved data yet
        } catch ( Exception e ) {
        } finally {
        	// The store is closed whether or not loading succeeded.
        	try {
        		//Release the record store (Everyway)
        		if ( settings != null )
        			settings.closeRecordStore();
        	} catch ( Exception e ) { }	
        }
        
        //Set default values in case of no file or loading failure
        if ( !loaded ) {
        	//Default values
        	resetDefaults();
        }
    }    
	
	/**
	 * In case there is no data on the device, this method is called to set defaults.
	 */
	public final void resetDefaults() 
	{
        // This is also reached from the constructor, before writeToGame runs.
        vibrationOn = true;
        unlockedLevel = 0;
        level = 0;
        fireMode = 0;
        gameStarted = false;
        soundOn = true;
        
        //Write a new data record
        save();
	}
	
	/**
	 * Tries to write all values to the record store of the phone.
	 * In case of any failures (like out of memory), the record store is deleted.
	 */
	public final void save()
	{
		RecordStore settings = null;
		
		try 
		{
			// true creates the store if it does not exist.
			settings = RecordStore.openRecordStore( "record", true );
			
			// Prepare a buffer to hold the game data
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			
			final DataOutputStream outputWriter = new DataOutputStream( outputStream );
			
	        // Write values (6 variables)
			outputWriter.writeBoolean( vibrationOn );
			// A 4-byte int; the record begins with 1 + 4 + 1 + 1 + 1 + 1 = 9 bytes before any
			// level data.
			outputWriter.writeInt(  unlockedLevel );
			outputWriter.writeByte( fireMode );
			outputWriter.writeByte( level );
			outputWriter.writeBoolean( gameStarted );
			outputWriter.writeBoolean( soundOn );	
			
			//Write level settings if any exist
			if ( gameStarted ) 
			{
				//Let the Canvas instance write its level data
				LockNLoadROW.instance.canvas.save( outputWriter );
	        }
			
			//Flush the written values into the output stream
			outputWriter.flush();
			
			//Close the outputwriter
			outputWriter.close();
			
			//Fetch the data in stream form
			final byte[] recordBuffer = outputStream.toByteArray();
		
			//If a record with ID 1 exists, just overwrite it with the new data
			if ( settings.getNumRecords() >= 1 )
				settings.setRecord( 1, recordBuffer, 0, recordBuffer.length );
			else
				settings.addRecord( recordBuffer, 0, recordBuffer.length );
			
			//Close the store
			settings.closeRecordStore();			
		} catch ( Exception e ) {
			// Reached on any failure, including ones after the store was written and closed.
			e.printStackTrace();
			
			//Make sure the recordstore is closed
			if( settings != null ) {
				try {
					settings.closeRecordStore();
				} catch ( Exception e2 ) { }
			}
			
			//In case of any errors, delete the recordstore instead of leaving a half-written dataset
			try {
				// Deleting means the next load finds no store and restores defaults, so no partial
				// record is ever read.
				RecordStore.deleteRecordStore( "record" );
			} catch ( Exception e2 ) { }
		}
	}
	
	/**
	 * Fetches the current settings from the game and stores their values. 
	 * Note that the method never writes them to a file.
	 * 
	 * @see #applyAndSave()
	 */
	public final void readFromGame()
	{		
		//Read variables that should be stored
		final GameCanvas instance = LockNLoadROW.instance.canvas;
		
		//Read variablees from the game
		unlockedLevel 	= instance.unlockedLevels;
		vibrationOn 	= instance.vibrationOn;
		fireMode 	= instance.fireMode;
		gameStarted 	= instance.playing;
		// The canvas level is narrowed to a byte; values outside -128..127 would wrap.
		level 		= (byte)instance.level;
		soundOn 		= instance.sfxOn;
	}
	
	/**
	 * Writes the current state of stored settings into the game that are used during runtime and startup.
	 * The method does not save any values to file.
	 * 
	 * @see #readFromGame()
	 */
	public final void writeToGame()
	{		
		//Write to the game variables
		final GameCanvas gameInstance = LockNLoadROW.instance.canvas;
		// Each field is copied into the canvas, the reverse of readFromGame.
		gameInstance.unlockedLevels 	= unlockedLevel;
		gameInstance.vibrationOn 	= vibrationOn;
		gameInstance.fireMode 		= fireMode;
		gameInstance.playing 		= gameStarted;
		gameInstance.level 			= level;
		gameInstance.sfxOn 	= soundOn;
	}
	
	/**
	 * First writes the stored values into the game.
	 * Then it stores the values in a record (possibly overwriting the old one).
	 * 
	 * @see #writeToGame()
	 */
	public final void applyAndSave()
	{					
		//Write the data
		writeToGame();
		
		//Flush the data to a record and save it
		save();
	}	
}
