/*
 * Shows a countdown, then routes to the home screen or the login page; tapping the jump button
 * routes at once and stops the countdown. Routing reads the saved account, logs in quietly when
 * one exists, and for parents waits for a current child before opening home.
 */
package com.obnetor.yey;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class SplashActivity extends Activity {
    Handler handler;
    Button button;
    TextView tv_redirect_tip;

    /**
     * Decremented once per one-second tick; the runnable routes when it reads zero.
     */
    int countdown = 5;
    /**
     * Number of one-second waits a parent has spent for curChildId; the tip is shown on the sixth.
     */
    int childWaits = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        handler = new Handler();
        tv_redirect_tip = findViewById(R.id.tv_splash_tip1);
        button = findViewById(R.id.jump_button);
        int redirect = getIntent().getIntExtra("redirect", 0);
        tv_redirect_tip.setVisibility(redirect == 1 ? View.VISIBLE : View.INVISIBLE);

        // Each tick reposts itself before decrementing: ticks at 1 to 5 seconds show 4 down to 0,
        // and the tick at 6 seconds finds countdown 0 and routes without reposting.
        final Runnable runnable = new Runnable(){
            @Override
            public void run() {
                if(countdown == 0) {
                    checkRoute();
                } else {
                    handler.postDelayed(this,1000);
                    countdown--;
                    button.setText(countdown + "");
                }
            }
        };
        handler.postDelayed(runnable,1000);
        button.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                checkRoute();
                // Removing the runnable stops a later tick from routing a second time.
                handler.removeCallbacks(runnable);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // A splash left during the countdown must not route when its next tick comes.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    void checkRoute() {
        SharedPreferences sp = App.sharedPreferences("acc");
        int uid = sp.getInt("uid", -1);
        int type = sp.getInt("type", -1);
        // Missing keys read as -1, so both values must have been saved as positive numbers to
        // count as an account.
        boolean hasAccount = uid > 0 && type > 0;
        if(hasAccount) {
            App.quietLogin(new Funcs.DelayCallbackInterface() {
                public void onDelayFinished() {
                    if (App.user.state == 1) {
                        nav2HomeActivity();
                    } else {
                        toLoginPage();
                    }

                }
            });
        } else {
            toLoginPage();
            // The clear-task flag in toLoginPage already removes this task's activities; finishing
            // here also ends the splash directly.
            this.finish();
        }
    }

    void toLoginPage() {
        App.cleanUserPref();

        Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }


    /**
     * Parents are rechecked once a second until curChildId is positive; other users go home after
     * one second.
     */
    void nav2HomeActivity() {
        if (App.user.isParent()) {
            Funcs.delay(this, 1000, new Funcs.DelayCallbackInterface() {
                @Override
                public void onDelayFinished() {
                    // 等待curChildId, 超过5次则提示没有孩子
                    if (++childWaits > 5) {
                        tv_redirect_tip.setText("你没有孩子，请联系学校");
                        tv_redirect_tip.setVisibility(View.VISIBLE);
                        return;
                    }

                    if (App.user.curChildId > 0) {
                        startHomeDelayed();
                    } else {
                        nav2HomeActivity();
                    }
                }
            });
        } else {
            startHomeDelayed();
        }
    }

    /**
     * Waits one second, then starts home in a new cleared task and finishes the splash.
     */
    void startHomeDelayed() {
        Funcs.delay(this, 1000, new Funcs.DelayCallbackInterface() {
            @Override
            public void onDelayFinished() {
                Intent intent = new Intent(SplashActivity.this, HomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);

                finish();
            }
        });
    }

}
