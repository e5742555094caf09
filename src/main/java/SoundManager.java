/*
 * Loads a table of sounds from a stream and plays them through MIDP media players or
 * Manager.playTone. load must run before playSound: it fills soundData with either raw audio bytes
 * or three-part tone entries, marks every players entry as not yet created, and maps up to 15
 * sound numbers to entries through soundSlots. playSound creates a player only when a sound is
 * first needed and tracks one short and one long player by index. It releases the previous short
 * player before starting another. The constructor picks per-handset volume steps, and the shared
 * instance listens to each player for volume events.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager implements PlayerListener {

   /**
    * Indexed by the last byte of each audio entry, so that byte must stay below this array's
    * length.
    */
   private static final String[] mimeSubtypes;
   public static boolean isSonyW910i;
   public static boolean isSonyZ750i;
   public static boolean isNokia6288;
   /**
    * Stays null until load runs, and playSound does nothing while it is null; each entry is an
    * index into soundData, or -1 when the sound number has no entry.
    */
   private static int[] soundSlots = null;
   /**
    * setVolume picks one of these three steps using a level from 1 to 3.
    */
   public static byte[] volumeLevels;
   /**
    * While this is -1, startPlayer leaves a new player's volume unchanged.
    */
   private static int currentVolume;
   public static volatile int shortSoundPlayer;
   public static int longSoundPlayer;
   /**
    * Each entry is either a started or created Player or an empty byte array meaning none is
    * created yet.
    */
   public static Object[] players;
   private static Object[] soundData;


   static  {
      mimeSubtypes = new String[]{"midi", "x-wav", "mpeg", "basic", "x-tone-seq", "x-mid", "x-smaf", "amr", "amr-wb"};
      isSonyW910i = false;
      isSonyZ750i = false;
      isNokia6288 = false;
      volumeLevels = new byte[]{33, 66, 100};
      currentVolume = -1;
      shortSoundPlayer = -1;
      longSoundPlayer = -1;
   }

   // Created after the static block, so the handset flags and volume steps that the constructor
   // sets are kept.
   private static final SoundManager instance = new SoundManager();

   /**
    * If the platform property is missing or any step throws, the default volume steps are kept.
    */
   public SoundManager() {
    try {
            String platform;
            if((platform = System.getProperty("microedition.platform")) == null) {
                return;
            }

            platform.toUpperCase().startsWith("SONYERICSSONK770");
            platform.toUpperCase().startsWith("SONYERICSSONK850I");
            isSonyW910i = platform.toUpperCase().startsWith("SONYERICSSONW910I");
            isSonyZ750i = platform.toUpperCase().startsWith("SONYERICSSONZ750I");
            isNokia6288 = platform.toUpperCase().startsWith("NOKIA6288");
            // some handsets need their own volume steps
            if(isSonyW910i || isSonyZ750i) {
                volumeLevels = new byte[]{55, 75, 99};
            }

            if(isNokia6288) {
                volumeLevels = new byte[]{5, 55, 100};
            }
        } catch (Exception e) {
            ;
        }

   }

   /**
    * A level outside 1..3 throws; with the default steps, level 2 gives 66. Only the current short
    * player changes at once, and a running long player keeps its level.
    */
   public static final void setVolume(int level) {
      currentVolume = volumeLevels[level - 1];
      applyVolume(shortSoundPlayer, currentVolume);
   }

   /**
    * Ignores an index of -1, an empty slot, a player that is not started, and a player without a
    * volume control.
    */
   private static final void applyVolume(int index, int volume) {
      if(index >= 0 && players[index] != null && ((Player)players[index]).getState() == Player.STARTED) {
         VolumeControl control;
         if((control = (VolumeControl)((Player)players[index]).getControl("VolumeControl")) != null) {
            control.setLevel(volume);
         }
      }

   }

   /**
    * Each step has its own try, so a failing stop still lets deallocate and close run. Players
    * that are not started are left untouched.
    */
   private static final void releasePlayer(int index) {
      if(index >= 0 && players[index] != null && ((Player)players[index]).getState() == Player.STARTED) {
         try {
            ((Player)players[index]).stop();
         } catch (Exception e) {
            ;
         }

         try {
            ((Player)players[index]).deallocate();
         } catch (Exception e) {
            ;
         }

         try {
            ((Player)players[index]).close();
         } catch (Exception e) {
            ;
         }

         players[index] = null;
         // an empty byte array marks the slot as not yet loaded
         players[index] = new byte[0];
      }

   }

   /**
    * Sounds 0 and 1 loop without end (a count of -1), and every other sound plays once.
    */
   private static final void configureLoop(Player player, int sound) throws Exception {
      byte loopCount = 1;
      if(sound <= 1) {
         loopCount = -1;
      }

      player.setLoopCount(loopCount);
   }

   public static final void stopAll() {
      releaseAll();
   }

   /**
    * Resetting both indices keeps later calls from reaching the released slots.
    */
   private static final void releaseAll() {
      releasePlayer(shortSoundPlayer);
      releasePlayer(longSoundPlayer);
      longSoundPlayer = -1;
      shortSoundPlayer = -1;
   }

   /**
    * Does nothing for an unmapped sound, when MainCanvas.isFlagSet(3) returns 0, or for sounds
    * above 3 when isFlagSet(16) returns 0; every exception is swallowed.
    */
   public static final void playSound(int sound) {
      if(soundSlots != null && sound >= 0 && sound < soundSlots.length && soundSlots[sound] >= 0) {

         if(MainCanvas.isFlagSet(3) == 0) {
            return;
         }

         if(MainCanvas.isFlagSet(16) == 0 && sound > 3) {
            return;
         }

         boolean isLong = false;
         if(sound > 3) {
            isLong = true;
         }

         int index = soundSlots[sound];

         try {
            // Tone entries go straight to Manager.playTone with note, duration and volume, and
            // never touch the player tracking.
            if(soundData[index] instanceof short[]) {
               short[] tone = (short[])soundData[index];
               Manager.playTone(tone[0], tone[1], tone[2]);
               return;
            }

            if(players[index] instanceof byte[]) {
               players[index] = loadPlayer(index);
               if(players[index] == null) {
                  return;
               }
            }

            // A long sound is skipped while any long player is running. A short sound is skipped
            // only while its own player is already running.
            if(isLong) {
               if(longSoundPlayer >= 0 && players[longSoundPlayer] != null && ((Player)players[longSoundPlayer]).getState() == Player.STARTED) {
                  return;
               }
            } else if(((Player)players[index]).getState() == Player.STARTED) {
               return;
            }

            // Releasing the old short player first means at most one short sound plays, while a
            // long sound can keep running alongside it.
            if(!isLong) {
               releasePlayer(shortSoundPlayer);
            }

            configureLoop((Player)players[index], sound);
            if(startPlayer((Player)players[index])) {
               if(isLong) {
                  longSoundPlayer = index;
               } else {
                  shortSoundPlayer = index;
               }
            } else {
               ((Player)players[index]).removePlayerListener(instance);
               // startPlayer has already closed this player on failure, so the slot goes back to
               // the empty marker and the next call creates a new one.
               players[index] = new byte[0];
               if(isLong) {
                  longSoundPlayer = -1;
               } else {
                  shortSoundPlayer = -1;
               }
            }
            return;
         } catch (Exception e) {
            return;
         }

      }
   }

   /**
    * Returns true only once start succeeds; on failure it detaches the listener, closes the player
    * and returns false.
    */
   private static boolean startPlayer(Player player) {
      if(player != null) {
         try {
            player.prefetch();
            VolumeControl control;
            if(currentVolume >= 0 && (control = (VolumeControl)player.getControl("VolumeControl")) != null) {
               control.setLevel(currentVolume);
            }

            player.start();
            return true;
         } catch (Exception e) {
            ;
         }
      }

      if(player != null) {
         try {
            player.removePlayerListener(instance);
         } catch (Exception e) {
            ;
         }

         try {
            player.close();
         } catch (Exception e) {
            ;
         }
      }

      return false;
   }

   private static final Player loadPlayer(int index) {
      return createPlayer((byte[])soundData[index]);
   }

   // the last byte of the data selects the audio MIME subtype
   private static final Player createPlayer(byte[] data) {
      Player player = null;
      // The stream excludes that trailing MIME byte; for example, data ending in 1 is played as
      // audio/x-wav.
      ByteArrayInputStream stream = new ByteArrayInputStream(data, 0, data.length - 1);

      try {
         try {
             player = Manager.createPlayer(stream, new StringBuffer().append("audio/").append(mimeSubtypes[data[data.length - 1]]).toString());
             player.realize();
             player.addPlayerListener(instance);
         } catch (Exception e) {
            try {
               player.close();
            } catch (Exception e1) {
               ;
            }

            player = null;
         }
      } finally {
         try {
            stream.close();
         } catch (IOException e) {
            ;
         }

      }

      return player;
   }

   /**
    * Stream layout: an entry count, then for each entry a type byte. Type 4 gives a length
    * followed by that many bytes plus one MIME byte. Type 5 gives a note byte, a duration short
    * and a volume byte. Each entry then lists a count of slot bytes, followed by one further short
    * that is read and discarded.
    */
   public static final void load(DataInputStream in) throws IOException {
      short count;
      players = new Object[count = in.readShort()];
      soundData = new Object[count];
      soundSlots = new int[15];

      int slotCount;
      for(int i = 0; i < soundSlots.length; ++i) {
         soundSlots[i] = -1;
      }

      for(int i = 0; i < count; ++i) {
         try {
            Object entry;
            switch(in.readByte()) {
            case 4:
               byte[] bytes = new byte[in.readShort() + 1];
               in.readFully(bytes);
               entry = bytes;
               break;
            case 5:
               short[] tone;
               (tone = new short[3])[0] = in.readByte();
               tone[1] = in.readShort();
               tone[2] = in.readByte();
               entry = tone;
               break;
            // An unknown type ends loading, so this entry and all later ones stay null in both
            // arrays.
            default:
               return;
            }

            slotCount = in.readShort();
            soundData[i] = entry;
            players[i] = new byte[0];

            while(slotCount-- > 0) {
               byte slot = in.readByte();
               // A slot number must be below 15; if two entries name the same slot, the later one
               // wins.
               soundSlots[slot] = i;
            }

            in.readShort();
         } catch (Exception e) {
            ;
         }
      }

   }

   public final void playerUpdate(Player player, String event, Object eventData) {
      VolumeControl control;
      // these handsets reset the volume on their own, so it is set back
      if((isSonyW910i || isSonyZ750i) && event.equals("volumeChanged") && (control = (VolumeControl)player.getControl("VolumeControl")) != null && control.getLevel() != currentVolume + 1) {
         control.setLevel(currentVolume + 1);
      }

   }
}
