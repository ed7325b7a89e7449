/*
 * Holds the settings for one COS request, parsed from a JSON string: temporary credentials and
 * their validity window, the region and bucket, the object key, a local download target and a
 * local upload source. CosSDK builds one through create for each call and hands it to HeadObject,
 * TransferDownloadObject or TransferUploadObject. Their credential providers and requests read it
 * back through the getters. create never fills the error fields or the extra-string field, so they
 * keep their defaults unless something sets them.
 */
package com.ixberia.tencent.qcloud;

import org.json.JSONException;
import org.json.JSONObject;

public class CosModel {
    private String secretid;
    private String secretkey;
    private String token;
    /**
     * Region and bucket start as empty strings rather than null. A model whose parsing stopped
     * early therefore still passes a non-null region to the service config builder.
     */
    private String region = "";
    private String bucket = "";
    private String cosPath;
    /**
     * Both times are read with getInt. The transfer classes widen them to long and pass start
     * before expire to the session credentials.
     */
    private int expire_time;
    private int start_time;
    private String savePathDir;
    private String savedFileName;
    private String updateFilePath;
    private String otherStr;
    private String userID;
    private String err_msg;
    /**
     * Zero by default, and create leaves it unchanged.
     */
    private int err_code = 0;

    public String getSecretid() {
        return secretid;
    }

    public void setSecretid(String secretid) {
        this.secretid = secretid;
    }

    public String getSecretkey() {
        return secretkey;
    }

    public void setSecretkey(String secretkey) {
        this.secretkey = secretkey;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getBucket() {
        return bucket;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public String getCosPath() {
        return cosPath;
    }

    public void setCosPath(String cosPath) {
        this.cosPath = cosPath;
    }

    public int getExpire_time() {
        return expire_time;
    }

    public void setExpire_time(int expire_time) {
        this.expire_time = expire_time;
    }

    public int getStart_time() {
        return start_time;
    }

    public void setStart_time(int start_time) {
        this.start_time = start_time;
    }

    public String getSavePathDir() {
        return savePathDir;
    }

    public void setSavePathDir(String savePathDir) {
        this.savePathDir = savePathDir;
    }

    public String getSavedFileName() {
        return savedFileName;
    }

    public void setSavedFileName(String savedFileName) {
        this.savedFileName = savedFileName;
    }

    public String getUpdateFilePath() {
        return updateFilePath;
    }

    public void setUpdateFilePath(String updateFilePath) {
        this.updateFilePath = updateFilePath;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }


    public String getOtherStr() {
        return otherStr;
    }

    public void setOtherStr(String otherStr) {
        this.otherStr = otherStr;
    }

    public String getErr_msg() {
        return err_msg;
    }

    public void setErr_msg(String err_msg) {
        this.err_msg = err_msg;
    }

    public int getErr_code() {
        return err_code;
    }

    public void setErr_code(int err_code) {
        this.err_code = err_code;
    }

    /**
     * Fields are filled in the order of the keys below. getString and getInt throw JSONException
     * on a missing key, a wrong type or text that is not JSON, and the catch only prints the
     * exception. Fields set before the failing key keep their values and the rest keep their
     * defaults. For example, a payload without savePathDir still returns a model with credentials,
     * region, bucket, path and times, but savePathDir, savedFileName, updateFilePath and userID
     * stay null.
     */
    public static CosModel create(String data) {
        CosModel cosModel = new CosModel();
        try {
            JSONObject json = new JSONObject(data);
            cosModel.setSecretid(json.getString("secretid"));
            cosModel.setSecretkey(json.getString("secretkey"));
            cosModel.setToken(json.getString("token"));
            cosModel.setRegion(json.getString("region"));
            cosModel.setBucket(json.getString("bucket"));
            cosModel.setCosPath(json.getString("cosPath"));
            cosModel.setExpire_time(json.getInt("expire_time"));
            cosModel.setStart_time(json.getInt("start_time"));
            cosModel.setSavePathDir(json.getString("savePathDir"));
            cosModel.setSavedFileName(json.getString("savedFileName"));
            cosModel.setUpdateFilePath(json.getString("updateFilePath"));
            cosModel.setUserID(json.getString("userID"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return cosModel;
    }
}
