/*
 * Calls the plugin's "feedback" method through App and reads what happened from Robolectric's
 * shadows. The tones played are read as type and length, and the vibrator's pattern is read too.
 * One test checks that a muted media stream gives one warning toast across two calls. JUnit builds
 * a new instance, and so a new App, for each test.
 */
package online.renvanor.stocktake;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Looper;
import android.os.Vibrator;
import android.os.VibratorManager;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
  private final App app = new App();

  @Test
  public void reviewPlaysThreePromptsAndTheFailureBuzz() throws Exception {
    String answer = app.call("feedback", "{\"kind\":\"review\"}");
    assertTrue(answer, answer.contains("\"success\":true"));
    // Each entry is a tone type and its length in milliseconds, so this expects three 110 ms
    // prompt tones.
    assertEquals(List.of("PROMPT 110", "PROMPT 110", "PROMPT 110"), tonesHeard());
    // The pattern alternates wait and buzz: no wait, then one 160 ms buzz.
    assertArrayEquals(new long[] { 0, 160 }, vibration());
  }

  @Test
  public void noKindPlaysOk() throws Exception {
    String answer = app.call("feedback", "{}");
    assertTrue(answer, answer.contains("\"success\":true"));
    assertEquals(List.of("ACK 160", "BEEP 120"), tonesHeard());
    // Wait 0 ms, buzz 55 ms, pause 45 ms, buzz 90 ms.
    assertArrayEquals(new long[] { 0, 55, 45, 90 }, vibration());
  }

  @Test
  public void mutedMediaWarnsOnce() throws Exception {
    AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
    // The media volume is 0 before both calls. The two calls have different kinds, yet only one
    // toast may appear.
    audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
    app.call("feedback", "{\"kind\":\"scan\"}");
    app.call("feedback", "{\"kind\":\"fail\"}");
    assertEquals(1, ShadowToast.shownToastCount());
    assertEquals("媒体音量为 0，请调高音量才能听到扫码提示音", ShadowToast.getTextOfLatestToast());
  }

  private List<String> tonesHeard() {
    // Advances the main looper's clock by 600 ms and runs what falls due, so tones posted for
    // later within that span are counted too.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    // Maps each played tone to its name and length. For example, TONE_PROP_ACK for 160 ms gives
    // "ACK 160", and any type not listed gives "other".
    return ShadowToneGenerator.getPlayedTones().stream()
      .map(t -> (t.type() == ToneGenerator.TONE_PROP_ACK ? "ACK" : t.type() == ToneGenerator.TONE_PROP_BEEP ? "BEEP"
        : t.type() == ToneGenerator.TONE_PROP_PROMPT ? "PROMPT" : "other") + " " + t.duration().toMillis())
      .collect(Collectors.toList());
  }

  private long[] vibration() {
    Vibrator vibrator = ((VibratorManager) RuntimeEnvironment.getApplication()
      .getSystemService(Context.VIBRATOR_MANAGER_SERVICE)).getDefaultVibrator();
    // The shadow reports the last pattern the app asked the vibrator for.
    return shadowOf(vibrator).getPattern();
  }
}
