/*
 * Keeps the signed-in user's session, account and profile values, cached banner and tag lists,
 * location, and one-time tutorial flags in a single private SharedPreferences file. Each value has
 * a getter and setter pair over its own fixed key. init must store a Context before getInstance is
 * first called. Every setter writes through one shared editor and commits at once. getInstance
 * reopens the file on every call.
 */
package com.peltezo.app.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.peltezo.app.Helper;

public class Preferences {
	private final static String Tag = "Preferences";
	/**
	 * Name of the SharedPreferences file that holds every key below.
	 */
	private final static String PrefrencesName = "REST_ASSISTANT";

	private static Preferences sStorage = null;
	/**
	 * getInstance dereferences this with no null check, so calling it before init throws a
	 * NullPointerException.
	 */
	private static Context mAppContext = null;

	private SharedPreferences mPreferences = null;
	/**
	 * Created in getInstance and reused by every setter, so each put is followed by its own
	 * commit.
	 */
	private SharedPreferences.Editor mEditor = null;

	private Preferences() {

	}

	public static void init(Context context) {
		mAppContext = context;
	}

	/**
	 * The object is created only once, but its preferences and editor are replaced on every call.
	 * A caller holding an older reference keeps using the editor it had before.
	 */
	public static synchronized Preferences getInstance() {
		if (sStorage == null) {

			sStorage = new Preferences();
		}
		// MODE_MULTI_PROCESS asks the framework to reread the file when it may have changed in
		// another process. Doing this on each call keeps reads current.
		sStorage.mPreferences = mAppContext.getSharedPreferences(PrefrencesName,
				Context.MODE_PRIVATE |
						Context.MODE_MULTI_PROCESS);
		sStorage.mEditor = sStorage.mPreferences.edit();

		return sStorage;
	}

	/**
	 * Only drops the cached object. Stored values stay on disk, and the next getInstance builds a
	 * new object over the same file.
	 */
	public void destory() {
		sStorage = null;
	}

	public String getSession() {
		return mPreferences.getString("Session", null);
	}

	public void setSession(String Session) {
		mEditor.putString("Session", Session);
		// commit writes synchronously on the calling thread. Its boolean result is ignored.
		mEditor.commit();
	}

	public String getUserID() {
		return mPreferences.getString("UserID", null);
	}

	public void setUserID(String UserID) {
		mEditor.putString("UserID", UserID);
		mEditor.commit();
	}

	/** The MD5 of the password, as the login sends it; the password itself is not stored. */
	public String getPassword() {
		return mPreferences.getString("Password", null);
	}

	public void setPassword(String Password) {
		mEditor.putString("Password", Helper.stringToMD5(Password));
		mEditor.commit();
	}

	public int getCoin() {
		// Returns 0 until a coin count has been stored.
		return mPreferences.getInt("Coin", 0);
	}

	public void setCoin(int Coin) {
		mEditor.putInt("Coin", Coin);
		mEditor.commit();
	}

	public String getThunbmail() {
		return mPreferences.getString("Thumbnail", null);
	}

	public void setThunbmail(String Thumbnail) {
		mEditor.putString("Thumbnail", Thumbnail);
		mEditor.commit();
	}

	public String getSex() {
		return mPreferences.getString("Sex", null);
	}

	public void setSex(String sex) {
		mEditor.putString("Sex", sex);
		mEditor.commit();
	}

	public String getAddress() {
		return mPreferences.getString("Address", null);
	}

    public void setAddress(String address) {
        // Null, empty or the text "nullnull" are replaced by a fixed placeholder. Java produces
        // "nullnull" when two null strings are concatenated, for example null + null. Getters may
        // therefore see that placeholder instead of an absent value.
        if (address == null || address.equals("") || address.equals("null" + "null"))
            address = "还未录入地址";
        mEditor.putString("Address", address);
        mEditor.commit();
    }

	public long getPhoneNum() {
		// Returns 0 when no number is stored, so 0 also means no phone number is known.
		return mPreferences.getLong("PhoneNum", 0);
	}

	public void setPhoneNum(long phoneNum) {
		mEditor.putLong("PhoneNum", phoneNum);
		mEditor.commit();
	}

	public boolean getIsVaildIDCard() {
		// An unset value reads as false.
		return mPreferences.getBoolean("IsVaildIDCard", false);
	}

	public void setIsVaildIDCard(boolean isVaild) {
		mEditor.putBoolean("IsVaildIDCard", isVaild);
		mEditor.commit();
	}

	public String getQQName() {
		return mPreferences.getString("QQName", null);
	}

	public void setQQName(String name) {
		mEditor.putString("QQName", name);
		mEditor.commit();
	}

	public String getSinaName() {
		return mPreferences.getString("SinaName", null);
	}

	public void setSinaName(String name) {
		mEditor.putString("SinaName", name);
		mEditor.commit();
	}

	public String getQQWeiboName() {
		return mPreferences.getString("QQWeibo", null);
	}

	public void setQQWeiboName(String name) {
		mEditor.putString("QQWeibo", name);
		mEditor.commit();
	}

	public String getLoadingImgUrl() {
		return mPreferences.getString("LoadingImgUrl", null);
	}

	public void setLoadingImgUrl(String loadingImgUrl) {
		mEditor.putString("LoadingImgUrl", loadingImgUrl);
		mEditor.commit();
	}

	public String getBannerUrlListString() {
		return mPreferences.getString("BannerUrlListString", null);
	}

	public void setBannerUrlListString(String bannerUrlListString) {
		mEditor.putString("BannerUrlListString", bannerUrlListString);
		mEditor.commit();
	}

	public String getBannerOrderGuidListString() {
		return mPreferences.getString("BannerOrderGuidListString", null);
	}

	public void setBannerOrderGuidListString(String bannerOrderGuidListString) {
		mEditor.putString("BannerOrderGuidListString", bannerOrderGuidListString);
		mEditor.commit();
	}

	public void setBannerTagListString(String BannerTagListString) {
		mEditor.putString("BannerTagListString", BannerTagListString);
		mEditor.commit();
	}

	public String getBannerTagListString() {
		return mPreferences.getString("BannerTagListString", null);
	}

	public String getLatitude() {
		return mPreferences.getString("Latitude", null);
	}

	public void setLatitude(String latitude) {
		mEditor.putString("Latitude", latitude);
		mEditor.commit();
	}

	public String getLongitude() {
		return mPreferences.getString("Longitude", null);
	}

	public void setLongitude(String longitude) {
		mEditor.putString("Longitude", longitude);
		mEditor.commit();
	}

	public String getHotTags() {
		return mPreferences.getString("HotTags", null);
	}

	public void setHotTags(String hotTags) {
		mEditor.putString("HotTags", hotTags);
		mEditor.commit();
	}

	public Boolean getNeedLearnMainPage() {
		// These flags default to true, so each one reads true on a fresh install until its setter
		// stores false. The result is boxed as a Boolean but is never null.
		return mPreferences.getBoolean("NeedLearnMainPage", true);
	}

	public void setNeedLearnMainPage(boolean isNeedLearn) {
		mEditor.putBoolean("NeedLearnMainPage", isNeedLearn);
		mEditor.commit();
	}

	public Boolean getNeedLearnHowToBuy() {
		return mPreferences.getBoolean("NeedLearnHowToBuy", true);
	}

	public void setNeedLearnHowToBuy(boolean isNeedLearn) {
		mEditor.putBoolean("NeedLearnHowToBuy", isNeedLearn);
		mEditor.commit();
	}

	public Boolean getNeedLearnGetCoinInfoPage() {
		return mPreferences.getBoolean("NeedLearnGetCoinInfoPage", true);
	}

	public void setNeedLearnGetCoinInfoPage(boolean isNeedLearn) {
		mEditor.putBoolean("NeedLearnGetCoinInfoPage", isNeedLearn);
		mEditor.commit();
	}

	public Boolean getNeedLearnHowToGuess() {
		return mPreferences.getBoolean("NeedLearnHowToGuess", true);
	}

	public void setNeedLearnHowToGuess(boolean isNeedLearn) {
		mEditor.putBoolean("NeedLearnHowToGuess", isNeedLearn);
		mEditor.commit();
	}

	public boolean getNeedLearnLoveItem() {
		return mPreferences.getBoolean("NeedLearnLoveItem", true);
	}

	public void setNeedLearnLoveItem(boolean isNeedLearn) {
		mEditor.putBoolean("NeedLearnLoveItem", isNeedLearn);
		mEditor.commit();
	}

    public boolean getFristGuessNoCoin() {
        // Also defaults to true when unset, like the tutorial flags above.
        return mPreferences.getBoolean("FristGuessNoCoin", true);
    }

    public void setFristGuessNoCoin(boolean fristGuess) {
        mEditor.putBoolean("FristGuessNoCoin", fristGuess);
        mEditor.commit();
    }

}
