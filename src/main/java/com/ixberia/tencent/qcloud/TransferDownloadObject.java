/*
 * Downloads one COS object to a local file and reports the outcome to Unity through
 * NativeCallGetData; failure text also goes to the log callback. initService stores the model,
 * builds an HTTPS service whose credential provider reads that model, and starts the transfer at
 * once. The transfer manager runs the task in the background, and the listeners fire later. On
 * success or failure the shared CosSDK progress dialog is hidden if one is held.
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
import com.tencent.cos.xml.transfer.COSXMLDownloadTask;
import com.tencent.cos.xml.transfer.TransferConfig;
import com.tencent.cos.xml.transfer.TransferManager;
import com.tencent.cos.xml.transfer.TransferState;
import com.tencent.cos.xml.transfer.TransferStateListener;
import com.tencent.qcloud.core.auth.BasicLifecycleCredentialProvider;
import com.tencent.qcloud.core.auth.QCloudLifecycleCredentials;
import com.tencent.qcloud.core.auth.SessionQCloudCredentials;
import com.tencent.qcloud.core.common.QCloudClientException;

public class TransferDownloadObject {
    /**
     * Read by this object's ServerCredentialProvider, so parallel transfers keep their own credentials.
     */
    private CosModel model;
    private Context context;
    private CosXmlService cosXmlService;
    public void initService(Context context,CosModel data) {
        this.model = data;
        this.context = context;
        // HTTPS is always on; only the region changes from model to model.
        CosXmlServiceConfig serviceConfig = new CosXmlServiceConfig.Builder()
                .setRegion(model.getRegion())
                .isHttps(true)
                .builder();
        cosXmlService = new CosXmlService(this.context, serviceConfig, new ServerCredentialProvider());
        transferDownloadObject();
    }
    public class ServerCredentialProvider extends BasicLifecycleCredentialProvider {
        @Override
        protected QCloudLifecycleCredentials fetchNewCredentials() throws QCloudClientException {
            // Rebuilt from the stored model each time the provider asks, so every refresh returns
            // the same token and time window. The constructor takes the start time before the
            // expire time.
            String secretId = model.getSecretid();
            String secretKey = model.getSecretkey();
            String token = model.getToken();
            long expireTime = model.getExpire_time();
            long startTime = model.getStart_time();
            return new SessionQCloudCredentials(secretId, secretKey, token, startTime, expireTime);
        }
    }
    /**
     * 下载文件
     */
    private void transferDownloadObject() {
        // Each download gets a default transfer config and a new manager tied to this object's
        // service.
        TransferConfig transferConfig = new TransferConfig.Builder().build();
        TransferManager transferManager = new TransferManager(cosXmlService, transferConfig);

        String bucket = model.getBucket();      //存储桶，格式：BucketName-APPID
        String cosPath = model.getCosPath(); //对象在存储桶中的位置标识符，即称对象键
        String savePathDir = model.getSavePathDir();
        String savedFileName = model.getSavedFileName();
        // Passes the application context instead of the stored context. The file is written under
        // savePathDir with the name savedFileName, both taken from the model unchanged.
        COSXMLDownloadTask downloadTask = transferManager.download(context.getApplicationContext(), bucket, cosPath, savePathDir, savedFileName);

        downloadTask.setCosXmlProgressListener(new CosXmlProgressListener() {
            @Override
            public void onProgress(long complete, long target) {
                // Only the bytes completed so far are logged; target, the total, is unused.
                Log.i("==onProgress", "onProgress: " + complete);
            }
        });
        downloadTask.setCosXmlResultListener(new CosXmlResultListener() {
            @Override
            public void onSuccess(CosXmlRequest request, CosXmlResult result) {
                // hideProgressDialog does nothing when no dialog is held, so this call is fine
                // even if none was shown.
                CosSDK.hideProgressDialog();
                CosSDK.CallUnity("NativeCallGetData","true");
            }

            @Override
            public void onFail(CosXmlRequest request, CosXmlClientException clientException, CosXmlServiceException serviceException) {
                // Starting from an empty string lets += turn a null message into the text "null"
                // instead of throwing.
                String errorMessage = "";
                if (clientException != null) {
                    clientException.printStackTrace();
                    errorMessage += clientException.getMessage();
                } else {
                    serviceException.printStackTrace();
                    errorMessage += serviceException.getMessage();
                }
                CosSDK.hideProgressDialog();
                // Unity receives the false flag on the adapter object and the message on the log
                // object as two separate reflective sends.
                CosSDK.CallUnity("NativeCallGetData","false");
                CosSDK.CallUnityLog("AdLog", errorMessage);
            }
        });
        // Registered with an empty body. Completion is handled only through the result listener.
        downloadTask.setTransferStateListener(new TransferStateListener() {
            @Override
            public void onStateChanged(TransferState state) {
            }
        });
    }
}
