// Stand-in for JCore's JCommonService: the service the app subclasses for JPush's core; there is no push connection here,
// so it only exists to be bound (nothing to bind to).
package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class JCommonService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
