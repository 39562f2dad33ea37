/*
 * Opens the file at the ZipFile's path with apk-parser's ApkFile and keeps the package name from
 * its manifest. The ZipFile is used only for that path, and the ApkFile is closed before the
 * constructor returns.
 */
package rs.core.ui.updater.utils;

import net.dongliu.apk.parser.ApkFile;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

/** What the APK's binary AndroidManifest.xml says of it. */
public class APKInfo {
    public final String PACKAGE_NAME;

    public APKInfo(ZipFile apk) throws IOException {
        try (ApkFile file = new ApkFile(new File(apk.getName()))) {
            PACKAGE_NAME = file.getApkMeta().getPackageName();
        }
    }
}
