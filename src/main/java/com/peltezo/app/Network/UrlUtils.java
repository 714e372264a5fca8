/*
 * Builds the server's endpoint URLs by formatting the domain stored by init with a fixed path. For
 * most methods, one caller value is passed through encodeURL and appended as the last path
 * segment. The getters only build strings and send nothing. init must run first, because every
 * getter reads the shared static domain.
 */
package com.peltezo.app.Network;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UrlUtils {
    private static final String TAG = "UrlUtils";
    /**
     * Shared by every getter. Before init it is null, and %s prints that as the text null, giving
     * URLs like null/version. A trailing slash is not stripped, so init("D/") yields D//version.
     */
    private static String mDomain;

    public static void init(String domain) {
        mDomain = domain;
    }

    /**
     * Fixed path with no caller value; the path text is sent exactly as written, so the server
     * must match it character for character.
     */
    public static String getNotifyUrl() {
        return String.format("%s/alipay/pay_end_nofity", mDomain);
    }

    public static String getRegisterUrl(String userID) {
        // With domain D and userID "u 1", this gives D/user/u+1, because encodeURL turns the space
        // into a plus sign.
        return String.format("%s/user/%s", mDomain, encodeURL(userID));
    }

    public static String getLoginUrl(String userID) {
        // A userID of "a/b" gives D/user/session/a%2Fb: the slash is encoded, so a value can never
        // add extra path levels.
        return String.format("%s/user/session/%s", mDomain, encodeURL(userID));
    }

    public static String getLoginByPhoneUrl(String phoneNum) {
        // A phone number "+86 123" is encoded as %2B86+123, because a literal plus becomes %2B and
        // the space becomes a plus sign.
        return String.format("%s/user/phone/session/%s", mDomain, encodeURL(phoneNum));
    }

    public static String getUserThumbnailTokenUrl(String userID) {
        return String.format("%s/user/profile/thumbnail/token/%s", mDomain, encodeURL(userID));
    }

    public static String getOderUrl() {
        // Takes no argument; the v2 segment is part of the fixed path.
        return String.format("%s/order/v2", mDomain);
    }

    public static String getVerfyPhoneUrl(String phoneNum) {
        return String.format("%s/phone/verfy/%s", mDomain, encodeURL(phoneNum));
    }

    public static String getOrderInfoUrl(String guid) {
        return String.format("%s/order/info/%s", mDomain, encodeURL(guid));
    }

    public static String getOrderGUIDUrl(String userID)
    {
        return String.format("%s/order/guid/%s", mDomain, encodeURL(userID));
    }

    public static String getOrderImgToken(String guid)
    {
        return String.format("%s/order/img/token/%s", mDomain, encodeURL(guid));
    }

    public static String getPublishItemUrl(String userID) {
        return String.format("%s/seller/sell/%s", mDomain, encodeURL(userID));
    }

    public static String getUserInfoUrl(String userID) {
        // Builds exactly the same URL as getRegisterUrl for the same userID.
        return String.format("%s/user/%s", mDomain, encodeURL(userID));
    }

    public static String getSellerCreditUrl(String userID) {
        return String.format("%s/seller/credit/%s", mDomain, encodeURL(userID));
    }

    public static String getAddFavoritesUrl(String guid) {
        return String.format("%s/order/favorites/%s", mDomain, encodeURL(guid));
    }

    public static String getFollowUrl(String userID) {
        return String.format("%s/user/follow/%s", mDomain, encodeURL(userID));
    }

    public static String getFansUrl(String userID) {
        return String.format("%s/user/fans/%s", mDomain, encodeURL(userID));
    }

    public static String getCategoryUrl(String category) {
        return String.format("%s/category/%s", mDomain, encodeURL(category));
    }

    public static String getModifyProfileUrl(String userID) {
        return String.format("%s/user/profile/%s", mDomain, encodeURL(userID));
    }

    public static String getFeedbackUrl(String userID) {
        return String.format("%s/suggestion/%s", mDomain, encodeURL(userID));
    }

    public static String getNotifyInfoUrl(String userID) {
        return String.format("%s/user/notify/%s", mDomain, encodeURL(userID));
    }

    public static String getDiscussUrl(String guid) {
        return String.format("%s/order/comment/%s", mDomain, encodeURL(guid));
    }

    public static String getNameVerifyInfoUrl(String userID) {
        return String.format("%s/user/verify/idcard/%s", mDomain, encodeURL(userID));
    }

    public static String getIDVerifyImgToken(String userID){
        // Uses the verfy segment as written, which differs from the verify segment used by
        // getNameVerifyInfoUrl.
        return String.format("%s/user/verfy/idcard/token/%s", mDomain, encodeURL(userID));
    }

    public static String getUploadNameVerifyInfoUrl(String userID) {
        // Builds exactly the same URL as getNameVerifyInfoUrl for the same userID.
        return String.format("%s/user/verify/idcard/%s", mDomain, encodeURL(userID));
    }

    public static String getPeltezoTradeNoUrl(String userID) {
        return String.format("%s/alipay/out_trade_no/%s", mDomain, encodeURL(userID));
    }

    public static String getPrivateMsg(String friendID) {
        // The encoded segment is the other user's ID, not the caller's own.
        return String.format("%s/user/msg/%s", mDomain, encodeURL(friendID));
    }

    public static String getReportOderUrl(String orderGuid) {
        return String.format("%s/order/argue/%s", mDomain, encodeURL(orderGuid));
    }

    public static String getOnSellUrl(String userID) {
        return String.format("%s/seller/onsell/%s", mDomain, encodeURL(userID));
    }

    public static String getSelledUrl(String userID) {
        // Versioned path, with v2 placed before the encoded userID.
        return String.format("%s/seller/selled/v2/%s", mDomain, encodeURL(userID));
    }

    public static String getBuyedUrl(String userID) {
        // Same layout as getSelledUrl, but under the buyer path.
        return String.format("%s/buyer/buyed/v2/%s", mDomain, encodeURL(userID));
    }

    public static String getTradeMsgUrl(String userID) {
        return String.format("%s/trade/msg/%s", mDomain, encodeURL(userID));
    }

    public static String getChatListUrl(String userID) {
        return String.format("%s/user/msg_list/%s", mDomain, encodeURL(userID));
    }

    public static String getMyCoinUrl(String userID) {
        return String.format("%s/user/my_coin/%s", mDomain, encodeURL(userID));
    }

    public static String getGuessInfoUrl(String orderGuid)
    {
        return String.format("%s/order/guess/%s", mDomain, encodeURL(orderGuid));
    }

    public static String getItemIBuyUrl(String orderGuid)
    {
        return String.format("%s/order/bid/%s", mDomain, encodeURL(orderGuid));
    }

    public static String getBadgeInfoUrl(String userID) {
        return String.format("%s/user/badge/%s", mDomain, encodeURL(userID));
    }

    public static String getSellerCommentUrl(String userID) {
        return String.format("%s/seller/comment/%s", mDomain, encodeURL(userID));
    }

    public static String getFindFriendsByPhoneUrl(String userID) {
        return String.format("%s/user/friends/phone/%s", mDomain, encodeURL(userID));
    }

    public static String getFindFriendsBySocialUrl(String userID)
    {
        return String.format("%s/user/friends/social/%s", mDomain, encodeURL(userID));
    }

    public static String getLikeOderUrl() {
        // The bare favorites path with no segment, unlike getAddFavoritesUrl, which appends an
        // order guid.
        return String.format("%s/order/favorites", mDomain);
    }

    public static String getBuyerRefundUrl(String orderGuid){
        return String.format("%s/buyer/refund/%s", mDomain, encodeURL(orderGuid));
    }

    public static String getBuyerBuyUrl(String orderGuid){
        return String.format("%s/buyer/pay/%s", mDomain, encodeURL(orderGuid));
    }

    public static String getSellerSendUrl(String orderGuid) {
        return String.format("%s/seller/send/%s", mDomain, encodeURL(orderGuid));
    }

    public static String getSellerRefundUrl(String orderGuid) {
        return String.format("%s/seller/refund/%s", mDomain, encodeURL(orderGuid));
    }

    public static String getSellerDisputeUrl(String orderGuid) {
        return String.format("%s/seller/dispute/%s", mDomain, encodeURL(orderGuid));
    }

    public static String getSocialLoginUrl(String uid){
        return String.format("%s/user/social/session/%s", mDomain, encodeURL(uid));
    }

    public static String getSocialBindUrl(String userID) {
        return String.format("%s/user/social/bind/%s", mDomain, encodeURL(userID));
    }

    public static String getShowDotUrl(String userID) {
        return String.format("%s/user/notify/new/%s", mDomain, encodeURL(userID));
    }

    public static String getIndexImgsUrl(){
        // Fixed path with no argument, like the tag and version getters below.
        return String.format("%s/index/ad", mDomain);
    }

    public static String getHotTags() {
        return String.format("%s/tag/hot", mDomain);
    }

    public static String getRecommendTags() {
        return String.format("%s/tag/recommend", mDomain);
    }

    public static String getCheckUpdateUrl() {
        return String.format("%s/version", mDomain);
    }

    public static String getUnshelfUrl(String orderGuid){
        return String.format("%s/seller/unshelf/%s", mDomain, encodeURL(orderGuid));
    }

    public static String getReplycommentUrl(String userID) {
        return String.format("%s/user/replycomment/%s", mDomain, encodeURL(userID));
    }

    public static String getResetPasswordUrl(String num){
        // The encoded value is whatever identifier the caller passes as num.
        return String.format("%s/user/password/reset/%s", mDomain, encodeURL(num));
    }

    public static String getFindFriendByName(String userID) {
        return String.format("%s/user/friends/find/%s", mDomain, encodeURL(userID));
    }

    /**
     * Applies form encoding, which differs from strict path encoding: spaces become plus signs,
     * and reserved characters such as / ? & become %XX escapes. Java accepts utf8 as a name for
     * UTF-8. If the encoding is rejected, the call logs and returns null, which the getters then
     * print as the text null.
     */
    public static String encodeURL(String url) {
        try {
            return URLEncoder.encode(url, "utf8");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "url:" + url);
            e.printStackTrace();
        }
        return null;
    }
}
