/*
 * A user row inflated from a layout resource, with an icon, a name and a second text line; each
 * setter writes one child view, and loadIcon fetches the icon from a URL with a placeholder.
 */
package com.obnovan.mouse.im.view;

import android.content.Context;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obnovan.mouse.R;
import com.obnovan.mouse.imageloader.ImageLoaderManager;

public class UserListItem extends RelativeLayout {

  private Context context;

  private ImageView iconView;
  private TextView nameView;
  private TextView idiographView;

  public UserListItem(Context context) {
    super(context);

    this.context = context;

    // Inflating with this as the root attaches the layout's views as children, which lets the
    // findViewById calls below find them inside this item.
    inflate(getContext(), R.layout.view_user_list_item, this);

    nameView = (TextView) this.findViewById(R.id.user_list_item_name);
    idiographView = (TextView) this.findViewById(R.id.user_list_item_idiograph);
    iconView = (ImageView) this.findViewById(R.id.user_list_item_icon);

  }

  public void setIcon(int resId) {
    iconView.setImageResource(resId);
  }


  /**
   * Loads url into the icon through ImageLoaderManager, showing defaultIconId until it arrives.
   */
  public void loadIcon(String url, int defaultIconId) {
    ImageLoaderManager.getInstance().displayWithPlaceholder(url, defaultIconId, iconView);
  }

  public void setName(String name) {
    nameView.setText(name);
  }

  public void setIdiograph(String idiograph) {
    idiographView.setText(idiograph);
  }



}
