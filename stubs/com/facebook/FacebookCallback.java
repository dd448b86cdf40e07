// Stand-in for the Facebook SDK's result callback: no Facebook login is rebuilt here; the
// stand-in CallbackManager calls it when the login activity's result comes back.
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
