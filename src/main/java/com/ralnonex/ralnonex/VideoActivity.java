/*
 * Plays a video full screen on a SurfaceView and hands a result back to the activity that started
 * it. onCreate reads the intent extras into fields, takes a wake lock and registers the activity
 * as the surface callback. surfaceCreated then calls playVideo, which builds the MediaPlayer and
 * the inner controller, attaches subtitles and prepares asynchronously. onPrepared connects the
 * controller and starts playback; onCompletion returns RESULT_OK with vidReturnPath, and onError
 * tries altVideo once before finishing. The activity is itself the controller's
 * MediaPlayerControl, so the controller's buttons go through the methods near the end, where
 * seeking is gated on VideoControls.
 */
package com.ralnonex.ralnonex;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class VideoActivity extends AppCompatActivity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, SurfaceHolder.Callback, MediaController.MediaPlayerControl {
    private int width = 0;
    private int height = 0;

    private static String TAG = "Vidtry";
    private MediaPlayer player;
    private SurfaceView view;
    private SurfaceHolder holder;
    /**
     * VideoPath is the source handed to playVideo on each new surface; vidReturnPath is only
     * echoed back to the caller in the completion result.
     */
    String VideoPath, vidReturnPath;
    String webviewcontents;
    String webviewURL;
    /**
     * Fallback source for onError. An empty string means there is no fallback, and onError sets it
     * to "" once it has been used.
     */
    String altVideo;

    boolean VideoIs3D;
    /**
     * When false, seekTo does nothing and both canSeek methods report false, so the controller
     * cannot seek.
     */
    boolean VideoControls;
    PowerManager.WakeLock wakeLock;

    ProgressBar progressbar;

    /**
     * Set to false in onCreate; onTouchEvent shows the controller only while it is false.
     */
    boolean webviewVisible;

    DisplayMetrics displayMetrics = new DisplayMetrics();
    FrameLayout.LayoutParams controllerLayoutParams;

    AppCompatActivity activity;
    /**
     * Created again on every playVideo call, so it is null until the first surface exists.
     */
    ConstantAnchorMediaController mcontroller;
    /**
     * Built on the main thread with the activity, so posted runnables run on the UI thread after
     * the current callback returns.
     */
    private Handler mHandler = new Handler();

    ProgressDialog wifi_dialog;
    TextView bc_title;
    ProgressBar bc_progressbar;
    /**
     * Starts hidden. playVideo gives it the player and the subtitle path, and the controller's CC
     * button flips its CC_Toggled flag.
     */
    SubtitleView subView;
    TextView tv_subtitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        logger.d();
        super.onCreate(savedInstanceState);
        webviewVisible = false;
        activity = this;

        Intent startingIntent = getIntent();
        Log.d("onCreate","intent: " + startingIntent);
        // Each optional extra follows the same pattern: when the extra is absent, the field gets a
        // default of "" or false, so later code never sees null from a missing extra.
        if (startingIntent != null && startingIntent.hasExtra("vidReturnPath")) {
            logger.d("VideoControls:" + startingIntent.getExtras().getString("vidReturnPath"));
            vidReturnPath =  startingIntent.getExtras().getString("vidReturnPath");
        } else {
            vidReturnPath = "";
        }
        if (startingIntent != null && startingIntent.hasExtra("VideoControls")) {
            logger.d("VideoControls:" + startingIntent.getExtras().getBoolean("VideoControls"));
            VideoControls =  startingIntent.getExtras().getBoolean("VideoControls");
        } else {
            VideoControls = false;
        }
        if (startingIntent != null && startingIntent.hasExtra("VideoIs3D")) {
            logger.d("VideoIs3D:" + startingIntent.getExtras().getBoolean("VideoIs3D"));
            VideoIs3D = startingIntent.getExtras().getBoolean("VideoIs3D");
        } else {
            VideoIs3D = false;
        }
        // VideoPath is the only required extra. finish only schedules the close, so the rest of
        // onCreate still runs and sets up the layout.
        if (startingIntent != null && startingIntent.hasExtra("VideoPath")) {
            logger.d("VideoPath:" + startingIntent.getExtras().getString("VideoPath"));
            VideoPath = startingIntent.getExtras().getString("VideoPath");
        } else {
            VideoPath = "";
            logger.d();
            finish();
        }
        if (startingIntent != null && startingIntent.hasExtra("webviewcontents")) {
            logger.d("webviewcontents:" + startingIntent.getExtras().getString("webviewcontents"));
            webviewcontents =  startingIntent.getExtras().getString("webviewcontents");
        } else {
            webviewcontents = "";
        }
        if (startingIntent != null && startingIntent.hasExtra("webviewURL")) {
            logger.d("webviewURL:" + startingIntent.getExtras().getString("webviewURL"));
            webviewURL =  startingIntent.getExtras().getString("webviewURL");
        } else {
            webviewURL = "";
        }
        if (startingIntent != null && startingIntent.hasExtra("altVideo")) {
            logger.d("altVideo:" + startingIntent.getExtras().getString("altVideo"));
            altVideo =  startingIntent.getExtras().getString("altVideo");
        } else {
            altVideo = "";
        }

        // The window feature has to be requested before setContentView below, or the window
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        logger.d();

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "WakeLock Tag");
        // Not counted, so the acquire here and the one in onResume are undone by one release.
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();

        logger.d();
        Log.i("Vid3D", "onCreate");
        Log.i("Vid3D", "onCreate");
        setContentView(R.layout.bc_videolayout);
        Log.i("Vid3D", "onCreate");
        view = findViewById(R.id.surface);
        progressbar = findViewById(R.id.ProgressBar);
        progressbar.setVisibility(View.VISIBLE);
        subView = findViewById(R.id.subs_box);
        subView.setVisibility(View.GONE);
        Log.i("Vid3D", "findViewById");
        // Playback does not start here. Registering the callback makes surfaceCreated run once the
        // surface exists, and that callback calls playVideo.
        holder = view.getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        Log.i("Vid3D", "SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS");


        logger.d("end");

    }

    /**
     * ORs the immersive flags into the current visibility, so flags that are already set stay set.
     * playVideo and onPrepared both call it, and any exception is only logged.
     */
    public void FullScreen(){
        try{
            int uiOptions = activity.getWindow().getDecorView().getSystemUiVisibility();
            // Hide navigation and status bars in sticky immersive mode
            int newUiOptions = uiOptions
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            activity.getWindow().getDecorView().setSystemUiVisibility(newUiOptions);

        }catch(Exception e){//Catch exception
            Log.e("Error", "Exception", e);//Print exception
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Both orientations give the controller the full screen width and a height of 170 px.
        // Portrait also pins it to the bottom with a 100 px bottom margin, while landscape keeps
        // the default gravity.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            controllerLayoutParams =new FrameLayout.LayoutParams(displayMetrics.widthPixels, 170);
            mcontroller.setLayoutParams(controllerLayoutParams);

        }else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            controllerLayoutParams =new FrameLayout.LayoutParams(displayMetrics.widthPixels, 170);
            controllerLayoutParams.gravity = Gravity.BOTTOM;
            controllerLayoutParams.setMargins(0, 0, 0, 100);
            mcontroller.setLayoutParams(controllerLayoutParams);
        }
    }

    @Override
    public void onBackPressed() {
        Log.i("Vid3D", "onBackPressed");
        // No result is set here, so unless onError already set one, the caller receives
        // RESULT_CANCELED.
        finish();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate on first start as well. Because the lock is not counted, the double
        // acquire still needs only the single release in onPause.
        wakeLock.acquire();

    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.d("onPause","intent:");

        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        // The player only exists once the surface is there.
        if (player != null)
            player.pause();
    }

    @Override
    protected void onDestroy() {
        // This is where the player is released; surfaceDestroyed leaves it alone.
        super.onDestroy();
        if (player != null)
            player.release();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.i("Vid3D", "onCreateOptionsMenu");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i("Vid3D", "onOptionsItemSelected");
        return super.onOptionsItemSelected(item);
    }

    /**
     * The order of steps matters. The data source must be set before setDisplay and prepareAsync,
     * and setAnchorView must run before setSubSource because it creates the ccButton that
     * setSubSource receives.
     */
    private void playVideo(String vidPath) {
        try {
            FullScreen();
            Log.i("Vid3D", "setDataSource:" + vidPath);
            if (vidPath.contains("://") && vidPath.contains(" "))
                vidPath = vidPath.replaceAll(" ", "%20");
            Log.i("Vid3D", "playVideo");

            // A fresh controller on every call means a retry with altVideo gets its own controller
            // and CC button.
            mcontroller = new ConstantAnchorMediaController(this);
            if (player == null) {
                player = new MediaPlayer();
                Log.i("Vid3D", "new MediaPlayer");
                player.setScreenOnWhilePlaying(true);
            } else {
                // A reused player must be stopped and reset to the idle state before setDataSource
                // accepts a new source. A player in the error state cannot stop; reset alone
                // brings it back.
                try {
                    player.stop();
                } catch (IllegalStateException e) {
                    Log.i("Vid3D", "stop in error state");
                }
                player.reset();
            }



            player.setDataSource(vidPath);
            // The order of the replaces matters: "a/clip-3D.mp4" becomes "a/clip.srt", and
            // "a/clip.mp4" becomes "a/clip.srt". A path without ".mp4" is left unchanged and is
            // used as the subtitle path as it stands.
            String subPath = vidPath.replace("-3D.mp4",".srt").replace(".mp4",".srt");
            Log.i("Vid3D",subPath);

            subView.setPlayer(player);
            mcontroller.setAnchorView(findViewById(R.id.controllerMark));
            subView.setSubSource(subPath, "application/x-subrip", mcontroller.ccButton);

            Log.i("Vid3D", "setDataSource after URLEncoder:" + vidPath);
            player.setDisplay(holder);
            Log.i("Vid3D", "setDisplay(holder)");
            player.setOnPreparedListener(this);
            // The prepared listener is set before this call. The other listeners are set right
            // after it, before any of the player's events can be handled on this thread.
            player.prepareAsync();
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            player.setOnInfoListener(this);
            Log.i("Vid3D", "setOnCompletionListener");
        } catch (Throwable t) {
            Log.e("Vid3D", "Exception in media prep", t);
            // Handled as a playback error: the alternate video is tried, else the activity
            // returns. Posted, so that onError runs after the call that started this one.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                }
            });
        }
    }


    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.i("Vid3D", "onError");
        // The alternate video is tried at most once. It is cleared after the retry starts, so a
        // second error finishes with RESULT_OK and no extras.
        if("".equals(altVideo)){
            // The result carries no extras, so the caller cannot tell a failed video apart from a
            // finished one by vidResponse.
            setResult(RESULT_OK, new Intent());
            finish();
        }else{
            playVideo(altVideo);
            // Clearing after the call is enough. If playVideo fails again, its onError is only
            // posted, so it runs after this line and sees "".
            altVideo = "";
        }
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra){
        // Only VIDEO_RENDERING_START changes anything, by hiding the progress spinner; every other
        // code is just logged. Returning false marks the info as not handled.
        if(what== MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING){
            Log.i("onInfo", "MEDIA_INFO_BAD_INTERLEAVING");
        }else if(what==MediaPlayer.MEDIA_INFO_BUFFERING_START){
            Log.i("onInfo", "MEDIA_INFO_BUFFERING_START");
        }else if(what==MediaPlayer.MEDIA_INFO_BUFFERING_END){
            Log.i("onInfo", "MEDIA_INFO_BUFFERING_END");
        }else if(what==MediaPlayer.MEDIA_INFO_METADATA_UPDATE){
            Log.i("onInfo", "MEDIA_INFO_METADATA_UPDATE");
        }else if(what==MediaPlayer.MEDIA_INFO_NOT_SEEKABLE){
            Log.i("onInfo", "MEDIA_INFO_NOT_SEEKABLE");
        }else if(what==MediaPlayer.MEDIA_INFO_SUBTITLE_TIMED_OUT){
            Log.i("onInfo", "MEDIA_INFO_SUBTITLE_TIMED_OUT");
        }else if(what==MediaPlayer.MEDIA_INFO_UNKNOWN){
            Log.i("onInfo", "MEDIA_INFO_UNKNOWN");
        }else if(what==MediaPlayer.MEDIA_INFO_UNSUPPORTED_SUBTITLE){
            Log.i("onInfo", "MEDIA_INFO_UNSUPPORTED_SUBTITLE");
        }else if(what==MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START){
            progressbar.setVisibility(View.GONE);
            Log.i("onInfo", "MEDIA_INFO_VIDEO_RENDERING_START");
        }else if(what==MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING){
            Log.i("onInfo", "MEDIA_INFO_VIDEO_TRACK_LAGGING");
        }
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.i("Vid3D", "onCompletion");
        Intent result = new Intent();
        // vidResponse tells the caller that playback reached the end; myData2 is a fixed value.
        result.putExtra("vidResponse","onCompletionEvent");
        result.putExtra("myData2", "Data 2 value");
        result.putExtra("vidReturnPath", vidReturnPath);
        // The caller gets back the vidReturnPath it sent, or "" when none was supplied.
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public void onPrepared(MediaPlayer preparedPlayer) {
        Log.i("Vid3D", "onPrepared");
        FullScreen();



        preparedPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {

            }
        });

        // Hides the spinner and calls start whenever the player reports a video size, including
        // any later size changes after playback has begun.
        preparedPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                Log.i("onVideoSizeChanged", "VideoChanges SHOULD BE STARTING NOW");
                progressbar.setVisibility(View.GONE);
                mp.start();
            }
        });

        // From here on, the controller reads position and duration and sends play, pause and seek
        // through this activity's MediaPlayerControl methods.
        mcontroller.setMediaPlayer(this);
        mcontroller.setEnabled(true);
        Log.i("Vid3D", "setAnchorView");
        player.start();

    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        Log.i("Vid3D", "onTouchEvent");
        try {
            // A touch before the first playVideo finds mcontroller still null; the catch logs that
            // instead of crashing.
            if(!webviewVisible){
                mcontroller.show();
            }
        } catch (Exception e) {
            Log.e("Error", "Exception", e);
        }
        return false;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {

        Log.i("Vid3D", "surfaceChanged");

    }

    /**
     * Unlike FullScreen, this replaces the whole visibility value instead of ORing into it. It is
     * posted when the window gains focus and again 500 ms after a volume key.
     */
    private Runnable decor_view_settings = new Runnable() {
        @Override
        public void run() {
            // Sticky immersive full screen with stable layout
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    };

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // when our activity gains focus, we set the full screen mode
        if (hasFocus) {
            mHandler.post(decor_view_settings);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity without a result, and the event is still passed to super
        // afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.i("Vid3D", "KeyEvent.KEYCODE_BACK");
            finish();
        }else if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP){
            mHandler.postDelayed(decor_view_settings, 500);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.i("Vid3D", "surfaceCreated");
        // Each new surface starts playback of VideoPath from the beginning. A player left from an
        // earlier surface is stopped and reset inside playVideo.
        playVideo(VideoPath);
        Log.i("Vid3D", "player.start();");

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i("Vid3D", "surfaceDestroyed");
    }

    /**
     * These MediaPlayerControl methods forward to the field player, which the controller only
     * calls after onPrepared has passed it this activity.
     */
    @Override
    public void start() {
        player.start();
    }

    @Override
    public void pause() {
        player.pause();
    }

    @Override
    public int getDuration() {
        return player.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    @Override
    public void seekTo(int msec) {
        Log.i("seekTo","videoControls:" + VideoControls + " seekto:" + msec);
        // When controls are disabled, the seek is logged and dropped.
        if(VideoControls){
            player.seekTo(msec);
        }
    }

    @Override
    public boolean isPlaying() {
        return player.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        // Always 0, so the controller never shows a secondary buffering bar.
        return 0;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        // Returns VideoControls; canSeekForward below does the same, so both seek directions are
        // on or off together.
        if(VideoControls){
            return true;
        }else{
            return false;
        }
    }

    @Override
    public boolean canSeekForward() {
        if(VideoControls){
            return true;
        }else{
            return false;
        }
    }

    @Override
    public int getAudioSessionId() {
        return this.player.getAudioSessionId();
    }

    /**
     * MediaController subclass that adds a closed-caption toggle button and finishes the activity
     * on back. Because it is an inner class, it shares subView with the activity.
     */
    public class ConstantAnchorMediaController extends MediaController implements View.OnClickListener {
        Context context;
        ImageButton  ccButton;

        public ConstantAnchorMediaController(Context c) {
            super(c);
            context = c;
        }

        @Override
        public void setAnchorView(View view) {
            super.setAnchorView(view);
            // A new button is created on each call. playVideo calls this once per controller, and
            // the button's initial visibility is copied from subView.visibility.
            ccButton = new ImageButton(context);
            ccButton.setImageResource(R.drawable.cc_symbol);

            LayoutParams mylp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            mylp.gravity = Gravity.RIGHT;
            ccButton.setLayoutParams(mylp);
            this.addView(ccButton, mylp);
            ccButton.setVisibility(subView.visibility);
            ccButton.setOnClickListener(this);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            // While the controller is showing it receives key events, so back is caught here to
            // finish the activity, as onKeyDown does.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                finish();
            }
            return super.dispatchKeyEvent(event);
        }

        @Override
        public void onClick(View clickedView) {
            Log.i("onClick", "arg0");
            Log.i("onClick", "CC_Button");

            // Flips the shared subtitle flag, then swaps the icon and either tints the button
            // background or clears the tint, so the button shows the new state.
            subView.CC_Toggled = !subView.CC_Toggled;

            if(subView.CC_Toggled){
                Log.i("onClick", "isSelected");
                ccButton.setImageResource(R.drawable.cc_symbol_engaged);
                ccButton.getBackground().setColorFilter(0xE0888888, PorterDuff.Mode.SRC_ATOP);
                ccButton.invalidate();
            }
            else{
                Log.i("onClick", "!isSelected");
                ccButton.setImageResource(R.drawable.cc_symbol);
                ccButton.getBackground().clearColorFilter();
                ccButton.invalidate();
            }
        }
    }

}
