package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;

import java.util.List;

/**
 * Stand-in for the Facebook SDK's LoginButton (see com.facebook.Session): a plain button that
 * signs in through the stand-in Session of its screen when pressed.
 */
public class LoginButton extends Button {

    public LoginButton(Context context) {
        super(context);
        init();
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LoginButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // The label never changes, where the SDK's button switches to a log-out label once a
        // session opens.
        setText("Log in with Facebook");
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Session.openActiveSession(getContext());
            }
        });
    }

    /**
     * The stand-in service asks for no permissions, so the list is not used.
     */
    public void setReadPermissions(List<String> permissions) {
    }
}
