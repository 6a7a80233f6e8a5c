/*
 * Hosts an emoji picker next to a text field. After inflation it finds the field, the pager and
 * the toggle button, then builds one grid page for every PAGE_SIZE codes of the shared
 * FaceConversionUtil table. A tap on a cell either puts the code, shown as an image span, in place
 * of the current selection or deletes backwards, taking a whole known code at once. The toggle
 * hides the soft keyboard before it opens the pager, and touching the field closes the pager.
 * currentPage can be set before the pages exist and is applied, clamped, once they do.
 */
package com.obnovan.mouse.widget.emoji;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obnovan.mouse.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 表情面板: the input bar (et_comment_room) with a toggle button and a ViewPager of emoji grids.
 * A tap on an emoji puts its code into the EditText at the cursor; the last cell of each page
 * deletes one code or one character before the cursor.
 */
public class FaceRelativeLayout extends RelativeLayout {

    private static final int COLUMNS = 7;
    private static final int ROWS = 3;
    /** emoji per page; the last cell is the delete key */
    private static final int PAGE_SIZE = COLUMNS * ROWS - 1;

    private EditText editText;
    private ViewPager viewPager;
    /**
     * 0 when the table is empty or failed to load; setCurrentPage then leaves the pager alone.
     */
    private int pageCount;
    /**
     * Last page asked for through setCurrentPage, unclamped; it is applied again once the pages
     * are built.
     */
    private int currentPage;

    public FaceRelativeLayout(Context context) {
        super(context);
    }

    public FaceRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FaceRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        // The child views come from the inflated layout, so they can only be looked up from here
        // and not in the constructors.
        super.onFinishInflate();
        editText = (EditText) findViewById(R.id.et_comment_room);
        viewPager = (ViewPager) findViewById(R.id.face_vp_pages);
        findViewById(R.id.face_btn_toggle).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewPager.getVisibility() == VISIBLE) {
                    viewPager.setVisibility(GONE);
                } else {
                    hideKeyboard();
                    viewPager.setVisibility(VISIBLE);
                }
            }
        });
        // Typing closes the panel.
        editText.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returns false so the EditText still handles the touch as usual.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    viewPager.setVisibility(GONE);
                }
                return false;
            }
        });
        initPages();
    }

    private void initPages() {
        FaceConversionUtil util = FaceConversionUtil.getInstace();
        util.getFileText(getContext().getApplicationContext());
        final List<String> codes = util.getFaceCodes();
        // Ceiling division: 45 codes with a PAGE_SIZE of 20 give (45 + 19) / 20 = 3 pages, and the
        // last page holds 5 codes.
        pageCount = (codes.size() + PAGE_SIZE - 1) / PAGE_SIZE;
        final List<View> pages = new ArrayList<>();
        for (int i = 0; i < pageCount; i++) {
            // Page i holds codes i*20 up to but not including min(size, (i+1)*20), as a subList
            // view of the list from getFaceCodes.
            pages.add(createPage(codes.subList(i * PAGE_SIZE, Math.min(codes.size(), (i + 1) * PAGE_SIZE))));
        }
        // All pages are built up front and kept in the list, so instantiateItem only attaches an
        // existing view and destroyItem only detaches it.
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(pages.get(position));
                return pages.get(position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // Applies a page that was asked for before inflation finished, while viewPager was still
        // null.
        setCurrentPage(currentPage);
    }

    private GridView createPage(final List<String> codes) {
        // Each row is this fixed height, and the seven columns stretch to share the width.
        final int cellSize = getResources().getDimensionPixelSize(R.dimen.emoji_cell_size);
        GridView grid = new GridView(getContext());
        grid.setNumColumns(COLUMNS);
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                // Always a full grid, so the delete key sits in the last cell even on a short
                // final page.
                return PAGE_SIZE + 1;
            }

            /** The code at this cell, "" for the delete key, null for an empty cell. */
            @Override
            public String getItem(int position) {
                if (position == PAGE_SIZE) {
                    return "";
                }
                // Cells between the last code and the delete key stay empty.
                return position < codes.size() ? codes.get(position) : null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled cell may have shown another kind of item, so its layout params and
                // image are set again every time.
                ImageView image = convertView != null ? (ImageView) convertView : new ImageView(getContext());
                image.setLayoutParams(new GridView.LayoutParams(LayoutParams.MATCH_PARENT, cellSize));
                image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                String code = getItem(position);
                if (code == null) {
                    image.setImageDrawable(null);
                } else if (code.isEmpty()) {
                    image.setImageResource(R.drawable.emoji_delete);
                } else {
                    image.setImageResource(FaceConversionUtil.getInstace().getFaceId(code));
                }
                return image;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item tells the kind of cell: null is ignored, the empty string deletes, and
                // anything else is inserted.
                String code = (String) parent.getItemAtPosition(position);
                if (code == null) {
                    return;
                }
                if (code.isEmpty()) {
                    deleteBeforeCursor();
                } else {
                    insertFace(code);
                }
            }
        });
        return grid;
    }

    /** Shows the given emoji page (clamped to the pages there are). */
    public void setCurrentPage(int page) {
        currentPage = page;
        if (viewPager != null && pageCount > 0) {
            // Clamps only for the pager: with 3 pages, setCurrentPage(5) shows the last page but
            // keeps 5 in currentPage.
            viewPager.setCurrentItem(Math.max(0, Math.min(page, pageCount - 1)));
        }
    }

    private void insertFace(String code) {
        Editable text = editText.getText();
        // getSelectionStart is -1 when the field has no selection, so start is raised to 0, and
        // end is kept no smaller than start.
        int start = Math.max(0, editText.getSelectionStart());
        int end = Math.max(start, editText.getSelectionEnd());
        // The code goes in as a SpannableString, so the field shows the image while its text is
        // still the code.
        CharSequence face = FaceConversionUtil.getInstace().getExpressionString(getContext(), code);
        // A code the input filters (e.g. the length limit) would cut is not put in at all.
        for (InputFilter filter : editText.getFilters()) {
            // Each filter is asked as if the code replaced start..end. A null result accepts the
            // text unchanged; a shorter result means the filter would cut the code.
            CharSequence out = filter.filter(face, 0, face.length(), text, start, end);
            if (out != null && out.length() < face.length()) {
                return;
            }
        }
        // Any selected text is replaced by the code.
        text.replace(start, end, face);
    }

    private void deleteBeforeCursor() {
        Editable text = editText.getText();
        int start = Math.max(0, editText.getSelectionStart());
        int end = Math.max(start, editText.getSelectionEnd());
        // A selection is deleted as a whole.
        if (end > start) {
            text.delete(start, end);
            return;
        }
        // There is nothing before the cursor to delete.
        if (end == 0) {
            return;
        }
        start = end - 1;
        // A whole code such as [微笑] goes at once.
        if (text.charAt(start) == ']') {
            // Looks back from the ']' for the nearest '['. With "ab[微笑]" and the cursor at the
            // end, open is 2, and the text from 2 to the end is looked up as "[微笑]".
            int open = text.toString().lastIndexOf('[', start);
            // Only a code found in the table is removed whole; for an unknown "[x]" just the ']'
            // is deleted.
            if (open >= 0 && FaceConversionUtil.getInstace().getFaceId(text.subSequence(open, end).toString()) != null) {
                start = open;
            }
        }
        text.delete(start, end);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Hides the soft keyboard of the window the EditText is in.
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }
}
