/*
 * Stand-in for the host framework's listener of one login.
 */
package cn.sharesdk.framework.authorize;

import android.os.Bundle;

public interface AuthorizeListener {
    void onComplete(Bundle values);

    void onError(Throwable t);

    void onCancel();
}
