// Replacement for the COS Android SDK (stubs/cos, see README): the service is a folder on this machine.
// Objects live at <cos.root>/<region>/<bucket>/<cosPath>; cos.root defaults to <java.io.tmpdir>/cos.
package com.tencent.cos.xml;

import android.content.Context;

import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.model.CosXmlRequest;
import com.tencent.cos.xml.model.CosXmlResult;
import com.tencent.cos.xml.model.object.HeadObjectRequest;
import com.tencent.qcloud.core.auth.BasicLifecycleCredentialProvider;
import com.tencent.qcloud.core.common.QCloudClientException;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

public class CosXmlService {
    private final CosXmlServiceConfig config;
    private final BasicLifecycleCredentialProvider credentialProvider;

    public CosXmlService(Context context, CosXmlServiceConfig config, BasicLifecycleCredentialProvider credentialProvider) {
        this.config = config;
        this.credentialProvider = credentialProvider;
    }

    public interface Work {
        CosXmlResult run() throws CosXmlClientException, CosXmlServiceException, IOException;
    }

    /** Signs in with the caller's credentials, as every request does, and gives the object's file. */
    public File objectFile(String bucket, String cosPath) throws CosXmlClientException, CosXmlServiceException {
        try {
            // Credentials are checked here, on the device, before each request; with the real
            // service, COS rejects a badly signed or expired request on its own side.
            if (!credentialProvider.getCredentials().isValid()) {
                throw new CosXmlServiceException(403, "AccessDenied", "credentials are empty or out of their time");
            }
        } catch (QCloudClientException e) {
            throw new CosXmlClientException(e.getMessage());
        }
        String root = System.getProperty("cos.root", new File(System.getProperty("java.io.tmpdir"), "cos").getPath());
        return new File(root, config.region + "/" + bucket + "/" + cosPath);
    }

    public static CosXmlServiceException noSuchKey(String cosPath) {
        return new CosXmlServiceException(404, "NoSuchKey", "The specified key does not exist: " + cosPath);
    }

    /** Runs the work off the caller's thread, as the service is reached over the network. */
    public static CompletableFuture<CosXmlResult> async(final Work work) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return work.run();
            } catch (IOException e) {
                throw new CompletionException(new CosXmlClientException(e.toString()));
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        });
    }

    /** Hands the outcome to the listener once both are there. */
    public static void report(CompletableFuture<CosXmlResult> future, final CosXmlRequest request, final CosXmlResultListener listener) {
        future.whenComplete((result, error) -> {
            if (error == null) {
                listener.onSuccess(request, result);
                return;
            }
            Throwable cause = error.getCause();
            listener.onFail(request, cause instanceof CosXmlClientException ? (CosXmlClientException) cause : null,
                    cause instanceof CosXmlServiceException ? (CosXmlServiceException) cause : null);
        });
    }

    public void headObjectAsync(final HeadObjectRequest request, CosXmlResultListener listener) {
        report(async(() -> {
            // An existing object gives an empty result here, whereas the real head request returns
            // the object's metadata.
            if (!objectFile(request.bucket, request.cosPath).isFile()) {
                throw noSuchKey(request.cosPath);
            }
            return new CosXmlResult();
        }), request, listener);
    }
}
