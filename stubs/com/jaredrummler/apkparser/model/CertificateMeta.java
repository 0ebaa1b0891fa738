// Stand-in for com.jaredrummler apk-parser (not served by any registry): details of one signing
// certificate.
package com.jaredrummler.apkparser.model;

import java.util.Date;

public class CertificateMeta {

    public final String signAlgorithm;
    public final Date startDate;
    public final Date endDate;

    public CertificateMeta(String signAlgorithm, Date startDate, Date endDate) {
        this.signAlgorithm = signAlgorithm;
        this.startDate = startDate;
        this.endDate = endDate;
    }
}
