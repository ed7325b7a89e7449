/*
 * Uploads one local file to a COS object key and reports the outcome to Unity through
 * NativeCallPutData; failure text also goes to the log callback. initService stores the model and
 * context, builds an HTTPS service for the model's region with a credential provider that reads
 * that model, and starts the upload at once. Results arrive later on the task's listeners. Both
 * outcomes hide the shared CosSDK progress dialog if one is held.
 */
package com.ixberia.tencent.qcloud;

import android.content.Context;
import android.util.Log;

import com.tencent.cos.xml.CosXmlService;
import com.tencent.cos.xml.CosXmlServiceConfig;
import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.listener.CosXmlProgressListener;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.model.CosXmlRequest;
import com.tencent.cos.xml.model.CosXmlResult;
import com.tencent.cos.xml.transfer.COSXMLUploadTask;
import com.tencent.cos.xml.transfer.TransferConfig;
import com.tencent.cos.xml.transfer.TransferManager;
import com.tencent.cos.xml.transfer.TransferState;
import com.tencent.cos.xml.transfer.TransferStateListener;
import com.tencent.qcloud.core.auth.BasicLifecycleCredentialProvider;
import com.tencent.qcloud.core.auth.QCloudLifecycleCredentials;
import com.tencent.qcloud.core.auth.SessionQCloudCredentials;
import com.tencent.qcloud.core.common.QCloudClientException;

import java.io.File;

public class TransferUploadObject {
    /**
     * Read by this object's ServerCredentialProvider, so each upload signs with its own model.
     */
    private CosModel model;
    private Context context;
    private CosXmlService cosXmlService;

    public void initService(Context context, CosModel data) {
        this.model = data;
        this.context = context;
        CosXmlServiceConfig serviceConfig = new CosXmlServiceConfig.Builder()
                .setRegion(model.getRegion())
                .isHttps(true)
                .builder();
        // The inner provider reads this.model, so the model is assigned before the service is
        // built and the upload starts.
        cosXmlService = new CosXmlService(this.context, serviceConfig, new ServerCredentialProvider());
        transferUploadFile();
    }
    public class ServerCredentialProvider extends BasicLifecycleCredentialProvider {
        @Override
        protected QCloudLifecycleCredentials fetchNewCredentials() throws QCloudClientException {
            // Values are read fresh from the model on each fetch. The int times widen to long, and
            // the constructor takes start before expire.
            String secretId = model.getSecretid();
            String secretKey = model.getSecretkey();
            String token = model.getToken();
            long expireTime = model.getExpire_time();
            long startTime = model.getStart_time();
            return new SessionQCloudCredentials(secretId, secretKey, token, startTime, expireTime);
        }
    }
    private void transferUploadFile() {
        TransferConfig transferConfig = new TransferConfig.Builder().build();
        // Each upload gets its own manager with default transfer settings.
        TransferManager transferManager = new TransferManager(cosXmlService, transferConfig);
        String bucket = model.getBucket();
        String cosPath = model.getCosPath();
        String updateFilePath = model.getUpdateFilePath();
        // new File throws NullPointerException when updateFilePath is null, for instance when
        // create stopped before reading that key. Otherwise toString returns the path as File
        // normalized it; for example, a/b//c.txt becomes a/b/c.txt on Unix.
        COSXMLUploadTask uploadTask = transferManager.upload(bucket, cosPath, new File(updateFilePath).toString(), null);
        uploadTask.setCosXmlProgressListener(new CosXmlProgressListener() {
            @Override
            public void onProgress(long complete, long target) {
                // Logs the bytes sent so far; target, the total size, is unused.
                Log.i("==onProgress", "onProgress: " + complete);
            }
        });
        uploadTask.setCosXmlResultListener(new CosXmlResultListener() {
            @Override
            public void onSuccess(CosXmlRequest request, CosXmlResult result) {
                Log.i("==onSuccess", "上传成功!");
                // hideProgressDialog does nothing when no dialog is held, so this call is fine
                // even if none was shown.
                CosSDK.hideProgressDialog();
                CosSDK.CallUnity("NativeCallPutData","true");
            }

            @Override
            public void onFail(CosXmlRequest request, CosXmlClientException clientException, CosXmlServiceException serviceException) {

                // Starting from an empty string lets += append a null message as the text "null"
                // instead of failing.
                String errorMessage = "";
                if (clientException != null) {
                    clientException.printStackTrace();
                    errorMessage += clientException.getMessage();
                } else {
                    serviceException.printStackTrace();
                    errorMessage += serviceException.getMessage();
                }
                Log.i("==onFail", "上传失败!");
                CosSDK.hideProgressDialog();
                // Unity receives the false flag first, then the collected message goes to the log
                // callback object under AdLog.
                CosSDK.CallUnity("NativeCallPutData","false");
                CosSDK.CallUnityLog("AdLog", errorMessage);
            }
        });
        // Registered with an empty body. Upload completion is observed only through the result
        // listener.
        uploadTask.setTransferStateListener(new TransferStateListener() {
            @Override
            public void onStateChanged(TransferState state) {}
        });
    }

}
