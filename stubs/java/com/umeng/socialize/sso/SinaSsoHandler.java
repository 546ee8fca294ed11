// Stand-in for the share and sign-in SDK (not served): the Sina Weibo handler.
package com.umeng.socialize.sso;

public class SinaSsoHandler extends UMSsoHandler {
}
