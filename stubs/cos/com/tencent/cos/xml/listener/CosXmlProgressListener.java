// Replacement for the COS Android SDK (stubs/cos, see README): the service is a folder on this machine.
package com.tencent.cos.xml.listener;

public interface CosXmlProgressListener {
    void onProgress(long complete, long target);
}
