/*
 * On every ACTION_DOWN it checks whether focus sits in an EditText and the touch point lies
 * outside that field's on-screen area, and if so hides the keyboard through App.hideKeyboard.
 */
package com.obnetor.yey.views;

import android.graphics.Rect;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.obnetor.yey.App;

/**
 * Base activity that hides the soft keyboard when a touch lands outside the focused text field.
 */
public class AppCompatActivityAutoKb extends AppCompatActivity {

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View focused = getCurrentFocus();
            if (focused instanceof EditText) {
                Rect rect = new Rect();
                // The global visible rect is in screen coordinates, matching getRawX/getRawY
                // below; view-relative getX/getY would not match it.
                focused.getGlobalVisibleRect(rect);
                if (!rect.contains((int) ev.getRawX(), (int) ev.getRawY()))
                    App.hideKeyboard(this);
            }
        }
        // Always passed on, so the touch still reaches its target after the keyboard is hidden.
        return super.dispatchTouchEvent(ev);
    }
}
