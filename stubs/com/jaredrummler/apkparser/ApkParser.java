// Stand-in for com.jaredrummler apk-parser (not served by any registry): a small replacement that
// hands the work on to the served library net.dongliu:apk-parser.
package com.jaredrummler.apkparser;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.util.Xml;

import com.jaredrummler.apkparser.exception.ParserException;
import com.jaredrummler.apkparser.model.AndroidComponent;
import com.jaredrummler.apkparser.model.AndroidManifest;
import com.jaredrummler.apkparser.model.CertificateMeta;
import com.jaredrummler.apkparser.model.IntentFilter;

import net.dongliu.apk.parser.ApkFile;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class ApkParser implements Closeable {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private final File apkFile;
    /** Opened on first use and kept until close, so its parsed manifest and certificates are read once. */
    private ApkFile apk;

    private ApkParser(File apkFile) {
        this.apkFile = apkFile;
    }

    /** Never throws; a package without an APK path gives a parser whose methods fail. */
    public static ApkParser create(PackageInfo packageInfo) {
        return create(packageInfo == null ? null : packageInfo.applicationInfo);
    }

    /** Never throws; uses publicSourceDir, else sourceDir. */
    public static ApkParser create(ApplicationInfo applicationInfo) {
        String path = null;
        if (applicationInfo != null) {
            path = applicationInfo.publicSourceDir != null ? applicationInfo.publicSourceDir : applicationInfo.sourceDir;
        }
        return new ApkParser(path == null ? null : new File(path));
    }

    private ApkFile open() throws IOException {
        if (apkFile == null) {
            throw new FileNotFoundException("No APK file for this package");
        }
        if (apk == null) {
            apk = new ApkFile(apkFile);
        }
        return apk;
    }

    @Override
    public void close() throws IOException {
        if (apk != null) {
            apk.close();
            apk = null;
        }
    }

    public String getManifestXml() throws IOException {
        return open().getManifestXml();
    }

    /** 0 not signed, 1 incorrect, 2 signed. */
    public int verifyApk() throws IOException {
        try {
            return open().verifyApk().ordinal();
        } catch (net.dongliu.apk.parser.exception.ParserException e) {
            throw new ParserException("Could not verify " + apkFile, e);
        }
    }

    /** The first certificate of the APK. */
    public CertificateMeta getCertificateMeta() throws IOException, javax.security.cert.CertificateException {
        List<net.dongliu.apk.parser.bean.CertificateMeta> metas;
        try {
            metas = open().getCertificateMetaList();
        } catch (java.security.cert.CertificateException | net.dongliu.apk.parser.exception.ParserException e) {
            // dongliu throws its own ParserException when the APK has no certificate at all.
            javax.security.cert.CertificateException wrapped = new javax.security.cert.CertificateException(e.getMessage());
            wrapped.initCause(e);
            throw wrapped;
        }
        if (metas == null || metas.isEmpty()) {
            throw new javax.security.cert.CertificateException("No certificate found in " + apkFile);
        }
        net.dongliu.apk.parser.bean.CertificateMeta first = metas.get(0);
        // Only the algorithm and validity dates are copied; dongliu's certificate also carries its
        // OID, MD5 digests and raw data, which are dropped here.
        return new CertificateMeta(first.getSignAlgorithm(), first.getStartDate(), first.getEndDate());
    }

    /** Activities and their intent filter actions, read from the manifest text. */
    public AndroidManifest getAndroidManifest() {
        try {
            String xml = getManifestXml();
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));

            // Only activities are collected, whereas the apk-parser library's AndroidManifest also
            // lists services, receivers and providers.
            List<AndroidComponent> activities = new ArrayList<>();
            String activityName = null;
            List<IntentFilter> filters = null;
            List<String> actions = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                String tag = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    if ("activity".equals(tag)) {
                        activityName = parser.getAttributeValue(ANDROID_NS, "name");
                        filters = new ArrayList<>();
                    } else if ("intent-filter".equals(tag) && filters != null) {
                        actions = new ArrayList<>();
                    } else if ("action".equals(tag) && actions != null) {
                        actions.add(parser.getAttributeValue(ANDROID_NS, "name"));
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("activity".equals(tag) && filters != null) {
                        activities.add(new AndroidComponent(activityName, filters));
                        activityName = null;
                        filters = null;
                    } else if ("intent-filter".equals(tag) && actions != null) {
                        filters.add(new IntentFilter(actions));
                        actions = null;
                    }
                }
            }
            return new AndroidManifest(activities);
        } catch (IOException | XmlPullParserException | net.dongliu.apk.parser.exception.ParserException e) {
            // dongliu's own ParserException is its error for a damaged binary manifest.
            throw new ParserException("Could not parse the manifest of " + apkFile, e);
        }
    }
}
