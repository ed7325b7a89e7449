/*
 * Static bridge between a Unity game and the COS transfer classes. putData, getData and headData
 * each parse a JSON payload into a fresh CosModel and start an upload, download or existence check
 * on the Unity activity. Results travel back through CallUnity, which invokes UnitySendMessage by
 * reflection on the adapter object, while CallUnityLog sends text to a separate callback object.
 * One shared ProgressDialog field backs the show and hide helpers. The transfer callbacks only
 * hide it, so showing it is up to the caller.
 */
package com.ixberia.tencent.qcloud;

import android.app.Activity;
import android.app.ProgressDialog;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CosSDK {
    /**
     * Cached after the first successful lookup in getActivity. It stays null while UnityPlayer
     * cannot be reached, so each later call retries the lookup.
     */
    private static  Activity unityActivity;
    /**
     * Shared by every show and hide call. Null means no dialog is held, and hideProgressDialog
     * restores that state after dismissing.
     */
    public static ProgressDialog mProgressDialog;
    private final static String UnityObjectName = "P_SDK/CosAdapter";
    private final static String UnityObjectNameLog = "P_SDK/NativeCallBack";
    public static Activity getActivity() {
        // Reads the static UnityPlayer.currentActivity field by reflection, so this code needs no
        // compile-time Unity classes. The argument to get is ignored because the field is static.
        // Any reflection failure is swallowed and null is returned.
        if (unityActivity == null) {
            try {
                Class<?> classtype = Class.forName("com.unity3d.player.UnityPlayer");
                Field activity = classtype.getDeclaredField("currentActivity");
                unityActivity = (Activity) activity.get(classtype);
            } catch (ClassNotFoundException e) {
            } catch (NoSuchFieldException e) {
            } catch (IllegalAccessException e) {
            }

        }
        return unityActivity;
    }
    /*
     * 调起unity
     */
    public static boolean CallUnity(String MethodName, String data) {
        try {
            Class<?> classtype = Class.forName("com.unity3d.player.UnityPlayer");
            // UnitySendMessage is static, so the receiver passed to invoke is ignored. The three
            // strings are the Unity object path, the method name on that object and the payload.
            Method invoke = classtype.getMethod("UnitySendMessage", String.class, String.class, String.class);
            invoke.invoke(classtype, UnityObjectName, MethodName, data);
            // True only means the reflective call returned; this code does not check that a
            // matching Unity method received it.
            return true;

        } catch (ClassNotFoundException e1) {
            e1.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        // Any reflection failure is printed and reported as false, so callers continue without
        // Unity present.
        return false;
    }
    /**
     * Uses the same reflective route as CallUnity but targets the log callback object. The
     * transfer failure handlers use it to pass exception text.
     */
    public static boolean CallUnityLog(String MethodName, String data) {
        try {
            Class<?> classtype = Class.forName("com.unity3d.player.UnityPlayer");
            Method invoke = classtype.getMethod("UnitySendMessage", String.class, String.class, String.class);
            invoke.invoke(classtype, UnityObjectNameLog, MethodName, data);
            return true;

        } catch (ClassNotFoundException e1) {
            e1.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return false;
    }

    /*
     * 上传文件
     * @data:CosModel
     */
    public static void putData(String data) {
        // Each call makes a new transfer object and a new model, so concurrent requests never
        // share credentials or paths.
        new TransferUploadObject().initService(getActivity(),CosModel.create(data));
    }

    /*
     * 下载文件
     * @data:CosModel
     */
    public static void getData(String data) {
        new TransferDownloadObject().initService(getActivity(),CosModel.create(data));
    }

    public static void headData(String data) {
        new HeadObject().initService(getActivity(),CosModel.create(data));
    }

    /*
     * 创建loading
     */
    public static ProgressDialog createProgressDialog(String title, String msg) {
        // Replaces any dialog already held without dismissing it. showProgressDialog avoids this
        // by reusing the existing dialog.
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setTitle(title);
        mProgressDialog.setMessage(msg);
        mProgressDialog.show();
        return mProgressDialog;
    }
    public static void showProgressDialog(String title, String msg) {
        if (mProgressDialog == null)
            createProgressDialog(title, msg);
        else {
            mProgressDialog.setTitle(title);
            mProgressDialog.setMessage(msg);
            mProgressDialog.show();
        }
    }
    /**
     * Shows the default title and message only when no dialog exists. An existing dialog, shown or
     * not, is left untouched.
     */
    public static void showProgressDialog() {
        if (mProgressDialog == null) {
            showProgressDialog("提示", "同步存档中...");
        }
    }
    public static void hideProgressDialog() {
        if (null != mProgressDialog) {
            mProgressDialog.dismiss();
            // Clearing the field makes the next show build a new dialog instead of reusing a
            // dismissed one.
            mProgressDialog = null;
        }
    }
}
