// Stand-in for JCore's JCommonService: the service the app subclasses for JPush's core connection. There is no push
// connection here, so it runs idle and binding to it gives nothing.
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
