/*
 * Persists WeChat login tokens and profile fields in Android SharedPreferences, so a later login
 * can reuse them without reauthorizing. String values go through getValue and setValue, which open
 * a preferences file named after the field itself and store the value under that same name. The
 * int values expires_in and sex are kept in the file named by key. Reads return an empty string or
 * 0 when nothing has been stored.
 */
package com.ixberia.wechatsdk;

import android.content.Context;
import android.content.SharedPreferences;

public class WeChatUserInfo {
	
	/**
	 * Set by WeChatSDK from the Unity activity; every getter and setter dereferences it.
	 */
	Context m_Context;
	private static final String key = "wechatUserinfo"; 
	
	public WeChatUserInfo(Context context)
    {
       m_Context = context;
    } 
	
	public String getAccess_token()
	{
		return getValue("access_token");
	}
	
	public String getRefresh_token()
	{
		return getValue("refresh_token");
	}
	
	public int getExpires_in()
	{
		SharedPreferences settings = m_Context.getSharedPreferences(key,
                Context.MODE_PRIVATE);
        return settings.getInt("expires_in", 0);
	}
	
	public String getOpenid()
	{
		return getValue("openid");
	}
	
	public String getUnionid()
	{
		return getValue("unionid");
	}
	
	public String getNickname()
	{
		return getValue("nickname");
	}
	
	public int getSex()
	{		
		SharedPreferences settings = m_Context.getSharedPreferences(key,
                Context.MODE_PRIVATE);
        return settings.getInt("sex", 0);
	}
	
	public String getLanguage()
	{
		return getValue("language");
	}
	
	public String getCity()
	{
		return getValue("city");
	}
	
	public String getUserinfoJson()
	{
		return getValue("userinfo");
	}
	
	/**
	 * The preferences file and the entry both use the field name, so getValue("openid") reads
	 * entry "openid" from the file "openid" and returns "" if it is absent.
	 */
	private String getValue(String name)
    {
		SharedPreferences settings = m_Context.getSharedPreferences(name,
                Context.MODE_PRIVATE);
        return settings.getString(name, "");
    }
	
	private void setValue(String name, String value)
    {
      SharedPreferences settings = m_Context.getSharedPreferences(name,
              Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = settings.edit();
      editor.putString(name, value);
      // commit writes synchronously, so a value stored inside an HTTP callback can be read back by
      // the next call in the same chain.
      editor.commit();
    }
	
	public void setAccess_token(String value)
    {
        setValue("access_token", value);
    }
	
	public void setRefresh_token(String value)
    {
        setValue("refresh_token", value);
    }
	
	public void setExpires_in(int value)
    {
		SharedPreferences settings = m_Context.getSharedPreferences(key,
                Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
        editor.putInt("expires_in", value);
        editor.commit();
    }
	
	public void setOpenid(String value)
    {
		setValue("openid", value);
    }
	
	public void setUnionid(String value)
    {
		setValue("unionid", value);
    }
	
	public void setNickname(String value)
    {
		setValue("nickname", value);
    }
	
	public void setSex(int value)
    {
		SharedPreferences settings = m_Context.getSharedPreferences(key,
                Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
        editor.putInt("sex", value);
        editor.commit();
    }
	
	public void setLanguage(String value)
    {
		setValue("language", value);
    }
	
	public void setCity(String value)
    {
		setValue("city", value);
    }
	
	public void setUserinfoJson(String value)
    {
		setValue("userinfo", value);
    }
}
