/*
 * Shows one profile field as a header, a value and a show/hide button inside a row that the
 * constructor inflates and appends to the activity's sections holder. Two flags drive the row:
 * mEditing, set by setEditMode, and mHidden, set by setHidden or by a button click. In edit mode a
 * hidden row stays on screen with an overlay background and a "show" label, while outside edit
 * mode a hidden row is removed with GONE. Each click flips mHidden, writes the new visibility onto
 * the Field kept in the button's tag and logs an analytics event.
 */
package com.ixnovio.canwenetwork.myprofile.impl;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixnovio.canwenetwork.R;
import com.ixnovio.canwenetwork.model.Field;
import com.ixnovio.canwenetwork.myprofile.IUserFieldView;
import com.ixnovio.canwenetwork.utils.AnalyticsUtil;
import com.ixnovio.canwenetwork.utils.Logger;
import com.ixnovio.canwenetwork.utils.UIUtil;

/**
 * Defines a view for a specific user field that comprises a label and value.
 */
public class UserFieldView implements IUserFieldView {

    /**
     * Read by setHidden to decide whether the row's visibility may change, so a field hidden while
     * editing stays on screen until edit mode ends.
     */
    protected boolean mEditing;
    protected Button mVisibleButton;
    protected View mContainer;
    protected TextView mHeader;
    protected TextView mText;
    protected boolean mHidden;
    /**
     * All view fields are protected so that a subclass using the no-argument constructor can fill
     * them from its own layout.
     */
    protected Activity mActivity;

    /**
     * Leaves every view field null, so the caller or subclass must assign them before any other
     * method runs.
     */
    public UserFieldView() {

    }

    /**
     * Constructs a {@link com.ixnovio.canwenetwork.myprofile.impl.UserFieldView}.
     *
     * @param activity the parent {@link android.app.Activity}.
     * @param field    the {@link com.ixnovio.canwenetwork.model.Field} to be represented by this {@link
     *                 com.ixnovio.canwenetwork.myprofile.impl.UserFieldView}.
     */
    public UserFieldView(Activity activity, Field field) {
        mActivity = activity;
        mHidden = false;
        mContainer = mActivity.getLayoutInflater().inflate(R.layout.section_item, null);
        ((LinearLayout) activity.findViewById(R.id.sections_holder)).addView(mContainer);
        mHeader = (TextView) mContainer.findViewById(R.id.section_header);
        mText = (TextView) mContainer.findViewById(R.id.section_text);
        mVisibleButton = (Button) mContainer.findViewById(R.id.section_visibility);
        // The tag carries the Field to the click listener, which reads it back through v.getTag()
        // rather than holding its own reference.
        mVisibleButton.setTag(field);
        // Runs last because it styles and wires the three views found just above.
        setupUI();
    }

    @Override
    public void setEditMode(boolean editing) {
        try {
            mEditing = editing;
            // In edit mode the row is always shown so the user can unhide it, and the hidden state
            // is marked only by the overlay and the button label.
            if (mEditing) {
                mContainer.setVisibility(View.VISIBLE);
                mVisibleButton.setVisibility(View.VISIBLE);
                if (getHidden()) {
                    mContainer.setBackgroundResource(R.drawable.inactive_overlay);
                    mVisibleButton.setText(R.string.show_label);
                } else {
                    mContainer.setBackgroundResource(0);
                    mVisibleButton.setText(R.string.hide_label);
                }
            } else {
                if (getHidden()) {
                    mContainer.setVisibility(View.GONE);
                } else {
                    mContainer.setVisibility(View.VISIBLE);
                }
                // INVISIBLE rather than GONE keeps the button's space in the layout when edit mode
                // ends.
                mVisibleButton.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            Logger.error("", e);
        }
    }

    @Override
    public boolean getEditMode() {
        return mEditing;
    }

    @Override
    public void setHeader(String header) {
        mHeader.setText(header);

    }

    @Override
    public String getHeader() {
        return mHeader.getText().toString();
    }

    @Override
    public void setText(String text) {
        mText.setText(text);
    }

    @Override
    public String getText() {
        return mText.getText().toString();
    }

    @Override
    public void setHidden(boolean hidden) {
        mHidden = hidden;
        try {
            mVisibleButton.setText(getHidden() ? R.string.show_label : R.string.hide_label);
            if (getHidden()) {
                mContainer.setBackgroundResource(R.drawable.inactive_overlay);
            } else {
                mContainer.setBackgroundDrawable(null);
            }
            // Outside edit mode the hidden flag maps straight to GONE or VISIBLE, and in edit mode
            // the call from setEditMode applies visibility instead.
            if (!getEditMode()) {
                mContainer.setVisibility(hidden ? View.GONE : View.VISIBLE);
            }
        } catch (Exception e) {
            Logger.error("", e);
        }
    }

    @Override
    public boolean getHidden() {
        return mHidden;
    }

    @Override
    public View getContainerView() {
        return mContainer;
    }

    @Override
    public Button getVisibleButton() {
        return mVisibleButton;
    }

    private void setupUI() {
        UIUtil.setFont(mHeader, UIUtil.CWNFont.NEVIS, mActivity);
        UIUtil.setFont(mText, UIUtil.CWNFont.MUSEO_500_SANS, mActivity);
        UIUtil.fixDivider(mContainer.findViewById(R.id.div));
        UIUtil.setFont(mVisibleButton, UIUtil.CWNFont.NEVIS, mActivity);
        mVisibleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The state is flipped first, so both reads of getHidden below see the new
                    // value: for a visible field a click calls setHidden(true), stores 0 on the
                    // Field and logs "Field Hidden".
                    setHidden(!getHidden());
                    // 1 = visible on the profile, 0 = hidden
                    ((Field) v.getTag()).setVisibility(getHidden() ? 0 : 1);
                    AnalyticsUtil.logEvent("Profile", getHidden() ? "Field Hidden" : "Field Unhidden",
                            ((Field) v.getTag()).getLabel());
                } catch (Exception e) {
                    Logger.error("", e);
                }
            }
        });
    }
}
