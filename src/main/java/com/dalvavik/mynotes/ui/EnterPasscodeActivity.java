/*
 * Shows a four-digit passcode keypad in one of three modes chosen by intent extras: unlock (the
 * default), enter the old passcode (ENTER_OLD), or set a new one (CHANGE_KEY). Each key press
 * changes code and calls checkCode, which redraws the four dots and acts by mode once four digits
 * are in. Setting a new passcode takes two copies of this activity. The first, with no
 * CONFIRM_KEY, starts a second carrying the typed code. The second compares the re-entry, stores
 * it under "passcode" and returns RESULT_OK, which makes the first finish too. Typed digits
 * survive recreation through the saved state bundle.
 */
package com.dalvavik.mynotes.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvavik.mynotes.AppLauncher;
import com.dalvavik.mynotes.R;
import com.dalvavik.mynotes.data.Preferences;
import com.dalvavik.mynotes.ui.base.BaseActivity;

public class EnterPasscodeActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Key under which the partly typed code is saved across recreation.
     */
    private final String CODE_KEY = "code";
    public static final String CONFIRM_KEY = "confirm";
    public static final String CHANGE_KEY = "change";
    public static final String ENTER_OLD = "old";

    /**
     * Request code for the confirmation copy started while setting a new passcode.
     */
    private static final int CONFIRM = 2;

    private ImageView passCodeDot0, passCodeDot1, passCodeDot2, passCodeDot3;
    private TextView hint, message;
    /**
     * Digits typed so far, from zero to four characters; onCreate makes sure it is never null
     * afterwards.
     */
    private String code;
    /**
     * The code typed on the first screen; it is set only in the confirmation copy and compared
     * with the re-entry there.
     */
    private String confirm;
    private boolean change;
    private boolean enterOldPasscode;
    private View dots;
    /**
     * True while the shake animation runs. onClick ignores presses then, so input cannot
     * interleave with the reset that runs when the animation ends.
     */
    private boolean animation = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.enter_passcode_activity);

        findViewById(R.id.button_0).setOnClickListener(this);
        findViewById(R.id.button_1).setOnClickListener(this);
        findViewById(R.id.button_2).setOnClickListener(this);
        findViewById(R.id.button_3).setOnClickListener(this);
        findViewById(R.id.button_4).setOnClickListener(this);
        findViewById(R.id.button_5).setOnClickListener(this);
        findViewById(R.id.button_6).setOnClickListener(this);
        findViewById(R.id.button_7).setOnClickListener(this);
        findViewById(R.id.button_8).setOnClickListener(this);
        findViewById(R.id.button_9).setOnClickListener(this);
        findViewById(R.id.button_del).setOnClickListener(this);

        passCodeDot0 = (ImageView) findViewById(R.id.passcode_dot_0);
        passCodeDot1 = (ImageView) findViewById(R.id.passcode_dot_1);
        passCodeDot2 = (ImageView) findViewById(R.id.passcode_dot_2);
        passCodeDot3 = (ImageView) findViewById(R.id.passcode_dot_3);

        dots = findViewById(R.id.dots);
        hint = (TextView) findViewById(R.id.hint);
        message = (TextView) findViewById(R.id.message);

        // Without extras every flag stays false and confirm null, which gives unlock mode.
        if (getIntent().getExtras() != null) {
            confirm = getIntent().getExtras().getString(EnterPasscodeActivity.CONFIRM_KEY);
            change = getIntent().getExtras().getBoolean(EnterPasscodeActivity.CHANGE_KEY);
            enterOldPasscode = getIntent().getExtras().getBoolean(EnterPasscodeActivity.ENTER_OLD, false);
        }
        if (savedInstanceState != null) {
            code = savedInstanceState.getString(CODE_KEY);
        }
        if (code == null) {
            code = "";
        }
        // Redraws restored digits. A first screen of a change holding four digits is still
        // waiting for onActivityResult, so it is left alone.
        if (code.length() < 4 || !change || confirm != null) {
            checkCode();
        }

        // The hint follows the mode: the first screen of a change asks for a code, the
        // confirmation copy asks for it again, and ENTER_OLD asks for the old one.
        if (change) {
            if (confirm == null) {
                hint.setText(R.string.passcode_enter_label);
            } else {
                hint.setText(R.string.passcode_reenter_label);
            }
        } else if (enterOldPasscode){
            hint.setText(R.string.passcode_old_label);
        } else {
            hint.setText(R.string.passcode_enter_label);
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        // Only the change and old-passcode modes get an Up arrow; leaving the unlock screen quits
        // through onBackPressed instead.
        if (change || enterOldPasscode) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        } else {
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        if (animation) return;
        // With four digits in, further presses are ignored. The screen then either finishes,
        // resets after the shake, or waits for the confirmation copy's result.
        if (code.length() == 4) return;
        switch(v.getId()) {
            case R.id.button_0:
                code += "0";
                checkCode();
                break;
            case R.id.button_1:
                code += "1";
                checkCode();
                break;
            case R.id.button_2:
                code += "2";
                checkCode();
                break;
            case R.id.button_3:
                code += "3";
                checkCode();
                break;
            case R.id.button_4:
                code += "4";
                checkCode();
                break;
            case R.id.button_5:
                code += "5";
                checkCode();
                break;
            case R.id.button_6:
                code += "6";
                checkCode();
                break;
            case R.id.button_7:
                code += "7";
                checkCode();
                break;
            case R.id.button_8:
                code += "8";
                checkCode();
                break;
            case R.id.button_9:
                code += "9";
                checkCode();
                break;
            // Delete on an empty code does nothing and skips the redraw.
            case R.id.button_del:
                if (code.length() > 0) {
                    code = code.substring(0, code.length() - 1);
                    checkCode();
                }
                break;
            default:
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up is routed to onBackPressed, so it follows the same quit rule as the back key.
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // In unlock mode, backing out starts AppLauncher with a "quit" extra and CLEAR_TOP, which
        // removes activities above it in the task. The change and old-passcode modes just close.
        if (!change && !enterOldPasscode) {
            Intent intent = new Intent(this, AppLauncher.class);
            intent.putExtra("quit", true)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(CODE_KEY, code);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // RESULT_OK means the confirmation copy stored the new passcode, so this first screen
            // finishes as well. Any other result, including backing out of the copy, clears the
            // digits and shows the mismatch message.
            case CONFIRM:
                if (resultCode == RESULT_OK) {
                    Log.d("MyNotes", "finish edit passcode");
                    finish();
                } else {
                    code = "";
                    checkCode();
                    message.setText(R.string.passcode_not_match_label);
                }
        }
    }

    private void checkCode() {
        // Dot i is drawn filled when more than i digits are typed, so "27" fills dots 0 and 1 and
        // leaves 2 and 3 as spaces.
        if (code.length() > 0) {
            passCodeDot0.setImageResource(R.drawable.passcode_dot);
        } else {
            passCodeDot0.setImageResource(R.drawable.passcode_space);
        }
        if (code.length() > 1) {
            passCodeDot1.setImageResource(R.drawable.passcode_dot);
        } else {
            passCodeDot1.setImageResource(R.drawable.passcode_space);
        }
        if (code.length() > 2) {
            passCodeDot2.setImageResource(R.drawable.passcode_dot);
        } else {
            passCodeDot2.setImageResource(R.drawable.passcode_space);
        }
        if (code.length() > 3) {
            passCodeDot3.setImageResource(R.drawable.passcode_dot);
        } else {
            passCodeDot3.setImageResource(R.drawable.passcode_space);
        }

        if (code.length() == 4) {
            if (!change) {
                // Unlock and old-passcode modes both check against the stored passcode, defaulting
                // to "". A four-digit entry can never equal "", so without a stored passcode
                // nothing passes.
                String passcode = Preferences.getString(this, "passcode", "");
                if (passcode.equals(code)) {
                    // Records in preferences that the passcode has been entered before returning
                    // RESULT_OK.
                    Preferences.putBoolean(this, "passcodeEntered", true);
                    setResult(RESULT_OK);
                    finish();

                } else {
                    message.setText(R.string.passcode_wrong_label);
                    // On a wrong code the dots shake. When the shake ends, the code is cleared and
                    // the dots redrawn, and the animation flag blocks input until then.
                    Animation animation = AnimationUtils.loadAnimation(this, R.anim.shake);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            EnterPasscodeActivity.this.animation = true;
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            EnterPasscodeActivity.this.animation = false;
                            EnterPasscodeActivity.this.code = "";
                            EnterPasscodeActivity.this.checkCode();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    dots.startAnimation(animation);
                }

            } else {
                // First screen of a change: it hands the four digits to a confirmation copy. This
                // screen keeps its four digits, so it ignores input until onActivityResult.
                if (confirm == null) {
                    Intent intent = new Intent(this, EnterPasscodeActivity.class)
                            .putExtra(CHANGE_KEY, true)
                            .putExtra(CONFIRM_KEY, code);
                    startActivityForResult(intent, CONFIRM);

                } else if (confirm.equals(code)) {
                    // A matching re-entry becomes the new stored passcode and is also marked as
                    // entered.
                    Preferences.putString(this, "passcode", code);
                    Preferences.putBoolean(this, "passcodeEntered", true);
                    setResult(RESULT_OK);
                    finish();

                } else {
                    // On a mismatch the copy shakes, then returns RESULT_CANCELED and closes. The
                    // first screen then clears its digits and shows the mismatch message.
                    message.setText(R.string.passcode_not_match_label);
                    Animation animation = AnimationUtils.loadAnimation(this, R.anim.shake);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            EnterPasscodeActivity.this.animation = true;
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            EnterPasscodeActivity.this.animation = false;
                            setResult(RESULT_CANCELED);
                            finish();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    dots.startAnimation(animation);
                }
            }
        }
    }
}
