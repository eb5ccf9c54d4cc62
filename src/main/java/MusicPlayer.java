/*
 * Plays one of five bundled MIDI tracks through MMAPI players and tracks which one is current.
 * Switching to another index closes the old player and builds a new one. Asking for the current
 * index again just calls start on its existing player. soundEnabled gates play only; stop and
 * stopAll act regardless.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MusicPlayer
{

	public String[] midiFiles = { "/game.mid", "/lost.mid", "/menu.mid","/tie.mid", "/win.mid" };
	public boolean soundEnabled = true;
	public Player[] players = new Player[midiFiles.length];
	/**
	 * -1 means no track has been played yet.
	 */
	public int currentTrack = -1;


	public final void play(int index)
	{
		if ( soundEnabled )
		{
			try
			{
				if (index != currentTrack && currentTrack != -1)
				{
					players[currentTrack].close();
				}//
			} catch(Exception e){}

			// A repeat request reuses the loaded player, so start resumes it instead of reloading
			// it.
			if (index != currentTrack)
			{
            try {
                InputStream inputStream = getClass().getResourceAsStream( midiFiles[index] );
                players[index] =  Manager.createPlayer(inputStream, "audio/midi");
                players[index].realize();
                players[index].prefetch();
            }catch(Exception e){
			System.out.println("Failed to load SFX");
			}
         }

			if (index==0)
			{
				// Only track 0 loops without end. A player that is playing already, or that
				// failed to load, keeps its state.
				try { players[0].setLoopCount(-1); } catch(Exception e){};
			}
			try
			{
				players[index].start();
				
			}catch(Exception e){};
			// This is set even when loading failed, so a repeat request will not retry the load.
			currentTrack = index;
		}
}  // play

	public final  void stop(int index)
	{
		
		try
		{
			players[index].stop();
			
		}catch(Exception e){};
	}

	/**
	 * Slots with no player throw inside stop, and stop ignores the error.
	 */
	public final  void stopAll()
	{
		for (int i=0; i<midiFiles.length; i++)
		{
			stop(i);
		}//for
	}
}
