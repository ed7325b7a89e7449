// Replacement for the COS Android SDK (stubs/cos, see README): the service is a folder on this machine.
package com.tencent.cos.xml.transfer;

import com.tencent.cos.xml.CosXmlService;
import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.listener.CosXmlProgressListener;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.model.CosXmlRequest;
import com.tencent.cos.xml.model.CosXmlResult;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CompletableFuture;

/** Copies between a local file and the object; starts at once, listeners set later still hear the end. */
public abstract class COSXMLTask {
    private final CosXmlRequest request;
    private final CompletableFuture<CosXmlResult> future;
    private volatile long bytes;

    COSXMLTask(final CosXmlService service, final String bucket, final String cosPath, final boolean upload, final File local) {
        request = new CosXmlRequest(bucket, cosPath);
        future = CosXmlService.async(() -> {
            File object = service.objectFile(bucket, cosPath);
            File from = upload ? local : object;
            File to = upload ? object : local;
            if (!from.isFile()) {
                if (upload) {
                    throw new CosXmlClientException("local file not found: " + local);
                }
                throw CosXmlService.noSuchKey(cosPath);
            }
            to.getAbsoluteFile().getParentFile().mkdirs();
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            bytes = from.length();
            return new CosXmlResult();
        });
    }

    public void setCosXmlResultListener(CosXmlResultListener listener) {
        CosXmlService.report(future, request, listener);
    }

    public void setCosXmlProgressListener(final CosXmlProgressListener listener) {
        // Progress comes once, after the copy, as the full size; the real SDK reports it
        // repeatedly while bytes move.
        future.thenRun(() -> listener.onProgress(bytes, bytes));
    }

    public void setTransferStateListener(final TransferStateListener listener) {
        // Only the end state reaches the listener; the real task also reports in-progress states.
        future.whenComplete((result, error) -> listener.onStateChanged(error == null ? TransferState.COMPLETED : TransferState.FAILED));
    }
}
