// Stand-in for Tencent QQ's com.tencent.tauth.UiError (the QQ SDK is not available here).
package com.tencent.tauth;

public class UiError {
}
