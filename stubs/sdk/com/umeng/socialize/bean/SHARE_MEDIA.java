// Stand-in for the social sign-in SDK's platform names.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    QQ,
    SINA,
    QZONE,
    WEIXIN,
    WEIXIN_CIRCLE
}
