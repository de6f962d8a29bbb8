package com.example.dell.satellitemenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * A button in the bottom-left corner that opens and closes its items on a quarter arc above and
 * to the right of it. Tapping an item reports its id and closes the menu.
 */
public class SatelliteMenu extends FrameLayout
{
    public interface SateliteClickedListener
    {
        void eventOccured(int id);
    }

    private static final float TOTAL_DEGREES = 90;
    private final IDegreeProvider degreeProvider = new DefaultDegreeProvider();
    private final List<View> itemViews = new ArrayList<View>();
    private final int radius;
    private boolean open;
    private SateliteClickedListener itemClickedListener;

    public SatelliteMenu(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        radius = (int) (110 * getResources().getDisplayMetrics().density);
        Button mainButton = new Button(context);
        mainButton.setText("+");
        mainButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SatelliteMenu.this.onClick();
            }
        });
        addView(mainButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.START));
    }

    /**
     * Places each item at its angle from the degree provider, 0 degrees to the right of the button
     * and 90 straight above it. Items stay hidden until the menu opens.
     */
    public void addItems(List<SatelliteMenuItem> items)
    {
        float[] degrees = degreeProvider.getDegrees(items.size(), TOTAL_DEGREES);
        for (int i = 0; i < items.size(); i++)
        {
            final SatelliteMenuItem item = items.get(i);
            ImageView view = new ImageView(getContext());
            view.setImageResource(item.getImgResourceId());
            double radians = Math.toRadians(degrees[i]);
            view.setTranslationX((float) (radius * Math.cos(radians)));
            view.setTranslationY((float) (-radius * Math.sin(radians)));
            view.setVisibility(GONE);
            view.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    SatelliteMenu.this.onClick();
                    if (itemClickedListener != null)
                    {
                        itemClickedListener.eventOccured(item.getId());
                    }
                }
            });
            itemViews.add(view);
            addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM | Gravity.START));
        }
    }

    public void setOnItemClickedListener(SateliteClickedListener itemClickedListener)
    {
        this.itemClickedListener = itemClickedListener;
    }

    /**
     * Opens the menu when it is closed and closes it when it is open.
     */
    public void onClick()
    {
        open = !open;
        for (View view : itemViews)
        {
            view.setVisibility(open ? VISIBLE : GONE);
        }
    }
}
