package com.ralnonex.ralnonex;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.text.Layout;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 *
 * A {@link android.widget.TextView} that can display subtitles.
 *
 */
public class SubtitleView extends TextView implements Runnable {

    private static final String TAG = "SubtitleView";
    private static final boolean DEBUG = false;
    Context context;

    /*
    Requires two properties and one instance variable.
         1. An update interval expressed in the number of milliseconds between updates.
         2  Something to hold the subtitle data. Here, a map collection is used with the
            start time for the line as a key and the subtitle line as the value.
         3. A reference to the MediaPlayer, for getting the audio time to synchronize
            the subtitles.
     */

    private static final int UPDATE_INTERVAL = 300;
    /**
     * Stays null until a download parses, and run() only hides the view until then.
     */
    private TreeMap<Long, Line> track;
    private MediaPlayer player;
    public boolean CC_Toggled = false;
    public int visibility = View.GONE;


    public SubtitleView(Context ctx) {
        super(ctx);
    }

    public SubtitleView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    public SubtitleView(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
    }


    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        Layout layout = getLayout();
        if (layout != null) {
            // Narrows the width to the widest laid-out line plus compound padding, keeping the
            // measured height, so the view hugs its text.
            int width = (int) Math.ceil(getMaxLineWidth(layout)) +
                    getCompoundPaddingLeft() + getCompoundPaddingRight();
            int height = getMeasuredHeight();
            setMeasuredDimension(width, height);
        }
    }

    private float getMaxLineWidth(Layout layout) {
        float max_width = 0.0f;
        int lines = layout.getLineCount();
        for (int i = 0; i < lines; i++) {
            if (layout.getLineWidth(i) > max_width) {
                max_width = layout.getLineWidth(i);
            }
        }
        return max_width;
    }

    @Override
    public void run() {

        /*
           At each interval we get the time currently being rendered by the
           MediaPlayer and show the subtitle line covering that time, or hide
           the view when there is none or captions are toggled off.
         */

        if (player != null && track != null) {

            if(CC_Toggled) {

                int time = player.getCurrentPosition() / 1000;

                String msg = "" + getTimedText(player.getCurrentPosition());

                // Empty text hides the view and clears the old cue.
                if(msg.equals("")){

                    setVisibility(View.GONE);
                    setText(msg);

                }else {

                    setVisibility(View.VISIBLE);
                    setText(msg);

                }

            }

        }

        // This also runs while player or track is null, so the view stays hidden whenever captions
        // are off.
        if(!CC_Toggled)
            setVisibility(View.GONE);
        /*
            Finally, the runnable is posted to run again, based on a given
            interval.
         */

        postDelayed(this, UPDATE_INTERVAL);

    }


    /*

     This parses the subtitle into text based on start and end time in the
     variables passed. This takes in milliseconds.
     */
    private String getTimedText(long currentPosition) {
        String result = "";
        // Entries come in ascending start order. The loop stops at the first cue starting after
        // the position and keeps the last started cue that has not yet ended, so with overlapping
        // cues the later-starting one wins. It returns "" when no cue covers the position.
        for (Map.Entry<Long, Line> entry : track.entrySet()) {
            if (currentPosition < entry.getKey())
                break;
            if (currentPosition < entry.getValue().to)
                result = entry.getValue().text;
        }
        return result;
    }


    /**
     * For example, 3725 seconds gives "01:02:05".
     */
    public String secondsToDuration(int seconds) {
        final long hours = seconds / 3600;
        seconds -= hours * 3600;
        final long minutes = seconds / 60;
        seconds -= minutes * 60;
        return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
    }

    // These start and stop the runnable.

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // This starts the polling loop. run() reposts itself every 300 ms until detach.
        postDelayed(this, UPDATE_INTERVAL);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Without this, the runnable keeps reposting itself after the view leaves the window.
        removeCallbacks(this);
    }


    /**
     *
     * Set reference to the MediaPlayer
     *
     * @param mplayer MediaPlayer
     */
    public void setPlayer(MediaPlayer mplayer) {
        player = mplayer;
    }


    /**
     *
     * Downloads the subtitle file and loads it into the track.
     *
     * @param src_path subtitle file
     * @param type subtitle file type
     * @param CC_Button button shown once the subtitles are loaded
     */
    public void setSubSource(final String src_path, final String type, final ImageButton CC_Button) {
        // Any type other than SubRip throws before the path is checked.
        if (!type.equals("application/x-subrip")) {
            throw new UnsupportedOperationException("Parser only built for SRT subs");
        }

        // Paths without "http" are ignored, so no track is loaded and the CC button is left as it
        // was.
        if(!src_path.contains("http")){

            return;

        }

        ArrayList<String> params = new ArrayList<String>();
        DalriViaAppActivity http = new DalriViaAppActivity(null);

        params.add("get_srt");
        params.add(src_path);


        http.setTaskHandler(new DalriViaAppActivity.HttpTaskHandler() {
            @Override
            public void taskSuccessful(String result) {

                // An empty download leaves the track unchanged and the button untouched.
                if (result.isEmpty()) {
                    return;
                }

                try {

                    InputStream stream = new ByteArrayInputStream(result.getBytes(StandardCharsets.UTF_8));
                    track = parse(stream);
                    // The button is shown only after parsing succeeds.
                    CC_Button.setVisibility(View.VISIBLE);


                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void taskFailed() {
                Log.i("taskFailed", "No SRT File");
            }
        });
        // The thread pool executor runs this download in parallel rather than queued behind other
        // tasks.
        http.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ArrayList[]{params});

    }

    /**
     *
     * A Line class that represents each individual subtitle line with its
     * start and end time in milliseconds.
     *
     */
    public static class Line {
        public Line(long start, long stop, String text) {
            this.from = start;
            this.to = stop;
            this.text = text;
        }
        long from;
        long to;
        String text;
    }

    /**
     *
     * This is the parser. The does the heavy lifting to take the srt file
     * and load them into the TreeMap with the key def'd as start time and the
     * value containing both the end time and the String value of the subtitle text.
     *
     * @param is SRT content
     * @return subtitle lines keyed by start time
     * @throws IOException if reading fails
     */

    public static TreeMap<Long, Line> parse(InputStream is) throws IOException {
        LineNumberReader r = new LineNumberReader(new InputStreamReader(is, "UTF-8"));
        String line;
        TreeMap<Long, Line> subs = new TreeMap<Long, Line>();
        // Each cue is read as an index line, then a time line, then text up to a blank line. An
        // extra blank line between cues shifts this framing, so later cues may be dropped. A null
        // time at end of file is caught below.
        while ((r.readLine()) != null) {
            String time = r.readLine();
            // Read text which can be multiple lines, ends when empty line;
            String text = "";
            while ((line = r.readLine()) != null && !line.trim().equals("")) {
                text += line + "\n";
            }
            // Removes the trailing newline added after the last text line.
            text = text.trim();

            try {
                // A malformed timestamp parses as 0, so such a cue lands at key 0. A repeated
                // start time replaces the earlier cue.
                long start = parse(time.split("-->")[0]);
                long end = parse(time.split("-->")[1]);
                subs.put(start, new Line(start, end, text));
            } catch (Exception e) {
                Log.i("Subtitle View", "Error Processing Line");
            }


        }
        return subs;
    }

    private static long parse(String in) {
        long hours = 0;
        long minutes = 0;
        long seconds = 0;
        long millies = 0;

        try {
            hours = Long.parseLong(in.split(":")[0].trim());
            minutes = Long.parseLong(in.split(":")[1].trim());
            seconds = Long.parseLong(in.split(":")[2].split(",")[0].trim());
            millies = Long.parseLong(in.split(":")[2].split(",")[1].trim());
        } catch (Exception e) {
            return 0;
        }

        // For example, "00:01:02,500" gives 62500 milliseconds.
        return hours * 60 * 60 * 1000 + minutes * 60 * 1000 + seconds * 1000 + millies;
    }


}
