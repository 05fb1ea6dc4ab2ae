package com.quameno.s7plcdroid;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.quameno.graph.DrawGraphs;

/**
 * The graph screen: one DrawGraphs filling the fragment, fed through setValue. A long press on the
 * graph opens its options (context) menu. Expand hides the action bar until Expand again or until
 * the screen is hidden.
 */
public class Drawing extends Fragment
{
    private DrawGraphs graph;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        graph = new DrawGraphs(getContext(), "Graph", 1, false, Color.BLUE);
        graph.setId(View.generateViewId());
        // The graph handles its own touches, so the view never long-clicks by itself. Without the
        // internal menu the graph reports its long press, which opens the context menu here.
        graph.isInternalMenu = false;
        graph.setOnDrawGraphsClickListener(new DrawGraphs.onDrawGraphsClickListener()
        {
            @Override
            public void onClick(DrawGraphs drawGraphs, boolean isLong)
            {
                if (isLong) drawGraphs.showContextMenu();
            }
        });
        registerForContextMenu(graph);
        return graph;
    }

    /** Adds a value to the graph; ignored until the view exists. */
    public void setValue(float value)
    {
        if (graph != null) graph.setValue(value);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        // The host hides every group first; a hidden fragment gets no call.
        menu.setGroupVisible(R.id.menu_grp_drawing, true);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        graph.addMenus(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The graph's items carry its view id; other screens' items are not ours.
        if (graph == null || item.getItemId() != graph.getId()) return super.onContextItemSelected(item);
        int result = graph.checkMenus(item);
        if (result == 5)
        {
            graph.isDrawLines = !graph.isDrawLines;
            graph.invalidate();
        }
        // Color also returns 2 (it opens its own dialog), so Expand is told apart by its title.
        else if (result == 2 && "Expand".equals(String.valueOf(item.getTitle())))
        {
            ActionBar bar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (bar != null)
            {
                if (bar.isShowing()) bar.hide();
                else bar.show();
            }
        }
        return true;
    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);
        ActionBar bar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (hidden && bar != null) bar.show();
    }
}
