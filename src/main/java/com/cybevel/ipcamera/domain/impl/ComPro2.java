/*
 * Same control as ComPro, but streams and snapshots both come from the fixed snapshot.jpg URL.
 */
package com.cybevel.ipcamera.domain.impl;

import java.text.MessageFormat;

public class ComPro2 extends ComPro {
    @Override
    public String getStreamUrl() {
        return MessageFormat.format("http://{0}:{1}/snapshot.jpg", config.host, config.port);
    }
}
