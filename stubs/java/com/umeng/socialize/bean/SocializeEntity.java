// Stand-in for the share and sign-in SDK (not served): what a share is reported against, i.e. the service (by its descriptor) that shared it.
package com.umeng.socialize.bean;

public class SocializeEntity {
    public final String descriptor;

    public SocializeEntity(String descriptor) {
        this.descriptor = descriptor;
    }
}
