/*
 * Reuses FosCam with EasyN's product token and name, and changes only the stream URL so that it
 * carries credentials, resolution, rate and a random token.
 */
package com.cybevel.ipcamera.domain.impl;

import java.text.MessageFormat;
import java.util.UUID;

public class EasyNF1 extends FosCam {
    @Override
    public String getCameraProductToken() {
        return "com.cybevel.ipcamera.product.easyn";
    }

    @Override
    public String getCameraProductDesc() {
        return "EasyN";
    }

    @Override
    public String getStreamUrl() {
        // Resolution takes the size string and rate takes the quality string. The random UUID in
        // rnd makes each URL different.
        return MessageFormat.format("http://{0}:{1}/videostream.cgi?user={2}&pwd={3}&Resolution={4}&rate={5}&rnd={6}",
                getHost(), getPort(), config.getEncUser(),
                config.getEncPassword(), getCameraSizeStr(), getCameraQualityStr(), UUID.randomUUID().toString());
    }
}
