/*
 * Shows one lesson and its audio. The lesson row is loaded by the intent's "lesson_id", its
 * content is wrapped in an HTML page in a WebView, and the page's JavaScript asks for lesson audio
 * through the AndroidFunction bridge. Three audio fields share the screen: a lesson MediaPlayer
 * fed by AudioLoader, a voice MediaPlayer replaying the user's recording, and a MediaRecorder
 * writing that recording to a cache file. Starting one of them stops or pauses the others. Most
 * state changes end in updateControls, which derives every button state from which of these fields
 * is null or playing, while progressHandler polls the lesson position every 250 ms during
 * playback.
 */
package ralvivex.com.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;

import ralvivex.com.R;
import ralvivex.com.data2.AudioLoader;
import ralvivex.com.data2.DatabaseHelper;
import ralvivex.com.data.LessonDetail;
import ralvivex.com.widget.ProgressIndicator;
import ralvivex.com.widget.ProgressScroller;

/**
 * The lint warning is suppressed because loadLessonHtml turns JavaScript on so the page can reach
 * AudioInterface.
 */
@SuppressLint("SetJavaScriptEnabled")
public class DetailActivity extends ActionBarActivity {

    /**
     * Created with the activity on the main thread. Media callbacks and JavaScript calls post
     * their work through it so that fields and views are touched only on that thread. It also
     * schedules the 30-second recording limit.
     */
    private Handler mainHandler = new Handler();
    /**
     * Null until loadLesson runs at the end of onCreate; the menu handlers read it directly.
     */
    private LessonDetail lesson;

    private WebView webView;
    private ImageView recordButton;
    private ImageView playButton;

    private ImageView audioButton;

    private ProgressScroller progressScroller;
    /**
     * Null when no lesson audio is loaded; otherwise prepared, and either playing or paused.
     */
    private MediaPlayer lessonPlayer;
    private MediaPlayer voicePlayer;

    /**
     * Non-null exactly while a recording runs, which is what isRecording and updateControls test.
     */
    private MediaRecorder recorder;

    /**
     * While it is visible, updateControls treats the lesson audio as downloading and disables its
     * controls.
     */
    private ProgressIndicator progressIndicator;

    /**
     * The page defines SetURL(url), which lesson content can call to hand an audio path to
     * AudioInterface.playAudio. The name "AndroidFunction" in the script must match the name
     * registered with addJavascriptInterface below.
     */
    private void loadLessonHtml() {
        StringBuilder sb = new StringBuilder();
        sb.append("<html>")
                .append("<head><meta charset=\"UTF-8\"></head>")
                .append("<script type=\"text/javascript\">")
                .append("function SetURL(url)")
                .append("{")
                .append("    AndroidFunction.playAudio(url);")
                .append("}")
                .append("</script>")
                .append("<body style='background-color:transparent;color:#484a4f;padding:40 0 64 0;'>")
                .append(lesson.content)
                .append("</body></html>");

        WebSettings settings = webView.getSettings();
        settings.setBuiltInZoomControls(true);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The WebView reports 0–100, while the window progress scale runs to 10000, so 50
                // becomes 5000.
                DetailActivity.this.setProgress(newProgress * 100);
            }
        });

        webView.addJavascriptInterface(new AudioInterface(this), "AndroidFunction");

        // The page is loaded from a string with no base URL, so relative links in lesson content
        // have nothing to resolve against.
        webView.loadDataWithBaseURL(null, sb.toString(), "text/html", "UTF-8", "");
    }

    /**
     * pos is the fraction the user dragged to on ProgressScroller. For a 120000 ms track, 0.25
     * seeks to 30000 ms. A paused player then starts, which also restarts polling; a playing one
     * only needs the bar redrawn. A zero duration is ignored.
     */
    private void seekToFraction(float pos) {
        if (lessonPlayer != null) {
            int duration = lessonPlayer.getDuration();
            if (duration != 0) {
                int position = (int) (duration * pos);
                lessonPlayer.seekTo(position);
                if (!(lessonPlayer.isPlaying())) {
                    startLessonAudio();
                } else {
                    updateProgress();
                }
            }
        }
    }

    /**
     * The database comes from the shared DatabaseHelper instance, and the HTML is built from the
     * loaded row right away.
     */
    private void loadLesson(int lessonId) {
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        lesson = LessonDetail.loadById(db, lessonId);

        loadLessonHtml();
    }

    private void updateControls() {
        // The indicator check comes first, so a pending download hides any existing player state.
        int playerState; // 0 - empty, 1 - playing, 2 - paused, 3 - downloading
        int voicePlayerState; // 10 - no playback, 11 - playing, 12 - paused, 13 - recording

        if (progressIndicator.getVisibility() == View.VISIBLE) {
            playerState = 3;
        } else if (lessonPlayer == null) {
            playerState = 0;
        } else if (lessonPlayer.isPlaying()) {
            playerState = 1;
        } else {
            playerState = 2;
        }

        // startVoicePlayback and startRecording each release the other field first, so normally
        // only one is set. A voice player is checked before the recorder.
        if (voicePlayer != null) {
            if (voicePlayer.isPlaying()) {
                voicePlayerState = 11;
            } else {
                voicePlayerState = 12;
            }
        } else if (recorder != null) {
            voicePlayerState = 13;
        } else {
            voicePlayerState = 10;
        }

        // The lesson button works only when audio is loaded and not downloading. It shows pause
        // while playing and play otherwise.
        audioButton.setEnabled(playerState != 3 && playerState != 0);
        audioButton.setImageResource(playerState == 1 ? R.drawable.ic_pause : R.drawable.ic_play);
        audioButton.setBackgroundResource(playerState == 1 ? R.drawable.clickable_overlay_blue_bg : R.drawable.clickable_overlay_green_bg);

        progressScroller.setEnabled(playerState != 3);

        // While recording, the play button is disabled. When idle, it is enabled only if a
        // non-empty recording exists on disk, which is checked on every refresh.
        playButton.setEnabled(voicePlayerState != 13 && (voicePlayerState != 10 || hasRecording()));
        playButton.setImageResource(voicePlayerState == 11 ? R.drawable.ic_stop : R.drawable.ic_play);
        playButton.setBackgroundResource(voicePlayerState == 11 ? R.drawable.clickable_overlay_blue_bg : R.drawable.clickable_overlay_green_bg);

        // Recording is blocked only while a replay is actually playing. Starting a recording
        // releases any voice player first.
        recordButton.setEnabled(voicePlayerState != 11);
        recordButton.setImageResource(voicePlayerState == 13 ? R.drawable.ic_stop : R.drawable.ic_record);
        recordButton.setBackgroundResource(voicePlayerState == 13 ? R.drawable.clickable_overlay_blue_bg : R.drawable.clickable_overlay_red_bg);

        // Every control refresh also redraws the progress bar.
        updateProgress();
    }

    /**
     * The fraction is clamped to [0, 1]. For example, 45000 ms into a 90000 ms track gives 0.5. A
     * missing player or zero duration shows 0.
     */
    private void updateProgress() {
        if (lessonPlayer == null) {
            progressScroller.setProgress(0f);
        } else {
            float progress;
            int duration = lessonPlayer.getDuration();
            int position = lessonPlayer.getCurrentPosition();
            if (duration != 0) {
                progress = Math.max(0, Math.min(1, (float) position / duration));
            } else {
                progress = 0f;
            }
            progressScroller.setProgress(progress);
        }
    }

    /**
     * Releases all three audio objects. Pending progress messages are not removed here, but the
     * handler stops re-posting once lessonPlayer is null.
     */
    private void stopAllPlayback() {
        if (lessonPlayer != null) {
            this.lessonPlayer.stop();
            this.lessonPlayer.release();
            this.lessonPlayer = null;
        }
        if (voicePlayer != null) {
            this.voicePlayer.stop();
            this.voicePlayer.release();
            this.voicePlayer = null;
        }
        if (recorder != null) {
            try {
                this.recorder.stop();
            } catch (RuntimeException e) {
                // stop() throws when no audio has come in yet; the recorder is released anyway.
            }
            this.recorder.release();
            this.recorder = null;
        }
        updateControls();
    }

    /**
     * Replay or recording is stopped first so only one source sounds. The message starts the 250
     * ms polling loop, which keeps itself going while the player plays.
     */
    private void startLessonAudio() {
        if (lessonPlayer != null && !lessonPlayer.isPlaying()) {
            stopVoicePlayer(false);
            progressHandler.sendEmptyMessage(0);
            lessonPlayer.start();
            updateControls();
        }
    }

    /**
     * Removing message 0 ends the polling loop. Passing false lets a caller that changes more
     * state refresh the controls once at the end.
     */
    private void pauseLessonPlayer(boolean fixControls) {
        if (lessonPlayer != null) {
            progressHandler.removeMessages(0);
            lessonPlayer.pause();
        }
        if (fixControls) {
            updateControls();
        }
    }

    /**
     * Runs when lesson audio completes. It rewinds to 0 and pauses instead of releasing, so the
     * play button can start the same track again.
     */
    private void resetLessonAudio() {
        if (lessonPlayer != null) {
            progressHandler.removeMessages(0);
            lessonPlayer.seekTo(0);
            lessonPlayer.pause();
        }
        updateControls();
    }

    private void stopLessonPlayer(boolean fixControls) {
        if (lessonPlayer != null) {
            progressHandler.removeMessages(0);
            lessonPlayer.stop();
            lessonPlayer.release();
            lessonPlayer = null;
        }
        if (fixControls) {
            updateControls();
        }
    }

    /**
     * Delegates to stopVoiceAndRecorder, so it also ends any recording in progress.
     */
    private void stopVoicePlayer(boolean fixControls) {
        stopVoiceAndRecorder(fixControls);
    }

    /**
     * Does nothing without a non-empty recording file. The lesson player is paused, not released,
     * so its audio can resume later.
     */
    private void startVoicePlayback() {
        File recFile = getRecordFile();
        if (recFile == null || !recFile.exists() || recFile.length() == 0)
            return;

        String recPath = recFile.getPath();
        pauseLessonPlayer(false);
        stopVoiceAndRecorder(false);

        voicePlayer = new MediaPlayer();
        try {
            voicePlayer.setDataSource(recPath);
            // prepare() is synchronous, so start() below can follow at once. On failure,
            // voicePlayer is set back to null and the controls show the idle state.
            voicePlayer.prepare();
        } catch (IOException e) {
            voicePlayer.release();
            voicePlayer = null;
        }
        if (voicePlayer != null) {
            // The completion callback hops to the main thread and releases the player, so the next
            // tap replays the file from the start.
            voicePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            stopVoiceAndRecorder(true);
                        }
                    });
                }
            });
            voicePlayer.start();
        }
        updateControls();
    }

    /**
     * Continues an existing, non-playing voice player after ending any recording and pausing
     * lesson audio.
     */
    private void resumeVoicePlayback() {
        if (voicePlayer != null && !voicePlayer.isPlaying()) {
            stopRecorder(false);
            pauseLessonPlayer(false);
            voicePlayer.start();
            updateControls();
        }
    }

    private boolean isVoicePlaying() {
        return voicePlayer != null && voicePlayer.isPlaying();
    }

    private void stopVoiceAndRecorder(boolean fixControls) {
        if (voicePlayer != null) {
            this.voicePlayer.stop();
            this.voicePlayer.release();
            this.voicePlayer = null;
        }
        if (recorder != null) {
            try {
                this.recorder.stop();
            } catch (RuntimeException e) {
                // stop() throws when no audio has come in yet; the recorder is released anyway.
            }
            this.recorder.release();
            this.recorder = null;
        }
        if (fixControls) {
            updateControls();
        }
    }

    private boolean isRecording() {
        return recorder != null;
    }

    /**
     * Each new recording overwrites the single "recorded" file. Lesson audio is paused and any
     * replay or earlier recording is released before the new recorder is set up.
     */
    private void startRecording() {
        File recFile = getRecordFile();
        if (recFile == null)
            return;

        pauseLessonPlayer(false);
        stopVoiceAndRecorder(false);

        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);

        // API 10 and later record AAC in MPEG-4 at 44.1 kHz and 96 kbps. Older devices use AMR-NB
        // in 3GPP at 8 kHz and 12.2 kbps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
            recorder.setAudioSamplingRate(44100);
            recorder.setAudioEncodingBitRate(96000);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        } else {
            recorder.setAudioSamplingRate(8000);
            recorder.setAudioEncodingBitRate(12200);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        }

        recorder.setOutputFile(recFile.getPath());

        try {
            recorder.prepare();
        } catch (Throwable t) {
            t.printStackTrace();
            recorder.release();
            recorder = null;
        }

        // The controls are refreshed before start(), so the record button already shows stop.
        updateControls();

        if (recorder != null) {
            recorder.start();
        }

        // stop this recording after 30 seconds if it is still running
        final MediaRecorder startedRecorder = recorder;
        // The runnable keeps the recorder it was created for. If the user stopped and started a
        // new recording within 30 s, the old timer finds a different object and leaves the new one
        // alone. If prepare() failed, it does nothing.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (recorder != null && recorder == startedRecorder) {
                    stopVoiceAndRecorder(true);
                }
            }
        }, 30000);
    }

    private void stopRecorder(boolean fixControls) {
        if (recorder != null) {
            try {
                this.recorder.stop();
            } catch (RuntimeException e) {
                // stop() throws when no audio has come in yet; the recorder is released anyway.
            }
            this.recorder.release();
            this.recorder = null;
        }
        if (fixControls) {
            updateControls();
        }
    }

    /**
     * The file has a fixed name in a cache directory, so a recording from an earlier visit also
     * counts.
     */
    private boolean hasRecording() {
        File recFile = getRecordFile();
        return recFile != null && recFile.exists() && recFile.length() > 0;
    }

    /**
     * The external cache directory is used from API 8 on, with the internal cache as fallback when
     * it is null. The name "recorded" is always the same, so there is one recording at a time.
     */
    private File getRecordFile() {
        File dir = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            dir = getExternalCacheDir();
        }
        if (dir == null) {
            dir = getCacheDir();
        }
        Log.v("DetailActivity", "getRecordFile Dir: " + dir);

        return new File(dir, "recorded");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // draw system bar backgrounds on API>=21
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window w = getWindow();
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }

        setContentView(R.layout.detail_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // read lesson id and title
        Intent intent = getIntent();
        // Falls back to 0 when the extra is missing.
        int lessonId = intent.getIntExtra("lesson_id", 0);
        String lessonTitle = intent.getStringExtra("lesson_title");

        // set toolbar
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(lessonTitle);
        actionBar.setDisplayHomeAsUpEnabled(true);

        webView = (WebView) findViewById(R.id.webView);

        // try to disable zoom controls
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // setDisplayZoomControls exists from API 11. Built-in zoom is turned on later in
            // loadLessonHtml, so pinch zoom works without the on-screen buttons.
            webView.getSettings().setDisplayZoomControls(false);
        }

        recordButton = (ImageView) findViewById(R.id.btn_voice_record);
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRecordClicked();
            }
        });

        playButton = (ImageView) findViewById(R.id.btn_voice_play);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onVoicePlayClicked();
            }
        });

        audioButton = (ImageView) findViewById(R.id.btn_audio_play);
        audioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onAudioPlayClicked();
            }
        });

        progressScroller = (ProgressScroller) findViewById(R.id.audio_progress);
        progressScroller.setOnProgressScrollListener(new ProgressScroller.OnProgressScrollListener() {
            @Override
            public void onProgressScroll(float newPosFraction) {
                seekToFraction(newPosFraction);
            }
        });

        progressIndicator = (ProgressIndicator) findViewById(R.id.download_progress);

        // Nothing is loaded yet, so this disables the lesson button and sets the voice buttons
        // from whether a recording file exists.
        updateControls();
        loadLesson(lessonId);

    }

    /**
     * No player starts a replay, a playing one is stopped and released, and an existing
     * non-playing one resumes.
     */
    private void onVoicePlayClicked() {
        if (voicePlayer == null) {
            startVoicePlayback();
        } else if (voicePlayer.isPlaying()) {
            stopVoiceAndRecorder(true);
        } else {
            resumeVoicePlayback();
        }
    }

    /**
     * Taps with no lesson audio loaded do nothing.
     */
    private void onAudioPlayClicked() {
        if (lessonPlayer != null) {
            if (lessonPlayer.isPlaying()) {
                pauseLessonPlayer(true);
            } else {
                startLessonAudio();
            }
        }
    }

    /**
     * Starting a recording runs at once; stopping is posted to run after the current click
     * finishes.
     */
    private void onRecordClicked() {
        if (recorder == null) {
            startRecording();
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    stopRecorder(true);
                }
            });
        }
    }

    /**
     * Message 0 redraws the bar and re-sends itself every 250 ms while the lesson plays. The loop
     * ends by itself on pause, completion or release, and removeMessages(0) cancels a pending
     * step.
     */
    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: // progress
                    updateProgress();
                    if (lessonPlayer != null && lessonPlayer.isPlaying()) {
                        sendMessageDelayed(obtainMessage(0), 250);
                    }
                    break;
            }
        }
    };

    /**
     * offset and length pick a byte range within fd, as AudioLoader supplies it. Any existing
     * lesson player and voice player are released first. The prepared player starts in a posted
     * runnable.
     */
    private void playFromDescriptor(FileDescriptor fd, int offset, int length) {
        stopLessonPlayer(false);
        stopVoicePlayer(false);

        lessonPlayer = new MediaPlayer();
        try {
            lessonPlayer.setDataSource(fd, offset, length);
            lessonPlayer.prepare();
        } catch (IOException e) {
            lessonPlayer.release();
            lessonPlayer = null;
        }
        updateControls();
        if (lessonPlayer != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Leaving the screen may have released the player before this runs.
                    if (lessonPlayer == null)
                        return;
                    // The completion callback is posted back to the main thread and rewinds the
                    // track rather than releasing it.
                    lessonPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    resetLessonAudio();
                                }
                            });
                        }
                    });

                    progressHandler.sendEmptyMessage(0);
                    lessonPlayer.start();
                    updateControls();
                }
            });
        }

    }

    private void hideDownloadIndicator() {
        progressIndicator.setVisibility(View.GONE);
        updateControls();
    }

    public class AudioInterface {
        Context mContext;

        AudioInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void playAudio(final String path) {
            Log.v("DetailActivity", "Play audio path: " + path);
            System.out.println("Play audio path: " + path);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Old lesson audio and any replay or recording stop before the new path loads,
                    // and updateControls shows the lesson button as disabled meanwhile.
                    stopLessonPlayer(false);
                    stopVoicePlayer(false);
                    updateControls();

                    AudioLoader.getInstance().loadAudio(DetailActivity.this, path, new AudioLoader.AudioCallback() {
                        @Override
                        public void onFileReady(String path, FileDescriptor fd, int offset, int length) {
                            hideDownloadIndicator();
                            // A replay or recording started while the audio loaded takes priority,
                            // so the new audio is not played.
                            if (!isVoicePlaying() && !isRecording()) {
                                playFromDescriptor(fd, offset, length);
                            }
                        }

                        @Override
                        public void onError(String path, String msg) {
                            hideDownloadIndicator();
                        }
                    });
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);

        MenuItem item;

        // menu item : toggle favorite
        item = menu.add(
                Menu.NONE, R.string.main_set_favorite, Menu.NONE,
                R.string.main_reset_favorite
        ).setIcon(R.drawable.ic_unfavorite);

        MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int menuItemId = item.getItemId();
        // Starts as true, so the favorite case reports the tap as handled without setting it.
        boolean result = true;
        // handle menu item tap

        switch (menuItemId) {

            case android.R.id.home:
                // Same cleanup as back and onStop, done before finish() so no audio outlives the
                // screen.
                AudioLoader.getInstance().release();
                stopAllPlayback();
                finish();
                result = true;
                break;

            case R.string.main_set_favorite:
                SQLiteDatabase db = DatabaseHelper.getInstance(this).getWritableDatabase();
                // Saves the inverted flag. invalidateOptionsMenu then triggers
                // onPrepareOptionsMenu to swap the icon and title.
                lesson.setFavorite(db, !lesson.favorite);
                invalidateOptionsMenu();


                Intent intent = new Intent();
                intent.putExtra("lesson_id", lesson.id);
                intent.putExtra("favorite", lesson.favorite);
                // The caller gets the lesson id and the new flag. Each toggle replaces the result,
                // so only the last state is returned.
                setResult(Activity.RESULT_OK, intent);
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;

        }

        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mi = menu.findItem(R.string.main_set_favorite);
        // The title names what a tap will do: a favorite lesson offers "reset".
        mi.setTitle(lesson.favorite ? R.string.main_reset_favorite : R.string.main_set_favorite);

        mi.setIcon(lesson.favorite ? R.drawable.ic_favorite : R.drawable.ic_unfavorite);
        return true;
    }

    @Override
    public void onBackPressed() {
        // onStop runs after this as well. stopAllPlayback checks each field for null, so the
        // second pass finds nothing left to release.
        AudioLoader.getInstance().release();
        stopAllPlayback();
        super.onBackPressed();
    }

    @Override
    public void onStop() {
        // Leaving the screen by any route, including going to the background, releases the loader
        // and all audio. Lesson audio therefore does not continue after the user returns.
        AudioLoader.getInstance().release();
        stopAllPlayback();
        super.onStop();
    }
}
