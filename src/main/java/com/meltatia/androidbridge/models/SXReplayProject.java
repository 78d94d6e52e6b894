/*
 * Describes a replay project on top of SXProject: it adds variation indices, a trim mode, a pace,
 * a style and a branding flag. Its helpers add image, video and title parts and an audio track to
 * the project content. Each helper only forwards to getProjectContent(), so ordering and storage
 * rules come from that content object. The class is Parcelable, writing the base fields first and
 * its own fields after them.
 */
package com.meltatia.androidbridge.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

public class SXReplayProject extends SXProject {

    public int filter_variation = 0;
    public int graphic_variation = 0;
    public int text_variation = 0;
    public String trim_mode = "";

    /**
     * Used only at compile time (source retention) to tag pace strings; the intended values are
     * the PACE_ constants below.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Pace {}
    public static final String PACE_SUPERSLOW = "superslow";
    public static final String PACE_SLOW = "slow";
    public static final String PACE_NORMAL = "normal";
    public static final String PACE_FAST = "fast";
    public static final String PACE_SUPERFAST = "superfast";
    /**
     * Defaults to PACE_NORMAL; nothing at runtime restricts the field to the constants.
     */
    public String pace = PACE_NORMAL;

    /**
     * Gson reads and writes this field under the JSON key theme, not style.
     */
    @SerializedName("theme") public String style = "";
    public boolean branding = false;

    public SXReplayProject () {
        // Every replay project identifies itself through app_name as replay.
        this.app_name = "replay";
    }

    public void addImageAsset(String path, String aspectMode) {
        // Position -1 is passed through to addVideoPart, which decides where that index places the
        // part; the same holds for every add and insert pair here.
        insertImageAsset(-1, path, aspectMode);
    }
    public void insertImageAsset(int position, String path, String aspectMode) {
        getProjectContent().addVideoPart(position, path, MEDIA_TYPE_IMAGE, aspectMode);
    }

    public void addVideoAsset(String path, String aspectMode) {
        insertVideoAsset(-1, path, aspectMode);
    }
    public void insertVideoAsset(int position, String path, String aspectMode) {
        getProjectContent().addVideoPart(position, path, MEDIA_TYPE_VIDEO, aspectMode);
    }

    public void setAssetsVolume(float volume) {
        getProjectContent().setAssetsVolume(volume);
    }

    // Titles
    public void addTitle(String title) {
        // Titles are text parts with no file path; the title text travels in the argument that the
        // asset helpers use for the aspect mode.
        getProjectContent().addVideoPart(-1, null, MEDIA_TYPE_TEXT, title);
    }

    public void insertTitlePart(int position, String title) {
        getProjectContent().addVideoPart(position, null, MEDIA_TYPE_TEXT, title);
    }

    public boolean containAsset(String path) {
        return getProjectContent().containsPath(path);
    }

    public void clearAssets() {
        getProjectContent().videoParts.clear();
    }

    // Audio
    public void addAudioAsset(String path, String cueStart, String cueEnd, String cueMode, float volume) {
        getProjectContent().addAudioPart(path, cueStart, cueEnd, cueMode, volume);
    }

    public SXProject.ProjectContent.AudioPart getAudioAsset() {
        final List<SXProject.ProjectContent.AudioPart> audioParts = getProjectContent().audioParts;
        // Only the first audio part is exposed; with no audio parts the result is null.
        return audioParts.isEmpty() ? null : audioParts.get(0);
    }

    public void clearAudio() {
        getProjectContent().audioParts.clear();
    }

    // Parcelable building

    private SXReplayProject(Parcel in) {
        // super(in) must run first, and the reads below must follow the exact order and types of
        // writeToParcel, since a Parcel is read in sequence; a new field must go in the same place
        // in both.
        super(in);
        filter_variation = in.readInt();
        graphic_variation = in.readInt();
        text_variation = in.readInt();
        trim_mode = in.readString();
        pace = in.readString();
        style = in.readString();
        // branding is stored as one byte, 1 for true and 0 for false.
        branding = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(filter_variation);
        dest.writeInt(graphic_variation);
        dest.writeInt(text_variation);
        dest.writeString(trim_mode);
        dest.writeString(pace);
        dest.writeString(style);
        dest.writeByte((byte) (branding ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<SXReplayProject> CREATOR = new ParcelCreator();

    static final class ParcelCreator implements Parcelable.Creator<SXReplayProject> {

        @Override
        public SXReplayProject createFromParcel(Parcel source) {
            return new SXReplayProject(source);
        }

        @Override
        public SXReplayProject[] newArray(int size) {
            return new SXReplayProject[size];
        }
    }
}
