/*
 * Holds one video item as a Serializable value that PlayerService receives through an intent
 * extra. It carries display metadata, a random id that PlayerService uses to tag its reports,
 * separate download and stream status codes, a network link and an optional local File. The is*
 * methods each compare one status field against one constant, getDuration turns milliseconds into
 * clock-style text, and getFile finds a local copy either from the file field or from a
 * DatabaseHelper path.
 */
package com.calnelin.checker;

import android.content.Context;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Track implements Serializable
{
    /**
     * The fixed serialVersionUID keeps serialized instances readable as long as the class stays
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * downloadStatus is compared with ERROR, PREPARING, DOWNLOADING, QUEUED, CONVERTING and
     * COMPLETED, and streamStatus with STREAM_BUFFERING and STREAM_PLAYING; the two FAILED codes
     * are not read by any method here.
     */
    public static final int STATUS_ERROR = -1;
    public static final int STATUS_DEFAULT = 0;
    public static final int STATUS_FAILED_NO_AUTOMATIC_RETRY = 1;
    public static final int STATUS_FAILED_WILL_AUTO_RETRY = 2;
    public static final int STATUS_COMPLETED = 3;
    public static final int STATUS_STREAM_BUFFERING = 4;
    public static final int STATUS_STREAM_PLAYING = 5;
    public static final int STATUS_PREPARING = 6;
    public static final int STATUS_DOWNLOADING = 7;
    public static final int STATUS_QUEUED = 8;
    public static final int STATUS_CONVERTING = 9;

    public String title;
    public String channelTitle;
    public String thumbnailURL;
    public String youtubeURL;
    public String videoId;
    /**
     * Stays null until it is set, and PlayerService uses it as the network source whenever no
     * local file is found.
     */
    public String resolvedDownloadLink = null;
    public int retries = 0;
    public int downloadProgress = 0;
    public int convertProgress = 0;
    public int downloadStatus = STATUS_DEFAULT;
    public int streamStatus = STATUS_DEFAULT;
    public String status = null;
    public boolean isDownloadedBefore;
    /**
     * In milliseconds; -1 means unknown, which getDuration reports as null.
     */
    public int duration = -1;
    /**
     * A random value from 0 up to, but not including, Integer.MAX_VALUE; it is serialized with the
     * object, so the copy in an intent keeps the same id.
     */
    public int id = (int)(Math.random()*Integer.MAX_VALUE);
    public File file;

    public Track(String title, String channelTitle, String thumbnailURL, String youtubeURL, String videoId,
                 boolean isDownloadedBefore)
    {
        this.title = title;
        this.channelTitle = channelTitle;
        this.thumbnailURL = thumbnailURL;
        this.youtubeURL = youtubeURL;
        this.videoId = videoId;
        this.isDownloadedBefore = isDownloadedBefore;

        // Sets the status text only when the item was downloaded before; otherwise status stays
        // null.
        if(this.isDownloadedBefore)
        {
            status = "Already Downloaded.";
        }
    }

    /**
     * Items of an hour (3,600,000 ms) or longer get hours: 185,000 ms gives "03:05" and 3,725,000
     * ms gives "01:02:05". Zero formats as "00:00", and for other values below zero the pattern is
     * chosen by absolute size.
     */
    public String getDuration()
    {
        if(duration == -1)
        {
            return null;
        }
        else
        if(duration <= 0)
        {
            if(Math.abs(duration) >= 1000*60*60)
            {
                return utc(new SimpleDateFormat("HH':'mm':'ss", Locale.US)).format(new Date(duration));
            }
            else
            {
                return utc(new SimpleDateFormat("mm':'ss", Locale.US)).format(new Date(duration));
            }
        }
        else
        {
            if(duration >= 1000*60*60)
            {
                return utc(new SimpleDateFormat("HH':'mm':'ss", Locale.US)).format(new Date(duration));
            }
            else
            {
                return utc(new SimpleDateFormat("mm':'ss", Locale.US)).format(new Date(duration));
            }
        }
    }

    /**
     * A duration is a span of time, not a clock time, so it is formatted in UTC whatever the
     * device's time zone.
     */
    private static SimpleDateFormat utc(SimpleDateFormat format)
    {
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * Prefers the file field when it exists, then the path stored for videoId; any exception from
     * the lookup is printed and ends in null, and null is also returned when neither file exists.
     */
    public File getFile(Context context)
    {
        try
        {
            if(file != null && file.exists())
            {
                return file;
            }

            String path = DatabaseHelper.getInstance(context).getPath(videoId);
            File dfile = new File(path);
            if(dfile.exists())
            {
                return dfile;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    public boolean isGettingStreamReady()
    {
        return (streamStatus == STATUS_STREAM_BUFFERING);
    }

    public boolean isGettingDownloadReady()
    {
        return (downloadStatus == STATUS_PREPARING);
    }

    public boolean isDownloading()
    {
        return (downloadStatus == STATUS_DOWNLOADING);
    }

    public boolean isConverting()
    {
        return (downloadStatus == STATUS_CONVERTING);
    }

    public boolean isQueued()
    {
        return (downloadStatus == STATUS_QUEUED);
    }

    public boolean isError()
    {
        return (downloadStatus == STATUS_ERROR);
    }

    public boolean isCompleted()
    {
        return (downloadStatus == STATUS_COMPLETED);
    }

    public boolean isPlaying()
    {
        return (streamStatus == STATUS_STREAM_PLAYING);
    }

    /**
     * Returns the flag given to the constructor, which PlayerService checks before looking up a
     * stored path.
     */
    public boolean isDownloadedBefore()
    {
        return isDownloadedBefore;
    }
}
