package com.ixnovio.canwenetwork.myprofile;

import android.view.View;
import android.widget.Button;

/**
 * Defines the interface for the type of views used to represent user fields.
 */
public interface IUserFieldView {

    /**
     * Sets whether or not we're in edit mode.
     *
     * @param editing whether or not we're in edit mode.
     */
    void setEditMode(boolean editing);

    /**
     * Determines whether or not we're in edit mode.
     *
     * @return whether or not we're in edit mode.
     */
    boolean getEditMode();

    /**
     * Sets the header text for the view.
     *
     * @param header the header text for the view.
     */
    void setHeader(String header);

    /**
     * Gets the header text for the view.
     *
     * @return the header text for the view.
     */
    String getHeader();

    /**
     * Sets the text for the view, i.e., the user field value.
     *
     * @param text the text for the view, i.e., the user field value.
     */
    void setText(String text);

    /**
     * Gets the text for the view, i.e., the user field value.
     *
     * @return the text for the view, i.e., the user field value.
     */
    String getText();

    /**
     * Sets whether or not the present user field is hidden on the profile.
     *
     * @param hidden whether or not the present user field is hidden on the profile.
     */
    void setHidden(boolean hidden);

    /**
     * Determines whether or not the present user field is hidden on the profile.
     *
     * @return whether or not the present user field is hidden on the profile.
     */
    boolean getHidden();

    /**
     * Gets the container view for the user field view.
     *
     * @return the container view for the user field view.
     */
    View getContainerView();

    /**
     * Gets the visiblity button for the user field view.
     *
     * @return the visiblity button for the user field view.
     */
    Button getVisibleButton();

}
