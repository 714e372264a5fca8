// Stand-in for the social sign-in SDK's friend entry (the stand-in's friend lists are always empty).
package com.umeng.socialize.bean;

public class UMFriend {
    private String usid;
    private String name;

    public String getUsid() {
        return usid;
    }

    public String getName() {
        return name;
    }
}
