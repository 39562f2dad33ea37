/*
 * A bean filled field by field through setters, so every field is null or false until it is set.
 * Only the name, version, description and icon can be read back. The icon is decoded into a Bitmap
 * once, when set, and the stream is not kept.
 */
package rs.core.ui.models;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

/** One extension of the core. */
public class ExtensionModel {
    private String name;
    private String version;
    private String description;
    private Bitmap icon;
    private boolean hasHelp;
    private boolean hasSettings;
    private boolean system;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Bitmap getIcon() {
        return icon;
    }

    /** Reads the image out of the stream at once; the caller closes it. */
    public void setIcon(InputStream in) {
        // BitmapFactory.decodeStream returns null when it can't decode the data as an image, so
        // getIcon may return null even after setIcon.
        this.icon = BitmapFactory.decodeStream(in);
    }

    public void setHasHelp(boolean hasHelp) {
        this.hasHelp = hasHelp;
    }

    public void setHasSettings(boolean hasSettings) {
        this.hasSettings = hasSettings;
    }

    public void setSystem(boolean system) {
        this.system = system;
    }
}
