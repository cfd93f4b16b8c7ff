/*
 * Wraps the default SharedPreferences for the context returned by Sipdroid.getContext() in static
 * getter and setter pairs, one pair per key. Each call looks the preferences up afresh, so this
 * class caches no state of its own. Setters use apply(), which updates the in-memory values at
 * once and writes to disk in the background, so a later getter in the same process sees the new
 * value immediately. Getters return a fixed default when a key is absent: null for most strings,
 * true for the fresh-start flag, false for registration and "0" for the balance.
 */
package ru.e2.db;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.sipdroid.sipua.ui.Sipdroid;

public class PrefManager {

	/**
	 * Defaults to true, so a device that has never called setFreshStart reports a fresh start.
	 */
	public static boolean isFreshStart() {
		return PreferenceManager.getDefaultSharedPreferences(Sipdroid.getContext()).getBoolean("pref.fresh_start", true);
	}

	public static void setFreshStart(boolean value) {
		PreferenceManager.getDefaultSharedPreferences(Sipdroid.getContext()).edit().putBoolean("pref.fresh_start", value).apply();
	}

	/**
	 * Reads false until setRegistered runs, and no method in this class writes false back to this
	 * key.
	 */
	public static boolean isRegistered() {
		return PreferenceManager.getDefaultSharedPreferences(Sipdroid.getContext()).getBoolean("server_registration", false);
	}

	/**
	 * Takes no argument and always stores true under the same key that isRegistered reads.
	 */
	public static void setRegistered() {
		PreferenceManager.getDefaultSharedPreferences(Sipdroid.getContext()).edit().putBoolean("server_registration",true).apply();
	}

	/**
	 * Returns the text stored by setSSLCertificate, or null if nothing has been stored under this
	 * key.
	 */
	public static String getSSLCertificate() {
		return PreferenceManager.getDefaultSharedPreferences(Sipdroid.getContext()).getString("pref.ssl_certificate", null);
	}

	public static void setSSLCertificate(String value) {
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(Sipdroid.getContext()).edit();
		edit.putString("pref.ssl_certificate", value);
		edit.apply();
	}

	public static String getSSLPrivateKey() {
		return PreferenceManager.getDefaultSharedPreferences(Sipdroid.getContext()).getString("pref.ssl_private_key", null);
	}

	public static void setSSLPrivateKey(String value) {
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(Sipdroid.getContext()).edit();
		edit.putString("pref.ssl_private_key", value);
		edit.apply();
	}

	/**
	 * Uses the key version, separate from the version_new and version_url keys, so the current
	 * version, the new version and its URL are stored and changed independently.
	 */
	public static String getVersion() {
		return PreferenceManager.getDefaultSharedPreferences(Sipdroid.getContext()).getString("version", null);
	}

	public static void setVersion(String value) {
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(Sipdroid.getContext()).edit();
		edit.putString("version", value);
		edit.apply();
	}

	public static String getNewVersion() {
		return PreferenceManager.getDefaultSharedPreferences(Sipdroid.getContext()).getString("version_new", null);
	}

	public static void setNewVersion(String value) {
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(Sipdroid.getContext()).edit();
		edit.putString("version_new", value);
		edit.apply();
	}

	public static String getVersionUrl() {
		return PreferenceManager.getDefaultSharedPreferences(Sipdroid.getContext()).getString("version_url", null);
	}

	public static void setVersionUrl(String value) {
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(Sipdroid.getContext()).edit();
		edit.putString("version_url", value);
		edit.apply();
	}

	public static String getSipServer() {
		return PreferenceManager.getDefaultSharedPreferences(Sipdroid.getContext()).getString("server", null);
	}

	public static void setSipServer(String value) {
		PreferenceManager.getDefaultSharedPreferences(Sipdroid.getContext()).edit().putString("server", value).apply();
	}

	public static String getSipUser() {
		return PreferenceManager.getDefaultSharedPreferences(Sipdroid.getContext()).getString("username", null);
	}

	public static void setSipUser(String value) {
		PreferenceManager.getDefaultSharedPreferences(Sipdroid.getContext()).edit().putString("username", value).apply();
	}

	public static String getSipPassword() {
		return PreferenceManager.getDefaultSharedPreferences(Sipdroid.getContext()).getString("password", null);
	}

	/**
	 * Besides the password, this also sets the wlan flag to true; both values go into one editor,
	 * so the single apply() writes them together.
	 */
	public static void setSipPassword(String value) {
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(Sipdroid.getContext()).edit();
		edit.putString("password", value);
		edit.putBoolean("wlan", true).apply();
	}

	public static String getSipStun() {
		return PreferenceManager.getDefaultSharedPreferences(Sipdroid.getContext()).getString("pref.sip_stun", null);
	}

	public static void setSipStun(String value) {
		PreferenceManager.getDefaultSharedPreferences(Sipdroid.getContext()).edit().putString("pref.sip_stun", value).apply();
	}

	/**
	 * Always returns null; no preference is read.
	 */
	public static String getSipRealm() {
		return null;
	}

	/**
	 * Ignores its argument and stores nothing, so getSipRealm still returns null afterwards.
	 */
	public static void setSipRealm(String value) {

	}

	/**
	 * Always returns null; no preference is read.
	 */
	public static String getSipCodec() {
		return null;
	}

	/**
	 * Ignores its argument and stores nothing, so getSipCodec still returns null afterwards.
	 */
	public static void setSipCodec(String value) {

	}

	/**
	 * Reads the key pref.sip_number, which is separate from the username key used by getSipUser.
	 */
	public static String getNumber() {
		return PreferenceManager.getDefaultSharedPreferences(Sipdroid.getContext()).getString("pref.sip_number", null);
	}

	public static void setNumber(String value) {
		PreferenceManager.getDefaultSharedPreferences(Sipdroid.getContext()).edit().putString("pref.sip_number", value).apply();
	}

	public static String getAccountUrl() {
		return PreferenceManager.getDefaultSharedPreferences(Sipdroid.getContext()).getString("pref.url_account", null);
	}

	public static void setAccountUrl(String value) {
		PreferenceManager.getDefaultSharedPreferences(Sipdroid.getContext()).edit().putString("pref.url_account", value).apply();
	}

	public static String getDirectionUrl() {
		return PreferenceManager.getDefaultSharedPreferences(Sipdroid.getContext()).getString("pref.url_direction", null);
	}

	public static void setDirectionUrl(String value) {
		PreferenceManager.getDefaultSharedPreferences(Sipdroid.getContext()).edit().putString("pref.url_direction", value).apply();
	}

	public static String getHistoryUrl() {
		return PreferenceManager.getDefaultSharedPreferences(Sipdroid.getContext()).getString("pref.url_history", null);
	}

	public static void setHistoryUrl(String value) {
		PreferenceManager.getDefaultSharedPreferences(Sipdroid.getContext()).edit().putString("pref.url_history",value).apply();
	}

	/**
	 * Unlike the other string getters, this one defaults to "0" rather than null, so callers get a
	 * numeric string before any balance has been saved.
	 */
	public static String getBalance() {
		return PreferenceManager.getDefaultSharedPreferences(Sipdroid.getContext()).getString("pref.account_balance", "0");
	}

	public static void setBalance(String value) {
		PreferenceManager.getDefaultSharedPreferences(Sipdroid.getContext()).edit().putString("pref.account_balance", value).apply();
	}
}
