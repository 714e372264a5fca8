/*
 * Wraps each server call the app makes (registration and login, phone verification, profile,
 * follows, favorites, orders and payments, messages, categories, social binding and update checks)
 * in a static method. Each method builds request headers with HeadeBuilder, takes a URL from
 * UrlUtils, sends the request through HttpWork and turns the reply into a plain value. HttpWork
 * answers with a Pair of HTTP status and body text, or with null, which this code treats as a
 * network failure. Methods follow three styles: some throw NetConnectError on null and return null
 * on a bad status or unreadable JSON; some return null or false for either failure; others hand
 * the raw status/body Pair back for the caller to read. No state is shared between calls apart
 * from the log tag, and many calls send a session string of the kind that register and the login
 * methods return.
 */
package com.peltezo.app.Network;

import android.util.Log;
import android.util.Pair;

import com.google.gson.Gson;
import com.peltezo.app.model.LocationInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless holder of static request methods. Most failures are logged under TAG before a null,
 * false, raw pair or exception reaches the caller, so the log is where the status code of a failed
 * call can be found.
 */
public class HttpRun {

    /**
     * Checked exception raised only when HttpWork returns no result at all. Callers can use it to
     * tell a lost connection apart from a server that answered with an error status, which the
     * throwing methods report by returning null, false or a false flag instead.
     */
    public static class NetConnectError extends Exception {
        public NetConnectError(String detailMessage) {
            super(detailMessage);
        }
    }

    private static final String TAG = "HttpRun";

    /**
     * POSTs the caller's ready-made JSON body to the register URL for userID with no extra
     * headers, and returns the "session" string from a 200 reply. Unlike the login methods it
     * never throws. A missing result, a non-200 status, a body that is not a JSON object, and one
     * lacking "session" all yield null, so callers cannot tell these cases apart.
     */
    public static String register(String userID, String json) {
        String sessionID = null;
        Pair<Integer, String> result = HttpWork.postAsync(UrlUtils.getRegisterUrl(userID), null, json, HttpWork.JSON);
        if (result == null || result.first != 200) {
            Log.e(TAG, result == null ? "result is null" : ("http status code :" + result.first));
        } else {
            try {
                // getString throws JSONException when the key is absent, which lands in the catch
                // below and leaves sessionID null.
                JSONObject jObj = new JSONObject (result.second);
                sessionID = jObj.getString("session");
            } catch (JSONException e) {
                Log.e(TAG, String.format("result.second:%s\r\ne.getMessage:%s", result.second, e.getMessage()));
                e.printStackTrace();
            }
        }
        return sessionID;
    }

    /**
     * GETs the login URL with the stored session in a "Session" header, and returns the server's
     * "session" value rather than the one passed in. It returns null on a non-200 status, an empty
     * body or a parse failure, and throws NetConnectError when no result came back at all.
     */
    public static String loginByIDAndSession(String userID, String session) throws NetConnectError {
        String sessionID = null;
        HeadeBuilder hb = new HeadeBuilder();
        hb.add("Session",session);
        Pair<Integer, String> result = HttpWork.getAsync(UrlUtils.getLoginUrl(userID), hb.toDict());
        if (result == null) {
            Log.e(TAG, "net error");
            throw new NetConnectError("net error");
        } else if (result.first != 200) {
            Log.e(TAG, "http status code :" + result.first);
        } else {
            // A null body on a 200 status returns null at once instead of handing null to the JSON
            // parser.
            if (result.second == null)
                return null;
            try {
                JSONObject jObj = new JSONObject (result.second);
                sessionID = jObj.getString("session");
            } catch (JSONException e) {
                Log.e(TAG, String.format("result.second:%s\r\ne.getMessage:%s", result.second, e.getMessage()));
                e.printStackTrace();
            }
        }
        return sessionID;
    }

    /**
     * Logs in with the phone number in the URL and the password in a "Password" header. A 200
     * reply must carry both "ID" and "session", returned in that order; for example the body
     * {"ID":"42","session":"abc"} gives Pair("42","abc"). If either key is missing the pair stays
     * null.
     */
    public static Pair<String, String> loginByPhone(String phoneNum, String password) throws NetConnectError {
        Pair<String, String> resultPair = null;
        HeadeBuilder hb = new HeadeBuilder();
        hb.add("Password",password);
        Pair<Integer, String> result = HttpWork.getAsync(UrlUtils.getLoginByPhoneUrl(phoneNum), hb.toDict());
        if (result == null) {
            Log.e(TAG, "net error");
            throw new NetConnectError("net error");
        } else if (result.first != 200) {
            Log.e(TAG, "http status code :" + result.first);
        } else {
            if (result.second == null)
                return null;
            try {
                JSONObject jObj = new JSONObject (result.second);
                resultPair = new Pair<>(jObj.getString("ID"), jObj.getString("session"));
            } catch (JSONException e) {
                Log.e(TAG, String.format("result.second:%s\r\ne.getMessage:%s", result.second, e.getMessage()));
                e.printStackTrace();
            }
        }
        return resultPair;
    }

    /**
     * Sends DELETE to the same login URL that loginByIDAndSession reads, carrying the session
     * header. Any reply, whatever its status, yields true; only a missing result is reported, and
     * that as NetConnectError, so this method never returns false.
     */
    public static boolean logout(String userID, String session) throws NetConnectError {
        boolean ok = false;
        HeadeBuilder hb = new HeadeBuilder();
        hb.add("Session",session);
        Pair<Integer, String> result = HttpWork.deleteAsync(UrlUtils.getLoginUrl(userID), hb.toDict());
        if (result == null) {
            Log.e(TAG, "net error");
            throw new NetConnectError("net error");
        } else {
            ok = true;
        }
        return ok;
    }

    /**
     * Plain GET on the phone-verify URL with no headers, and the body is ignored. true means the
     * server answered 200, false means some other status, and the exception means no result came
     * back.
     */
    public static boolean getVerfyCodeByPhone(String phoneNum) throws NetConnectError {
        boolean ok = false;
        Pair<Integer, String> result = HttpWork.getAsync(UrlUtils.getVerfyPhoneUrl(phoneNum), null);
        if (result == null) {
            Log.e(TAG, "net error");
            throw new NetConnectError("net error");
        } else if (result.first != 200) {
            Log.e(TAG, "http status code :" + result.first);
        } else {
            ok = true;
        }
        return ok;
    }

    /**
     * Sends the code in a "Code" header with a body-less PUT to the same phone-verify URL that
     * getVerfyCodeByPhone GETs. The returned pair keeps the status so callers can react to
     * specific codes: a 400 reply gives (400, false) and a 200 reply gives (200, true).
     */
    public static Pair<Integer, Boolean> verfyPhone(String phoneNum, String verfyCode) throws NetConnectError {
        Pair<Integer, Boolean> resultPair;
        HeadeBuilder hb = new HeadeBuilder();
        hb.add("Code",verfyCode);
        Pair<Integer, String> result = HttpWork.putAsync(UrlUtils.getVerfyPhoneUrl(phoneNum),
                hb.toDict(), null, null);
        if (result == null) {
            Log.e(TAG, "net error");
            throw new NetConnectError("net error");
        } else if (result.first != 200) {
            Log.e(TAG, "http status code :" + result.first);
            resultPair = new Pair<>(result.first, false);
        } else {
            resultPair = new Pair<>(200, true);
        }
        return resultPair;
    }

    /**
     * Same PUT to the phone-verify URL as verfyPhone, but it adds "Password" and "ID" headers so
     * one request carries the code, the password and the user id. The result follows the same
     * (status, success) convention.
     */
    public static Pair<Integer, Boolean> verfyPhoneByID(String phoneNum, String password,
                                                        String verfyCode, String userID) throws NetConnectError {
        Pair<Integer, Boolean> resultPair;
        HeadeBuilder hb = new HeadeBuilder();
        hb.add("Code",verfyCode);
        hb.add("Password",password);
        hb.add("ID",userID);
        Pair<Integer, String> result = HttpWork.putAsync(UrlUtils.getVerfyPhoneUrl(phoneNum), hb.toDict(),
                null, null);
        if (result == null) {
            Log.e(TAG, "net error");
            throw new NetConnectError("net error");
        } else if (result.first != 200) {
            Log.e(TAG, "http status code :" + result.first);
            resultPair = new Pair<>(result.first, false);
        } else {
            resultPair = new Pair<>(200, true);
        }
        return resultPair;
    }

    /**
     * Fetches a key/token pair for the user's thumbnail. A 200 body such as
     * {"key":"k","token":"t"} yields ("k","t"); a missing key or token leaves the result null.
     */
    public static Pair<String, String> getUserThumnbailToken(String userID, String session) throws NetConnectError {
        Pair<String, String> resultPair = null;
        HashMap<String, String> headerDict = null;
        // The session header is optional here: a null or empty session leaves headerDict null, so
        // the GET goes out with no extra headers at all.
        if (session != null && !session.equals("")) {
            HeadeBuilder hb = new HeadeBuilder();
            hb.add("Session",session);
            headerDict = hb.toDict();
        }
        Pair<Integer, String> result = HttpWork.getAsync(UrlUtils.getUserThumbnailTokenUrl(userID),
                headerDict);
        if (result == null) {
            Log.e(TAG, "net error");
            throw new NetConnectError("net error");
        } else if (result.first != 200) {
            Log.e(TAG, "http status code :" + result.first);
        } else {
            if (result.second == null)
                return null;
            try {
                JSONObject jObj = new JSONObject (result.second);
                resultPair = new Pair<>(jObj.getString("key"), jObj.getString("token"));
            } catch (JSONException e) {
                Log.e(TAG, String.format("result.second:%s\r\ne.getMessage:%s", result.second, e.getMessage()));
                e.printStackTrace();
            }
        }
        return resultPair;
    }

    /**
     * Reads the "guid" field from a session-authenticated GET on the order-guid URL. null covers a
     * non-200 status, an empty body and a missing key, while a missing result throws.
     */
    public static String getOrderGUID(String userID, String session) throws NetConnectError {
        String guid = null;
        HeadeBuilder hb = new HeadeBuilder();
        hb.add("Session",session);
        Pair<Integer, String> result = HttpWork.getAsync(UrlUtils.getOrderGUIDUrl(userID), hb.toDict());
        if (result == null) {
            Log.e(TAG, "net error");
            throw new NetConnectError("net error");
        } else if (result.first != 200) {
            Log.e(TAG, "http status code :" + result.first);
        } else {
            if (result.second == null)
                return null;
            try {
                JSONObject jObj = new JSONObject (result.second);
                guid = jObj.getString("guid");
            } catch (JSONException e) {
                Log.e(TAG, String.format("result.second:%s\r\ne.getMessage:%s", result.second, e.getMessage()));
                e.printStackTrace();
            }
        }
        return guid;
    }

    /**
     * Expects the body to be a JSON array of {key, token} objects and converts it, in order, into
     * a list of (key, token) pairs. For example [{"key":"a","token":"x"},{"key":"b","token":"y"}]
     * gives [(a,x),(b,y)], and [] gives an empty list rather than null.
     */
    public static List<Pair<String, String>> getOrderImgToken(String guid, String userID, String session) throws NetConnectError {
        List<Pair<String, String>> tokens = null;
        HeadeBuilder hb = new HeadeBuilder();
        hb.add("ID",userID);
        hb.add("Session",session);
        Pair<Integer, String> result = HttpWork.getAsync(UrlUtils.getOrderImgToken(guid), hb.toDict());
        if (result == null) {
            Log.e(TAG, "net error");
            throw new NetConnectError("net error");
        } else if (result.first != 200) {
            Log.e(TAG, "http status code :" + result.first);
        } else {
            if (result.second == null)
                return null;
            try {
                JSONArray jArray = new JSONArray(result.second);
                // The list is created before the loop. If a later element lacks a field, the
                // JSONException stops the loop and the caller receives the pairs read so far
                // instead of null.
                tokens = new ArrayList<>();
                for (int i = 0; i < jArray.length(); ++i) {
                    JSONObject jObj = jArray.getJSONObject(i);
                    Pair<String, String> token = new Pair<>(jObj.getString("key"), jObj.getString("token"));
                    tokens.add(token);
                }
            } catch (JSONException e) {
                Log.e(TAG, String.format("result.second:%s\r\ne.getMessage:%s", result.second, e.getMessage()));
                e.printStackTrace();
            }
        }
        return tokens;
    }

    /**
     * POSTs the item JSON with "GUID" and "Session" headers and returns HttpWork's result
     * untouched. null means no response, and the caller must check the status itself.
     */
    public static Pair<Integer, String> upblishItem(String userID, String session, String guid, String json) {
        HeadeBuilder hb = new HeadeBuilder();
        hb.add("GUID", guid);
        hb.add("Session", session);
        Pair<Integer, String> result = HttpWork.postAsync(UrlUtils.getPublishItemUrl(userID),
                hb.toDict(), json, HttpWork.JSON);
        return result;
    }

    /**
     * Returns the raw body of the user-info GET for id without parsing it, or null when there is
     * no result or the status is not 200. This method never throws.
     */
    public static String getUserInfo(String id, String currentID) {
        String userInfoStr = null;
        HashMap<String, String> header = null;
        // The "ID" header is added only for a non-empty currentID. This method builds the map
        // directly rather than through HeadeBuilder, and with no currentID the header argument
        // stays null.
        if (currentID != null && !currentID.equals("")) {
            header = new HashMap<>();
            header.put("ID", currentID);
        }
        Pair<Integer, String> result = HttpWork.getAsync(UrlUtils.getUserInfoUrl(id), header);
        if (result == null) {
            Log.e(TAG, "net error");
        } else if (result.first != 200) {
            Log.e(TAG, "http status code :" + result.first);
        } else {
            userInfoStr = result.second;
        }
        return userInfoStr;
    }

    /**
     * Unauthenticated GET that returns the raw body for seller id, or null on any failure.
     */
    public static String getSellerCredit(String id) {
        String creditStr = null;
        Pair<Integer, String> result = HttpWork.getAsync(UrlUtils.getSellerCreditUrl(id), null);
        if (result == null) {
            Log.e(TAG, "net error");
        } else if (result.first != 200) {
            Log.e(TAG, "http status code :" + result.first);
        } else {
            creditStr = result.second;
        }
        return creditStr;
    }

    /**
     * Body-less PUT to the favorites URL for guid with "ID" and "Session" headers; returns true
     * only on a 200 reply.
     */
    public static boolean addFavorites(String userID, String guid, String session) {
        HeadeBuilder hb = new HeadeBuilder();
        hb.add("ID",userID);
        hb.add("Session",session);
        Pair<Integer, String> result = HttpWork.putAsync(UrlUtils.getAddFavoritesUrl(guid),
                hb.toDict(), null, null);
        if (result == null || result.first != 200) {
            Log.e(TAG, "http status code :" + (result == null ? "NULL" : result.first));
            return false;
        } else {
            return true;
        }
    }

    /**
     * Sends DELETE to the very same URL and headers that addFavorites uses with PUT; returns true
     * only on 200.
     */
    public static boolean deleteFavorites(String userID, String guid, String session) {
        HeadeBuilder hb = new HeadeBuilder();
        hb.add("ID",userID);
        hb.add("Session",session);
        Pair<Integer, String> result = HttpWork.deleteAsync(UrlUtils.getAddFavoritesUrl(guid), hb.toDict());
        if (result == null || result.first != 200) {
            Log.e(TAG, "http status code :" + (result == null ? "NULL" : result.first));
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns HttpWork's (status, body) pair unchanged. The null branch only adds a log line, so
     * callers must handle both a null result and non-200 statuses.
     */
    public static Pair<Integer, String> getFollow(String userID) {
        Pair<Integer, String> result = HttpWork.getAsync(UrlUtils.getFollowUrl(userID), null);
        if (result == null) {
            Log.e(TAG, "net error");
            return null;
        } else {
            return result;
        }
    }

    /**
     * Same raw-pair convention as getFollow, on the fans URL.
     */
    public static Pair<Integer, String> getFans(String userID) {
        Pair<Integer, String> result = HttpWork.getAsync(UrlUtils.getFansUrl(userID), null);
        if (result == null) {
            Log.e(TAG, "net error");
            return null;
        } else {
            return result;
        }
    }

    /**
     * PUT to the same follow URL that getFollow reads, naming the other user in a "FollowID"
     * header; the raw result goes back unchecked and unlogged.
     */
    public static Pair<Integer, String> followUser(String userID, String session, String followID) {
        HeadeBuilder hb = new HeadeBuilder();
        hb.add("FollowID",followID);
        hb.add("Session",session);
        return HttpWork.putAsync(UrlUtils.getFollowUrl(userID), hb.toDict(), null, null);
    }

    /**
     * Mirror of followUser that sends DELETE to the same URL with the same headers.
     */
    public static Pair<Integer, String> unFollowUser(String userID, String session, String followID) {
        HeadeBuilder hb = new HeadeBuilder();
        hb.add("FollowID",followID);
        hb.add("Session",session);
        return HttpWork.deleteAsync(UrlUtils.getFollowUrl(userID), hb.toDict());
    }

    /**
     * Turns a JSON array of {name, thumbnail} objects for parentStr into (name, thumbnail) pairs,
     * in array order. As in getOrderImgToken, a malformed element ends parsing and leaves the
     * pairs read so far in the list.
     */
    public static ArrayList<Pair<String, String>> getCategory(String parentStr) throws NetConnectError {
        ArrayList<Pair<String, String>> categoryList = null;
        Pair<Integer, String> result = HttpWork.getAsync(UrlUtils.getCategoryUrl(parentStr), null);
        if (result == null) {
            Log.e(TAG, "net error");
            throw new NetConnectError("net error");
        } else if (result.first != 200) {
            Log.e(TAG, "http status code :" + result.first);
        } else {
            if (result.second == null)
                return null;
            try {
                JSONArray jArray = new JSONArray(result.second);
                categoryList = new ArrayList<>();
                for (int i = 0; i < jArray.length(); ++i) {
                    JSONObject jObj = jArray.getJSONObject(i);
                    Pair<String, String> item = new Pair<>(jObj.getString("name"), jObj.getString("thumbnail"));
                    categoryList.add(item);
                }
            } catch (JSONException e) {
                Log.e(TAG, String.format("result.second:%s\r\ne.getMessage:%s", result.second, e.getMessage()));
                e.printStackTrace();
            }
        }
        return categoryList;
    }

    /**
     * Builds the request body here instead of taking JSON from the caller. The session travels in
     * the body, not in a header. For example, sex "m", an empty thunbmail and no location give
     * {"session":"s","sex":"m"}; returns true only on 200.
     */
    public static boolean modifyProfile(String userID, String session, LocationInfo locationInfo, String sex,
                                        String thunbmail) {
        JSONObject json = new JSONObject();
        try {
            json.put("session", session);
            // "location" is added only when locationInfo is non-null, and "sex" and "thumbnail"
            // are added only when non-empty, so absent fields are omitted rather than sent as
            // empty strings.
            if (locationInfo != null) {
                // Gson serializes the LocationInfo to text and JSONObject parses it back, so
                // "location" nests as an object. Putting infoStr in directly would store it as one
                // quoted string.
                Gson gson = new Gson();
                String infoStr = gson.toJson(locationInfo);
                JSONObject locationObj = new JSONObject(infoStr);
                json.put("location", locationObj);
            }
            if (sex != null && !sex.equals("")) {
                json.put("sex", sex);
            }
            if (thunbmail != null && !thunbmail.equals("")) {
                json.put("thumbnail", thunbmail);
            }
        } catch (JSONException e) {
            // A failure while building the body returns false without sending a request or writing
            // a log line.
            return false;
        }
        boolean ok;
        Pair<Integer, String> result = HttpWork.postAsync(UrlUtils.getModifyProfileUrl(userID),
                null, json.toString(), HttpWork.JSON);
        if (result == null || result.first != 200) {
            Log.e(TAG, "http status code :" + (result == null ? "NULL" : result.first));
            ok = false;
        } else{
            ok = true;
        }
        return ok;
    }

    /**
     * The feedback text travels as the "Suggestion" header of a body-less PUT; returns true only
     * on 200.
     */
    public static boolean sendFeedback(String userID, String session, String content) {
        HeadeBuilder hb = new HeadeBuilder();
        hb.add("Suggestion",content);
        hb.add("Session",session);
        Pair<Integer, String> result = HttpWork.putAsync(UrlUtils.getFeedbackUrl(userID), hb.toDict(), null, null);
        boolean ok;
        if (result == null || result.first != 200) {
            Log.e(TAG, "http status code :" + (result == null ? "NULL" : result.first));
            ok = false;
        } else{
            ok = true;
        }
        return ok;
    }

    /**
     * Returns the raw body of a session GET on the notify URL, or null on failure.
     * modifyNotitySetting writes to the same URL with PUT.
     */
    public static String getNotifyInfo(String userID, String session) {
        String info = null;
        HeadeBuilder hb = new HeadeBuilder();
        hb.add("Session",session);
        Pair<Integer, String> result = HttpWork.getAsync(UrlUtils.getNotifyInfoUrl(userID), hb.toDict());
        if (result == null || result.first != 200) {
            Log.e(TAG, result == null ? "result is null" :
                    ("http status code :" + result.first));
        } else{
            info = result.second;
        }
        return info;
    }

    /**
     * The message is sent as the "Message" header, while the POST body is an empty string sent
     * with the JSON type; returns true only on 200.
     */
    public static boolean sendOrderDiscuss(String oderGuid, String userID, String session, String message) {
        HeadeBuilder hb = new HeadeBuilder();
        hb.add("ID",userID);
        hb.add("Session",session);
        hb.add("Message",message);
        Pair<Integer, String> result = HttpWork.postAsync(UrlUtils.getDiscussUrl(oderGuid), hb.toDict(), "", HttpWork.JSON);
        boolean ok;
        if (result == null || result.first != 200) {
            Log.e(TAG, "http status code :" + (result == null ? "NULL" : result.first));
            ok = false;
        } else{
            ok = true;
        }
        return ok;
    }

    /**
     * PUTs to the same discussion URL that sendOrderDiscuss POSTs to. It adds an "AskerID" header
     * filled from replyID.
     */
    public static boolean sendOrderDiscussReply(String oderGuid, String userID, String replyID, String session, String message) {
        HeadeBuilder hb = new HeadeBuilder();
        hb.add("ID",userID);
        hb.add("AskerID",replyID);
        hb.add("Session",session);
        hb.add("Message",message);
        Pair<Integer, String> result = HttpWork.putAsync(UrlUtils.getDiscussUrl(oderGuid), hb.toDict(), "", HttpWork.JSON);
        boolean ok;
        if (result == null || result.first != 200) {
            Log.e(TAG, "http status code :" + (result == null ? "NULL" : result.first));
            ok = false;
        } else{
            ok = true;
        }
        return ok;
    }

    /**
     * The caller chooses the header name in headerStr and its int value in isOpen, so this one
     * method can set any notify option the server accepts. It goes to the notify URL with PUT and
     * returns true only on 200.
     */
    public static boolean modifyNotitySetting(String userID, String session, String headerStr, int isOpen) {
        HeadeBuilder hb = new HeadeBuilder();
        hb.add(headerStr,isOpen);
        hb.add("Session",session);
        Pair<Integer, String> result = HttpWork.putAsync(UrlUtils.getNotifyInfoUrl(userID), hb.toDict(), null, null);
        boolean ok;
        if (result == null || result.first != 200) {
            Log.e(TAG, "http status code :" + (result == null ? "NULL" : result.first));
            ok = false;
        } else{
            ok = true;
        }
        return ok;
    }

    /**
     * Returns the raw body of a session GET on the name-verify URL, or null when there is no
     * result or the status is not 200.
     */
    public static String getNameVerifyInfo(String userID, String session) {
        String retStr = null;
        HeadeBuilder hb = new HeadeBuilder();
        hb.add("Session",session);
        Pair<Integer, String> result = HttpWork.getAsync(UrlUtils.getNameVerifyInfoUrl(userID), hb.toDict());
        if (result == null || result.first != 200) {
            Log.e(TAG, result == null ? "result is null" : ("http status code :" + result.first));
        } else{
            retStr = result.second;
        }
        return retStr;
    }

    /**
     * Expects one object whose "front" and "back" members each hold a key and a token, and returns
     * them as a two-element list with front first. Unlike getOrderImgToken, a missing result
     * returns null instead of throwing.
     */
    public static List<Pair<String, String>> getIDVerifyImgToken(String userID, String session) {
        List<Pair<String, String>> tokens = null;
        HeadeBuilder hb = new HeadeBuilder();
        hb.add("ID",userID);
        hb.add("Session",session);
        Pair<Integer, String> result = HttpWork.getAsync(UrlUtils.getIDVerifyImgToken(userID), hb.toDict());
        if (result == null || result.first != 200) {
            Log.e(TAG, result == null ? "result is null" : ("http status code :" + result.first));
        } else {
            if (result.second == null)
                return null;
            try {
                JSONObject jObj = new JSONObject(result.second);
                // The list exists before parsing. A missing "back" therefore returns a one-element
                // list holding only the front pair, and a missing "front" returns an empty list.
                tokens = new ArrayList<>();
                tokens.add(new Pair<>(jObj.getJSONObject("front").getString("key"), jObj.getJSONObject("front").getString("token")));
                tokens.add(new Pair<>(jObj.getJSONObject("back").getString("key"), jObj.getJSONObject("back").getString("token")));
            } catch (JSONException e) {
                Log.e(TAG, String.format("result.second:%s\r\ne.getMessage:%s", result.second, e.getMessage()));
                e.printStackTrace();
            }
        }
        return tokens;
    }

    /**
     * POSTs the caller's JSON to the upload URL with no headers; true only on 200.
     */
    public static boolean uploadNameVerifyInfo(String userID, String json) {
        boolean ok = false;
        Pair<Integer, String> result = HttpWork.postAsync(UrlUtils.getUploadNameVerifyInfoUrl(userID), null, json, HttpWork.JSON);
        if (result == null || result.first != 200) {
            Log.e(TAG, result == null ? "result is null" : ("http status code :" + result.first));
        } else{
            ok = true;
        }
        return ok;
    }

    /**
     * Sends the user id, session and the double price as the "Money" header, and reads "trade_no"
     * from a 200 reply. It returns null on any failure, including a reply that lacks "trade_no".
     */
    public static String getPeltezoTradeNo(String userID, String session, double price) {
        HeadeBuilder hb = new HeadeBuilder();
        hb.add("ID",userID);
        hb.add("Session",session);
        hb.add("Money",price);
        String retStr = null;
        Pair<Integer, String> result = HttpWork.getAsync(UrlUtils.getPeltezoTradeNoUrl(userID), hb.toDict());
        if (result == null || result.first != 200) {
            Log.e(TAG, result == null ? "result is null" : ("http status code :" + result.first));
        } else {
            if ( result.second == null)
                return null;
            try {
                JSONObject jobj = new JSONObject(result.second);
                retStr = jobj.getString("trade_no");
            } catch (JSONException e) {
                Log.e(TAG, String.format("result.second:%s\r\ne.getMessage:%s", result.second, e.getMessage()));
                e.printStackTrace();
            }
        }
        return retStr;
    }

    /**
     * PUTs msg as a "Message" header to the private-message URL of friendID. On 200 it returns
     * (true, time) with the "time" number from the reply.
     */
    public static Pair<Boolean, Long> sendPrivateMsg(String userID, String session, String friendID, String msg) {
        HeadeBuilder hb = new HeadeBuilder();
        hb.add("ID",userID);
        hb.add("Session",session);
        hb.add("Message",msg);
        Pair<Boolean, Long> retPair = null;
        Pair<Integer, String> result = HttpWork.putAsync(UrlUtils.getPrivateMsg(friendID), hb.toDict(), null, null);
        // Every failure, including a reply without "time", leaves retPair null rather than (false,
        // ...), so the Boolean in a returned pair is always true.
        if (result == null || result.first != 200) {
            Log.e(TAG, "http status code :" + (result == null ? "NULL" : result.first));
        } else {
            try {
                JSONObject jobj = new JSONObject(result.second);
                retPair = new Pair<>(true, jobj.getLong("time"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return retPair;
    }

    /**
     * Body-less PUT to the report URL for orderGuid; true only on 200.
     */
    public static boolean reportOrder(String userID, String session, String orderGuid) {
        HeadeBuilder hb = new HeadeBuilder();
        hb.add("ID",userID);
        hb.add("Session",session);
        Pair<Integer, String> result = HttpWork.putAsync(UrlUtils.getReportOderUrl(orderGuid), hb.toDict(), null, null);
        boolean ok;
        if (result == null || result.first != 200) {
            Log.e(TAG, "http status code :" + (result == null ? "NULL" : result.first));
            ok = false;
        } else{
            ok = true;
        }
        return ok;
    }

    /**
     * Returns the raw body of a GET on the guess URL for orderGuid, sent with "ID" and "Session"
     * headers, or null on failure.
     */
    public static String getGuessInfo(String orderGuid, String userID, String session) {
        String retStr = null;
        HeadeBuilder hb = new HeadeBuilder();
        hb.add("ID", userID);
        hb.add("Session", session);
        Pair<Integer, String> result = HttpWork.getAsync(UrlUtils.getGuessInfoUrl(orderGuid), hb.toDict());
        if (result == null || result.first != 200) {
            Log.e(TAG, result == null ? "result is null" : ("http status code :" + result.first));
        } else {
            if (result.second == null)
                return null;
            retStr = result.second;
        }
        return retStr;
    }

    /**
     * PUTs the guessed price as the "Price" header to the same URL that getGuessInfo reads. It
     * returns the raw pair and is null only when no result came back, so callers must read the
     * status.
     */
    public static Pair<Integer, String> guessPrice(String userID, String session, String orderGuid, int price) {
        HeadeBuilder hb = new HeadeBuilder();
        hb.add("ID", userID);
        hb.add("Session", session);
        hb.add("Price", price);
        Pair<Integer, String> result = HttpWork.putAsync(UrlUtils.getGuessInfoUrl(orderGuid), hb.toDict(), null, null);
        if (result == null) {
            Log.e(TAG, "http status code :" + (result == null ? "NULL" : result.first));
            result = null;
        }
        return result;
    }

    /**
     * Same raw-pair convention as guessPrice, sending the price to the buy URL for orderGuid.
     */
    public static Pair<Integer, String> itemIBuy(String userID, String session, String orderGuid, int price) {
        HeadeBuilder hb = new HeadeBuilder();
        hb.add("ID", userID);
        hb.add("Session", session);
        hb.add("Price", price);
        Pair<Integer, String> result = HttpWork.putAsync(UrlUtils.getItemIBuyUrl(orderGuid), hb.toDict(), null, null);
        if (result == null) {
            Log.e(TAG, "http status code :NULL");
            result = null;
        }
        return result;
    }

    /**
     * Returns the raw body of an unauthenticated GET on the badge URL for userID, or null on
     * failure.
     */
    public static String getBadgeInfo(String userID) {
        String retStr = null;
        Pair<Integer, String> result = HttpWork.getAsync(UrlUtils.getBadgeInfoUrl(userID), null);
        if (result == null || result.first != 200) {
            Log.e(TAG, result == null ? "result is null" : ("http status code :" + result.first));
        } else {
            if (result.second == null)
                return null;
            retStr = result.second;
        }
        return retStr;
    }

    /**
     * Every field, including "Star" as an int, goes as a header on a POST whose body is an empty
     * JSON string; true only on 200.
     */
    public static boolean sellerComment(String userID, String session, String orderGuid, String payGuid, String message, int star) {
        HeadeBuilder hb = new HeadeBuilder();
        hb.add("PayGuid", payGuid);
        hb.add("ID", userID);
        hb.add("Session", session);
        hb.add("Message", message);
        hb.add("Star", star);
        Pair<Integer, String> result = HttpWork.postAsync(UrlUtils.getSellerCommentUrl(orderGuid), hb.toDict(), "", HttpWork.JSON);
        boolean ok;
        if (result == null || result.first != 200) {
            Log.e(TAG, "http status code :" + (result == null ? "NULL" : result.first));
            ok = false;
        } else{
            ok = true;
        }
        return ok;
    }

    /**
     * First of five order-state calls (buyerRefund, buyerPay, sellerSend, sellerRefund,
     * sellerDispute). They share one shape: a body-less PUT with "ID", "Session" and "PayGuid"
     * headers, returning true only on 200, and they differ only in the URL taken from UrlUtils.
     */
    public static boolean buyerRefund(String userID, String session, String orderGuid, String payGuid) {
        HeadeBuilder hb = new HeadeBuilder();
        hb.add("ID",userID);
        hb.add("Session",session);
        hb.add("PayGuid", payGuid);
        Pair<Integer, String> result = HttpWork.putAsync(UrlUtils.getBuyerRefundUrl(orderGuid), hb.toDict(), null, null);
        boolean ok;
        if (result == null || result.first != 200) {
            Log.e(TAG, "http status code :" + (result == null ? "NULL" : result.first));
            ok = false;
        } else{
            ok = true;
        }
        return ok;
    }

    /**
     * Same shape as buyerRefund, on the buyer-buy URL for orderGuid.
     */
    public static boolean buyerPay(String userID, String session, String orderGuid, String payGuid) {
        HeadeBuilder hb = new HeadeBuilder();
        hb.add("ID",userID);
        hb.add("Session",session);
        hb.add("PayGuid", payGuid);
        Pair<Integer, String> result = HttpWork.putAsync(UrlUtils.getBuyerBuyUrl(orderGuid), hb.toDict(), null, null);
        boolean ok;
        if (result == null || result.first != 200) {
            Log.e(TAG, "http status code :" + (result == null ? "NULL" : result.first));
            ok = false;
        } else{
            ok = true;
        }
        return ok;
    }

    /**
     * Same shape as buyerRefund, on the seller-send URL for orderGuid.
     */
    public static boolean sellerSend(String userID, String session, String orderGuid, String payGuid) {
        HeadeBuilder hb = new HeadeBuilder();
        hb.add("ID",userID);
        hb.add("Session",session);
        hb.add("PayGuid", payGuid);
        Pair<Integer, String> result = HttpWork.putAsync(UrlUtils.getSellerSendUrl(orderGuid), hb.toDict(), null, null);
        boolean ok;
        if (result == null || result.first != 200) {
            Log.e(TAG, "http status code :" + (result == null ? "NULL" : result.first));
            ok = false;
        } else{
            ok = true;
        }
        return ok;
    }

    /**
     * Same shape as buyerRefund, on the seller-refund URL for orderGuid.
     */
    public static boolean sellerRefund(String userID, String session, String orderGuid, String payGuid) {
        HeadeBuilder hb = new HeadeBuilder();
        hb.add("ID",userID);
        hb.add("Session",session);
        hb.add("PayGuid", payGuid);
        Pair<Integer, String> result = HttpWork.putAsync(UrlUtils.getSellerRefundUrl(orderGuid), hb.toDict(), null, null);
        boolean ok;
        if (result == null || result.first != 200) {
            Log.e(TAG, "http status code :" + (result == null ? "NULL" : result.first));
            ok = false;
        } else{
            ok = true;
        }
        return ok;
    }

    /**
     * Same shape as buyerRefund, on the seller-dispute URL for orderGuid.
     */
    public static boolean sellerDispute(String userID, String session, String orderGuid, String payGuid) {
        HeadeBuilder hb = new HeadeBuilder();
        hb.add("ID",userID);
        hb.add("Session",session);
        hb.add("PayGuid", payGuid);
        Pair<Integer, String> result = HttpWork.putAsync(UrlUtils.getSellerDisputeUrl(orderGuid), hb.toDict(), null, null);
        boolean ok;
        if (result == null || result.first != 200) {
            Log.e(TAG, "http status code :" + (result == null ? "NULL" : result.first));
            ok = false;
        } else{
            ok = true;
        }
        return ok;
    }

    /**
     * GETs the social-login URL for uid with a "SocialType" header and returns the raw pair, or
     * null when no result came back.
     */
    public static Pair<Integer, String> socialLogin(String uid, String socialType) {
        HeadeBuilder hb = new HeadeBuilder();
        hb.add("SocialType", socialType);
        Pair<Integer, String> result = HttpWork.getAsync(UrlUtils.getSocialLoginUrl(uid), hb.toDict());
        if (result == null) {
            Log.e(TAG, "result is null");
            result = null;
        }
        return result;
    }

    /**
     * Returns only the status code, or null when no result came back; the body is ignored, so
     * callers compare the Integer against the codes they expect, such as 200.
     */
    public static Integer socialBind(String userID, String socialType, String socialUid, String socialName) {
        Integer status = null;
        HeadeBuilder hb = new HeadeBuilder();
        hb.add("SocialType", socialType);
        hb.add("SocialUid", socialUid);
        hb.add("SocialName", socialName);
        Pair<Integer, String> result = HttpWork.putAsync(UrlUtils.getSocialBindUrl(userID), hb.toDict(), null, null);
        if (result == null) {
            Log.e(TAG, "http status code : NULL");
        } else {
            status = result.first;
        }
        return status;
    }

    /**
     * Returns the raw pair of a header-less GET on the index-images URL, or null when no result
     * came back.
     */
    public static Pair<Integer, String> getIndexImgs() {
        Pair<Integer, String> result = HttpWork.getAsync(UrlUtils.getIndexImgsUrl(), null);
        if (result == null) {
            Log.e(TAG, "result is null");
            result = null;
        }
        return result;
    }

    /**
     * Returns the raw pair of a header-less GET on the update-check URL, or null when no result
     * came back.
     */
    public static Pair<Integer, String> checkUpdate() {
        Pair<Integer, String> result = HttpWork.getAsync(UrlUtils.getCheckUpdateUrl(), null);
        if (result == null) {
            Log.e(TAG, "result is null");
            result = null;
        }
        return result;
    }

    /**
     * Body-less PUT with "ID" and "Session" headers that returns HttpWork's result as is,
     * including null.
     */
    public static Pair<Integer, String> unShelf(String userID, String session, String orderGuid) {
        HeadeBuilder hb = new HeadeBuilder();
        hb.add("ID", userID);
        hb.add("Session", session);
        return HttpWork.putAsync(UrlUtils.getUnshelfUrl(orderGuid),hb.toDict(), null, null);
    }

    /**
     * Follows the verfyPhone convention on the reset-password URL: the code and password go as
     * headers, and the method returns a (status, success) pair, throwing only when no result came
     * back.
     */
    public static Pair<Integer, Boolean> resetPassword(String phoneNum, String verfyCode, String password) throws NetConnectError {
        Pair<Integer, Boolean> resultPair;
        HeadeBuilder hb = new HeadeBuilder();
        hb.add("Code",verfyCode);
        hb.add("Password",password);
        Pair<Integer, String> result = HttpWork.putAsync(UrlUtils.getResetPasswordUrl(phoneNum), hb.toDict(),
                null, null);
        if (result == null) {
            Log.e(TAG, "net error");
            throw new NetConnectError("net error");
        } else if (result.first != 200) {
            Log.e(TAG, "http status code :" + result.first);
            resultPair = new Pair<>(result.first, false);
        } else {
            resultPair = new Pair<>(200, true);
        }
        return resultPair;
    }

    /**
     * Returns the raw pair of a GET on the find-friend URL for findID, with userID sent under the
     * "UserID" header name held in uIDStr.
     */
    public static Pair<Integer, String> findFriendByName(String userID, String findID) {
        String uIDStr = "UserID";
        HeadeBuilder hb = new HeadeBuilder();
        hb.add(uIDStr, userID);
        Pair<Integer, String> result = HttpWork.getAsync(UrlUtils.getFindFriendByName(findID), hb.toDict());
        if (result == null) {
            Log.e(TAG, "result is null");
            result = null;
        }
        return result;
    }

}
