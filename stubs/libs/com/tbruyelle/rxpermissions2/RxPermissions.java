package com.tbruyelle.rxpermissions2;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Predicate;

/**
 * Stand-in for RxPermissions2's RxPermissions: only the members this app calls. Permissions
 * already granted answer at once; the others are asked of the system through a headless
 * fragment (tag "RxPermissions") added to the activity, whose onRequestPermissionsResult
 * answers them and removes it. Call on the main thread.
 */
public class RxPermissions {
    private final Activity mActivity;

    public RxPermissions(Activity activity) {
        mActivity = activity;
    }

    /** One answer: true only when every permission is granted. */
    public Observable<Boolean> request(String... permissions) {
        return requestEach(permissions).all(new Predicate<Permission>() {
            public boolean test(Permission permission) {
                return permission.granted;
            }
        }).toObservable();
    }

    /** One Permission for each name, then completes. */
    public Observable<Permission> requestEach(final String... permissions) {
        return Observable.create(new ObservableOnSubscribe<Permission>() {
            public void subscribe(ObservableEmitter<Permission> emitter) {
                List<String> missing = new ArrayList<String>();
                for (String name : permissions) {
                    if (mActivity.checkSelfPermission(name) == PackageManager.PERMISSION_GRANTED) {
                        emitter.onNext(new Permission(name, true, false));
                    } else {
                        missing.add(name);
                    }
                }
                if (missing.isEmpty()) {
                    emitter.onComplete();
                    return;
                }
                RequestFragment fragment = new RequestFragment();
                fragment.mEmitter = emitter;
                fragment.mNames = missing.toArray(new String[0]);
                mActivity.getFragmentManager().beginTransaction().add(fragment, "RxPermissions").commitNow();
                fragment.requestPermissions(fragment.mNames, 42);
            }
        });
    }

    public static class RequestFragment extends Fragment {
        ObservableEmitter<Permission> mEmitter;
        String[] mNames;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // A dismissed system dialog answers with no results: those count as refused.
            for (int i = 0; i < mNames.length; i++) {
                boolean granted = i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED;
                mEmitter.onNext(new Permission(mNames[i], granted,
                        !granted && getActivity().shouldShowRequestPermissionRationale(mNames[i])));
            }
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            mEmitter.onComplete();
        }
    }
}
