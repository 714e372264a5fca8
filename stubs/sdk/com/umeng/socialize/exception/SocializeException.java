// Stand-in for the social sign-in SDK's error type (never raised by the stand-in).
package com.umeng.socialize.exception;

public class SocializeException extends Exception {
}
