package com.ixberia.wechatsdk;

import android.content.Context;
import android.content.SharedPreferences;

public class WeChatUserInfo {
	
	Context m_Context;
	private static final String key = "wechatUserinfo"; 
	
	public WeChatUserInfo(Context context)
    {
       m_Context = context;
    } 
	
	public String getAccess_token()
	{
		String name = "access_token";
		return getValue(name);
	}
	
	public String getRefresh_token()
	{
		String name = "refresh_token";
		return getValue(name);
	}
	
	public int getExpires_in()
	{
		SharedPreferences settings = m_Context.getSharedPreferences(key,
                Context.MODE_PRIVATE);
        int value = settings.getInt("expires_in", 0);
        return value;
	}
	
	public String getOpenid()
	{
		String name = "openid";
		return getValue(name);
	}
	
	public String getUnionid()
	{
		String name = "unionid";
		return getValue(name);
	}
	
	public String getNickname()
	{
		String name = "nickname";
		return getValue(name);
	}
	
	public int getSex()
	{		
		SharedPreferences settings = m_Context.getSharedPreferences(key,
                Context.MODE_PRIVATE);
        int value = settings.getInt("sex", 0);
        return value;
	}
	
	public String getLanguage()
	{
		String name = "language";
		return getValue(name);
	}
	
	public String getCity()
	{
		String name = "city";
		return getValue(name);
	}
	
	public String getUserinfoJson()
	{
		String name = "userinfo";
		return getValue(name);
	}
	
	private String getValue(String name)
    {
		SharedPreferences settings = m_Context.getSharedPreferences(name,
                Context.MODE_PRIVATE);
        String value = settings.getString(name, "");
        return value;
    }
	
	private void setValue(String name, String value)
    {
      SharedPreferences settings = m_Context.getSharedPreferences(name,
              Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = settings.edit();
      editor.putString(name, value);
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
