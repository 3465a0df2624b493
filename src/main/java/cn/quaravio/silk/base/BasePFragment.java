/*
 * Base fragment that, in debug mode, shows a toast with its class name and logs that name when it
 * is created. It also holds a single dialog that subclasses assign and close through
 * dismissDialog.
 */
package cn.quaravio.silk.base;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import cn.quaravio.silk.utils.LogUtils;
import cn.quaravio.silk.utils.ToastUtils;

public abstract class BasePFragment extends Fragment {

    public Dialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if(TApplication.getInstance().debugMode){
            ToastUtils.show("Class: "+getClass().getSimpleName());
            LogUtils.log(getClass().getSimpleName() + "");
        }
        super.onCreate(savedInstanceState);
    }

    public void dismissDialog(){
        // Clears the field only when the dialog is showing, so a dialog that is not showing stays
        // referenced.
        if(dialog!=null && dialog.isShowing()){
            dialog.dismiss();
            dialog = null;
        }
    }
}
