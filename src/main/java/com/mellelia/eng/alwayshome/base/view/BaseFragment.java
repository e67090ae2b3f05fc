/*
 * Fragment base whose getContext falls back to the application instance whenever the framework
 * context is null, as it is while the fragment is detached, so callers receive that object rather
 * than null.
 */
package com.mellelia.eng.alwayshome.base.view;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.mellelia.eng.alwayshome.base.application.AlwayshomeApplication;

public class BaseFragment extends Fragment{

    @Override
    public Context getContext() {
        Context context = super.getContext();
        if (context == null){
            return AlwayshomeApplication.getInstance();
        }else {
            return context;
        }
    }
}
