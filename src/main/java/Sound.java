/*
 * Loads ten MIDI resources, /0.mid to /9.mid, into byte arrays at init and plays one track at a
 * time. playTrack stops the current player before creating a new one from the stored bytes.
 * vibrate uses the MIDlet stored by init, so init must run first.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

final class Sound
{
	private static Player player;
	static byte[][] midiData;
	static MIDlet midlet;
	
	static void playTrack(int track)
	{
		try
		{
			// Stopping first releases the old player. On the first call player is null, and
			// stopTrack's catch absorbs the resulting exception.
			stopTrack();
			player=Manager.createPlayer(new ByteArrayInputStream(
										midiData[track]), "audio/midi");
			player.start();
		} catch(Exception e) { }
	}
	
	static void stopTrack()
	{
		try
		{
			player.stop();
			player.deallocate();
			player.close();
		} catch(Exception e) {}
	}
	
	static void vibrate()
	{
		Display.getDisplay(midlet).vibrate(300);
	}
	
	static void init(MIDlet midlet2)
	{
		midlet=midlet2;
		midiData=new byte[10][];
		byte[] tmp=new byte[5000];
		try
		{
			// Each file is read whole through a 5000-byte buffer. A failure stops loading the
			// remaining tracks.
			for(int i=0; i < 10; i++)
			{
				InputStream is=midlet.getClass().getResourceAsStream("/"+i+".mid");
				ByteArrayOutputStream track=new ByteArrayOutputStream();
				for(int len; (len=is.read(tmp,0,5000)) > 0; )
					track.write(tmp,0,len);
				is.close();
				midiData[i]=track.toByteArray();
			}
		} catch(Exception e) { }
	}
}
