/*
 * Carries a Parcelable copy of one download task's progress and outcome between components.
 * updateFrom fills it from a live DownloadTask, either at construction or again later, and
 * writeToParcel with the Parcel constructor moves it across process or intent boundaries. The two
 * must keep the same field order.
 */
package download;

import android.os.Parcel;
import android.os.Parcelable;

import apollo.download.DownloadTask;

/**
 * A snapshot of one download task that DownloadTask broadcasts with every event
 * ("extra_download_task_wrapper") and that DownloadCallback listeners receive.
 */
public class DownloadTaskWrapper implements Parcelable {
    /**
     * Copied from task.downloadId by updateFrom.
     */
    public long taskId;
    /**
     * updateFrom never touches this or failMsg, so they keep whatever the task last set across
     * refreshes; a fresh wrapper starts at 0 and null.
     */
    public int httpCode;
    public int status;
    public String failMsg;
    public String fileName;
    public String url;
    public String extraTag;
    public long totalBytes;
    public long currentBytes;
    public long lastModified;

    public DownloadTaskWrapper(DownloadTask task) {
        updateFrom(task);
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them (long, int, int, four
     * strings, three longs); any reordering on one side without the other scrambles every later
     * field.
     */
    public DownloadTaskWrapper(Parcel in) {
        taskId = in.readLong();
        httpCode = in.readInt();
        status = in.readInt();
        failMsg = in.readString();
        fileName = in.readString();
        url = in.readString();
        extraTag = in.readString();
        totalBytes = in.readLong();
        currentBytes = in.readLong();
        lastModified = in.readLong();
    }

    /**
     * Copies the task's id, state, path, URL, remark, sizes and time; httpCode and failMsg are
     * set by the task as responses and errors come in.
     */
    public void updateFrom(DownloadTask task) {
        // Only these eight fields are refreshed, so calling this again on an existing wrapper
        // updates progress in place without clearing an earlier httpCode or failMsg.
        taskId = task.downloadId;
        status = task.status;
        fileName = task.filePath;
        url = task.uri;
        extraTag = task.remark;
        totalBytes = task.totalBytes;
        currentBytes = task.currentBytes;
        lastModified = task.lastModified;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(taskId);
        dest.writeInt(httpCode);
        dest.writeInt(status);
        dest.writeString(failMsg);
        dest.writeString(fileName);
        dest.writeString(url);
        dest.writeString(extraTag);
        dest.writeLong(totalBytes);
        dest.writeLong(currentBytes);
        dest.writeLong(lastModified);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * Parcelable unmarshalling looks this field up by the exact name CREATOR, so it must stay
     * public, static and named as it is.
     */
    public static final Creator<DownloadTaskWrapper> CREATOR = new Creator<DownloadTaskWrapper>() {
        @Override
        public DownloadTaskWrapper createFromParcel(Parcel in) {
            return new DownloadTaskWrapper(in);
        }

        @Override
        public DownloadTaskWrapper[] newArray(int size) {
            return new DownloadTaskWrapper[size];
        }
    };
}
