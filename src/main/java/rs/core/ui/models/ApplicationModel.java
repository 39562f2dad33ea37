/*
 * Carries one repository entry as HTTPRepository builds it from the JSON list, together with flags
 * for its state on the device. setIntVersion and setImgPreview let a caller overwrite values that
 * came from the repository.
 */
package rs.core.ui.models;

import java.util.List;

/** One app of the repository. imgPreview is the icon's URL, or the installed app's Drawable. */
public class ApplicationModel {
    private String appName;
    private String packageName;
    private int intVersion;
    /**
     * In bytes, as read from the repository's size field.
     */
    private long size;
    private Object imgPreview;
    /**
     * The download URLs, kept as the same list that was given to the constructor.
     */
    private List<String> linkList;
    private boolean installed;
    private boolean update;
    private boolean installing;

    /**
     * The state flags are not parameters, so a new model always starts not installed, without an
     * update and not installing.
     */
    public ApplicationModel(String appName, String packageName, int intVersion, long size, Object imgPreview, List<String> linkList) {
        this.appName = appName;
        this.packageName = packageName;
        this.intVersion = intVersion;
        this.size = size;
        this.imgPreview = imgPreview;
        this.linkList = linkList;
    }

    public String getAppName() {
        return appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getIntVersion() {
        return intVersion;
    }

    public void setIntVersion(int intVersion) {
        this.intVersion = intVersion;
    }

    public long getSize() {
        return size;
    }

    public Object getImgPreview() {
        return imgPreview;
    }

    public void setImgPreview(Object imgPreview) {
        this.imgPreview = imgPreview;
    }

    public List<String> getLinkList() {
        return linkList;
    }

    public boolean isInstalled() {
        return installed;
    }

    public void setInstalled(boolean installed) {
        this.installed = installed;
    }

    public boolean isUpdate() {
        return update;
    }

    public void setUpdate(boolean update) {
        this.update = update;
    }

    public boolean isInstalling() {
        return installing;
    }
}
