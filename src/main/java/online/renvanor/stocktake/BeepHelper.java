/*
 * Plays short audible feedback for scan outcomes. play switches to the application context and,
 * once per process, shows a toast if the media stream volume is zero. It then tries a
 * ToneGenerator on the music stream and uses a default ringtone only when that attempt throws.
 * Follow-up tones, generator release and ringtone stop are all posted with delays to a main-thread
 * Handler, so play returns before any sound ends. The only shared state is the static warnedSilent
 * flag.
 */
package online.renvanor.stocktake;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Lightweight scan feedback.
 *
 * - SCAN/ALREADY: one single tone
 * - OK/BLOCKED: two tones
 * - REVIEW: three short tones
 * - FAIL: one longer tone
 */
final class BeepHelper {
  /**
   * Selects the tone, its duration and the number of repeats in playTone; in the fallback only
   * FAIL differs, using the alarm sound and a longer stop delay.
   */
  enum Kind {
    SCAN,
    ALREADY,
    BLOCKED,
    OK,
    REVIEW,
    FAIL,
  }

  private BeepHelper() {}

  /**
   * Set the first time the muted warning is posted and never reset, so the toast appears at most
   * once per process even though the volume is checked on every play.
   */
  private static boolean warnedSilent = false;

  /** Falls back to the default system ringtone if ToneGenerator is unavailable. */
  static void play(Context context, Kind kind) {
    // A null context makes play a silent no-op.
    if (context == null) return;
    // The application context keeps the delayed toast and ringtone independent of a caller such as
    // ScanActivity, which finishes right after calling play.
    Context app = context.getApplicationContext();
    warnIfMediaMuted(app);

    // playTone returns false only when an exception escapes it, for example when the ToneGenerator
    // constructor fails.
    if (playTone(kind)) return;
    playRingtoneFallback(app, kind);
  }

  private static void warnIfMediaMuted(Context context) {
    try {
      AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
      if (am == null) return;
      int media = am.getStreamVolume(AudioManager.STREAM_MUSIC);
      // STREAM_MUSIC is the stream that both the tones and the ringtone fallback use, so a volume
      // of 0 means neither would be heard.
      if (media <= 0 && !warnedSilent) {
        warnedSilent = true;
        // Posting to the main looper lets the toast be shown even when play is called from a
        // thread without a looper.
        new Handler(Looper.getMainLooper()).post(() ->
          Toast.makeText(context, "媒体音量为 0，请调高音量才能听到扫码提示音", Toast.LENGTH_LONG).show()
        );
      }
    } catch (Exception ignored) {
    }
  }

  private static boolean playTone(Kind kind) {
    try {
      // MUSIC mode: respects user's musicVolume. 100% volume.
      ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
      // Every current Kind has its own case below, so these defaults only repeat the SCAN
      // settings.
      int tone1 = ToneGenerator.TONE_PROP_BEEP;
      int ms1 = 120;
      switch (kind) {
        case OK:
          tone1 = ToneGenerator.TONE_PROP_ACK;
          ms1 = 160;
          break;
        case SCAN:
          tone1 = ToneGenerator.TONE_PROP_BEEP;
          ms1 = 120;
          break;
        case ALREADY:
          tone1 = ToneGenerator.TONE_PROP_BEEP2;
          ms1 = 140;
          break;
        case BLOCKED:
          tone1 = ToneGenerator.TONE_PROP_NACK;
          ms1 = 200;
          break;
        case FAIL:
          tone1 = ToneGenerator.TONE_PROP_NACK;
          ms1 = 280;
          break;
        case REVIEW:
          tone1 = ToneGenerator.TONE_PROP_PROMPT;
          ms1 = 110;
          break;
      }
      // startTone returns immediately, so extra tones are scheduled by delay. Example for OK: ACK
      // plays for 0–160 ms, then BEEP starts at 180 ms and ends at 300 ms.
      tone.startTone(tone1, ms1);
      Handler h = new Handler(Looper.getMainLooper());
      if (kind == Kind.OK) {
        h.postDelayed(() -> {
          try {
            tone.startTone(ToneGenerator.TONE_PROP_BEEP, 120);
          } catch (Exception ignored) {
          }
        }, 180);
      } else if (kind == Kind.BLOCKED) {
        // BLOCKED plays two 200 ms NACK tones, the second starting at 230 ms, leaving a 30 ms gap.
        h.postDelayed(() -> {
          try {
            tone.startTone(ToneGenerator.TONE_PROP_NACK, 200);
          } catch (Exception ignored) {
          }
        }, 230);
      } else if (kind == Kind.REVIEW) {
        // REVIEW plays three 110 ms PROMPT tones starting at 0, 140 and 280 ms; the last one ends
        // at 390 ms.
        h.postDelayed(() -> {
          try {
            tone.startTone(ToneGenerator.TONE_PROP_PROMPT, 110);
          } catch (Exception ignored) {
          }
        }, 140);
        h.postDelayed(() -> {
          try {
            tone.startTone(ToneGenerator.TONE_PROP_PROMPT, 110);
          } catch (Exception ignored) {
          }
        }, 280);
      }
      // Release waits until after the last tone has ended: 550 ms for the multi-tone kinds (the
      // latest end is 390 ms, for REVIEW) and 400 ms otherwise (the longest is FAIL at 280 ms).
      // Releasing sooner would cut the sound off.
      h.postDelayed(tone::release, (kind == Kind.OK || kind == Kind.BLOCKED || kind == Kind.REVIEW) ? 550 : 400);
      return true;
    } catch (Exception e) {
      // Any failure here makes play fall back to the ringtone path.
      return false;
    }
  }

  private static void playRingtoneFallback(Context context, Kind kind) {
    try {
      // FAIL uses the default alarm sound and every other kind uses the default notification
      // sound.
      Uri r =
        RingtoneManager.getDefaultUri(
          kind == Kind.FAIL ? RingtoneManager.TYPE_ALARM : RingtoneManager.TYPE_NOTIFICATION
        );
      // When no default exists for that type, the ringtone URI is tried. getRingtone can still
      // return null, and that case is handled next.
      if (r == null) r = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
      Ringtone ring = RingtoneManager.getRingtone(context, r);
      if (ring == null) return;
      // Both branches route the ringtone onto the media stream whose volume warnIfMediaMuted
      // checks: audio attributes on API 28 and later, setStreamType before that.
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
        ring.setAudioAttributes(
          new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        );
      } else {
        ring.setStreamType(AudioManager.STREAM_MUSIC);
      }
      ring.play();
      // Stops a possibly long default sound after 400 ms for FAIL and 220 ms otherwise, so it acts
      // like a beep.
      new Handler(Looper.getMainLooper()).postDelayed(
        () -> {
          try {
            if (ring.isPlaying()) ring.stop();
          } catch (Exception ignored) {
          }
        },
        (kind == Kind.FAIL) ? 400 : 220
      );
    } catch (Exception ignored) {
    }
  }
}
