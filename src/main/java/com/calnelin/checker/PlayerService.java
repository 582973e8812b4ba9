/*
 * Plays one item at a time through a single MediaPlayer, either a Track (from its completed file,
 * a path looked up in DatabaseHelper, or its resolved network link) or a downloaded TrackFile, and
 * reports each state change to a ResultReceiver supplied in a start intent. Commands arrive as
 * intent extras in onStartCommand ("stop", "receiver", "track", "trackfile"), while bound clients
 * reach the same instance through ServiceBinder to pause, resume, stop or seek. Every new item
 * rebuilds the player through init or initDownloaded, which report the previous item finished,
 * clear the field of the other kind and attach fresh listeners. The fields track and trackFile are
 * shared state read by every callback and by progressRunnable, and each start leaves only one of
 * them set. Playback itself always begins in an OnPreparedListener, which also starts the
 * once-a-second progress loop.
 */
package com.calnelin.checker;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class PlayerService extends Service implements MediaPlayer.OnErrorListener{

    /**
     * Taken from the "receiver" extra and kept until another intent carries one; every report goes
     * here, and each send first checks it for null, so nothing is reported before a receiver
     * arrives.
     */
    ResultReceiver receiver;
    /**
     * Codes without the DOWNLOADED suffix describe a Track and carry its int "id"; the matching
     * codes below carry the TrackFile's "video_id" string instead.
     */
    public static final int UPDATE_PLAY_STATE_FINISHED = 8200;
    public static final int UPDATE_PLAY_STATE_STARTED = 8201;
    public static final int UPDATE_PLAY_BUFFER = 8202;
    public static final int UPDATE_PLAY_PROGRESS = 8203;
    public static final int UPDATE_PLAY_STATE_FINISHED_DOWNLOADED = 8270;
    public static final int UPDATE_PLAY_STATE_STARTED_DOWNLOADED = 8271;
    /**
     * Sent instead of starting playback when a TrackFile's path does not exist on disk; it carries
     * both "video_id" and "title".
     */
    public static final int MISSING_FILE_DOWNLOADED = 8274;
    public static final int UPDATE_PLAY_PROGRESS_DOWNLOADED = 8273;

    /**
     * Replaced by a new instance for every item, and null after stopMusic or onDestroy until the
     * next init.
     */
    MediaPlayer mPlayer;
    private final IBinder mBinder = new ServiceBinder();
    private Track track;
    private TrackFile trackFile;
    /**
     * Whether the current track plays from the network, as onStartCommand chose its source.
     */
    private boolean isNetwork;
    /**
     * Playback position in milliseconds saved by pauseMusic and sought back to by resumeMusic; it
     * starts at 0.
     */
    private int length = 0;
    /**
     * Created when the service object is built, so progressRunnable runs on that thread's looper.
     */
    private Handler handler = new Handler();

    /**
     * Notification id 0 is used for the single playing notification, and every cancel in this
     * class targets that id.
     */
    NotificationManager mNotifyManager;
    NotificationCompat.Builder mBuilder;

    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }

    /**
     * Bound clients cast the IBinder from onBind to this type and call getService to reach the
     * running instance directly.
     */
    public class ServiceBinder extends Binder
    {
        PlayerService getService()
        {
            return PlayerService.this;
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Builds a player with its listeners before any command arrives; track and trackFile are
        // still null here, so no report is sent.
        init(null);
    }

    /**
     * The argument is only compared against the current track to decide whether to report it
     * finished; it is not stored, and the caller assigns track after this returns.
     */
    private void init(Track t)
    {
        // The old player is stopped only if playing, then released; any exception is printed and
        // ignored so a new player is still created below.
        if(mPlayer != null)
        {
            try
            {
                if(mPlayer.isPlaying())
                {
                    mPlayer.stop();
                }
                mPlayer.release();
                mPlayer = null;
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }

        // A finished report for the old track is sent only when the new one has a different id:
        // with track id 5 current, starting id 9 reports 5 finished, while starting id 5 again
        // reports nothing. When a TrackFile was current instead, it is always reported finished,
        // because playback is switching kinds.
        if(receiver != null && track != null)
        {
            if(t != null && t.id != track.id)
            {
                Bundle resultData = new Bundle();
                resultData.putInt("id", track.id);
                receiver.send(UPDATE_PLAY_STATE_FINISHED, resultData);
            }
        }
        else
        if(receiver != null && trackFile != null)
        {
            Bundle resultData = new Bundle();
            resultData.putString("video_id", trackFile.videoId);
            receiver.send(UPDATE_PLAY_STATE_FINISHED_DOWNLOADED, resultData);
        }

        // Clearing trackFile makes progressRunnable and stopMusic take their Track branches from
        // now on.
        trackFile = null;

        if(mNotifyManager == null)
        {
            mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        // Removes the previous item's notification; onStartCommand posts the new one after setting
        // the data source.
        mNotifyManager.cancel(0);

        // The new player is idle, so onStartCommand must call setDataSource and then a prepare
        // method on it before anything starts.
        mPlayer = new MediaPlayer();
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        // Routes player errors to onError, which stops and releases this player.
        mPlayer.setOnErrorListener(this);

        // Nothing else in this class calls start for a new item, so both the blocking prepare and
        // prepareAsync paths in onStartCommand depend on this callback to begin playback.
        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer mp)
            {
                // isNetwork is sent along so the receiver can tell a stream from a local file.
                if(receiver != null && track != null)
                {
                    Bundle resultData = new Bundle();
                    resultData.putInt("id", track.id);
                    resultData.putString("title", track.title);
                    resultData.putBoolean("isNetwork", isNetwork);
                    receiver.send(UPDATE_PLAY_STATE_STARTED, resultData);
                }

                mPlayer.start();

                // This is the only place outside the runnable itself that starts the progress
                // loop. A loop left from the previous item is dropped first.
                handler.removeCallbacks(progressRunnable);
                handler.post(progressRunnable);
            }
        });

        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                // Completion reports the track finished and removes the notification but leaves
                // the player unreleased until the next init or stopMusic.
                if(receiver != null && track != null)
                {
                    Bundle resultData = new Bundle();
                    resultData.putInt("id", track.id);
                    receiver.send(UPDATE_PLAY_STATE_FINISHED, resultData);
                }

                NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                nManager.cancel(0);
            }
        });

        mPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener()
        {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent)
            {
                // Buffering percentages are reported only for Track items; initDownloaded sets no
                // buffering listener.
                if(receiver != null && track != null)
                {
                    Bundle resultData = new Bundle();
                    resultData.putInt("id", track.id);
                    resultData.putInt("progress", percent);
                    receiver.send(UPDATE_PLAY_BUFFER, resultData);
                }
            }
        });
    }

    /**
     * Mirrors init for a TrackFile, comparing by videoId with equals, so a non-null argument needs
     * a non-null videoId.
     */
    private void initDownloaded(TrackFile t)
    {
        if(mPlayer != null)
        {
            try
            {
                if(mPlayer.isPlaying())
                {
                    mPlayer.stop();
                }
                mPlayer.release();
                mPlayer = null;
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }

        // The previous TrackFile is reported finished only when the video ids differ, and a
        // previous Track is always reported finished when switching kinds.
        if(receiver != null && trackFile != null)
        {
            if(t != null && !t.videoId.equals(trackFile.videoId))
            {
                Bundle resultData = new Bundle();
                resultData.putString("video_id", trackFile.videoId);
                receiver.send(UPDATE_PLAY_STATE_FINISHED_DOWNLOADED, resultData);
            }
        }
        else
        if(receiver != null && track != null)
        {
            Bundle resultData = new Bundle();
            resultData.putInt("id", track.id);
            receiver.send(UPDATE_PLAY_STATE_FINISHED, resultData);
        }

        // Clearing track makes the callbacks and progressRunnable use the TrackFile branches.
        track = null;

        if(mNotifyManager == null)
        {
            mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        mNotifyManager.cancel(0);

        mPlayer = new MediaPlayer();
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        mPlayer.setOnErrorListener(this);

        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer mp)
            {
                if(receiver != null && trackFile != null)
                {
                    Bundle resultData = new Bundle();
                    resultData.putString("video_id", trackFile.videoId);
                    resultData.putString("title", trackFile.title);
                    // A TrackFile always plays from a local path, so isNetwork is fixed to false
                    // in this report.
                    resultData.putBoolean("isNetwork", false);
                    receiver.send(UPDATE_PLAY_STATE_STARTED_DOWNLOADED, resultData);
                }

                mPlayer.start();

                handler.removeCallbacks(progressRunnable);
                handler.post(progressRunnable);
            }
        });

        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                if(receiver != null && trackFile != null)
                {
                    Bundle resultData = new Bundle();
                    resultData.putString("video_id", trackFile.videoId);
                    receiver.send(UPDATE_PLAY_STATE_FINISHED_DOWNLOADED, resultData);
                }

                NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                nManager.cancel(0);
            }
        });
    }

    // Reports playback progress once a second while playing
    Runnable progressRunnable = new Runnable()
    {

        @Override
        public void run()
        {
            // The loop re-posts itself only while the player is playing, so a pause, stop,
            // completion or released player ends it; only the two prepared listeners start it
            // again.
            if(receiver != null && track != null && mPlayer != null && mPlayer.isPlaying())
            {
                Bundle resultData = new Bundle();
                resultData.putInt("id", track.id);
                // Progress is the position as a truncated percentage of the duration: 45,000 ms
                // into a 180,000 ms item gives 0.25 × 100 = 25.
                resultData.putInt("progress", (int) (((float) mPlayer.getCurrentPosition() / (float) mPlayer.getDuration()) * 100));
                receiver.send(UPDATE_PLAY_PROGRESS, resultData);
                // The next report is scheduled 1000 ms later on the same handler.
                handler.postDelayed(progressRunnable, 1000);
            }
            else
            if(receiver != null && trackFile != null && mPlayer != null && mPlayer.isPlaying())
            {
                // Reached only when no Track is current, so a TrackFile reports progress with its
                // video id instead.
                Bundle resultData = new Bundle();
                resultData.putString("video_id", trackFile.videoId);
                resultData.putInt("progress", (int) (((float) mPlayer.getCurrentPosition() / (float) mPlayer.getDuration()) * 100));
                receiver.send(UPDATE_PLAY_PROGRESS_DOWNLOADED, resultData);
                handler.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * A null intent does nothing; otherwise a "stop" extra wins over every other extra in the same
     * intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        try
        {
            if(intent != null)
            {
                // This extra is what the notification's PendingIntent sends, so touching the
                // notification ends playback.
                if(intent.hasExtra("stop"))
                {
                    stopMusic();

                    if(receiver != null && track != null)
                    {
                        Bundle resultData = new Bundle();
                        resultData.putInt("id", track.id);
                        receiver.send(UPDATE_PLAY_STATE_FINISHED, resultData);
                    }
                }
                else
                {
                    // The receiver is replaced only when the extra is present, so later intents
                    // without one keep the earlier receiver.
                    if(intent.hasExtra("receiver"))
                    {
                        receiver = intent.getParcelableExtra("receiver");
                    }
                    if(intent.hasExtra("track"))
                    {
                        // init runs before track is assigned so it can still compare the old
                        // track's id with the incoming one.
                        init((Track) (intent.getExtras().get("track")));

                        track = ((Track) intent.getExtras().get("track"));

                        Intent notificationIntent = new Intent(this, PlayerService.class);
                        notificationIntent.putExtra("stop", true);
                        // Request code 0 and no flags; the intent targets this same service with
                        // only the "stop" extra.
                        PendingIntent contentIntent = PendingIntent.getService(this, 0, notificationIntent, 0);

                        mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        mBuilder = new NotificationCompat.Builder(getBaseContext());

                        mBuilder.setContentTitle(track.title)
                                .setContentText("Playing, touch to stop.")
                                .setContentIntent(contentIntent)
                                .setSmallIcon(R.drawable.ic_launcher);

                        // Posted under id 0, the id that init, initDownloaded, the completion
                        // listeners and stopMusic cancel.
                        mNotifyManager.notify(0, mBuilder.build());

                        // Source order: the completed download's file if it exists, then the
                        // stored database path for a track downloaded before, and otherwise the
                        // network link; isNetwork turns true only on that last fallback.
                        isNetwork = false;
                        if(track.isCompleted() && track.file != null && track.file.exists())
                        {
                            mPlayer.setDataSource(track.file.getAbsolutePath());
                        }
                        else if(track.isDownloadedBefore())
                        {
                            try
                            {
                                // If the lookup throws or returns a path that no longer exists,
                                // playback falls back to the network link.
                                String path = DatabaseHelper.getInstance(this).getPath(track.videoId);
                                Log.e("PATH", path);
                                File f = new File(path);
                                if(f.exists())
                                {
                                    mPlayer.setDataSource(path);
                                }
                                else
                                {
                                    mPlayer.setDataSource(track.resolvedDownloadLink);
                                    isNetwork = true;
                                }
                            }
                            catch(Exception e)
                            {
                                e.printStackTrace();
                                mPlayer.setDataSource(track.resolvedDownloadLink);
                                isNetwork = true;
                            }
                        }
                        else
                        {
                            mPlayer.setDataSource(track.resolvedDownloadLink);
                            isNetwork = true;
                        }

                        // Network sources are prepared asynchronously so the calling thread is not
                        // blocked, while local files use the blocking prepare; either way playback
                        // starts in onPrepared.
                        if(isNetwork)
                        {
                            mPlayer.prepareAsync();
                        }
                        else
                        {
                            mPlayer.prepare();
                        }
                    }
                    else
                    if(intent.hasExtra("trackfile"))
                    {
                        // As in the Track branch, initDownloaded runs before trackFile is assigned
                        // so it can compare the old video id with the new one.
                        initDownloaded((TrackFile) (intent.getExtras().get("trackfile")));

                        trackFile = ((TrackFile) intent.getExtras().get("trackfile"));

                        Intent notificationIntent = new Intent(this, PlayerService.class);
                        notificationIntent.putExtra("stop", true);
                        PendingIntent contentIntent = PendingIntent.getService(this, 0, notificationIntent, 0);

                        String path = trackFile.path;
                        File dfile = new File(path);
                        // The notification is posted and the player prepared only when the file
                        // exists; otherwise the fresh player stays idle with no data source.
                        if(dfile.exists())
                        {
                            mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                            mBuilder = new NotificationCompat.Builder(getBaseContext());

                            mBuilder.setContentTitle(trackFile.title)
                                    .setContentText("Playing, touch to stop.")
                                    .setContentIntent(contentIntent)
                                    .setSmallIcon(R.drawable.ic_launcher);

                            mNotifyManager.notify(0, mBuilder.build());

                            mPlayer.setDataSource(path);
                            mPlayer.prepare();
                        }
                        else
                        {
                            if(receiver != null && trackFile != null)
                            {
                                Bundle resultData = new Bundle();
                                resultData.putString("video_id", trackFile.videoId);
                                resultData.putString("title", trackFile.title);
                                receiver.send(MISSING_FILE_DOWNLOADED, resultData);
                            }
                        }
                    }
                }
            }
        }
        catch(IllegalArgumentException e)
        {
            // Each of these failures, from setDataSource, either prepare, or the player being in
            // the wrong state, stops playback and reports the current item finished.
            e.printStackTrace();
            stopMusic();
        }
        catch(SecurityException e)
        {
            e.printStackTrace();
            stopMusic();
        }
        catch(IllegalStateException e)
        {
            e.printStackTrace();
            stopMusic();
        }
        catch(IOException e)
        {
            e.printStackTrace();
            stopMusic();
        }

        // With START_NOT_STICKY, Android does not recreate the service to redeliver a command
        // after killing it.
        return Service.START_NOT_STICKY;
    }

    /**
     * Expects a non-null player; the saved position lets resumeMusic continue from the same point.
     */
    public void pauseMusic()
    {
        if(mPlayer.isPlaying())
        {
            mPlayer.pause();
            length = mPlayer.getCurrentPosition();
        }
    }

    public void resumeMusic()
    {
        // Seeks to the last paused position before starting; if nothing was paused yet, length is
        // 0 and playback restarts from the beginning.
        if(!mPlayer.isPlaying())
        {
            mPlayer.seekTo(length);
            mPlayer.start();
        }
    }

    /**
     * Releases the player, reports the current item finished and cancels the notification; track
     * and trackFile are left set, and the outer catch swallows any exception.
     */
    public void stopMusic()
    {
        try
        {
            if(mPlayer != null)
            {
                try
                {
                    // Only a playing player is stopped: stop throws on one that is idle or in
                    // error. The finally block nulls the player whatever happens.
                    if(mPlayer.isPlaying())
                    {
                        mPlayer.stop();
                    }
                    mPlayer.release();
                }
                finally
                {
                    mPlayer = null;
                }
            }

            // Track is checked before trackFile; since each start leaves only one set, the report
            // matches the item that was last started.
            if(receiver != null && track != null)
            {
                Bundle resultData = new Bundle();
                resultData.putInt("id", track.id);
                receiver.send(UPDATE_PLAY_STATE_FINISHED, resultData);
            }
            else
            if(receiver != null && trackFile != null)
            {
                Bundle resultData = new Bundle();
                resultData.putString("video_id", trackFile.videoId);
                receiver.send(UPDATE_PLAY_STATE_FINISHED_DOWNLOADED, resultData);
            }

            // Uses the cached manager when one exists, otherwise fetches the system service just
            // to cancel id 0.
            if(mNotifyManager != null)
            {
                mNotifyManager.cancel(0);
            }
            else
            {
                NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                nManager.cancel(0);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Maps a 0–100 percentage to milliseconds as (duration / 100) × progress with integer
     * division: for 180,000 ms and 25 it seeks to 1,800 × 25 = 45,000 ms. It does nothing unless
     * the player is playing.
     */
    public void setPosition(int progress)
    {
        if(mPlayer != null && mPlayer.isPlaying())
        {
            mPlayer.seekTo((mPlayer.getDuration() / 100) * progress);
        }
    }

    /**
     * Releases the player only; it sends no finished report and does not cancel the notification.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if(mPlayer != null)
        {
            try
            {
                if(mPlayer.isPlaying())
                {
                    mPlayer.stop();
                }
                mPlayer.release();
            }
            finally
            {
                mPlayer = null;
            }
        }
    }

    /**
     * Shows a short toast on this service's context and then runs the full stopMusic path, which
     * includes the finished report.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        Toast.makeText(this,"music player failed", Toast.LENGTH_SHORT).show();
        stopMusic();

        return false;
    }
}
