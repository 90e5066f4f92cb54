/*
 * Adapts a list of ThemeColor items for a list or drop-down, showing each theme's name and a color
 * swatch resolved against that theme. getView and getDropDownView both go through initView, so
 * collapsed and drop-down rows look the same.
 */
package com.dalrenex.triofox;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class ThemeAdapter extends ArrayAdapter<ThemeColor> {
    private static final String TAG = "ThemeAdapter";
    private List<ThemeColor> themeColors;

    public ThemeAdapter(Context context, List<ThemeColor> themeColors){
        // Resource id 0 is passed because initView inflates theme_item itself instead of using
        // ArrayAdapter's default row.
        super (context, 0 , themeColors);
        this.themeColors = themeColors;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return initView(position, convertView, parent);
    }

    private View initView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when one is given and inflates theme_item only otherwise.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.theme_item, parent, false);
        }


        TextView textView = (TextView) convertView.findViewById(R.id.theme_name);
        ImageView imageView = (ImageView) convertView.findViewById(R.id.theme_color);

        ThemeColor themeColor = getItem(position);

        if (themeColor != null) {


            textView.setText(getContext().getString(themeColor.getStringId()));

            // A fresh Theme is built for each row and the item's style is applied with force, so
            // theme attributes in theme_color_shape resolve to that item's colors.
            Resources.Theme dialogTheme = getContext().getResources().newTheme();
            dialogTheme.applyStyle(themeColor.getThemeId(), true);

            // mutate() keeps the theme change from affecting other drawables that share the same
            // constant state.
            imageView.getDrawable().mutate().applyTheme(dialogTheme);

            Drawable drawable = dialogTheme.getDrawable(R.drawable.theme_color_shape);
            imageView.setImageDrawable(drawable);
        }
        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return initView(position, convertView, parent);
    }
}
