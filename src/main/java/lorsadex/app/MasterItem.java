/*
 * Turns a server record for one mastered track into display fields and a tree of nested objects,
 * and can write edited values back to JSON. The JSON constructor passes the "master" sub-object to
 * Master, which builds Info, PreviewLinks, Equalizer and Metadata from its own sub-objects. The
 * constructor then works out a readable size and a status label from "post_status". Master.toJson
 * copies the public fields of Info, Metadata and Equalizer back into the JSONObjects they were
 * read from and returns the master's own object, so edits reach the JSON only through that call.
 * compareTo orders items newest first by timestamp.
 */
package lorsadex.app;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class MasterItem implements Comparable{
    public String name;
    public String date;
    public String format;
    public String masteredUrl;
    public String size;
    public String statusText;
    public String errorText;
    public String masterJsonString;
    public Master master;
    public JSONObject masterJson;
    public JSONObject filesJson;
    public JSONObject json;
    public boolean editable;
    public String postStatus;
    public String subtitle;
    public int timestamp;
    public String link;

    /**
     * Builds an item from values that are already formatted; fields this constructor does not
     * assign, such as master, json, masterJson, filesJson, link and timestamp, keep their defaults
     * of null or 0.
     */
    public MasterItem(String name, String date, String format, String masteredUrl, String size, String label, String statusText, String postStatus, String subtitle, boolean editable, String errorText, String masterJsonString) {
        this.name = name;
        this.date = date;
        this.format = format;
        this.masteredUrl = masteredUrl;
        this.size = size;
        this.statusText = statusText;
        this.postStatus = postStatus;
        this.editable = editable;
        this.errorText = errorText;
        this.masterJsonString = masterJsonString;
        this.subtitle = subtitle;
    }

    /**
     * Needs "master" with "files", plus "editable", "date", "post_status", "timestamp" and "size";
     * a missing key throws JSONException before the item is complete. masterJson and master.json
     * are the same JSONObject instance, so toJson changes show in masterJson, while
     * masterJsonString is a snapshot taken here.
     */
    public MasterItem(Context context, JSONObject data) throws JSONException {
        this.json = data;
        this.masterJson = this.json.getJSONObject("master");
        this.filesJson = this.masterJson.getJSONObject("files");
        this.master = new MasterItem.Master(context, this.json.getJSONObject("master"));
        this.format = this.master.format;
        this.masterJsonString = this.masterJson.toString();
        // Stays empty unless the status switch reaches the "private"/"mastered" branch.
        this.masteredUrl = "";

        this.editable = data.getBoolean("editable");

        this.name = this.master.name;
        this.date = data.getString("date");
        this.postStatus = data.getString("post_status");

        this.timestamp = data.getInt("timestamp");

        double byteCount = data.getDouble("size");
        String[] units = {"bytes", "KB", "MB", "GB", "TB", "PB", "EB", "ZB", "YB"};

        int count = 0;
        // Each pass divides by 1024 and moves one unit up, stopping once the value is below 1024;
        // e.g. 1536000 bytes becomes 1500, then 1.4648 at count 2, giving "1.46 MB".
        while (count <  9 && !(byteCount < 1024)) {
            byteCount = byteCount / 1024;
            count++;
        }

        // String.format uses the default locale, so the decimal separator may be a comma.
        this.size = String.format("%.2f", byteCount) + " " + units[count];
        this.statusText = "";
        this.errorText = "";

        // Any status not listed leaves statusText, errorText and masteredUrl as empty strings.
        switch (this.postStatus) {
            case "pending":
                this.statusText = context.getResources().getString(R.string.title_activity_preview);
                break;
            case "publish":
                // A published master also carries its public link; it then continues as below.
                this.link = data.getString("link");
            case "private":
            case "mastered":
                this.statusText = context.getResources().getString(R.string.download);
                // For all three statuses that reach here, a "files" object without "mastered"
                // throws JSONException.
                this.masteredUrl = this.filesJson.getString("mastered");
                break;
            case "mastering":
                this.statusText = context.getResources().getString(R.string.mastering_lowercase);
                break;
            case "error":
                this.statusText = context.getResources().getString(R.string.error);
                // An "error" record must carry an "error" message, or the constructor throws.
                this.errorText = data.getString("error");
                break;
            default:
                break;
        }
    }

    /**
     * The raw Comparable means the argument is cast, so comparing with anything but a MasterItem
     * throws ClassCastException.
     */
    @Override
    public int compareTo(Object o) {
        int comparetime=((MasterItem)o).timestamp;

        /* For descending order; an item with timestamp 0 sorts last, as the oldest */
        return comparetime - this.timestamp;
    }

    /**
     * Keeps the source JSONObject in json so that toJson can update it in place.
     */
    public static class Master {
        public String format;
        public String name;
        public int id;
        public Info info;
        public PreviewLinks previewLinks;
        public MasterItem.Equalizer equalizer;
        public Metadata metadata;
        public JSONObject json;

        public Master(Context context, JSONObject masterData) throws JSONException {
            this.json = masterData;
            this.format = this.json.getString("format");
            this.name = this.json.getString("name");
            this.id = this.json.getInt("ID");
            // "info", "preview" and "EQ" are required sub-objects; only "meta" is optional.
            this.info = new Info(masterData.getJSONObject("info"));
            this.previewLinks = new PreviewLinks(context, masterData.getJSONObject("preview"));
            this.equalizer = new MasterItem.Equalizer(masterData.getJSONObject("EQ"));

            if (masterData.has("meta")) {
                this.metadata = new Metadata(masterData.getJSONObject("meta"));
            } else {
                // Metadata(null) gives empty strings and a fresh empty JSONObject, so toJson adds
                // a "meta" key even when the server sent none.
                this.metadata = new Metadata(null);
            }
        }

        /**
         * Writes into this.json rather than a copy, so every call and every holder of that object
         * see the changes, and each key written is overwritten with the current field value.
         */
        public JSONObject toJson() throws JSONException {
            JSONObject data = this.json;

            // INFO
            this.info.json.put("loudness", this.info.loudness);
            // When Info took its loudness from "rmsout", this adds a "loudness" key that the
            // server did not send.
            data.put("info", this.info.json);

            // META
            if (this.metadata != null) {
                this.metadata.json.put("song-name", this.metadata.songName);
                this.metadata.json.put("artist", this.metadata.artist);
                this.metadata.json.put("album", this.metadata.album);
                this.metadata.json.put("album_artist", this.metadata.albumArtist);
                this.metadata.json.put("composer", this.metadata.composer);
                this.metadata.json.put("art", this.metadata.art);
                data.put("meta", this.metadata.json);
            }

            // EQUALIZER
            this.equalizer.json.put("hi", this.equalizer.highBand);
            this.equalizer.json.put("low", this.equalizer.lowBand);
            this.equalizer.json.put("mid", this.equalizer.midBand);
            data.put("EQ", this.equalizer.json);

            // MISC
            data.put("format", this.format);
            data.put("name", this.name);

            return data;
        }
    }

    public static class Info {
        public String filename;
        public float rmsOut;
        public double loudness;
        public JSONObject json;

        public Info(JSONObject info) throws JSONException {
            // These keys must be present, and the ones passed to Float.parseFloat must hold
            // numeric text; a missing key throws JSONException and non-numeric text throws
            // NumberFormatException.
            info.getString("user_dir");
            this.filename = info.getString("filename");
            Float.parseFloat(info.getString("factor"));
            Float.parseFloat(info.getString("threshold"));
            this.rmsOut = Float.parseFloat(info.getString("rmsout"));
            Float.parseFloat(info.getString("compensation"));
            // Without a "loudness" key the rmsout value is used instead; getDouble also accepts
            // the numeric string that rmsout holds.
            if (info.has("loudness")) {
                this.loudness = info.getDouble("loudness");
            } else {
                this.loudness  = info.getDouble("rmsout");
            }

            this.json = info;
        }
    }

    public static class Equalizer {
        public double highBand;
        public double lowBand;
        public double midBand;
        public JSONObject json;

        /**
         * All three bands are required; a missing one throws JSONException.
         */
        public Equalizer(JSONObject json) throws JSONException {
            this.json = json;
            this.highBand = json.getDouble("hi");
            this.lowBand = json.getDouble("low");
            this.midBand = json.getDouble("mid");
        }
    }

    public static class Metadata {
        public String songName;
        public String artist;
        public String album;
        public String albumArtist;
        public String composer;
        public String art;
        public JSONObject json;

        /**
         * Each tag starts as "" and is replaced only by keys that are present, so absent tags read
         * as empty strings rather than null.
         */
        public Metadata(JSONObject json) throws JSONException {
            this.songName = "";
            this.artist = "";
            this.album = "";
            this.albumArtist = "";
            this.composer = "";
            this.art = "";

            this.json = json;

            if (json != null) {
                if (json.has("song-name")) {
                    this.songName = json.getString("song-name");
                }

                if (json.has("artist")) {
                    this.artist = json.getString("artist");
                }

                if (json.has("album")) {
                    this.album = json.getString("album");
                }

                if (json.has("album_artist")) {
                    this.albumArtist = json.getString("album_artist");
                }

                if (json.has("composer")) {
                    this.composer = json.getString("composer");
                }

                if (json.has("art")) {
                    this.art = json.getString("art");
                }
            } else {
                this.json = new JSONObject();
            }
        }
    }

    public static class PreviewLinks {
        public String mastered;
        public String original;
        public Context context;

        /**
         * Both values are relative paths; the getters put the app_url string resource in front of
         * them.
         */
        public PreviewLinks(Context context, JSONObject previewLinks) throws JSONException {
            this.mastered = previewLinks.getString("mastered");
            this.original = previewLinks.getString("original");
            this.context = context;
        }

        public String getMasteredUrl() {
            return this.context.getResources().getString(R.string.app_url) + this.mastered;
        }

        public String getOriginalUrl() {
            return this.context.getResources().getString(R.string.app_url) + this.original;
        }
    }
}
