// Stand-in for the RongCloud IM kit's IHistoryDataResultCallback: the result of a history load (null on error).
package io.rong.imkit.fragment;

public interface IHistoryDataResultCallback<T> {
    void onResult(T data);
}
