/*
 * Holds the package's custom permission name as a string constant.
 */
package com.galtalia.irzquickfind;

public final class Manifest
{
    public static final class permission
    {
        public static final String RECEIVE_AUTH_ANSWER = "com.galtalia.irzquickfind.RECEIVE_AUTH_ANSWER";
    }
}
