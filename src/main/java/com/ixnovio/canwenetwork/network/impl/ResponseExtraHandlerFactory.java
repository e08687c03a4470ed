package com.ixnovio.canwenetwork.network.impl;

import android.content.Context;

import com.ixnovio.canwenetwork.network.IResponseExtraHandler;
import com.ixnovio.canwenetwork.network.IResponseExtraHandlerFactory;

/**
 * This class can be called to get any specific handlers for response extras
 */
public class ResponseExtraHandlerFactory implements IResponseExtraHandlerFactory {
    private Context mContext = null;

    public ResponseExtraHandlerFactory(Context context) {
        mContext = context;
    }

    @Override
    public IResponseExtraHandler getHandler(String messageType) {
        // there is only one response extra handler
        return messageType.equals("special_event") ? new SpecialEventExtraHandler(mContext) : null;
    }
}
