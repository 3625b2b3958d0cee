/*
 * Plays MIDI background music from the /music/ resource folder, picking the track from the game's
 * current state. playSceneMusic closes any current player through stop before playTrack creates a
 * new one. The new player loops without end but starts only when its flag is true.
 */
package pluto;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class MusicPlayer {

  private GameView game;

  private Player player = null;

  public MusicPlayer(GameView game) {
    this.game = game;
  }

  public final void playTrack(String filename, boolean isLooping) {
    InputStream is = null;
    try {
      is = Class.forName("java.lang.String").getResourceAsStream("/music/" + filename);
      player = Manager.createPlayer(is, "audio/midi");
      // -1 repeats without end whatever the flag, and the flag only decides whether playback
      // starts.
      player.setLoopCount(-1);
      player.realize();
      player.prefetch();
      if (isLooping)
        player.start();
    } catch (Exception e) {
    } finally {
      try {
        if (is != null) {
          is.close();
          is = null;
        }
      } catch (Exception e) {
      }
    }
  }

  public void playSceneMusic(boolean isLoop) {
    stop();
    // States not listed here leave the music stopped.
    switch (game.state) {
      case GameView.STATE_WALK:
      case GameView.STATE_DIALOG:
      case GameView.STATE_MOVING:
      case GameView.STATE_ENTER_MAP:
        playTrack("town.mid", isLoop);
        break;

      case GameView.STATE_BATTLE:
      case GameView.STATE_RESOLVE:
        playTrack("battle.mid", isLoop);
        break;
    }
  }

  public void stop() {
    if (player != null) {
      player.close();
      player = null;
    }
  }
}
