/*
 * Bundles a project of type T with render parameters and a device environment into one payload
 * that can travel either as Gson JSON or as an Android Parcel. toJson writes all three parts.
 * fromJson rebuilds them from JSON but then swaps in a fresh Environment, so the paths come from
 * the receiving device and not from the text. The Parcel form writes project, parameters and
 * environment in that order, and the Parcel constructor reads them back in the same order.
 */
package com.meltatia.androidbridge.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.meltatia.androidbridge.SXAndroidBridge;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Type;

public class SXDirectorInput<T extends SXProject> implements Parcelable {

    /**
     * These values are what Parameters.aspect_ratio is compared against. The constant names give
     * the ratio, and the string values are what JSON and Parcels carry.
     */
    public static final String ASPECT_RATIO_16_9   = "large";
    public static final String ASPECT_RATIO_191_1  = "horizontal";
    public static final String ASPECT_RATIO_1_1    = "square";
    public static final String ASPECT_RATIO_4_5    = "vertical";
    public static final String ASPECT_RATIO_9_16   = "stories";

    /**
     * Has source retention and no members, so it only marks intent on strings and leaves nothing
     * at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface AspectRatio {
    }


    public T project;
    /**
     * Field initializers run for every constructor, the Parcel one included, so a new Environment
     * is built there too before the parcelled value replaces it.
     */
    public Parameters parameters = new Parameters();
    public Environment environment = new Environment();


    public SXDirectorInput(T project) {
        this.project = project;
    }

    /**
     * Builds the project through the class's public no-argument constructor. Any failure, such as
     * a missing constructor or an exception thrown inside it, is rethrown wrapped in a
     * RuntimeException.
     */
    public SXDirectorInput(Class<T> clazz) {
        try {
            this.project = clazz.newInstance();
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    /**
     * The type argument should be the full generic type, for example a TypeToken for
     * SXDirectorInput of SXLegendProject, so that Gson builds the project as that subclass with
     * its own fields.
     */
    public static <E extends SXProject> SXDirectorInput<E> fromJson(String json, Type type) {
        Gson gson = new Gson();
        SXDirectorInput<E> input = gson.fromJson(json, type);
        // Whatever environment the JSON held is dropped. The constructor runs the bridge's
        // initialization check and then copies the local bridge paths.
        input.environment = new SXDirectorInput.Environment();
        return input;
    }




    @SuppressWarnings("unused")
    public static class Parameters implements Parcelable {

        /**
         * Width and height start at 1 and framerate at 30, and aspect_ratio is meant to hold one
         * of the five ASPECT_RATIO strings.
         */
        public int framerate     = 30;
        public int width         = 1;
        public int height        = 1;
        public String aspect_ratio   = ASPECT_RATIO_1_1;

        public Parameters() {
        }

        protected Parameters(Parcel in) {
            framerate = in.readInt();
            width = in.readInt();
            height = in.readInt();
            aspect_ratio = in.readString();
        }

        public static final Creator<Parameters> CREATOR = new ParametersCreator();

        /**
         * Maps aspect_ratio to a width-to-height pair. Any string that matches none of the four
         * named checks falls through to 1:1, so "horizontal" gives {1.91, 1} and an unknown
         * "panorama" gives {1, 1}.
         */
        public double[] getRatio() {
            if (isStories()) {
                return new double[]{9, 16};
            } else if (isHorizontal()) {
                return new double[]{1.91, 1};
            } else if (isVertical()) {
                return new double[]{4, 5};
            } else if (isLarge()) {
                return new double[]{16, 9};
            } else { // default is ASPECT_RATIO_1_1
                return new double[]{1, 1};
            }
        }

        /**
         * Each check is an exact, case-sensitive equals called on aspect_ratio, so aspect_ratio
         * must not be null.
         */
        public boolean isLarge() {
            return aspect_ratio.equals(ASPECT_RATIO_16_9);
        }

        public boolean isStories() {
            return aspect_ratio.equals(ASPECT_RATIO_9_16);
        }

        public boolean isVertical() {
            return aspect_ratio.equals(ASPECT_RATIO_4_5);
        }

        public boolean isHorizontal() {
            return aspect_ratio.equals(ASPECT_RATIO_191_1);
        }

        public boolean isSquare() {
            return aspect_ratio.equals(ASPECT_RATIO_1_1);
        }


        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The fields must be written in the same order the Parcel constructor reads them,
            // because Parcel data carries no field names.
            dest.writeInt(this.framerate);
            dest.writeInt(this.width);
            dest.writeInt(this.height);
            dest.writeString(this.aspect_ratio);
        }


        static final class ParametersCreator implements Parcelable.Creator<Parameters> {
            @Override
            public Parameters createFromParcel(Parcel source) {
                return new Parameters(source);
            }

            @Override
            public Parameters[] newArray(int size) {
                return new Parameters[size];
            }
        }

    }

    @SuppressWarnings("unused")
    public static class Environment implements Parcelable {

        /**
         * Platform and device have fixed defaults, while the three paths come from static fields
         * of SXAndroidBridge.
         */
        String platform = "android";
        String cache_path;
        String fonts_dir;
        String bundle_path;
        String device = "high_end";
        boolean debug = false;


        public Environment() {
            SXAndroidBridge.checkInitialization();
            // The paths are read once, at construction, so an Environment keeps the bridge values
            // that held when it was created.
            bundle_path = SXAndroidBridge.BUNDLE_PATH;
            cache_path = SXAndroidBridge.LIB_CACHE_PATH;
            fonts_dir = SXAndroidBridge.FONT_PATH;
        }

        public static final Creator<Environment> CREATOR = new EnvironmentCreator();
        protected Environment(Parcel in) {
            platform = in.readString();
            cache_path = in.readString();
            fonts_dir = in.readString();
            bundle_path = in.readString();
            device = in.readString();
            debug = in.readByte() != 0;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(platform);
            dest.writeString(cache_path);
            dest.writeString(fonts_dir);
            dest.writeString(bundle_path);
            dest.writeString(device);
            // Debug is stored as one byte, 1 or 0, and the reader treats any nonzero byte as true.
            dest.writeByte((byte) (debug ? 1 : 0));
        }

        static final class EnvironmentCreator implements Parcelable.Creator<Environment> {
            @Override
            public Environment createFromParcel(Parcel source) {
                return new Environment(source);
            }

            @Override
            public Environment[] newArray(int size) {
                return new Environment[size];
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeParcelable records each object's class name ahead of its data, which lets the
        // reader rebuild a subclass such as SXLegendProject and not a plain SXProject.
        dest.writeParcelable(this.project, flags);
        dest.writeParcelable(this.parameters, flags);
        dest.writeParcelable(this.environment, flags);
    }

    protected SXDirectorInput(Parcel in) {
        // The class loader only locates the class whose name was written, so the project's runtime
        // type is whatever the writer stored, and the unchecked assignment to T relies on that.
        this.project = in.readParcelable(SXProject.class.getClassLoader());
        this.parameters = in.readParcelable(Parameters.class.getClassLoader());
        this.environment = in.readParcelable(Environment.class.getClassLoader());
    }

    public static final Parcelable.Creator<SXDirectorInput> CREATOR = new SXDirectorInputCreator();

    static final class SXDirectorInputCreator implements Parcelable.Creator<SXDirectorInput> {
        @Override
        public SXDirectorInput createFromParcel(Parcel source) {
            return new SXDirectorInput(source);
        }

        @Override
        public SXDirectorInput[] newArray(int size) {
            return new SXDirectorInput[size];
        }
    }
}
