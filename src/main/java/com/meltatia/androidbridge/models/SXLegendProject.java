/*
 * Extends the base project into a legend template: an effect index and a color name from a fixed
 * palette, plus helpers that keep a single video part holding the media and its legend text. The
 * setup methods read the current text, replace the part list with one new part of the requested
 * media type, and then write the text back, so the legend survives a change of media. Parceling
 * appends color and effect after the base fields, and copy() uses that same Parcel round trip to
 * produce a separate duplicate.
 */
package com.meltatia.androidbridge.models;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class SXLegendProject extends SXProject {

    /**
     * This is the bound used by randomizeEffect, which draws from nextInt(MAX_EFFECTS - 1), so
     * random effects fall in 0 to 20.
     */
    public static final int MAX_EFFECTS = 22;

    /**
     * Helper for legend project. It contains data to change text color.
     */
    public static class LegendColor {

        public String name;
        public int fontColor;
        public int bgColor;

        public LegendColor(String name, int fontColor, int bgColor) {
            this.name = name;
            this.fontColor = fontColor;
            this.bgColor = bgColor;
        }

        public String toString() {
            return name;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            LegendColor that = (LegendColor) o;

            if (name != null ? !name.equals(that.name) : that.name != null) return false;

            return true;
        }

    }

    /**
     * Colors are packed ARGB ints written as signed values. Entries match by name only, and
     * "white" appears twice with identical values.
     */
    public static final LegendColor[] COLORS = {
            new LegendColor("messenger", -14342875,   Color.WHITE),
            new LegendColor("darkgray",  Color.WHITE, -14606047),
            new LegendColor("offwhite",  -52307,      -1382190),
            new LegendColor("mustard",   Color.BLACK, -532897),
            new LegendColor("purple",    -532897,     -9167139),
            new LegendColor("pink",      Color.BLACK, -52307),
            new LegendColor("bluesky",   Color.WHITE, -15682567),
            new LegendColor("white",     Color.BLACK, Color.WHITE),
            new LegendColor("redpeach",  Color.WHITE, -376243),
            new LegendColor("gray",      -532897,     -13421773),
            new LegendColor("sand",      -14800835,   -2506848),
            new LegendColor("green",     Color.BLACK, -16325221),
            new LegendColor("orange",    Color.WHITE, -38841),
            new LegendColor("blue",      Color.WHITE, -16760864),
            new LegendColor("red",       Color.WHITE, -1561534),
            new LegendColor("lightgray", -856345,     -11120297),
            new LegendColor("beige",     -13952495,   -660801),
            new LegendColor("seagreen",  -660801,     -16134474),
            new LegendColor("white",     Color.BLACK, Color.WHITE),
            new LegendColor("midgray",   Color.WHITE, -13421773),
    };

    public int effect = 0;
    /**
     * Holds a palette name, not a LegendColor, so it stays a plain string in JSON and Parcels. A
     * name that is missing from COLORS is not rejected here.
     */
    public String color = "darkgray";

    @SuppressWarnings("unused")
    public SXLegendProject() {
        super();
        // Only the no-argument constructor sets app_name. The Parcel constructor gets it from
        // super(in).
        app_name = "legend";
    }

    @SuppressWarnings("unchecked")
    public SXLegendProject copy() {
        // writeValue records the class name and the data, setDataPosition(0) rewinds so readValue
        // starts at the beginning, and recycle runs only after the copy is built. Parts and lists
        // are rebuilt from the Parcel, so editing the copy leaves the original untouched.
        Parcel p = Parcel.obtain();
        p.writeValue(this);
        p.setDataPosition(0);
        SXLegendProject project = (SXLegendProject) p.readValue(SXLegendProject.class.getClassLoader());
        p.recycle();
        return project;
    }

    public void randomizeEffect() {
        // A fresh Random is created on each call, and nextInt(21) yields 0 through 20.
        effect = new Random().nextInt(MAX_EFFECTS - 1);
    }

    public void randomizeColor() {
        // Each index is equally likely, so "white", which appears twice in COLORS, is drawn twice
        // as often as any other name.
        color = COLORS[new Random().nextInt(COLORS.length)].name;
    }

    public void setupLegendForVideo(String media_path) {
        // The text is read before the part list is replaced, because setVideoPartNode discards the
        // old part and its addons. Writing it back stores it as a TextAddon on the new part, or
        // clears it if the text was null.
        String text = getLegendText();
        setVideoPartNode(SXProject.MEDIA_TYPE_VIDEO, media_path);
        setLegendText(text);
    }

    public void setupLegendForImage(String media_path) {
        String text = getLegendText();
        setVideoPartNode(SXProject.MEDIA_TYPE_IMAGE, media_path);
        setLegendText(text);
    }

    /**
     * A Text part gets a null url, so getMediaFilePath returns null afterwards.
     */
    public void setupLegendForText() {
        setVideoPartNode(SXProject.MEDIA_TYPE_TEXT, null);
    }

    /**
     * Assigns a new one-element list instead of editing the old one, so any earlier reference to
     * the previous list or part stays unchanged.
     */
    private void setVideoPartNode(@SXProject.MediaType String media_type, String media_path) {
        ProjectContent.VideoPart part = new ProjectContent.VideoPart();
        part.type = media_type;
        part.url = media_path;
        List<ProjectContent.VideoPart> parts = new ArrayList<>();
        parts.add(part);
        getProjectContent().videoParts = parts;
    }

    public String getMediaFilePath() {
        ProjectContent content = getProjectContent();
        if (content.videoParts.size() == 0) {
            return null;
        }
        return content.videoParts.get(0).url;
    }

    public void setLegendText(String text) {
        ProjectContent content = getProjectContent();
        // With no parts yet, a Text part is created first so that get(0) has a target. The local
        // content still sees it because the list is replaced on the same ProjectContent object.
        if (content.videoParts.size() == 0) {
            setupLegendForText();
        }
        content.videoParts.get(0).setText(text);
    }

    public String getLegendText() {
        ProjectContent content = getProjectContent();
        if (getProjectContent().videoParts.size() == 0) {
            return null;
        }
        return content.videoParts.get(0).getText();
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base fields are written first and subclass fields after, and the private constructor
        // reads them in that order.
        super.writeToParcel(dest, flags);
        dest.writeString(this.color);
        dest.writeInt(this.effect);
    }

    private SXLegendProject(Parcel in) {
        super(in);
        this.color = in.readString();
        this.effect = in.readInt();
    }

    public static final Parcelable.Creator<SXLegendProject> CREATOR = new LegendProjectCreator();

    static final class LegendProjectCreator implements Parcelable.Creator<SXLegendProject> {
        @Override
        public SXLegendProject createFromParcel(Parcel source) {
            return new SXLegendProject(source);
        }

        @Override
        public SXLegendProject[] newArray(int size) {
            return new SXLegendProject[size];
        }
    }
}
