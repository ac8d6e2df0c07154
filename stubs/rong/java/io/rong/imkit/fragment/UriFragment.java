// Stand-in for the RongCloud IM kit's UriFragment: a fragment configured by a rong:// URI; initFragment
// gets the URI once the view exists (or at once if it is set later).
package io.rong.imkit.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

public abstract class UriFragment extends Fragment {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Uri uri;

    protected abstract void initFragment(Uri uri);

    public void setUri(Uri uri) { this.uri = uri; if (getView() != null) initFragment(uri); }
    public Uri getUri() { return uri; }
    public Handler getHandler() { return handler; }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (uri != null) initFragment(uri);
    }
}
