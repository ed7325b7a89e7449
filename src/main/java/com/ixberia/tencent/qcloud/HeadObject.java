/*
 * Checks whether one object exists in a COS bucket and reports the answer to Unity as the string
 * true or false through NativeCallHeadData. initService must run first. It stores the model and
 * context, builds an HTTPS service for the model's region with a credential provider that reads
 * the same model, and then starts the asynchronous head request at once.
 */
package com.ixberia.tencent.qcloud;

import android.content.Context;
import android.util.Log;

import com.tencent.cos.xml.CosXmlService;
import com.tencent.cos.xml.CosXmlServiceConfig;
import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.model.CosXmlRequest;
import com.tencent.cos.xml.model.CosXmlResult;
import com.tencent.cos.xml.model.object.HeadObjectRequest;
import com.tencent.qcloud.core.auth.BasicLifecycleCredentialProvider;
import com.tencent.qcloud.core.auth.QCloudLifecycleCredentials;
import com.tencent.qcloud.core.auth.SessionQCloudCredentials;
import com.tencent.qcloud.core.common.QCloudClientException;

public class HeadObject {
    /**
     * Read by this object's ServerCredentialProvider, so each check signs with its own model.
     */
    private CosModel model;
    private Context context;
    private CosXmlService cosXmlService;
    public void initService(Context context,CosModel data) {
        this.model = data;
        this.context = context;
        // The region comes straight from the model, so an empty region left by a failed parse
        // reaches the builder unchanged.
        CosXmlServiceConfig serviceConfig = new CosXmlServiceConfig.Builder()
                .setRegion(model.getRegion())
                .isHttps(true)
                .builder();
        cosXmlService = new CosXmlService(this.context, serviceConfig, new ServerCredentialProvider());

        headObject();
    }
    public class ServerCredentialProvider extends BasicLifecycleCredentialProvider {
        @Override
        protected QCloudLifecycleCredentials fetchNewCredentials() throws QCloudClientException {
            // Called by the lifecycle provider when it needs credentials. The model's int times
            // are widened to long and passed with start before expire.
            String secretId = model.getSecretid();
            String secretKey = model.getSecretkey();
            String token = model.getToken();
            long expireTime = model.getExpire_time();
            long startTime = model.getStart_time();
            return new SessionQCloudCredentials(secretId, secretKey, token, startTime, expireTime);
        }
    }
    /*
     * 判断对象是否存在
     */
    private void headObject() {
        String bucket = model.getBucket();//存储桶，格式：BucketName-APPID
        String cosPath = model.getCosPath(); //对象在存储桶中的位置
        HeadObjectRequest headObjectRequest = new HeadObjectRequest(bucket, cosPath);
        cosXmlService.headObjectAsync(headObjectRequest, new CosXmlResultListener() {
            @Override
            public void onSuccess(CosXmlRequest request, CosXmlResult result) {
                Log.i("==onSuccess", "headObject");
                CosSDK.CallUnity("NativeCallHeadData","true");
            }

            @Override
            public void onFail(CosXmlRequest request, CosXmlClientException clientException, CosXmlServiceException serviceException) {
                // The client exception is checked first, and otherwise the service exception is
                // printed. Either way Unity receives false, so a missing object and a network
                // error produce the same answer.
                if (clientException != null) {
                    clientException.printStackTrace();
                } else {
                    serviceException.printStackTrace();
                }
                Log.i("==onFail", "headObject");
                CosSDK.CallUnity("NativeCallHeadData","false");
            }
        });
    }


}
