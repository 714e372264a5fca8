// Stand-in for the social sign-in SDK's session entity (a type only).
package com.umeng.socialize.bean;

public class SocializeEntity {
}
