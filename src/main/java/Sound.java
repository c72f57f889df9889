import java.io.ByteArrayInputStream;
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
			// Any playing track is released before the next is created. A missing track or a
			// player failure leaves sound off without an error.
			stopTrack();
			player=Manager.createPlayer(new ByteArrayInputStream(
										midiData[track]), "audio/midi");
			player.start();
		} catch(Exception e) { }
	}
	
	/**
	 * Before the first track, player is null, and the resulting exception is swallowed.
	 */
	static void stopTrack()
	{
		try
		{
			player.stop();
			player.deallocate();
			player.close();
		} catch(Exception e) {}
	}
	
	static void vibrate2()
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
			// Each file gets one read call into a 5000-byte buffer, so longer files are cut off. A
			// failure stops loading the remaining tracks.
			for(int i=0; i < 10; i++)
			{
				InputStream is=midlet.getClass().getResourceAsStream("/"+i+".mid");
				int len=is.read(tmp,0,5000);
				midiData[i]=new byte[len];
				System.arraycopy(tmp,0,midiData[i],0,len);
			}
		} catch(Exception e) { }
	}
}
