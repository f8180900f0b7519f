/*
 * Drives the lesson screen's audio under Robolectric. Each test first clears statics, writes the
 * sample expansion file again and opens lesson 1 directly. It then acts as the page's JavaScript
 * bridge or taps the screen's buttons. Lesson clip playback goes through ShadowMediaPlayer, whose
 * media info is keyed by the text the clip's bytes decode to. Timers such as the seek-to-end and
 * the recording limit are advanced by idling the main looper for set durations. Voice recording is
 * checked through the private recorder and voicePlayer fields that the activity holds.
 */
package ralvivex.com.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import ralvivex.com.Host;
import ralvivex.com.R;
import ralvivex.com.SampleExpansion;
import ralvivex.com.widget.ProgressScroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    /**
     * SampleExpansion stores this clip under Audio/greetings/Sentence/hello.mp3, and its bytes are
     * the text "clip " followed by this path.
     */
    private static final String CLIP = "/greetings/sentence/hello.mp3";
    private DetailActivity lesson;
    private ImageView audioButton;
    private ImageView playButton;
    private ImageView recordButton;

    @Before
    public void openFirstLesson() throws Exception {
        // Statics are cleared before the file is written so that the activity opens the new zip
        // and database, not ones held from an earlier test.
        SampleExpansion.freshStart();
        SampleExpansion.install(RuntimeEnvironment.getApplication());
        lesson = Host.launch(new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class)
                .putExtra("lesson_id", 1).putExtra("lesson_title", "Hello and Goodbye"));
        audioButton = (ImageView) lesson.findViewById(R.id.btn_audio_play);
        playButton = (ImageView) lesson.findViewById(R.id.btn_voice_play);
        recordButton = (ImageView) lesson.findViewById(R.id.btn_voice_record);
    }

    /** The page's link, as the WebView would call it. */
    private void pageCalls(String path) {
        WebView webView = (WebView) lesson.findViewById(R.id.webView);
        ((DetailActivity.AudioInterface) shadowOf(webView).getJavascriptInterface("AndroidFunction")).playAudio(path);
        Host.idle();
    }

    private <T> T field(String name) {
        // Reads a private field of the activity by name; the caller picks the type unchecked.
        return ReflectionHelpers.getField(lesson, name);
    }

    private static int icon(ImageView button) {
        // Gives the drawable resource the button shows now, as Robolectric records the resource id
        // that each drawable was created from.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void pageLinkPlaysTheClipFromTheExpansionFile() {
        final String clip = "clip " + CLIP;
        // The player is handed a descriptor into the obb plus the entry's offset; reading
        // clip.length() bytes there turns the data source into "clip
        // /greetings/sentence/hello.mp3", the key the media info below is registered under.
        DataSource.setFileDescriptorTransform((fd, offset) -> Host.readAt(fd, offset, clip.length()));
        // A 4000 ms clip with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(4000, 0));
        assertFalse(audioButton.isEnabled());

        pageCalls(CLIP);
        MediaPlayer player = field("lessonPlayer");
        assertTrue(player.isPlaying());
        assertEquals(R.drawable.ic_pause, icon(audioButton));

        audioButton.performClick();
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.ic_play, icon(audioButton));
        audioButton.performClick();
        assertTrue(player.isPlaying());

        ProgressScroller scroller = (ProgressScroller) lesson.findViewById(R.id.audio_progress);
        // This x lies 75% of the way across the track inside its padding, so on a 4000 ms clip the
        // touch should seek to 0.75 × 4000 = 3000 ms.
        float x = scroller.getPaddingLeft() + 0.75f * (scroller.getWidth() - scroller.getPaddingLeft() - scroller.getPaddingRight());
        scroller.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 0, 0));
        Host.idle();
        assertEquals(3000, player.getCurrentPosition());

        // From 3000 ms, two seconds of looper time passes the 4000 ms end, so completion runs and
        // the test expects playback stopped, the position back at 0 and the button still enabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(player.isPlaying());
        assertEquals(0, player.getCurrentPosition());
        assertTrue(audioButton.isEnabled());
    }

    @Test
    public void aClipTheFileDoesNotHoldPlaysNothing() {
        // This provider answers every source, so a null lessonPlayer can only come from the clip
        // being absent from the zip.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        pageCalls(SampleExpansion.MISSING_CLIP);
        assertNull(field("lessonPlayer"));
        // After the failed lookup the download spinner must be hidden, not left showing.
        assertEquals(View.GONE, lesson.findViewById(R.id.download_progress).getVisibility());
        assertFalse(audioButton.isEnabled());
    }

    @Test
    public void voiceRecordsUntilTappedOrFor30SecondsAndPlaysBack() throws Exception {
        // With nothing recorded yet, playback stays disabled.
        assertFalse(playButton.isEnabled());
        recordButton.performClick();
        assertTrue(field("recorder") != null);
        assertEquals(R.drawable.ic_stop, icon(recordButton));
        assertFalse(playButton.isEnabled());
        // The device's recorder writes the file.
        File recording = ReflectionHelpers.callInstanceMethod(lesson, "getRecordFile");
        try (FileOutputStream out = new FileOutputStream(recording)) {
            out.write(new byte[64]);
        }
        recordButton.performClick();
        Host.idle();
        assertNull(field("recorder"));
        assertEquals(R.drawable.ic_record, icon(recordButton));
        assertTrue(playButton.isEnabled());

        recordButton.performClick();
        // Twenty-nine seconds is not enough; the thirtieth stops recording, so the limit counts
        // from the tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertTrue(field("recorder") != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(field("recorder"));

        // Registered under the recording's path, so voicePlayer can prepare it; it lasts 3000 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        playButton.performClick();
        MediaPlayer voice = field("voicePlayer");
        assertTrue(voice.isPlaying());
        assertEquals(R.drawable.ic_stop, icon(playButton));
        // While the voice plays back, recording is disabled, and it is enabled again once playback
        // stops.
        assertFalse(recordButton.isEnabled());
        playButton.performClick();
        // Stopping playback also drops the player, not only pauses it.
        assertNull(field("voicePlayer"));
        assertEquals(R.drawable.ic_play, icon(playButton));
        assertTrue(recordButton.isEnabled());
    }
}
