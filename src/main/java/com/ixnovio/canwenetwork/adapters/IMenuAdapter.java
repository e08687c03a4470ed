/*
 * Contract for a menu adapter: supply the fixed menu entries and set up the menu.
 */
package com.ixnovio.canwenetwork.adapters;

import com.ixnovio.canwenetwork.adapters.impl.MenuAdapter;

import java.util.ArrayList;

public interface IMenuAdapter {
    public ArrayList<MenuAdapter.MenuItem> getStaticMenuItems();
    public void initMenu();
}
