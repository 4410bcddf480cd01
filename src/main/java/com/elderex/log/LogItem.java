package com.elderex.log;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One log: the JSON content to POST and the URL to POST it to. LogsVault stores it as the JSON
 * text of toString(), in a file named by its id.
 */
public class LogItem implements Parcelable {
    private String id;
    private String content;
    private String url;
    private List<String> tags = new ArrayList<>();

    public LogItem(String content, String url) {
        this.content = content;
        this.url = url;
    }

    protected LogItem(Parcel in) {
        id = in.readString();
        content = in.readString();
        url = in.readString();
        in.readStringList(tags);
    }

    public static final Creator<LogItem> CREATOR = new Creator<LogItem>() {
        @Override
        public LogItem createFromParcel(Parcel in) {
            return new LogItem(in);
        }

        @Override
        public LogItem[] newArray(int size) {
            return new LogItem[size];
        }
    };

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public String getUrl() {
        return url;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(content);
        dest.writeString(url);
        dest.writeStringList(tags);
    }

    /**
     * The form LogsVault writes to a log's file and reads back: all four keys are always there.
     */
    @Override
    public String toString() {
        try {
            return new JSONObject()
                    .put("id", id == null ? JSONObject.NULL : id)
                    .put("content", content)
                    .put("url", url)
                    .put("tags", new JSONArray(tags))
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
