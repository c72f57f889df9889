/*
 * Loads ten MIDI resources into memory and plays one at a time through a single shared player; it
 * also vibrates through the display of the stored MIDlet. playSong stops and releases the previous
 * player before starting a new one. Loading and playback failures are swallowed, so a missing or
 * bad song gives silence.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

final class MidiPlayer {
   static byte[][] songs;
   static MIDlet midlet;
   /**
    * Holds only the most recent player, which each playSong replaces.
    */
   private static Player player;

   static void playSong(int songIndex) {
      try {
         stopPlayer();
         // A null slot or an index outside 0 to 9 throws here and is swallowed, so nothing plays.
         ByteArrayInputStream stream = new ByteArrayInputStream(songs[songIndex]);
         player = Manager.createPlayer(stream, "audio/midi");
         player.start();
      } catch (Exception e) {
      }

   }

   static void stopPlayer() {
      try {
         // Before the first song, player is null and this throws; the exception is caught, so
         // stopping is a no-op.
         player.stop();
         player.deallocate();
         player.close();
      } catch (Exception e) {
      }

   }

   static void vibrate() {
      // Vibrates for 300 milliseconds. loadSongs must have set midlet first.
      Display.getDisplay(midlet).vibrate(300);
   }

   /**
    * Must run before playSong. Each resource is read whole through a 5000-byte buffer; if one
    * throws, its slot and later ones stay null.
    */
   static void loadSongs(MIDlet midlet2) {
      midlet = midlet2;
      // Ten slots, one for each resource /0.mid to /9.mid.
      songs = new byte[10][];
      byte[] buffer = new byte[5000];

      try {
         for(int i = 0; i < 10; ++i) {
            InputStream stream = midlet2.getClass().getResourceAsStream("/" + i + ".mid");
            ByteArrayOutputStream song = new ByteArrayOutputStream();
            // read returns -1 at end of stream; a read of 0 bytes also ends the copy.
            for(int length; (length = stream.read(buffer, 0, buffer.length)) > 0; ) {
               song.write(buffer, 0, length);
            }
            stream.close();
            songs[i] = song.toByteArray();
         }
      } catch (Exception e) {
      }

   }
}
