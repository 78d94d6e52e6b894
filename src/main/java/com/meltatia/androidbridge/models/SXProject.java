/*
 * Models the project the engine renders: one ProjectContent with ordered video and audio parts and
 * their text addons, plus an app name, a language and a random seed. The same classes feed two
 * encodings. One is Gson JSON, where SerializedName maps the lists to "video", "audio" and "text".
 * The other is Android Parcels, where each class writes its fields in a fixed order that its
 * Parcel constructor reads back identically. Callers reach the content through getProjectContent
 * and edit it with the ProjectContent and VideoPart helpers, which store a part's text either in
 * its own text field or in an addon, depending on the part's media type.
 */
package com.meltatia.androidbridge.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

@SuppressWarnings("unused")
public class SXProject implements Parcelable {

    /**
     * VideoPart.type is compared against these values with case-sensitive equals, so "video"
     * matches none of them.
     */
    public static final String MEDIA_TYPE_VIDEO = "Video";
    public static final String MEDIA_TYPE_IMAGE = "Image";
    public static final String MEDIA_TYPE_TEXT  = "Text";

    /**
     * Source-only marker for strings that should hold a MEDIA_TYPE value; nothing checks it at
     * runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface MediaType {
    }

    /**
     * The base no-argument constructor leaves this null, and SXLegendProject sets it to "legend".
     */
    public String app_name;
    /**
     * Kept as a one-element array that every accessor reads at index 0, and Gson writes it as a
     * JSON array named content.
     */
    private ProjectContent[] content = new ProjectContent[]{new ProjectContent()};
    /**
     * The language code of the device's default locale at construction time, such as "en".
     */
    public String language = Locale.getDefault().getLanguage();
    /**
     * A new random int is drawn per construction, while parceling and copy() carry the existing
     * value over.
     */
    public int seed = new Random().nextInt();


    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    /**
     * Returns the live object, so edits through it change this project directly. The array is
     * assumed to hold at least one element.
     */
    public ProjectContent getProjectContent() {
        return content[0];
    }

    /**
     * Returns true if any audio part or any video part has a volume above zero. Audio parts start
     * at 100 and video parts at 0, so one added audio track makes this true, while fresh video
     * parts alone give false until setAssetsVolume raises them.
     */
    public boolean hasAudio() {
        ProjectContent project_content = getProjectContent();

        for (int i = 0; i < project_content.audioParts.size(); i++) {
            if (project_content.audioParts.get(i).volume > 0) {
                return true;
            }
        }

        for (int i = 0; i < project_content.videoParts.size(); i++) {
            if (project_content.videoParts.get(i).volume > 0) {
                return true;
            }
        }

        return false;
    }

    public SXProject() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The array is written with flags 0 and read back with ProjectContent.CREATOR before seed,
        // language and app_name. Subclasses append their own fields after these four.
        dest.writeTypedArray(this.content, 0);
        dest.writeInt(this.seed);
        dest.writeString(this.language);
        dest.writeString(this.app_name);
    }

    protected SXProject(Parcel in) {
        // createTypedArray sizes the array from the written length. The field initializers have
        // already run by this point, so their defaults, including a new seed, are simply
        // overwritten.
        this.content = in.createTypedArray(ProjectContent.CREATOR);
        this.seed = in.readInt();
        this.language = in.readString();
        this.app_name = in.readString();
    }

    public static final Parcelable.Creator<SXProject> CREATOR = new SXProjectCreator();

    static final class SXProjectCreator implements Parcelable.Creator<SXProject> {
        @Override
        public SXProject createFromParcel(Parcel source) {
            return new SXProject(source);
        }

        @Override
        public SXProject[] newArray(int size) {
            return new SXProject[size];
        }
    }


    /**
     * The part lists start empty, and neither the default nor the Parcel constructor leaves them
     * null.
     */
    public static class ProjectContent implements Parcelable {


        @SuppressWarnings({"serial", "WeakerAccess"})
        public static class AudioPart implements Parcelable {


            public AudioPart() {
            }

            // The parameters land on differently named fields: media_path goes to url, track_name
            // to name and track_length to len.
            public AudioPart(String unique_id, String media_path, String metas_path, String track_name, float track_length) {
                this.unique_id = unique_id;
                this.url = media_path;
                this.metas_path = metas_path;
                this.name = track_name;
                this.len = track_length;
            }

            public String unique_id;
            public String url;
            public String metas_path;
            public float volume = 100.0f;
            public float skip   = 0f;
            public String type  = "AudioAddon";
            public String name;
            public float len;

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                // Eight fields, three of them floats, written in the exact order the private
                // Parcel constructor reads them.
                dest.writeString(this.unique_id);
                dest.writeString(this.url);
                dest.writeString(this.metas_path);
                dest.writeFloat(this.volume);
                dest.writeFloat(this.skip);
                dest.writeString(this.type);
                dest.writeString(this.name);
                dest.writeFloat(this.len);
            }

            private AudioPart(Parcel in) {
                this.unique_id = in.readString();
                this.url = in.readString();
                this.metas_path = in.readString();
                this.volume = in.readFloat();
                this.skip = in.readFloat();
                this.type = in.readString();
                this.name = in.readString();
                this.len = in.readFloat();
            }

            public static final Parcelable.Creator<AudioPart> CREATOR = new AudioPartCreator();

            static final class AudioPartCreator implements Parcelable.Creator<AudioPart> {
                @Override
                public AudioPart createFromParcel(Parcel source) {
                    return new AudioPart(source);
                }

                @Override
                public AudioPart[] newArray(int size) {
                    return new AudioPart[size];
                }
            }
        }

        @SuppressWarnings("serial")
        public static class VideoPart implements Parcelable {

            /**
             * Holds the text addons of an image or video part, under the JSON name "text".
             */
            public static class Addons implements Parcelable {


                public static class TextAddon implements Parcelable {
                    public String text;
                    public String type = "TextAddon";

                    /**
                     * type keeps its default "TextAddon", so only the text differs between
                     * instances.
                     */
                    public TextAddon(String text) {
                        this.text = text;
                    }

                    @Override
                    public int describeContents() {
                        return 0;
                    }

                    @Override
                    public void writeToParcel(Parcel dest, int flags) {
                        dest.writeString(this.text);
                        dest.writeString(this.type);
                    }

                    private TextAddon(Parcel in) {
                        this.text = in.readString();
                        this.type = in.readString();
                    }

                    public static final Parcelable.Creator<TextAddon> CREATOR = new TextAddonCreator();

                    static final class TextAddonCreator implements Parcelable.Creator<TextAddon> {
                        @Override
                        public TextAddon createFromParcel(Parcel source) {
                            return new TextAddon(source);
                        }

                        @Override
                        public TextAddon[] newArray(int size) {
                            return new TextAddon[size];
                        }
                    }
                }

                @SerializedName("text") public ArrayList<TextAddon> textAddons = new ArrayList<>();

                /**
                 * An Addons built this way starts with exactly one TextAddon, the entry getText
                 * reads at index 0.
                 */
                public Addons(String text) {
                    textAddons.add(new TextAddon(text));
                }

                @Override
                public int describeContents() {
                    return 0;
                }

                @Override
                public void writeToParcel(Parcel dest, int flags) {
                    dest.writeTypedList(textAddons);
                }

                private Addons(Parcel in) {
                    // readTypedList fills the list the field initializer already created, so
                    // textAddons is never null after parceling.
                    in.readTypedList(textAddons, TextAddon.CREATOR);
                }

                public static final Parcelable.Creator<Addons> CREATOR = new AddonsCreator();

                static final class AddonsCreator implements Parcelable.Creator<Addons> {
                    @Override
                    public Addons createFromParcel(Parcel source) {
                        return new Addons(source);
                    }

                    @Override
                    public Addons[] newArray(int size) {
                        return new Addons[size];
                    }
                }
            }

            public String uid;
            public String url;
            public String text;
            /**
             * duration and skip are boxed Doubles defaulting to -1.0. writeToParcel unboxes them,
             * so they must be non-null when parceled.
             */
            public Double duration    = -1.0;
            public Double skip        = -1.0;
            public boolean spotlight   = false;
            public boolean trim_lock   = false;
            public float volume        = 0;
            public Addons addons;
            public String type;
            /**
             * Two coordinates, both -1.0 until set.
             */
            public double[] poi = new double[]{-1.0, -1.0};

            public VideoPart() {
            }

            /**
             * type is assigned before setText because setText chooses where to store the text by
             * type. A null text_media leaves both text and addons unset.
             */
            public VideoPart(String media_path, String text_media, @MediaType String type) {
                this.url = media_path;
                this.type = type;
                if (text_media != null) {
                    setText(text_media);
                }
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(this.uid);
                dest.writeString(this.url);
                dest.writeString(this.text);
                dest.writeDouble(this.duration);
                dest.writeDouble(this.skip);
                dest.writeByte((byte) (this.spotlight ? 1 : 0));
                dest.writeFloat(this.volume);
                // writeParcelable accepts a null addons, and the reader then returns null, so
                // parts without text come back with addons still null.
                dest.writeParcelable(this.addons, flags);
                dest.writeString(this.type);
                dest.writeDoubleArray(this.poi);
                // trim_lock is written last, after poi, and read last as well. This write order,
                // not the declaration order, is what the constructor must follow.
                dest.writeByte((byte) (this.trim_lock ? 1 : 0));
            }

            protected VideoPart(Parcel in) {
                this.uid = in.readString();
                this.url = in.readString();
                this.text = in.readString();
                this.duration = in.readDouble();
                this.skip = in.readDouble();
                this.spotlight = in.readByte() != 0;
                this.volume = in.readFloat();
                this.addons = in.readParcelable(Addons.class.getClassLoader());
                this.type = in.readString();
                this.poi = in.createDoubleArray();
                this.trim_lock = in.readByte() != 0;
            }

            public static final Parcelable.Creator<VideoPart> CREATOR = new VideoPartCreator();

            static final class VideoPartCreator implements Parcelable.Creator<VideoPart> {
                @Override
                public VideoPart createFromParcel(Parcel source) {
                    return new VideoPart(source);
                }

                @Override
                public VideoPart[] newArray(int size) {
                    return new VideoPart[size];
                }
            }

            /**
             * Null or empty text clears both stores. Image and video parts keep the text in a new
             * one-entry Addons with text set to null, and Text parts keep it in text with addons
             * set to null. Non-empty text on any other type changes nothing, and a null type
             * throws from the is-checks.
             */
            public void setText(String text) {
                if (text == null || text.isEmpty()) {
                    clearText();
                } else if (isImage() || isVideo()) {
                    addons = new Addons(text);
                    this.text = null;
                } else if (isText()) {
                    this.text = text;
                    this.addons = null;
                }
            }

            /**
             * Image or video parts return their first TextAddon and Text parts return text.
             * Anything else, including an image part with no addons, gives null.
             */
            public String getText() {
                if ((isImage() || isVideo()) && addons != null) {
                    if (!addons.textAddons.isEmpty()) {
                        return addons.textAddons.get(0).text;
                    } else {
                        return null;
                    }
                } else if (isText()) {
                    return text;
                }
                return null;
            }

            public void clearText() {
                addons = null;
                text = null;
            }

            /**
             * type must be set before these checks run; the no-argument constructor leaves it
             * null.
             */
            public boolean isVideo() {
                return type.equals(MEDIA_TYPE_VIDEO);
            }

            public boolean isImage() {
                return type.equals(MEDIA_TYPE_IMAGE);
            }

            public boolean isText() {
                return type.equals(MEDIA_TYPE_TEXT);
            }
        }

        @SuppressWarnings("WeakerAccess")
        @SerializedName("video") public List<VideoPart> videoParts = new ArrayList<>();
        @SuppressWarnings("WeakerAccess")
        @SerializedName("audio") public List<AudioPart> audioParts = new ArrayList<>();

        public ProjectContent() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeTypedList(this.videoParts);
            dest.writeTypedList(this.audioParts);
        }

        private ProjectContent(Parcel in) {
            in.readTypedList(this.videoParts, VideoPart.CREATOR);
            in.readTypedList(this.audioParts, AudioPart.CREATOR);
        }

        public static final Parcelable.Creator<ProjectContent> CREATOR = new ProjectContentCreator();

        static final class ProjectContentCreator implements Parcelable.Creator<ProjectContent> {
            @Override
            public ProjectContent createFromParcel(Parcel source) {
                return new ProjectContent(source);
            }

            @Override
            public ProjectContent[] newArray(int size) {
                return new ProjectContent[size];
            }
        }

        /**
         * An index from 0 to size inserts at that position, and any other index appends. With
         * three parts, index 3, -1 or 7 all append, while 0 puts the new part first.
         */
        public void addVideoPart(int index, String media_path, @MediaType String media_type, String media_text) {
            VideoPart video_part = new VideoPart(media_path, media_text, media_type);
            if (index > -1 && index <= this.videoParts.size()) {
                this.videoParts.add(index, video_part);
            } else {
                this.videoParts.add(video_part);
            }
        }

        /**
         * Only video parts change, and audio volumes stay as they were, which matters for
         * hasAudio.
         */
        public void setAssetsVolume(float volume) {
            int nb = videoParts.size();
            for (int i = 0; i < nb; i++) {
                videoParts.get(i).volume = volume;
            }
        }

        /**
         * Does an exact string match on url and skips parts whose url is null, so a null path
         * never matches.
         */
        public boolean containsPath(String path) {
            int nb = videoParts.size();
            for (int i = 0; i < nb; i++) {
                VideoPart part = videoParts.get(i);
                if (part.url != null && part.url.equals(path)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * New tracks take volume 100 and skip 0 from the AudioPart field defaults.
         */
        public void addAudioPart(String unique_id, String media_path, String metas_path, String track_name, float track_length) {
            audioParts.add(new AudioPart(unique_id, media_path, metas_path, track_name, track_length));
        }
    }

}
