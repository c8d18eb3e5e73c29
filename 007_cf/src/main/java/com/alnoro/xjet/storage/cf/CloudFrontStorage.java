package com.alnoro.xjet.storage.cf;

import com.alnoro.xjet.storage.Storage;
import com.amazonaws.services.cloudfront.CloudFrontUrlSigner;
import com.amazonaws.util.SdkHttpUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.PrivateKey;
import java.security.Security;
import java.util.Date;

import org.apache.commons.compress.utils.IOUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class CloudFrontStorage implements Storage {

    private String dirstributionDomainName;
    private String keyPairId;
    private PrivateKey privateKey;
    private String storageName;

    static {
        // Registered JVM-wide at class load; Security.addProvider leaves things unchanged if a
        // provider with the same name is already installed.
        Security.addProvider(new BouncyCastleProvider());
    }

    public CloudFrontStorage(String dirstributionDomainName, String storageName, String keyPairId, PrivateKey privateKey) {
        this.dirstributionDomainName = dirstributionDomainName;
        this.keyPairId = keyPairId;
        this.privateKey = privateKey;
        this.storageName = storageName;
    }

    @Override
    public void storeFile(String fileName, InputStream inputStream) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void readFile(String name, OutputStream os)
            throws IOException {
        // Copies the whole response body into os, which stays owned by the caller and is not
        // closed here.
        InputStream stream = getFileInputStream(name);
        IOUtils.copy(stream, os);
        stream.close();
    }

    @Override
    public void copyFile(String src, String dest) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public InputStream getFileInputStream(String name) throws IOException {
        // A new signed URL is built on each call, so the 30-day expiry counts from this call.
        return getURL(name).openStream();
    }

    @Override
    public OutputStream getFileOutputStream(String name) throws IOException {
        throw new UnsupportedOperationException();
    }

    public String getSeparator() {
        return "/";
    }

    @Override
    public boolean fileExists(String name) throws IOException {
        URL url = getURL(name);
        InputStream is = null;
        try {
            is = url.openStream();
            is.close();
            return true;
        } catch (IOException e) {
            LogManager.getLogger(CloudFrontStorage.class.getSimpleName()).log(Level.DEBUG, "Error opening URL stream,", e);
        }
        return false;
    }

    protected URL getURL(String name) throws IOException {
        // signed URLs stay valid for 30 days
        Date dateLessThan = new Date();
        // 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms, which is larger than the int maximum, so
        // the long literals are needed.
        dateLessThan.setTime(dateLessThan.getTime() + 30L * 24L * 60L * 60L * 1000L);
        // urlEncode with the path flag keeps "/" unescaped, so a name like "a/b.txt" stays as two
        // path segments.
        String signedUrl = CloudFrontUrlSigner
                .getSignedURLWithCannedPolicy("https://" + dirstributionDomainName + "/" + SdkHttpUtils.urlEncode(formatStr(this.storageName), true) + "/" + SdkHttpUtils.urlEncode(name, true),
                        keyPairId, privateKey, dateLessThan);
        return new URL(signedUrl);
    }

    private static String formatStr(String str) {
        // Lowercases the name and drops spaces and plus signs, so "My Store+X" becomes "mystorex".
        return str.toLowerCase().replaceAll("[ \\+]", "");
    }
}
