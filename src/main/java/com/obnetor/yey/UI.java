/*
 * Null-tolerant helpers to enable or disable buttons. The ImageButton versions also switch the
 * background between gray and the blue button color. The Button versions change only the enabled
 * state.
 */
package com.obnetor.yey;

import android.graphics.Color;
import android.widget.Button;
import android.widget.ImageButton;

public class UI {
    public static void disableBtn(Button btn){
        if (btn==null)return;
        btn.setEnabled(false);
    }

    public static void enableBtn(Button btn){
        if (btn==null)return;
        btn.setEnabled(true);
    }

    public static void disableBtn(ImageButton btn){
        if (btn==null)return;
        btn.setEnabled(false);
        btn.setBackgroundColor(Color.GRAY);
    }

    public static void enableBtn(ImageButton btn){
        if (btn==null)return;
        btn.setEnabled(true);
        btn.setBackgroundColor(App.context.getResources().getColor(R.color.bgBlueBtn));
    }
}
